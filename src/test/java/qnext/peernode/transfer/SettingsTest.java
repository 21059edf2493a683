/*
 * Checks that file-transfer settings set through the UI survive a client restart and change how
 * offers are handled. Job 9 sets Bob's download folder, auto-accept and rename choice on his tab
 * for Alice, and expects a colliding file to land renamed. Job 10 edits the properties dialog,
 * then checks the saved XML, how a stranger's offer is handled and a one-file send limit. Job 15
 * shuts Bob down mid-transfer and follows Alice's window through a rename and a removal. Carol and
 * the static max-files limit are reset after each test.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.*;

import com.qnext.utility.Toolbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import qnext.services.api.PeerMenuAPI;

/** Jobs 9, 10 and 15: per-contact options, transfer properties, presence and shutdown. */
public class SettingsTest extends Clients
{
   static final String VISITORS = "Accept file offers from people who are not in my contact list";
   /**
    * Set by visitor() and kept in a field, so reset() can shut Carol down after the test even when
    * an assertion failed first.
    */
   PeerMenuAPI carol;

   /** Runs r later on the event thread and returns the modal dialog it shows. */
   static JDialog showing(Runnable r) throws Exception
   {
      // The runnable is posted rather than run with invokeAndWait. A modal dialog blocks the
      // event-thread call that shows it until the dialog closes, so the test could never reach it.
      Toolbox.invokeLater(r);
      return dialog(10000);
   }

   void send(final TransferNode node, final int uid, final File f)
   {
      edt(new Callable() {
         public Object call()
         {
            node.dropData(uid, Arrays.asList(new Object[] {f}));
            return null;
         }
      });
   }

   /** The tab's action "click PN_FILE_TRANSFER cmd", as its button sends it. */
   static Runnable action(final FileTransferPanel p, final String cmd)
   {
      return new Runnable() {
         public void run()
         {
            // The command is split on spaces, so "setdownload" gives the three tokens click,
            // PN_FILE_TRANSFER and setdownload, with count 3. This means cmd must be a single
            // word.
            p.parseAction(null, ("click PN_FILE_TRANSFER " + cmd).split(" "), 3);
         }
      };
   }

   void restart() throws Exception
   {
      stop();
      start();
   }

   @Test
   public void job9PerContactOptionsKept() throws Exception
   {
      final File mine = new File(dir.getRoot(), "mine");
      mine.mkdirs();
      FileTransferPanel b = open(bob, bobNode, 21);
      final JFileChooser fc = (JFileChooser)find(showing(action(b, "setdownload")), JFileChooser.class, null);
      edt(new Callable() {
         public Object call()
         {
            fc.setSelectedFile(mine);
            fc.approveSelection();
            return null;
         }
      });
      // The tab has one checkbox, auto-accept, which starts unchecked (see openTab), so this click
      // turns it on.
      click(b.getPanel(), JCheckBox.class, null);
      final JComboBox box = (JComboBox)find(b.getPanel(), JComboBox.class, null);
      edt(new Callable() {
         public Object call()
         {
            box.setSelectedIndex(2);
            return null;
         }
      });
      restart();
      b = open(bob, bobNode, 21);
      assertTrue(((JCheckBox)find(b.getPanel(), JCheckBox.class, null)).isSelected());
      assertEquals("Rename the new file", ((JComboBox)find(b.getPanel(), JComboBox.class, null)).getSelectedItem().toString());
      assertEquals(mine.getAbsolutePath(), b.getDownloadPath());
      // auto-accept with "rename": the offer starts unasked and lands beside the file already there
      File a = file("a.bin", 3000);
      // A 5000-byte a.bin already sits in the folder, so the incoming 3000-byte a.bin collides
      // with it. With rename chosen, the new file becomes a(2).bin and the old one stays.
      Files.write(new File(mine, "a.bin").toPath(), new byte[5000]);
      send(aliceNode, 12, a);
      // Nobody accepts the offer, so reaching complete shows that auto-accept took it.
      await(b, 1, FileEvent.STATUS_COMPLETE);
      assertSameBytes(a, new File(mine, "a(2).bin"));
      Toolbox.invokeAndWait(action(b, "resetdownload"));
      assertEquals(received().getPath(), ((AbstractButton)find(b.getPanel(), AbstractButton.class, "Alice[21]")).getToolTipText());
   }

   @After
   public void reset()
   {
      // The limit is static and job10 saves a limit of 1, so it is set back to 6 before the next
      // test.
      TransferSettings.setMaxFiles(6);
      if (carol != null) {
         carol.shutdown();
      }
   }

   /** Carol, whom Bob does not know (31 to Bob), offers f to Bob; her tab. */
   FileTransferPanel visitor(File f) throws Exception
   {
      if (carol != null) {
         carol.shutdown();
      }
      // The folder name includes the file length, so c.bin (100 bytes) and c2.bin (200 bytes) give
      // the separate accounts Carol100 and Carol200.
      carol = new PeerMenuAPI("Carol", new File(dir.getRoot(), "Carol" + f.length()));
      PeerMenuAPI.connect(carol, 13, bob, 31, false);
      TransferNode n = load(carol);
      send(n, 13, f);
      return open(carol, n, 13);
   }

   @Test
   public void job10Properties() throws Exception
   {
      // from the contact menu: visitors and sound off, max files 0 (clamped to 1)
      final JDialog d = showing(new Runnable() {
         public void run()
         {
            bobNode.actionPerformed(21, "properties");
         }
      });
      click(d, JCheckBox.class, VISITORS);
      click(d, JCheckBox.class, "Play a sound when someone offers me a file");
      // 0 is below the allowed range; the saved file holds 1 instead.
      edt(new Callable() {
         public Object call()
         {
            ((JTextField)find(d, JTextField.class, null)).setText("0");
            return null;
         }
      });
      click(d, AbstractButton.class, "OK");
      assertEquals("<transfer><sound>false</sound><visitors>false</visitors><files>1</files></transfer>",
         new String(Files.readAllBytes(new File(bob.getAccountPath(), "plugins/File Transfer.xml").toPath())));
      // With visitors off, Carol's offer ends declined on her side and leaves Bob no pending
      // event.
      await(visitor(file("c.bin", 100)), 1, FileEvent.STATUS_DECLINED);
      assertEquals(0, bob.getEvents().length);
      // max 1: Bob's second file waits until the first is sent
      final File one = file("one.bin", 2000000), two = file("two.bin", 2000001);
      edt(new Callable() {
         public Object call() throws Exception
         {
            bobNode.dropData(21, Arrays.asList(new Object[] {one, two}));
            return null;
         }
      });
      final FileTransferPanel a = open(alice, aliceNode, 12), b = open(bob, bobNode, 21);
      // Alice accepts both offers together, so only Bob's limit of one can keep the two sends
      // apart.
      final FileEvent[] offered = await(a, 2, FileEvent.STATUS_RECEIEVE_REQUEST);
      edt(new Callable() {
         public Object call()
         {
            a.startTransfers(offered);
            return null;
         }
      });
      // Polls Bob's rows every 5 ms for up to 20 s while either row is active, and fails if both
      // ever show sending at once. The loop ends as soon as neither row is active.
      long until = System.currentTimeMillis() + 20000;
      for (FileEvent[] r = rows(b); (r[0].isActive() || r[1].isActive()) && System.currentTimeMillis() < until; r = rows(b)) {
         assertFalse(r[0].getStatus() == FileEvent.STATUS_SENDING && r[1].getStatus() == FileEvent.STATUS_SENDING);
         Thread.sleep(5);
      }
      await(a, 2, FileEvent.STATUS_COMPLETE);
      // after a restart, from the tab's settings menu: visitors back on; sound is still off
      restart();
      final FileTransferPanel b2 = open(bob, bobNode, 21);
      JDialog d2 = showing(new Runnable() {
         public void run()
         {
            b2.displayOptions();
         }
      });
      click(d2, JCheckBox.class, VISITORS);
      click(d2, AbstractButton.class, "OK");
      // Output is captured because sound events appear as lines starting "sound:", as
      // SoundEffects.play prints them. System.out is restored in finally even if an await fails.
      PrintStream out = System.out;
      ByteArrayOutputStream seen = new ByteArrayOutputStream();
      System.setOut(new PrintStream(seen, true));
      try {
         visitor(file("c2.bin", 200));
         // With visitors on, Carol's offer now reaches Bob's tab for her (31) as a pending request
         // instead of being declined.
         await(open(bob, bobNode, 31), 1, FileEvent.STATUS_RECEIEVE_REQUEST);
      } finally {
         System.setOut(out);
      }
      assertFalse(seen.toString(), seen.toString().contains("sound:"));
   }

   @Test
   public void job15PresenceAndShutdown() throws Exception
   {
      final FileTransferPanel a = open(alice, aliceNode, 12), b = open(bob, bobNode, 21);
      send(aliceNode, 12, file("big.bin", 30000000));
      final FileEvent[] offered = await(b, 1, FileEvent.STATUS_RECEIEVE_REQUEST);
      edt(new Callable() {
         public Object call()
         {
            b.startTransfers(offered);
            return null;
         }
      });
      // Bob shuts down only once Alice's row is sending, so the connection is lost mid-transfer.
      await(a, 1, FileEvent.STATUS_SENDING);
      // Bob's client shuts down mid-transfer: Alice's row fails (connection lost); Bob's data is saved
      bob.shutdown();
      assertEquals(FileEvent.FAIL_CONNECT, await(a, 1, FileEvent.STATUS_FAILED)[0].getReason());
      String[] saved = {"instance.dat", "plugins/File Transfer.xml", "plugins/File Transfer.21.xml"};
      for (int i = 0; i < saved.length; i++) {
         assertTrue(saved[i], new File(bob.getAccountPath(), saved[i]).isFile());
      }
      // the host renames, then removes Bob: tab title and download button follow; the window closes
      alice.renameContact(12, "Robert");
      assertEquals("File Transfer with Robert", alice.getContactWindowManager().getExistingContactWindow(12).getSkinFrame().getTitle());
      assertNotNull(find(a.getPanel(), AbstractButton.class, "Robert[12]"));
      // The frame is taken before the removal, because afterwards the window manager returns no
      // window for 12. A false isDisplayable then shows the frame was disposed.
      final javax.swing.JFrame w = alice.getContactWindowManager().getExistingContactWindow(12).getSkinFrame().getFrame();
      alice.removeContact(12);
      assertNull(alice.getContactWindowManager().getExistingContactWindow(12));
      assertFalse(w.isDisplayable());
   }
}
