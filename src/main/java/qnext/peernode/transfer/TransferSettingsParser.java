/*
 * Rebuilds TransferSettings from XML such as toXml's output: parseSettings hands the UTF-8 bytes
 * to a Parser built with the same tag-name table, and the handler then receives text through
 * characters. Sound and visitors text set flags on this handler's own settings object, while the
 * files value goes through the static setMaxFiles. SAX and IO errors are printed, and the settings
 * read up to that point are returned.
 */
package qnext.peernode.transfer;

import com.qnext.sax.Parser;
import com.qnext.sax.SAXHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

public final class TransferSettingsParser
   extends SAXHandler
{
   public TransferSettings settings = new TransferSettings();
   
   public TransferSettings getSettings() {
      return settings;
   }
   
   public TransferSettings parseSettings(String data)
   {
      try {
         new Parser(this, TransferSettings.TAG_NAMES).
            parse(data.getBytes("utf-8"));
      } catch (SAXException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
      return settings;
   }
   
   public void characters(String data)
      throws SAXException
   {
      if  (tokenPath(new int[] { TransferSettings.TAG_SOUND }) ) {
         settings.setSound(parseBoolean(data));
      } else if (tokenPath(new int[] { TransferSettings.TAG_VISITORS }) ) {
         settings.setVisitors(parseBoolean(data));
      } else if (tokenPath(new int[] { TransferSettings.TAG_FILES }) ) {
         // Whitespace is trimmed before parsing, and setMaxFiles clamps the result, so 0 becomes
         // 1.
         TransferSettings.setMaxFiles(Integer.parseInt(data.trim()));
      }      
   }   
}
