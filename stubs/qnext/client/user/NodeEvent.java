// Stand-in for the Qnext client's pending events: a notification a plug-in posts for a contact.
package qnext.client.user;

import qnext.client.implement.PeerNodeMenu;

public class NodeEvent
{
   private PeerNodeMenu handler;
   private Object data;
   private int uid;
   private volatile boolean processed = false;

   public NodeEvent(PeerNodeMenu handler, Object data, int uid)
   {
      this.handler = handler;
      this.data = data;
      this.uid = uid;
   }

   public Object getData()
   {
      return data;
   }

   public boolean getProcessed()
   {
      return processed;
   }

   public void setProcessed(boolean processed)
   {
      this.processed = processed;
   }

   // Host: the plug-in that posted it and the contact it is for.
   public PeerNodeMenu getHandler()
   {
      return handler;
   }

   public int getUID()
   {
      return uid;
   }
}
