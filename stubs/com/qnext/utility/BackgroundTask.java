// Stand-in for the Qnext client's utility library: a named worker thread.
package com.qnext.utility;

public abstract class BackgroundTask
   extends Thread
{
   public BackgroundTask(String name, boolean daemon)
   {
      super(name);
      setDaemon(daemon);
   }

   public abstract void performTask();

   public void run()
   {
      performTask();
   }
}
