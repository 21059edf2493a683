package qnext.peernode.transfer;

/**
 * A way to deal with various file transfer events
 * and their progress
 */
public interface FileTransferMonitor {
    /**
     * Implementations are passed to sendFile and registerFile and receive each file's FileEvent.
     */
    public void updateEvent(FileEvent event, boolean forceRepaint);
    public boolean confirmReceive(FileEvent event);
    public void prepareSend(FileEvent event);
}
