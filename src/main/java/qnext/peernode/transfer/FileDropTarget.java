/*
 * Turns files and folders dropped onto the file transfer panel into a send request. dragOver
 * refuses drags while the panel reports that sending is disabled. drop extracts the dropped list
 * and hands it to a background task, which walks folders recursively, registers every plain file
 * in one FileRegisterSend with a shared base directory, then commits it.
 */
package qnext.peernode.transfer;

import com.qnext.utility.BackgroundTask;
import com.qnext.utility.DnDTools;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Performs appropriate action when anything related to drag-and-drop happens over the file transfer panel.
 */
public final class FileDropTarget extends DropTarget {

   private FileTransferPanel controller = null;
   /**
    * Parent directory of a top-level dropped item, passed with every registered file; empty until
    * set during a drop.
    */
   private String lastDirectory = "";

   protected FileDropTarget(FileTransferPanel controller) { this.controller = controller; }

   private void addDroppedFile(Object obj, boolean firstItem, FileRegisterSend fileRegisterSend) {
      if (!(obj instanceof File)) return;
      File file = (File)obj;
      // Only a top-level item can set it, and only while still empty; dropping /a/b/x.txt then
      // /c/y.txt registers both with /a/b.
      if (firstItem && lastDirectory.length() == 0) {
         File parent = file.getParentFile();
         if (parent != null) {
            lastDirectory = parent.getAbsolutePath();
         }
      }

      if (file.isDirectory()) {
         File[] files = file.listFiles();
         // Children pass false so they never change the base directory; a null listing is skipped.
         if (files != null)
            for (int i = 0; i < files.length; i++)
               addDroppedFile(files[i], false, fileRegisterSend);
      }

      if (!file.isDirectory()) {
         fileRegisterSend.add(file.getAbsolutePath(), lastDirectory);
      }
   }

   @Override
   public void dragOver(DropTargetDragEvent dtde) {
      super.dragOver(dtde);
      // Any error from the check is ignored and the drag proceeds.
      try { if (!controller.isSendEnabled()) dtde.rejectDrag(); } catch (Throwable t) {}
   }

   private void processDroppedList(List fileList) {
      if (fileList == null) return;
      // Reset so each drop picks its own base directory.
      lastDirectory = "";
      FileRegisterSend fileRegisterSend = new FileRegisterSend(controller);

      for (int i = 0; i < fileList.size(); i++)
         addDroppedFile(fileList.get(i), true, fileRegisterSend);

      fileRegisterSend.commit();
   }

   /**
    * Receives the drag-drop notification.
    */
   @Override
   public void drop(final DropTargetDropEvent e) {
      try {
         DataFlavor[] flavors = e.getCurrentDataFlavors();
         if (flavors.length > 0) {
            e.acceptDrop(e.getDropAction());

            final List fileList = DnDTools.processDropFiles(e);

            new BackgroundTask("File Transfer DnD Handler", true) {
               @Override
               public void performTask() {
                  processDroppedList(fileList);
               }
            }.start();

            // Reported before the background task finishes registering files.
            e.dropComplete(true);
         }
      } catch (Exception ex) {
         e.rejectDrop();
      }
   }
}
