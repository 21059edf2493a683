/*
 * Parses a newline-separated file list into the parallel arrays names, destinations and sizes.
 * Each entry takes two tokens, a name line and then its size. An optional destination list
 * supplies one line per entry, and a missing or NULL_TEXT destination becomes null.
 */
package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import java.util.StringTokenizer;

public final class FileListParser  {
	
	protected String[] names = new String[0];
	protected String[] destinations = new String[0];
	protected long[] sizes = new long[0];
	protected int count = 0;
	
	protected FileListParser(String list, String destList) {
		String lastDirectory = "";
		String lastDestination = "";
		String line;
		
		if (destList == null) destList = "";
		
		StringTokenizer st =  new StringTokenizer(list, "\n");
		StringTokenizer dst =  new StringTokenizer(destList, "\n");


		count = st.countTokens() / 2;
		this.names = new String[count];
		this.destinations = new String[count];
		this.sizes = new long[count];
		
		int nameCount = 0;
		while(st.hasMoreTokens()) {
			line = Toolbox.replaceAll(st.nextToken(), "&#x0A;", "\n");
			// A leading "*" reuses the directory of the last full name. For example, "docs/a.txt"
			// followed by "*b.txt" gives "docs/b.txt", since lastDirectory keeps everything up to
			// and including the last slash.
			if(line.startsWith("*")) {
				line = lastDirectory.concat(line.substring(1));
			} else {
				int index = line.lastIndexOf("/");
				lastDirectory = (index < 0 ? "" : line.substring(0, index + 1));
			}
			long size = Long.parseLong(st.nextToken());	
			String destPath = dst.hasMoreTokens() ? Toolbox.replaceAll(dst.nextToken(), "&#x0A;", "\n") : FileTransferPanel.NULL_TEXT;
			if (destPath.equals("*")) {
				destPath = lastDestination;
			} else {
				lastDestination = destPath;
			}
			if (destPath.equals(FileTransferPanel.NULL_TEXT)) {
				destPath = null;
			}
			this.names[nameCount] = line;
			this.destinations[nameCount] = destPath;
			this.sizes[nameCount] = size;
			nameCount++;
		}
	}

}
