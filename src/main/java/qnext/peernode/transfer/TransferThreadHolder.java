package qnext.peernode.transfer;

import com.qnext.utility.LockObject;
import com.qnext.utility.Toolbox;

/**
 * Holds both the file queue and the transfer event queue of a pane, creating them on demand.
 */

public final class TransferThreadHolder {
    private FileQueueThread fileQueue = null;
    /**
     * Each queue has its own lock, so work on one never blocks the other.
     */
    private LockObject queueLock = new LockObject();
    private TransferEventQueue eventQueue = null;
    private LockObject eventQueueLock = new LockObject();
    private FileTransferPanel transferPane;

    protected TransferThreadHolder(FileTransferPanel pane) {
        transferPane = pane;
    }

    protected void stopEventQueue() {
        try {
            eventQueueLock.waitForLock();
            if (eventQueue != null) {
                eventQueue.stopQueue();
                // Cleared after stopping, so the next getEventQueue builds a new one.
                eventQueue = null;
            }
        } finally{
            eventQueueLock.releaseLock();
        }
    }

    protected TransferEventQueue getEventQueue() {
        try {
            eventQueueLock.waitForLock();
            /*
             * Inbound queue will get stopped when current pane closes, but connection
             * may still be open for another pane ultimately generating the need for a
             * new inbound queue.
             */
            if (eventQueue == null) {
                // Created and started under the lock, so concurrent callers share one thread.
                eventQueue = new TransferEventQueue(transferPane, transferPane.getUID());
                eventQueue.start();
            }
            return(eventQueue);
        } finally{
            eventQueueLock.releaseLock();
        }
    }

    protected void stopFileQueue() {
        try {
            queueLock.waitForLock();
            if (fileQueue != null) {
                fileQueue.shutdown();
                // Cleared after shutdown, so the next getFileQueue starts a new thread.
                fileQueue = null;
            }
        } finally{
            queueLock.releaseLock();
        }
    }

    protected FileQueueThread getFileQueue() {
        if (transferPane.getFileHandler() != null) {
            // This is only reported, and a queue is still allocated and returned.
            Toolbox.reportException("File Queue allocation for external file transfer");
        }

        try {
            queueLock.waitForLock();
            if (fileQueue == null) {
                fileQueue = new FileQueueThread(transferPane, transferPane.getUID());
                fileQueue.start();
            }
            return(fileQueue);
        } finally{
            queueLock.releaseLock();
        }
    }
}
