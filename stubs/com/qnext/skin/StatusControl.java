// Stand-in for the Qnext client's skin engine: a status line that clears itself.
package com.qnext.skin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class StatusControl
{
   private InstanceLabel label;
   private Timer timer;

   public StatusControl(InstanceLabel statusLabel)
   {
      label = statusLabel;
      timer = new Timer(4000, new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            label.setText(" "); // a blank keeps the line's height
         }
      });
      timer.setRepeats(false);
   }

   public void setTimedStatus(int level, String text)
   {
      label.setText(text);
      timer.restart();
   }
}
