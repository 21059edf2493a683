// Stand-in for the Qnext client's skin service: one per client, holds its skin and main window.
package qnext.services.api;

import com.qnext.skin.Skin;
import com.qnext.skin.SkinFrame;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.swing.JFrame;

public class SkinAPI
{
   private Skin skin = new Skin();
   private SkinUtility utility = new SkinUtility(this);
   private SkinFrame mainFrame;

   public SkinAPI()
   {
   }

   /** The host's main window: getSkinFrame(0) / getFrame(0). */
   public void setMainFrame(JFrame frame)
   {
      mainFrame = new SkinFrame(frame);
   }

   public Skin getSkin()
   {
      return skin;
   }

   public SkinFrame getSkinFrame(int index)
   {
      return index == 0 ? mainFrame : null;
   }

   public JFrame getFrame(int index)
   {
      return index == 0 ? mainFrame.getFrame() : null;
   }

   /** There is no native window handle here. */
   public int getWindowReference(SkinFrame frame)
   {
      return 0;
   }

   public SkinUtility getUtility()
   {
      return utility;
   }

   /** Adds a view file, read as a classpath resource, to the skin. */
   public void loadBaseSkinExtension(String resourcePath, String category) throws Exception
   {
      InputStream in = SkinAPI.class.getClassLoader().getResourceAsStream(resourcePath);
      if (in == null) {
         throw new FileNotFoundException("skin extension " + resourcePath);
      }
      try {
         skin.loadExtension(in);
      } finally {
         in.close();
      }
   }
}
