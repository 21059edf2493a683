// Stand-in for the Qnext client's XML library: runs the JDK SAX parser for a SAXHandler.
package com.qnext.sax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Parser
{
   private SAXHandler handler;
   private String[] tagNames;

   public Parser(SAXHandler handler, String[] tagNames)
   {
      this.handler = handler;
      this.tagNames = tagNames;
   }

   public void parse(byte[] xml)
      throws SAXException, IOException
   {
      final ArrayList text = new ArrayList();
      handler.path.clear();
      try {
         SAXParserFactory.newInstance().newSAXParser().parse(
            new ByteArrayInputStream(xml), new DefaultHandler() {
            public void startElement(String uri, String local, String name, Attributes a)
            {
               int id = -1;
               for (int i = 0; i < tagNames.length; i++) {
                  if (tagNames[i].equals(name))
                     id = i;
               }
               handler.path.add(new Integer(id));
               text.add(new StringBuffer());
            }

            public void characters(char[] ch, int start, int length)
            {
               ((StringBuffer)text.get(text.size() - 1)).append(ch, start, length);
            }

            public void endElement(String uri, String local, String name)
               throws SAXException
            {
               StringBuffer s = (StringBuffer)text.remove(text.size() - 1);
               if (s.length() > 0)
                  handler.characters(s.toString());
               handler.path.remove(handler.path.size() - 1);
            }
         });
      } catch (javax.xml.parsers.ParserConfigurationException e) {
         throw new SAXException(e);
      }
   }
}
