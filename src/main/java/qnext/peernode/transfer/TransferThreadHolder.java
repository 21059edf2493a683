package qnext.peernode.transfer;

import com.qnext.utility.LockObject;
import com.qnext.utility.Toolbox;

/**
 * Holds both the file queue and the transfer event queue of a pane, creating them on demand.
 */

public final class TransferThreadHolder {
    private FileQueueThread fileQueue = null;
    private LockObject queueLock = new LockObject();
    private TransferEventQueue fileThread = null;
    private LockObject threadLock = new LockObject();
    private FileTransferPanel transferPane;

    protected TransferThreadHolder(FileTransferPanel pane) {
        transferPane = pane;
    }

    protected void stopFileThread() {
        try {
            threadLock.waitForLock();
            if (fileThread != null) {
                fileThread.stopQueue();
                fileThread = null;
            }
        } finally{
            threadLock.releaseLock();
        }
    }

    protected TransferEventQueue getFileThread() {
        try {
            threadLock.waitForLock();
            /*
             * Inbound queue will get stopped when current pane closes, but connection
             * may still be open for another pane ultimately generating the need for a
             * new inbound queue.
             */
            if (fileThread == null) {
                fileThread = new TransferEventQueue(transferPane, transferPane.getUID());
                fileThread.start();
            }
            return(fileThread);
        } finally{
            threadLock.releaseLock();
        }
    }

    protected void stopFileQueue() {
        try {
            queueLock.waitForLock();
            if (fileQueue != null) {
                fileQueue.shutdown();
                fileQueue = null;
            }
        } finally{
            queueLock.releaseLock();
        }
    }

    protected FileQueueThread getFileQueue() {
        if (transferPane.getFileHandler() != null) {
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
