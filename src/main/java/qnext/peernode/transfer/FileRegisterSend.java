package qnext.peernode.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An object to help senders of asynchronous file requests to register
 * and send the requests as a group.
 */
public final class FileRegisterSend
	{
	private FileTransferPanel manager = null;
	/**
	 * Each entry is a two-element array holding the path and the name.
	 */
	private final List pendingEntries = Collections.synchronizedList(new ArrayList());
	
	protected FileRegisterSend(FileTransferPanel manager)
		{ this.manager = manager; }
		
	/**
	 * Adds a send request as a part of the internal queue to be sent.
	 *
	 * @param path the path of the file.
	 * @param name the true name or alias of the file.
	 */
	public void add(String path, String name)
		{ pendingEntries.add(new String[] { path, name }); }
		
	/**
	 * Returns the number of entries that have been registered so far.
	 */
	public int size()
		{ return pendingEntries.size(); }
	
	/**
	 * Sends the registered entries to the remote host.
	 */
	public void commit()
		{
		String[] paths = null;
		String[] names = null;
		String[] aliases = null;
		
		// Without a manager the arrays stay null. The thread still runs, and then clears every
		// pending entry.
		if (manager != null)
			{
			// The snapshot is taken under the list lock, so entries added after this point wait
			// for a later commit.
			synchronized (pendingEntries)
				{
				paths = new String[pendingEntries.size()];
				names = new String[pendingEntries.size()];
				aliases = new String[pendingEntries.size()];
				
				for (int i = 0; i < pendingEntries.size(); i++)
					{
					String[] entry = (String[])pendingEntries.get(i);
					paths[i] = entry[0];
					names[i] = entry[1];
					aliases[i] = null;
					}
				}
			}

		// Hand the collected entries to a background thread.
		new SendRequestThread(paths, names, aliases).start();
		}
		
	/**
	 * Background thread that passes the registered file send requests
	 * to the manager.
	 */
	private class SendRequestThread extends Thread implements FileTransferMonitor
		{
		private String[] paths = null;
		private String[] names = null;
		private String[] aliases = null;
		
		public SendRequestThread(String[] paths, String[] names, String[] aliases)
			{
			this.paths = paths;
			this.names = names;
			this.aliases = aliases;
			}

		// Methods for the transfer monitor interface.
		public void prepareSend(FileEvent event) {}
		/**
		 * These are no-ops, and confirmReceive always accepts.
		 */
		public void updateEvent(FileEvent event, boolean visualsOnly) {}
		public boolean confirmReceive(FileEvent event)
			{ return true; }

		@Override
		public void run()
			{
			// This checks the live list size, not the snapshot length.
			if (manager != null && pendingEntries.size() > 0)
				manager.addFileBatch(paths, names, aliases, false, FileTransferAPI.QUERY_REPLACE, null);

			synchronized (pendingEntries)
				{ pendingEntries.subList(0, paths == null ? pendingEntries.size() : paths.length).clear(); }
			}
		}
	}
