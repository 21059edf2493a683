// Stand-in for the Qnext client's start-up: clients Alice and Bob, who know each other and Carol (external network), with File Transfer.
package qnext.client;

import com.qnext.utility.Toolbox;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import qnext.peernode.transfer.TransferNode;
import qnext.services.api.PeerMenuAPI;

public class Launcher
{
   public static void main(String[] args)
   {
      File dir = new File(args.length > 0 ? args[0] : "./clients");
      PeerMenuAPI.installSecurityManager();
      final PeerMenuAPI alice = new PeerMenuAPI("Alice", new File(dir, "Alice"));
      final PeerMenuAPI bob = new PeerMenuAPI("Bob", new File(dir, "Bob"));
      PeerMenuAPI.connect(alice, 12, bob, 21, true);
      alice.addExternalContact(13, "Carol", new LocalNetworkHandler("carol@local", new File(dir, "Carol")));
      bob.addExternalContact(23, "Carol", new LocalNetworkHandler("carol@local", new File(dir, "Carol")));
      alice.loadPlugin(new TransferNode());
      bob.loadPlugin(new TransferNode());
      // Dave knows Bob; to Bob he is a visitor (not in his contact list).
      final PeerMenuAPI dave = new PeerMenuAPI("Dave", new File(dir, "Dave"));
      PeerMenuAPI.connect(dave, 14, bob, 41, false);
      dave.loadPlugin(new TransferNode());
      final WindowAdapter exit = new WindowAdapter() {
         private int closed = 0;

         public void windowClosed(WindowEvent e)
         {
            if (++closed == 3) {
               System.exit(0);
            }
         }
      };
      Toolbox.invokeLater(new Runnable() {
         public void run()
         {
            alice.getMainFrame().addWindowListener(exit);
            bob.getMainFrame().addWindowListener(exit);
            dave.getMainFrame().addWindowListener(exit);
            alice.getMainFrame().setVisible(true);
            bob.getMainFrame().setVisible(true);
            dave.getMainFrame().setVisible(true);
         }
      });
   }
}
