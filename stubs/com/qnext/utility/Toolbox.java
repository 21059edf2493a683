// Stand-in for the Qnext client's utility library: data, text and Swing-thread helpers.
package com.qnext.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.SwingUtilities;

public final class Toolbox
{
   public static byte[] compressData(byte[] data)
      throws IOException
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DeflaterOutputStream out = new DeflaterOutputStream(b);
      out.write(data);
      out.close();
      return b.toByteArray();
   }

   public static byte[] decompressData(byte[] data)
      throws IOException
   {
      InputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; )
         b.write(buf, 0, n);
      return b.toByteArray();
   }

   public static byte[] objectToBytes(Object o)
   {
      try {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(b);
         out.writeObject(o);
         out.close();
         return b.toByteArray();
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public static String replaceAll(String text, String find, String replacement)
   {
      return text.replace(find, replacement);
   }

   // "999 B", "12.3 KB", "4.5 MB" with the caller's unit labels
   public static String bytesToDisplay(long value, String unitB, String unitKB, String unitMB)
   {
      if (value < 1024)
         return value + " " + unitB;
      boolean mb = value >= 1024 * 1024;
      long tenths = value * 10 / (mb ? 1024 * 1024 : 1024);
      return tenths / 10 + "." + tenths % 10 + " " + (mb ? unitMB : unitKB);
   }

   // Codes of FileTransferCellRenderer.formatTimeRemaining: 1 <10 s, 2 <30 s,
   // 3 <1 min, 4 calculating, 10+n n minutes (previousCode is not needed).
   public static int timeToDisplay(long secondsRemaining, int previousCode)
   {
      if (secondsRemaining < 0)
         return 4;
      if (secondsRemaining < 60)
         return secondsRemaining < 10 ? 1 : secondsRemaining < 30 ? 2 : 3;
      return 10 + (int)((secondsRemaining + 30) / 60);
   }

   public static boolean filenameEquals(String a, String b)
   {
      if (a == null || b == null)
         return a == b;
      a = a.replace('\\', '/');
      b = b.replace('\\', '/');
      return getOS() == 1 ? a.equalsIgnoreCase(b) : a.equals(b);
   }

   // 1 = Windows, 2 = Mac, 3 = other
   public static int getOS()
   {
      String os = System.getProperty("os.name", "");
      return os.startsWith("Windows") ? 1 : os.startsWith("Mac") ? 2 : 3;
   }

   public static void invokeLater(Runnable r)
   {
      SwingUtilities.invokeLater(r);
   }

   public static void invokeAndWait(Runnable r)
   {
      if (SwingUtilities.isEventDispatchThread()) {
         r.run();
         return;
      }
      try {
         SwingUtilities.invokeAndWait(r);
      } catch (InvocationTargetException e) {
         Throwable c = e.getCause();
         if (c instanceof RuntimeException)
            throw (RuntimeException)c;
         if (c instanceof Error)
            throw (Error)c;
         c.printStackTrace();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         e.printStackTrace();
      }
   }

   public static void reportException(String message)
   {
      new Exception(message).printStackTrace();
   }
}
