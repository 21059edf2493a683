// Stand-in for the Qnext client's contact windows: one window per contact, and the plug-ins giving tabs.
package qnext.services.cpanel;

import java.util.Hashtable;
import java.util.Vector;

import qnext.services.api.PeerMenuAPI;

public class ContactWindowManager
{
   private PeerMenuAPI api;
   private Hashtable windows = new Hashtable();
   private Vector subscribers = new Vector();
   private Vector orders = new Vector();

   public ContactWindowManager(PeerMenuAPI api)
   {
      this.api = api;
   }

   // Subscribers add their tabs to new windows in increasing order.
   public synchronized void registerContactPanel(ContactSubscriber subscriber, int order)
   {
      int i = 0;
      while (i < orders.size() && ((Integer)orders.get(i)).intValue() <= order) {
         i++;
      }
      subscribers.add(i, subscriber);
      orders.add(i, Integer.valueOf(order));
   }

   // The window of uid; a new one is created hidden and handed to every subscriber.
   public ContactWindow getContactWindow(int uid)
   {
      ContactWindow w = getExistingContactWindow(uid);
      if (w == null) {
         w = new ContactWindow(api, uid);
         windows.put(Integer.valueOf(uid), w);
         Object[] s = subscribers.toArray();
         for (int i = 0; i < s.length; i++) {
            ((ContactSubscriber)s[i]).initializeContactWindow(w);
         }
      }
      return w;
   }

   public ContactWindow getExistingContactWindow(int uid)
   {
      return (ContactWindow)windows.get(Integer.valueOf(uid));
   }

   public ContactWindow[] getContactWindowList()
   {
      return (ContactWindow[])windows.values().toArray(new ContactWindow[0]);
   }

   public ContactPane findContactPane(ContactSubscriber owner, int uid)
   {
      ContactWindow w = getExistingContactWindow(uid);
      ContactPane[] p = w == null ? new ContactPane[0] : w.getTabContactPanes(owner);
      return p.length == 0 ? null : p[0];
   }

   void remove(ContactWindow w)
   {
      windows.remove(Integer.valueOf(w.getUID()));
   }
}
