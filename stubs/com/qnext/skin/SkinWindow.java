// Stand-in for the Qnext client's skin engine: helpers on the windows that hold skin components.
package com.qnext.skin;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class SkinWindow
{
   /** The skin frame of c's window, or null when c is not in a JFrame. */
   public static SkinFrame getSkinFrame(Component c)
   {
      Window w = SwingUtilities.getWindowAncestor(c);
      return w instanceof JFrame ? new SkinFrame((JFrame)w) : null;
   }

   public static void updateSizedWindow(SkinFrame frame, boolean a, boolean b)
   {
      frame.getFrame().validate();
      frame.getFrame().repaint();
   }
}
