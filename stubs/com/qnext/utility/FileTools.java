// Stand-in for the Qnext client's utility library: file helpers.
package com.qnext.utility;

import java.io.File;

public final class FileTools
{
   public static String getExtension(File f)
   {
      String name = f.getName();
      int i = name.lastIndexOf('.');
      return i < 0 ? null : name.substring(i + 1);
   }
}
