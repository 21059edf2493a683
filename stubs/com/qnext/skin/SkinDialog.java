// Stand-in for the Qnext client's skin engine: a dialog built from a skin frame.
package com.qnext.skin;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class SkinDialog extends JDialog
{
   private SkinContentPane pane = new SkinContentPane(this);

   public SkinDialog(Skin skin, ApplicationCallback callback, JFrame owner, String frameId, boolean modal, Object extra) throws Exception
   {
      super(owner, modal);
      pane.build(skin, frameId, callback);
      setContentPane(pane);
      pack();
      setLocationRelativeTo(owner);
   }

   public SkinContentPane getSkinContentPane()
   {
      return pane;
   }
}
