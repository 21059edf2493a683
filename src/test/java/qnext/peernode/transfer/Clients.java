package qnext.peernode.transfer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import com.qnext.utility.Toolbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import qnext.services.api.PeerMenuAPI;

/** Test fixture: Alice and Bob, who know each other (Bob is 12 to Alice, Alice 21 to Bob), each with a TransferNode loaded. */
public abstract class Clients
{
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
      alice.shutdown();
      bob.shutdown();
   }

   /** Runs c on the event thread, as the host calls the plug-in, and returns its result. */
   protected static Object edt(final Callable c)
   {
      final Object[] r = new Object[1];
      Toolbox.invokeAndWait(new Runnable() {
         public void run()
         {
            try {
               r[0] = c.call();
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      });
      return r[0];
   }

   /** Opens the contact's File Transfer tab as the contact menu does and returns its panel. */
   protected static FileTransferPanel open(final PeerMenuAPI client, final TransferNode node, final int uid)
   {
      return (FileTransferPanel)edt(new Callable() {
         public Object call()
         {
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
            return p.getAllEvents();
         }
      });
   }

   /** Waits until every row of the panel has the status (and there are n rows). */
   protected static FileEvent[] await(FileTransferPanel p, int n, int status) throws InterruptedException
   {
      FileEvent[] r = null;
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
         s.append(r[i].getFilename() + "=" + r[i].getStatus() + "/" + r[i].getReason() + " ");
      }
      fail("expected " + n + " rows with status " + status + ", got " + s);
      return null;
   }

   protected File file(String name, int size) throws Exception
   {
      File f = new File(dir.getRoot(), "files/" + name);
      f.getParentFile().mkdirs();
      byte[] b = new byte[size];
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
      return new File(bob.getAccountPath() + "File Transfer/received/Alice[21]");
   }
}
