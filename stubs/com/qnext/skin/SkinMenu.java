// Stand-in for the Qnext client's skin engine: builds menus titled from the skin's <menu> entries.
package com.qnext.skin;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class SkinMenu
{
   private Skin skin;

   SkinMenu(Skin skin)
   {
      this.skin = skin;
   }

   private String title(String menuId, String defaultTitle)
   {
      String t = (String)skin.menus.get(menuId);
      return t != null ? t : defaultTitle;
   }

   public InstanceMenu constructMenu(String menuId, String defaultTitle)
   {
      return new InstanceMenu(title(menuId, defaultTitle));
   }

   /** Creates the item, adds it to parent (popup, menu or any container) and tags it with itemId. */
   public InstanceMenuItem constructMenuItem(String menuId, String defaultTitle, ActionListener listener, JComponent parent, int itemId)
   {
      InstanceMenuItem item = new InstanceMenuItem();
      item.setText(title(menuId, defaultTitle));
      item.itemId = itemId;
      item.addActionListener(listener);
      parent.add(item);
      return item;
   }

   public int getMenuItemID(InstanceMenuItem item)
   {
      return item.itemId;
   }

   public void addSeparator(JComponent menu)
   {
      if (menu instanceof JMenu) {
         ((JMenu)menu).addSeparator();
      } else {
         menu.add(new JPopupMenu.Separator());
      }
   }

   public void initializePopup(SkinPopupMenu popup)
   {
      popup.setBorder(BorderFactory.createLineBorder(skin.resolveColor("Menu.Border.Color", Color.GRAY)));
   }
}
