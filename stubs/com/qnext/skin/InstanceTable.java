// Stand-in for the Qnext client's skin engine: skin table that tracks the cell under the mouse.
package com.qnext.skin;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;

public class InstanceTable extends JTable implements InstanceQuery
{
   private Point focused;

   public InstanceTable()
   {
      setFillsViewportHeight(true);
      MouseInputAdapter rollover = new MouseInputAdapter()
      {
         public void mouseMoved(MouseEvent e)
         {
            setFocused(e.getPoint());
         }

         public void mouseExited(MouseEvent e)
         {
            setFocused(null);
         }
      };
      addMouseListener(rollover);
      addMouseMotionListener(rollover);
   }

   public JComponent getBaseComponent()
   {
      return this;
   }

   private void setFocused(Point p)
   {
      Point cell = null;
      if (p != null && rowAtPoint(p) >= 0 && columnAtPoint(p) >= 0) {
         cell = new Point(columnAtPoint(p), rowAtPoint(p));
      }
      if (cell == null ? focused != null : !cell.equals(focused)) {
         repaintCell(focused);
         focused = cell;
         repaintCell(cell);
      }
   }

   private void repaintCell(Point cell)
   {
      if (cell != null) {
         repaint(getCellRect(cell.y, cell.x, true));
      }
   }

   /** The rollover cell (x = column, y = row), or null. */
   public Point getContainerFocusedItem()
   {
      return focused != null ? new Point(focused) : null;
   }
}
