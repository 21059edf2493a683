package qnext.peernode.transfer;

import com.qnext.skin.Skin;
import com.qnext.utility.Toolbox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.Icon;

import qnext.services.api.ExternalFileInvitation;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Provides a data container to hold and represent the status of a single
 * send or receive file event. Also used as a source for activity that comes
 * from notifications of the event.
 */
public final class FileEvent implements Comparable, Cloneable 
	{
	public final static int STATUS_NONE = 0;
	public final static int STATUS_SEND_REQUEST = 1;
	public final static int STATUS_RECEIEVE_REQUEST = 2;
	public final static int STATUS_DECLINED = 3;
	public final static int STATUS_SENDING = 4;
	public final static int STATUS_RECEIVING = 5;
	public final static int STATUS_QUEUED = 6;
	public final static int STATUS_CONNECTING = 7;
	public final static int STATUS_FAILED = 10;
	public final static int STATUS_COMPLETE = 11;
	public final static int STATUS_PAUSED = 12;
	public final static int STATUS_NEGOTIATING = 13;
	public final static int STATUS_RECONNECTING = 14;
	
	public final static int FAIL_GENERIC = 0;
	public final static int FAIL_FILE = 1;
	public final static int FAIL_CONNECT = 2;
	public final static int FAIL_CANCEL = 3;
	public final static int FAIL_SECURITY = 4;
	public final static int FAIL_LOST_CONNECT = 5;
	public final static int FAIL_LOCAL_DECLINE = 6;
	public final static int FAIL_LOCAL_CANCEL = 7;
	public final static int FAIL_AUTOACCEPT_SKIP = 8;
	
	private String filePath = "";
	private String sendPath = "";
	private String destinationPath = null;
	private String receivePath = null;
	private long size = 0;
	private int status = STATUS_NONE;
	private int reason = FAIL_GENERIC;
	
	private long bytesProcessed = 0;
	private long bytesExisting = 0;
	private boolean sender = false;
	
	private int percent = 0;
	private int bps = 0;
	
	private FileTransferPanel manager = null;
	private javax.swing.Icon icon = null;
	private long startTime = 0;
	private int replacePolicy = 0;
	private java.util.List listeners = null;
	private boolean localPause = false;
	private boolean remotePause = false;
	private FileTransferHandler stateHandler = null;
	
	
	// Time accounting fields to allow for paused time to not be counted for
	// estimated transfer rates.
	private long pauseStartTime = 0;
	private long accumulatedPauseTime = 0;

	// Flag to hold the 'ready' status for sharing across threads.
	private boolean ready = false;
	
	private final static int SPEED_SAMPLE_MS = 6000;
	private long transferSpeed = 0;
	private long sampleStartTime = 0;
	private long lastPauseTime = 0;
	private long sampleStartBytes = 0;
	private FileTransferMonitor transferMonitor = null;
	
	// Indicates whether the receive file was opened.
	private boolean receiveFileOpened = false;
	private String sortKey = "";
	
	// If not null, this file event is a child of the parent.
	private FileEvent parent = null;
	
	// If not null, this file is a resource that is associated with an external
	// or offline invitation.
	private ExternalFileInvitation externalInvitation = null;
	
	private String saveAsName = null;
	private String displayFilename = null;
	
	private long timeRemaining = 0;
	private int timeCode = 0;
	
	private String receivePathOverride = null;
	
	// Hashtable that can hold arbitrary properties.
	private Hashtable properties = new Hashtable();

	/**
	 * Constructs a new file send or receive event.
	 *
	 * @param manager the managing panel of the event.
	 * @param filePath path or general reference to the file.
	 * @param sendPath physical path to the file.
	 * @param destPath target path for reception of the file.
	 * @param size total size of the file.
	 * @param status current status of the event.
	 * @param sender true if the event is a send operation.
	 * @param replacePolicy policy for replacement, if necessary.
	 * @param monitor listener to register, may be null.
	 */
	protected FileEvent(FileTransferPanel manager, 
			String filePath, 
			String sendPath, 
			String destPath,
			long size, 
			int status, 
			boolean sender, 
			int replacePolicy,
			FileTransferMonitor monitor)
		{
		this.manager = manager;
		// Backslashes become forward slashes so paths compare and sort the same whatever separator
		// the caller used.
		this.filePath = (filePath == null ? null : filePath.replace('\\', '/'));
		this.sendPath = (sendPath == null ? null : sendPath.replace('\\', '/'));
		this.destinationPath =  (destPath == null ? null : destPath.replace('\\', '/'));
		// filePath must not be null: the next line dereferences it, and the assert only runs when
		// assertions are enabled.
		assert this.filePath != null;
		// The lower-cased path is the sort key, so ordering ignores case; it is fixed here and
		// does not follow later path changes.
		this.sortKey = this.filePath.toLowerCase();
		this.size = size;
		this.status = status;
		this.sender = sender;
		this.replacePolicy = replacePolicy;
		
		// Receivers build their local target path from the selected peer.
		this.receivePath = (sender ? null : 
			manager.buildDestinationPath(this, manager.getSelectedPeer()));
			
		// A null monitor is not registered, but the listener list is still created.
		addListener(monitor);
		}
		
	/**
	 * Attaches an external file invitation to the event.
	 */
	protected void setExternalFileInvitation(ExternalFileInvitation invitation)
		{ this.externalInvitation = invitation; }
		
	/**
	 * Returns the external file invitation or null.
	 */
	public ExternalFileInvitation getExternalFileInvitation()
		{ return externalInvitation; }
		
	/**
	 * Returns the owning event if this is a sub-event.
	 */
	public FileEvent getOwner()
		{ return parent; }
	
	/**
	 * Creates a new event that is a child of the parent. Useful as a way to
	 * propogate useful information from a lower level (such as the progress
	 * thread) to a higher level thread that will deal with events as a whole.
	 */
	protected FileEvent createChildEvent()
		{
		try
			{
			// Object.clone gives a shallow copy, so the child shares the listener list, properties
			// table and state handler with this event. The number fields are copied, so the child
			// holds the values as they were at this moment.
			FileEvent child = (FileEvent)clone();
			child.parent = this;
			return child;
			}
		catch (CloneNotSupportedException ex)
			{
			// This class implements Cloneable, so clone does not throw here and this branch is not
			// reached.
			return null;
			}
		}
	
	/**
	 * Allows access to a general hashtable which can be used for any purpose.
	 */
	public void setProperty(String key, String value)
		{ properties.put(key, value); }
		
	/**
	 * Allows access to a general property key.
	 */
	public String getProperty(String key)
		{ return (String)properties.get(key); }
	
	/**
	 * Returns the sort key or file name that will be use during
	 * sorting operations.
	 */
	protected String getSortKey()
		{ return sortKey; }
		
	/**
	 * Compares a object to this event by using file name.
	 */
	public int compareTo(Object o)
		{ 
		// Throws ClassCastException for anything but a FileEvent. Distinct events whose paths
		// differ only in case compare as 0.
		FileEvent event = (FileEvent)o;
		return sortKey.compareTo(event.sortKey);
		}
		
	/**
	 * Updates the file size of the event before a transfer begins.
	 */
	public void setSize(long size)
		{ this.size = size; }
		
	/**
	 * Sets up the save as name for the event.
	 */
	public void setSaveAsName(String name)
		{ 
		saveAsName = name; 
		// name must not be null. Only the last path component is shown, e.g. "a/b/c.txt" shows as
		// "c.txt".
		displayFilename = new File(name).getName();
		}
		
	/**
	 * Returns the save as name associated with this event, which may
	 * be, and usually is, null.
	 */
	public String getSaveAsName()
		{ return saveAsName; }
	
	/**
	 * Initializes the event's fields in case it is being re-used from
	 * a previous operation.
	 */
	public void initialize()
		{
		bytesProcessed = 0;
		bytesExisting = 0;
		transferSpeed = 0;
		percent = 0;
		bps = 0;
		startTime = 0;
		localPause = false;
		remotePause = false;
		timeRemaining = 0;
		// Clearing the state handler also resets the pause timers. Status and fail reason are left
		// as they are.
		setStateHandler(null);
		}
		
	/**
	 * Returns the invitation's name for external files, otherwise the
	 * file path.
	 */
	public String getDisplayName()
		{ 
		if (externalInvitation != null)
			return externalInvitation.getName();
			
		return filePath; 
		}
	
	/**
	 * Returns the display file name for the event.
	 */
	public String getDisplayFilename()
		{ return  (displayFilename != null ? displayFilename : filePath); }
		
	/**
	 * Returns the file path for the event.
	 */
	public String getFilename()
		{ return filePath; }
		
	/**
	 * Returns the physical file path of the file.
	 */
	public String getSendPath()
		{ return sendPath; }
	
	/**
	 * Returns the destination path of the file.
	 */
	public String getDestinationPath()
		{ return destinationPath; }
		
	/**
	 * Returns the receive path of the file.
	 */
	public String getReceivePath()
		{ return receivePath; }

	/**
	 * Returns the current percent complete of the event.
	 */
	public int getPercent()
		{ return percent; }
	
	/**
	 * Returns the current UID of the event.
	 * @return the unique identifier for this event.
	 */
	public int getUID()
		{ return manager.getUID(); }
	
	/**
	 * Returns the current bytes per second of the event.
	 */
	public int getBPS()
		{ return bps; }
		
	/**
	 * Returns the remaining transfer time in seconds.
	 */
	public long getTimeRemaining()
		{ return timeRemaining; }
		
	/**
	 * Returns an integer that can be used to represent the remaining
	 * time in seconds, minutes, hours, or days.
	 */
	public int getTimeCode()
		{ return timeCode; }
		
	/**
	 * Returns the total size in bytes of the file.
	 */
	public long getSize()
		{ return size; }
	
	/**
	 * Returns the file icon for the event.
	 */
	public Icon getIcon()
		{
		// The icon is fetched once and cached. Senders use the send path and receivers the receive
		// path. setStatus replaces it when a receive completes.
		if (icon == null)
			icon = manager.getPeerMenuAPI().getIconAPI().
					getFileIcon((sender ? sendPath : receivePath), true, false);
					
		return icon;
		}
	
	/**
	 * Returns the sender flag.
	 */
	public boolean isSender()
		{ return sender; }
		
	/**
	 * Cancels the progress and removes the event from the queue.
	 */
	public void cancel()
		{
		// Events that are already inactive are ignored. A child removes its parent, because the
		// parent is the event the manager holds.
		if (isActive())
			manager.removeEvent(
					parent == null ? this : parent, false);
		}
		
	/**
	 * Tells the state handler, if any, to terminate.
	 */
	protected void terminateNode()
		{
		if (stateHandler != null)
			stateHandler.terminateNode();
		}
	
	/**
	 * Associates a transfer monitor with the event.
	 */
	protected void setTransferMonitor(FileTransferMonitor monitor)
		{ transferMonitor = monitor; }
		
	/**
	 * Returns the transfer monitor associated with this event, or
	 * null if not set.
	 */
	protected FileTransferMonitor getTransferMonitor()
		{ return transferMonitor; }
		
	/**
	 * Forces a notification to all listeners that the send will be
	 * started soon.
	 */
	protected void notifyPrepareSend()
		{
		if (listeners != null)
			{
			// All listeners receive the same snapshot child rather than the live event.
			FileEvent child = createChildEvent();
			Object[] list = listeners.toArray();
			
			for (int i = 0; i < list.length; i++)
				((FileTransferMonitor)list[i]).prepareSend(child);
			}
		}
		
	/**
	 * Forces a notification of a given event to all listeners that may be
	 * interested, from a single status update to the complete removal of
	 * an event from a queue.
	 */
	private void notifyUpdateEvent(FileEvent event, boolean forceRepaint)
		{
		Skin.validateThread();
		
		if (listeners != null)
			{
			// Listeners are copied to an array first, so a listener can add or remove listeners
			// during the loop without a ConcurrentModificationException.
			Object[] list = listeners.toArray();
			
			for (int i = 0; i < list.length; i++)
				((FileTransferMonitor)list[i]).updateEvent(event, forceRepaint);
			}
		}
		
	/**
	 * Forces a notification of the current state of the event to all
	 * listeners that may be interested. Since some or all of the listeners
	 * may operate in the UI thread, this notification will be safely queued
	 * to avoid threading problems.
	 */
	protected void queueUpdateEvent(final boolean forceRepaint)
		{
		// The snapshot is taken now on the calling thread, so listeners see the values from the
		// time of the call, not from the time the runnable runs.
		final FileEvent child = createChildEvent();
		Toolbox.invokeLater(new Runnable()
			{
			public void run()
				{ notifyUpdateEvent(child, forceRepaint); }
			});
		}
		
	/**
	 * Queues a refresh of the event and its data for a short
	 * time later.
	 */
	protected void queueChangeNotification()
		{
		final FileEvent child = createChildEvent();
		Toolbox.invokeLater(new Runnable()
			{
			public void run()
				{
				// The manager refreshes the live event, while listeners get the snapshot.
				manager.refreshEvent(FileEvent.this);
				FileEvent.this.notifyUpdateEvent(child, false);
				}
			});
		}
	
	/**
	 * Sets the number of bytes that already exist.
	 */
	protected void setBytesExisting(long bytesExisting)
		{ this.bytesExisting = bytesExisting; }
	
	/**
	 * Notifies the event that the transfer has been started.
	 *
	 * @param startTime the time at which the transfer was started.
	 */
	protected void setStartTime(long startTime)
		{ this.startTime = startTime; }
	
	/**
	 * Starts the pause timer. Calls to this method will have no effect
	 * if the event's timer has already been started.
	 */
	protected void startPauseTimer()
		{
		// A pauseStartTime of 0 means no pause is being timed, so repeated starts keep the first
		// start time. Only a sender reports pause state to the handler.
		if (pauseStartTime == 0)
			{
			pauseStartTime = System.currentTimeMillis();
			
			if (isSender() && stateHandler != null)
				stateHandler.sendPauseState(true);
			}
		}
		
	/**
	 * Stops the pause timer. Calls to this method will have no
	 * effect if the timer is not running.
	 */
	protected void stopPauseTimer()
		{
		if (pauseStartTime != 0)
			{
			// Each finished pause adds its length to the total, e.g. paused at 10,000 ms and
			// resumed at 13,000 ms adds 3,000 ms.
			accumulatedPauseTime += (System.currentTimeMillis() - pauseStartTime);
			pauseStartTime = 0;
			
			if (isSender() && stateHandler != null)
				stateHandler.sendPauseState(false);
			}
		}
		
	/**
	 * Calculates and returns the current pause duration.
	 */
	private long getPauseDuration()
		{
		if (pauseStartTime != 0)
			return (System.currentTimeMillis() - pauseStartTime);
			
		return 0;
		}
	
	/**
	 * Returns the receive path override if set, otherwise the receive path.
	 */
	protected String getEffectiveReceivePath()
		{ return (receivePathOverride != null ? receivePathOverride : receivePath); }
		
	/**
	 * Sets the receive path to a different value than the default.
	 *
	 * @param receivePathOverride target receive path.
	 * @param receiveFileOpened the receive file opened flag.
	 */
	protected void setReceivePathOverride(String receivePathOverride, 
			boolean receiveFileOpened)
		{
		this.receiveFileOpened = receiveFileOpened;
		this.receivePathOverride = receivePathOverride;
		}
		
	/**
	 * Returns a flag that indicates whether a receive file was opened or
	 * not.
	 */
	public boolean getReceiveFileOpened()
		{ return receiveFileOpened; }
	
	/**
	 * Returns the bytes processed during the transfer.
	 */
	public long getBytesProcessed()
		{ return bytesProcessed; }
		
	/**
	 * Returns the bytes that already existed before the transfer.
	 */
	public long getBytesExisting()
		{ return bytesExisting; }
	
	/**
	 * Sets the current bytes processed indicator and calculates the
	 * percent complete of the operation and its processed bytes per
	 * second.
	 */
	public void setProcessed(long bytesProcessed)
		{
		this.bytesProcessed = bytesProcessed;
		
		int tmpPercent = 0;
		int tmpBps = 0;
		
		// Calculate the file percentage complete based on processed values.
		if (bytesProcessed != 0 && size != 0)
			tmpPercent = (int)((double)bytesProcessed / size * 100.0);
		
		// Calculate the bytes per second.
		double seconds;
		// Includes a pause that is still running, so the value keeps changing while paused.
		long pauseTime = accumulatedPauseTime + getPauseDuration();
		
		// If the accounted time changed since the sample started, restart
		// the speed sample.
		if (lastPauseTime != pauseTime)
			sampleStartTime = 0;
	
		if (sampleStartTime > 0)
			{
			long sampleDuration = System.currentTimeMillis() - sampleStartTime;
			// A sample must last more than 6,000 ms, e.g. 1,300,000 bytes over 6,500 ms gives
			// 200,000 bytes per second. That speed is kept until the next sample replaces it or
			// initialize clears it.
			if (sampleDuration > SPEED_SAMPLE_MS)
				{
				transferSpeed = ((bytesProcessed - sampleStartBytes) * 1000) / sampleDuration;
				sampleStartTime = 0;
				}
			}
	
		if (sampleStartTime == 0)
			{
			sampleStartTime = System.currentTimeMillis();
			lastPauseTime = pauseTime;
			sampleStartBytes = bytesProcessed;
			}
		
		// Elapsed time excludes paused time.
		seconds = (System.currentTimeMillis() - startTime - pauseTime)  / 1000.0;
		long elapsedMs = (long)(seconds * 1000.0);
		
		// If we've established a transfer speed over a sample of more than
		// 6 seconds, use that; otherwise fall back to the overall average.
		if (transferSpeed > 0)
			tmpBps = (int)transferSpeed;
		else
			{
			// Bytes that existed before this transfer are left out, so a resumed file does not
			// inflate the rate. No rate is given in the first half second.
			long processed = bytesProcessed - bytesExisting;
			if (processed > 0)
				{
				if (seconds > 0.5)
					tmpBps = (int)(processed / seconds);
				}
			}
		
		// Listeners are only notified when the shown percent or rate changes. A change in time
		// remaining alone does not notify them.
		boolean processUpdate = (tmpPercent != percent || tmpBps != bps);
		
		// Place the data into the master variables after it is set up
		// to reflect the current transfer status.
		percent = tmpPercent;
		bps = tmpBps;
		// Time remaining is in seconds, e.g. 1,000,000 bytes left at 200,000 bytes per second
		// gives 5. It is 0 while no rate is known.
		timeRemaining = (bps == 0 ? 0 : (getSize() - bytesProcessed) / bps);
		// Code 4 is used for the first 4,000 ms of unpaused time. After that Toolbox picks the
		// code, given the previous one.
		timeCode = (elapsedMs < 4000 ? 4 : Toolbox.timeToDisplay(timeRemaining, timeCode));
							
		if (processUpdate)
			queueChangeNotification();
		}
			
	/**
	 * Returns true if the transfer is in an active state.
	 */
	public boolean isActive()
		{
		// Every status except complete, failed and declined counts as active, including none,
		// queued and paused.
		return (status != STATUS_COMPLETE && status != STATUS_FAILED
				&& status != STATUS_DECLINED);
		}
	
	/**
	 * Allows for a flag to indicate the readiness of the object for sharing
	 * across threads.
	 */
	protected void setReady(boolean ready)
		{ this.ready = ready; }
		
	/**
	 * Returns the flag to indicate whether the object is ready for use
	 * in a thread.
	 */
	protected boolean isReady()
		{ return ready; }
	
	/**
	 * Sets the reason the transfer failed if it does. Setting only takes
	 * place once per event.
	 */
	public void setReason(int reason)
		{ if (this.reason == FAIL_GENERIC) this.reason = reason; }
		
	/**
	 * Returns the reason the transfer failed if it does.
	 */
	public int getReason()
		{
		// Other statuses report FAIL_GENERIC. setReason keeps the first non-generic reason, so
		// later reasons are ignored.
		if (status != STATUS_FAILED) return FAIL_GENERIC;
		return reason;
		}
	
	/**
	 * Sets the status of the event.
	 */
	public void setStatus(int status)
		{
		// Updates are ignored once the event is inactive, so complete, failed and declined are
		// final. They are also ignored until setReady(true) is called.
		synchronized (this)
			{
			// Only adjust the status if the event is active and ready
			// to do so.
			if (isActive() && isReady())
				{
				// These counters hold the change in the manager's stats: -1 for the bucket being
				// left and +1 for the bucket being entered. For example, SENDING to COMPLETE gives
				// processing -1 and inactive +1. SENDING to RECEIVING cancels out, so addStats is
				// not called.
				int adjInactive = 0;
				int adjActive = 0;
				int adjProcessing = 0;
				
				int inactive = 0;
				int active = 0;
				int processing = 0;
				
				if (isProcessing())
					adjProcessing = -1;
				else
					adjActive = -1;
				
				this.status = status;
				
				if (isActive())
					{
					if (isProcessing())
						processing = 1;
					else
						active = 1;
					}
				else
					inactive = 1;
					
				inactive = inactive + adjInactive;
				active = active + adjActive;
				processing = processing + adjProcessing;
				
				if ((inactive != 0 || active != 0 || processing != 0))
					manager.addStats(0, inactive, active, processing);
				
				// This runs once per event, because an inactive event never enters this block
				// again.
				if (!isActive())
					{
					if (isSender())
						manager.getSendScheduler().onSendComplete(this);
					else
						manager.getSendScheduler().onReceiveComplete(this);
					}
				
				// If the event is completed and this is a file receive event,
				// update the size and icon from the saved file.
				if (status == STATUS_COMPLETE & !isSender())
					{
					PeerNodeWrapper peer = manager.getSelectedPeer();
					if (peer != null)
						{
						String saveName = manager.getSaveName(this, peer);
						// External invitations keep their declared size. Other receives take the
						// size of the saved file.
						if (externalInvitation == null)
							size = new java.io.File(saveName).length();
						icon = manager.getPeerMenuAPI().getIconAPI().getFileIcon(saveName, true, false);
						}
					}
				}
			}

		// A notification is queued even when the status change was ignored.
		queueChangeNotification();
		}
		
	/**
	 * Returns true if the event is actively processing a file.
	 */
	public boolean isProcessing()
		{
		if (isActive())
			return (status == STATUS_SENDING || status == STATUS_RECEIVING ||
					status == STATUS_NEGOTIATING || status == STATUS_CONNECTING);
		
		return false;
		}
	
	/**
	 * Returns the current status of the file transfer.
	 */
	public int getStatus()
		{
		// Pause is reported only for active events. getAbsoluteStatus returns the stored status.
		if (isActive() && isPaused())
			return STATUS_PAUSED;
					
		return status;
		}
		
	/**
	 * Returns the absolute status of the transfer, without reporting
	 * the paused status.
	 */
	public int getAbsoluteStatus()
		{ return status; }
	
	/**
	 * Returns the replace policy of the event.
	 */
	public int getReplacePolicy()
		{ return replacePolicy; }
		
	/**
	 * Sets the state handler for the event.
	 */
	protected void setStateHandler(FileTransferHandler handler)
		{
		stateHandler = handler;
		
		// Reset the timers whenever the state handler is changed
		// for any reason.
		pauseStartTime = 0;
		accumulatedPauseTime = 0;
		}
		
	/**
	 * Notifies the state handler that the paused status has been
	 * changed. If changed, it will be told that it has been
	 * unpuased, if applicable.
	 */
	private void notifyPausedChange(boolean oldPaused, boolean newPaused)
		{
		if (oldPaused == newPaused)
			return;
			
		// Only the change from paused to unpaused does anything: it restarts chunk processing.
		if (!newPaused && stateHandler != null)
			stateHandler.processChunkInBackground();		
		}
	
	/**
	 * Pauses the local file transfer (no notification to remote end).
	 */
	public void pause()
		{
		// Pause state is held on the top-level event, so children forward to it.
		if (parent != null)
			parent.pause();
		else
			{
			boolean oldPaused = isPaused();
			
			if (!localPause)
				{
				localPause = true;
				notifyPausedChange(oldPaused, isPaused());
				
				if (stateHandler != null)
					stateHandler.sendLocalPauseStateAndWait();
					
				queueChangeNotification();
				}
			}
		}
		
	/**
	 * Unpauses the local file transfer (no notication to remote end).
	 */
	public void unpause()
		{
		if (parent != null)
			parent.unpause();
		else
			{
			boolean oldPaused = isPaused();
			
			if (localPause)
				{
				localPause = false;
				
				if (stateHandler != null)
					stateHandler.sendLocalPauseStateAndWait();
					
				notifyPausedChange(oldPaused, isPaused());
				queueChangeNotification();
				}
			}
		}
		
	/**
	 * Returns true if the event is paused, either locally or remotely.
	 */
	public boolean isPaused()
		{ return (getLocalPause() || getRemotePause()); }
	
	/**
	 * Returns the local transfer pause status.
	 */
	public boolean getLocalPause()
		{ return localPause; }
	
	/**
	 * Returns the remote transfer pause status.
	 */
	public boolean getRemotePause()
		{ return remotePause; }
	
	/**
	 * Sets the remote pause status.
	 */
	protected void setRemotePause(boolean pause)
		{
		boolean oldPaused = isPaused();
		
		remotePause = pause;
		queueChangeNotification();
		notifyPausedChange(oldPaused, isPaused());
		
		// If this is the receive side, start/stop the pause timer
		// to compensate.
		if (!isSender())
			{
			if (pause)
				startPauseTimer();
			else
				stopPauseTimer();
			}
		}
	
	/**
	 * Removes a listener for notification of file transfer events.
	 *
	 * @param monitor implementation of listener.
	 */
	public boolean removeListener(FileTransferMonitor monitor) 
		{
		// Listeners live on the top-level event.
		if (parent != null)
			return parent.removeListener(monitor);
			
		if (listeners != null)
			return listeners.remove(monitor);
		
		return false;
		}
	
	/**
	 * Registers a listener for notification of file transfer events. No
	 * nulls will be accepted, and they will be ignored.
	 *
	 * @param monitor implementation of listener.
	 */
	public boolean addListener(FileTransferMonitor monitor) 
		{
		if (parent != null)
			return parent.addListener(monitor);
			
		// A synchronized list, because listeners are added and removed from several threads.
		// Duplicates are allowed: a monitor added twice is notified twice, and remove takes out
		// one entry.
		if (listeners == null)
			listeners = Collections.synchronizedList(new ArrayList());
			
		if (monitor != null)
			listeners.add(monitor);
		else
			return false;

		return true;
		}
	}
