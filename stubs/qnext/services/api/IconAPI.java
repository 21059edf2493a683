// Stand-in for the Qnext client's icon service: the look-and-feel's file and folder icons.
package qnext.services.api;

import com.qnext.skin.Skin;

import javax.swing.Icon;
import javax.swing.UIManager;

public class IconAPI
{
   public IconAPI()
   {
   }

   public Icon getFileIcon(String path, boolean big, boolean directory)
   {
      Icon icon = UIManager.getIcon(directory ? "FileView.directoryIcon" : "FileView.fileIcon");
      return icon != null ? icon : Skin.findImage(path);
   }
}
