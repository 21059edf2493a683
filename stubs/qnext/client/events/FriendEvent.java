// Stand-in for the Qnext client's contact events: a change of a contact (reason 2 = renamed).
package qnext.client.events;

public class FriendEvent
   extends PeerEvent
{
   private int reason;

   public FriendEvent(int reason)
   {
      this.reason = reason;
   }

   public int getReason()
   {
      return reason;
   }
}
