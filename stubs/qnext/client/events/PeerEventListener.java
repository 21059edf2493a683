// Stand-in for the Qnext client's contact events: a listener registered with PeerMenuAPI.addEventListener.
package qnext.client.events;

public interface PeerEventListener
{
   void updateEvent(PeerEvent event);
}
