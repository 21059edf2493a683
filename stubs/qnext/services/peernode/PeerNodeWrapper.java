// Stand-in for the Qnext client's contact list: one contact (or visitor) of one client.
package qnext.services.peernode;

import java.util.Vector;

import qnext.services.api.BroadcastNode;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.PeerMenuAPI;

public class PeerNodeWrapper
{
   private int uid;
   // Host wiring: the peer client and the uid it knows this client by (peer is null once
   // the contact was removed), this side's ends of the control and of all connections to
   // it, the handler of an external-network contact.
   public volatile String name;
   public volatile boolean known;
   public volatile boolean online = false;
   public volatile PeerMenuAPI peer;
   public int peerUid;
   public volatile BroadcastNode control = null;
   public final Vector connections = new Vector();
   public ExternalFileHandler external = null;

   public PeerNodeWrapper(int uid, String name, boolean known, PeerMenuAPI peer, int peerUid)
   {
      this.uid = uid;
      this.name = name;
      this.known = known;
      this.peer = peer;
      this.peerUid = peerUid;
   }

   public int getUID()
   {
      return uid;
   }

   public String getName()
   {
      return name;
   }

   public boolean isKnown()
   {
      return known;
   }

   public boolean isOnline()
   {
      return online;
   }

   public boolean isExternalNode()
   {
      return external != null;
   }

   public boolean isQnextClient()
   {
      return external == null;
   }

   public boolean nodeExists()
   {
      BroadcastNode c = control;
      return c != null && !c.isClosed();
   }
}
