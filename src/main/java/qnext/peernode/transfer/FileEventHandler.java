package qnext.peernode.transfer;

/**
 * Utility interface used to define callback classes that should be notified
 * about a particular file event.
 */

public interface FileEventHandler {
    /**
     * Called to indicate to any interested registrars that a file event has occurred.
     */
    void onFileEvent(FileEvent fileEvent, boolean added);
}
