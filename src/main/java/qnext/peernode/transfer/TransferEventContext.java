/*
 * Wraps one piece of incoming data together with the broadcast node it arrived on. When the data
 * is a TransferTransport, the constructor unwraps it into a TransferWrapper once and looks up the
 * sending peer by the node's active thread ID. isCancel, isAcceptable and isValid then classify
 * the event from that cached state.
 */
package qnext.peernode.transfer;

import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerNodeWrapper;

public final class TransferEventContext 
{
   private qnext.services.api.BroadcastNode node;
   private Object data;
   private TransferNode transferNode;
   private TransferWrapper transferWrapper = null;
   private PeerNodeWrapper peerNode = null;
   
   protected TransferEventContext(
      TransferNode transferNode,
      BroadcastNode node,
      Object data)
   {
      this.node = node;
      this.data = data;
      this.transferNode = transferNode;
      
      // The unwrap and the peer lookup happen only here, so for any other data type both getters
      // return null; peerNode is also null when getNode finds no match.
      if (data instanceof TransferTransport) {
         transferWrapper = TransferMessenger.unwrap((TransferTransport)data, node);
         peerNode = transferNode.getPeerMenuAPI().getNode(node.getActiveThreadID());
      }
   }
   
   protected qnext.services.api.BroadcastNode getBroadcastNode()
   {
      return node;
   }
   
   public qnext.services.peernode.PeerNodeWrapper getPeerNode()
   {
      return peerNode;
   }
   
   protected Object getData()
   {
      return data;
   }
   
   protected TransferWrapper getTransferWrapper()
   {
      return transferWrapper;
   }
   
   protected boolean isCancel()
   {
      if (data instanceof TransferTransport) {
         // A null wrapper means unwrapping produced nothing, and that case never counts as a
         // cancel.
         return transferWrapper != null && transferWrapper.opcode == 5;
      } else {
         return false;
      }
   }
   
   protected boolean isAcceptable()
   {
      if (data instanceof TransferTransport) {
         // When the visitors setting is off, a sender that is unresolved or not known is rejected
         // before the opcode is even checked.
         if ((!transferNode.getActiveConfigurationParameters().getVisitors()) &&
            (peerNode == null || !peerNode.isKnown())) {
            return false;
         }
         
         return transferWrapper != null && (
            (transferWrapper.opcode == 6) ||
            (transferWrapper.opcode == 1));
      } else {
         return false;
      }
   }
   
   protected boolean isValid()
   {
      if (node.isClosed()) {
         return false;
      } else if (data instanceof TransferData) {
         Object userObject = node.getUserObject();
      
         if (userObject == null) {
            return false;
         } else {
            if (!(userObject instanceof FileTransferHandler)) {
               return false;   
            }
         } 
      } else if (data instanceof TransferTransport) {
         if (transferWrapper == null) {
            return false;
         } 
      }
   
      // Any other data type passes as long as the node is still open.
      return true;
   } 
}
