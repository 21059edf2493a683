// Stand-in for the Qnext client's contact windows: a plug-in that adds tabs to new contact windows.
package qnext.services.cpanel;

public interface ContactSubscriber
{
   void initializeContactWindow(ContactWindow window);
}
