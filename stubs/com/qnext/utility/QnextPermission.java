// Stand-in for the Qnext client's utility library: the named permission plug-ins check.
package com.qnext.utility;

import java.security.BasicPermission;

public class QnextPermission
   extends BasicPermission
{
   public QnextPermission(String name)
   {
      super(name);
   }
}
