// Stand-in for the Qnext client's sound engine: prints the sound event instead of playing it.
package com.qnext.audio;

public final class SoundEffects
{
   public static void play(String name)
   {
      System.out.println("sound: " + name);
   }
}
