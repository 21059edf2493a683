// Stand-in for the Qnext client's skin engine: an application frame (a window of the host, or panels built from a skin frame).
package com.qnext.skin;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

public class SkinApplication extends SkinFrame
{
   private Skin skin;

   /** Without a window: initializeSkin() builds the frame's components into the content pane. */
   public SkinApplication()
   {
      super(null);
   }

   /** Wraps an existing window of the host. */
   public SkinApplication(JFrame frame, Skin skin)
   {
      super(frame);
      this.skin = skin;
   }

   public void initializeSkin(Skin skin, ApplicationCallback callback, String frameId, boolean a, boolean b) throws Exception
   {
      this.skin = skin;
      getSkinContentPane().build(skin, frameId, callback);
   }

   public Skin getSkin()
   {
      return skin;
   }

   public boolean isActive()
   {
      return frame.isActive();
   }

   public Window getWindow()
   {
      return frame;
   }

   public String getTitle()
   {
      return frame.getTitle();
   }

   public void setCursor(Cursor c)
   {
      frame.setCursor(c);
   }

   public void addSkinFrameListener(final SkinFrameListener l)
   {
      frame.addComponentListener(new ComponentAdapter()
      {
         public void componentShown(ComponentEvent e)
         {
            l.windowShown();
         }

         public void componentHidden(ComponentEvent e)
         {
            l.windowHidden();
         }
      });
   }

   public void dispose()
   {
      getSkinContentPane().removeAll();
      if (frame != null) {
         frame.dispose();
      }
   }
}
