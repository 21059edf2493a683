/*
 * Writes the plug-in's settings, a contact's node data and a file list, parses them back and
 * compares the result with the input. The security manager is installed once, before any test.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import qnext.peernode.transfer.TransferNodeDataParser.TransferNodeData;
import qnext.services.api.PeerMenuAPI;

/** Round trips of the plug-in's settings, per-contact data and file lists. */
public class ProtocolTest
{
   @BeforeClass
   public static void security()
   {
      PeerMenuAPI.installSecurityManager();
   }

   @Test
   public void settingsRoundTrip()
   {
      TransferSettings s = new TransferSettings();
      s.setSound(false);
      s.setVisitors(false);
      // maxFiles is static, so it is written as 3 and then changed to 6; reading 3 back after
      // parsing shows that parsing sets the static value.
      TransferSettings.setMaxFiles(3);
      String xml = s.toXml();
      TransferSettings.setMaxFiles(6);
      TransferSettings back = new TransferSettingsParser().parseSettings(xml);
      assertFalse(back.getSound());
      assertFalse(back.getVisitors());
      assertEquals(3, TransferSettings.getMaxFiles());
      TransferSettings.setMaxFiles(500);
      // 500 is clamped to 99.
      assertEquals(99, TransferSettings.getMaxFiles());
      // Restores 6, the value set before the parse.
      TransferSettings.setMaxFiles(6);
   }

   @Test
   public void nodeDataRoundTrip()
   {
      TransferNodeData d = new TransferNodeData();
      d.autoAccept = true;
      d.overwriteMode = 3;
      // The ampersand and angle brackets must be escaped in the XML and restored by the parser.
      d.path = "/tmp/Tom & Jerry/<new> folder";
      TransferNodeData back = new TransferNodeDataParser().parseSettings(d.toXml());
      assertTrue(back.autoAccept);
      assertEquals(3, back.overwriteMode);
      assertEquals(d.path, back.path);
      d.overwriteMode = 1;
      // A null path must come back as null, not as an empty string.
      d.path = null;
      back = new TransferNodeDataParser().parseSettings(d.toXml());
      assertEquals(1, back.overwriteMode);
      assertNull(back.path);
   }

   @Test
   public void fileListRoundTrip()
   {
      // The list mixes nested paths, a name with a line break, null destinations and a zero size.
      String[] names = {"a.txt", "dir/b.bin", "dir/c.bin", "dir/sub/d", "line\nbreak.txt"};
      String[] values = {"/x", "/x", null, null, "/y"};
      long[] sizes = {1, 22, 333, 0, 5};
      TransferLog log = new TransferLog();
      for (int i = 0; i < names.length; i++) {
         log.appendEntry(names[i], values[i], sizes[i]);
      }
      FileListParser p = new FileListParser(log.getNames(), log.getValues());
      assertEquals(names.length, p.count);
      assertArrayEquals(names, p.names);
      assertArrayEquals(values, p.destinations);
      assertArrayEquals(sizes, p.sizes);
      // Without values every destination is null, and the array still has one slot per name.
      assertArrayEquals(new String[names.length], new FileListParser(log.getNames(), null).destinations);
   }
}
