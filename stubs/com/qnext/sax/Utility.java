// Stand-in for the Qnext client's XML library: escaping of element text.
package com.qnext.sax;

public final class Utility
{
   private static final String CHARS = "&<>\"'";
   private static final String[] NAMES = { "amp", "lt", "gt", "quot", "apos" };

   public static String xmlEncode(String s)
   {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         int k = CHARS.indexOf(s.charAt(i));
         if (k < 0)
            b.append(s.charAt(i));
         else
            b.append('&').append(NAMES[k]).append(';');
      }
      return b.toString();
   }

   // one pass, so "&amp;lt;" gives "&lt;"; unknown entities stay as they are
   public static String xmlDecode(String s)
   {
      StringBuffer b = new StringBuffer();
      int i = 0;
      for (int amp; (amp = s.indexOf('&', i)) >= 0; ) {
         int semi = s.indexOf(';', amp);
         String e = semi < 0 ? "" : s.substring(amp + 1, semi);
         int c = -1;
         for (int k = 0; k < NAMES.length; k++) {
            if (NAMES[k].equals(e))
               c = CHARS.charAt(k);
         }
         try {
            if (e.startsWith("#x") || e.startsWith("#X"))
               c = Integer.parseInt(e.substring(2), 16);
            else if (e.startsWith("#"))
               c = Integer.parseInt(e.substring(1));
         } catch (NumberFormatException x) {
         }
         b.append(s, i, amp);
         if (c < 0) {
            b.append('&');
            i = amp + 1;
         } else {
            b.append((char)c);
            i = semi + 1;
         }
      }
      return b.append(s.substring(i)).toString();
   }
}
