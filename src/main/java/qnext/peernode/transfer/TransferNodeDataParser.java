/*
 * Reads and writes a contact's transfer settings as small XML: a data root holding autoaccept,
 * auto/duplicate and path. parseSettings feeds the UTF-8 bytes of the string to a SAX Parser, and
 * characters fills the public settings object according to the current tag path.
 * TransferNodeData.toXml writes the same tag names that characters reads back.
 */
package qnext.peernode.transfer;

import com.qnext.sax.Parser;
import com.qnext.sax.SAXHandler;
import com.qnext.sax.Utility;

import java.io.IOException;

import org.xml.sax.SAXException;

public class TransferNodeDataParser
   extends SAXHandler
{
	private static final int TAG_DATA = 0;
	private static final int TAG_AUTOACCEPT = 1;
	private static final int TAG_AUTO = 2;
	private static final int TAG_DUPLICATE = 3;
	private static final int TAG_OVERWRITE = 4;
	private static final int TAG_IGNORE = 5;
	private static final int TAG_RENAME = 6;
	private static final int TAG_PATH = 7;

  	private static String[] TAG_NAMES =
     	new String[]
      { "data", "autoaccept", "auto", "duplicate", "overwrite",
      	"ignore", "rename", "path" };
      
   public TransferNodeData settings = new TransferNodeData();
   
   /**
    * Returns null on a SAX or IO failure, otherwise the settings field. Because settings is never
    * reset, values not present in the XML keep their defaults or earlier values.
    */
   public TransferNodeData parseSettings(String data)
   {
      try {
         new Parser(this, TAG_NAMES).
            parse(data.getBytes("utf-8"));
      } catch (SAXException e) {
         e.printStackTrace();
         return null;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
      
      return settings;
   }
   
   public void characters(String data)
      throws SAXException
   {
   	if (tokenPath(new int[] {TAG_DATA, TAG_AUTOACCEPT})) {
   		// After trimming, any text other than a case-insensitive "true" gives false.
   		settings.autoAccept = (data.trim().compareToIgnoreCase("true") == 0);
   	} else if (tokenPath(new int[] {TAG_AUTO, TAG_DUPLICATE})) {
   		// overwrite = 1, ignore = 2, rename = 3
   		if (data.trim().equalsIgnoreCase(TAG_NAMES[TAG_OVERWRITE])) {
   			settings.overwriteMode = 1;
   		} else if (data.trim().equalsIgnoreCase(TAG_NAMES[TAG_IGNORE])) {
   			settings.overwriteMode = 2;
   		} else if (data.trim().equalsIgnoreCase(TAG_NAMES[TAG_RENAME])) {
   			// Unrecognised duplicate text leaves overwriteMode unchanged.
   			settings.overwriteMode = 3;
   		}
   	} else if (tokenPath(new int[] {TAG_DATA, TAG_PATH})) {
   		settings.path = Utility.xmlDecode(data);
   	}
   }   
   
   public static class TransferNodeData
   {
   	public boolean autoAccept = false;
   	/**
   	 * Defaults to 2, which the parser and toXml map to "ignore".
   	 */
   	public int overwriteMode = 2;
   	public String path = null;
   	
   	public String toXml()
   	{
   		StringBuffer buf = new StringBuffer();
   		String duplicateMode = null;
   		// Any value other than 1 or 2 is written as "rename". For example, 0 is written as
   		// "rename" and reads back as 3.
   		if (overwriteMode == 2) {
   			duplicateMode = TAG_NAMES[TAG_IGNORE];
   		} else if (overwriteMode == 1) {
   			duplicateMode = TAG_NAMES[TAG_OVERWRITE];
   		} else {
   			duplicateMode = TAG_NAMES[TAG_RENAME];
   		}
   		
   		buf.append("<" + TAG_NAMES[TAG_DATA] + ">");
   		buf.append("<" + TAG_NAMES[TAG_AUTOACCEPT] + ">" +
   			autoAccept + "</" + TAG_NAMES[TAG_AUTOACCEPT] + ">");
   		buf.append("<" + TAG_NAMES[TAG_AUTO] + ">" +
   			"<" + TAG_NAMES[TAG_DUPLICATE] + ">" + duplicateMode + "</" +
   			TAG_NAMES[TAG_DUPLICATE] + ">" +
   			"</" + TAG_NAMES[TAG_AUTO] + ">");
   		
   		
   		// A null path is omitted, and parsing then leaves path null.
   		if (path != null) {
   			buf.append("<" + TAG_NAMES[TAG_PATH] + ">" +
   				Utility.xmlEncode(path) + "</" + TAG_NAMES[TAG_PATH] + ">");
   		}
   		buf.append("</" + TAG_NAMES[TAG_DATA] + ">");
   		return buf.toString();
   	}
   }
}
