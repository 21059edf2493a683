// Stand-in for the Qnext client's peer connections: one end of an in-memory, AES-keyed link between two clients.
package qnext.services.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class BroadcastNode
   implements Runnable
{
   private PeerMenuAPI owner;
   private int uid;
   private SecretKey key;
   private BroadcastNode other;
   private Thread thread;
   private LinkedList queue = new LinkedList();
   private Vector listeners = new Vector();
   private volatile Object userObject = null;
   private volatile boolean aborting = false;
   private volatile boolean closed = false;

   private BroadcastNode(PeerMenuAPI owner, int uid, SecretKey key)
   {
      this.owner = owner;
      this.uid = uid;
      this.key = key;
      thread = new Thread(this, "Connection of " + owner.getUserName() + " to " + uid);
      thread.setDaemon(true);
   }

   // Opens a link between two clients; returns a's end and b's end.
   static BroadcastNode[] createPair(PeerMenuAPI a, int uidOfB, PeerMenuAPI b, int uidOfA)
   {
      SecretKey key;
      try {
         KeyGenerator g = KeyGenerator.getInstance("AES");
         g.init(128);
         key = g.generateKey();
      } catch (Exception e) {
         throw new IllegalStateException(e.toString());
      }
      BroadcastNode[] ends = {new BroadcastNode(a, uidOfB, key), new BroadcastNode(b, uidOfA, key)};
      ends[0].other = ends[1];
      ends[1].other = ends[0];
      ends[0].thread.start();
      ends[1].thread.start();
      return ends;
   }

   // The uid under which this end's client knows the other side.
   public int getActiveThreadID()
   {
      return uid;
   }

   public void broadcast(Object message)
   {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bytes);
         out.writeObject(message);
         out.close();
         other.receive(bytes.toByteArray());
      } catch (IOException e) {
         throw new IllegalArgumentException("cannot send " + message + ": " + e);
      }
   }

   private synchronized void receive(byte[] data)
   {
      if (!closed) {
         queue.addLast(data);
         notifyAll();
      }
   }

   // Delivery thread: hands each received object, in order, to the owner's plug-ins.
   public void run()
   {
      while (true) {
         byte[] data;
         synchronized (this) {
            while (queue.isEmpty() && !closed) {
               try {
                  wait();
               } catch (InterruptedException e) {
               }
            }
            if (closed) {
               break;
            }
            data = (byte[])queue.removeFirst();
         }
         try {
            owner.deliver(this, new ObjectInputStream(new ByteArrayInputStream(data)).readObject());
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
      Object[] l = listeners.toArray();
      for (int i = 0; i < l.length; i++) {
         ((BroadcastNodeListener)l[i]).broadcastNodeClosing(this);
      }
   }

   public void terminate()
   {
      aborting = true;
      other.aborting = true;
      close();
      other.close();
   }

   private synchronized void close()
   {
      closed = true;
      queue.clear();
      notifyAll();
   }

   public boolean isAborting()
   {
      return aborting;
   }

   public boolean isClosed()
   {
      return closed;
   }

   public byte[] encryptToBytes(byte[] data) throws Exception
   {
      return crypt(Cipher.ENCRYPT_MODE, data);
   }

   public byte[] decryptToBytes(byte[] data) throws Exception
   {
      return crypt(Cipher.DECRYPT_MODE, data);
   }

   private byte[] crypt(int mode, byte[] data) throws Exception
   {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      c.init(mode, key);
      return c.doFinal(data);
   }

   public Object getUserObject()
   {
      return userObject;
   }

   public void setUserObject(Object o)
   {
      userObject = o;
   }

   public void addListener(BroadcastNodeListener l)
   {
      listeners.add(l);
   }

   public void removeListener(BroadcastNodeListener l)
   {
      listeners.remove(l);
   }

   public void setName(String name)
   {
      thread.setName(name);
   }

   // An in-memory link has no keep-alive pings and no socket buffers: nothing to set.
   public void setPingEnabled(boolean enabled)
   {
   }

   public void setSendBufferSize(int bytes)
   {
   }

   public void setReceiveBufferSize(int bytes)
   {
   }
}
