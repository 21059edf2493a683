// Stand-in for the Qnext client's utility library: a simple non-reentrant mutex.
package com.qnext.utility;

public class LockObject
{
   private boolean locked = false;

   public synchronized void waitForLock()
   {
      boolean interrupted = false;
      while (locked) {
         try {
            wait();
         } catch (InterruptedException e) {
            interrupted = true;
         }
      }
      locked = true;
      if (interrupted)
         Thread.currentThread().interrupt();
   }

   public synchronized void releaseLock()
   {
      locked = false;
      notify();
   }
}
