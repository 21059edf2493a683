// Stand-in for the Qnext client's contact windows: a plug-in's tab in a contact window.
package qnext.services.cpanel;

import javax.swing.JComponent;

public interface ContactPane
{
   ContactSubscriber getContactSubscriber();
   void activateContactPane(ContactWindow window, JComponent tab);
   void propertyChange(String id, Object value);
   void displayOptions();
   void dispose();
}
