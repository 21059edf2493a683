// Stand-in for the Qnext client's contact window: a window per contact with one tab per plug-in pane.
package qnext.services.cpanel;

import com.qnext.skin.SkinApplication;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class ContactWindow
{
   private static final String FLASH = "* ";

   private PeerMenuAPI api;
   private int uid;
   private JFrame frame = new JFrame();
   private JTabbedPane tabs = new JTabbedPane();
   private JLabel status = new JLabel(" ");
   private JLabel lock = new JLabel();
   private JButton options = new JButton("Options");
   private Vector panes = new Vector();
   private Vector components = new Vector();
   private SkinApplication skinFrame = null;

   ContactWindow(PeerMenuAPI api, int uid)
   {
      this.api = api;
      this.uid = uid;
      PeerNodeWrapper node = api.getNode(uid);
      frame.setTitle(node == null ? String.valueOf(uid) : node.getName());
      frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
      options.setVisible(false);
      options.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            ContactPane p = getSelectedPane();
            if (p != null) {
               p.displayOptions();
            }
         }
      });
      tabs.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e)
         {
            ContactPane p = getSelectedPane();
            if (p != null) {
               p.activateContactPane(ContactWindow.this, (JComponent)tabs.getSelectedComponent());
            }
         }
      });
      JPanel south = new JPanel(new BorderLayout(8, 0));
      south.add(lock, BorderLayout.WEST);
      south.add(status, BorderLayout.CENTER);
      south.add(options, BorderLayout.EAST);
      frame.getContentPane().add(tabs, BorderLayout.CENTER);
      frame.getContentPane().add(south, BorderLayout.SOUTH);
      frame.setSize(560, 420);
      frame.setLocation(40 + 600 * ((api.getClientThreadID() - 1) % 2), 460); // below the main windows
   }

   private synchronized ContactPane getSelectedPane()
   {
      int i = components.indexOf(tabs.getSelectedComponent());
      return i < 0 ? null : (ContactPane)panes.get(i);
   }

   private synchronized Object[] find(ContactSubscriber owner, Vector from, Object[] type)
   {
      Vector found = new Vector();
      for (int i = 0; i < panes.size(); i++) {
         if (((ContactPane)panes.get(i)).getContactSubscriber() == owner) {
            found.add(from.get(i));
         }
      }
      return found.toArray(type);
   }

   public int getUID()
   {
      return uid;
   }

   public synchronized SkinApplication getSkinFrame()
   {
      if (skinFrame == null) {
         skinFrame = new SkinApplication(frame, api.skin.getSkin());
      }
      return skinFrame;
   }

   public JComponent[] getTabComponents(ContactSubscriber owner)
   {
      return (JComponent[])find(owner, components, new JComponent[0]);
   }

   public ContactPane[] getTabContactPanes(ContactSubscriber owner)
   {
      return (ContactPane[])find(owner, panes, new ContactPane[0]);
   }

   public void addTab(ContactPane pane, JComponent component, Icon icon, String title, String tooltip)
   {
      synchronized (this) {
         panes.add(pane);
         components.add(component);
      }
      tabs.addTab(title, icon, component, tooltip);
   }

   public boolean isComponentSelected(JComponent tab)
   {
      return tab != null && tabs.getSelectedComponent() == tab;
   }

   public void setActiveComponent(JComponent tab)
   {
      tabs.setSelectedComponent(tab);
   }

   public void setTabDisabledIcon(JComponent tab, Icon icon)
   {
      tabs.setDisabledIconAt(tabs.indexOfComponent(tab), icon);
   }

   public void setTabState(JComponent tab, boolean enabled)
   {
      tabs.setEnabledAt(tabs.indexOfComponent(tab), enabled);
   }

   public void startTabFlash(JComponent tab)
   {
      int i = tabs.indexOfComponent(tab);
      if (!tabs.getTitleAt(i).startsWith(FLASH)) {
         tabs.setTitleAt(i, FLASH + tabs.getTitleAt(i));
      }
   }

   public void endTabFlash(JComponent tab)
   {
      int i = tabs.indexOfComponent(tab);
      if (tabs.getTitleAt(i).startsWith(FLASH)) {
         tabs.setTitleAt(i, tabs.getTitleAt(i).substring(FLASH.length()));
      }
   }

   // 1 = secure link, 2 = insecure.
   public void setLockImage(int imageId)
   {
      lock.setText(imageId == 1 ? "Secure" : "Not secure");
   }

   public void setMessage(String text)
   {
      status.setText(text);
   }

   public void setOptionsButton(boolean visible)
   {
      options.setVisible(visible);
   }

   public boolean isVisible()
   {
      return frame.isVisible();
   }

   public void show()
   {
      frame.setExtendedState(Frame.NORMAL);
      frame.setVisible(true);
      frame.toFront();
   }

   public void showMinimized(boolean b)
   {
      frame.setExtendedState(b ? Frame.ICONIFIED : Frame.NORMAL);
      frame.setVisible(true);
   }

   // Closes the window for good: its panes are disposed.
   public void dispose()
   {
      api.getContactWindowManager().remove(this);
      ContactPane[] p;
      synchronized (this) {
         p = (ContactPane[])panes.toArray(new ContactPane[0]);
      }
      for (int i = 0; i < p.length; i++) {
         p[i].dispose();
      }
      frame.dispose();
   }
}
