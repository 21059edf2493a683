// Stand-in for the Qnext client's skin engine: a loaded skin (strings, colours, menus, frames of the view files).
package com.qnext.skin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Skin
{
   private static final Color[] HYPERLINK_COLORS = { new Color(0x0645ad), new Color(0x3366ff), new Color(0xcc3300) };
   public SkinMenu skinMenu = new SkinMenu(this);
   private Hashtable strings = new Hashtable();
   private Hashtable colors = new Hashtable();
   Hashtable menus = new Hashtable();
   private Hashtable frames = new Hashtable();

   /** Adds the strings, colours, menus and frames of one view file (root <skin>). */
   public void loadExtension(InputStream in) throws Exception
   {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (!(n instanceof Element)) {
            continue;
         }
         Element e = (Element)n;
         String tag = e.getTagName(), id = e.getAttribute("id");
         if (tag.equals("string")) {
            strings.put(id, e.getTextContent());
         } else if (tag.equals("color")) {
            colors.put(id, Color.decode(e.getAttribute("value")));
         } else if (tag.equals("menu")) {
            menus.put(id, e.getTextContent());
         } else if (tag.equals("frame")) {
            frames.put(id, e);
         } else {
            throw new IllegalArgumentException("unknown skin element <" + tag + "> " + id);
         }
      }
   }

   public boolean frameExists(String frameId)
   {
      return frames.containsKey(frameId);
   }

   Element getFrameElement(String frameId)
   {
      return (Element)frames.get(frameId);
   }

   public Color resolveColor(String colorKey, Color defaultColor)
   {
      Color c = (Color)colors.get(colorKey);
      return c != null ? c : defaultColor;
   }

   public String findStringTableEntry(String key)
   {
      String s = (String)strings.get(key);
      return s != null ? s : key;
   }

   /** Normal, hover and pressed link colours. */
   public static Color[] getHyperlinkColors()
   {
      return HYPERLINK_COLORS.clone();
   }

   /** The skin art is missing: a blank 16x16 placeholder. */
   public static ImageIcon findImage(String imageKey)
   {
      return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
   }

   public static void validateThread()
   {
      if (!SwingUtilities.isEventDispatchThread()) {
         new Exception("warning: skin call off the Swing event thread in " + Thread.currentThread().getName()).printStackTrace();
      }
   }

   public void paintRolloverFocus(Graphics g, int x, int y, int width, int height)
   {
      g.setColor(new Color(0xe8f0fc));
      g.fillRect(x, y, width, height);
      g.setColor(new Color(0xb8ccee));
      g.drawRect(x, y, width - 1, height - 1);
   }
}
