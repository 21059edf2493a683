// Stand-in for the Qnext client's skin engine: the hyperlinks of a RichLabel's last paint.
package com.qnext.skin.label;

import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;

public class HyperlinkSet
{
   ArrayList links = new ArrayList();

   /** The links of the last paint, tagged with userValue. */
   public HyperReference[] getHyperlinks(int userValue)
   {
      HyperReference[] refs = new HyperReference[links.size()];
      for (int i = 0; i < refs.length; i++) {
         HyperReference r = (HyperReference)links.get(i);
         refs[i] = new HyperReference(r.bounds, r.getID(), r.getURL(), Integer.valueOf(userValue));
      }
      return refs;
   }

   public void processMovement(Component c, int hoverLinkId)
   {
      c.setCursor(hoverLinkId != 0 ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
   }
}
