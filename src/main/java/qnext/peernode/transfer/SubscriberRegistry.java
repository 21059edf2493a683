/*
 * Keeps a list of FileEventSubscriber objects guarded by a lock on that list: subscribe creates
 * one and records it, and unsubscribe unregisters and drops only subscribers found in the list.
 */
package qnext.peernode.transfer;

import com.qnext.skin.InstanceQuery;

import java.util.ArrayList;

public final class SubscriberRegistry
{
	private final ArrayList subscribers = new ArrayList();

	protected SubscriberRegistry()
	{
	}

	protected FileEventSubscriber subscribe(FileTransferPanel panel, InstanceQuery instanceQuery,
			String name)
	{
		FileEventSubscriber subscriber = null;

		synchronized (this.subscribers)
		{
			subscriber = new FileEventSubscriber(panel, instanceQuery, name);
			this.subscribers.add(subscriber);
		}

		return subscriber;
	}

	protected void unsubscribe(FileEventSubscriber subscriber)
	{
		synchronized (this.subscribers)
		{
			// A subscriber that is not in the list, such as one already removed, is skipped
			// without calling unregister.
			if (this.subscribers.contains(subscriber))
			{
				subscriber.unregister();
				this.subscribers.remove(subscriber);
			}
		}
	}
}
