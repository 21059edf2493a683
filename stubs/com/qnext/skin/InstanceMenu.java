// Stand-in for the Qnext client's skin engine: skin submenu.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class InstanceMenu extends JMenu implements InstanceQuery
{
   InstanceMenu(String title)
   {
      super(title);
   }

   /** The item count while not attached (the plug-in asks before adding it); once in a container Swing's own count, so painting stays consistent. */
   public int getComponentCount()
   {
      return getParent() == null ? getMenuComponentCount() : super.getComponentCount();
   }

   public JComponent getBaseComponent()
   {
      return this;
   }
}
