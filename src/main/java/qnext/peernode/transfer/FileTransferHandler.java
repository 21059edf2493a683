package qnext.peernode.transfer;

import com.qnext.skin.Skin;
import com.qnext.utility.BackgroundTask;
import com.qnext.utility.LockObject;
import com.qnext.utility.Toolbox;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.swing.JFrame;

import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;
import qnext.services.api.SkinAPI;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.threadpool.ThreadConnector;
import qnext.services.threadpool.ThreadListener;

/**
 * Drives one file transfer at a time over a broadcast node, as sender or receiver. The receiver
 * leads: it sends TD_FIRST_SEND, or TD_CRC_REQUEST when resuming, and answers every TD_DATA chunk
 * it writes with TD_NEXT_SEND. In the message path, the sender therefore sends each chunk only
 * after the previous one is acknowledged.
 */
public class FileTransferHandler implements BroadcastNodeListener, ThreadListener {

	/**
	 * Protocol phases
	 */
	private static final int PHASE_INITIAL =		1;
	/**
	 * Entered once the first chunk has been read. From then on, processSendChunk also resizes the
	 * chunks.
	 */
	private static final int PHASE_STREAMING =		2;
		
	/**
	 * Default chunk size
	 */
	private static final int DEFAULT_CHUNK_SIZE =	1024 * 8;
	/**
	 * These bound updateChunkSize, so the adaptive size always stays within 2 KB..32 KB.
	 */
	private static final int MIN_CHUNK_SIZE =		1024 * 2;
	private static final int MAX_CHUNK_SIZE =		1024 * 32;
	private static final int MS_PER_SECOND =		1000;

	
	/**
	 * Buffer sizes
	 */
	protected static final int SEND_BUFFER_SIZE =	24 * 1024;
	protected static final int RECEIVE_BUFFER_SIZE = 24 * 1024;
	
	/**
	 * Current broadcastnode attached to the object
	 */
	private BroadcastNode broadcastNode = null;
	
	/**
	 * Currently handled event
	 */
	protected FileEvent currentEvent = null;
	
	/**
	 * Set during protocol close
	 */
	private boolean finished = false;
	
	/**
	 * Reference to the controller
	 */
	private FileQueueThread controller = null;
	
	/**
	 * Buffered output stream
	 */
	private BufferedOutputStream outputStream = null;
	
	/**
	 * Buffered input stream
	 */
	private BufferedInputStream inputStream = null;
	
	/**
	 * Set to output path on successful open of file
	 */
	private String localPath = null;
	
	/**
	 * Remembers the initial bytes processed before transfer
	 */
	private long resumeOffset = 0;

	/**
	 * Bytes sent out of the stream
	 */
	private long bytesSent = 0;
	
	/**
	 * Bytes written on the receiver end
	 */
	private long bytesWritten = 0;
	
	/**
	 * Uid of the peer node
	 */
	private int peerUid = 0;
	
	/**
	 * Set to the default chunk size
	 */
	private int chunkSize = DEFAULT_CHUNK_SIZE;
	
	/**
	 * Drives the supplier protocol
	 */
	private int transferPhase = PHASE_INITIAL;
	
	/**
	 * Set to true if the file exists and is not larger than the transferred one
	 */
	private boolean appendMode = false;

	/**
	 * Set to the file that is being appended
	 */
	private File localFile = null;
	
	/**
	 * CRC of the existing local file, compared against the one sent by the sender
	 */
	private long localCrc = 0;
	
	/**
	 * Synchronizes access to the output stream
	 */
	private LockObject outputLock = new LockObject();
	
	/**
	 * Set to true if the existing file is to be auto-renamed
	 */
	private boolean renameExisting = false;
	
	/**
	 * Alert lock - needed to prevent simultaneous alerts from
	 * the transfer panes
	 */
	private static LockObject dialogLock = new LockObject();
	
	public FileTransferHandler(FileQueueThread controller, int peerUid) {
		this.controller = controller;
		this.peerUid = peerUid;
	}
	
	/**
	 * Implements payload decryption
	 * 
	 * @param data
	 * @param bnode
	 */
	protected static void decryptData(TransferData data, BroadcastNode bnode) {
		// Without a node, or on a decryption error, data.data stays as received.
		if (bnode == null)
			return;
		try {
			if (data.data != null)
				data.data = bnode.decryptToBytes(data.data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Control messages have null data and are broadcast as they are. If encryption throws, nothing
	 * is sent at all.
	 */
	private void encryptAndSend(TransferData data, BroadcastNode bnode) {
		if (bnode == null)
			return;
		if (data.data != null) {
			try {
				data.data = bnode.encryptToBytes(data.data);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}	
		}
		
		bnode.broadcast(data);
	}
	
	/**
	 * Kills the broadcast node
	 */
	protected void terminateNode() {
		if (broadcastNode != null) {
			broadcastNode.terminate();
		}
	}
	
	protected void attachNode(BroadcastNode bnode) {
		this.broadcastNode = bnode;
		
		if (bnode != null) {
			bnode.setPingEnabled(false);
		}
	}
	
	private void closeOutput() {
		try {
			outputLock.waitForLock();
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Throwable e) {
			// do nothing
		} finally {
			outputStream = null;
			outputLock.releaseLock();
		}
	}
	
	/**
	 * Order matters here. broadcastNode is cleared first, so later encryptAndSend calls do
	 * nothing. currentEvent is cleared before the controller is told, so late messages and
	 * callbacks return early. A non-null event is handed back to the controller; null only wakes
	 * the worker.
	 */
	private void endTransfer(FileEvent event) {
		broadcastNode = null;
		
		if (currentEvent != null)
			currentEvent.setStateHandler(null);
		
		try {
			if (currentEvent != null) {
				// The path is registered only while an event is held.
				OpenFileRegistry.releasePath(localPath);
			}
			closeOutput();
		} catch (Exception e) {
			e.printStackTrace();
		}
		currentEvent = null;
		
		if (inputStream != null) {
			try { inputStream.close(); } catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = null;	
		}
		
		finished = true;
		
		if (event != null)
			controller.addEvent(event);
		else
			controller.notifyWorker();
	}
	
	protected boolean isFinished() {
		return finished;
	}
	
	/**
	 * endTransfer(null) does not hand the event back to the controller. FAILED is set after the
	 * handler has detached from it.
	 */
	protected void failTransfer(FileEvent event) {
		if (event != null) {
			if (broadcastNode != null)
				controller.threadPool.kill(broadcastNode);
			endTransfer(null);
			event.setStatus(FileEvent.STATUS_FAILED);
		}
	}
	
	@Override
	public void broadcastNodeClosing(BroadcastNode bnode) {
		// Closing notices from any other node are ignored, including one already cleared by
		// endTransfer.
		if (bnode == broadcastNode) {
			final FileEvent event = currentEvent;
			if (event != null) {
				
				// A dropped connection is not treated as a failure. The event goes back to the
				// controller marked RECONNECTING.
				event.setStatus(FileEvent.STATUS_RECONNECTING);
				endTransfer(event);
				
			}
		}
	}

	@Override
	public void connectCallback(ThreadConnector connector, boolean isConnected) {
		
		// A null event means this handler has already ended, so a late callback is ignored.
		if (currentEvent == null)
			return;
		
		if (isConnected && connector.getNode() != null) {
			// Receiving a node
			connector.getNode().addListener(this);
			connector.getNode().setUserObject(this);
			
			attachNode(connector.getNode());
			
			// Fail if the event is no longer queued
			if (!controller.containsEvent(currentEvent)) {
				currentEvent.setReason(FileEvent.FAIL_CANCEL);
				failTransfer(currentEvent);
				return;
			}
			
			startTransfer(currentEvent, connector.getNode());
		} else {
			// Connection failed to be acquired
			currentEvent.setReason(FileEvent.FAIL_CONNECT);
			currentEvent.setStatus(FileEvent.STATUS_FAILED);
			
			endTransfer(null);
		}
		
	}

	/**
	 * Starts processing a new event (thread)
	 * 
	 * @param event
	 */
	protected void start(FileEvent event) {
		// The outcome of the connection attempt arrives through connectCallback.
		currentEvent = event;
		event.setStatus(FileEvent.STATUS_CONNECTING);
		
		// Try to make the connection
		controller.threadPool.allocate(this);
	}
	
	private JFrame getParentFrame() {
		final JFrame mainFrame = controller.getTransferPane().getPeerMenuAPI().skin.getFrame(0);
		final ContactWindow chat = controller.getTransferPane().
			getPeerMenuAPI().getContactWindowManager().getExistingContactWindow(controller.getTransferPane().getUID());
		// Dialogs are anchored to the chat window when it is visible, otherwise to the main frame.
		return ((chat == null || !chat.isVisible()) ? mainFrame : 
			controller.getTransferPane().getFrame());
	}

	/**
	 * Use this in the receiver state
	 * @return true to overwrite, false otherwise
	 */
	private boolean confirmOverwrite() {
		
		// Auto-accept option 1 overwrites. Option 3 overwrites by renaming the existing file. Any
		// other index skips the file.
		if (controller.getTransferPane().isAutoAccept()) {
			switch (controller.getTransferPane().getAutoOptionIndex()) {
			case 1:
				return true;
			case 3:
				renameExisting = true;
				return true;
			default:
				currentEvent.setReason(FileEvent.FAIL_AUTOACCEPT_SKIP);
				return false;
			}
		}
		
		final SkinAPI skin = controller.getTransferPane().getPeerMenuAPI().skin;
		final String [] arrButtons = new String[] {skin.getSkin().findStringTableEntry("alert.overwrite"), 
				skin.getSkin().findStringTableEntry("alert.cancel")};
		
		try {
			// The lock is static, so only one overwrite question is shown at a time across all
			// handlers.
			dialogLock.waitForLock();
			
			final int choice = controller.getTransferPane().getPeerMenuAPI().doAlertDialog(getParentFrame(), 
					Skin.findImage("Common.Question"), "question", 
					skin.getSkin().findStringTableEntry("alert.the.file.already"), 
							currentEvent.getDisplayFilename(), 
							arrButtons, 
							1); 
			
			// Button 0 is overwrite; any other choice keeps the file.
			return (choice == 0);
		} finally {
			dialogLock.releaseLock();
		}
	}
	
	/**
	 * Replaces the file with an automatically renamed one and stores
	 * the new name in the event
	 * 
	 * @param file original file
	 * @return new file entry
	 */
	private File autoRename(File file) {
		
		// The new absolute path is stored as the event's save-as name, so the event reports the
		// renamed target.
		File newFile = ((FileTransferAPI)((TransferNode)controller.getTransferPane().getContactSubscriber())
				.getPeerNodeAPI()).getAutoRenameFile(file);
		currentEvent.setSaveAsName(newFile.getAbsolutePath());
		currentEvent.queueChangeNotification();
		
		return newFile;
		
	}
	
	/**
	 * Called on the receiver side when the CRC of the existing file does not match;
	 * restarts the file from the beginning.
	 * 
	 * @return false on failure
	 */
	private boolean prepareOutput() {
		
		// This runs after a CRC mismatch. The append stream is closed first, before the file is
		// deleted or renamed.
		try {
			outputStream.close();
		} catch (IOException e) {
			// do nothing
		}
		
		try {
			// Try to check for the automatic file exists alert for this transfer
			boolean overwrite = true;
			
			// Test if the file has been set to "Confirm if file exists"
			if (currentEvent.getReplacePolicy() == FileTransferAPI.QUERY_REPLACE)
				overwrite = confirmOverwrite();
			
			if (!overwrite) {
				OpenFileRegistry.releasePath(localPath);
				currentEvent.queueChangeNotification();
				
				outputStream = null;
				currentEvent.setReason(FileEvent.FAIL_LOCAL_CANCEL);
				currentEvent.cancel();
				return false;
			}
			
			// If requested by button, rename the file
			if (renameExisting || currentEvent.getReplacePolicy() == FileTransferAPI.AUTO_RENAME) {
				localFile = autoRename(localFile);
			} else {
				// Try to remove the existing
				localFile.delete();
			}
			
			// The restart is from byte 0, so the TD_FIRST_SEND that follows carries 0 and the
			// sender skips nothing.
			resumeOffset = 0;
			bytesWritten = 0;
			currentEvent.setBytesExisting(0);
			
			// The old path is released before the new file is opened. localPath then names the new
			// file, which endTransfer releases.
			OpenFileRegistry.releasePath(localPath);
			outputStream = OpenFileRegistry.openOutputFile(localFile);
			localPath = localFile.getAbsolutePath();
			
			if (outputStream == null) {
				currentEvent.setReason(FileEvent.FAIL_FILE);
				currentEvent.setStatus(FileEvent.STATUS_FAILED);
				return false;
			}
			
			currentEvent.setReceivePathOverride(localPath, true);
			
		} catch (Exception e) {
			if (currentEvent != null) {
				e.printStackTrace();
				currentEvent.setReason(FileEvent.FAIL_FILE);
				currentEvent.setStatus(FileEvent.STATUS_FAILED);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Checks the size of the file on disk
	 * 
	 * @param file full path to the file
	 * @return -1 on failure, otherwise the processed bytes of the file starting with current event
	 */
	private long checkExistingFile(File file) {
		// Action codes: 0 deletes the file and starts over, 1 resumes by appending, anything else
		// cancels.
		int action = 0;
		long existingBytes = 0;
		
		// Nothing to resume if the file doesn't exist
		if (!file.exists())
			return existingBytes;
		
		if (!file.canWrite()) {
			currentEvent.setReason(FileEvent.FAIL_FILE);
			currentEvent.setStatus(FileEvent.STATUS_FAILED);
			return -1;
		}

		// A local file no longer than the incoming one may be a partial copy. For example, 4,000
		// bytes of a 10,000 byte file resume at 4,000 if the sender's CRC of those bytes matches.
		// A longer file cannot be a prefix.
		if (file.length() <= currentEvent.getSize()) {
			appendMode = true;
			localFile = file;
			action = 1;
		} else {
			
			// Any other policy leaves action 0, so the longer file is deleted.
			if (currentEvent.getReplacePolicy() == FileTransferAPI.QUERY_REPLACE) {
				action = confirmOverwrite() ? 0 : 2;
			} else if (currentEvent.getReplacePolicy() == FileTransferAPI.AUTO_RENAME) {
				renameExisting = true;
			}
		}
			
		// Check if the event is still active
		if (!currentEvent.isActive())
			return -1;
		
		// renameExisting has already been set - take no action
		if (renameExisting) {
			// Renaming wins over action. The caller renames, and the transfer starts at 0.
			// renameExisting may also have been set by auto-accept option 3.
			return 0;
		}
		
		switch (action) {
		case 0:
			file.delete();
			break;
		case 1:
			existingBytes = file.length();
			break;
		default:
			currentEvent.setReason(FileEvent.FAIL_LOCAL_CANCEL);
			currentEvent.cancel();
			return -1;
		}
		
		return existingBytes;
	}
	
	/**
	 * Resolves the target file and creates its parent directories
	 * 
	 * @param event
	 * @param saveFilename
	 * @return null on failure, otherwise the target file
	 */
	private static File resolveSavePath(FileEvent event, String saveFilename) {
			
			// If a custom filename is set use that
			if (event.getSaveAsName() != null)
				saveFilename = event.getSaveAsName();
			
			File file = new File(saveFilename);
			
			// Make sure all directories exists so the file creation
			// will succeed
			File directory = file.getParentFile();
			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					event.setReason(FileEvent.FAIL_FILE);
					event.setStatus(FileEvent.STATUS_FAILED);
					return null;
				}
			}
			
			return file;
	}
	
	/**
	 * Performs security checks on the target pathname and updates the event
	 * 
	 * @return null on failure, otherwise the file to save to
	 */
	private File resolveReceivePath(FileEvent event, PeerNodeWrapper wrapper) {
		
		String saveFilename = controller.getTransferPane().buildDestinationPath(event, wrapper);
		
		if (FileMonitorRegistry.isDebug())
			System.out.println("Testing file register for: " + saveFilename);
		
		// Only paths registered beforehand are accepted; anything else fails with FAIL_SECURITY.
		if (!FileMonitorRegistry.isRegistered(saveFilename)) {
			
			if (FileMonitorRegistry.isDebug())
				System.out.println("File: " + saveFilename + " has failed security check");
			
			if (event.isActive()) {
				Toolbox.invokeLater(new WarningNotifier(saveFilename, wrapper.getUID()));
			}
			
			event.setReason(FileEvent.FAIL_SECURITY);
			event.setStatus(FileEvent.STATUS_FAILED);
			return null;
		}
		
		final FileTransferMonitor monitor = FileMonitorRegistry.getMonitor(saveFilename);
		// A one-element array lets the anonymous Runnable hand back its result, because captured
		// locals must be effectively final. It defaults to false, so without a monitor the receive
		// is accepted.
		final Boolean[] rejected = new Boolean[] { false };
		
		// The registration is consumed before the monitor is asked. A later lookup of the same
		// path fails unless the path is registered again.
		FileMonitorRegistry.unregister(saveFilename);
		
		if (monitor != null) {
			Toolbox.invokeAndWait(new Runnable() {
				public void run() {
					rejected[0] = !monitor.confirmReceive(event);
				}
			});
		}
		
		if (rejected[0]) {

			if (FileMonitorRegistry.isDebug())
				System.out.println("File: " + saveFilename + " failed extended security check");

			event.setReason(FileEvent.FAIL_SECURITY);
			event.setStatus(FileEvent.STATUS_FAILED);
			return null;
		}
		
		if (FileMonitorRegistry.isDebug())
			System.out.println("File: " + saveFilename + " has passed security check");
		
		return resolveSavePath(event, saveFilename);
	}
	
	/**
	 * Opens the output file on the receiver side
	 * @return false on failure
	 */
	private boolean openReceiveFile() {
		try {
			PeerNodeWrapper wrapper = controller.getTransferPane().getPeerMenuAPI().getNode(peerUid);
			if (wrapper == null)
				return false;
			
			File destFile = resolveReceivePath(currentEvent, wrapper);
			if (destFile == null)
				return false;
			
			// checkExistingFile runs before the output is opened and may delete the file or ask
			// the user. It returns 0, a resume offset, or -1 when the transfer failed or was
			// cancelled.
			resumeOffset = checkExistingFile(destFile);
			
			if (resumeOffset < 0)
				return false;
			
			if (renameExisting) {
				destFile = autoRename(destFile);
			}
			
			outputStream = OpenFileRegistry.openOutputFile(destFile);
			
			// localPath is set even when opening failed.
			localPath = destFile.getAbsolutePath();
			
			if (outputStream == null) {
				currentEvent.setReason(FileEvent.FAIL_FILE);
				currentEvent.setStatus(FileEvent.STATUS_FAILED);
				return false;
			}
			
			// During receive, override the filename with the selected option
			currentEvent.setReceivePathOverride(localPath, true);
			
		} catch (Exception e) {
			if (currentEvent != null) {
				e.printStackTrace();
				currentEvent.setReason(FileEvent.FAIL_FILE);
				currentEvent.setStatus(FileEvent.STATUS_FAILED);
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Called during send operation
	 * @return false on failure
	 */
	private boolean openSendFile() {
		try {
			File sendFile = new File(currentEvent.getSendPath());
			currentEvent.notifyPrepareSend();
			
			// isFile rejects both missing paths and directories.
			if (!sendFile.isFile()) {
				currentEvent.setReason(FileEvent.FAIL_FILE);
				currentEvent.setStatus(FileEvent.STATUS_FAILED);
				return false;
			}
			
			inputStream = new BufferedInputStream(new FileInputStream(sendFile));
			
		} catch (Exception e) {
			if (currentEvent != null) {
				e.printStackTrace();
				currentEvent.setReason(FileEvent.FAIL_FILE);
				currentEvent.setStatus(FileEvent.STATUS_FAILED);
			}
			return false;
		}
		
		return true;
	}
	

	/**
	 * Sends the next chunk.  Invoke during supplier phase.
	 * 
	 * @throws IOException
	 */
	private void sendNextChunk() throws IOException {
		// Up to chunkSize bytes are read. A short read is copied into an exactly sized array, so
		// no leftover buffer bytes are sent.
		final byte[] data = new byte[chunkSize];
		
		final int bytesRead = inputStream.read(data);
		
		if (bytesRead < 0) {
			// Signal the end of the file
			currentEvent.setStatus(FileEvent.STATUS_COMPLETE);
			// The completion marker goes out before endTransfer clears the node, which would
			// otherwise turn this send into a no-op.
			encryptAndSend(new TransferData(TransferData.TD_COMPLETE, 0), broadcastNode);
			endTransfer(null);
		} else {
			
			// Switch to streaming phase for new transfer
			transferPhase = PHASE_STREAMING;
			
			final TransferData newData = new TransferData(TransferData.TD_DATA, 0);
			newData.data = new byte[bytesRead];
			System.arraycopy(data, 0, newData.data, 0, bytesRead);
			
			encryptAndSend(newData, broadcastNode);
			
			bytesSent += bytesRead;
		}
	}
	
	/**
	 * Sends the local pause state to the remote side
	 */
	private synchronized void sendLocalPauseState() {
		
		try {
			if (broadcastNode != null && currentEvent != null) {
				TransferData data;
				
				if (currentEvent.getLocalPause())
					data = new TransferData(TransferData.TD_PAUSE, 0);
				else
					data = new TransferData(TransferData.TD_UNPAUSE, 0);
				
				encryptAndSend(data, broadcastNode);
			}	
		} finally {
			// notifyAll wakes sendLocalPauseStateAndWait, which waits on this object.
			this.notifyAll();
		}
	}
	
	/**
	 * Sends the local pause state in a background task and waits
	 * for it to finish
	 */
	protected synchronized void sendLocalPauseStateAndWait() {

		// The caller holds this object's lock, and the task needs that lock for
		// sendLocalPauseState. wait() releases it so the task can run. Polling every 300 ms until
		// the task ends also covers a notify that comes before the wait starts. Interrupts are
		// ignored.
		final BackgroundTask task = new BackgroundTask("File Transfer Background Notify", true) {
			@Override
			public void performTask() {
				sendLocalPauseState();
			}
		};
		task.start();
		
		while (task.isAlive()) {
			try {
				this.wait(300);
			} catch (InterruptedException e) { /**/ }
		}
	}
	
	/**
	 * Tells the remote side to start (true) or stop (false) its
	 * pause timer
	 * 
	 * @param pause
	 */
	protected synchronized void sendPauseState(boolean pause) {
		// SYNC messages only move the remote pause timer; the pause flag itself travels as
		// TD_PAUSE/TD_UNPAUSE.
		if (broadcastNode != null && currentEvent != null) {
			TransferData data;
			if (pause)
				data = new TransferData(TransferData.TD_SYNC_PAUSE, 0);
			else
				data = new TransferData(TransferData.TD_SYNC_UNPAUSE, 0);
			encryptAndSend(data, broadcastNode);
		}
	}
	
	/**
	 * Sends the next chunk on the sender side
	 */
	protected synchronized void processSendChunk() {
		
		try {
			
			if (currentEvent == null)
				return;

			try {
				// A receiver never pushes chunks; it only writes what arrives.
				if (!currentEvent.isSender())
					return;

				switch (transferPhase) {
				
				case PHASE_INITIAL:
					currentEvent.stopPauseTimer();
					sendNextChunk();
					currentEvent.setProcessed(bytesSent);
					break;
					
				case PHASE_STREAMING:
					currentEvent.stopPauseTimer();
					sendNextChunk();
					currentEvent.setProcessed(bytesSent);
					updateChunkSize();
					break;
				}
			} catch (Exception e) {
				final FileEvent event = currentEvent;
				if (event != null) {
					e.printStackTrace();
					event.setReason(FileEvent.FAIL_FILE);
					event.setStatus(FileEvent.STATUS_FAILED);
					failTransfer(event);
				}
			}
		} finally {
			this.notifyAll();
		}
	}
	
	/**
	 * Allows for chunk sending in a background thread
	 */
	protected synchronized void processChunkInBackground() {
		
		// Same lock hand-off as sendLocalPauseStateAndWait, polling every second.
		final BackgroundTask task = new BackgroundTask("File Transfer Background Notify", true) {
			@Override
			public void performTask() {
				processSendChunk();
			}
		};
		task.start();
		
		while (task.isAlive()) {
			try {
				this.wait(1000);
			} catch (InterruptedException e) { /**/ }
		}
	}
	/**
	 * Updates the chunk size from the current bytes per second rate
	 */
	private void updateChunkSize() {
		if (currentEvent != null) {
			// getBPS() * 1000 / 1000 is just the rate, so a chunk holds about one second of data,
			// then clamped. 5,000 B/s gives 5,000; 1,000 gives 2,048; 100,000 gives 32,768.
			chunkSize = currentEvent.getBPS() * MS_PER_SECOND / 1000;
			
			chunkSize = Math.max(chunkSize, MIN_CHUNK_SIZE);
			chunkSize = Math.min(chunkSize, MAX_CHUNK_SIZE);
		}
	}
	
	/**
	 * @return the size of the local file (sender side)
	 */
	private long getFileLength() {
		if (currentEvent != null) {
			return new File(currentEvent.getSendPath()).length();
		}
		return 0;
	}
	
	/**
	 * Handles an incoming transfer message
	 * 
	 * @param data
	 */
	public synchronized void handleMessage(TransferData data) {
		
		// Messages arriving after the transfer ended are dropped.
		if (currentEvent == null)
			return;
		
		try {
			
			switch (data.opcode) {
			
			// fileIndex is the receiver's resume offset. The sender skips that many bytes and
			// counts what skip actually skipped as already sent. The file size goes out before the
			// first chunk. A paused event starts the pause timer instead of sending.
			case TransferData.TD_FIRST_SEND:
	
				// CLIENT INITIATED ----------------------------------------
				
				// SERVER-SENDER // CLIENT-RECEIVER
				bytesSent = inputStream.skip(data.fileIndex);
				
				// Update the event data to reflect the CRC check offset
				currentEvent.setBytesExisting(data.fileIndex);
				currentEvent.setStartTime(System.currentTimeMillis());
				currentEvent.setProcessed(bytesSent);
				
				encryptAndSend(new TransferData(TransferData.TD_FILE_SIZE, getFileLength()), broadcastNode);
				
				if (!currentEvent.isPaused()) {

					sendNextChunk();
					
					if (currentEvent != null) {
						currentEvent.setProcessed(bytesSent);
					}
					
				} else {
					currentEvent.startPauseTimer();
				}
				
				return;
				
			// Each acknowledgement releases one chunk and re-tunes the chunk size.
			case TransferData.TD_NEXT_SEND:
				
				// Received a ack, fire off another chunk
				
				if (!currentEvent.isPaused()) {
				
					sendNextChunk();
					
					if (currentEvent != null) {
						currentEvent.setProcessed(bytesSent);
						updateChunkSize();
					}
					
				} else {
					currentEvent.startPauseTimer();
				}
				
				return;
				
			case TransferData.TD_DATA:
			{		
				// The first data moves the event from NEGOTIATING to RECEIVING. In any other
				// state, chunks are neither written nor acknowledged.
				if (currentEvent.getAbsoluteStatus() == FileEvent.STATUS_NEGOTIATING) {
					currentEvent.setStatus(FileEvent.STATUS_RECEIVING);
				}
				
				if (currentEvent.getAbsoluteStatus() == FileEvent.STATUS_RECEIVING) {
					
					outputStream.write(data.data);
					bytesWritten += data.data.length;
					currentEvent.setProcessed(bytesWritten);
					
					// Send Another ACK
					encryptAndSend(new TransferData(TransferData.TD_NEXT_SEND, 0), broadcastNode);
				}
				
				return;
			}
			// The event is kept in a local because endTransfer clears currentEvent. COMPLETE is
			// set only after the output has been closed.
			case TransferData.TD_COMPLETE:	
				// RECEIVER SIDE TERMINATE
				
				broadcastNode.removeListener(this);
				controller.threadPool.release(broadcastNode);
				
				final FileEvent event = currentEvent;
				endTransfer(null);
				
				event.setStatus(FileEvent.STATUS_COMPLETE);
				
				return;
				
			case TransferData.TD_PAUSE:
			case TransferData.TD_UNPAUSE:
				currentEvent.setRemotePause(data.opcode == TransferData.TD_PAUSE);
				return;
				
			case TransferData.TD_SYNC_PAUSE:
				
				// Start the timer for the active object
				currentEvent.startPauseTimer();
				
				return;
				
			case TransferData.TD_SYNC_UNPAUSE:
				
				// Stop the timer for the active object
				currentEvent.stopPauseTimer();
				
				return;
				
			case TransferData.TD_CRC_REQUEST:
			{
				
				// fileIndex is the count of leading bytes to check. computeCrc caps it at 4 MB,
				// the same cap as the receiver's own CRC.
				final long crc = computeCrc(new File(currentEvent.getSendPath()), data.fileIndex);
				
				// Send the CRC of the file
				encryptAndSend(new TransferData(TransferData.TD_CRC_RESPONSE, crc), broadcastNode);
				
				return;
			}
			case TransferData.TD_CRC_RESPONSE:
				// Receiver side
				if (localCrc == data.fileIndex || prepareOutput()) {
					currentEvent.setStartTime(System.currentTimeMillis());
					encryptAndSend(new TransferData(TransferData.TD_FIRST_SEND, bytesWritten), broadcastNode);
				}
				return;
				
			case TransferData.TD_FILE_SIZE:
				
				currentEvent.setSize(data.fileIndex);
				return;
				
			default:
				return;
			}
		
		} catch (Throwable e) {
			// Any Throwable fails the transfer here instead of propagating to the caller.
			System.err.println("Exception trapped: " + e.getMessage() + ", event=" + currentEvent);
			
			final FileEvent event = currentEvent;
			if (event != null) {
				e.printStackTrace();
				event.setReason(FileEvent.FAIL_FILE);
				event.setStatus(FileEvent.STATUS_FAILED);
				
				currentEvent.queueChangeNotification();
				failTransfer(event);
			}
		}
	}
	
	/**
	 * CRC helper method
	 * 
	 * @param file
	 * @param maxCrcSize number of bytes to check, at most 4 MB
	 * @return the CRC, or 0 on failure
	 */
	private long computeCrc(File file, long maxCrcSize) {
		// For a 10 MB offset, only the first 4 MB are compared. Any error returns 0.
		maxCrcSize = Math.min(maxCrcSize, (long)1024 * 1024 * 4);
		
		try {
			
			final BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			final CRC32 crc = new CRC32();
			
			final byte [] data = new byte[1024 * 1024];
			while (maxCrcSize > 0) {
				
				final int bytesread = inputStream.read(data);
				
				if (bytesread < 0)
					break;
				
				// The last block is trimmed to the remaining count. With 1.5 MB requested and full
				// reads, the second 1 MB read adds only 0.5 MB. End of file stops the loop early.
				crc.update(data, 0, (int)Math.min(bytesread, maxCrcSize));
				
				maxCrcSize -= bytesread;
			}
			inputStream.close();
			return crc.getValue();
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	protected void startTransfer(FileEvent event, BroadcastNode node) {
		// Enlarge the node buffers for the transfer
		if (node != null) {
			
			node.setSendBufferSize(SEND_BUFFER_SIZE);
			node.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
			
		}
		
		if (node == null)
			return;
		
		// Holding the lock through setup keeps the synchronized handleMessage from acting on
		// replies, such as TD_CRC_RESPONSE, before bytesWritten and localCrc are set.
		synchronized (this) {
			
			currentEvent = event;
			event.setStateHandler(this);
			
			controller.handleEvent(event, false);
			// A sender only opens its file here, then waits for the receiver's TD_FIRST_SEND.
			if (event.isSender()) {
				
				event.setStatus(FileEvent.STATUS_SENDING);
			
				if (!openSendFile()) {
					event.queueChangeNotification();
					failTransfer(event);
					return;
				}

				if (event.getLocalPause()) {
					sendLocalPauseStateAndWait();
				}
				
			} else {
				
				try {
					
					// Name the node after the received file
					node.setName(Toolbox.replaceAll(controller.getTransferPane().getPeerMenuAPI().skin.
							getSkin().findStringTableEntry("status.receive.file.thread"), "%1", event.getFilename()));
					
					event.setStatus(FileEvent.STATUS_NEGOTIATING);
					
					// Open the output file destination
					if (!openReceiveFile()) {
						event.queueChangeNotification();
						failTransfer(event);
						return;
					}
					
					TransferMessenger.send(new TransferWrapper(event.getFilename(), 
							event.getDestinationPath(), event.getSize(), 
							5, false), node);
					
					// Progress and the resume request both count the bytes already on disk.
					bytesWritten = resumeOffset;
					
					event.setBytesExisting(resumeOffset);
					event.setStartTime(System.currentTimeMillis());
					
					if (event.getLocalPause()) {
						sendLocalPauseStateAndWait();
					}

					// If appending, request the CRC
					if (appendMode) {
						// This asks for the sender's CRC of the first resumeOffset bytes. localCrc
						// covers the same bytes, since resumeOffset was taken from this file's
						// length.
						encryptAndSend(new TransferData(TransferData.TD_CRC_REQUEST, resumeOffset), node);
						localCrc = computeCrc(localFile, localFile.length());
						
					} else {
						
						// A new, deleted or renamed target always starts here with resumeOffset 0.
						encryptAndSend(new TransferData(TransferData.TD_FIRST_SEND, resumeOffset), node);
					}
					
					
				} catch (Exception e) {
					failTransfer(event);
				}
			}
		}
		
	}

	private class WarningNotifier implements Runnable {
		
		private String fileName = "";
		private int uid = 0;
		
		public WarningNotifier(String fileName, int uid) {
			super();
			this.fileName = fileName;
			this.uid = uid;
		}

		public void run() {
			
			final File file = new File(fileName);
			
			final SkinAPI skin = controller.getTransferPane().getPeerMenuAPI().skin;
			final String [] arrButtons = new String[] {skin.getSkin().findStringTableEntry("file.warn.Ok")		
					};
			
			// %1 is the peer uid, and %2 is only the file's name, without its directory.
			final String body = Toolbox.replaceAll(
					Toolbox.replaceAll(skin.getSkin().findStringTableEntry("file.warn.Body"), 
							"%1", Integer.toString(uid)), "%2", file.getName());
			controller.getTransferPane().getPeerMenuAPI().doAlertDialog(getParentFrame(), 
					Skin.findImage("Common.Warning"), "notify", 
					body, skin.getSkin().findStringTableEntry("file.warn.Title"), arrButtons, 
					0); 	
		}
	}
	
}
