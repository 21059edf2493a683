package qnext.peernode.transfer;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.qnext.skin.InstanceTable;
import com.qnext.skin.label.HyperReference;
import com.qnext.utility.Toolbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import qnext.services.api.PeerMenuAPI;

/** Test fixture: Alice and Bob, who know each other (Bob is 12 to Alice, Alice 21 to Bob), each with a TransferNode loaded. */
public abstract class Clients
{
   /**
    * A fresh folder for each test, holding both accounts and the test files.
    */
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();
   protected PeerMenuAPI alice, bob;
   protected TransferNode aliceNode, bobNode;

   @Before
   public void start() throws Exception
   {
      alice = new PeerMenuAPI("Alice", new File(dir.getRoot(), "Alice"));
      bob = new PeerMenuAPI("Bob", new File(dir.getRoot(), "Bob"));
      PeerMenuAPI.connect(alice, 12, bob, 21, true);
      // Subclasses may override load to set a client up before the plug-in loads.
      aliceNode = load(alice);
      bobNode = load(bob);
   }

   protected TransferNode load(PeerMenuAPI client)
   {
      TransferNode n = new TransferNode();
      client.loadPlugin(n);
      return n;
   }

   @After
   public void stop()
   {
      // ExternalTest calls stop() and start() within one test; the folder remains, so saved
      // account data survives the restart.
      alice.shutdown();
      bob.shutdown();
   }

   /** Runs c on the event thread, as the host calls the plug-in, and returns its result. */
   protected static Object edt(final Callable c)
   {
      // The anonymous Runnable cannot assign a local, so the result goes through a one-slot array.
      final Object[] r = new Object[1];
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            try {
               r[0] = c.call();
            } catch (Exception e) {
               // Runnable.run cannot throw checked exceptions, so they are wrapped.
               throw new RuntimeException(e);
            }
         }
      });
      return r[0];
   }

   /** Calls o's method (by name, argument count) on the event thread; no wait: later, as a dialog may block. */
   protected static Object call(boolean wait, final Object o, final String name, final Object... args)
   {
      Callable c = new Callable() {
         public Object call() throws Exception
         {
            // The method must exist somewhere up the hierarchy; the first match by name and
            // argument count wins, and overloads with the same count are not told apart.
            for (Class k = o.getClass(); ; k = k.getSuperclass()) {
               Method[] m = k.getDeclaredMethods();
               for (int i = 0; i < m.length; i++) {
                  if (m[i].getName().equals(name) && m[i].getParameterTypes().length == args.length) {
                     // Lets the test call private and package methods.
                     m[i].setAccessible(true);
                     return m[i].invoke(o, args);
                  }
               }
            }
         }
      };
      if (wait) {
         return edt(c);
      }
      // A FutureTask keeps any exception it gets, so failures of a no-wait call go unreported.
      SwingUtilities.invokeLater(new FutureTask(c));
      return null;
   }

   /** The first component of the type (with that button or label text when not null) in c. */
   protected static Component find(Component c, Class type, String text)
   {
      // With text null any instance of the type matches; otherwise only a button or label with
      // exactly that text matches.
      if (type.isInstance(c) && (text == null || text.equals(c instanceof AbstractButton ? ((AbstractButton)c).getText()
         : c instanceof JLabel ? ((JLabel)c).getText() : null))) {
         return c;
      }
      Component[] k = c instanceof Container ? ((Container)c).getComponents() : new Component[0];
      for (int i = 0; i < k.length; i++) {
         Component f = find(k[i], type, text);
         if (f != null) {
            return f;
         }
      }
      return null;
   }

   /** Clicks the button or box (as the user does) on the event thread. */
   protected static void click(Container c, Class type, String text)
   {
      // The component must exist: find returns null otherwise.
      call(true, find(c, type, text), "doClick");
   }

   /** The user presses the key on c: its key listeners get it on the event thread (dispatch would need the focus). */
   protected static void key(final Component c, final int code)
   {
      edt(new Callable() {
         public Object call()
         {
            // Only keyPressed is delivered, with no modifiers; released and typed events are not
            // sent.
            KeyListener[] l = c.getKeyListeners();
            for (int i = 0; i < l.length; i++) {
               l[i].keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
            }
            return null;
         }
      });
   }

   /** The dialog shown within ms, or null. */
   protected static JDialog dialog(long ms) throws InterruptedException
   {
      // Polls every 50 ms and returns the first showing JDialog of any owner.
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
         Window[] w = Window.getWindows();
         for (int i = 0; i < w.length; i++) {
            if (w[i] instanceof JDialog && w[i].isShowing()) {
               return (JDialog)w[i];
            }
         }
      }
      return null;
   }

   protected static InstanceTable table(FileTransferPanel p)
   {
      // The first InstanceTable within the panel, searched depth first.
      return (InstanceTable)find(p.getPanel(), InstanceTable.class, null);
   }

   /** A click on the row's link (later: it may open a dialog). */
   protected static void link(FileTransferPanel p, FileEvent e, String href)
   {
      JTable t = table(p);
      // No wait, so a dialog the link opens cannot block the test.
      call(false, t.getDefaultRenderer(TransferProgress.class), "handleHyperlinkAction",
         new MouseEvent(t, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false), e, href);
   }

   /** Opens the contact's File Transfer tab as the contact menu does and returns its panel. */
   protected static FileTransferPanel open(final PeerMenuAPI client, final TransferNode node, final int uid)
   {
      return (FileTransferPanel)edt(new Callable() {
         public Object call()
         {
            // The same action the contact menu triggers; the pane must exist once it returns.
            node.actionPerformed(uid, "perform");
            return client.getContactWindowManager().findContactPane(node, uid);
         }
      });
   }

   protected static FileEvent[] rows(final FileTransferPanel p)
   {
      return (FileEvent[])edt(new Callable() {
         public Object call()
         {
            // Rows are read on the event thread, where the panel changes them.
            return p.getAllEvents();
         }
      });
   }

   /** Waits until every row of the panel has the status (and there are n rows). */
   protected static FileEvent[] await(FileTransferPanel p, int n, int status) throws InterruptedException
   {
      FileEvent[] r = null;
      // Gives up after 20 s, polling every 50 ms; n = 0 waits for an empty panel whatever the
      // status.
      for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
         r = rows(p);
         boolean all = r.length == n;
         for (int i = 0; all && i < r.length; i++) {
            all = r[i].getStatus() == status;
         }
         if (all) {
            return r;
         }
      }
      StringBuffer s = new StringBuffer();
      for (int i = 0; r != null && i < r.length; i++) {
         // The failure lists each row as name=status/reason.
         s.append(r[i].getFilename() + "=" + r[i].getStatus() + "/" + r[i].getReason() + " ");
      }
      fail("expected " + n + " rows with status " + status + ", got " + s);
      return null;
   }

   /** The first row of that file name, or null. */
   protected static FileEvent row(FileTransferPanel p, String name)
   {
      FileEvent[] r = rows(p);
      for (int i = 0; i < r.length; i++) {
         if (r[i].getFilename().equals(name)) {
            return r[i];
         }
      }
      return null;
   }

   /** Waits until the first row of that file name has the status. */
   protected static FileEvent await(FileTransferPanel p, String name, int status) throws InterruptedException
   {
      // A missing row keeps the wait going, as it may not have been added yet.
      for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
         FileEvent e = row(p, name);
         if (e != null && e.getStatus() == status) {
            return e;
         }
      }
      fail(name + " never reached status " + status);
      return null;
   }

   protected File file(String name, int size) throws Exception
   {
      File f = new File(dir.getRoot(), "files/" + name);
      f.getParentFile().mkdirs();
      byte[] b = new byte[size];
      // Seeded with the size, so equal sizes give equal bytes and different sizes different bytes.
      new Random(size).nextBytes(b);
      FileOutputStream out = new FileOutputStream(f);
      out.write(b);
      out.close();
      return f;
   }

   protected static void assertSameBytes(File expected, File actual) throws Exception
   {
      assertTrue(actual + " missing", actual.isFile());
      assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(expected.toPath()),
         java.nio.file.Files.readAllBytes(actual.toPath())));
   }

   /** Bob's default download folder for Alice. */
   protected File received()
   {
      // The account path is joined by plain concatenation; the folder is named after Alice and her
      // uid 21.
      return new File(bob.getAccountPath() + "File Transfer/received/Alice[21]");
   }

   /**
    * The middle of row's link href as the renderer painted it, in table coordinates, or null.
    */
   protected static Point link(final InstanceTable t, final int row, final String href)
   {
      return (Point)edt(new Callable() {
         public Object call() throws Exception
         {
            // Painting into an off-screen image makes the renderer record the link shapes it reads
            // below.
            t.paint(new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics());
            Field f = FileTransferCellRenderer.class.getDeclaredField("hyperlinksByEvent");
            f.setAccessible(true);
            Object e = ((TransferProgress)t.getValueAt(row, 0)).getEvent();
            HyperReference[] refs = (HyperReference[])((Map)f.get(t.getDefaultRenderer(TransferProgress.class))).get(e);
            Rectangle cell = t.getCellRect(row, 0, false);
            Rectangle r = null;
            for (int i = 0; refs != null && i < refs.length; i++) {
               // Every cell point is tested for a matching href; a 200 by 20 cell gives 4000
               // points, and p = 410 is (10, 2).
               for (int p = 0; p < cell.width * cell.height && href.equals(refs[i].getURL()); p++) {
                  Point q = new Point(p % cell.width, p / cell.width);
                  if (refs[i].contains(q)) {
                     r = r == null ? new Rectangle(q) : r.union(new Rectangle(q));
                  }
               }
            }
            // The centre of the matched points' bounding box, moved by the cell origin into table
            // coordinates.
            return r == null ? null : new Point(cell.x + (int)r.getCenterX(), cell.y + (int)r.getCenterY());
         }
      });
   }

   /** The user moves onto p and clicks the left button (later on the event thread: it may open a dialog). */
   protected static void click(final InstanceTable t, final Point p)
   {
      // Run later: the click may open a modal dialog.
      Toolbox.invokeLater(new Runnable() {
         public void run()
         {
            int[] id = {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED,
               MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED};
            for (int i = 0; i < id.length; i++) {
               // Only the press carries BUTTON1_DOWN_MASK; enter and move have click count 0 and
               // no button, the rest count 1 with button 1.
               t.dispatchEvent(new MouseEvent(t, id[i], System.currentTimeMillis(), i == 2 ? InputEvent.BUTTON1_DOWN_MASK : 0,
                  p.x, p.y, i < 2 ? 0 : 1, false, i < 2 ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
            }
         }
      });
   }
}
