// Stand-in for the Qnext client's skin engine: one painted hyperlink of a RichLabel.
package com.qnext.skin.label;

import java.awt.Point;
import java.awt.Rectangle;

public class HyperReference
{
   Rectangle bounds;
   private int id;
   private String url;
   private Object userObject;

   HyperReference(Rectangle bounds, int id, String url, Object userObject)
   {
      this.bounds = bounds;
      this.id = id;
      this.url = url;
      this.userObject = userObject;
   }

   /** p in the coordinates of the painted bounds (the table cell). */
   public boolean contains(Point p)
   {
      return bounds.contains(p);
   }

   public int getID()
   {
      return id;
   }

   public Object getUserObject()
   {
      return userObject;
   }

   public String getURL()
   {
      return url;
   }
}
