/*
 * Attaches a zero-size menu bar to a skin component and listens for mouse presses on that
 * component. A single press builds a new popup holding one Properties item and shows it just under
 * the component. Choosing the item comes back through actionPerformed, which maps the item to its
 * ID; performAction then opens the pane's options.
 */
package qnext.peernode.transfer;

import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.MenuHost;
import com.qnext.skin.SkinMenu;
import com.qnext.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

/**
 * Invisible menu bar that shows the transfer settings popup when its base component is pressed.
 */

public class SettingsMenuBar extends JMenuBar implements ActionListener, MouseListener {
    /**
     * ID given to the Properties item when it is built and matched again in performAction.
     */
    public static final int PROPERTIES_ITEM_ID = 101;
    private FileTransferPanel pane;
    private SkinMenu skinMenu;

    /**
     * Creates a new instance of Settings Menu Bar.
     */
    public SettingsMenuBar(FileTransferPanel pane, InstanceQuery query) {
        this.pane = pane;
        this.skinMenu = this.pane.getPeerMenuAPI().skin.getSkin().skinMenu;
        query.getBaseComponent().addMouseListener(this);
        add(buildPopupMenu());
        // Zero bounds keep the bar invisible inside the base component; it exists only to host the
        // menu.
        setBounds(0,0,0,0);
        query.getBaseComponent().add(this);
    }

    public void mousePressed(MouseEvent e) {
        // Only a press with click count one opens the popup, so the second press of a double-click
        // is ignored.
        if (e.getClickCount() == 1) {
            showPopup(e);
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    private InstanceMenuItem createMenuItem(SkinPopupMenu parent, String key, int ID) {
        return(skinMenu.constructMenuItem(key, "???", this, parent, ID));
    }

    private SkinPopupMenu buildPopupMenu() {
        SkinPopupMenu p = new SkinPopupMenu();
        skinMenu.initializePopup(p);
        p.add(createMenuItem(p, "Menu.FT.Settings.Properties", PROPERTIES_ITEM_ID));
        return(p);
    }

    protected void showPopup(MouseEvent event) {
        try {
            // A fresh popup is built on every press rather than reusing the one added in the
            // constructor.
            SkinPopupMenu p = buildPopupMenu();
            if ((p != null) && event.getComponent().isVisible()) {
                new MenuHost(((JComponent) event.getComponent()), p);
                // Placing it one pixel above the bottom edge starts the popup directly under the
                // component.
                p.show(event.getComponent(), 0, event.getComponent().getHeight()-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void actionPerformed(ActionEvent event) {
        performAction(skinMenu.getMenuItemID((InstanceMenuItem) event.getSource()), event);
    }

    public void performAction(int ID, ActionEvent event) {
        // IDs other than PROPERTIES_ITEM_ID do nothing.
        switch (ID) {
            case PROPERTIES_ITEM_ID: pane.displayOptions();
                                     break;
        }
    }
}
