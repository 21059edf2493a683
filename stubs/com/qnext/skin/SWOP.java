// Stand-in for the Qnext client's skin engine: Swing operations (15 revalidate, 9 repaint) run on the event thread.
package com.qnext.skin;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class SWOP
{
   private int op;
   private Component target;

   public SWOP(int op, Component target, Object arg)
   {
      this.op = op;
      this.target = target;
   }

   public SWOP(int op, Component target, Object arg, boolean flag)
   {
      this(op, target, arg);
   }

   private void perform()
   {
      if (op == 15) {
         target.revalidate();
      } else if (op == 9) {
         target.repaint();
      } else {
         throw new IllegalArgumentException("unknown SWOP " + op);
      }
   }

   public static void go(final SWOP[] ops, boolean wait)
   {
      Runnable r = new Runnable()
      {
         public void run()
         {
            for (int i = 0; i < ops.length; i++) {
               ops[i].perform();
            }
         }
      };
      if (!wait) {
         SwingUtilities.invokeLater(r);
      } else if (SwingUtilities.isEventDispatchThread()) {
         r.run();
      } else {
         try {
            SwingUtilities.invokeAndWait(r);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void go()
   {
      go(new SWOP[] { this }, false);
   }
}
