// Stand-in for the Qnext client's skin engine: skin component (JButton).
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JButton;

public class InstanceButton extends JButton implements InstanceQuery
{
   public JComponent getBaseComponent()
   {
      return this;
   }
}
