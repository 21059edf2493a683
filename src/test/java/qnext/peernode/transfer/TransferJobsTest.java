package qnext.peernode.transfer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 1 to 4: open the tab, offer files, receive the offer, accept and transfer. */
public class TransferJobsTest extends Clients
{
   @Test
   public void offerAcceptTransfer() throws Exception
   {
      final File big = file("big.bin", 700000);
      final File folder = file("folder/sub/inner.txt", 3000).getParentFile().getParentFile();
      final FileTransferPanel a = open(alice, aliceNode, 12);
      edt(new Callable() {
         public Object call()
         {
            aliceNode.dropData(12, Arrays.asList(new Object[] {big, folder}));
            return null;
         }
      });
      await(a, 2, FileEvent.STATUS_SEND_REQUEST);
      for (long end = System.currentTimeMillis() + 10000; bob.getEvents().length == 0 && System.currentTimeMillis() < end; ) {
         Thread.sleep(50);
      }
      assertTrue(bob.getEvents().length > 0);
      final FileTransferPanel b = open(bob, bobNode, 21);
      final FileEvent[] offered = await(b, 2, FileEvent.STATUS_RECEIEVE_REQUEST);
      edt(new Callable() {
         public Object call()
         {
            b.startTransfers(offered);
            return null;
         }
      });
      await(b, 2, FileEvent.STATUS_COMPLETE);
      await(a, 2, FileEvent.STATUS_COMPLETE);
      assertSameBytes(big, new File(received(), "big.bin"));
      assertSameBytes(new File(folder, "sub/inner.txt"), new File(received(), "folder/sub/inner.txt"));
   }
}
