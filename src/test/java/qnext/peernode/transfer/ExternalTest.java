package qnext.peernode.transfer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;

import org.junit.Test;

import qnext.client.LocalNetworkHandler;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.api.PeerMenuAPI;

/** Job 14: Carol (13 to both clients) is on an external network whose handler copies local files. */
public class ExternalTest extends Clients
{
   /**
    * Carol's folder, where her handler copies the files sent to her.
    */
   File carol;

   /**
    * Carol is added before the plug-in loads, for each client and again on each restart.
    */
   protected TransferNode load(PeerMenuAPI client)
   {
      carol = new File(dir.getRoot(), "Carol");
      client.addExternalContact(13, "Carol", new LocalNetworkHandler("carol@local", carol));
      return super.load(client);
   }

   ExternalFileInvitation offer(File f)
   {
      ExternalFileInvitation inv = new ExternalFileInvitation(f, false);
      ((FileTransferAPI)aliceNode.getPeerNodeAPI()).addIncomingExternalFile(alice.getNode(13), inv);
      return inv;
   }

   void events(int n) throws Exception
   {
      // One event per pending offer here: 4 after four offers, 3 once c is withdrawn, 0 once all
      // are settled.
      for (long end = System.currentTimeMillis() + 10000; alice.getEvents().length != n && System.currentTimeMillis() < end; ) {
         Thread.sleep(20);
      }
      assertEquals(n, alice.getEvents().length);
   }

   /** Clicks the link on the row, no other row selected (else the renderer asks with a menu). */
   static void click(FileTransferPanel p, String name, int status, String href) throws Exception
   {
      final javax.swing.JTable t = table(p);
      edt(new Callable() {
         public Object call()
         {
            t.clearSelection();
            return null;
         }
      });
      link(p, await(p, name, status), href);
   }

   @Test
   public void offerAcceptDeclineCancelWithdrawOptions() throws Exception
   {
      File a = file("a.bin", 200000);
      offer(a);
      offer(file("b.txt", 500));
      ExternalFileInvitation c = offer(file("c.txt", 700));
      offer(file("d.bin", 3000000));
      events(4);
      ((FileTransferAPI)aliceNode.getPeerNodeAPI()).cancelIncomingExternalFile(alice.getNode(13), c);
      events(3);
      FileTransferPanel p = open(alice, aliceNode, 13);
      // decline and cancel reach the handler: the rows end, the copy stops, its partial file is gone
      click(p, "b.txt", FileEvent.STATUS_RECEIEVE_REQUEST, "decline");
      assertEquals(FileEvent.FAIL_LOCAL_DECLINE, await(p, "b.txt", FileEvent.STATUS_FAILED).getReason());
      click(p, "d.bin", FileEvent.STATUS_RECEIEVE_REQUEST, "accept");
      click(p, "d.bin", FileEvent.STATUS_RECEIVING, "cancel");
      assertEquals(FileEvent.FAIL_LOCAL_CANCEL, await(p, "d.bin", FileEvent.STATUS_FAILED).getReason());
      // Files from Carol land in a folder named after her handler's address.
      File in = new File(alice.getAccountPath() + "File Transfer/received/carol@local");
      click(p, "a.bin", FileEvent.STATUS_RECEIEVE_REQUEST, "accept");
      await(p, "a.bin", FileEvent.STATUS_COMPLETE);
      assertSameBytes(a, new File(in, "a.bin"));
      // The cancelled copy leaves no partial d.bin behind.
      assertFalse(new File(in, "d.bin").exists());
      events(0);
      // options kept per unique id across a restart; no "rename" for external contacts
      final File mine = new File(dir.getRoot(), "mine");
      final FileTransferPanel p0 = p;
      edt(new Callable() {
         public Object call()
         {
            // Turns auto-accept on, then picks option 1 and the download folder for Carol.
            p0.parseAction(null, "click PN_FILE_TRANSFER autoaccept".split(" "), 3);
            p0.setAutoOptionIndex(1);
            p0.setDownloadPath(mine.getAbsolutePath());
            return null;
         }
      });
      // Restart in the same folder: the options must be read back.
      stop();
      start();
      p = open(alice, aliceNode, 13);
      assertTrue(p.isAutoAccept());
      assertEquals(1, p.getAutoOptionIndex());
      assertEquals(2, ((JComboBox)find(p.getPanel(), JComboBox.class, null)).getItemCount());
      offer(a);
      await(p, "a.bin", FileEvent.STATUS_COMPLETE);
      assertSameBytes(a, new File(mine, "a.bin"));
   }

   @Test
   public void sendsNoMoreThanTheLimitAtOnce() throws Exception
   {
      final File[] f = new File[5];
      for (int i = 0; i < f.length; i++) {
         // Sizes 150000 to 150004 give each file different contents.
         f[i] = file("s" + i + ".bin", 150000 + i);
      }
      FileTransferPanel p = open(alice, aliceNode, 13);
      edt(new Callable() {
         public Object call()
         {
            aliceNode.dropData(13, Arrays.asList(f));
            return null;
         }
      });
      int most = 0;
      // Polls every 5 ms so a brief moment with more files sending is seen; at most 2 may send at
      // once.
      for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
         FileEvent[] r = rows(p);
         int sending = 0, done = 0;
         for (int i = 0; i < r.length; i++) {
            sending += r[i].getStatus() == FileEvent.STATUS_SENDING ? 1 : 0;
            done += r[i].getStatus() == FileEvent.STATUS_COMPLETE ? 1 : 0;
         }
         most = Math.max(most, sending);
         if (done == f.length) {
            break;
         }
      }
      assertEquals(2, most);
      await(p, f.length, FileEvent.STATUS_COMPLETE);
      for (int i = 0; i < f.length; i++) {
         assertSameBytes(f[i], new File(carol, f[i].getName()));
      }
   }
}
