// Stand-in for an external IM network's file bridge: its transfers are chunked copies between local folders.
package qnext.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Vector;

import qnext.peernode.transfer.FileEvent;
import qnext.services.api.ExternalFileHandler;

public class LocalNetworkHandler
   implements ExternalFileHandler
{
   private static final int CHUNK = 16384;
   private static final int SEND_LIMIT = 2;
   private String address;
   private File folder;
   private Vector running = new Vector();

   // The contact at address on the local network; files sent to it land in folder.
   public LocalNetworkHandler(String address, File folder)
   {
      this.address = address;
      this.folder = folder;
   }

   // Secure when other users may not read the network's folder.
   public boolean isSecure()
   {
      try {
         return !Files.getPosixFilePermissions(folder.toPath()).contains(PosixFilePermission.OTHERS_READ);
      } catch (Exception e) {
         return false;
      }
   }

   public boolean isValidSend(int uid, String path, long size)
   {
      File f = new File(path);
      return f.isFile() && f.length() == size;
   }

   public boolean sendFile(int uid, FileEvent event)
   {
      copy(event, new File(event.getSendPath()), new File(folder, event.getFilename()), FileEvent.STATUS_SENDING);
      return true;
   }

   public int getConcurrentSendLimit()
   {
      return SEND_LIMIT;
   }

   public String getTitle(int uid)
   {
      return "File Transfer with " + address + " (local network)";
   }

   public String getUniqueIdentifier(int uid)
   {
      return address;
   }

   public void acceptReceiveFile(int uid, FileEvent event, String downloadPath, boolean overwrite)
   {
      File to = new File(downloadPath, event.getFilename());
      if (to.exists() && !overwrite) {
         end(event, FileEvent.STATUS_FAILED, FileEvent.FAIL_AUTOACCEPT_SKIP);
      } else {
         copy(event, event.getExternalFileInvitation().getFile(), to, FileEvent.STATUS_RECEIVING);
      }
   }

   public void cancelReceiveFile(int uid, FileEvent event)
   {
      end(event, FileEvent.STATUS_FAILED, FileEvent.FAIL_LOCAL_CANCEL);
   }

   public void declineReceiveFile(int uid, FileEvent event)
   {
      end(event, FileEvent.STATUS_FAILED, FileEvent.FAIL_LOCAL_DECLINE);
   }

   // The panel closed: every copy stops.
   public void dispose()
   {
      running.clear();
   }

   public void queuedSendCancelled(int uid, FileEvent event, long size)
   {
      running.remove(event);
   }

   public void receiveComplete(FileEvent event)
   {
      running.remove(event);
   }

   public void sendComplete(FileEvent event)
   {
      running.remove(event);
   }

   private void end(FileEvent event, int status, int reason)
   {
      running.remove(event);
      event.setReason(reason);
      event.setStatus(status);
   }

   // Copies from to to in chunks (at the network's speed) on its own thread, driving the event;
   // a stopped copy is deleted.
   private void copy(final FileEvent event, final File from, final File to, final int status)
   {
      running.add(event);
      new Thread("Local network: " + to.getName()) {
         public void run()
         {
            event.setStatus(status);
            try {
               to.getParentFile().mkdirs();
               FileInputStream in = new FileInputStream(from);
               FileOutputStream out = new FileOutputStream(to);
               try {
                  byte[] b = new byte[CHUNK];
                  long done = 0;
                  for (int n; running.contains(event) && (n = in.read(b)) > 0; Thread.sleep(20)) {
                     out.write(b, 0, n);
                     event.setProcessed(done += n);
                  }
               } finally {
                  in.close();
                  out.close();
               }
               if (running.contains(event)) {
                  event.setStatus(FileEvent.STATUS_COMPLETE);
               } else {
                  to.delete();
               }
            } catch (Exception e) {
               end(event, FileEvent.STATUS_FAILED, FileEvent.FAIL_FILE);
            }
         }
      }.start();
   }
}
