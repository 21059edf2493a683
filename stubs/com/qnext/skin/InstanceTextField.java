// Stand-in for the Qnext client's skin engine: skin component (JTextField).
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class InstanceTextField extends JTextField implements InstanceQuery
{
   public JComponent getBaseComponent()
   {
      return this;
   }
}
