// Stand-in for the Qnext client's base class of peer-node plug-ins.
package qnext.services;

import java.awt.event.ActionListener;

import qnext.client.implement.PeerNodeMenu;
import qnext.services.api.PeerMenuAPI;

public abstract class DefaultPeerNodeMenu
   implements PeerNodeMenu, ActionListener
{
   protected PeerMenuAPI api;

   // The host sets its client here before it restores data and calls initialize().
   public void setPeerMenuAPI(PeerMenuAPI api)
   {
      this.api = api;
   }
}
