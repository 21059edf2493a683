// Stand-in for the Qnext client's connection pool: told when a requested connection is ready.
package qnext.services.threadpool;

public interface ThreadListener
{
   void connectCallback(ThreadConnector connector, boolean isConnected);
}
