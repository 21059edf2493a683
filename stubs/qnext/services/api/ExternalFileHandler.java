// Stand-in for the Qnext client's external IM networks: the file bridge of one network's contacts.
package qnext.services.api;

import qnext.peernode.transfer.FileEvent;

public interface ExternalFileHandler
{
   boolean isSecure();
   boolean isValidSend(int uid, String path, long size);
   boolean sendFile(int uid, FileEvent event);
   int getConcurrentSendLimit();
   String getTitle(int uid);
   String getUniqueIdentifier(int uid);
   void acceptReceiveFile(int uid, FileEvent event, String downloadPath, boolean overwrite);
   void cancelReceiveFile(int uid, FileEvent event);
   void declineReceiveFile(int uid, FileEvent event);
   void dispose();
   void queuedSendCancelled(int uid, FileEvent event, long size);
   void receiveComplete(FileEvent event);
   void sendComplete(FileEvent event);
}
