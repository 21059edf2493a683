// Stand-in for the Qnext client's peer data routing: a callback and the data classes it takes.
package qnext.services.peernode;

import qnext.services.api.BroadcastNode;

public class PeerDataRegistryEntry
{
   private PeerDataCallback callback;
   private Class[] classes;

   public PeerDataRegistryEntry(PeerDataCallback callback, Class[] dataClasses)
   {
      this.callback = callback;
      this.classes = dataClasses;
   }

   // Host: hands data received on node to the callback if this entry lists its class.
   public void deliver(BroadcastNode node, Object data)
   {
      for (int i = 0; i < classes.length; i++) {
         if (classes[i].isInstance(data)) {
            callback.parseData(node, data);
            return;
         }
      }
   }
}
