package qnext.peernode.transfer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks the output files currently open for transfers
 */
public final class OpenFileRegistry {

	/**
	 * Synchronized list  used to contain the open output
	 * paths
	 */
	private final static List openPaths = 
		Collections.synchronizedList(new ArrayList());
	
	/**
	 * Creates a buffered output stream
	 * @param outFile
	 * @return new stream, or null if fails
	 */
	protected static BufferedOutputStream openOutputFile(File outFile) throws Exception {

		try {
		
			synchronized (openPaths) {
				// Always uses forward slash
				final String outPath = outFile.getAbsolutePath().replace('\\', '/');
				
				if (openPaths.contains(outPath))
					return null;
				
				// Appends to an existing file
				final BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outFile, true));
				openPaths.add(outPath);
				
				return output;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Removes an open file in the registry
	 * @param path
	 */
	protected static void releasePath(String path) {
		if (path != null) {
			String outPath = path.replace('\\', '/');
			
			try {
				openPaths.remove(outPath);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
