// Stand-in for the Qnext client's external IM networks: a file offered by an external contact.
package qnext.services.api;

import java.io.File;

import qnext.peernode.transfer.FileEvent;

public class ExternalFileInvitation
{
   private File file;
   private boolean multipleSend;
   private FileEvent[] events = null;

   public ExternalFileInvitation(File file, boolean multipleSend)
   {
      this.file = file;
      this.multipleSend = multipleSend;
   }

   public String getName()
   {
      return file.getName();
   }

   public long getSize()
   {
      return file.length();
   }

   // Host: the file behind the offer.
   public File getFile()
   {
      return file;
   }

   public boolean isMultipleSend()
   {
      return multipleSend;
   }

   public void setFileEvent(FileEvent[] events)
   {
      this.events = events;
   }
}
