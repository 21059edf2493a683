package qnext.peernode.transfer;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceButton;
import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceComboBox;
import com.qnext.skin.InstancePanel;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceTable;
import com.qnext.skin.SWOP;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinApplication;
import com.qnext.skin.SkinFrame;
import com.qnext.skin.SkinFrameListener;
import com.qnext.skin.SkinWindow;
import com.qnext.utility.BackgroundTask;
import com.qnext.utility.LockObject;
import com.qnext.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.user.NodeEvent;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.api.Flasher;
import qnext.services.api.PeerMenuAPI;
import qnext.services.api.SkinAPI;
import qnext.services.cpanel.ContactPane;
import qnext.services.cpanel.ContactSubscriber;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * File transfer signals and UI container. Uses file transfer events to transfer
 * files.
 */
public final class FileTransferPanel implements ApplicationCallback,
		ContactPane, PeerEventListener, SkinFrameListener, WindowFocusListener,
		ItemListener {
	/**
	 * Mode values handed to TransferTask: the removal paths use ACTION_REMOVE, createWrapper uses
	 * ACTION_SEND and sendFiles uses ACTION_ACCEPT, while clearEvent passes a literal 5 that
	 * dispatchEvents treats specially.
	 */
	protected static final int ACTION_REMOVE = 1;
	protected static final int ACTION_SEND = 2;
	protected static final int ACTION_ACCEPT = 3;
	protected static final String NULL_TEXT = "&null;";

	protected static final int STATUS_NONE = 0, STATUS_ACTIVE = 1,
			STATUS_PAUSED = 2, STATUS_DONE = 3, STATUS_FAILED = 4;

	/**
	 * Main table, backed by fileEventModel; subscriber tables show further views of the same
	 * events and are kept in step by the same status and repaint code.
	 */
	private InstanceTable fileTable = null;
	private InstanceButton downloadButton = null;
	private InstanceQuery sendFileButton = null;
	private InstanceCheckBox autoAcceptBox = null;
	private InstanceComboBox autoOptionsBox = null;
	/**
	 * Applied to every destination path in buildDestinationPath before double slashes are
	 * collapsed.
	 */
	private PathReplacementTable pathNormalizer = new PathReplacementTable();

	/**
	 * Owns the event queue that all TransferTasks go to and the file queue that holds events ready
	 * to move data; dispose stops both.
	 */
	private TransferThreadHolder transferManager = new TransferThreadHolder(
			this);
	/**
	 * Event list shared by the main table model, every cell renderer (registered as a listener in
	 * initTable) and the lookup methods.
	 */
	protected FileEventList fileEventModel = null;
	/**
	 * Local auto-accept switch; receiveInvitation starts transfers at once when this or the
	 * incoming wrapper's own flag is set.
	 */
	private boolean autoAccept = false;
	/**
	 * Selected item of the auto options combo box; it is persisted as autoOverwrite and starts at
	 * 2 until saved options replace it.
	 */
	private int autoOptionIndex = 2;
	/**
	 * Null means "use the default", so getDefaultDownloadPath then builds a per-peer folder below
	 * the account path.
	 */
	private String downloadPath = null;
	private SkinAPI skinApi = null;
	/**
	 * Running totals added by addStats in the order total, finished, waiting and in progress;
	 * updateStatsText substitutes them for %1 to %4.
	 */
	private int[] statCounts = new int[4];
	private LockObject statLock = new LockObject();
	/**
	 * Nesting depth of batch updates; the statistics text is only refreshed when this returns to
	 * zero.
	 */
	private int busyCount = 0;
	private JPanel panel;
	/**
	 * Created when a message arrives while the window is inactive and ended when the window gains
	 * focus or is hidden; null means no flashing.
	 */
	private Flasher tabFlasher = null;
	private TransferNode transferNode;
	private PeerNodeWrapper peerNode;
	private ContactWindow contactWindow;
	/**
	 * When null, status changes go through the file queue; when set, through its decline and
	 * cancel calls, and options are loaded and saved under its unique identifier.
	 */
	private ExternalFileHandler fileHandler = null;
	private FileSendScheduler sendScheduler = new FileSendScheduler(this);
	/**
	 * Key for the LocalOptions entry; it is only assigned when a file handler exists.
	 */
	private String uniqueId = null;
	/**
	 * Holds FileEventSubscriber objects; every access synchronizes on the list itself because it
	 * is read from repaint and status code.
	 */
	private final ArrayList subscribers = new ArrayList();

	/**
	 * Construction order matters: the file handler is fetched before initSkin, which removes a
	 * combo item when a handler exists, and the event model must exist before initTable registers
	 * its renderer.
	 */
	public FileTransferPanel(TransferNode transferNode,
			ContactWindow contactWindow, PeerNodeWrapper peerNode) {
		Skin.validateThread();//need create GUI

		this.transferNode = transferNode;
		this.contactWindow = contactWindow;
		this.peerNode = peerNode;

		this.fileHandler = transferNode.getPeerMenuAPI().getFileHandler(
				peerNode.getUID());
		for (int i = 0; i < statCounts.length; i++) {
			statCounts[i] = 0;
		}
		this.skinApi = transferNode.getPeerMenuAPI().skin;
		// Must be created before initSkin, because initTable attaches the renderer to it and
		// builds a table model over it.
		this.fileEventModel = new FileEventList(this);

		this.panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		// Skin build failures are printed and swallowed, so construction continues even if
		// component fields stay null.
		try {
			initSkin();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// These listeners let windowHidden and windowGainedFocus stop the tab flasher.
		getSkinApplication().addSkinFrameListener(this);
		getSkinApplication().getWindow().addWindowFocusListener(this);

		// load application settings for the given unique id
		if (fileHandler != null) {
			// Saved options are applied after initSkin so that the setters also push the values
			// into the checkbox, the combo box and the download label; getOrCreate makes a fresh
			// entry for an unknown identifier.
			uniqueId = fileHandler.getUniqueIdentifier(peerNode.getUID());
			LocalOptions options = transferNode.getExternalClientManager()
					.options.getOrCreate(uniqueId);
			setAutoAccept(options.autoaccept);
			setAutoOptionIndex(options.autoOverwrite);
			setDownloadPath(options.downloadPath);
		}

		// Registered last, so updateEvent cannot run before the panel and its download button
		// exist.
		getPeerMenuAPI().addEventListener(this);
	}

	/**
	 * A registered subscriber gets targeted repaints from refreshEvent, SWOP updates from the
	 * status methods and removedEvent calls when an event leaves the list.
	 */
	protected void addSubscriber(FileEventSubscriber subscriber) {
		synchronized (subscribers) {
			subscribers.add(subscriber);
		}
	}

	protected void removeSubscriber(FileEventSubscriber subscriber) {
		synchronized (subscribers) {
			subscribers.remove(subscriber);
		}
	}

	/** Handle events from the peer menu; refreshes the download label. */
	public void updateEvent(PeerEvent event) {
		// The default download path can include the peer's name, so a FriendEvent with reason 2
		// causes the label to be rebuilt; all other events are ignored.
		Skin.validateThread();
		if (event instanceof FriendEvent) {
			FriendEvent ev = (FriendEvent) event;
			if (ev.getReason() == 2) {
				updateDownloadLabel();
			}
		}
	}

	/** Return the send scheduler. */
	protected FileSendScheduler getSendScheduler() {
		return this.sendScheduler;
	}

	protected ExternalFileHandler getFileHandler() {
		return fileHandler;
	}

	protected void saveOptions() {
		// Uses findByName rather than getOrCreate, so nothing is saved when no options entry
		// exists for uniqueId.
		LocalOptions options = transferNode.getExternalClientManager()
				.options.findByName(uniqueId);
		if (options != null) {
			options.autoaccept = isAutoAccept();
			options.autoOverwrite = getAutoOptionIndex();
			options.downloadPath = getDownloadPath();
		}
	}

	/** Dispose of the components and notify all active file events. */
	public void dispose() {
		Skin.validateThread();

		// Both queues are stopped before the listener is removed and the handler disposed, so no
		// queued task runs against a disposed handler.
		transferManager.stopFileQueue();
		transferManager.stopEventQueue();
		getPeerMenuAPI().removeEventListener(this);
		if (fileHandler != null) {
			saveOptions();
			fileHandler.dispose();
		}
	}

	public ContactSubscriber getContactSubscriber() {
		return transferNode;
	}

	public void activateContactPane(ContactWindow window, JComponent component) {
		Skin.validateThread();
		updateTitle();
		updateStatsText();
		// Lock image 1 is shown when there is no external handler or the handler reports a secure
		// link, otherwise image 2.
		window.setLockImage(fileHandler == null || fileHandler.isSecure() ? 1
				: 2);
		window.setOptionsButton(true);
	}

	protected boolean isSendEnabled() {
		return sendFileButton != null
				&& sendFileButton.getBaseComponent().isEnabled();
	}

	public void propertyChange(String id, Object newValue) {
		Skin.validateThread();
		// Only the "files" property is handled, and its value must be a Boolean, which enables or
		// disables the send control.
		if (id.equals("files")) {
			if (sendFileButton != null) {
				sendFileButton.getBaseComponent().setEnabled(
						((Boolean) newValue).booleanValue());
			}
		}
	}

	public void displayOptions() {
		Skin.validateThread();
		new TransferPropertiesDialog(transferNode, getFrame()).show();
	}

	public boolean windowShow() {
		return true;
	}

	public void windowShown() {
	}

	public void windowHidden() {
		Skin.validateThread();
		stopFlasher();
	}

	public boolean windowHide() {
		return true;
	}

	public void windowGainedFocus(WindowEvent event) {
		// Focus events arrive on the event thread, so no thread check is made before stopping the
		// flasher.
		stopFlasher();
	}

	public void windowLostFocus(WindowEvent event) {
	}

	protected void updateTabState() {
		Skin.validateThread();
		SkinWindow.updateSizedWindow(getSkinApplication(), true, false);

		PeerNodeWrapper wrapper = getSelectedPeer();
		// The tab is enabled when the selected peer passes isQnextClient or an external file
		// handler is present.
		contactWindow.setTabState(getPanel(), wrapper.isQnextClient()
				|| fileHandler != null);
	}

	protected JComponent getPanel() {
		return panel;
	}

	private boolean isSelected() {
		Skin.validateThread();
		return contactWindow.isComponentSelected(getPanel());
	}

	protected PathReplacementTable getPathNormalizer() {
		return pathNormalizer;
	}

	protected PeerMenuAPI getPeerMenuAPI() {
		return transferNode.getPeerMenuAPI();
	}

	protected SkinApplication getSkinApplication() {
		return contactWindow.getSkinFrame();
	}

	protected JFrame getFrame() {
		return contactWindow.getSkinFrame().getFrame();
	}

	protected int getUID() {
		return peerNode.getUID();
	}

	/** Update the flashing in the contact window for the file transfer panel. */
	protected void updateTabFlash() {
		// Deferred to the UI thread; the tab keeps flashing while the peer menu still holds
		// TransferNode events for this peer and stops once that count is zero.
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				if (getPeerMenuAPI().getHandlerEventCount(getUID(),
						TransferNode.class) == 0) {
					contactWindow.endTabFlash(getPanel());
				} else {
					contactWindow.startTabFlash(getPanel());
				}
			}
		});
	}

	private void stopFlasher() {
		Skin.validateThread();
		if (tabFlasher != null) {
			tabFlasher.end();
			tabFlasher = null;
		}
	}

	/**
	 * Process the next pending message for the panel. If the peer is offline,
	 * active events are ended. If waiting is requested, poll up to 50 times
	 * for a message and start a flasher when the window is not active.
	 */
	public void processPendingMessages(PeerNodeWrapper wrapper, boolean waitFlag) {
		Skin.validateThread();
		Object[] events = fileEventModel.getEventArray();
		// When the peer is offline, every active event is failed with a connect reason before any
		// message is read.
		if (!wrapper.isOnline()) {
			// handle cancels
			for (int i = 0; i < events.length; i++) {
				FileEvent event = (FileEvent) events[i];
				if (event.isActive()) {
					event.setReason(FileEvent.FAIL_CONNECT);
					event.setStatus(FileEvent.STATUS_FAILED);
					setEventStatus(event, false, false, false);
					// Setting i to -1 restarts the scan at the first entry after each failure, so
					// the whole snapshot is checked again after every status change.
					i = -1;

				}
			}
		}

		// With waitFlag set, polling stops after at most 50 rounds of about 30 ms each, roughly
		// 1.5 seconds, or as soon as a message appears.
		int timeout = 0;
		Object msgObj = transferNode.getNextMessage(getUID());
		while (msgObj == null && waitFlag && timeout < 50) {
			synchronized (this) {
				try {
					// wait releases this object's monitor while sleeping, so synchronized methods
					// such as addFile can run during the poll.
					wait(30);
				} catch (InterruptedException ie) {
				}
			}
			msgObj = transferNode.getNextMessage(getUID());
			timeout++;
			if (msgObj != null) {
				break;
			}
		}
		// The flasher is created even when no message arrived, as long as waiting was requested,
		// the window is inactive and no flasher exists.
		if (waitFlag && !getSkinApplication().isActive() && tabFlasher == null) {
			tabFlasher = getPeerMenuAPI().createFlasher(
					getSkinApplication().getTitle(), 0);
		}
		if (msgObj != null) {
			if (msgObj instanceof TransferWrapper) {
				handleTransfer(null, (TransferWrapper) msgObj, null);
			} else if (msgObj instanceof ExternalFileInvitation) {
				// An external invitation is wrapped as a single-file opcode 1 wrapper, so it
				// follows the same receiveInvitation path with the invitation attached.
				ExternalFileInvitation inv = (ExternalFileInvitation) msgObj;
				TransferWrapper inviteWrapper = new TransferWrapper(inv.getName(),
						null, inv.getSize(), 1,
						true);
				handleTransfer(null, inviteWrapper, inv);

			}
		}
	}

	public void itemStateChanged(ItemEvent event) {
		// Deselection events are ignored; the combo box maps its selection back to an index, given
		// the current index.
		if (event.getStateChange() == ItemEvent.SELECTED) {
			setAutoOptionIndex(autoOptionsBox
					.getFrameItemSelected(getAutoOptionIndex()));
		}
	}

	public void setAutoAccept(boolean autoAccept) {
		// The options combo is only enabled while auto-accept is on, so the overwrite choice is
		// editable only when it can take effect.
		this.autoAccept = autoAccept;
		if (autoAcceptBox != null) {
			autoAcceptBox.setSelected(autoAccept);
			autoOptionsBox.setEnabled(autoAccept);
		}
	}

	public boolean isAutoAccept() {
		return autoAccept;
	}

	public void setAutoOptionIndex(int index) {
		this.autoOptionIndex = index;
		if (autoOptionsBox != null) {
			autoOptionsBox.setFrameItemSelected(autoOptionIndex);
		}
	}

	public int getAutoOptionIndex() {
		return autoOptionIndex;
	}

	public void setDownloadPath(String path) {
		// Passing null goes back to the default per-peer folder, and the label is rebuilt at once
		// either way.
		this.downloadPath = path;
		updateDownloadLabel();
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	protected Icon getFileIcon(String name, boolean big, boolean file) {
		return getPeerMenuAPI().getIconAPI().getFileIcon(name, big, file);
	}

	private void chooseDownloadFolder() {
		int hwnd = skinApi.getWindowReference(getSkinApplication());
		String folder = skinApi.getUtility().browseForFolder(hwnd,
				getFrame(),
				skinApi.getSkin().findStringTableEntry("ft.browse"),
				getDefaultDownloadPath(getSelectedPeer()));
		// A cancelled dialog returns null and leaves the current path unchanged.
		if (folder != null) {
			setDownloadPath(folder);
		}
	}

	/**
	 * The parent folder of the first chosen file is remembered for the next dialog and used as the
	 * root for every selected file. For example, choosing /home/a/x.txt and /home/a/y.txt gives
	 * the root /home/a for both.
	 */
	private void addFiles() {
		int hwnd = skinApi.getWindowReference(getSkinApplication());
		String[] filter = new String[] {
				skinApi.getSkin().findStringTableEntry("ft.all.files"), "*.*" };
		String[] filenames = skinApi.getUtility()
				.getOpenFileName(
						hwnd,
						getFrame(),
						skinApi.getSkin().findStringTableEntry(
								"ft.select.files"),
						transferNode.getFileSelectPath(), "", filter,
						0, true, true);
		if (filenames == null) {
			return;
		}
		if (filenames.length > 0) {
			try {
				getSkinApplication().setCursor(
						getPeerMenuAPI().getCursorWait());
				String path = "";
				File parent = new File(filenames[0]).getParentFile();
				if (parent != null) {
					path = parent.getAbsolutePath();
				}
				transferNode.setFileSelectPath(path);
				FileRegisterSend register = new FileRegisterSend(this);
				for (int i = 0; i < filenames.length; i++) {
					register.add(filenames[i], path);
				}
				// The registrations only take effect on commit; the wait cursor is reset in
				// finally even if registration throws.
				register.commit();
			} finally {
				getSkinApplication().setCursor(
						getPeerMenuAPI().getCursorNormal());
			}
		}
	}

	/** Start transfers for the given events that are still awaiting
	  * acceptance. 
	  */
	protected void startTransfers(FileEvent[] events) {
		// Only events still in STATUS_RECEIEVE_REQUEST are accepted; nulls and events in any other
		// state are skipped but stay in the array given to the task.
		if (events == null) {
			return;
		}
		PeerNodeWrapper wrapper = getSelectedPeer();
		if (wrapper == null) {
			return;
		}
		TransferLog log = new TransferLog();
		for (int i = 0; i < events.length; i++) {
			if (events[i] == null
					|| events[i].getAbsoluteStatus() != FileEvent.STATUS_RECEIEVE_REQUEST) {
				continue;
			}
			// The transfer monitor is looked up by receive path, so a monitor registered for that
			// path before the transfer starts can follow its progress.
			events[i]
					.setTransferMonitor(FileMonitorRegistry
							.getMonitor(events[i].getReceivePath()));
			if (events[i].getDestinationPath() == null) {
				// With no explicit destination, a null monitor is registered under the built
				// destination path, which updateEventStatus unregisters later.
				FileMonitorRegistry.register(
						buildDestinationPath(events[i], wrapper), null);
			}
			log.appendEntry(events[i].getFilename(),
					events[i].getDestinationPath(), 0);
		}
		// The wrapper carries opcode 3 and mode 0, and a task is enqueued even when no event
		// passed the filter, with an empty log.
		TransferWrapper data = new TransferWrapper(log.getNames(),
				log.getValues(), 0, 3,
				false);
		transferManager.getEventQueue().enqueue(
				new TransferTask(events, data, 0));
	}

	/**
	 * Accept the user selected events. The optional subscriber may be set if the
	 * event came from another table.
	 */
	private void acceptSelected(FileEventSubscriber subscriber) {
		// With a subscriber, its table and its own index mapping are used; for the main table,
		// out-of-range rows become null, which startTransfers skips.
		InstanceTable table = (subscriber == null) ? fileTable : subscriber
				.getTable();
		int[] indices = table.getSelectedRows();
		FileEvent[] selected = new FileEvent[indices.length];
		for (int i = 0; i < indices.length; i++) {
			if (subscriber != null) {
				selected[i] = subscriber.get(indices[i]);
			} else if (indices[i] >= 0
					&& indices[i] < fileEventModel.eventCount()) {
				selected[i] = (FileEvent) fileEventModel.getEvent(indices[i]);
			} else {
				selected[i] = null;
			}
		}
		startTransfers(selected);
		// remove the event selections
		table.clearSelection();
	}

	/**
	 * Every entry is used without a null check; startFolderTransfer, the only caller shown, builds
	 * the array from a list of found events.
	 */
	private void sendFiles(FileEvent[] events) {
		if (events == null) {
			return;
		}
		TransferLog log = new TransferLog();
		for (int i = 0; i < events.length; i++) {
			log.appendEntry(events[i].getFilename(),
					events[i].getDestinationPath(), 0);
		}
		// Opcode 4 with ACTION_ACCEPT, which handleTransfer on the receiving end routes to
		// queueFolderReceive.
		TransferWrapper data = new TransferWrapper(log.getNames(),
				log.getValues(), 0, 4,
				false);
		transferManager.getEventQueue().enqueue(
				new TransferTask(events, data, ACTION_ACCEPT));
	}

	/** Pause or unpause the given events. */
	protected void pauseEvents(final FileEvent[] events, final boolean pause) {
		// Runs on a background thread, and only events whose local pause state differs from the
		// request change: a paused event is unpaused when pause is false, and an unpaused one is
		// paused when pause is true.
		new BackgroundTask("Process Pause", true) {
			public void performTask() {
				for (int i = 0; i < events.length; i++) {
					if (events[i] != null) {
						if (events[i].getLocalPause()) {
							if (!pause) {
								events[i].unpause();

							}
						} else { // pause
							if (pause) {
								events[i].pause();
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Split the events into sent and received ones and dispatch the given mode
	 * for each group.
	 */
	protected void applyEventAction(FileEvent[] events, int mode,
			boolean sendRequest) {
		// Sent and received events are dispatched as separate tasks, senders first, because each
		// wrapper carries one sender flag; the list is cleared in between and reused.
		ArrayList list = new ArrayList();
		for (int i = 0; i < events.length; i++) {
			if (events[i] != null && events[i].isSender()) {
				list.add(events[i]);
			}
		}
		dispatchEvents(list, mode, sendRequest, true);
		list.clear();
		for (int i = 0; i < events.length; i++) {
			if (events[i] != null && !events[i].isSender()) {
				list.add(events[i]);
			}
		}
		dispatchEvents(list, mode, sendRequest, false);
	}

	private void dispatchEvents(ArrayList list, int mode, boolean sendRequest,
			boolean sender) {
		// Synchronizes on this, the same monitor used by addFile, addFileBatch and the polling
		// wait in processPendingMessages.
		synchronized (this) {
			final FileEvent[] complete = new FileEvent[list.size()];
			list.toArray(complete);
			TransferLog log = new TransferLog();
			boolean any = false;
			for (int i = 0; i < complete.length; i++) {
				if (complete[i] != null) {
					// The log lists only active events, except in mode 5 where inactive ones are
					// listed too; the task itself still gets every non-null event.
					if (complete[i].isActive() || mode == 5) {
						log.appendEntry(complete[i].getFilename(),
								complete[i].getDestinationPath(), 0);
					}
					any = true;
				}
			}
			// An all-null or empty group enqueues nothing. For example, removing one finished
			// received event gives an empty log, any true, and a task with opcode 2 and sender
			// false.
			if (any) {
				TransferWrapper data = new TransferWrapper(log.getNames(),
						log.getValues(), 0,
						(mode == ACTION_REMOVE) ? 2
								: 7, sender);
				TransferTask action = new TransferTask(complete, data, mode);
				// Tells the task whether a request should go to the peer; clearEvent passes false.
				action.active = sendRequest;
				transferManager.getEventQueue().enqueue(action);
			}
		}
	}

	/**
	 * Remove the given event.
	 */
	public void removeEvent(FileEvent event, boolean sendRequest) {
		if (event != null) {
			applyEventAction(new FileEvent[] { event }, ACTION_REMOVE, sendRequest);
		}
	}

	/**
	 * Clear the given event from the table without sending a request,
	 * including events that are no longer active.
	 */
	protected void clearEvent(FileEvent event) {
		if (event != null) {
			applyEventAction(new FileEvent[] { event }, 5,
					false);
		}
	}

	/**
	 * Remove the set of selected events and notify the peer.
	 */
	private void removeSelectedEvents(FileEventSubscriber subscriber) {
		// Resolves rows the same way acceptSelected does and dispatches only when at least one row
		// maps to an event.
		Skin.validateThread();
		InstanceTable table = subscriber == null ? fileTable : subscriber
				.getTable();
		int[] indices = table.getSelectedRows();
		FileEvent[] selected = new FileEvent[indices.length];
		boolean any = false;
		for (int i = 0; i < indices.length; i++) {
			if (subscriber != null) {
				selected[i] = subscriber.get(indices[i]);
			} else if (indices[i] >= 0
					&& indices[i] < fileEventModel.eventCount()) {
				selected[i] = (FileEvent) fileEventModel.getEvent(indices[i]);
			} else {
				selected[i] = null;
			}
			any = any || (selected[i] != null);
		}
		if (any) {
			applyEventAction(selected, ACTION_REMOVE, true);
		}
		// remove the event selections
		table.clearSelection();
	}

	/**
	 * Return the preferred download path. If this is not set the download
	 * folder is considered the user account path plus a peer-based 
	 * subdirectory. Gets a default path for downloads for the given peer. 
	 */
	protected String getDefaultDownloadPath(PeerNodeWrapper wrapper) {
		// An explicit download path wins. Otherwise the handler's unique identifier names the
		// folder, for example account path plus "File Transfer/received/abc". Without one, the
		// peer's name and UID are used, for example "File Transfer/received/Peer[42]". Null is
		// returned only when no path is set and wrapper is null.
		String path = getDownloadPath();
		if (path == null && wrapper != null) {
			if (fileHandler != null) {
				String uniqueId = fileHandler.getUniqueIdentifier(wrapper
						.getUID());
				if (uniqueId != null) {
					path = getPeerMenuAPI().getAccountPath()
							+ "File Transfer" + "/received/"
							+ uniqueId;

				}
			}
			if (path == null) {
				path = getPeerMenuAPI().getAccountPath() + "File Transfer"
						+ "/received/" + wrapper.getName() + "["
						+ wrapper.getUID() + "]";

			}
		}
		return path;
	}

	protected String getSaveName(FileEvent event, PeerNodeWrapper wrapper) {
		// A name chosen through saveAs overrides the computed destination.
		return event.getSaveAsName() != null ? event.getSaveAsName()
				: buildDestinationPath(event, wrapper);
	}

	/** Return the destination path for the given file event. Includes all 
	  * relative paths for folders. 
	  */
	protected String buildDestinationPath(FileEvent event,
			PeerNodeWrapper wrapper) {
		// Worked example: a filename of "docs\\..\\a/b.txt" becomes "docs/a/b.txt", which splits
		// into prefix "docs/a" and filename "b.txt"; with destination "/dl" the result is
		// "/dl/docs/a/b.txt".
		String filename = toRelativeName(event.getFilename());
		String prefix = "";
		File fileObject = new File(filename);
		File parentObject = fileObject.getParentFile();
		if (parentObject != null) {
			// Backslashes become slashes so the prefix can be joined with '/'; the length is
			// unchanged, so the substring that follows still cuts at the right place.
			prefix = parentObject.getPath().replace('\\', '/');
			filename = filename.substring(prefix.length());
			if (filename.startsWith("/")) {
				filename = filename.substring(1);
			}
		}
		String path = event.getDestinationPath();
		if (path == null) {
			path = getDefaultDownloadPath(wrapper);
			// With no destination and no default folder there is nothing to build on, so null is
			// returned.
			if (path == null) {
				return null;
			}
		}
		if (!path.endsWith("/")) {
			path += "/";
		}
		if (prefix.length() > 0) {
			path += prefix + "/";

		}
		String destinationPath = path + filename;

		// Replacements are applied before slashes are collapsed, so any double slashes they
		// introduce are also reduced.
		destinationPath = pathNormalizer.applyReplacements(destinationPath);

		// A leading "//" is set aside and put back at the end, so only inner double slashes
		// collapse: "//srv//x" becomes "//srv/x".
		boolean alias = destinationPath.startsWith("//");
		if (alias) {
			destinationPath = destinationPath.substring(2);

		}
		while (true) {
			int i = destinationPath.indexOf("//");
			if (i < 0) {
				break;
			}
			destinationPath = destinationPath.substring(0, i) + "/"
					+ destinationPath.substring(i + 2);

		}
		return alias ? "//" + destinationPath : destinationPath;
	}

	/** Return the given name as a relative path below the download folder. */
	private static String toRelativeName(String name) {
		// Splits on both slash kinds and drops empty, "." and ".." parts, so the result is
		// relative and cannot climb above the download folder. For example, "/a/./../b\\c" becomes
		// "a/b/c".
		if (name == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		StringTokenizer tokens = new StringTokenizer(name, "/\\");
		while (tokens.hasMoreTokens()) {
			String part = tokens.nextToken();
			String trimmed = part.trim();
			if (trimmed.equals(".") || trimmed.equals("..")) {
				continue;
			}
			if (buffer.length() > 0) {
				buffer.append('/');
			}
			// The untrimmed part is kept; trimming only decides whether a part is "." or "..".
			buffer.append(part);
		}
		return buffer.toString();
	}

	/** Open the download folder.	 */
	public void openDownloadFolder() {
		Skin.validateThread();
		// Falls back to the peer given at construction when the menu no longer knows the selected
		// peer.
		PeerNodeWrapper wrapper = getSelectedPeer();
		if (wrapper == null) {
			wrapper = peerNode;

		}
		String path = getDefaultDownloadPath(wrapper);
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!file.exists()) {
			// Gives up quietly when the folder cannot be created.
			if (!file.mkdirs()) {
				return;
			}
		}
		getPeerMenuAPI().exploreDirectory(path);
	}

	protected void exploreEventFolder(FileEvent event) {
		Skin.validateThread();
		// Only completed received files and any sent file have a local file to show; for others
		// the call does nothing.
		if (event.getAbsoluteStatus() == FileEvent.STATUS_COMPLETE
				|| event.isSender()) {
			File file;
			if (event.isSender()) {
				file = new File(event.getSendPath());
			} else {
				file = new File(event.getEffectiveReceivePath());
			}
			getPeerMenuAPI().exploreDirectory(file.getParent());

		}
	}

	protected void openEvent(InstanceTable table, FileEvent event) {
		Skin.validateThread();
		if (event.getAbsoluteStatus() == FileEvent.STATUS_COMPLETE
				|| event.isSender()) {
			File file;
			if (event.isSender()) {
				file = new File(event.getSendPath());
			} else {
				file = new File(event.getEffectiveReceivePath());
			}
			// When a subscriber table is given, the dialog is parented to that table's window
			// instead of the tab's frame.
			JFrame frame = table != null ? SkinWindow.getSkinFrame(table)
					.getFrame() : getFrame();
			new ConfirmViewCallback(getPeerMenuAPI(), frame, file
					.getAbsolutePath()).showOrClose();
		}
	}

	private void openSelectedEvent(FileEventSubscriber subscriber,
			boolean allowDoubleAction) {
		Skin.validateThread();
		InstanceTable table = subscriber == null ? fileTable : subscriber
				.getTable();
		// On a double-click, a received event still awaiting acceptance is accepted, and anything
		// else is opened.
		if (table.getSelectedRow() >= 0) {
			FileEvent event = (subscriber == null ) ? (FileEvent) fileEventModel
					.getEvent(table.getSelectedRow())
					: subscriber.get(table.getSelectedRow());
					if (event == null) {
						return;
					}
					if (!event.isSender() && allowDoubleAction) {
						if (event.getStatus() == FileEvent.STATUS_RECEIEVE_REQUEST) {
							acceptSelected(subscriber);
						} else {
							openEvent(table, event);
						}
					} else {
						openEvent(table, event);
					}
		}
	}

	public void parseAction(InstanceQuery component, String[] tokens, int count) {
		Skin.validateThread();
		// Tokens must name PN_FILE_TRANSFER in position 1 and a command in position 2, compared
		// case-insensitively; shorter token lists and unknown commands are ignored.
		if (count < 3 || !tokens[1].equals("PN_FILE_TRANSFER")) {
			return;
		}

		if (tokens[2].equalsIgnoreCase("add")) {
			addFiles();
		} else if (tokens[2].equalsIgnoreCase("download")) {
			openDownloadFolder();
		} else if (tokens[2].equalsIgnoreCase("setdownload")) {
			chooseDownloadFolder();
		} else if (tokens[2].equalsIgnoreCase("resetdownload")) {
			setDownloadPath(null);
		} else if (tokens[2].equalsIgnoreCase("clean")) {
			clearCompleted();
		} else if (tokens[2].equalsIgnoreCase("autoaccept")) {
			setAutoAccept(!isAutoAccept());
		}
	}

	/** Clear all inactive events from the table. */
	private void clearCompleted() {
		Skin.validateThread();
		// Sized from the table's row count, but only indices that the model also holds are read,
		// so extra rows stay null and are never inspected.
		FileEvent events[] = new FileEvent[fileTable.getRowCount()];
		ArrayList list = new ArrayList();
		for (int i = 0; i < events.length; i++) {
			if (i < fileEventModel.eventCount()) {
				events[i] = (FileEvent) fileEventModel.getEvent(i);
				if (!events[i].isActive()) {
					list.add(events[i]);
				}
			}
		}
		if (list.size() > 0) {
			FileEvent [] eventArray = new FileEvent[list.size()];
			list.toArray(eventArray);
			// Inactive events are removed with a request to the peer, as if the user had deleted
			// them.
			applyEventAction(eventArray, ACTION_REMOVE, true);
		}
		fileTable.clearSelection();
	}

	/** Save the given event to the specified file name. */
	protected void saveAs(FileEventSubscriber subscriber, FileEvent event) {
		SkinFrame owner = subscriber != null ? SkinWindow
				.getSkinFrame(subscriber.getTable()) : getSkinApplication();
				// The dialog suggests the receive path's file name. Once a name is confirmed,
				// startTransfers is called, which only proceeds if the event is still a receive
				// request.
				String name = new File(event.getReceivePath()).getName();
				int hwnd = skinApi.getWindowReference(owner);
				String[] filter = new String[] {
						skinApi.getSkin().findStringTableEntry("ft.all.files"),
						"*.*" };
				name = skinApi.getUtility().getSaveFileName(
						hwnd,
						owner.getFrame(),
						skinApi.getSkin().findStringTableEntry("ft.saveas.file"),
						getDefaultDownloadPath(getSelectedPeer()), name, filter,
						0);
				if (name != null) {
					event.setSaveAsName(name);
					startTransfers(new FileEvent[] { event });

				}
	}

	/**
	 * Update the panel title. The title is only shown if the panel is
	 * selected.
	 */
	protected void updateTitle() {
		Skin.validateThread();

		PeerNodeWrapper wrapper = getSelectedPeer();
		if (wrapper == null) {
			return;
		}
		String title;
		if (fileHandler != null) {
			// Handler titles come from the handler; otherwise %1 and %2 in the string-table entry
			// are replaced with the peer's name and UID.
			title = fileHandler.getTitle(wrapper.getUID());
		} else {
			title = Toolbox.replaceAll(skinApi.getSkin().findStringTableEntry(
					"ft.qnext.title"), "%1", wrapper.getName());
			title = Toolbox.replaceAll(title, "%2", Integer.toString(wrapper
					.getUID()));
		}
		// The title is worked out in any case but only applied while this tab is the selected one.
		if (isSelected()) {
			getSkinApplication().getSkinContentPane().setTitle(title);
		}
	}

	private void updateDownloadLabel() {
		Skin.validateThread();
		String path = getDefaultDownloadPath(getSelectedPeer());
		File directory = new File(path);
		// Creates the folder as a side effect. A root such as "/" has an empty name, so the
		// absolute path is shown instead.
		directory.mkdirs();
		String name = directory.getName();
		if (name.length() == 0) {
			name = directory.getAbsolutePath();

		}
		downloadButton.setText(name);
		downloadButton.setToolTipText(path);
		downloadButton.setIcon(getFileIcon(path, false, true));
	}

	/**
	 * Each table gets its own renderer and model for the given subscriber; only the main table,
	 * where subscriber is null, accepts dropped files.
	 */
	protected void initTable(InstanceTable table, FileEventSubscriber subscriber) {
		if (table != null) {
			FileTransferCellRenderer renderer = new FileTransferCellRenderer(
					this, table, subscriber);
			fileEventModel.addListener(renderer);

			table.setModel(new FileEventTableModel(this, subscriber));
			table.setTableHeader(null);
			table.setShowGrid(false);
			table.setShowHorizontalLines(false);
			table.setIntercellSpacing(new Dimension(0, 0));
			table.setDefaultRenderer(TransferProgress.class, renderer);
			if (subscriber == null) {
				table.setDropTarget(new FileDropTarget(this));
			}
			// Row height depends on font metrics, so a Graphics object from the first skin frame
			// is borrowed and disposed right after.
			Graphics g = skinApi.getSkinFrame(0).getFrame().getGraphics();
			table.setRowHeight(renderer.computeRowHeight(g));
			g.dispose();
			table.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					// Double-clicks open or accept the selected event, and the Delete key removes
					// the selection with a request to the peer.
					if (e.getClickCount() == 2 && !e.isConsumed()) {
						openSelectedEvent(subscriber, true);
					}
				}
			});
			table.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_DELETE) {
						removeSelectedEvents(subscriber);
					}
				}
			});

		}
	}

	/** Build the file transfer panel from the skin. */
	private void initSkin() throws Exception {
		// The skin is built in a temporary application, the container is moved into this panel,
		// and the temporary application is then disposed; the container must be removed before
		// dispose.
		SkinApplication skinApp = new SkinApplication();
		skinApp.initializeSkin(skinApi.getSkin(), this,
				"PN_FILE_TRANSFER", true, true);

		InstancePanel container = (InstancePanel) skinApp
				.getSkinContentPane().findComponent(
						"PN_FILE_TRANSFER.container",
						InstancePanel.class);
		container.setDropTarget(new FileDropTarget(this));

		fileTable = (InstanceTable) skinApp.getSkinContentPane()
				.findComponent(
						"PN_FILE_TRANSFER.table",
						InstanceTable.class);
		downloadButton = (InstanceButton) skinApp.getSkinContentPane()
				.findComponent(
						"PN_FILE_TRANSFER.download",
						InstanceButton.class);
		downloadButton.setHorizontalAlignment(SwingConstants.LEFT);
		sendFileButton = skinApp
				.getSkinContentPane().findComponent(
						"PN_FILE_TRANSFER.send.file");
		InstanceQuery settings = skinApp
				.getSkinContentPane().findComponent(
						"PN_FILE_TRANSFER.settings");
		if (settings != null) {
			new SettingsMenuBar(this, settings);

		}
		autoAcceptBox = (InstanceCheckBox) skinApp
				.getSkinContentPane()
				.findComponent(
						"PN_FILE_TRANSFER.autoaccept",
						InstanceCheckBox.class);
		autoOptionsBox = (InstanceComboBox) skinApp
				.getSkinContentPane()
				.findComponent(
						"PN_FILE_TRANSFER.autooptions",
						InstanceComboBox.class);
		if (autoOptionsBox != null) {
			if (fileHandler != null) {
				// With an external handler, combo item 3 is removed before the saved index is
				// applied.
				autoOptionsBox
						.removeFrameItem(3);

			}
			autoOptionsBox.setFrameItemSelected(getAutoOptionIndex());
			autoOptionsBox.addItemListener(this);

		}
		updateStatsText();
		updateDownloadLabel();
		// Brings the checkbox and combo box into line with the current field, since the components
		// did not exist when the field was set.
		setAutoAccept(autoAccept);
		initTable(fileTable, null);
		skinApp.getSkinContentPane().remove(container);
		panel.add(container, java.awt.BorderLayout.CENTER);
		skinApp.dispose();

		// Handles one waiting message without polling so that invitations queued before the tab
		// existed appear right away.
		processPendingMessages(peerNode, false);
	}

	protected PeerNodeWrapper getSelectedPeer() {
		return getPeerMenuAPI().getNode(getUID());
	}

	protected void addStats(int total, int finished, int waiting, int inProgress) {
		// Arguments are deltas added to the running totals, so negative values lower them; for
		// example addStats(1, 0, 1, 0) adds one to the total and to the waiting count.
		statLock.waitForLock();
		statCounts[0] += total;
		statCounts[1] += finished;
		statCounts[2] += waiting;
		statCounts[3] += inProgress;
		updateStatsText();
		statLock.releaseLock();
	}

	private void changeBusy(boolean busy) {
		// Calls must come in pairs: setEventsStatus raises the count to 1 and lowers it back to 0,
		// which triggers one refresh for the whole batch.
		busyCount += busy ? 1 : -1;
		if (busyCount == 0) {
			updateStatsText();

		}
	}

	/** Update the message of the contact panel with statistics. */
	private void updateStatsText() {
		// Deferred to the UI thread, and skipped while the tab is not selected or a batch is still
		// running.
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				if (!isSelected()) {
					return;
				}
				if (busyCount == 0) {
					String text = skinApi.getSkin().findStringTableEntry(
							"ft.stats");
					text = Toolbox.replaceAll(text, "%1", Integer
							.toString(statCounts[0]));
					text = Toolbox.replaceAll(text, "%2", Integer
							.toString(statCounts[1]));
					text = Toolbox.replaceAll(text, "%3", Integer
							.toString(statCounts[2]));
					text = Toolbox.replaceAll(text, "%4", Integer
							.toString(statCounts[3]));
					contactWindow.setMessage(text);
				}
			}
		});
	}

	/** Notify the interface of a file transfer event. Inserts the file into the 
	  * table and adjusts the status depending on auto-accept settings. 
	  *
	  * @param wrapper the transfer representing the file event
	  * @param invite the original invitation for the transferring file 
	  * @param fileList true if the transfer describes a list of files
	  */
	private void receiveInvitation(TransferWrapper wrapper,
			ExternalFileInvitation invite, boolean fileList) {
		Skin.validateThread();
		FileEvent events[] = null;
		// This single event stands for the whole message; for a list it is only used to clear an
		// older invitation with the same name.
		FileEvent event = new FileEvent(this, wrapper.filename, null,
				wrapper.destPath, wrapper.size, FileEvent.STATUS_RECEIEVE_REQUEST, false,
				wrapper.replacePolicy, null);
		event.setExternalFileInvitation(invite);
		if (fileList) {
			// remove old ones if a folder
			removeNodeEvent(event);
			// The wrapper's filename and destPath encode several files, which the parser splits
			// into matching name, destination and size arrays.
			FileListParser listParser = new FileListParser(wrapper.filename,
					wrapper.destPath);
			events = new FileEvent[listParser.count];
			TransferWrapper[] data = new TransferWrapper[listParser.count];
			for (int i = 0; i < listParser.count; i++) {
				events[i] = new FileEvent(this, listParser.names[i], null,
						listParser.destinations[i], listParser.sizes[i],
						FileEvent.STATUS_RECEIEVE_REQUEST, false, wrapper.replacePolicy, null);
				events[i].setExternalFileInvitation(invite);
				if (!wrapper.autoAccept) {
					data[i] = new TransferWrapper(listParser.names[i],
							listParser.destinations[i], listParser.sizes[i],
							1,
							wrapper.sender);
				}
			}
			// add the invitations to the peer node
			NodeEvent[] nodeEvents = new NodeEvent[wrapper.autoAccept ? 0 : data.length];
			for (int i = 0; i < nodeEvents.length; i++) {
				nodeEvents[i] = new NodeEvent(transferNode, data[i],
						getUID());
			}
			getPeerMenuAPI().addEvent(nodeEvents);
			for (int i = 0; i < nodeEvents.length; i++) {
				// Invitations added here are marked processed right away, so they stay listed
				// without being handled a second time.
				nodeEvents[i].setProcessed(true);

			}
			updateTabFlash();
		} else {
			events = new FileEvent[1];
			events[0] = event;

		}

		PeerNodeWrapper peer = getPeerMenuAPI().getNode(getUID());
		if (peer != null) {
			for (int i = 0; i < events.length; i++) {
				FileEvent current = events[i];
				// A monitor registered for the exact destination path in advance is attached as a
				// listener to the new event.
				String destinationPath = buildDestinationPath(current, peer);
				FileTransferMonitor monitor = FileMonitorRegistry
						.getMonitor(destinationPath);
				if (FileMonitorRegistry.isDebug()) {
					System.out.println("Receive: " + destinationPath + " initial monitor: "
							+ monitor);
				}
				if (monitor != null) {
					current.addListener(monitor);
				}
			}
		}
		// New events are inserted and selected before the invitation is linked to them and before
		// they queue their first update.
		selectEvents(events, true);
		if (invite != null) {
			invite.setFileEvent(events);

		}
		for (int i = 0; i < events.length; i++) {
			events[i].queueUpdateEvent(true);

		}
		// Either the local setting or the sender's flag is enough to start the transfer without
		// the user.
		if (autoAccept || wrapper.autoAccept) {
			startTransfers(events);
		}
	}

	private void startFolderTransfer(TransferWrapper wrapper) {
		FileListParser parser = new FileListParser(wrapper.filename,
				wrapper.destPath);
		ArrayList list = new ArrayList();
		for (int i = 0; i < parser.count; i++) {
			// Only sent events still waiting in STATUS_SEND_REQUEST are picked up; events not
			// found, or in another state, are left alone.
			FileEvent event = findEvent(parser.names[i],
					parser.destinations[i], true);
			// accept the transmission so the files are sent
			if (event != null && event.getAbsoluteStatus() == FileEvent.STATUS_SEND_REQUEST) {
				list.add(event);
			}
		}
		FileEvent[] events = new FileEvent[list.size()];
		for (int i = 0; i < events.length; i++) {
			events[i] = (FileEvent) list.get(i);
		}
		// The events are put on the file queue first, then the acceptance task is enqueued, so the
		// queue already holds them when that task runs.
		transferManager.getFileQueue().queueEvents(events);
		sendFiles(events);
	}

	private void queueFolderReceive(TransferWrapper data) {
		FileListParser parser = new FileListParser(data.filename,
				data.destPath);
		ArrayList list = new ArrayList();
		for (int i = 0; i < parser.count; i++) {
			// Looks up received events only; those found are put on the file queue to wait for
			// incoming data.
			FileEvent event = findEvent(parser.names[i],
					parser.destinations[i], false);
			if (event != null) {
				list.add(event);

			}
		}
		FileEvent[] events = new FileEvent[list.size()];
		for (int i = 0; i < events.length; i++) {
			events[i] = (FileEvent) list.get(i);
		}
		transferManager.getFileQueue().queueEvents(events);
	}

	private void endFolderTransfer(TransferWrapper wrapper) {
		FileListParser parser = new FileListParser(wrapper.filename,
				wrapper.destPath);
		ArrayList list = new ArrayList();
		for (int i = 0; i < parser.count; i++) {
			FileEvent event = findEvent(parser.names[i],
					parser.destinations[i], !wrapper.sender);
			if (event != null) {
				list.add(event);
			}
		}
		FileEvent[] events = new FileEvent[list.size()];
		for (int i = 0; i < events.length; i++) {
			events[i] = (FileEvent) list.get(i);
		}
		setEventsStatus(events, false, wrapper.opcode == 2,
				false);
	}

	/** Handle transfer requests and commands from the peer. */
	public void handleTransfer(BroadcastNode connection,
			TransferWrapper wrapper, ExternalFileInvitation fileInvite) {
		switch (wrapper.opcode) {
		case 2:
		case 7:
			endFolderTransfer(wrapper);
			break;
		case 3:
			startFolderTransfer(wrapper);
			break;
		case 4:
			queueFolderReceive(wrapper);
			break;
		case 5: {
			// An opcode 5 message starts data flow for a matching sent event; with no match, the
			// given connection is terminated.
			FileEvent event = findEventFor(wrapper, true);
			if (event != null) {
				// add the send event to the queue
				transferManager.getFileQueue().sendFile(connection, event, 0);
			} else {
				connection.terminate();
			}
		}
		break;
		case 1:
			receiveInvitation(wrapper, fileInvite, false);
			break;
		case 6:
			receiveInvitation(wrapper, fileInvite, true);
			break;
		// Unknown opcodes are ignored.
		default: // pass
		}
	}

	/** Determine whether the given wrapper is valid and acceptable. */
	public boolean canAccept(TransferWrapper wrapper) {
		// reject an invitation if a matching received event already exists
		if (wrapper.opcode == 1) {
			// Only opcode 1 invitations are checked, and one is refused when a received event with
			// the same name and destination already exists.
			FileEvent event = findEventFor(wrapper, false);
			if (event != null) {
				return false;
			}
		}
		return true;
	}

	private TransferWrapper createWrapper(String fileName, String rootName,
			String destPath, boolean autoAccept, int replacePolicy,
			final FileTransferMonitor monitor, boolean doSend) {
		if (fileName != null) {
			// All three paths are converted to forward slashes before the root is cut from the
			// file name.
			fileName = fileName.replace('\\', '/');

		}
		if (rootName != null) {
			rootName = rootName.replace('\\', '/');

		}
		if (destPath != null) {
			destPath = destPath.replace('\\', '/');

		}
		File fileObject = new File(fileName);
		long size = fileObject.length();
		// check to see if the file is not a regular file
		if (size == 0 && fileObject.exists() && !fileObject.isFile()) {
			return null;
		}
		if (fileName == null || rootName == null) {
			return null;
		}
		// Worked example: fileName "C:\\d\\x.txt" with root "C:\\d" becomes "C:/d/x.txt" and
		// "C:/d", giving "/x.txt" and then "x.txt".
		String relativeName = fileName.substring(rootName.length());
		if (relativeName.startsWith(File.separator)) {
			relativeName = relativeName.substring(File.separator.length());
		}
		if (relativeName.startsWith("/")) {
			relativeName = relativeName.substring(1);

		}
		TransferWrapper wrapper = new TransferWrapper(relativeName, destPath,
				size, 1, true);
		wrapper.autoAccept = autoAccept;
		wrapper.replacePolicy = replacePolicy;
		// check to see if the file is already pending
		if (findEventFor(wrapper, true) != null) {
			return null;
		}
		if (doSend) {
			// The task carries the local File and the monitor so that the send can later read the
			// data and report progress.
			transferManager.getEventQueue().enqueue(
					new TransferTask(fileObject,
									wrapper, ACTION_SEND,
									monitor));
		}
		return wrapper;
	}

	/**
	 * Add the file with the given name to the sending queue. This causes the
	 * transfer process to be initiated. Returns whether the file was added.
	 */
	public synchronized boolean addFile(String fileName, String rootName,
			String destPath, boolean autoAccept, int replacePolicy,
			final FileTransferMonitor monitor) {
		// Synchronized on this, so adds cannot overlap each other or dispatchEvents.
		return createWrapper(fileName, rootName, destPath, autoAccept,
				replacePolicy, monitor, true) != null;
	}

	public synchronized void addFileBatch(String[] fileNames,
			String[] rootNames, String[] destPaths, boolean autoAccept,
			int replacePolicy, final FileTransferMonitor monitor) {
		ArrayList fileObjects = new ArrayList();
		ArrayList transferObjects = new ArrayList();
		TransferLog log = new TransferLog();
		// Files are checked one by one without sending; refused ones are left out of the batch,
		// and accepted ones are logged with their sizes.
		for (int i = 0; i < fileNames.length; i++) {
			TransferWrapper wrapper = createWrapper(fileNames[i], rootNames[i],
					destPaths[i], autoAccept, replacePolicy, monitor, false);
			if (wrapper != null) {
				fileObjects.add(new File(fileNames[i].replace('\\', '/')));
				transferObjects.add(wrapper);
				log.appendEntry(wrapper.filename, wrapper.destPath, wrapper.size);

			}
		}
		String names = log.getNames();
		// Nothing is enqueued when every file was refused.
		if (names.length() == 0) {
			return;
		}
		// One opcode 6 wrapper describes the whole batch, which handleTransfer on the receiving
		// end routes to the list form of receiveInvitation.
		TransferWrapper wrapper = new TransferWrapper(names, log.getValues(), 0,
				6, true);
		transferManager.getEventQueue().enqueue(
				new TransferTask(fileObjects.toArray(), transferObjects
								.toArray(), wrapper,
								4, monitor));
	}

	/** Refresh the display for the given event. */
	protected void refreshEvent(FileEvent event) {
		Skin.validateThread();
		if (event != null) {
			// Only the row holding the event is repainted, in the main table and in each
			// subscriber table that shows it.
			int index = fileEventModel.indexOfEvent(event);
			if (index >= 0) {
				Rectangle rect = fileTable.getCellRect(index, 0, false);
				fileTable.repaint(rect);

			}
			synchronized (subscribers) {
				for (int i = 0; i < subscribers.size(); i++) {
					FileEventSubscriber subscriber = (FileEventSubscriber) subscribers
							.get(i);
					index = subscriber.indexOf(event);
					if (index >= 0) {
						Rectangle rect = subscriber.getTable().getCellRect(
								index, 0, false);
						subscriber.getTable().repaint(rect);

					}
				}
			}
		}
	}

	public FileEvent findEvent(String fileName, String destPath, boolean sender) {
		return fileEventModel.findEvent(fileName, destPath, sender);
	}

	private FileEvent findEventFor(TransferWrapper wrapper, boolean sender) {
		return findEvent(wrapper.filename, wrapper.destPath, sender);
	}

	/**
	 * Find the file event for the given file name and the selected peer.
	 */
	public FileEvent findEventByPath(String fileName, boolean sender) {
		// Matches within the currently selected peer rather than by destination path.
		return fileEventModel.findEventForWrapper(getSelectedPeer(), fileName,
				sender);
	}

	/** Return all file events. */
	public FileEvent[] getAllEvents() {
		// Copies the model's snapshot into a typed array; later changes to the model do not show
		// up in it.
		Object[] objects = fileEventModel.getEventArray();
		FileEvent events[] = new FileEvent[objects.length];
		for (int i = 0; i < objects.length; i++) {
			events[i] = (FileEvent) objects[i];

		}
		return events;
	}

	/** Set the given events to be selected in the table model. */
	protected void selectEvents(FileEvent[] events, boolean selectAdded) {
		Skin.validateThread();
		if (fileEventModel.eventCount() == 0) {
			fileTable.clearSelection();
		}
		ListSelectionModel model = fileTable.getSelectionModel();
		// Selected rows are read before the insert so they can be moved down by the number of new
		// events. For example, rows 0 and 2 with 3 new events become rows 3 and 5, plus rows 0 to
		// 2 when selectAdded is set.
		int[] rows = fileTable.getSelectedRows();
		if (events != null) {
			fileEventModel.addEvents(events);
			fileTable.revalidate();
			// Batching the selection changes means listeners see one combined update.
			model.setValueIsAdjusting(true);
			model.clearSelection();
			if (selectAdded) {
				model.addSelectionInterval(0, events.length - 1);
			}
			for (int i = 0; i < rows.length; i++) {
				model.addSelectionInterval(rows[i] + events.length, rows[i]
						+ events.length);
			}
			model.setValueIsAdjusting(false);
			fileTable.repaint();
		}
	}

	protected void removeNodeEvent(FileEvent event) {
		if (event != null) {
			removeNodeEvents(new FileEvent[] { event });
		}
	}

	/**
	 * Remove the file transfer invitations from the peer node that belong to
	 * the given events.
	 */
	protected void removeNodeEvents(FileEvent[] events) {
		// Each event is matched with the first posted invitation that names the same file, or
		// whose data is the same external invitation; all matches are removed in one call, then
		// the flash state is refreshed.
		NodeEvent[] nodeEvents = getPeerMenuAPI().getHandlerEvents(getUID(),
				TransferNode.class);
		ArrayList list = new ArrayList();

		for (int i = 0; i < events.length; i++) {
			if (events[i] == null) {
				continue;
			}
			NodeEvent found = null;
			for (int j = 0; j < nodeEvents.length; j++) {
				if (nodeEvents[j].getData() instanceof TransferWrapper) {
					if (Toolbox.filenameEquals(
							((TransferWrapper) nodeEvents[j].getData()).filename,
							events[i].getFilename())) {
						found = nodeEvents[j];
						break;
					}
				} else if (nodeEvents[j].getData() instanceof ExternalFileInvitation
						&& ((ExternalFileInvitation) nodeEvents[j].getData())
						.equals(events[i].getExternalFileInvitation())) {
					found = nodeEvents[j];
					break;
				}
			}
			if (found != null) {
				list.add(found);

			}

		}
		NodeEvent[] removalEvents = new NodeEvent[list.size()];
		for (int i = 0; i < removalEvents.length; i++) {
			removalEvents[i] = (NodeEvent) list.get(i);
		}
		getPeerMenuAPI().removeEvent(removalEvents);
		updateTabFlash();
	}

	/** Update the status for one or more events in the table. */
	protected void setEventsStatus(FileEvent[] events, boolean removeFlag,
			boolean cancelFlag, boolean localCancel) {
		// Null and empty arrays return early, before any invitation removal or busy counting.
		if (events == null) {
			return;
		}
		if (events.length == 0) {
			return;
		}
		removeNodeEvents(events);

		changeBusy(true);
		// Each event is updated without per-event SWOPs. Inactive events are then pruned once, and
		// each table gets a single pair of SWOP operations afterwards.
		for (int i = 0; i < events.length; i++) {
			updateEventStatus(events[i], removeFlag, cancelFlag, localCancel,
					false);
		}
		fileEventModel.removeInactive();

		SWOP ops[] = new SWOP[] { new SWOP(15, fileTable, null),
				new SWOP(9, fileTable, null) };
		SWOP.go(ops, false);
		// generate SWOP commands for each subscriber
		synchronized (subscribers) {
			for (int i = 0; i < subscribers.size(); i++) {
				FileEventSubscriber subscriber = (FileEventSubscriber) subscribers
				.get(i);
				ops = new SWOP[] {
						new SWOP(15,
								subscriber.getTable(), null),
								new SWOP(9,
										subscriber.getTable(), null) };
						SWOP.go(ops, false);
			}
		}
		changeBusy(false);
	}

	protected void setEventStatus(FileEvent event, boolean removeFlag,
			boolean cancelFlag, boolean localCancel) {
		if (event == null) {
			return;
		}
		// Only received events have posted invitations to remove; unlike setEventsStatus, this
		// path applies SWOPs for the single event.
		if (!event.isSender()) {
			// remove the corresponding invitation from the peer node
			removeNodeEvent(event);
		}
		updateEventStatus(event, removeFlag, cancelFlag, localCancel, true);
	}

	/**
	 * Update the status for the given event and refresh the tables. Events
	 * that end up finished are removed from the list when localCancel is set,
	 * otherwise they are marked as failed.
	 */
	private void updateEventStatus(FileEvent event, boolean removeFlag,
			boolean cancelFlag, boolean localCancel, boolean doSWOP) {
		if (event == null) {
			return;
		}
		// Taken before any status change, so the monitor is unregistered only for events that were
		// active on entry.
		boolean wasActive = event.isActive();
		boolean finished = removeFlag;
		if (cancelFlag) {
			event.setReason(FileEvent.FAIL_CANCEL);
		}
		// Without an external handler the file queue handles the event. With one, a received event
		// is declined while still a request and cancelled otherwise, and a sent event is marked
		// failed with a lost-connection reason.
		if (getFileHandler() == null) {
			transferManager.getFileQueue().handleEvent(event, true);
		} else if (!event.isSender()) {
			if (event.getAbsoluteStatus() == FileEvent.STATUS_RECEIEVE_REQUEST) {
				fileHandler.declineReceiveFile(getUID(), event);
			} else {
				fileHandler.cancelReceiveFile(getUID(), event);
			}
		} else {
			event.setReason(FileEvent.FAIL_LOST_CONNECT);
			event.setStatus(FileEvent.STATUS_FAILED);
		}
		// An event still reconnecting at this point is failed with a connect reason.
		if (event.getAbsoluteStatus() == FileEvent.STATUS_RECONNECTING) {
			event.setReason(FileEvent.FAIL_CONNECT);
			event.setStatus(FileEvent.STATUS_FAILED);
		}
		// Unless removal was asked for, an unanswered send request becomes declined, and an
		// unanswered receive request counts as finished.
		if (event.getAbsoluteStatus() == FileEvent.STATUS_SEND_REQUEST
				&& !removeFlag) {
			event.setStatus(FileEvent.STATUS_DECLINED);
		} else if (event.getAbsoluteStatus() == FileEvent.STATUS_RECEIEVE_REQUEST
				&& !removeFlag) {
			finished = true;
		}

		if (finished) {
			if (localCancel) {
				fileEventModel.removeEvent(event, doSWOP);
				// notify subscribers that event has been removed
				synchronized (subscribers) {
					for (int i = 0; i < subscribers.size(); i++) {
						FileEventSubscriber subscriber = (FileEventSubscriber) subscribers
						.get(i);
						subscriber.removedEvent(event);
					}
				}
			} else {
				event.setReason(FileEvent.FAIL_CANCEL);
				event.setStatus(FileEvent.STATUS_FAILED);
			}
		}
		// SWOP 15 goes to every table; SWOP 9 only when the event was not finished.
		if (doSWOP) {
			new SWOP(15, fileTable, null, true).go();
			synchronized (subscribers) {
				for (int i = 0; i < subscribers.size(); i++) {
					FileEventSubscriber subscriber = (FileEventSubscriber) subscribers
					.get(i);
					new SWOP(15, subscriber.getTable(),
							null, true).go();
				}
			}
			if (!finished) {
				new SWOP(9, fileTable, null, true)
				.go();
				synchronized (subscribers) {
					for (int i = 0; i < subscribers.size(); i++) {
						FileEventSubscriber subscriber = (FileEventSubscriber) subscribers
						.get(i);
						new SWOP(9,
								subscriber.getTable(), null, true)
								.go();
					}
				}
			}
		}
		if (!event.isSender() && wasActive) {
			FileMonitorRegistry.unregister(buildDestinationPath(event,
					getSelectedPeer()));
		}
	}

}
