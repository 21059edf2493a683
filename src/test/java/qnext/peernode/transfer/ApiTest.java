/*
 * Tests call FileTransferAPI on Alice's and Bob's nodes the way other client code would: sending a
 * file by path into a folder Bob has registered, finding rows, collecting several files into one
 * offer, mapping virtual folder names, and showing Bob's rows in a subscriber table placed in
 * another window. Each test opens the contact's panel with open and polls its rows with await
 * until every row reaches the expected status. Work on panels and tables runs through edt on the
 * event thread. Dialogs are found by polling the open windows, checked by their label and button
 * texts, and closed with a click.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.qnext.skin.InstancePanel;
import com.qnext.skin.InstanceTable;
import com.qnext.utility.Toolbox;

import org.junit.Test;

/** Jobs 12 and 13: FileTransferAPI called by other code of the client (played here by the test). */
public class ApiTest extends Clients
{
   /** Records the calls it gets. */
   static class Monitor implements FileTransferMonitor
   {
      /**
       * Names are appended in call order; the assertions only look for each name with indexOf.
       */
      StringBuffer calls = new StringBuffer();

      /**
       * Synchronized because the API may call the monitor on another thread while the test thread
       * reads calls.
       */
      public synchronized void updateEvent(FileEvent e, boolean safe)
      {
         calls.append("update ");
      }

      public synchronized boolean confirmReceive(FileEvent e)
      {
         calls.append("confirm ");
         // True answers yes, so the offered file is let in.
         return true;
      }

      public synchronized void prepareSend(FileEvent e)
      {
         calls.append("prepare ");
      }
   }

   /**
    * Every test reaches the API by casting the node's peer API.
    */
   FileTransferAPI api(TransferNode n)
   {
      return (FileTransferAPI)n.getPeerNodeAPI();
   }

   @Test
   public void sendFileFindCollectRename() throws Exception
   {
      // The fixture's file() fills each file with bytes from a Random seeded by its size, so the
      // copies can be compared byte by byte.
      File a = file("a.txt", 5000), b = file("b.bin", 9000), c = file("c.bin", 100);
      // key is the absolute destination Bob registers; a send to a target that is not registered
      // fails, as unregisteredTargetIsRefused shows.
      String target = new File(dir.getRoot(), "inbox").getPath(), key = target + "/a.txt";
      FileTransferAPI api = api(aliceNode), bobApi = api(bobNode);
      Monitor sent = new Monitor(), got = new Monitor();
      bobApi.registerFile(key, got);
      assertTrue(bobApi.hasRegisteredFile(key));
      // 12 is Bob's uid on Alice's side; autoAccept false makes Bob get a request row instead of
      // an immediate start.
      assertTrue(api.sendFile(12, a.getPath(), a.getParent(), target, sent, false, FileTransferAPI.QUERY_REPLACE));
      // The panels are opened after the send, so rows made before the tab exists must still
      // appear.
      final FileTransferPanel pa = open(alice, aliceNode, 12), pb = open(bob, bobNode, 21);
      await(pa, 1, FileEvent.STATUS_SEND_REQUEST);
      FileEvent[] offered = await(pb, 1, FileEvent.STATUS_RECEIEVE_REQUEST);
      // The boolean picks the side: false finds Alice's sending row, true finds Bob's receiving
      // row.
      assertSame(rows(pa)[0], api.findEvent(12, "a.txt", target, false));
      assertSame(offered[0], bobApi.findEvent(21, "a.txt", target, true));
      // The absolute lookup uses the destination path on Bob's side but the source path on Alice's
      // side.
      assertSame(offered[0], bobApi.findAbsoluteEvent(21, key, true));
      assertSame(rows(pa)[0], api.findAbsoluteEvent(12, a.getPath(), false));
      // Files added to the collector are not offered until commit, and size counts them before
      // that.
      FileRegisterSend many = api.getMultiFileCollector(12);
      many.add(b.getPath(), b.getParent());
      many.add(c.getPath(), c.getParent());
      assertEquals(2, many.size());
      many.commit();
      // Three rows: a.txt plus the two committed files.
      await(pb, 3, FileEvent.STATUS_RECEIEVE_REQUEST);
      final FileEvent[] all = bobApi.getEvents(21);
      edt(new Callable() {
         public Object call()
         {
            pb.startTransfers(all);
            return null;
         }
      });
      await(pb, 3, FileEvent.STATUS_COMPLETE);
      await(pa, 3, FileEvent.STATUS_COMPLETE);
      // a.txt lands in the registered target, while b and c were added with no destination and
      // land in Bob's default folder for Alice.
      assertSameBytes(a, new File(key));
      assertSameBytes(b, new File(received(), "b.bin"));
      assertSameBytes(c, new File(received(), "c.bin"));
      // The registration does not outlive the completed transfer.
      assertFalse(bobApi.hasRegisteredFile(key));
      assertTrue(sent.calls.indexOf("prepare") >= 0 && sent.calls.indexOf("update") >= 0);
      assertTrue(got.calls.indexOf("confirm") >= 0);
      // a.txt now exists and a(2).txt is created, so the next free rename is a(3).txt.
      assertTrue(new File(target, "a(2).txt").createNewFile());
      assertEquals(new File(target, "a(3).txt"), api.getAutoRenameFile(new File(key)));
      final File done = new File(key);
      // Runs later on the event thread because confirmView shows a modal dialog that would block;
      // the test thread then waits for it with dialog().
      Toolbox.invokeLater(new Runnable() {
         public void run()
         {
            api(bobNode).confirmView(done);
         }
      });
      JDialog d = dialog(20000);
      assertTrue(text(d).indexOf("a.txt") >= 0);
      click(d, AbstractButton.class, "Cancel");
   }

   @Test
   public void unregisteredTargetIsRefused() throws Exception
   {
      File a = file("a.txt", 4000);
      File target = new File(dir.getRoot(), "inbox");
      FileTransferPanel pb = open(bob, bobNode, 21);
      // autoAccept true, yet the unregistered target is refused on Bob's side.
      assertTrue(api(aliceNode).sendFile(12, a.getPath(), a.getParent(), target.getPath(), null, true, 0));
      assertEquals(FileEvent.FAIL_SECURITY, await(pb, 1, FileEvent.STATUS_FAILED)[0].getReason());
      JDialog d = dialog(20000);
      assertTrue(text(d).indexOf("a.txt") >= 0);
      click(d, AbstractButton.class, "OK");
      // The refusal happens before the folder is created.
      assertFalse(target.exists());
   }

   @Test(timeout = 60000)
   public void virtualFolderMapsTarget() throws Exception
   {
      File a = file("v.txt", 3000), real = new File(dir.getRoot(), "real");
      FileTransferAPI bobApi = api(bobNode);
      // Maps the %shared% token to a real folder for contact 21; the registration is of the real
      // path, so a send to "%shared%" lands there.
      bobApi.addVirtual(21, "%shared%", real.getPath());
      assertEquals(real.getPath(), bobApi.getVirtual(21, "%shared%"));
      bobApi.registerFile(real.getPath() + "/v.txt", null);
      assertTrue(api(aliceNode).sendFile(12, a.getPath(), a.getParent(), "%shared%", null, true, 0));
      await(open(bob, bobNode, 21), 1, FileEvent.STATUS_COMPLETE);
      assertSameBytes(a, new File(real, "v.txt"));
      bobApi.removeVirtual(21, "%shared%");
      assertNull(bobApi.getVirtual(21, "%shared%"));
      File in = new File(real, "inbox"), w = file("w.txt", 2000);
      bobApi.addVirtual(21, "inbox", in.getPath()); // the real folder bears the virtual name
      bobApi.registerFile(in.getPath() + "/w.txt", null);
      assertTrue(api(aliceNode).sendFile(12, w.getPath(), w.getParent(), "inbox", null, true, 0));
      // Two rows, since v.txt's completed row is still listed.
      await(open(bob, bobNode, 21), 2, FileEvent.STATUS_COMPLETE);
      assertSameBytes(w, new File(in, "w.txt"));
      TransferNode idle = new TransferNode(); // loaded, not initialized yet: no transfer tab
      idle.setPeerMenuAPI(bob);
      // Adding and removing a virtual folder on a node with no transfer tab must not fail and must
      // leave no mapping.
      api(idle).addVirtual(21, "%shared%", real.getPath());
      api(idle).removeVirtual(21, "%shared%");
      assertNull(api(idle).getVirtual(21, "%shared%"));
   }

   @Test
   public void subscriberTable() throws Exception
   {
      File a = file("s1.txt", 2000), b = file("s2.txt", 3000);
      FileRegisterSend many = api(aliceNode).getMultiFileCollector(12);
      many.add(a.getPath(), a.getParent());
      many.add(b.getPath(), b.getParent());
      // Committed before Bob's panel is open; the panel shows both requests once it opens.
      many.commit();
      final FileTransferPanel pb = open(bob, bobNode, 21);
      await(pb, 2, FileEvent.STATUS_RECEIEVE_REQUEST);
      // A separate frame stands for another window of the client that hosts the subscriber table.
      final JFrame other = new JFrame();
      final InstancePanel box = new InstancePanel();
      edt(new Callable() {
         public Object call()
         {
            other.getContentPane().add(box);
            return null;
         }
      });
      // perform takes a command name followed by its arguments (uid, container, title) and returns
      // the subscriber, which mirrors Bob's two rows for Alice.
      final FileEventSubscriber s = (FileEventSubscriber)api(bobNode).perform(new Object[] {"addSubscriber", new Integer(21), box, "Alice's files"});
      assertEquals(2, s.size());
      final InstanceTable t = s.getTable();
      assertTrue(SwingUtilities.isDescendingFrom(t, box));
      edt(new Callable() {
         public Object call()
         {
            t.setRowSelectionInterval(0, 1);
            // A double click (click count 2) on the selected rows starts both transfers.
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
            return null;
         }
      });
      await(pb, 2, FileEvent.STATUS_COMPLETE);
      assertSameBytes(b, new File(received(), "s2.txt"));
      edt(new Callable() {
         public Object call()
         {
            t.setRowSelectionInterval(0, 0);
            // Delete on the subscriber's table removes the selected row from Bob's panel as well;
            // removal is not immediate, so the loop below polls for up to 10 seconds.
            key(t, KeyEvent.VK_DELETE);
            return null;
         }
      });
      for (long end = System.currentTimeMillis() + 10000; s.size() > 1 && System.currentTimeMillis() < end; ) {
         Thread.sleep(50);
      }
      assertEquals(1, s.size());
      assertEquals(1, rows(pb).length);
      // Once removed, the subscriber no longer follows the panel, so its size stays 1 after the
      // panel's last row goes.
      api(bobNode).removeSubscriber(s);
      edt(new Callable() {
         public Object call()
         {
            pb.removeEvent(pb.getAllEvents()[0], true);
            return null;
         }
      });
      // With no rows the status argument is never compared.
      await(pb, 0, 0);
      assertEquals(1, s.size());
      other.dispose();
   }

   /** The texts of c's labels and buttons. */
   static String text(Container c)
   {
      StringBuffer s = new StringBuffer();
      Component[] k = c.getComponents();
      for (int i = 0; i < k.length; i++) {
         // JLabel and AbstractButton are checked before Container, so a label's or button's own
         // children are not searched; the texts are joined with "|".
         s.append(k[i] instanceof JLabel ? ((JLabel)k[i]).getText() + "|" : k[i] instanceof AbstractButton ?
            ((AbstractButton)k[i]).getText() + "|" : k[i] instanceof Container ? text((Container)k[i]) : "");
      }
      return s.toString();
   }
}
