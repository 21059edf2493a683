// Stand-in for the Qnext client's contact events: the base of every event sent to PeerEventListeners.
package qnext.client.events;

public class PeerEvent
{
}
