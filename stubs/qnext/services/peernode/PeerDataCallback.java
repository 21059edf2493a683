// Stand-in for the Qnext client's peer data routing: receives objects of the classes it registered.
package qnext.services.peernode;

import qnext.services.api.BroadcastNode;

public interface PeerDataCallback
{
   boolean parseData(BroadcastNode node, Object data);
}
