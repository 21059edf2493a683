/*
 * Connects file transfer to the peer menu and contact window framework. initialize registers
 * TransferTransport and TransferData with PeerDataRegistry, and incoming objects then arrive
 * through parseData, which hands them to a PacketPumpThread. Each transfer either goes straight to
 * the contact's FileTransferPanel or is queued as a NodeEvent with a throttled sound, for the
 * panel to pull through getNextMessage. Per-thread TransferSettings and per-contact
 * TransferNodeData live in Hashtables and are exchanged as XML. Dropped file lists are expanded
 * recursively into a FileRegisterSend, which is committed after the panel is shown.
 */
package qnext.peernode.transfer;

import com.qnext.audio.SoundEffects;
import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinRegistry;
import com.qnext.utility.Toolbox;

import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.user.NodeEvent;
import qnext.peernode.transfer.TransferNodeDataParser.TransferNodeData;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ExternalFileInvitation;
import qnext.services.api.PeerMenuAPI;
import qnext.services.cpanel.ContactPane;
import qnext.services.cpanel.ContactSubscriber;
import qnext.services.cpanel.ContactWindow;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

//
//  IMPORTANT: All transfer data is registered using PeerDataRegistry
//

public class TransferNode
   extends DefaultPeerNodeMenu
   implements PeerDataCallback, ContactSubscriber
{
   private static final String CATEGORY = "transfer";
   /**
    * Each row pairs a skin extension file under "transfer/" with a frame name; initialize skips
    * the file when that frame already exists, and loads it unconditionally when the name is null.
    */
   private static final String[][] EXTENSION_FILES = 
   {
   	{"main.xml", "PN_FILE_TRANSFER"},
      {"options.xml", "PN_FILE_TRANSFER.PROPERTIES"},
      {"confirmview.xml", "CONFIRM_VIEW"},
      {"menu.xml", null}
   };
   
   private static final String EVENT_ICON_KEY = "Image.Event.File";
   private static final String MENU_ID = "Menu.Friend.Communication.FileTransfer";
   private static final String MENU_LABEL_KEY = "menu.file.transfers";
   public static final String NODE_NAME = "File Transfer";
   
   private static final int DEFAULT_FLAG = 0;
   private static final String NODE_PROPERTY = "node";
   /**
    * Minimum gap between notification sounds, measured against lastSoundTime, which holds the time
    * the last sound played.
    */
   private static final long SOUND_INTERVAL_MS = 25000;
  
   private ImageIcon eventIcon = null;
   /**
    * Set even when the image lookup throws, so a failed lookup is not retried and getTreeNodeImage
    * then returns null.
    */
   private boolean iconLoaded = false;
   /**
    * Maps a client thread ID to its TransferSettings and is filled lazily by loadConfiguration.
    */
   private Hashtable configurations = new Hashtable();
    
   protected static ThreadGroup threadGroup = new ThreadGroup("Qnext File Transfer - Plugin");
   /**
    * Maps a contact UID to its stored auto-accept, overwrite mode and download path. This is used
    * while no panel is open and to seed new panels.
    */
   private Hashtable nodeData = new Hashtable();
	private long lastSoundTime = 0;
    
   private FileTransferAPI transferApi = null;
   private String fileSelectPath = "";
   private boolean initialized = false;
   /**
    * Every incoming object passes through this pump by way of parseData.
    */
   private PacketPumpThread dispatcher = 
      new PacketPumpThread(this);
   
   private TransferOptions externalClientManager = null;   
   /**
    * lastDirectory and dropPane are scratch state for a single dropData call; they are reset at
    * its start and filled in by addFilesToSend.
    */
   private String lastDirectory = "";
   private FileTransferPanel dropPane = null;
   
   protected TransferOptions getExternalClientManager()
   {
      return externalClientManager;
   }
   
   public void close()
   {
      // Before initialize has created externalClientManager, close does nothing. Otherwise it
      // saves the options of every file transfer pane in every contact window, then the manager's
      // own options.
      if (externalClientManager != null) {
         ContactWindow[] w = api.getContactWindowManager().
            getContactWindowList();
         for (int i = 0; i < w.length; i++) {
            ContactPane[] p = w[i].getTabContactPanes(this);
            for (int j = 0; j < p.length; j++) {
               FileTransferPanel c = (FileTransferPanel)p[j];
               c.saveOptions();
            }
         }
            
         externalClientManager.saveOptions();
      }
   }
    
////////////////////////////////////////////////////////////////////////////////
//    
// Queues a NodeEvent for transfers that need user attention and plays the
// notification sound at most once per interval.
// 
////////////////////////////////////////////////////////////////////////////////
   
   protected void processTransfer(
      BroadcastNode node,
      PeerNodeWrapper peerNode,
      TransferWrapper w)
   {
      long now = System.currentTimeMillis();
      // handleTransfer returns true when it has already dealt with the transfer, or could not open
      // a pane off the event thread. In both cases nothing is queued and no sound plays.
      if (handleTransfer(node, peerNode, w)) {
         return;
      }
      
      // A sound plays only if more than SOUND_INTERVAL_MS has passed and sound is enabled. For
      // example, after a sound at t=0, a transfer at 20000 ms is silent, while one at 30000 ms
      // plays and sets lastSoundTime to 30000.
      if (now - lastSoundTime > SOUND_INTERVAL_MS &&
         getActiveConfigurationParameters().getSound()) {
         SoundEffects.play("File Transfer");      
         lastSoundTime = now;      
      }
            
      // The event's data is the TransferWrapper itself; getNextMessage later hands this object to
      // the panel.
      NodeEvent event =
         new NodeEvent(this, w, peerNode.getUID() );
      api.addEvent(event);

      // Lets an already open panel pick up the newly queued event and flash its tab straight away.
      refreshContactPane(peerNode);
   }
	
	protected void addIncomingExternalFile(
		PeerNodeWrapper peerNode,
		ExternalFileInvitation inv)
	{
		FileTransferPanel contactPane = (FileTransferPanel)api.getContactWindowManager().
			findContactPane(this, peerNode.getUID());
		// The pane must exist before the window is shown and before the event is queued for it.
		if (contactPane == null) {
			openContactPane(peerNode);
		}
			
		showContactWindow(peerNode);
   	long now = System.currentTimeMillis();
      if (now - lastSoundTime > SOUND_INTERVAL_MS &&
         getActiveConfigurationParameters().getSound()) {
         SoundEffects.play("File Transfer");      
         lastSoundTime = now;      
      }
            
      NodeEvent event =
         new NodeEvent(this, inv, peerNode.getUID() );
      api.addEvent(event);

      refreshContactPane(peerNode);
	}
	
	protected void removeIncomingExternalFile(
			PeerNodeWrapper peerNode,
			ExternalFileInvitation inv)
	{
		// Events are matched to the invitation by identity, and every event carrying this exact
		// object is removed, with the tab flash updated each time.
		NodeEvent[] list = api.getHandlerEvents(peerNode.getUID(),
				getClass());
		for (int i = 0; i < list.length; i++) {
			if (list[i].getData() == inv) {
				api.removeEvent(list[i]);
				
				FileTransferPanel fp = (FileTransferPanel)api.getContactWindowManager().
					findContactPane(this, peerNode.getUID());
				if (fp != null) {
					fp.updateTabFlash();
				}
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////
//
//    Incoming data is handed to the dispatcher.
//
////////////////////////////////////////////////////////////////////////////////
    
   public boolean parseData(
      BroadcastNode node,
      Object data)
   {
      // The result is whatever enqueue reports. The actual processing happens later on the pump
      // thread, not on the caller's thread.
      return dispatcher.enqueue(node, data);
   }   
       
////////////////////////////////////////////////////////////////////////////////
// Contact window service
////////////////////////////////////////////////////////////////////////////////

   public void initializeContactWindow(ContactWindow window)
   {
      PeerNodeWrapper node = api.getNode(window.getUID());
      // A window whose UID no longer resolves to a node gets no file transfer tab.
      if (node != null) {
         FileTransferPanel panel = new FileTransferPanel(
            this,
            window,
            node);
         
         TransferNodeData tnd = (TransferNodeData)
         	nodeData.get(new Integer(node.getUID()) );
         // With no stored settings for this contact, the defaults from a fresh parser are stored,
         // so getNodeData returns them from then on.
         if (tnd == null) {
         	tnd = new TransferNodeDataParser().settings;
         	nodeData.put(node.getUID(), tnd);
         }
         
         if (tnd != null) {
         	panel.setAutoAccept(tnd.autoAccept);
         	panel.setAutoOptionIndex(tnd.overwriteMode);
         	panel.setDownloadPath(tnd.path);
         }
         
         ImageIcon img = Skin.findImage("Image.Contact.Tab.File");
         window.addTab(
            panel,
            panel.getPanel(),
            img,
            api.skin.getSkin().findStringTableEntry("ft.tab"),
            api.skin.getSkin().findStringTableEntry("Tooltips.FT.Tab") );         
         window.setTabDisabledIcon(panel.getPanel(), 
         	Skin.findImage("Image.Contact.Tab.File.Disabled"));
         	
         // Runs after the tab and its disabled icon have been added to the window.
         panel.updateTabState();
      }
   }

////////////////////////////////////////////////////////////////////////////////
// Transfer File Selection
////////////////////////////////////////////////////////////////////////////////
   
   protected String getFileSelectPath()
   {
      return fileSelectPath;
   }   
   
   protected void setFileSelectPath(String path)
   {
      fileSelectPath = path;
   }   
    
////////////////////////////////////////////////////////////////////////////////
// Pending message retrieval
////////////////////////////////////////////////////////////////////////////////
    
   protected Object getNextMessage(int uid)
   {
      // Returns the data of the first event for this UID that is not yet processed and marks it
      // processed, so each event is handed out once. For example, with events [processed,
      // unprocessed] the loop stops at index 1 and returns that event's data.
      Skin.validateThread();
      if (api.getNode(uid) == null) {
         return null;
      }
      
      NodeEvent[] list = api.getHandlerEvents(uid, TransferNode.class);
      NodeEvent e = null;
      for (int i = 0; i < list.length; i++) {
         e = list[i];
         if (e == null || !e.getProcessed()) {
            break;   
         }   
      }
            
      // An empty list leaves e null. When every event is already processed, the loop ends with e
      // set to the last, processed event; both cases return null.
      if (e == null) {
         return null;   
      } else if (e.getProcessed()) {
         return null;   
      }
      
      e.setProcessed(true);
      return e.getData();
   }
    
    
////////////////////////////////////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////////////////////////////////////
   
   private void refreshContactPane(PeerNodeWrapper peerNode)
   {
      FileTransferPanel contactPane = 
         (FileTransferPanel)api.getContactWindowManager().
            findContactPane(this, peerNode.getUID());
      if (contactPane != null) {         
         contactPane.processPendingMessages(peerNode, true);
         contactPane.updateTabFlash();
      }
   }

   private void showContactWindow(
      PeerNodeWrapper peerNode)
   {
      // Runs only when Toolbox.getOS() returns 1; on any other value the window is left as it is.
      if (Toolbox.getOS() == 1) {
         ContactWindow w = api.getContactWindowManager().
            getExistingContactWindow(peerNode.getUID());
         // When no window exists, opening the pane creates one, and the file transfer tab is made
         // its active component.
         if (w == null) {
            openContactPane(peerNode);         
            w = api.getContactWindowManager().
               getExistingContactWindow(peerNode.getUID());
            
            w.setActiveComponent(((FileTransferPanel)api.getContactWindowManager().
               	findContactPane(this, peerNode.getUID())).getPanel());
         }

         // A window that is not visible is shown minimised rather than brought to the front.
         if (!w.isVisible()) {
            w.showMinimized(true);
         }
      }
   }
   private boolean handleTransfer(
      BroadcastNode node,
      PeerNodeWrapper peerNode,
      TransferWrapper w)
   {                  
      // Returns false only for opcode 1 or 6 without autoAccept, after showing the window, so the
      // caller queues an event for the user. Every other transfer is passed to the pane, and the
      // method returns true.
      FileTransferPanel contactPane = 
         (FileTransferPanel)api.getContactWindowManager().
            findContactPane(this, peerNode.getUID());
      if (contactPane == null) {
         // Opening a pane is done only on the event dispatch thread. Off that thread, with no pane
         // open, the transfer is reported as handled and nothing else happens.
         if (!EventQueue.isDispatchThread()) {
            return true;    
         }
            
         contactPane = openContactPane(peerNode);
      }
         
      if (w.opcode == 1 ||
         w.opcode == 6) {
         if (!w.autoAccept) {
            showContactWindow(peerNode);
            return false;
         }
      }
            
      contactPane.handleTransfer(node, w, null);
      return true;
   }

////////////////////////////////////////////////////////////////////////////////
//    PeerNode methods
////////////////////////////////////////////////////////////////////////////////
   
   public String getName()
   {
      return NODE_NAME;
   }
   
   public String getEventName(int uid, NodeEvent e)
   {
      return api.skin.getSkin().findStringTableEntry("event.file");
   }
    
   public String toString()
   {
      return getName();
   }
    
   public PeerNodeAPI getPeerNodeAPI()
   {
      // Created on first request and reused afterwards.
      if (transferApi == null) {
         transferApi = new FileTransferAPI(this);
      }
      
      return transferApi;
   }
    
   public void initialize()
   {
      Skin.validateThread();
      try
      {
         Class[] classes = new Class[] {
            TransferTransport.class,
            TransferData.class
         };
         
         // Registration routes incoming objects of these two classes to this node's parseData.
         PeerDataRegistry.addPeerDataRegistryEntry(
            new PeerDataRegistryEntry(
               this, 
               classes) );
                  
         // Frames already present in the skin are not loaded again; rows with a null frame name
         // are always loaded.
         for (int i = 0; i < EXTENSION_FILES.length; i++) {
         	if (EXTENSION_FILES[i][1] == null) {
         		api.skin.loadBaseSkinExtension("transfer/" + EXTENSION_FILES[i][0], CATEGORY);
         	} else {
	            if (!api.skin.getUtility().frameExists(EXTENSION_FILES[i][1])) {
	               api.skin.loadBaseSkinExtension("transfer/" + EXTENSION_FILES[i][0], CATEGORY);
	            }
         	}
         }
         externalClientManager = new TransferOptions(api);
         api.getContactWindowManager().registerContactPanel(this, 1);

         // Set last, so any exception above leaves initialized false, and processFileTransfer then
         // returns null.
         initialized = true;
      
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
       
   public void nodeRemove(int uid) { 
      ContactWindow w = api.getContactWindowManager().
         getExistingContactWindow(uid);
      // Closing a contact's window when the contact is removed also disposes its transfer tab.
      if (w != null) {
         w.dispose();   
      }
   }

   public void nodeAdd(int uid) { }
   public void nodeUpdate(int uid, boolean online)
   { 
      FileTransferPanel contactPane = 
         (FileTransferPanel)api.getContactWindowManager().
            findContactPane(this, uid);
      if (contactPane != null) {         
         // On an online status change, an open panel re-runs its pending messages with the second
         // argument false, unlike the true passed from refreshContactPane.
         contactPane.processPendingMessages(api.getNode(uid), false);
      }
   }
   public void nodeChanged(int uid)
   {
      FileTransferPanel panel = (FileTransferPanel)api.getContactWindowManager().
         findContactPane(this, uid);
      if (panel != null) {
         panel.updateTitle();
      }
   }
   
////////////////////////////////////////////////////////////////////////////////
// Internal event processing
////////////////////////////////////////////////////////////////////////////////  

   private void ensureContactTab(
      PeerNodeWrapper node)
         
   {
      Skin.validateThread();          
      // This is read before getContactWindow, so the transfer tab is made active only for a window
      // that did not exist before. An existing window keeps its current tab.
      boolean alreadyOpen = 
         api.getContactWindowManager().
            getExistingContactWindow(node.getUID()) != null;
      ContactWindow window =
        api.getContactWindowManager().getContactWindow(node.getUID());
      if (!alreadyOpen) {
         window.setActiveComponent(window.getTabComponents(this)[0]);
      }
   }
   
   private FileTransferPanel openContactPane(
      PeerNodeWrapper peerNode)
   {
      Skin.validateThread();
      ensureContactTab(peerNode);
      // Relies on ensureContactTab having just made the window exist; index 0 is the first pane
      // this node has in that window.
      return (FileTransferPanel)api.getContactWindowManager().
         getExistingContactWindow(peerNode.getUID()).
         getTabContactPanes(this)[0];
   }
    
   public FileTransferPanel processFileTransfer(PeerNodeWrapper node,
		   boolean focus)
   {
      Skin.validateThread();
      // Returns null until initialize has completed; otherwise returns the existing pane or a
      // newly opened one.
      if (!initialized) {
         return null;   
      }
      
      FileTransferPanel c = (FileTransferPanel)api.getContactWindowManager().
         findContactPane(this, node.getUID());
      if (c == null) {
         c = openContactPane(node);
      }
       
      // The window is activated on the transfer tab and shown only when focus is requested. Drops
      // and incoming external files pass false here.
      if (focus) {
         ContactWindow w = api.getContactWindowManager().
            getExistingContactWindow(node.getUID());
         if (w != null) {
            w.setActiveComponent(c.getPanel());
            w.show();
         }
      }
      return c;
   }

   protected PeerMenuAPI getPeerMenuAPI()
   {
      return api;   
   }
   
////////////////////////////////////////////////////////////////////////////////
// Getting and Setting configuration data
////////////////////////////////////////////////////////////////////////////////

   private TransferSettings loadConfiguration(int threadId)
   {
      // Missing settings for a thread are created with parser defaults and stored, so later calls
      // return the same object.
      TransferSettings c = (TransferSettings)configurations.get(threadId);
      if (c == null) {
         c = new TransferSettingsParser().getSettings();
         configurations.put(threadId, c);
      }
      
      return c;
   }

   protected TransferSettings getActiveConfigurationParameters()
   {
      // The active settings are those for the client's own thread ID.
      return loadConfiguration(api.getClientThreadID());
   }

   public String getConfigurationData(int threadId)
   {
      return loadConfiguration(threadId).toXml();
   }

   public void setConfigurationData(int threadId, String xml)
   {
      configurations.put(threadId, new TransferSettingsParser().parseSettings(xml));
   }

   public void actionPerformed(int uid, String command)
   {
      PeerNodeWrapper p = api.getNode(uid);
      
      // "perform" opens and focuses the panel. "properties" opens the dialog over the active
      // JFrame, falling back to the skin frame. Any other command is ignored.
      if (command.equals("perform")) {
         processFileTransfer(p, true);            
      } else if (command.equals("properties")) { 
         JFrame frame = api.skin.getSkinFrame(DEFAULT_FLAG).getFrame();
         Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().
            getActiveWindow();
         if (w instanceof JFrame) {
            frame = (JFrame)w;
         } 
         
         new TransferPropertiesDialog(this, frame).show();
      }   
   }

   public void actionPerformed(ActionEvent e) 
   {
      InstanceMenuItem mi = (InstanceMenuItem)e.getSource();
      // The contact UID comes from the client property that createNodeMenu stored under
      // NODE_PROPERTY.
      int uid = ((Integer)mi.getClientProperty(NODE_PROPERTY)).intValue();
      actionPerformed(uid, "perform");
   } 
   
   public void createNodeMenu(JComponent menu, int uid)
   {
      Skin.validateThread();
      Skin s = api.skin.getSkin();

      InstanceMenuItem instance = 
        s.skinMenu.constructMenuItem(
          MENU_ID,
          s.findStringTableEntry(MENU_LABEL_KEY),
          this,
          menu,
          DEFAULT_FLAG);

      instance.putClientProperty(NODE_PROPERTY, uid);
   }

   public boolean eventActivated(int uid, NodeEvent e)
   {
      Skin.validateThread();
      // Activating a transfer or external-invitation event opens and focuses the panel and reports
      // the event as consumed.
      if (e.getData() instanceof TransferWrapper ||
      	e.getData() instanceof ExternalFileInvitation) {
         processFileTransfer(api.getNode(uid), true);
         return true;
      }
      
      return false;
   }
   
////////////////////////////////////////////////////////////////////////////////
// Client Skin Service Methods
////////////////////////////////////////////////////////////////////////////////
   
   public void initializeSkinRegistry(SkinRegistry registry)
   {
   }
   
   public Icon getTreeNodeImage(int uid, NodeEvent e)
   {
      // Looked up only once; later calls return the cached icon, or null if the lookup failed.
      if (!iconLoaded) {
         try {
            eventIcon = Skin.findImage(EVENT_ICON_KEY);
         } catch (Exception excep) {
         
         }
         iconLoaded = true;
      }
      
      return eventIcon;
   }

   public String getNodeData(int uid)
   {
      FileTransferPanel panel = (FileTransferPanel)api.getContactWindowManager().
         findContactPane(this, uid);
      // An open panel's live values take precedence over stored nodeData. With no panel and
      // nothing stored, the result is null.
      if (panel == null) {
      	TransferNodeData data = (TransferNodeData)
      		nodeData.get(new Integer(uid));
	      if (data != null) {
	      	return data.toXml();
	      } else {
	      	return null;
	      }
      } else {
     		TransferNodeData data = new TransferNodeData();
     		data.autoAccept = panel.isAutoAccept();
     		data.overwriteMode = panel.getAutoOptionIndex();
     		data.path = panel.getDownloadPath();
      	return data.toXml();
      }      
   }
   
   public void setNodeData(int uid, String data)
   {
		TransferNodeDataParser parser = new TransferNodeDataParser();
   	// Settings are stored only when parsing succeeds, so malformed XML leaves the previous entry
   	// in place.
   	if (parser.parseSettings(data) != null) {
	   	nodeData.put(uid, parser.settings);
   	}
   }
   
   public int getDropStatus(Object obj)
   {
      if (obj instanceof List) {
        return 1;
      } else {
         return 2;
      }
   }
   
   private void addFilesToSend(
   	PeerNodeWrapper p,
   	Object o,
   	boolean top,
   	FileRegisterSend sender)
   {
	   // Anything in the dropped list that is not a File is skipped.
	   if (!(o instanceof File)) {
	   	return;
	   }
	   
	   File f = (File)o;
   	// Only a top-level item can set lastDirectory, and only the first one does. For example,
   	// dropping /a/b/c.txt and then folder /a/d holding e.txt registers both c.txt and /a/d/e.txt
   	// against /a/b.
   	if (top && lastDirectory.length() == 0) {
   		File par = f.getParentFile();
   		if (par != null) {
   			lastDirectory = par.getAbsolutePath();
   		}
   	}

   	// Directories are walked recursively, but only plain files are added to the sender.
   	if (f.isDirectory()) {
	   	File[] files = f.listFiles();
	   	if (files != null) {
   			for (int i = 0; i < files.length; i++) {
   				addFilesToSend(p, files[i], false, sender);
   			}
	   	}
   	}
   	
   	// The first File visited opens the panel without focus. If the list contains no File at all,
   	// dropPane stays null and dropData returns early.
   	if (dropPane == null) {
	   	dropPane = processFileTransfer(p, false);
   	}
   	
   	if (f.isDirectory() == false) {
   		sender.add(f.getAbsolutePath(), lastDirectory);
   	}
   }
   
   public void dropData(
      int uid,
      Object data)
   {
      Skin.validateThread();
      
      PeerNodeWrapper node = api.getNode(uid);
      if (data instanceof List) {
      	// Reset for each drop so state from an earlier drop does not carry over.
      	lastDirectory = "";
      	dropPane = null;
      	FileRegisterSend sender = new FileRegisterSend(
      		processFileTransfer(node, false));
      	
	      List files = (List)data;
	      for (int i = 0; i < files.size(); i++) {
	      	addFilesToSend(node, files.get(i), true, sender);
	      }
	      
	      // With no File in the list, nothing is shown or committed.
	      if (dropPane == null) {
	      	return;
	      }
	      dropPane.processPendingMessages(node, false);
         ContactWindow w = api.getContactWindowManager().
            getExistingContactWindow(uid);
         if (w != null) {
            w.setActiveComponent(dropPane.getPanel());
            w.show();
         }
      	// The files are committed only after pending messages are processed and the window is
      	// shown.
      	sender.commit();
      }
   }
}
