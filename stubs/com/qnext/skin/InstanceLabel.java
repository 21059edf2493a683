// Stand-in for the Qnext client's skin engine: skin component (JLabel).
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class InstanceLabel extends JLabel implements InstanceQuery
{
   public JComponent getBaseComponent()
   {
      return this;
   }
}
