/*
 * Caps how many send events are handed to the external file handler at once. sendNext starts
 * queued sends until the handler's concurrent limit is reached, and onSendComplete frees a slot
 * and calls sendNext again to fill it. Receive completions are only forwarded to the handler.
 */
package qnext.peernode.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Limits the number of simultaneous sends to the file handler's concurrent send limit.
 */
public final class FileSendScheduler {

   private FileTransferPanel controller= null;
   private final List activeSends = Collections.synchronizedList(new ArrayList());

   protected FileSendScheduler(FileTransferPanel controller) {
      this.controller = controller;
   }

   protected synchronized void sendNext() {
      if(activeSends.size() >= controller.getFileHandler().getConcurrentSendLimit())
         return;
      FileEvent[] events = controller.getAllEvents();
      for(int i=0; i<events.length; i++) {
         FileEvent fe = events[i];
         if(fe.isActive() && fe.isSender() && !activeSends.contains(fe)) {
            synchronized(activeSends) {
               if(controller.getFileHandler().sendFile(controller.getUID(), fe)) {
                  // A send is counted only when the handler accepts it. With a limit of 2 and one
                  // active send, at most one more is started before returning.
                  activeSends.add(fe);
                  if(activeSends.size() >= controller.getFileHandler().getConcurrentSendLimit())
                     return;
               }
            }
         }
      }
   }

   protected void onSendComplete(FileEvent event) {
      if(activeSends.contains(event)) {
         activeSends.remove(event);
         if(controller.getFileHandler() != null) {
            controller.getFileHandler().sendComplete(event);
            sendNext();
         }
      }
   }

   protected void onReceiveComplete(FileEvent event) {
      if(controller.getFileHandler() != null)
         controller.getFileHandler().receiveComplete(event);
   }

}
