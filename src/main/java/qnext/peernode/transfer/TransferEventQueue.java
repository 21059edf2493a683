/*
 * Runs one worker thread per peer node that takes transfer tasks in the order they were enqueued
 * and carries each out by its action code. Producers call enqueue, which wakes the thread, and
 * stopQueue ends the loop. When an external file handler exists, tasks go to it and to the send
 * scheduler. Otherwise the task's wrapper is sent to the node's broadcast node.
 */
package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.services.api.BroadcastNode;
import qnext.services.api.ExternalFileHandler;

/**
 * Worker thread that processes queued transfer tasks for a single peer node.
 */
public final class TransferEventQueue extends Thread {

   private boolean stopped = false;
   private final List queue = Collections.synchronizedList(new ArrayList());
   private FileTransferPanel controller;
   private int nodeId;

   /**
    *
    * @param nodeId the ID of the peer node
    */
   protected TransferEventQueue(FileTransferPanel controller, int nodeId) {
      super(TransferNode.threadGroup, "File Transfer Wrapper Event Queue: " + nodeId);
      this.controller = controller;
      this.nodeId = nodeId;
   }

   protected void enqueue(TransferTask ta) {
      queue.add(ta);
      // Waiters sleep on this object's monitor in awaitWork, so the notify must use the same lock.
      // The task is added first so a woken thread finds it.
      wakeWaiters();
   }

   private void wakeWaiters() {
      synchronized (this) {
         notifyAll();
      }
   }

   private void awaitWork() {
      synchronized (this) {
         // The check sits in a loop, so spurious wakeups and ignored interrupts put the thread
         // back to sleep until a task arrives or the queue stops.
         while ((queue.size() == 0) && !stopped) {
            try {
               wait();
            } catch (InterruptedException e) {}
         }
      }
   }

   protected TransferTask dequeue() {
      TransferTask task = null;

      awaitWork();

      // After stopQueue the head is left in place and null is returned, which the run loop skips
      // before its condition ends it.
      if (!stopped) {
         synchronized (queue) {
            task = (TransferTask)queue.get(0);
            queue.remove(0);
         }
      }

      return task;
   }

   protected void stopQueue() {
      stopped = true;
      wakeWaiters();
   }

   private void invokeOnEventThread(final FileEvent[] events) {
      if(events == null) return;
      Toolbox.invokeAndWait(new Runnable() { public void run() { controller.selectEvents(events, false); }});
   }

   /**
    * Returns false and sends nothing when a check fails. With a handler, the node must be online
    * and every event must pass isValidSend. Without one, the node must exist and have a broadcast
    * node.
    */
   private boolean processSendEvents(TransferWrapper wrapper, FileEvent[] events) {
      BroadcastNode broadcastNode;
      ExternalFileHandler fileHandler = controller.getFileHandler();
      if(fileHandler != null) {
         if(!controller.getPeerMenuAPI().getNode(nodeId).isOnline()) {
            return false;
         }
         for(int i=0; events != null && i<events.length; i++)
            if(!fileHandler.isValidSend(nodeId, events[i].getSendPath(), events[i].getSize()))
               return false;
         invokeOnEventThread(events);
         // The handler path does not send directly; the scheduler picks active send events from
         // the panel and starts them within the concurrent limit.
         controller.getSendScheduler().sendNext();
         return true;
      } else {
         if(!(controller.getPeerMenuAPI().getNode(nodeId).nodeExists())) return false;
         broadcastNode = controller.getPeerMenuAPI().getBroadcastNode(nodeId);
         if(broadcastNode == null) return false;
         invokeOnEventThread(events);
         TransferMessenger.send(wrapper, broadcastNode);
         return true;
      }
   }

   private boolean processSendEvent(TransferWrapper wrapper, FileEvent event) {
      FileEvent[] events = null;
      if(event != null) {
         events = new FileEvent[1];
         events[0] = event;
      }
      // A null event gives a null array, which skips validation and selection but still runs the
      // scheduler or forwards the wrapper.
      return processSendEvents(wrapper, events);
   }

   private void acceptReceivedFiles(FileEvent[] events) {
      if(events == null) return;
      ExternalFileHandler fileHandler = controller.getFileHandler();
      for(int i=0; i<events.length; i++) {
         // The last argument is true only when getAutoOptionIndex returns 1, and the download path
         // comes from the currently selected peer.
         if(events[i] != null)
            fileHandler.acceptReceiveFile(nodeId,
                                           events[i],
                                           controller.getDefaultDownloadPath(controller.getSelectedPeer()),
                                           controller.getAutoOptionIndex() == 1);
      }
   }

   @Override
   public void run() {
      TransferTask ta;
      while (!stopped) {
         ta = dequeue();
         if (ta == null) {  // the queue was stopped while waiting
            continue;
         }
         switch(ta.action) {
            case 0:  // receive files
               if(controller.getFileHandler() != null)
                  acceptReceivedFiles(ta.events);
               else processSendEvents(ta.wrapper, null);

               controller.removeNodeEvents(ta.events);
               break;
            case FileTransferPanel.ACTION_SEND:  // send a single dropped file
               FileEvent event = new FileEvent(controller,
                                               ta.wrapper.filename,
                                               ta.file.getAbsolutePath(),
                                               ta.wrapper.destPath,
                                               ta.wrapper.size,
                                               FileEvent.STATUS_SEND_REQUEST,
                                               true,
                                               ta.wrapper.replacePolicy,
                                               ta.monitor);
               event.queueUpdateEvent(true);
               processSendEvent(ta.wrapper, event);
               break;
            case FileTransferPanel.ACTION_ACCEPT:  // send next
               // With a handler this only reruns the scheduler after the online check; without one
               // it forwards ta.wrapper.
               processSendEvent(ta.wrapper, null);
               break;
            case 4:  // send several files
               // sourceItems and destItems are parallel: item i pairs a File with the
               // TransferWrapper that supplies its name, destination, size and replace policy.
               FileEvent[] events = new FileEvent[ta.sourceItems.length];
               for(int i=0; i<ta.sourceItems.length; i++) {
                  File file = (File)ta.sourceItems[i];
                  TransferWrapper wrapper = (TransferWrapper)ta.destItems[i];
                  events[i] = new FileEvent(controller,
                                            wrapper.filename,
                                            file.getAbsolutePath(),
                                            wrapper.destPath,
                                            wrapper.size,
                                            FileEvent.STATUS_SEND_REQUEST,
                                            true,
                                            wrapper.replacePolicy,
                                            ta.monitor);
                  events[i].queueUpdateEvent(true);
               }
               processSendEvents(ta.wrapper, events);
               break;
            case FileTransferPanel.ACTION_REMOVE:  // send complete
            case 5:  // receive complete
               // The handler is read once, so the cancel reports and the scheduler calls below use
               // the same handler.
               ExternalFileHandler fileHandler = controller.getFileHandler();
               if(fileHandler != null) {
                  for(int i=0; i<ta.events.length; i++) {
                     if(ta.events[i].isSender()) {
                        // report queued sends as cancelled to the handler
                        fileHandler.queuedSendCancelled(nodeId, ta.events[i], ta.events[i].getSize());
                     }
                  }
               } else processSendEvent(ta.wrapper, null);

               // Both flags are true only for ACTION_REMOVE and false for a receive-complete task,
               // while ta.active is passed through unchanged.
               controller.setEventsStatus(ta.events,
                                          ta.action == FileTransferPanel.ACTION_REMOVE,
                                          ta.action == FileTransferPanel.ACTION_REMOVE,
                                          ta.active);
               if(fileHandler != null)
                  for(int i=0; i<ta.events.length; i++) {
                     // onSendComplete acts only for events still counted as active sends, freeing
                     // that slot and starting the next queued send.
                     if(ta.events[i].isSender())
                        controller.getSendScheduler().onSendComplete(ta.events[i]);
                     else controller.getSendScheduler().onReceiveComplete(ta.events[i]);
                  }

               break;
         }
      }
   }
}
