/*
 * Builds a skinned dialog for a transfer node's settings and fills its visitors and sound
 * checkboxes and its file-limit field from the node's active settings. When the skin reports an
 * "ok" action, the control values are copied back into those settings and the configuration is
 * written out. The constructor builds and loads the dialog, show() displays it, and parseAction
 * receives the dialog's actions.
 */
package qnext.peernode.transfer;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceTextField;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinDialog;

import javax.swing.JFrame;

import qnext.services.api.PeerMenuAPI;

/**
 * Displays the modification dialog for transfer specific settings.
 */

public class TransferPropertiesDialog implements ApplicationCallback {
    private InstanceCheckBox visitorsBox = null;
    private InstanceCheckBox soundBox = null;
    private InstanceTextField limitField = null;
    private SkinDialog dialog = null;
    private PeerMenuAPI api;
    private TransferNode transferNode;

    /**
     * If building throws, the exception is only printed; if the dialog was never created, show()
     * does nothing.
     */
    public TransferPropertiesDialog(TransferNode node, JFrame frame) {
    	Skin.validateThread();
    	this.transferNode = node;
    	this.api = node.getPeerMenuAPI();
        try {
            buildDialog(frame);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
    	Skin.validateThread();
        if (dialog != null) {
            dialog.setVisible(true);
            dialog.dispose();
        }
    }

    public void parseAction(InstanceQuery query, String[] param, int len) {
    	Skin.validateThread();
        if (len > 2) {
            // Only the third parameter is tested, case-insensitively, so ["a","b","OK"] with len 3
            // applies the settings; any other action leaves them unchanged.
            if (param[2].equalsIgnoreCase("ok")) {
                applySettings();
            }
        }
    }

    private void applySettings() {
        /*
         * Apply state changes and write out to permanent record.
         */
        dialog.setCursor(api.getCursorWait());
        TransferSettings settings = transferNode.getActiveConfigurationParameters();
        settings.setVisitors(visitorsBox.isSelected());
        settings.setSound(soundBox.isSelected());
        try {
        	// Text such as "ten" makes parseInt throw, and the exception is swallowed, so the
        	// previous limit stays while the other settings are still saved; the limit is set on
        	// TransferSettings itself, not on this node's settings object.
        	TransferSettings.setMaxFiles(Integer.parseInt(limitField.getText()));
        } catch (Exception e) {
        }
        api.writeConfiguration();
        dialog.setCursor(api.getCursorNormal());
        dialog.setVisible(false);
    }

    private void loadSettings() {
        /*
         * Fill the controls from the current settings.
         */
        TransferSettings settings = transferNode.getActiveConfigurationParameters();
        visitorsBox.setSelected(settings.getVisitors());
        soundBox.setSelected(settings.getSound());
        limitField.setText(Integer.toString(TransferSettings.getMaxFiles()));
    }

    private void buildDialog(JFrame frame) throws Exception {
        dialog = new SkinDialog(api.skin.getSkin(), this, frame, "PN_FILE_TRANSFER.PROPERTIES", true, null);
        visitorsBox = (InstanceCheckBox) dialog.getSkinContentPane().findComponent("FTO.visitors", InstanceCheckBox.class);
        soundBox = (InstanceCheckBox) dialog.getSkinContentPane().findComponent("FTO.sound", InstanceCheckBox.class);
        limitField = (InstanceTextField) dialog.getSkinContentPane().findComponent("FTO.limit", InstanceTextField.class);
        // Runs after all three controls are looked up, because it writes into them.
        loadSettings();
    }
}
