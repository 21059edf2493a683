package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import qnext.services.api.BroadcastNode;
import qnext.services.api.ThreadPool;

/**
 * Transfer queue thread that is responsible for performing actual data transfers. It keeps a list of
 * pending file events and hands them to transfer handlers while the receive queue has capacity.
 */

public class FileQueueThread extends Thread {
  private static final long THREAD_POOL_TIMEOUT = 12000;
  /**
   * A caller starting processCount at 0 gets at most 21 retries, about 8.4 s of 400 ms sleeps.
   */
  private static final int MAX_RETRIES = 20;
  private static final int RETRY_DELAY_MS = 400;
  private TransferQueue receiveQueue, sendQueue;
  private FileEventQueue events;
  private boolean stopped;
  private FileTransferPanel transferPane;
  private int addingCount = 0;
  /**
   * Records a wake-up that arrives while run is not waiting, so it is not lost.
   */
  private boolean wakeRequested = false;

  /**
   * Separate thread pool created for this queue.
   */
  protected ThreadPool threadPool = null;

  private int queueId = 0;

  public FileQueueThread(FileTransferPanel pane, int id) {
    super(TransferNode.threadGroup, "File Transfer File Queue: "+id);
    receiveQueue = new TransferQueue(false);
    sendQueue = new TransferQueue(true);
    events = new FileEventQueue();
    stopped = false;
    transferPane = pane;
    queueId = id;
    threadPool = pane.getPeerMenuAPI().createThreadPool(id, THREAD_POOL_TIMEOUT);
  }

  private void adjustAddingCount(int delta) {
    addingCount += delta;
  }

  private int getAddingCount() {
    return(addingCount);
  }

  /**
   * Starts sending the given event over the node if it is queued here; while the event is
   * still processing, retries after a short delay.
   */
  protected void sendFile(BroadcastNode node, FileEvent event, int processCount) {
    // Only events still held in this queue are sent. Otherwise a still-processing event is stopped
    // and retried after a delay.
    if (events.containsEvent(event)) {
      FileTransferHandler ftHandler;
      ftHandler = new FileTransferHandler(this, queueId);
      node.addListener(ftHandler);
      node.setUserObject(ftHandler);
      ftHandler.attachNode(node);
      ftHandler.currentEvent = event;
      node.setName(Toolbox.replaceAll(transferPane.getPeerMenuAPI().skin.getSkin().findStringTableEntry("status.send.file.thread"), "%1", event.getFilename()));
      // While the count is above zero, processQueues waits up to 1.2 s before picking receive
      // events.
      adjustAddingCount(1);
      boolean accepted = sendQueue.addTransfer(ftHandler);
      adjustAddingCount(-1);

      if (accepted) {
        ftHandler.startTransfer(event, node);
      }
    }
    else {
      if (event.isProcessing()) {
        event.terminateNode();
        if ((processCount <= MAX_RETRIES) && (!node.isAborting())) {
          try {
            Thread.currentThread().sleep(RETRY_DELAY_MS);
          } catch (InterruptedException e) {}
          sendFile(node, event, processCount+1);
        }
      }
    }
  }

  protected boolean isStopped() {
    return(stopped);
  }

  protected FileTransferPanel getTransferPane() {
    return(transferPane);
  }

  private synchronized void wakeUp() {
    wakeRequested = true;
    notifyAll();
  }

  protected void notifyWorker() {
    wakeUp();
  }

  protected void queueEvents(FileEvent[] fe) {
    for (int j = 0; j < fe.length; j++) {
      events.addEvent(fe[j]);
      fe[j].setStatus(FileEvent.STATUS_QUEUED);
    }
    wakeUp();
  }

  /**
   * Goes to the front of the queue, ahead of events added by queueEvents.
   */
  protected void addEvent(FileEvent fe) {
    events.addFirst(fe);
    wakeUp();
  }

  protected boolean containsEvent(FileEvent fe) {
    return(events.containsEvent(fe));
  }

  /**
   * Queued events are removed, and marked failed on cancel. Events already transferring are failed
   * in both transfer queues.
   */
  protected void handleEvent(FileEvent fe, boolean cancel) {
    if (events.containsEvent(fe)) {
      if (cancel) {
        fe.setStatus(FileEvent.STATUS_FAILED);
      }
      events.removeEvent(fe);
    }
    else {
      if (cancel) {
        receiveQueue.failTransfer(fe);
        sendQueue.failTransfer(fe);
      }
    }
    wakeUp();
  }

  protected void shutdown() {
    if (!stopped) {
      stopped = true;
      wakeUp();
    }
  }

  private void processQueues() {
    /*
     * Clean up the sending transfers first, then the receiving ones.
     */
    sendQueue.removeFinished();
    receiveQueue.removeFinished();

    synchronized (this) {
      /*
       * If a transfer is currently being added, pause for a brief moment first.
       */
      if (getAddingCount() > 0) {
        try {
          wait(1200L);
        } catch (Exception e) {}
      }
      // The empty loop keeps picking until the receive queue is full, the thread stops, or nothing
      // qualifies.
      while (receiveQueue.hasCapacity() && (!stopped) && (events.pickNext(this, receiveQueue, queueId))) {
      }
    }
  }

  @Override
  public void run() {
    while (!stopped) {
      processQueues();

      /*
       * And now, we wait for either another file event, notification that the queue size is shrinking,
       * or abort.
       */
      synchronized (this) {
         try {
           // Waits only when no wake-up arrived during processQueues. The flag is cleared after
           // either path.
           if (!wakeRequested) {
             wait();
           }
         } catch (InterruptedException e) {}
         wakeRequested = false;
      }
    }
  }
}
