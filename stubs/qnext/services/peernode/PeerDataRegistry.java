// Stand-in for the Qnext client's peer data routing: plug-ins register here during initialize().
package qnext.services.peernode;

import qnext.services.api.PeerMenuAPI;

public class PeerDataRegistry
{
   // The client whose plug-in the host is initialising (set by PeerMenuAPI.loadPlugin).
   public static PeerMenuAPI loading = null;

   public static void addPeerDataRegistryEntry(PeerDataRegistryEntry entry)
   {
      loading.addPeerDataEntry(entry);
   }
}
