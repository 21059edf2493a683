/*
 * Limits how many file transfers run at once. In queued mode, addTransfer blocks its caller in
 * FIFO order until the static count of queued-mode active transfers, shared by all instances, is
 * below TransferSettings.getMaxFiles(). removeFinished drops finished handlers and frees their
 * slots. Non-queued instances add handlers to their active list immediately and never touch the
 * shared count.
 */
package qnext.peernode.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferQueue 
{
	protected static final int WAIT_INTERVAL_MS = 200;
	
	private final List activeTransfers = Collections.synchronizedList(new ArrayList());
	boolean useQueue;
	/**
	 * Shared by every TransferQueue and changed only by queued instances.
	 */
	private static final AtomicInteger sharedActiveCount = new AtomicInteger();
	
	private List waitingTransfers = new ArrayList();
	
	public TransferQueue(boolean useQueue) {
		this.useQueue = useQueue;
	}
	
	protected boolean addTransfer(FileTransferHandler ft) {
		
		if (useQueue) {
			// Waits on this instance with a 200 ms timeout. Each pass rechecks whether the handler
			// has finished and whether it is now first in line.
			synchronized (this) {					
					
				waitingTransfers.add(ft);
				while (true) {
					// A handler that finishes while waiting leaves the queue and returns false
					// without ever becoming active.
					if (ft.isFinished()) {
						waitingTransfers.remove(ft);
						return false;
					}
					if (sharedActiveCount.get() < TransferSettings.getMaxFiles() &&
							ft == waitingTransfers.get(0)) {
						waitingTransfers.remove(0);
						break;
					}
					try {
						wait(WAIT_INTERVAL_MS);
					} catch (InterruptedException ex) {}
					if (waitingTransfers.size() >= 1) {
						// Pruning finished handlers releases shared slots, so the head of the
						// queue can proceed on a later pass.
						removeFinished();
					}
				}
			}
		}		
		
		synchronized(activeTransfers) {
			if (useQueue) {
				sharedActiveCount.incrementAndGet();
			}
			return activeTransfers.add(ft);
		}
	}
	
	protected int getActiveCount() {
		return activeTransfers.size();
	}
	
	protected void failTransfer(FileEvent event) {
		FileTransferHandler handler = null;
		synchronized(activeTransfers) {			
			for (int i = 0; i < activeTransfers.size(); i++) {
				FileTransferHandler handle = (FileTransferHandler)
					activeTransfers.get(i);
				// Matched by identity against each handler's currentEvent. The handler's
				// failTransfer is called after the list lock is released.
				if (event == handle.currentEvent) {
					handler = handle;
					break;	
				}
			}
		}
		
		if (handler != null) {
			handler.failTransfer(event);
		}
	}
	
	protected boolean hasCapacity() {
		return activeTransfers.size() < 3;
	} 
	
	protected void removeFinished() {
		synchronized(activeTransfers) {
			// The scan restarts after each removal because the list has changed, and it stops once
			// a full pass finds nothing finished.
			while (true) {
				
				boolean zap = false;
				for (int i = 0; i < activeTransfers.size(); i++) {
					FileTransferHandler ft = (FileTransferHandler)
						activeTransfers.get(i);
					if (ft.isFinished()) {
						if (useQueue) {
							sharedActiveCount.decrementAndGet();
						}
						activeTransfers.remove(ft);
						zap = true;
						break;
					}
				}
				
				if (!zap) {
					return;
				}
			}
		}
	}
}
