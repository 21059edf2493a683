package qnext.peernode.transfer;

import com.qnext.skin.SWOP;

/**
 * Provides a registered way for other components to subscribe to the file
 * event queue to be informed of changes to the state of the event.
 */
public final class FileEventSubscriber
	{
	private final java.util.ArrayList events = new java.util.ArrayList();
	private com.qnext.skin.InstanceTable table = null;
	private FileTransferPanel manager = null;
	private String title = null;
	
	/**
	 * Protected constructor to create a subscriber.
	 */
	protected FileEventSubscriber(FileTransferPanel manager, 
			com.qnext.skin.InstanceQuery instance, String title)
		{
		this.manager = manager;
		this.title = title;
		
		// The template table comes wrapped in an InstanceScrollPane, and the table is the
		// viewport's view.
		com.qnext.skin.InstanceScrollPane pane = (com.qnext.skin.InstanceScrollPane)manager.getPeerMenuAPI().skin.getUtility().createTemplateTable(true);
		
		table = (com.qnext.skin.InstanceTable)pane.getViewport().getView();
		manager.initTable(table, this);

		instance.getBaseComponent().setLayout(new java.awt.BorderLayout());
		instance.getBaseComponent().add(java.awt.BorderLayout.CENTER, pane);

		pane.setBorder(null);
			
		((com.qnext.skin.SkinWindow.getSkinFrame(instance.getBaseComponent())).
			getSkinContentPane()).resizeComponents(instance.getBaseComponent());

		instance.getBaseComponent().getParent().invalidate();
		instance.getBaseComponent().getParent().repaint();

		// Register the component as a file event listener.
		manager.addSubscriber(this);
		
		// Add the subscriber's event as some may be older and already
		// active.
		FileEvent[] manEvents = manager.getAllEvents();
		for (int i = 0; i < manEvents.length; i++)
			{
			// Only active events are shown. Completed and failed ones are skipped.
			if (manEvents[i].isActive())
				addEvent(manEvents[i]);
			}
		}
		
	protected String getTitle()
		{ return title; }
		
	protected void unregister()
		{ manager.removeSubscriber(this); }
		
	// Returns the internal table that is used for display purposes.
	protected com.qnext.skin.InstanceTable getTable()
		{ return table; }
		
	/**
	 * Returns true if the event is currently contained in the subscribers
	 * event container.
	 */
	public boolean contains(FileEvent event)
		{ synchronized (events) { return events.contains(event); } }
		
	/**
	 * Returns the index of the event, or -1 if it is not contained in
	 * the subscriber's internally held events.
	 */
	public int indexOf(FileEvent event)
		{ synchronized (events) { return events.indexOf(event); } }
	
	public int size()
		{ synchronized (events) { return events.size(); } }
		
	public FileEvent get(int row)
		{ 
		synchronized (events)
			{
			// A row out of range returns null instead of throwing.
			if (row < 0 || row >= events.size())
				return null;
			
			return (FileEvent)events.get(row);
			}
		}
		
	public void revalidate()
		{ 
		SWOP.go(new SWOP[] {
				new SWOP(15, table, null), 
				new SWOP(9, table, null) },false); 
		}
		
	/**
	 * Adds an event to the subscriber's view. The event is expected
	 * to be in a state of readiness. Validation will be used to assure
	 * that the event is active.
	 */
	public boolean addEvent(FileEvent event)
		{
		// The active check runs outside the lock. There is no duplicate check, so the same event
		// can be added twice.
		if (event.isActive())
			{
			synchronized (events)
				{ return events.add(event); }
			}
		
		// Inactive events are not added; log the attempt.
		System.err.println("Attempt to add inactive event to file subscriber queue ignored: " + event.getDisplayFilename());	
		return false; 
		}
		
	/**
	 * Removes an event from the internal queue.
	 */
	public boolean removedEvent(FileEvent event)
		{
		// Removes only the first occurrence.
		synchronized (events)
			{ return events.remove(event); }
		}
	
	/**
	 * Returns the height of an event row in pixels.
	 */
	public int getEventHeight()
		{ return table.getRowHeight(); }
	}
