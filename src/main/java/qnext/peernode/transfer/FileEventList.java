package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import qnext.services.peernode.PeerNodeWrapper;

/**
 * A list of file-transfer events.
 */
public final class FileEventList {
   /**
    * Compound operations on this list also lock on the list itself, so index reads, cache rebuilds
    * and removals see a consistent list.
    */
   private final List events = Collections.synchronizedList(new LinkedList());  // a list of FileEvent objects
   private final ArrayList listeners = new ArrayList();
   /**
    * Sorted snapshot of events used by findEvent. It is reset to null when an event is added or
    * force-removed, and findEvent rebuilds it on its next call.
    */
   private FileEvent[] sortedCache = null;
   private FileTransferPanel controller;

   public FileEventList(FileTransferPanel controller) {
      this.controller = controller;
   }

   public void addListener(FileEventHandler handler) {
      synchronized (listeners) {
         listeners.add(handler);
      }
   }

   public void removeListener(FileEventHandler handler) {
      synchronized (listeners) {
         listeners.remove(handler);
      }
   }

   /**
    * addEvent and removeEvent call this while holding the events lock, so handlers run inside that
    * lock.
    */
   private void notifyListeners(FileEvent e, boolean added) {
      synchronized (listeners) {
         for (int i = 0; i < listeners.size(); i++)
            ((FileEventHandler)listeners.get(i)).onFileEvent(e, added);
      }
   }


   //region Event List Interface
   //-----------------------------------------------------------------------------------------------------------------------------


   // Returns the number of events in the pending file-event list.
   public int eventCount() { return events.size(); }

   // Returns the event at the given position in the file-event list, or null if there is none.
   public Object getEvent(int index) {
      // Any failure, including an out-of-range index, gives null rather than an exception.
      try { return events.get(index); } catch (Throwable t) { return null; }
   }

   // Returns the index of a specific event, specified by reference.
   public int indexOfEvent(FileEvent event) {
      return events.indexOf(event);
   }

   // Adds all specified events to the list, except those without an external invitation
   // that match an event already in the list
   public void addEvents(FileEvent[] items) {
      // Works on a copy so that nulling out duplicates leaves the caller's array unchanged. Null
      // entries are skipped, and events with an external invitation are always added.
      items = items.clone();

      // drop items that match an event already in the list
      for (int i = 0; i < items.length; i++)
         if (items[i] != null && items[i].getExternalFileInvitation() == null)
            if (findEvent(items[i].getFilename(), items[i].getDestinationPath(), items[i].isSender()) != null)
               items[i] = null;

      // add remaining items to queue
      for (int i = 0; i < items.length; i++)
         if (items[i] != null) addEvent(items[i]);
   }

   // Adds a file transfer event to the file-event list.
   private void addEvent(FileEvent e) {
      // Status codes: -1 is inactive, 0 is processing, +1 is pending. Each code feeds one addStats
      // counter.
      int status = -1;

      synchronized (events) {
         // The newest event goes to index 0.
         events.add(0, e);
         notifyListeners(e, true);
         sortedCache = null;

         synchronized (e) {
            if (e.isActive())
               if (e.isProcessing())
                  status = 0;  // indicates e is processing
               else
                  status = +1;  // indicates e is pending
            else
               status = -1;  // indicates e is inactive

            // The event is marked ready only after it is in the list. findEvent matches ready
            // events only.
            e.setReady(true);
         }
      }

      // Called outside both locks. For example, a pending event adds (1, 0, 1, 0).
      controller.addStats(1, status == -1 ? 1 : 0, status == 1 ? 1 : 0, status == 0 ? 1 : 0);
   }

   public void removeInactive() {
      synchronized (events) {
         // Walks backwards so removals do not shift entries that have not been visited yet.
         for (int i = events.size() - 1; i >= 0; i--) {
            FileEvent e = (FileEvent)events.get(i);
            // Events that removeEvent cleared without force are dropped here.
            if (!e.isReady()) {
               events.remove(e);
               notifyListeners(e, false);
            }
         }
      }
   }

   // Removes the file-transfer event from the file-event list.
   public boolean removeEvent(FileEvent e, boolean force) {
      // Only a ready event changes the stats. A second removeEvent on the same event reports (0,
      // 0, 0, 0).
      int delta = 0, inactive = 0, pending = 0, processing = 0;

      synchronized (e) {
         if (e.isReady()) {
            delta = -1;
            e.setReady(false);
            if (!e.isActive()) {
               inactive = -1;
            } else if (e.isProcessing()) {
               processing = -1;
            } else {
               pending = -1;
            }
         }
      }

      controller.addStats(delta, inactive, pending, processing);

      // Without force the event stays in the list but is no longer ready, and true is returned
      // whatever happened.
      if (force) {
         synchronized (events) {
            sortedCache = null;
            boolean result = events.remove(e);
            notifyListeners(e, false);
            return result;
         }
      } else {
         return true;
      }
   }


   public Object[] getEventArray() { return events.toArray(); }


   // Searches for a given event in the list. If an event can't be found,
   // null is returned.
   public FileEvent findEvent(String sourceFilename, String destinationPath, boolean senderEvent) {

      // build the sorted cache on demand
      synchronized (events) {
         // The binary search below relies on the natural order of FileEvent following getSortKey.
         if (sortedCache == null) {
            Object[] eventArray = getEventArray();
            sortedCache = new FileEvent[eventArray.length];
            for (int i = 0; i < eventArray.length; i++) sortedCache[i] = (FileEvent)eventArray[i];
            Arrays.sort(sortedCache);
         }

         // A null filename still builds the cache, but matches nothing.
         if (sourceFilename == null) {
            return null;
         }

         String lowerFilename = sourceFilename.toLowerCase();

         // perform binary search
         int iMin = 0, iMax = sortedCache.length - 1;
         int iMid = (iMin + iMax) / 2;

         // An empty list never matches.
         if (iMax >= 0) {
            while (true) {
               int k = sortedCache[iMid].getSortKey().compareTo(lowerFilename);
               if (k == 0)
                  break;
               else
                  if (k > 0) iMax = iMid; else iMin = iMid;
               // Integer division rounds toward iMin, so iMid can stop moving with two adjacent
               // entries left. For example, iMin=3 and iMax=4 keep iMid at 3, so iMax is tested
               // separately.
               int i = iMid;
               iMid = (iMin + iMax) / 2;
               if (iMid == i)
                  if (sortedCache[iMax].getSortKey().compareTo(lowerFilename) == 0)
                     iMid = iMax;
                  else return null;
            }
         } else return null;

         // back up to first element that matches current filename
         while (iMid > 0 && sortedCache[iMid - 1].getSortKey().equals(lowerFilename))
            iMid--;

         // search forward until we find a match
         while (iMid < sortedCache.length && sortedCache[iMid].getSortKey().equals(lowerFilename)) {
            FileEvent event = sortedCache[iMid];
            // The search may land on any entry with an equal key, so it backs up to the first one
            // and then scans forward. Two null destination paths count as a match.
            if (Toolbox.filenameEquals(sourceFilename, event.getFilename()) &&
                event.isActive() &&
                event.isSender() == senderEvent &&
                event.isReady() &&
                (destinationPath == null && event.getDestinationPath() == null ||
                 Toolbox.filenameEquals(destinationPath, event.getDestinationPath()))) {
               return event;
            }
            iMid++;
         }

      }

      // no matches were found
      return null;
   }


   public FileEvent findEventForWrapper(PeerNodeWrapper wrapper, String filename, boolean sender) {
      // Iterates over a snapshot, so the events lock is not held while matching.
      Object[] events = getEventArray();

      for (int i = 0; i < events.length; i++) {
         FileEvent event = (FileEvent)events[i];
         if (event.isActive() && event.isSender() == sender && event.isReady()) {
            if (sender) {
               // sender events are matched by their send path
               if (Toolbox.filenameEquals(filename, event.getSendPath()))
                  return event;
            } else {
               // Receiver events are matched by the destination path built for this wrapper, not
               // by a stored path.
               if (Toolbox.filenameEquals(filename, controller.buildDestinationPath(event, wrapper)))
                  return event;
            }
         }
      }

      return null;
   }


   //endregion
}
