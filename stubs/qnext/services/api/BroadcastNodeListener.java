// Stand-in for the Qnext client's peer connections: told when a connection closes.
package qnext.services.api;

public interface BroadcastNodeListener
{
   void broadcastNodeClosing(BroadcastNode node);
}
