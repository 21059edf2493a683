package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

/**
 * Builds newline separated lists of file names with sizes and of values.
 * 
 * A name in the same directory as the previous one is written as "*" followed
 * by the rest of its path; a value equal to the previous one is written as "*".
 */
public final class TransferLog {

	/**
	 * Each appendEntry adds two lines (name, then size) to nameBuffer and one line to valueBuffer.
	 */
	StringBuffer nameBuffer = new StringBuffer();
	StringBuffer valueBuffer = new StringBuffer();
	
	String lastDirectory = "";
	String lastValue = "";
	
	/**
	 * Appends a new entry
	 * @param filename
	 * @param value
	 * @param fileSize
	 */
	protected void appendEntry(String filename, String value, long fileSize) {
		
		final int lastSeperator = filename.lastIndexOf("/");
		final String currentDirectory = (lastSeperator < 0) ? 
				"" : filename.substring(0, lastSeperator + 1); 
		
		// For example, "a/b/c.txt" followed by "a/b/d.txt" logs "*d.txt". Names without "/" are
		// never shortened.
		final String displayFilename = (currentDirectory.equals(lastDirectory) && lastDirectory.length() > 0) ? 
				"*" + filename.substring(lastDirectory.length()) : filename;
				
		// Newlines become &#x0A; so each field stays on one line.
		nameBuffer.append(Toolbox.replaceAll(displayFilename, "\n", "&#x0A;") + "\n" + 
				fileSize + "\n");
		lastDirectory = currentDirectory;
		
		// Null logs NULL_TEXT, and a repeated null compresses to "*" like any other repeat.
		final String formattedValue = (value == null) ? FileTransferPanel.NULL_TEXT : 
			Toolbox.replaceAll(value, "\n", "&#x0A;");
		
		final String msg = (formattedValue).equals(lastValue) ? "*" : formattedValue;
		valueBuffer.append(msg + "\n");
		lastValue = formattedValue;
	}
	
	/**
	 * @return logged filenames and sizes
	 */
	protected String getNames() {
		return nameBuffer.toString();
	}
	
	/**
	 * @return logged values
	 */
	protected String getValues() {
		return valueBuffer.toString();
	}
}
