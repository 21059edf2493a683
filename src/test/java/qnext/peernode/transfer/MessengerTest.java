/*
 * One test connects Alice and Bob, registers a callback on Bob that unwraps each arriving
 * TransferTransport with TransferMessenger.unwrap, sends a TransferWrapper from Alice, and
 * compares every field of the copy that arrives.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.*;

import com.qnext.utility.Toolbox;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.services.api.BroadcastNode;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistryEntry;

/** A control message crosses a connection pair encrypted, compressed and serialized. */
public class MessengerTest
{
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   @Test
   public void sendAndUnwrap() throws Exception
   {
      PeerMenuAPI a = new PeerMenuAPI("Alice", new File(dir.getRoot(), "Alice"));
      PeerMenuAPI b = new PeerMenuAPI("Bob", new File(dir.getRoot(), "Bob"));
      PeerMenuAPI.connect(a, 12, b, 21, true);
      // Capacity 1 holds the single expected message; add throws if a second one fills the queue.
      final BlockingQueue got = new ArrayBlockingQueue(1);
      b.addPeerDataEntry(new PeerDataRegistryEntry(new PeerDataCallback() {
         public boolean parseData(BroadcastNode node, Object data)
         {
            got.add(TransferMessenger.unwrap((TransferTransport)data, node));
            return true;
         }
      }, new Class[] {TransferTransport.class}));

      // The slash, space and ampersand in the strings and a size beyond the int range must all
      // come through unchanged.
      TransferWrapper w = new TransferWrapper("dir/a b.txt", "/to & fro", 1234567890123L, 6, true);
      w.autoAccept = true;
      w.replacePolicy = FileTransferAPI.AUTO_RENAME;
      TransferMessenger.send(w, a.getBroadcastNode(12));
      // Waits up to 10 seconds; a timeout yields null and the field checks then fail.
      TransferWrapper r = (TransferWrapper)got.poll(10, TimeUnit.SECONDS);
      // A different instance shows the message was rebuilt from bytes and not handed over by
      // reference.
      assertNotSame(w, r);
      assertEquals(w.filename, r.filename);
      assertEquals(w.destPath, r.destPath);
      assertEquals(w.size, r.size);
      assertEquals(w.opcode, r.opcode);
      assertEquals(w.sender, r.sender);
      assertEquals(w.autoAccept, r.autoAccept);
      assertEquals(w.replacePolicy, r.replacePolicy);
      assertNull(TransferMessenger.deserialize(Toolbox.objectToBytes(new Date()))); // no control message: not read
      a.shutdown();
      b.shutdown();
   }
}
