// Stand-in for the Qnext client's XML library: base of the tag-id driven SAX handlers.
package com.qnext.sax;

import java.util.ArrayList;

import org.xml.sax.SAXException;

public class SAXHandler
{
   // tag ids (Integer) of the open elements, outermost first; kept by Parser
   ArrayList path = new ArrayList();

   // called with an element's text at its end tag, while it is still open
   public void characters(String data)
      throws SAXException
   {
   }

   // true when the open elements end with the given tag ids
   protected boolean tokenPath(int[] tagIds)
   {
      int off = path.size() - tagIds.length;
      if (off < 0)
         return false;
      for (int i = 0; i < tagIds.length; i++) {
         if (((Integer)path.get(off + i)).intValue() != tagIds[i])
            return false;
      }
      return true;
   }

   protected boolean parseBoolean(String text)
   {
      return text.trim().equalsIgnoreCase("true");
   }
}
