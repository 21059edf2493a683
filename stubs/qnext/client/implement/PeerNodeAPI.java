// Stand-in for the Qnext client's base of the public API a plug-in offers to other plug-ins.
package qnext.client.implement;

public abstract class PeerNodeAPI
{
   protected PeerNodeMenu parent;

   public PeerNodeAPI(PeerNodeMenu menu)
   {
      parent = menu;
   }

   public abstract Object perform(Object[] args);
}
