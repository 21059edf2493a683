// Stand-in for the Qnext client's skin engine: skin component (JScrollPane).
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class InstanceScrollPane extends JScrollPane implements InstanceQuery
{
   public JComponent getBaseComponent()
   {
      return this;
   }
}
