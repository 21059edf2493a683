// Stand-in for the Qnext client's plug-in contract: the callbacks the host makes on a peer node.
package qnext.client.implement;

import com.qnext.skin.SkinRegistry;

import javax.swing.Icon;
import javax.swing.JComponent;

import qnext.client.user.NodeEvent;

public interface PeerNodeMenu
{
   boolean eventActivated(int uid, NodeEvent e);
   int getDropStatus(Object data);
   String getConfigurationData(int threadId);
   String getEventName(int uid, NodeEvent e);
   String getName();
   String getNodeData(int uid);
   Icon getTreeNodeImage(int uid, NodeEvent e);
   PeerNodeAPI getPeerNodeAPI();
   void actionPerformed(int uid, String command);
   void close();
   void createNodeMenu(JComponent menu, int uid);
   void dropData(int uid, Object data);
   void initialize();
   void initializeSkinRegistry(SkinRegistry registry);
   void nodeAdd(int uid);
   void nodeChanged(int uid);
   void nodeRemove(int uid);
   void nodeUpdate(int uid, boolean online);
   void setConfigurationData(int threadId, String xml);
   void setNodeData(int uid, String xml);
}
