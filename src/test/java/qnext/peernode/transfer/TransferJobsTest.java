/*
 * Runs the first four transfer jobs between Alice and Bob through the menus, drops, links and
 * choosers a user touches. It then checks rows, events, sounds and received bytes. Alice knows Bob
 * as contact 12 and Bob knows Alice as 21. offer drops files on Bob and waits for Alice's
 * send-request rows, while pane(n) waits until Bob holds exactly n pending events and returns his
 * pane for Alice. row and waitFor locate a row by file name and a chooser or popup a click opened.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.*;

import com.qnext.skin.InstanceTable;
import com.qnext.utility.Toolbox;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.Test;

import qnext.client.user.NodeEvent;
import qnext.services.api.BroadcastNode;

/** Jobs 1 to 4 as a user runs them: open the tab, offer files, receive the offer, accept and transfer. */
public class TransferJobsTest extends Clients
{
   /** Job 1: File Transfer in Bob's contact menu opens the tab: empty list, folder, send, auto-accept. */
   @Test
   public void openTab()
   {
      // Builds Alice's contact menu for Bob in a new popup and clicks its first item, File
      // Transfer, all on the event thread. It then looks up the resulting pane.
      final FileTransferPanel a = (FileTransferPanel)edt(new Callable() {
         public Object call()
         {
            JPopupMenu menu = new JPopupMenu();
            aliceNode.createNodeMenu(menu, 12);
            ((AbstractButton)menu.getComponent(0)).doClick();
            return alice.getContactWindowManager().findContactPane(aliceNode, 12);
         }
      });
      JFrame w = alice.getContactWindowManager().getExistingContactWindow(12).getSkinFrame().getFrame();
      assertTrue(w.isVisible());
      assertTrue(w.getTitle(), w.getTitle().indexOf("Bob") >= 0);
      assertSame(a.getPanel(), ((JTabbedPane)find(w, JTabbedPane.class, null)).getSelectedComponent());
      InstanceTable t = table(a);
      // An empty list still shows one row, whose progress cell holds no event.
      assertEquals(1, t.getRowCount());
      assertNull(((TransferProgress)t.getValueAt(0, 0)).getEvent());
      assertTrue(a.isSendEnabled());
      assertNotNull(find(a.getPanel(), AbstractButton.class, "Bob[12]"));
      assertFalse(((JCheckBox)find(a.getPanel(), JCheckBox.class, null)).isSelected());
      assertFalse(find(a.getPanel(), JComboBox.class, null).isEnabled());
   }

   /** Job 2: a dropped file and folder wait for Bob with relative paths; Send Files skips a file already offered. */
   @Test
   public void offerFiles() throws Exception
   {
      File big = file("big.bin", 700000);
      // The folder passed is "folder", two levels above inner.txt, so its file is offered relative
      // to it as folder/sub/inner.txt.
      FileTransferPanel a = offer(2, new File[] {big, file("folder/sub/inner.txt", 3000).getParentFile().getParentFile()});
      File note = file("note.txt", 5000);
      FileRegisterSend send = new FileRegisterSend(a);
      // big.bin is offered again, and only note.txt adds a row, so three send requests are
      // expected rather than four.
      send.add(big.getPath(), big.getParent());
      send.add(note.getPath(), note.getParent());
      send.commit();
      FileEvent[] r = await(a, 3, FileEvent.STATUS_SEND_REQUEST);
      String[] names = {r[0].getFilename(), r[1].getFilename(), r[2].getFilename()};
      Arrays.sort(names);
      assertArrayEquals(new String[] {"big.bin", "folder/sub/inner.txt", "note.txt"}, names);
      await(pane(3), 3, FileEvent.STATUS_RECEIEVE_REQUEST);
      call(true, aliceNode, "dropData", 12, new ArrayList()); // a drop with no files offers nothing
      assertEquals(3, rows(a).length);
   }

   /** Job 3: a packet that can't be read, or that comes over a connection of no contact, is dropped; offers still come. */
   @Test
   public void unreadablePacketsAreDropped() throws Exception
   {
      bobNode.getActiveConfigurationParameters().setVisitors(false);
      // Sixteen zero bytes over Bob's real connection to Alice make a packet that cannot be read.
      bobNode.parseData(bob.getBroadcastNode(21), new TransferTransport(new byte[16]));
      BroadcastNode stranger = alice.getBroadcastNode(12); // to Bob, 12 is no contact
      // This is a readable offer, serialized, compressed and encrypted by the stranger node, so
      // only its source should make Bob drop it.
      byte[] offer = Toolbox.compressData(Toolbox.objectToBytes(new TransferWrapper("x.txt", null, 1, 1, true)));
      bobNode.parseData(stranger, new TransferTransport(stranger.encryptToBytes(offer)));
      offer(1, new File[] {file("a.bin", 1000)});
      // pane(1) asserts exactly one event, so neither bad packet may have created one, and the
      // later offer must still get through.
      await(pane(1), 1, FileEvent.STATUS_RECEIEVE_REQUEST);
   }

   /** Job 3: Bob gets pending events, one sound, a flashing tab; activating one shows each file with its links. */
   @Test
   public void receiveOffer() throws Exception
   {
      PrintStream out = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // Output is captured to count the lines SoundEffects.play prints as "sound: " plus the sound
      // name. It is restored in finally.
      System.setOut(new PrintStream(log, true));
      try {
         offer(1, new File[] {file("a.bin", 1000)});
         // Waiting for the first event before the second offer makes the second one arrive while
         // the first is already pending.
         pane(1);
         offer(2, new File[] {file("b.bin", 2000)});
         pane(2);
      } finally {
         System.setOut(out);
      }
      // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
      // occurrence. For example, one sound line at the end of the log gives 2 pieces, so a count
      // of 1, even though two offers came.
      assertEquals(1, log.toString().split("sound: File Transfer", -1).length - 1);
      final NodeEvent[] e = bob.getEvents();
      assertEquals(2, e.length);
      assertEquals("File transfer request", bobNode.getEventName(21, e[0]));
      assertNotNull(bobNode.getTreeNodeImage(21, e[0]));
      JFrame w = bob.getContactWindowManager().getExistingContactWindow(21).getSkinFrame().getFrame();
      JTabbedPane tabs = (JTabbedPane)find(w, JTabbedPane.class, null);
      // A flashing tab has a title starting with "*"; the title is polled every 50 ms for up to 5
      // s.
      for (long end = System.currentTimeMillis() + 5000; !tabs.getTitleAt(0).startsWith("*") && System.currentTimeMillis() < end; ) {
         Thread.sleep(50);
      }
      assertTrue(tabs.getTitleAt(0).startsWith("*"));
      assertEquals(Boolean.TRUE, edt(new Callable() {
         public Object call()
         {
            return Boolean.valueOf(bobNode.eventActivated(21, e[0]));
         }
      }));
      assertTrue(w.isVisible());
      // pane(2) asserts that two events are still pending, so activating one did not remove them.
      FileTransferPanel b = pane(2);
      await(b, 2, FileEvent.STATUS_RECEIEVE_REQUEST);
      InstanceTable t = table(b);
      for (int i = 0; i < 2; i++) {
         assertNotNull(link(t, i, "accept"));
         assertNotNull(link(t, i, "decline"));
         assertNotNull(link(t, i, "saveas"));
      }
   }

   /** Job 4: Save As on one row, then Accept (all selected) on another; all bytes land, folders kept. */
   @Test
   public void acceptAndTransfer() throws Exception
   {
      File big = file("big.bin", 700000), inner = file("folder/sub/inner.txt", 3000), note = file("note.txt", 5000);
      FileTransferPanel a = offer(3, new File[] {big, inner.getParentFile().getParentFile(), note});
      FileTransferPanel b = pane(3);
      FileEvent[] offered = await(b, 3, FileEvent.STATUS_RECEIEVE_REQUEST);
      edt(new Callable() {
         public Object call()
         {
            return Boolean.valueOf(bobNode.eventActivated(21, bob.getEvents()[0]));
         }
      });
      InstanceTable t = table(b);
      final File copy = new File(dir.getRoot(), "copy.txt");
      // Save As on the note.txt row opens a chooser, which waitFor finds among the shown windows.
      click(t, link(t, row(offered, "note.txt"), "saveas"));
      final JFileChooser c = (JFileChooser)waitFor(JFileChooser.class);
      edt(new Callable() {
         public Object call()
         {
            // note.txt is saved as copy.txt instead, and the last assert checks it was not also
            // saved in the received folder.
            c.setSelectedFile(copy);
            c.approveSelection();
            return null;
         }
      });
      // Accept on the big.bin row opens a popup menu, and its last item accepts all selected rows.
      click(t, link(t, row(offered, "big.bin"), "accept"));
      final JPopupMenu menu = (JPopupMenu)waitFor(JPopupMenu.class);
      edt(new Callable() {
         public Object call()
         {
            ((AbstractButton)menu.getComponent(menu.getComponentCount() - 1)).doClick(); // Accept All Selected
            return null;
         }
      });
      FileEvent[] r = await(b, 3, FileEvent.STATUS_COMPLETE);
      FileEvent[] s = await(a, 3, FileEvent.STATUS_COMPLETE);
      for (int i = 0; i < 3; i++) {
         assertEquals(100, r[i].getPercent());
         assertEquals(100, s[i].getPercent());
      }
      assertSameBytes(big, new File(received(), "big.bin"));
      assertSameBytes(inner, new File(received(), "folder/sub/inner.txt"));
      assertSameBytes(note, copy);
      assertFalse(new File(received(), "note.txt").exists());
   }

   /** Alice drops the files on Bob in her contact list, as the host does, and waits for her rows offering them. */
   private FileTransferPanel offer(int rows, final File[] files) throws Exception
   {
      edt(new Callable() {
         public Object call()
         {
            assertEquals(1, aliceNode.getDropStatus(Arrays.asList(files)));
            aliceNode.dropData(12, Arrays.asList(files));
            return null;
         }
      });
      FileTransferPanel a = (FileTransferPanel)alice.getContactWindowManager().findContactPane(aliceNode, 12);
      await(a, rows, FileEvent.STATUS_SEND_REQUEST);
      return a;
   }

   /** Bob's File Transfer pane for Alice, once he has n pending events. */
   private FileTransferPanel pane(int n) throws InterruptedException
   {
      // Polls every 50 ms for up to 10 s. The exact-count assert then also fails if there are more
      // events than n.
      for (long end = System.currentTimeMillis() + 10000; bob.getEvents().length < n && System.currentTimeMillis() < end; ) {
         Thread.sleep(50);
      }
      assertEquals(n, bob.getEvents().length);
      return (FileTransferPanel)bob.getContactWindowManager().findContactPane(bobNode, 21);
   }

   private static int row(FileEvent[] rows, String name)
   {
      // The name must be present in rows: there is no bound check, so a missing name ends in
      // ArrayIndexOutOfBoundsException.
      int i = 0;
      while (!rows[i].getFilename().equals(name)) {
         i++;
      }
      return i;
   }

   /** Waits for a shown file dialog or popup menu. */
   private static Component waitFor(Class type) throws InterruptedException
   {
      // The sleep sits in the update clause, so the first check runs at once and later ones every
      // 50 ms for up to 10 s.
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
         MenuElement[] m = MenuSelectionManager.defaultManager().getSelectedPath();
         // A shown popup menu is found as the first element of the current menu selection path.
         if (m.length > 0 && type.isInstance(m[0])) {
            return (Component)m[0];
         }
         Window[] w = Window.getWindows();
         // Popup menus are looked for only on that path. Windows are scanned for other types,
         // skipping any window that is not showing.
         for (int i = 0; i < w.length && type != JPopupMenu.class; i++) {
            Component c = w[i].isShowing() ? find(w[i], type, null) : null;
            if (c != null) {
               return c;
            }
         }
      }
      fail("no " + type.getName());
      return null;
   }
}
