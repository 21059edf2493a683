/*
 * Asks the user before a received file is opened, and remembers file extensions for which the user
 * chose not to be asked again. The constructor loads the remembered extensions from instance data
 * stored under one key and builds the skin dialog. showOrClose then either opens the file straight
 * away or shows the dialog. parseAction handles the dialog's open and reset actions and writes the
 * extension table back to instance data. Each public entry point calls Skin.validateThread first.
 */
package qnext.peernode.transfer;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceButton;
import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceLabel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinDialog;
import com.qnext.skin.StatusControl;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JFrame;

import qnext.services.api.PeerMenuAPI;

/**
 * Application used to display a dialog that makes it more obvious that
 * a received file is about to be opened.
 */

public class ConfirmViewCallback implements ApplicationCallback {
	/**
	 * Instance-data key under which the extension table is saved and later reloaded by new
	 * instances.
	 */
	private static final String INSTANCE_DATA_KEY = "ConfirmViewList";
    private SkinDialog dialog;
    private PeerMenuAPI api;
    private InstanceCheckBox askCheckBox = null;
    private StatusControl statusControl = null;
    private String filePath;
    /**
     * Maps a file extension to "open" when files of that type may be opened without asking.
     */
    private Hashtable confirmedFiles;
    private String fileExtension;

    public ConfirmViewCallback(PeerMenuAPI api, JFrame frame, String path) {
    	Skin.validateThread();
        this.filePath = path;
        this.api = api;
        // Takes the text after the last dot, so "report.txt" gives "txt". With no dot, lastIndexOf
        // returns -1 and the whole path is used. A trailing dot gives an empty extension.
        fileExtension = path.substring(path.lastIndexOf(".")+1);
        confirmedFiles = new Hashtable();
        Hashtable savedFiles = (Hashtable) api.getInstanceData(INSTANCE_DATA_KEY);
        if(savedFiles != null) {
	        for(Iterator it = savedFiles.keySet().iterator(); it.hasNext();) {
	        	String key = (String) it.next();
	        	String value = (String) savedFiles.get(key);
	        	confirmedFiles.put(key, value);
	        }
        }
        // If this fails, dialog can be left null, which showOrClose checks before showing it.
        try {
            createDialog(frame, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOrClose() {
    	Skin.validateThread();
    	// Only the exact value "open" skips the dialog.
    	String confirmed = (String) confirmedFiles.get(fileExtension);
    	if(confirmed != null && confirmed.equals("open")) {
    		api.activateResource(filePath);
    		return;
    	}
        if (dialog != null) {
            dialog.setVisible(true);
            // The dialog is disposed as soon as setVisible returns; the open action in parseAction
            // hides it.
            dialog.dispose();
        }
    }

    private void createDialog(JFrame frame, String path) throws Exception {
        dialog = api.skin.getUtility().createSkinDialog(this, frame, "CONFIRM_VIEW", true, null);
        askCheckBox = (InstanceCheckBox) dialog.getSkinContentPane().findComponent("CONFIRM_VIEW.ask", InstanceCheckBox.class);
        // The ask box starts checked, so only unchecking it makes parseAction remember the
        // extension.
        askCheckBox.setSelected(true);
        InstanceLabel label = (InstanceLabel) dialog.getSkinContentPane().findComponent("CONFIRM_VIEW.file", InstanceLabel.class);
        label.setText(new File(path).getName());
        InstanceButton button = (InstanceButton) dialog.getSkinContentPane().findComponent("CONFIRM_VIEW.ok", InstanceButton.class);
        button.requestFocusInWindow();
        label = (InstanceLabel) dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
        statusControl = new StatusControl(label);
    }

    public void parseAction(InstanceQuery query, String[] param, int len) {
    	Skin.validateThread();
        // param[2] carries the action name, so shorter parameter arrays are ignored.
        if (len > 2) {
            if (param[2].equalsIgnoreCase("open")) {
                // Empty extensions are not stored; the file is still opened below either way.
                if (askCheckBox.isSelected() == false && fileExtension.length() > 0) {
                	confirmedFiles.put(fileExtension, "open");
                	api.setInstanceData(INSTANCE_DATA_KEY, confirmedFiles, false);
                	api.saveInstanceData();
                }
                api.activateResource(filePath);
                dialog.setVisible(false);
            }
            else if (param[2].equalsIgnoreCase("reset")) {
                askCheckBox.setSelected(true);
                // Reset forgets every remembered extension, not only this file's, and saves the
                // empty table.
                confirmedFiles = new Hashtable();
            	api.setInstanceData(INSTANCE_DATA_KEY, confirmedFiles, false);
            	api.saveInstanceData();
                statusControl.setTimedStatus(0, api.skin.getSkin().findStringTableEntry("confirm.view.type.reset"));
            }
        }
    }
}
