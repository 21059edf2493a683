// Stand-in for the Qnext client's skin service: dialogs, file choosers and template tables.
package qnext.services.api;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceScrollPane;
import com.qnext.skin.InstanceTable;
import com.qnext.skin.SkinDialog;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class SkinUtility
{
   private SkinAPI api;

   SkinUtility(SkinAPI api)
   {
      this.api = api;
   }

   public boolean frameExists(String frameId)
   {
      return api.getSkin().frameExists(frameId);
   }

   public SkinDialog createSkinDialog(ApplicationCallback callback, JFrame owner, String frameId, boolean modal, Object extra) throws Exception
   {
      return new SkinDialog(api.getSkin(), callback, owner, frameId, modal, extra);
   }

   public String browseForFolder(int hwnd, JFrame owner, String title, String initialPath)
   {
      JFileChooser fc = new JFileChooser();
      fc.setDialogTitle(title);
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setSelectedFile(new File(initialPath));
      return fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile().getAbsolutePath() : null;
   }

   /** Multi-select open dialog: absolute paths, or null when cancelled. */
   public String[] getOpenFileName(int hwnd, JFrame owner, String title, String initialDir, String initialFile, String[] filter, int filterIndex, boolean a, boolean b)
   {
      JFileChooser fc = new JFileChooser(initialDir);
      fc.setDialogTitle(title);
      fc.setMultiSelectionEnabled(true);
      if (initialFile.length() > 0) {
         fc.setSelectedFile(new File(initialDir, initialFile));
      }
      if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
         return null;
      }
      File[] files = fc.getSelectedFiles();
      if (files.length == 0) {
         files = new File[] { fc.getSelectedFile() };
      }
      String[] paths = new String[files.length];
      for (int i = 0; i < files.length; i++) {
         paths[i] = files[i].getAbsolutePath();
      }
      return paths;
   }

   public String getSaveFileName(int hwnd, JFrame owner, String title, String initialDir, String initialName, String[] filter, int filterIndex)
   {
      JFileChooser fc = new JFileChooser(initialDir);
      fc.setDialogTitle(title);
      fc.setSelectedFile(new File(initialDir, initialName));
      return fc.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile().getAbsolutePath() : null;
   }

   /** An InstanceScrollPane whose viewport view is a new InstanceTable. */
   public JComponent createTemplateTable(boolean flag)
   {
      InstanceScrollPane pane = new InstanceScrollPane();
      pane.setViewportView(new InstanceTable());
      return pane;
   }
}
