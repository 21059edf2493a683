/*
 * Keeps a static table from file paths to transfer monitors. Paths are normalised by turning
 * backslashes into slashes, so "C:\in\a.txt" and "C:/in/a.txt" share one entry. Each method except
 * setDebug and isDebug first asks the security manager for the registerFile permission. A later
 * register for the same path replaces the earlier monitor. The debug flag only controls console
 * messages.
 */
package qnext.peernode.transfer;

import com.qnext.utility.QnextPermission;

import java.util.Hashtable;

/**
 * Utility class that allows users to register a specific transfer monitor callback implementation
 * for a file path.
 */

public final class FileMonitorRegistry {
    /**
     * A Hashtable rejects null values, which is why register stores a placeholder string for a
     * null monitor.
     */
    private static Hashtable monitors = new Hashtable();
    private static boolean debug = false;

    /**
     * Registers a monitor for the given path; a null monitor is stored as the string "null".
     */
    protected static void register(String filename, FileTransferMonitor monitor) {
        filename = filename.replace('\\', '/');
        System.getSecurityManager().checkPermission(new QnextPermission("registerFile"));
        try {
            if (debug) {
                System.out.println("Registering file: "+filename+" monitor = "+monitor);
            }
            if (monitors.containsKey(filename)) {
                if (debug) {
                    System.out.println("File: "+filename+" has already been registered - overriding previous");
                }
            }
            Object mon = monitor;
            // With the placeholder in place, isRegistered reports the path as registered while
            // getMonitor still returns null for it.
            if (monitor == null) {
                mon = "null";
            }
            monitors.put(filename, mon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void setDebug(boolean debug) {
        FileMonitorRegistry.debug = debug;
    }

    protected static boolean isDebug() {
        return(debug);
    }

    protected static void unregister(String filename) {
        System.getSecurityManager().checkPermission(new QnextPermission("registerFile"));
        filename = filename.replace('\\', '/');
        try {
            if (monitors.containsKey(filename)) {
                if (debug) {
                    System.out.println("Unregistering file: "+filename);
                }
                monitors.remove(filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static boolean isRegistered(String filename) {
        System.getSecurityManager().checkPermission(new QnextPermission("registerFile"));
        filename = filename.replace('\\', '/');
        try {
            return(monitors.containsKey(filename));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(false);
    }

    protected static FileTransferMonitor getMonitor(String filename) {
        System.getSecurityManager().checkPermission(new QnextPermission("registerFile"));
        FileTransferMonitor monitor = null;
        filename = filename.replace('\\', '/');
        Object entry =  monitors.get(filename);
        // Anything that is not a monitor, whether the "null" placeholder or a missing entry,
        // yields null.
        if (entry instanceof FileTransferMonitor) {
            monitor = (FileTransferMonitor) entry;
        }
        return(monitor);
    }
}
