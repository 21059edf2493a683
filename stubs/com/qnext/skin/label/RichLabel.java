// Stand-in for the Qnext client's skin engine: paints text with <a href="target">label</a> links and records them.
package com.qnext.skin.label;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichLabel
{
   private static final Pattern LINK = Pattern.compile("<a\\s+href\\s*=\\s*[\"']([^\"']*)[\"']\\s*>(.*?)</a>", Pattern.DOTALL);
   public HyperlinkSet hyperlinks = new HyperlinkSet();
   private Color color = Color.BLACK;
   private Font font;
   private String text = "";

   public void setColor(Color c)
   {
      color = c;
   }

   public void setFont(Font f)
   {
      font = f;
   }

   public void setText(String markup)
   {
      text = markup;
   }

   /**
    * Paints on one line inside bounds less insets; g's origin is the top left of bounds (as in a cell
    * renderer), so the links are recorded in bounds coordinates. alignment 2 centres, else left.
    * Link ids count from 1; hoverLinkId is drawn in the hover (pressed) colour.
    */
   public void paint(Graphics g, Rectangle bounds, Insets insets, int alignment, boolean a, boolean b, int hoverLinkId, boolean pressed, Color[] hyperlinkColors, boolean c)
   {
      Graphics g2 = g.create();
      if (font != null) {
         g2.setFont(font);
      }
      FontMetrics fm = g2.getFontMetrics();
      int width = bounds.width - insets.left - insets.right;
      g2.clipRect(insets.left, insets.top, width, bounds.height - insets.top - insets.bottom);
      int x = insets.left;
      if (alignment == 2) {
         x += Math.max(0, (width - fm.stringWidth(LINK.matcher(text).replaceAll("$2"))) / 2);
      }
      int y = insets.top + fm.getAscent();
      hyperlinks.links.clear();
      Matcher m = LINK.matcher(text);
      int start = 0;
      while (start < text.length()) {
         boolean link = m.find(start);
         String plain = text.substring(start, link ? m.start() : text.length());
         g2.setColor(color);
         g2.drawString(plain, x, y);
         x += fm.stringWidth(plain);
         if (!link) {
            break;
         }
         int id = hyperlinks.links.size() + 1;
         String label = m.group(2);
         int w = fm.stringWidth(label);
         g2.setColor(hyperlinkColors[id != hoverLinkId ? 0 : pressed ? 2 : 1]);
         g2.drawString(label, x, y);
         g2.drawLine(x, y + 1, x + w - 1, y + 1);
         hyperlinks.links.add(new HyperReference(new Rectangle(x, insets.top, w, fm.getHeight()), id, m.group(1), null));
         x += w;
         start = m.end();
      }
      g2.dispose();
   }
}
