package qnext.peernode.transfer;

import com.qnext.skin.InstanceQuery;
import com.qnext.utility.FileTools;
import com.qnext.utility.QnextPermission;
import com.qnext.utility.Toolbox;

import java.io.File;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * This class should be used by any java code
 * wanting to use the file transfer option. This is a
 * security checked API
 */
public final class FileTransferAPI extends PeerNodeAPI {
    //constants for adding a file
    public static final int QUERY_REPLACE = 0;
    /**
     * These values are the overwritePolicy argument of sendFile. They are passed unchanged to
     * FileTransferPanel.addFile.
     */
    public static final int AUTO_REPLACE = 1;
    public static final int AUTO_RENAME = 2;

    //manages subscribers to file events
    private SubscriberRegistry subscribers = new SubscriberRegistry();

    /**
     * Every public method repeats this permission check, so a caller holding an instance still
     * needs the permission for each call. The constructor throws before returning if the check
     * fails.
     */
    public FileTransferAPI(PeerNodeMenu menu) {
        super(menu);
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));

    }

    /**
     *
     * @param nodeId NodeId of peer
     * @param filename Name of file
     * @param fullPath Path of this file to be transferred
     * @param targetPath The destination path of file transfer
     * @param monitor The file monitor object
     * @param autoAccept if true, will accept file dialog automatically
     * @param overwritePolicy What to do when receiver has existing file of same name.
     * @return True if file was queued to be sent
     */

    public boolean sendFile(final int nodeId, final String filename, final String fullPath, final String targetPath, final FileTransferMonitor monitor, final boolean autoAccept, final int overwritePolicy) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        // This is a one-element array so the anonymous Runnable can set the result. It starts as
        // FALSE, so a peer that is not a Qnext client, or a null panel, makes the method return
        // false.
        final Boolean[] result = new Boolean[]{Boolean.FALSE};
        // The result is read right after this call returns, so the work in run() must be finished
        // by then.
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                PeerNodeWrapper node = ((TransferNode) parent).getPeerMenuAPI().getNode(nodeId);
                // Only Qnext clients can be sent to here, while the lookup methods below also
                // accept external nodes.
                if (node.isQnextClient()) {
                    String path = fullPath;
                    // Only one trailing "/" is removed: "/a/b/" becomes "/a/b", but "/a//" becomes
                    // "/a/". Backslashes are left as they are.
                    if (path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    }
                    
                    String destPath = targetPath;
                    
                    if (targetPath.endsWith("/"))
                		destPath = targetPath.substring(0, targetPath.length()-1);
                    
                    // The panel may be null, and then nothing is queued and false is returned.
                    FileTransferPanel panel = ((TransferNode)parent).processFileTransfer(node, false);
                    if (panel != null) {
                        result[0] = panel.addFile(filename, path, destPath, autoAccept, overwritePolicy, monitor);
                    }
                    
                }
            }
        });
        return result[0];
    }

    /**
     * Adds an incoming file invitation from an external node.
     * @param peerNode
     * @param invitation
     */
    public void addIncomingExternalFile(final PeerNodeWrapper peerNode, final ExternalFileInvitation invitation) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("addIncomingExternalFile"));
        // This returns at once; the invitation is added later on the Toolbox thread. It is guarded
        // by its own permission name, not "fileTransferAPI".
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                ((TransferNode)parent).addIncomingExternalFile(peerNode, invitation);
            }
        });
    }

    /**
     * Removes an incoming file invitation from an external node.
     * @param peerNode
     * @param invitation
     */
    public void cancelIncomingExternalFile(final PeerNodeWrapper peerNode, final ExternalFileInvitation invitation) {
        SecurityManager manager = System.getSecurityManager();
        // This also has its own permission name and runs asynchronously, like
        // addIncomingExternalFile.
        manager.checkPermission(new QnextPermission("cancelIncomingExternalFile"));
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                ((TransferNode)parent).removeIncomingExternalFile(peerNode, invitation);
            }
        });
    }

    /**
     * Search for a file event object based on the filename
     * and if file was received or sent
     * @param nodeid nodeid of peer
     * @param filename
     * @param fullPath
     * @param received If true get a received file, otherwise look for a sent file.
     */
    public FileEvent findEvent(final int nodeid, final String filename, final String fullPath, final boolean received) {
        SecurityManager manager = System.getSecurityManager();

        manager.checkPermission(new QnextPermission("fileTransferAPI"));

        

        // Stays null when the peer is neither a Qnext client nor an external node, or when no
        // panel is returned.
        final FileEvent[] events = new FileEvent[1];
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                PeerNodeWrapper peer = ((TransferNode) parent).getPeerMenuAPI().getNode(nodeid);
                if (peer.isQnextClient() || peer.isExternalNode()) {
                    FileTransferPanel panel =  ((TransferNode) parent).processFileTransfer(peer, false);

                    if (panel != null) {
                        // The flag is inverted: the panel's last argument is the negation of
                        // received, so received=true passes false.
                        events[0] =  panel.findEvent(filename, fullPath, !received);
                    }
                }
            }
        });

        return events[0];

    }

    /**
     * Get an event by path and then if received (or sent)
     * @param nodeid
     * @param fullPath
     * @param received
     */
    public FileEvent findAbsoluteEvent(final int nodeid, final String fullPath, final boolean received)  {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        final FileEvent[] events = new FileEvent[1];
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                PeerNodeWrapper peer = ((TransferNode) parent).getPeerMenuAPI().getNode(nodeid);
                if (peer.isQnextClient() || peer.isExternalNode()) {
                    FileTransferPanel panel =  ((TransferNode) parent).processFileTransfer(peer, false);

                    if (panel != null) {
                        // Same inversion as findEvent: received=true passes false to the panel.
                        events[0] =  panel.findEventByPath(fullPath,  !received);
                    }

                }
            }
        });

        return events[0];
    }

    /**
     * Get an array of all file events.
     * @param nodeid
     */
    public FileEvent[] getEvents(final int nodeid) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        // Starts as a zero-length array, so an unsupported peer or a missing panel gives an empty
        // array instead of null.
        final FileEvent[][] events = new FileEvent[1][0];
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                PeerNodeWrapper peer = ((TransferNode) parent).getPeerMenuAPI().getNode(nodeid);
                if (peer.isQnextClient() || peer.isExternalNode()) {
                    FileTransferPanel panel =  ((TransferNode) parent).processFileTransfer(peer, false);

                    if (panel != null) {
                        events[0] =  panel.getAllEvents();
                    }

                }
            }
        });

        return events[0];
    }

    /**
     * For sending a file, with no GUI, need to register the file with
     * a listener that will get various events associated with that file sending attempt.
     * @param fullpath
     * @param monitor
     */

    public void registerFile(String fullpath, FileTransferMonitor monitor) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        // The monitor is held by FileMonitorRegistry under the path string and not by this
        // instance. unregisterFile and hasRegisteredFile must use the same string.
        FileMonitorRegistry.register(fullpath, monitor);
    }

    public void unregisterFile(String fullpath) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        FileMonitorRegistry.unregister(fullpath);
    }

    public boolean hasRegisteredFile(String fullpath) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        return FileMonitorRegistry.isRegistered(fullpath);
    }


    /**
     * Add a virtual directory mapping for the peer.
     * @param nodeid
     * @param virtualName
     * @param realPath
     */
    public void addVirtual(final int nodeid, final String virtualName, final String realPath) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                PeerNodeWrapper peer = ((TransferNode) parent).getPeerMenuAPI().getNode(nodeid);
                // Virtual mappings are kept in each panel's path normalizer, so they apply only to
                // this peer. External nodes are skipped.
                if (peer.isQnextClient() ) {
                    FileTransferPanel panel =  ((TransferNode) parent).processFileTransfer(peer, false);

                    if (panel != null) {
                        panel.getPathNormalizer().addReplacement(virtualName, realPath);
                    }

                }
            }
        });
    }

    /**
     * Removes a virtual directory mapping
     * @param nodeid
     * @param virtualName
     */
    public void removeVirtual(final int nodeid, final String virtualName) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                PeerNodeWrapper peer = ((TransferNode) parent).getPeerMenuAPI().getNode(nodeid);
                if (peer.isQnextClient() ) {
                    FileTransferPanel panel =  ((TransferNode) parent).processFileTransfer(peer, false);

                    if (panel != null) {
                        panel.getPathNormalizer().removeReplacement(virtualName);
                    }


                }
            }
        });
    }

    /**
     * Return a real path for a virtual dir key.
     * @param nodeid
     * @param virtualName
     */
    public String getVirtual(final int nodeid, final String virtualName) {

        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));

        
        final String[] value = new String[1];
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                PeerNodeWrapper peer = ((TransferNode) parent).getPeerMenuAPI().getNode(nodeid);
               if (peer.isQnextClient() ) {
                    FileTransferPanel panel =  ((TransferNode) parent).processFileTransfer(peer, false);

                    if (panel != null) {
                        // Returns null when the peer is not a Qnext client or no panel is
                        // returned.
                        value[0] = panel.getPathNormalizer().getReplacement(virtualName);
                    }


                }
            }
        });

        return value[0];
    }

    /**
     * Returns a new multi file collector that would
     * require adding one or many files and then sending to a target peer node.
     * @param nodeid
     * @return FileRegisterSend
     */
    public FileRegisterSend getMultiFileCollector(final int nodeid) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        final FileRegisterSend[] collector = new FileRegisterSend[1];
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                PeerNodeWrapper peer = ((TransferNode) parent).getPeerMenuAPI().getNode(nodeid);
                // Unlike the other methods, this accepts any peer type and does not check the
                // panel for null before building the collector.
                FileTransferPanel panel =  ((TransferNode) parent).processFileTransfer(peer, false);

                collector[0] = new FileRegisterSend(panel);
            }
        });

        return collector[0];
    }

    /**
     * Create a subscriber to determine what file types and/or name
     * you are interested.
     *
     * @param nodeid
     * @param template Conditions which select the file events of interest
     * @param directory Directory used by the subscriber
     * @return FileEventSubscriber
     *
     */

    public FileEventSubscriber addSubscriber(final int nodeid, final InstanceQuery template, final String directory) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));

        final FileEventSubscriber[] subscriber = new FileEventSubscriber[1];

        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
               PeerNodeWrapper peer = ((TransferNode) parent).getPeerMenuAPI().getNode(nodeid);
                if (peer.isQnextClient() || peer.isExternalNode()) {
                    FileTransferPanel panel =  ((TransferNode) parent).processFileTransfer(peer, false);


                    if (panel != null) {
                        // The registry belongs to this API instance, so a subscriber can only be
                        // removed through the same instance.
                        subscriber[0] = subscribers.subscribe(panel, template, directory);
                    }
                }
            }
        });
        
        return subscriber[0];
    }

    /**
     * Remove a subscriber from handling
     * @param subscriber
     */
    public void removeSubscriber(FileEventSubscriber subscriber) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        // This runs on the calling thread, while subscribe runs inside invokeAndWait.
        subscribers.unsubscribe(subscriber);
    }


    /**
     * Allow user to view file and ask for permission locally to do so!
     * @param file
     */
    public void confirmView(final File file) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
		PeerMenuAPI api = ((TransferNode) parent).getPeerMenuAPI();
        // The dialog is owned by skin frame 0 and is given the absolute path of the file.
        new ConfirmViewCallback(api, api.skin.getFrame(0), file.getAbsolutePath()).showOrClose();
    }

    /**
     * Dispatches an operation named by the first argument.
     * @param args
     */
    public Object perform(Object args[]) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        // Expected layout: args[0] is the operation name, args[1] an Integer node id, args[2] an
        // InstanceQuery and args[3] a String directory. Any other name returns null; wrong types
        // throw ClassCastException.
        if (((String) args[0]).equals("addSubscriber")) {
            return addSubscriber(((Integer) args[1]).intValue(), (InstanceQuery) args[2], (String) args[3]);
        }
        return null;
    }

    public File getAutoRenameFile(File origFile) {
        SecurityManager manager = System.getSecurityManager();
        manager.checkPermission(new QnextPermission("fileTransferAPI"));
        String ext = FileTools.getExtension(origFile);
        // A null extension means no dot is added or stripped.
        String extWithDot = (ext == null)? "" : "." + ext;

        String name = origFile.getAbsolutePath();
        // Removes ".ext" from the end: "/tmp/a.txt" gives "/tmp/a", and "/tmp/a" stays unchanged.
        name = name.substring(0, name.length() - extWithDot.length());

        // Numbering starts at 2, so "/tmp/a.txt" first tries "/tmp/a(2).txt", then
        // "/tmp/a(3).txt". The loop ends only when a name that does not exist is found.
        int index = 2;
        while (true) {
            File file = new File(name + "(" + index + ")" + extWithDot);
            if (!file.exists()) {
                return file;
            }

            index += 1;
        }
    }
}
