// Stand-in for the Qnext client's skin engine: a skin frame wrapping a JFrame.
package com.qnext.skin;

import javax.swing.JFrame;

public class SkinFrame
{
   JFrame frame;
   private SkinContentPane pane;

   public SkinFrame(JFrame frame)
   {
      this.frame = frame;
      pane = new SkinContentPane(frame);
   }

   public SkinContentPane getSkinContentPane()
   {
      return pane;
   }

   public JFrame getFrame()
   {
      return frame;
   }
}
