// Stand-in for the Qnext client's connection pool: opens data connections to one contact.
package qnext.services.api;

import qnext.services.threadpool.ThreadConnector;
import qnext.services.threadpool.ThreadListener;

public class ThreadPool
{
   private PeerMenuAPI api;
   private int uid;

   ThreadPool(PeerMenuAPI api, int uid)
   {
      this.api = api;
      this.uid = uid;
   }

   public void allocate(final ThreadListener listener)
   {
      Thread t = new Thread("Connect " + api.getUserName() + " to " + uid) {
         public void run()
         {
            BroadcastNode node = api.openConnection(uid);
            listener.connectCallback(new ThreadConnector(node), node != null);
         }
      };
      t.setDaemon(true);
      t.start();
   }

   public void release(BroadcastNode node)
   {
      node.terminate();
   }

   public void kill(BroadcastNode node)
   {
      node.terminate();
   }
}
