/*
 * Holds transfer preferences: a visitors flag and a sound flag on each instance, plus one maximum
 * file count shared by every instance, and writes them as a small XML fragment. The TAG_ constants
 * index TAG_NAMES, which both toXml and the parser use, so TAG_ROOT and TAG_TRANSFER both name
 * "transfer". Changing the maximum first goes through a FileTransfer permission check.
 */
package qnext.peernode.transfer;

import com.qnext.utility.QnextPermission;

public final class TransferSettings
{
   protected static final int TAG_ROOT = 3;
   protected static final int TAG_VISITORS = 0;
   protected static final int TAG_SOUND = 1;
   protected static final int TAG_FILES = 2;
   protected static final int TAG_TRANSFER = 3;

  	protected static String[] TAG_NAMES =
     	new String[]
      { "visitors", "sound", "files", "transfer" };

   /**
    * Static, so a value set through any instance or parser applies process-wide.
    */
   private static int maxFiles = 6;
   private boolean visitors = true;
   private boolean sound = true;

   public static int getMaxFiles() {
   	return maxFiles;
   }
   
   public static void setMaxFiles(int i) {
      System.getSecurityManager().
         checkPermission(new QnextPermission("FileTransfer"));
      // Clamps to the range 1 to 99, so 0 becomes 1 and 150 becomes 99.
      maxFiles = Math.min(Math.max(i, 1), 99);
   }

   public boolean getVisitors() {
      return visitors;
   }

   public void setVisitors(boolean visitors) {
      this.visitors = visitors;
   }
   
   public boolean getSound() {
      return sound;
   }

   public void setSound(boolean sound ) {
      this.sound = sound ;
   }

   public String toXml() {
      // With defaults this yields
      // <transfer><sound>true</sound><visitors>true</visitors><files>6</files></transfer>.
      return "<" + TAG_NAMES[TAG_ROOT] + ">" +
      "<" +  TAG_NAMES[TAG_SOUND] + ">" +
      	sound + "</" + TAG_NAMES[TAG_SOUND] + ">" +      	
         "<" + TAG_NAMES[TAG_VISITORS] + ">" +
         visitors + "</" + TAG_NAMES[TAG_VISITORS] + ">" +
         "<" + TAG_NAMES[TAG_FILES] +
         ">" + TransferSettings.getMaxFiles() + "</" +
         TAG_NAMES[TAG_FILES] + ">" +
         "</" + TAG_NAMES[TAG_ROOT] + ">";
   }
}
