// Stand-in for the Qnext client's connection pool: the result of ThreadPool.allocate.
package qnext.services.threadpool;

import qnext.services.api.BroadcastNode;

public class ThreadConnector
{
   private BroadcastNode node;

   public ThreadConnector(BroadcastNode node)
   {
      this.node = node;
   }

   public BroadcastNode getNode()
   {
      return node;
   }
}
