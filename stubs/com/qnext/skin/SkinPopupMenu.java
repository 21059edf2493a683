// Stand-in for the Qnext client's skin engine: a skinned popup menu.
package com.qnext.skin;

import javax.swing.JPopupMenu;

public class SkinPopupMenu extends JPopupMenu
{
}
