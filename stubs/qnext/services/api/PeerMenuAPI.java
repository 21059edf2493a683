// Stand-in for the Qnext client itself: one signed-in user with contacts, windows, events, data and plug-ins.
package qnext.services.api;

import com.qnext.utility.Toolbox;

import java.awt.Cursor;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import qnext.client.MainWindow;
import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.cpanel.ContactWindow;
import qnext.services.cpanel.ContactWindowManager;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

public class PeerMenuAPI
{
   private static final String INSTANCE_FILE = "instance.dat";
   private static int lastId = 0;

   public SkinAPI skin;

   private int threadId;
   private String user;
   private File folder;
   private Vector nodes = new Vector();
   private Vector events = new Vector();
   private Vector plugins = new Vector();
   private Vector listeners = new Vector();
   private Vector dataEntries = new Vector();
   private Hashtable instanceData = new Hashtable();
   private ContactWindowManager windows = new ContactWindowManager(this);
   private IconAPI icons = new IconAPI();
   private MainWindow main;
   private volatile boolean closed = false;

   // A client of user userName keeping its data in accountFolder; its main window is packed, not shown.
   public PeerMenuAPI(String userName, File accountFolder)
   {
      installSecurityManager();
      synchronized (PeerMenuAPI.class) {
         threadId = ++lastId;
      }
      user = userName;
      folder = accountFolder;
      folder.mkdirs();
      Object saved = readObject(new File(folder, INSTANCE_FILE));
      if (saved instanceof Hashtable) {
         instanceData = (Hashtable)saved;
      }
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            skin = new SkinAPI();
            main = new MainWindow(PeerMenuAPI.this);
            skin.setMainFrame(main);
         }
      });
   }

   // Installs, once per JVM, a SecurityManager that grants everything.
   public static synchronized void installSecurityManager()
   {
      if (System.getSecurityManager() == null) {
         System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p)
            {
            }

            public void checkPermission(Permission p, Object context)
            {
            }
         });
      }
   }

////////////////////////////////////////////////////////////////////////////////
// Host side: starting, connecting, presence, shutdown
////////////////////////////////////////////////////////////////////////////////

   public String getUserName()
   {
      return user;
   }

   public JFrame getMainFrame()
   {
      return main;
   }

   public PeerNodeMenu[] getPlugins()
   {
      return (PeerNodeMenu[])plugins.toArray(new PeerNodeMenu[0]);
   }

   // Every contact and visitor of this client.
   public PeerNodeWrapper[] getContacts()
   {
      return (PeerNodeWrapper[])nodes.toArray(new PeerNodeWrapper[0]);
   }

   public NodeEvent[] getEvents()
   {
      return (NodeEvent[])events.toArray(new NodeEvent[0]);
   }

   // Makes a and b peers: a knows b as uidOfB, b knows a as uidOfA (a visitor unless bKnowsA); both go online.
   public static void connect(PeerMenuAPI a, int uidOfB, PeerMenuAPI b, int uidOfA, boolean bKnowsA)
   {
      a.nodes.add(new PeerNodeWrapper(uidOfB, b.user, true, b, uidOfA));
      b.nodes.add(new PeerNodeWrapper(uidOfA, a.user, bKnowsA, a, uidOfB));
      a.setPresence(uidOfB, true, true);
   }

   // Adds contact uid of an external network, online, whose transfers go through handler.
   public void addExternalContact(int uid, String name, ExternalFileHandler handler)
   {
      PeerNodeWrapper n = new PeerNodeWrapper(uid, name, true, null, 0);
      n.external = handler;
      n.online = true;
      nodes.add(n);
      notifyUpdate(uid, true);
   }

   // Sets the api, restores the saved configuration and node data, then calls initialize(), on the EDT.
   public void loadPlugin(final DefaultPeerNodeMenu p)
   {
      p.setPeerMenuAPI(this);
      plugins.add(p);
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            String xml = read(dataFile(p, ""));
            if (xml != null) {
               p.setConfigurationData(threadId, xml);
            }
            PeerNodeWrapper[] n = getContacts();
            for (int i = 0; i < n.length; i++) {
               xml = read(dataFile(p, "." + n[i].getUID()));
               if (xml != null) {
                  p.setNodeData(n[i].getUID(), xml);
               }
            }
            PeerDataRegistry.loading = PeerMenuAPI.this;
            try {
               p.initialize();
            } finally {
               PeerDataRegistry.loading = null;
            }
            main.refresh();
         }
      });
   }

   // Called by PeerDataRegistry while a plug-in of this client initialises.
   public void addPeerDataEntry(PeerDataRegistryEntry entry)
   {
      dataEntries.add(entry);
   }

   void deliver(BroadcastNode node, Object data)
   {
      Object[] e = dataEntries.toArray();
      for (int i = 0; i < e.length; i++) {
         ((PeerDataRegistryEntry)e[i]).deliver(node, data);
      }
   }

   // A new data connection to contact uid (this client's end), or null when it is offline.
   BroadcastNode openConnection(int uid)
   {
      PeerNodeWrapper n = getNode(uid);
      PeerMenuAPI peer = n == null ? null : n.peer;
      if (peer == null || !n.online) {
         return null;
      }
      BroadcastNode end = BroadcastNode.createPair(this, uid, peer, n.peerUid)[0];
      synchronized (n.connections) {
         for (Iterator i = n.connections.iterator(); i.hasNext();) {
            if (((BroadcastNode)i.next()).isClosed()) {
               i.remove();
            }
         }
         n.connections.add(end);
      }
      return end;
   }

   // Contact uid goes online or offline for this client and this client for it.
   public void setContactOnline(int uid, boolean online)
   {
      setPresence(uid, online, true);
   }

   private void setPresence(int uid, boolean online, boolean notifySelf)
   {
      PeerNodeWrapper n = getNode(uid);
      PeerMenuAPI peer = n == null ? null : n.peer;
      PeerNodeWrapper p = peer == null ? null : peer.getNode(n.peerUid);
      if (p == null || n.online == online || online && (closed || peer.closed)) {
         return;
      }
      n.online = online;
      p.online = online;
      if (online) {
         BroadcastNode[] ends = BroadcastNode.createPair(this, uid, peer, n.peerUid);
         n.control = ends[0];
         p.control = ends[1];
         n.connections.add(ends[0]);
      } else {
         n.control = null;
         p.control = null;
         terminateAll(n);
         terminateAll(p);
      }
      if (notifySelf) {
         notifyUpdate(uid, online);
      }
      peer.notifyUpdate(n.peerUid, online);
   }

   private static void terminateAll(PeerNodeWrapper n)
   {
      Object[] c;
      synchronized (n.connections) {
         c = n.connections.toArray();
         n.connections.clear();
      }
      for (int i = 0; i < c.length; i++) {
         ((BroadcastNode)c[i]).terminate();
      }
   }

   private void notifyUpdate(final int uid, final boolean online)
   {
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            PeerNodeMenu[] p = getPlugins();
            for (int i = 0; i < p.length; i++) {
               p[i].nodeUpdate(uid, online);
            }
            main.refresh();
         }
      });
   }

   // Renames contact uid: FriendEvent reason 2 to the listeners, nodeChanged(uid) to the plug-ins.
   public void renameContact(final int uid, final String name)
   {
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            getNode(uid).name = name;
            FriendEvent e = new FriendEvent(2);
            Object[] l = listeners.toArray();
            for (int i = 0; i < l.length; i++) {
               ((PeerEventListener)l[i]).updateEvent(e);
            }
            PeerNodeMenu[] p = getPlugins();
            for (int i = 0; i < p.length; i++) {
               p[i].nodeChanged(uid);
            }
            main.refresh();
         }
      });
   }

   // Removes contact uid: it goes offline for good (on both sides), then nodeRemove(uid).
   public void removeContact(final int uid)
   {
      PeerNodeWrapper n = getNode(uid);
      setPresence(uid, false, true);
      nodes.remove(n);
      PeerNodeWrapper other = n.peer == null ? null : n.peer.getNode(n.peerUid);
      if (other != null) {
         other.peer = null;
      }
      removeEvent(getHandlerEvents(uid, Object.class));
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            PeerNodeMenu[] p = getPlugins();
            for (int i = 0; i < p.length; i++) {
               p[i].nodeRemove(uid);
            }
            main.refresh();
         }
      });
   }

   // Main window closed: plug-ins close(), data saved, offline for the peers, windows disposed.
   public void shutdown()
   {
      if (closed) {
         return;
      }
      closed = true;
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            PeerNodeMenu[] p = getPlugins();
            PeerNodeWrapper[] n = getContacts();
            for (int i = 0; i < p.length; i++) {
               p[i].close();
            }
            writeConfiguration();
            for (int i = 0; i < p.length; i++) {
               for (int j = 0; j < n.length; j++) {
                  write(dataFile(p[i], "." + n[j].getUID()), p[i].getNodeData(n[j].getUID()));
               }
            }
            saveInstanceData();
         }
      });
      PeerNodeWrapper[] n = getContacts();
      for (int i = 0; i < n.length; i++) {
         setPresence(n[i].getUID(), false, false);
      }
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            ContactWindow[] w = windows.getContactWindowList();
            for (int i = 0; i < w.length; i++) {
               w[i].dispose();
            }
            main.dispose();
         }
      });
   }

   private void refresh()
   {
      Toolbox.invokeLater(new Runnable() {
         public void run()
         {
            main.refresh();
         }
      });
   }

   private File dataFile(PeerNodeMenu p, String suffix)
   {
      return new File(folder, "plugins" + File.separator + p.getName() + suffix + ".xml");
   }

   private static String read(File f)
   {
      try {
         return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   private static void write(File f, String text)
   {
      try {
         if (text == null) {
            f.delete();
         } else {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), text.getBytes("UTF-8"));
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   private static Object readObject(File f)
   {
      if (!f.exists()) {
         return null;
      }
      try {
         ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
         try {
            return in.readObject();
         } finally {
            in.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

////////////////////////////////////////////////////////////////////////////////
// Services for the plug-ins
////////////////////////////////////////////////////////////////////////////////

   public int getClientThreadID()
   {
      return threadId;
   }

   public String getAccountPath()
   {
      return folder.getAbsolutePath() + File.separator;
   }

   public PeerNodeWrapper getNode(int uid)
   {
      Object[] n = nodes.toArray();
      for (int i = 0; i < n.length; i++) {
         if (((PeerNodeWrapper)n[i]).getUID() == uid) {
            return (PeerNodeWrapper)n[i];
         }
      }
      return null;
   }

   public BroadcastNode getBroadcastNode(int uid)
   {
      PeerNodeWrapper n = getNode(uid);
      return n == null ? null : n.control;
   }

   public ExternalFileHandler getFileHandler(int uid)
   {
      PeerNodeWrapper n = getNode(uid);
      return n == null ? null : n.external;
   }

   public ThreadPool createThreadPool(int uid, long timeoutMs)
   {
      return new ThreadPool(this, uid);
   }

   public ContactWindowManager getContactWindowManager()
   {
      return windows;
   }

   public IconAPI getIconAPI()
   {
      return icons;
   }

   public Cursor getCursorNormal()
   {
      return Cursor.getDefaultCursor();
   }

   public Cursor getCursorWait()
   {
      return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
   }

   public Flasher createFlasher(String windowTitle, int flags)
   {
      return new Flasher(windowTitle);
   }

   public void activateResource(String path)
   {
      open(path, "open: ");
   }

   public void exploreDirectory(String path)
   {
      open(path, "explore: ");
   }

   private void open(String path, String label)
   {
      try {
         if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(new File(path));
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      System.out.println(label + path);
   }

   // Modal alert with these buttons, on the EDT; the pressed button's index, -1 when closed.
   public int doAlertDialog(final JFrame parent, final Icon icon, final String alertType,
      final String message, final String detail, final String[] buttons, final int defaultButton)
   {
      final int[] result = {-1};
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            result[0] = JOptionPane.showOptionDialog(parent, new Object[] {message, detail}, alertType,
               JOptionPane.DEFAULT_OPTION, "question".equals(alertType) ?
               JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE,
               icon, buttons, buttons[defaultButton]);
         }
      });
      return result[0];
   }

   public void addEventListener(PeerEventListener l)
   {
      listeners.add(l);
   }

   public void removeEventListener(PeerEventListener l)
   {
      listeners.remove(l);
   }

   public void addEvent(NodeEvent e)
   {
      addEvent(new NodeEvent[] {e});
   }

   public void addEvent(NodeEvent[] e)
   {
      events.addAll(Arrays.asList(e));
      refresh();
   }

   public void removeEvent(NodeEvent e)
   {
      removeEvent(new NodeEvent[] {e});
   }

   public void removeEvent(NodeEvent[] e)
   {
      events.removeAll(Arrays.asList(e));
      refresh();
   }

   // Pending events of contact uid posted by a plug-in of that class, oldest first.
   public NodeEvent[] getHandlerEvents(int uid, Class handlerClass)
   {
      Vector found = new Vector();
      Object[] e = events.toArray();
      for (int i = 0; i < e.length; i++) {
         NodeEvent n = (NodeEvent)e[i];
         if (n.getUID() == uid && handlerClass.isInstance(n.getHandler())) {
            found.add(n);
         }
      }
      return (NodeEvent[])found.toArray(new NodeEvent[0]);
   }

   public int getHandlerEventCount(int uid, Class handlerClass)
   {
      return getHandlerEvents(uid, handlerClass).length;
   }

   public Object getInstanceData(String key)
   {
      return instanceData.get(key);
   }

   // Kept in memory until saveInstanceData() or shutdown (flag is always false).
   public void setInstanceData(String key, Object value, boolean flag)
   {
      instanceData.put(key, value);
   }

   // Writes the instance data; a value with a public getProxyObject() is stored as what that returns.
   public synchronized void saveInstanceData()
   {
      Hashtable saved = new Hashtable();
      for (Iterator i = ((Hashtable)instanceData.clone()).entrySet().iterator(); i.hasNext();) {
         Map.Entry e = (Map.Entry)i.next();
         Object value = e.getValue();
         try {
            value = value.getClass().getMethod("getProxyObject").invoke(value);
         } catch (NoSuchMethodException none) {
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         saved.put(e.getKey(), value);
      }
      try {
         ObjectOutputStream out = new ObjectOutputStream(
            new FileOutputStream(new File(folder, INSTANCE_FILE)));
         out.writeObject(saved);
         out.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   // Writes every plug-in's configuration (getConfigurationData(getClientThreadID())).
   public void writeConfiguration()
   {
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            PeerNodeMenu[] p = getPlugins();
            for (int i = 0; i < p.length; i++) {
               write(dataFile(p[i], ""), p[i].getConfigurationData(threadId));
            }
         }
      });
   }
}
