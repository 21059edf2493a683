// Stand-in for the Qnext client's skin engine: ties a popup menu to the component that opened it.
package com.qnext.skin;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class MenuHost
{
   private JComponent host;
   private JPopupMenu popup;

   public MenuHost(JComponent host, JPopupMenu popup)
   {
      this.host = host;
      this.popup = popup;
   }
}
