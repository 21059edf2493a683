/*
 * Bundles the inputs of one transfer: what to move, the wrapper, an action code and a progress
 * monitor. Each constructor fills in one form of source (an event array, a single event, a file,
 * or paired source and destination item arrays) and leaves the other source fields null.
 */
package qnext.peernode.transfer;

import java.io.File;

public final class TransferTask
{
	/**
	 * State codes run from 0 to 5; none of them is read inside this class.
	 */
	protected static final int   STATE_IDLE      = 0;
	protected static final int   STATE_ACTIVE    = 1;
	protected static final int   STATE_PAUSED    = 2;
	protected static final int   STATE_DONE      = 3;
	protected static final int   STATE_FAILED    = 4;
	protected static final int   STATE_CANCELLED = 5;

	protected FileEvent          event           = null;
	protected TransferWrapper    wrapper         = null;
	protected File               file            = null;

	protected int                action;
	protected FileTransferMonitor monitor        = null;
	protected String             destinationPath = null;

	/**
	 * Starts as true for every new task; no constructor changes it.
	 */
	protected boolean            active          = true;

	protected Object[]           sourceItems     = null;
	protected Object[]           destItems       = null;
	protected FileEvent[]        events          = null;

	/**
	 * Takes no monitor, so monitor stays null for tasks built from an array of events.
	 */
	protected TransferTask(FileEvent[] events, TransferWrapper wrapper, int action)
	{
		this.events = events;
		this.wrapper = wrapper;
		this.action = action;

		// Without a wrapper, destinationPath stays null instead of raising an error.
		if (wrapper != null)
		{
			destinationPath = wrapper.destPath;
		}
	}

	protected TransferTask(FileEvent event, TransferWrapper wrapper, int action,
			FileTransferMonitor monitor)
	{
		this.event = event;
		this.wrapper = wrapper;
		this.action = action;
		this.monitor = monitor;

		if (wrapper != null)
		{
			destinationPath = wrapper.destPath;
		}
	}

	protected TransferTask(File file, TransferWrapper wrapper, int action, FileTransferMonitor monitor)
	{
		this.file = file;
		this.wrapper = wrapper;
		this.action = action;
		this.monitor = monitor;

		if (wrapper != null)
		{
			destinationPath = wrapper.destPath;
		}
	}

	protected TransferTask(Object[] sourceItems, Object[] destItems, TransferWrapper wrapper,
			int action, FileTransferMonitor monitor)
	{
		this.sourceItems = sourceItems;
		this.destItems = destItems;
		this.wrapper = wrapper;
		this.action = action;
		this.monitor = monitor;

		if (wrapper != null)
		{
			destinationPath = wrapper.destPath;
		}
	}
}
