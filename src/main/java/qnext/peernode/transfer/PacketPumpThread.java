package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import java.util.ArrayList;
import java.util.List;

import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * This thread is used to monitor and process incoming packets with a single
 * thread. Much of the class has been synchronized so that we get FIFO queue order.
 * New file events will be shuffled off for processing while in-progress operations
 * will be processed.
 */

public class PacketPumpThread extends Thread {
    private TransferNode transferNode;
    /**
     * Messages are taken in FIFO order, and the next one is taken only after current is cleared.
     */
    private final List pending = new ArrayList();
    private TransferEventContext current = null;

  protected PacketPumpThread(TransferNode node) {
      super(TransferNode.threadGroup, "File Transfer packet pump");
      // Daemon, so the pump never keeps the JVM alive. It starts as soon as it is constructed.
      setDaemon(true);
      transferNode = node;
      start();
  }

  /**
   * Returns true when the message should be processed. A null peer is dropped. With visitors off,
   * opcode 1 or 6 from an unknown peer is answered with opcode 2 and dropped. With no pane, the
   * message is accepted.
   */
  private boolean filterIncoming(BroadcastNode node, PeerNodeWrapper peerNode, TransferWrapper tw) {
      if (peerNode == null) {
          return(false);
      }
      if ( (!transferNode.getActiveConfigurationParameters().getVisitors()) && (!peerNode.isKnown())) {
          if ((tw.opcode == 1) ||
              (tw.opcode == 6)) {
              TransferMessenger.send(new TransferWrapper(tw.filename, tw.destPath, tw.size, 2, false), node);
              return(false);
          }
      }
      /*
       * Need to go out and search for the pane that will adopt this message.
       */
      FileTransferPanel pane = (FileTransferPanel) transferNode.getPeerMenuAPI().getContactWindowManager().findContactPane(transferNode, peerNode.getUID());
      if (pane == null) {
          return(true);
      }

      return(pane.canAccept(tw));
  }

  public boolean enqueue(BroadcastNode node, Object data) {
       TransferEventContext tec = new TransferEventContext(transferNode, node, data);
       // A cancel runs on the caller's thread and can overtake messages still pending.
       if (tec.isCancel()) {
           /*
            * Cancels are handed over immediately instead of waiting in the queue.
            */
           transferNode.processTransfer(tec.getBroadcastNode(), tec.getPeerNode(), tec.getTransferWrapper());
       }
       else {
            synchronized (this) {
                pending.add(tec);
                notifyAll();
            }
       }
       return(true);
  }

  private void clearCurrent() {
      synchronized (this) {
          current = null;
          notifyAll();
      }
  }

  private void processCurrent() {

      if (!current.isValid()) {
          clearCurrent();
          return;
      }
      if (filterIncoming(current.getBroadcastNode(), current.getPeerNode(), current.getTransferWrapper())) {
            transferNode.processTransfer(current.getBroadcastNode(), current.getPeerNode(), current.getTransferWrapper());
      }
      clearCurrent();
  }

  private void dispatchCurrent() {
      if (current.isAcceptable()) {
          // current stays set until processCurrent clears it on the event thread, so run takes
          // nothing new meanwhile.
          Toolbox.invokeLater(new Runnable() {
              public void run() {
                  processCurrent();
              }
          });
      }
      else {
          if (current.getData() instanceof TransferTransport) {
              processCurrent();
          }
          else {
              /*
               * Make sure it's actually valid before handing the data to the
               * transfer handler.
               */
              if (!current.isValid()) {
                  // No notify is needed here, because run holds the lock and sees current as null
                  // on its next pass.
                  current = null;
                  return;
              }
              FileTransferHandler.decryptData((TransferData) current.getData(), current.getBroadcastNode());
              ((FileTransferHandler) current.getBroadcastNode().getUserObject()).handleMessage((TransferData) current.getData());
              clearCurrent();
          }
      }
  }

  @Override
  public void run() {
      while (true) {
          synchronized (this) {
            // Sleeps while busy or empty, then rechecks both conditions before taking a message.
            if ((current != null) || (pending.size() == 0)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            if ((current == null) && (pending.size() > 0)) {
                current = (TransferEventContext) pending.get(0);
                pending.remove(0);
                dispatchCurrent();
            }
          }
      }
  }
}
