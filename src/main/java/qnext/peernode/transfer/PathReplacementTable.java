/*
 * Rewrites paths by replacing every occurrence of each stored source string with its destination.
 * Backslashes in a destination are turned into slashes when it is added. A null input is returned
 * unchanged.
 */
package qnext.peernode.transfer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hashtable wrapper that transforms paths by searching the stored path replacement strings for
 * matches within the passed parameter.
 */

public final class PathReplacementTable {
    private Hashtable entries;

    /**
     * Default constructor.
     */
    public PathReplacementTable() {
       entries = new Hashtable();
    }

    protected void addReplacement(String src, String dest) {
        try {
            dest = dest.replace('\\', '/');
            entries.put(src, dest); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void removeReplacement(String src) {
        try {
            entries.remove(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getReplacement(String src) {
        try {
            return ((String) entries.get(src));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(null);
    }

    protected String applyReplacements(String s) { 
        if (s != null) {
            Enumeration srcList = entries.keys();
            Enumeration destList = entries.elements();

            while (destList.hasMoreElements()) {
                String src = (String) srcList.nextElement();
                String dest = (String) destList.nextElement();
                // Scanning resumes after the inserted text, so a destination that contains its
                // source is not replaced again. With src "a" and dest "bb", "aXa" becomes "bbXa",
                // resumes at pos 2, and then becomes "bbXbb".
                int found, pos = 0;
                while ((found = s.indexOf(src, pos)) >= 0) {
                   s = s.substring(0, found)+ dest + s.substring(found+src.length());
                   pos = found + dest.length();
                   // An empty source matches at index 0, so its destination is inserted once at
                   // the start and the loop stops.
                   if (src.length() == 0) {
                       break;
                   }
                }
            }
        }
        return(s);
    }
}
