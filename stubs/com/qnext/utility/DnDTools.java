// Stand-in for the Qnext client's utility library: drag-and-drop helpers.
package com.qnext.utility;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDropEvent;
import java.util.List;

public final class DnDTools
{
   // the dropped files (java.io.File); the caller has already accepted the drop
   public static List processDropFiles(DropTargetDropEvent e)
      throws Exception
   {
      return (List)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
   }
}
