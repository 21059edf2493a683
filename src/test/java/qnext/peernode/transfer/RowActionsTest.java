/*
 * Tests use a row's links, its right-click menu, the Delete key, Clear Finished and the dialogs
 * these open, on both sides of a transfer from Alice to Bob. offer drops files onto Alice's entry
 * for Bob and waits for the request rows; accept then starts them on Bob's panel, and started
 * waits until bytes arrive. Links and menu presses run later on the event thread, so a dialog they
 * open cannot block the test thread, which finds that dialog by polling and presses its buttons.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.*;
import static qnext.peernode.transfer.FileEvent.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;

import com.qnext.skin.InstanceTable;

import org.junit.Test;

/** Jobs 5-8 and 11: a row's links and right-click menu, Delete, Clear Finished, and the dialogs they open. */
public class RowActionsTest extends Clients
{
   /**
    * The panels of the latest offer, set by offer and used by the other helpers.
    */
   FileTransferPanel a, b;

   /** Alice drops the files on Bob; Bob's offered rows (null: he accepts unasked). */
   FileEvent[] offer(File... f) throws Exception
   {
      a = open(alice, aliceNode, 12);
      b = open(bob, bobNode, 21);
      // dropData is found and called by reflection on the event thread, with Bob's uid and the
      // files as a list.
      call(true, aliceNode, "dropData", 12, Arrays.asList(f));
      // When Bob's panel accepts automatically there are no request rows to wait for.
      if (b.isAutoAccept()) {
         return null;
      }
      await(a, f.length, STATUS_SEND_REQUEST);
      return await(b, f.length, STATUS_RECEIEVE_REQUEST);
   }

   void accept(File... f) throws Exception
   {
      FileEvent[] r = offer(f);
      // The Object cast passes the array as one argument, not as the spread varargs.
      call(true, b, "startTransfers", (Object)r);
   }

   /** The row's right-click menu. */
   static JPopupMenu popup(FileTransferPanel p, FileEvent e)
   {
      return (JPopupMenu)call(true, table(p).getDefaultRenderer(TransferProgress.class), "buildTransferPopup", e);
   }

   static String items(MenuElement m)
   {
      String s = "";
      MenuElement[] e = m.getSubElements();
      for (int i = 0; i < e.length; i++) {
         // Nested popups are listed without a name, submenus put their items in brackets, and each
         // item ends with "; ", as the string in openAndMenus shows.
         s += e[i] instanceof JPopupMenu ? items(e[i])
            : ((JMenuItem)e[i]).getText() + (e[i] instanceof JMenu ? "[" + items(e[i]) + "]" : "") + "; ";
      }
      return s;
   }

   /** The user clicks c's button or menu item text. */
   static void press(Container c, String text)
   {
      Component k = find(c, Component.class, text);
      assertNotNull(text, k);
      // Pressed later on the event thread, so a dialog opened by the press does not block.
      call(false, k, "doClick");
   }

   static void gone(JDialog d) throws Exception
   {
      // Waits up to 200 × 50 ms, about 10 seconds, for the dialog to close.
      for (int i = 0; d.isShowing(); i++) {
         assertTrue(i < 200);
         Thread.sleep(50);
      }
   }

   void started() throws Exception
   {
      await(b, 1, STATUS_RECEIVING);
      // The receiving status can come before any data, so the loop waits for bytes and the
      // following cancel or pause hits a running transfer.
      while (rows(b)[0].getBytesProcessed() == 0) {
         Thread.sleep(10);
      }
   }

   /** Whether a data connection of c.bin is open (its thread bears the name). */
   static boolean connected()
   {
      // The match depends only on thread names, and only names with "ing c.bin," count.
      return Thread.getAllStackTraces().keySet().toString().contains("ing c.bin,");
   }

   /** Puts n bytes of f (-1: all, one changed) in the file to. */
   static void put(File f, File to, int n) throws Exception
   {
      byte[] b = Files.readAllBytes(f.toPath());
      // n past the end pads with zeros, e.g. 5001 for a 5000-byte file adds one zero byte.
      b = Arrays.copyOf(b, n < 0 ? b.length : n);
      // For -1 the lowest bit of the first byte flips, giving the same length with different
      // content; n must not be 0, since b[0] is read.
      b[0] ^= n < 0 ? 1 : 0;
      to.getParentFile().mkdirs();
      Files.write(to.toPath(), b);
   }

   @Test
   public void decline() throws Exception
   {
      // Bob records his own decline, Alice sees declined, no event is left pending and nothing is
      // written.
      FileEvent[] r = offer(file("d.txt", 5000));
      link(b, r[0], "decline");
      assertEquals(FAIL_LOCAL_DECLINE, await(b, 1, STATUS_FAILED)[0].getReason());
      await(a, 1, STATUS_DECLINED);
      assertEquals(0, bob.getEvents().length);
      assertFalse(new File(received(), "d.txt").exists());
   }

   @Test
   public void cancelRemoveClear() throws Exception
   {
      // Large enough to be still running when cancelled.
      File f = file("c.bin", 8000000);
      accept(f);
      started();
      assertTrue(connected());
      link(b, rows(b)[0], "cancel");
      assertEquals(FAIL_LOCAL_CANCEL, await(b, 1, STATUS_FAILED)[0].getReason());
      assertEquals(FAIL_CANCEL, await(a, 1, STATUS_FAILED)[0].getReason());
      // The row is removed on Bob's side through its link and on Alice's side through the menu.
      link(b, rows(b)[0], "remove");
      press(popup(a, rows(a)[0]), "Remove c.bin from the List");
      await(a, 0, 0);
      await(b, 0, 0);
      accept(f);
      started();
      press(popup(a, rows(a)[0]), "Cancel c.bin");
      assertEquals(FAIL_LOCAL_CANCEL, await(a, 1, STATUS_FAILED)[0].getReason());
      assertEquals(FAIL_CANCEL, await(b, 1, STATUS_FAILED)[0].getReason());
      // Clear Finished removes the failed rows on both sides.
      press(a.getPanel(), "Clear Finished");
      press(b.getPanel(), "Clear Finished");
      await(a, 0, 0);
      await(b, 0, 0);
      // x.txt leaves one pending request; select all plus Delete declines it, which Alice sees as
      // declined.
      offer(file("x.txt", 10));
      assertEquals(1, bob.getEvents().length);
      JTable t = table(b);
      call(true, t, "selectAll");
      key(t, KeyEvent.VK_DELETE);
      await(b, 0, 0);
      await(a, 1, STATUS_DECLINED);
      assertEquals(0, bob.getEvents().length);
      // Gives the data connection time to close before checking.
      Thread.sleep(300);
      assertFalse(connected());
      // The cancelled transfer leaves only a partial file.
      assertTrue(new File(received(), "c.bin").length() < f.length());
   }

   @Test
   public void pauseResume() throws Exception
   {
      File f = file("p.bin", 6000000);
      accept(f);
      started();
      InstanceTable t = table(b);
      // Finds where the renderer painted the Pause link, so the click below goes through the
      // table's real mouse handling.
      Point p = link(t, 0, "pause");
      click(t, p);
      await(b, 1, STATUS_PAUSED);
      await(a, 1, STATUS_PAUSED);
      // The side that clicks holds the local pause; the other side sees only a remote pause.
      assertTrue(rows(b)[0].getLocalPause() && rows(a)[0].getRemotePause() && !rows(a)[0].getLocalPause());
      long n = rows(b)[0].getBytesProcessed();
      Thread.sleep(300);
      // No bytes arrive during 300 ms of pause.
      assertEquals(n, rows(b)[0].getBytesProcessed());
      assertNotNull(link(t, 0, "resume"));
      click(t, p); // Resume stands where Pause stood: a second click with no move between
      await(a, 1, STATUS_SENDING);
      // This time Alice pauses from the menu, so the flags swap sides.
      press(popup(a, rows(a)[0]), "Pause p.bin");
      await(b, 1, STATUS_PAUSED);
      assertTrue(rows(a)[0].getLocalPause() && rows(b)[0].getRemotePause() && !rows(b)[0].getLocalPause());
      press(popup(a, rows(a)[0]), "Resume p.bin");
      await(b, 1, STATUS_COMPLETE);
      await(a, 1, STATUS_COMPLETE);
      assertSameBytes(f, new File(received(), "p.bin"));
   }

   /** The data connection drops during the transfer: Bob connects again and the file completes intact. */
   @Test
   public void droppedConnectionResumes() throws Exception
   {
      File f = file("n.bin", 6000000);
      accept(f);
      started();
      rows(b)[0].terminateNode(); // ends the data connection, as a network fault does
      await(b, 1, STATUS_COMPLETE);
      await(a, 1, STATUS_COMPLETE);
      assertSameBytes(f, new File(received(), "n.bin"));
   }

   @Test
   public void fileAlreadyThere() throws Exception
   {
      // Before the offer: e.bin is half there, g.bin is the same file, h.bin is one byte longer,
      // and k.bin has the same length with one bit changed.
      File e = file("e.bin", 2000000), g = file("g.bin", 5000), h = file("h.bin", 5000), k = file("k.bin", 5000);
      put(e, new File(received(), "e.bin"), 1000000);
      put(g, new File(received(), "g.bin"), 5000);
      put(h, new File(received(), "h.bin"), 5001);
      put(k, new File(received(), "k.bin"), -1);
      // e resumes from its 1,000,000 existing bytes, g completes, and only h raises the dialog; k
      // is offered later.
      accept(e, g, h);
      JDialog d = dialog(9000);
      assertNotNull(find(d, Component.class, "h.bin"));
      press(d, "Cancel");
      assertEquals(FAIL_LOCAL_CANCEL, await(b, "h.bin", STATUS_FAILED).getReason());
      assertEquals(FAIL_CANCEL, await(a, "h.bin", STATUS_FAILED).getReason());
      assertEquals(1000000, await(b, "e.bin", STATUS_COMPLETE).getBytesExisting());
      await(b, "g.bin", STATUS_COMPLETE);
      await(a, "e.bin", STATUS_COMPLETE);
      assertSameBytes(e, new File(received(), "e.bin"));
      assertSameBytes(g, new File(received(), "g.bin"));
      // With auto accept on, option 2 skips the existing k.bin and option 3 writes h as h(2).bin,
      // because the 5001-byte h.bin is still there.
      press(b.getPanel(), "Accept files from this contact automatically");
      call(true, b, "setAutoOptionIndex", 2);
      offer(k);
      assertEquals(FAIL_AUTOACCEPT_SKIP, await(b, "k.bin", STATUS_FAILED).getReason());
      await(a, "k.bin", STATUS_FAILED);
      call(true, b, "setAutoOptionIndex", 3);
      offer(h);
      await(b, "h.bin", STATUS_COMPLETE);
      assertSameBytes(h, new File(received(), "h(2).bin"));
      assertEquals(5000, new File(received(), "k.bin").length());
   }

   @Test
   public void sendFilePolicies() throws Exception
   {
      // Both targets already exist with one bit changed, so each send meets a clash.
      File r = file("r.bin", 5000), q = file("q.bin", 5000), t = new File(dir.getRoot(), "target");
      put(r, new File(t, "r.bin"), -1);
      put(q, new File(t, "q.bin"), -1);
      FileTransferAPI api = (FileTransferAPI)bobNode.getPeerNodeAPI();
      // Registered under their own names; the renamed r(2).bin is still accepted.
      api.registerFile(t.getPath() + "/r.bin", null);
      api.registerFile(t.getPath() + "/q.bin", null);
      api = (FileTransferAPI)aliceNode.getPeerNodeAPI();
      api.sendFile(12, r.getPath(), r.getParent(), t.getPath(), null, true, FileTransferAPI.AUTO_RENAME);
      api.sendFile(12, q.getPath(), q.getParent(), t.getPath(), null, true, FileTransferAPI.AUTO_REPLACE);
      await(open(bob, bobNode, 21), 2, STATUS_COMPLETE);
      // AUTO_RENAME leaves r.bin unchanged and writes r(2).bin, while AUTO_REPLACE overwrites
      // q.bin.
      assertSameBytes(r, new File(t, "r(2).bin"));
      assertSameBytes(q, new File(t, "q.bin"));
      assertFalse(Arrays.equals(Files.readAllBytes(r.toPath()), Files.readAllBytes(new File(t, "r.bin").toPath())));
   }

   @Test
   public void openAndMenus() throws Exception
   {
      accept(file("o.txt", 100), file("o.bin", 100));
      await(b, 2, STATUS_COMPLETE);
      await(a, 2, STATUS_COMPLETE);
      link(b, row(b, "o.txt"), "open");
      JDialog d = dialog(9000);
      assertNotNull(find(d, Component.class, "o.txt"));
      String ask = "Ask me again before opening files of this type";
      // The ask-again box starts checked; clearing it and pressing Open stores "open" for txt in
      // ConfirmViewList, which is saved to instance.dat.
      assertTrue(((AbstractButton)find(d, Component.class, ask)).isSelected());
      press(d, ask);
      press(d, "Open");
      gone(d);
      assertEquals("open", ((Hashtable)bob.getInstanceData("ConfirmViewList")).get("txt"));
      assertTrue(new File(bob.getAccountPath(), "instance.dat").isFile());
      JPopupMenu m = popup(b, row(b, "o.txt"));
      assertEquals("All Selected[Remove from the List; ]; Open o.txt; Open Containing Folder; Remove o.txt from the List; ", items(m));
      press(m, "Open o.txt");
      // The stored choice for txt opens the file with no dialog.
      assertNull(dialog(500));
      press(popup(b, row(b, "o.bin")), "Open o.bin");
      d = dialog(9000);
      // Clears the stored choices, so o.txt asks again below.
      press(d, "Ask Again for All Types");
      press(d, "Cancel");
      gone(d);
      assertTrue(((Hashtable)bob.getInstanceData("ConfirmViewList")).isEmpty());
      link(b, row(b, "o.txt"), "open");
      press(dialog(9000), "Cancel");
      // Opening on the sending side also asks first.
      link(a, row(a, "o.bin"), "open");
      d = dialog(9000);
      assertNotNull(find(d, Component.class, "o.bin"));
      press(d, "Cancel");
      // m is the earlier o.txt popup; its All Selected item removes Bob's rows only, so Alice
      // keeps her two completed rows.
      press(((JMenu)find(m, Component.class, "All Selected")).getPopupMenu(), "Remove from the List");
      await(b, 0, 0);
      await(a, 2, STATUS_COMPLETE);
   }
}
