// Stand-in for the Qnext client's skin engine: skin component (JCheckBox).
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JCheckBox;

public class InstanceCheckBox extends JCheckBox implements InstanceQuery
{
   public JComponent getBaseComponent()
   {
      return this;
   }
}
