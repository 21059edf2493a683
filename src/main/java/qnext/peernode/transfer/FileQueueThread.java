package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import qnext.services.api.BroadcastNode;
import qnext.services.api.ThreadPool;

/**
 * Transfer queue thread that is responsible for performing actual data transfers. It keeps a list of
 * pending file events and hands them to transfer handlers while the pending queue has capacity.
 */

public class FileQueueThread extends Thread {
  private static final long THREAD_POOL_TIMEOUT = 12000;
  private static final int MAX_RETRIES = 20;
  private static final int RETRY_DELAY_MS = 400;
  private TransferQueue pendingQueue, activeQueue;
  private FileEventQueue events;
  private boolean stopped;
  private FileTransferPanel transferPane;
  private int activeCount = 0;
  private boolean wakeRequested = false;

  /**
   * Separate thread pool created for this queue.
   */
  protected ThreadPool threadPool = null;

  private int queueId = 0;

  public FileQueueThread(FileTransferPanel f, int id) {
    super(TransferNode.threadGroup, "File Transfer File Queue: "+id);
    pendingQueue = new TransferQueue(false);
    activeQueue = new TransferQueue(true);
    events = new FileEventQueue();
    stopped = false;
    transferPane = f;
    queueId = id;
    threadPool = f.getPeerMenuAPI().createThreadPool(id, THREAD_POOL_TIMEOUT);
  }

  private void adjustActiveCount(int delta) {
    activeCount += delta;
  }

  private int getActiveCount() {
    return(activeCount);
  }

  /**
   * Starts sending the given event over the node if it is queued here; while the event is
   * still processing, retries after a short delay.
   */
  protected void sendFile(BroadcastNode node, FileEvent event, int processCount) {
    if (events.containsEvent(event)) {
      FileTransferHandler ftHandler;
      ftHandler = new FileTransferHandler(this, queueId);
      node.addListener(ftHandler);
      node.setUserObject(ftHandler);
      ftHandler.attachNode(node);
      ftHandler.currentEvent = event;
      node.setName(Toolbox.replaceAll(transferPane.getPeerMenuAPI().skin.getSkin().findStringTableEntry("status.send.file.thread"), "%1", event.getFilename()));
      adjustActiveCount(1);
      boolean accepted = activeQueue.addTransfer(ftHandler);
      adjustActiveCount(-1);

      if (accepted) {
        ftHandler.startTransfer(event, node);
      }
    }
    else {
      if (event.isProcessing()) {
        event.notifyStateChanged();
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

  protected void processEvents(FileEvent[] fe) {
    int size = fe.length;

    for (int j = 0; j < size; j++) {
      events.addEvent(fe[j]);
      fe[j].setStatus(FileEvent.STATUS_QUEUED);
    }
    wakeUp();
  }

  protected void addEvent(FileEvent fe) {
    events.addFirst(fe);
    wakeUp();
  }

  protected boolean containsEvent(FileEvent fe) {
    return(events.containsEvent(fe));
  }

  protected void handleEvent(FileEvent fe, boolean cancel) {
    if (events.containsEvent(fe)) {
      if (cancel) {
        fe.setStatus(FileEvent.STATUS_FAILED);
      }
      events.removeEvent(fe);
    }
    else {
      if (cancel) {
        pendingQueue.dispatchEvent(fe);
        activeQueue.dispatchEvent(fe);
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
     * Clean up the active transfers first, then the pending ones.
     */
    activeQueue.removeFinished();
    pendingQueue.removeFinished();

    synchronized (this) {
      /*
       * If a transfer is currently being added, pause for a brief moment first.
       */
      if (getActiveCount() > 0) {
        try {
          wait(1200L);
        } catch (Exception e) {}
      }
      while (pendingQueue.hasCapacity() && (!stopped) && (events.pickNext(this, pendingQueue, queueId))) {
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
           if (!wakeRequested) {
             wait();
           }
         } catch (InterruptedException e) {}
         wakeRequested = false;
      }
    }
  }
}
