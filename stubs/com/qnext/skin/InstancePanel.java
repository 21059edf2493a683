// Stand-in for the Qnext client's skin engine: skin component (JPanel).
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class InstancePanel extends JPanel implements InstanceQuery
{
   public JComponent getBaseComponent()
   {
      return this;
   }
}
