// Stand-in for the Qnext client's skin engine: skin menu item, tagged with its item id.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class InstanceMenuItem extends JMenuItem implements InstanceQuery
{
   int itemId;

   public JComponent getBaseComponent()
   {
      return this;
   }
}
