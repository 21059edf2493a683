// Stand-in for the Qnext client's main window: one client's contact list and pending events.
package qnext.client;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class MainWindow
   extends JFrame
{
   private PeerMenuAPI api;
   private DefaultListModel contacts = new DefaultListModel();
   private DefaultListModel events = new DefaultListModel();
   private JList contactList = new JList(contacts);
   private JList eventList = new JList(events);

   public MainWindow(PeerMenuAPI client)
   {
      super("Qnext - " + client.getUserName());
      api = client;
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e)
         {
            api.shutdown();
         }
      });
      contactList.setCellRenderer(new DefaultListCellRenderer() {
         public Component getListCellRendererComponent(JList l, Object v, int i, boolean sel, boolean focus)
         {
            PeerNodeWrapper n = (PeerNodeWrapper)v;
            return super.getListCellRendererComponent(l,
               n.getName() + (n.isOnline() ? "" : " (offline)"), i, sel, focus);
         }
      });
      eventList.setCellRenderer(new DefaultListCellRenderer() {
         public Component getListCellRendererComponent(JList l, Object v, int i, boolean sel, boolean focus)
         {
            NodeEvent e = (NodeEvent)v;
            PeerNodeWrapper n = api.getNode(e.getUID());
            super.getListCellRendererComponent(l, (n == null ? "" : n.getName() + ": ") +
               e.getHandler().getEventName(e.getUID(), e), i, sel, focus);
            setIcon(e.getHandler().getTreeNodeImage(e.getUID(), e));
            return this;
         }
      });
      contactList.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent e)
         {
            showMenu(e);
         }

         public void mouseReleased(MouseEvent e)
         {
            showMenu(e);
         }
      });
      contactList.setDropMode(DropMode.ON);
      contactList.setTransferHandler(new TransferHandler() {
         public boolean canImport(TransferSupport s)
         {
            return s.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
         }

         public boolean importData(TransferSupport s)
         {
            int i = s.isDrop() ? ((JList.DropLocation)s.getDropLocation()).getIndex() : -1;
            if (i < 0 || !canImport(s)) {
               return false;
            }
            try {
               drop(((PeerNodeWrapper)contacts.get(i)).getUID(),
                  (List)s.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
               return true;
            } catch (Exception e) {
               e.printStackTrace();
               return false;
            }
         }
      });
      eventList.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e)
         {
            int i = eventList.locationToIndex(e.getPoint());
            if (e.getClickCount() == 2 && i >= 0) {
               NodeEvent n = (NodeEvent)events.get(i);
               n.getHandler().eventActivated(n.getUID(), n);
            }
         }
      });
      JPanel lists = new JPanel(new GridLayout(2, 1));
      lists.add(titled("Contacts", contactList));
      lists.add(titled("Pending", eventList));
      getContentPane().add(lists);
      pack();
      setSize(260, 400);
      setLocation(40 + 300 * ((client.getClientThreadID() - 1) % 4), 40);
   }

   private static JScrollPane titled(String title, JList list)
   {
      JScrollPane s = new JScrollPane(list);
      s.setBorder(BorderFactory.createTitledBorder(title));
      return s;
   }

   // Right-click on a contact: each plug-in's item, then Properties.
   private void showMenu(MouseEvent e)
   {
      int i = contactList.locationToIndex(e.getPoint());
      if (!e.isPopupTrigger() || i < 0) {
         return;
      }
      contactList.setSelectedIndex(i);
      final int uid = ((PeerNodeWrapper)contacts.get(i)).getUID();
      final PeerNodeMenu[] p = api.getPlugins();
      JPopupMenu menu = new JPopupMenu();
      for (int j = 0; j < p.length; j++) {
         p[j].createNodeMenu(menu, uid);
      }
      JMenuItem properties = new JMenuItem("Properties");
      properties.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent a)
         {
            for (int j = 0; j < p.length; j++) {
               p[j].actionPerformed(uid, "properties");
            }
         }
      });
      menu.add(properties);
      // The host's contact changes: rename (FriendEvent, nodeChanged) and remove (nodeRemove).
      JMenuItem rename = new JMenuItem("Rename...");
      rename.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent a)
         {
            String name = JOptionPane.showInputDialog(MainWindow.this, "New name:", api.getNode(uid).getName());
            if (name != null) {
               api.renameContact(uid, name);
            }
         }
      });
      menu.add(rename);
      JMenuItem remove = new JMenuItem("Remove");
      remove.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent a)
         {
            api.removeContact(uid);
         }
      });
      menu.add(remove);
      menu.show(contactList, e.getX(), e.getY());
   }

   private void drop(int uid, List files)
   {
      PeerNodeMenu[] p = api.getPlugins();
      for (int i = 0; i < p.length; i++) {
         if (p[i].getDropStatus(files) == 1) {
            p[i].dropData(uid, files);
         }
      }
   }

   // Reloads both lists from the client (on the event thread).
   public void refresh()
   {
      contacts.clear();
      PeerNodeWrapper[] n = api.getContacts();
      for (int i = 0; i < n.length; i++) {
         if (n[i].isKnown()) {
            contacts.addElement(n[i]);
         }
      }
      events.clear();
      NodeEvent[] e = api.getEvents();
      for (int i = 0; i < e.length; i++) {
         events.addElement(e[i]);
      }
   }
}
