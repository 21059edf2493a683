// Stand-in for the Qnext client's window flashing: prints instead of flashing the taskbar entry.
package qnext.services.api;

public class Flasher
{
   private String title;

   public Flasher(String title)
   {
      this.title = title;
      System.out.println("flash: " + title);
   }

   public void end()
   {
      System.out.println("flash end: " + title);
   }
}
