package qnext.peernode.transfer;

import java.util.ArrayList;

/**
 * Synchronized list of queued file events that the file queue thread picks from.
 */

public class FileEventQueue extends ArrayList {
    /**
     * Add the specified event to the top of the queue.
     */
    protected void addFirst(FileEvent fe) {
        // ArrayList has no locking of its own, so every access locks on this queue.
        synchronized (this) {
            super.add(0, fe);
        }
    }

    /**
     * Adds the specified event to the end of the queue.
     */
    public boolean addEvent(FileEvent fe) {
        synchronized (this) {
            return (super.add(fe));
        }
    }

    /**
     * Removes the specified event from the queue.
     */
    public boolean removeEvent(FileEvent fe) {
        synchronized (this) {
            return (super.remove(fe));
        }
    }

    public boolean containsEvent(FileEvent fe) {
        synchronized (this) {
            return (super.contains(fe));
        }
    }

    /**
     * Creates a handler for the first active receiving event that is queued or reconnecting. The
     * handler is started only after the lock is released. Returns false when the thread is stopped
     * or nothing qualifies.
     */
    protected boolean pickNext(FileQueueThread fqt, TransferQueue queue, int id) {
        FileEvent fe = null;
        FileTransferHandler fth = null;
        synchronized (this) {
            for (int i = 0; i < size(); i++) {
                if (fqt.isStopped()) {
                    return (false);
                }
                fe = (FileEvent) get(i);
                /*
                 * Inactive events are dropped and the scan starts over.
                 */
                if (!fe.isActive()) {
                    removeEvent(fe);
                    // Removal shifts the later elements, so -1 makes the loop increment restart
                    // the scan at index 0.
                    i = -1;
                    continue;
                }

                /*
                 * Only events that receive a file are picked here.
                 */
                if (fe.isSender()) {
                    continue;
                }

                if ( ((fe.getAbsoluteStatus() == FileEvent.STATUS_QUEUED) || (fe.getAbsoluteStatus() == FileEvent.STATUS_RECONNECTING))) {
                    /*
                     * Register the event's own monitor for the receive path before it is started.
                     */
                    if (fe.getAbsoluteStatus() == FileEvent.STATUS_RECONNECTING) {
                        FileMonitorRegistry.register(fe.getReceivePath(), fe.getTransferMonitor());
                        fe.initialize();
                    }
                    fth = new FileTransferHandler(fqt, id);
                    queue.addTransfer(fth);
                    break;
                }
            }
        }
        if (fth != null) {
            fth.start(fe);
            return (true);
        }
        return (false);
    }

    /**
     * Routes plain add through the locked path. Anything that is not a FileEvent throws
     * ClassCastException.
     */
    public boolean add(Object fileEvent) {
        return(addEvent((FileEvent) fileEvent));
    }
}
