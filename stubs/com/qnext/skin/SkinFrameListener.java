// Stand-in for the Qnext client's skin engine: listener of a skin frame's window.
package com.qnext.skin;

public interface SkinFrameListener
{
   boolean windowShow();

   void windowShown();

   boolean windowHide();

   void windowHidden();
}
