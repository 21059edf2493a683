package qnext.peernode.transfer;

import com.qnext.skin.InstanceMenu;
import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.InstanceTable;
import com.qnext.skin.Skin;
import com.qnext.skin.SkinMenu;
import com.qnext.skin.SkinPopupMenu;
import com.qnext.skin.label.HyperReference;
import com.qnext.skin.label.RichLabel;
import com.qnext.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

public final class FileTransferCellRenderer
  extends DefaultTableCellRenderer
  implements FileEventHandler, MouseListener, MouseMotionListener, ActionListener
{
  protected static final String fileEventListKey = "FileEventList";
  private static final int acceptSingleId = 100;
  private static final int declineSingleId = 101;
  private static final int saveAsId = 102;
  private static final int pauseSingleId = 103;
  private static final int resumeSingleId = 104;
  private static final int removeSingleId = 105;
  private static final int cancelSingleId = 106;
  private static final int openSingleId = 107;
  private static final int openFolderSingleId = 108;
  private static final int acceptSelectedId = 110;
  private static final int declineSelectedId = 111;
  private static final int pauseSelectedId = 112;
  private static final int resumeSelectedId = 113;
  private static final int removeSelectedId = 114;
  private static final int cancelSelectedId = 115;
  private static final int borderWidth = 2;
  private static final int iconSize = 32;
  private static final int iconWidth = 32;
  private static final int edgeGap = 9;
  private static final int textGap = 9;
  private static final int lineSpacing = 12;
  private static final int barMargin = 3;
  private static final int singleFlag = 1;
  private static final int emptyFlag = 0;
  private static final int oneValue = 1;
  private static final int twoValue = 2;
  private static final int threeValue = 3;
  private static final int fourValue = 4;
  private static final int fiveValue = 5;
  private static final int sixValue = 6;
  private static final int sevenValue = 7;
  private static final int eightValue = 8;
  private static final int columnPad = 5;
  private static final int defaultColumn = 1;
  private static final int rowMargin = 6;
  private static Insets insets = new Insets(1, 6, 1, 6);
  private int textWidth = 0;
  private TransferProgress progress;
  private RichLabel cellLabel = new RichLabel();
  private String dragText;
  private String unitBytes;
  private String unitKilobytes;
  private String unitMegabytes;
  private String unitBytesPerSec;
  private String unitKBps;
  private String unitMBps;
  private String templateLabel;
  private String openLabel;
  private String cancelLabel;
  private String removeLabel;
  private String acceptFilenameLabel;
  private String acceptOptionsLabel;
  private String acceptOptionsEimLabel;
  private String sendFilenameLabel;
  private String sendOptionsLabel;
  private String declineOptionsLabel;
  private String failedSendingLabel;
  private String failedReceivingLabel;
  private String failedGenericLabel;
  private String failedFileLabel;
  private String failedConnectionLabel;
  private String failedSecurityLabel;
  private String failedLostConnectLabel;
  private String failedDeclinedLabel;
  private String failedCancelledLabel;
  private String failedLocalCancelLabel;
  private String failedAutoacceptSkipLabel;
  private String completeSendFilenameLabel;
  private String completeReceiveFilenameLabel;
  private String completeOptionsLabel;
  private String statusSendFilenameLabel;
  private String statusReceiveFilenameLabel;
  private String statusConnectingLabel;
  private String statusNegotiatingLabel;
  private String statusQueuedLabel;
  private String statusReconnectingLabel;
  private String sendingFilenameLabel;
  private String sendingOptionsLabel;
  private String sendingOptionsEimLabel;
  private String receivingFilenameLabel;
  private String receivingOptionsLabel;
  private String receivingOptionsEimLabel;
  private String sendingPausedFilenameLabel;
  private String sendingPausedOptionsLabel;
  private String receivingPausedFilenameLabel;
  private String receivingPausedOptionsLabel;
  private String remotePausedSendFilenameLabel;
  private String remotePausedSendOptionsLabel;
  private String remotePausedReceiveFilenameLabel;
  private String remotePausedReceiveOptionsLabel;
  private String timeRemainingLabel;
  private String timeLt10sLabel;
  private String timeLt30sLabel;
  private String timeLt1mLabel;
  private String time1mLabel;
  private String timeXmLabel;
  private String timeHmLabel;
  private String timeCalculatingLabel;
  private Color progressLineColor;
  private Color progressFillColor;
  private Color progressBarColor;
  private Hashtable hyperlinksByEvent = new Hashtable();
  private FileEventHit hoverHit = null;
  private FileEventHit lastClickHit = null;
  private boolean mouseInside = false;
  private boolean pressedLeft = false;
  private InstanceTable table;
  private FileTransferPanel parent;
  private Color errorBackgroundColor;
  private FileEventSubscriber subscriber;
  
  protected FileTransferCellRenderer(FileTransferPanel parent, InstanceTable table, FileEventSubscriber subscriber)
  {
    this.parent = parent;
    this.table = table;
    this.subscriber = subscriber;
    
    this.dragText = parent.getSkinApplication().getSkin().findStringTableEntry("ft.drag");
    this.unitBytes = parent.getSkinApplication().getSkin().findStringTableEntry("ft.B");
    this.unitKilobytes = parent.getSkinApplication().getSkin().findStringTableEntry("ft.KB");
    this.unitMegabytes = parent.getSkinApplication().getSkin().findStringTableEntry("ft.MB");
    this.unitBytesPerSec = parent.getSkinApplication().getSkin().findStringTableEntry("ft.Bps");
    this.unitKBps = parent.getSkinApplication().getSkin().findStringTableEntry("ft.KBps");
    this.unitMBps = parent.getSkinApplication().getSkin().findStringTableEntry("ft.MBps");
    this.templateLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.action.template");
    this.openLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.action.open");
    this.cancelLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.action.cancel");
    this.removeLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.action.remove");
    this.acceptFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.accept.filename");
    this.acceptOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.accept.options");
    this.acceptOptionsEimLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.accept.options.eim");
    this.sendFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.send.filename");
    this.sendOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.send.options");
    this.declineOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.decline.options");
    this.failedSendingLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.filename.sending");
    this.failedReceivingLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.filename.receiving");
    this.failedGenericLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.generic");
    this.failedFileLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.file");
    this.failedConnectionLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.connection");
    this.failedSecurityLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.security");
    this.failedLostConnectLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.lost.connect");
    this.failedDeclinedLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.declined");
    this.failedCancelledLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.cancelled");
    this.failedLocalCancelLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.local.cancel");
    this.failedAutoacceptSkipLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.failed.autoaccept.skip");
    this.completeSendFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.complete.send.filename");
    this.completeReceiveFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.complete.receive.filename");
    this.completeOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.complete.options");
    this.statusSendFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.send.filename");
    this.statusReceiveFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.receive.filename");
    this.statusConnectingLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.connecting.options");
    this.statusNegotiatingLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.negotiating.options");
    this.statusQueuedLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.queued.options");
    this.statusReconnectingLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.status.reconnecting.options");
    this.sendingFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.filename");
    this.sendingOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.options");
    this.sendingOptionsEimLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.options.eim");
    this.receivingFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.filename");
    this.receivingOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.options");
    this.receivingOptionsEimLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.options.eim");
    this.sendingPausedFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.paused.filename");
    this.sendingPausedOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.paused.options");
    this.receivingPausedFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.paused.filename");
    this.receivingPausedOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.paused.options");
    this.remotePausedSendFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.remote.paused.filename");
    this.remotePausedSendOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.sending.remote.paused.options");
    this.remotePausedReceiveFilenameLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.remote.paused.filename");
    this.remotePausedReceiveOptionsLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.receiving.remote.paused.options");
    this.timeRemainingLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.remaining");
    this.timeLt10sLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.lt10s");
    this.timeLt30sLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.lt30s");
    this.timeLt1mLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.lt1m");
    this.time1mLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.1m");
    this.timeXmLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.xm");
    this.timeHmLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.hm");
    this.timeCalculatingLabel = parent.getSkinApplication().getSkin().findStringTableEntry("ft.label.time.calculating");
    
    this.progressLineColor = parent.getSkinApplication().getSkin().resolveColor("Contact.Progress.Line.Color", Color.BLACK);
    this.progressFillColor = parent.getSkinApplication().getSkin().resolveColor("Contact.Progress.Fill.Color", Color.BLACK);
    
    this.progressBarColor = parent.getSkinApplication().getSkin().resolveColor("Contact.Progress.Bar.Color", Color.BLACK);
    this.errorBackgroundColor = parent.getSkinApplication().getSkin().resolveColor("Transfer.Error.Background.Color", Color.GREEN);
    
    // Re-register the table's listeners after this one so it sees mouse events first
    MouseListener[] ls = table.getMouseListeners();
    for (int i = 0; i < ls.length; i++) {
      table.removeMouseListener(ls[i]);
    }
    
    table.addMouseListener(this);
    for (int i = 0; i < ls.length; i++) {
      table.addMouseListener(ls[i]);
    }
    
    table.addMouseMotionListener(this);
  }
  
  private SkinPopupMenu buildAcceptDeclinePopup(FileEvent event, boolean accept)
  {
    SkinMenu skinMenu = parent.getSkinApplication().getSkin().skinMenu;
    SkinPopupMenu pop = new SkinPopupMenu();
    skinMenu.initializePopup(pop);
    FileEvent[] evList = new FileEvent[1];
    evList[0] = event;
    if (hasIncomingOffer(evList))
    {
      if (accept) {
        createNamedMenuItem("Menu.FT.Accept.Single", "???", pop, acceptSingleId, event, evList);
      } else {
        createNamedMenuItem("Menu.FT.Decline.Single", "???", pop, declineSingleId, event, evList);
      }
      skinMenu.addSeparator(pop);
    }
    
    if ((table.getRowCount() > 1) && (table.getSelectedRowCount() > 1))
    {
      int[] rows = table.getSelectedRows();
      
      evList = new FileEvent[rows.length];
      for (int i = 0; i < rows.length; i++) {
        if (subscriber != null) {
          evList[i] = subscriber.get(rows[i]);
        } else {
          evList[i] = ((FileEvent)parent.fileEventModel.getEvent(rows[i]));
        }
      }
      if (!hasMultipleIncoming(evList)) {
        return null;
      }
      if (accept) {
        createMenuItem("Menu.FT.Accept.Selected", "???", pop, acceptSelectedId, evList);
      } else {
        createMenuItem("Menu.FT.Decline.Selected", "???", pop, declineSelectedId, evList);
      }
    }
    return pop.getComponentCount() > 0 ? pop : null;
  }
  
  private boolean showAcceptDeclineMenu(MouseEvent ev, FileEvent event, boolean accept)
  {
    if ((table.getRowCount() <= 1) || (table.getSelectedRowCount() <= 1)) {
      return false;
    }
    try
    {
      SkinPopupMenu pop = buildAcceptDeclinePopup(event, accept);
      if ((pop == null) || (!ev.getComponent().isVisible())) {
        return false;
      }
      pop.show(ev.getComponent(), ev.getX(), ev.getY());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  private void handleHyperlinkAction(MouseEvent ev, FileEvent event, String action)
  {
    if (action.equals("decline")) {
      if (!showAcceptDeclineMenu(ev, event, false))
      {
        event.setReason(FileEvent.FAIL_LOCAL_DECLINE);
        parent.removeEvent(event, false);
      }
    } else if (action.equals("accept")) {
      if (!showAcceptDeclineMenu(ev, event, true)) {
        parent.startTransfers(new FileEvent[] { event });
      }
    } else if (action.equals("open")) {
      parent.openEvent(subscriber != null ? subscriber.getTable() : null, event);
    } else if (action.equals("cancel")) {
      event.setReason(FileEvent.FAIL_LOCAL_CANCEL);
      parent.removeEvent(event, false);
    } else if (action.equals("remove")) {
      parent.removeEvent(event, true);
    } else if (action.equals("pause")) {
      parent.pauseEvents(new FileEvent[] { event }, true);
    } else if (action.equals("resume")) {
      parent.pauseEvents(new FileEvent[] { event }, false);
    } else if (action.equals("saveas"))
    {
      parent.saveAs(subscriber, event);
    }
  }
  
  private void repaintRect(Rectangle rect)
  {
    if (rect != null) {
      table.paintImmediately(rect);
    }
  }
  
  private FileEventHit hitTestHyperlink(MouseEvent ev)
  {
    int row = table.rowAtPoint(ev.getPoint());
    if (row >= 0)
    {
      table.getModel().getValueAt(row, 0);
      FileEvent event = progress.getEvent();
      if (event != null)
      {
        Point point = ev.getPoint();
        Rectangle bounds = table.getCellRect(row, 0, false);
        point.x -= bounds.x;
        point.y -= bounds.y;
        HyperReference[] refs = (HyperReference[])hyperlinksByEvent.get(event);
        if (refs != null) {
          for (int i = 0; i < refs.length; i++) {
            if (refs[i].contains(point)) {
              return new FileEventHit(row, event, point, refs[i]);
            }
          }
        }
      }
    }
    return null;
  }
  
  private void updateHoverState(MouseEvent ev)
  {
    if (mouseInside)
    {
      FileEventHit hit = hitTestHyperlink(ev);
      cellLabel.hyperlinks.processMovement(table, hit == null ? 0 : hit.link.getID());
      if (hit == null ? hoverHit != null : hoverHit == null || hoverHit.index != hit.index || hoverHit.event != hit.event
        || hoverHit.link.getID() != hit.link.getID() || !hoverHit.link.getUserObject().equals(hit.link.getUserObject()))
      {
        Rectangle newRect = hit == null ? null : table.getCellRect(hit.index, 0, false);
        Rectangle oldRect = hoverHit == null ? null : table.getCellRect(hoverHit.index, 0, false);
        
        repaintRect(newRect);
        repaintRect(oldRect);
      }
      hoverHit = hit;
    }
  }
  
  private void handleLinkClick(MouseEvent ev)
  {
    if ((SwingUtilities.isLeftMouseButton(ev)) && (pressedLeft) && (hoverHit != null))
    {
      int clicks = ev.getClickCount();
      if (lastClickHit == null || lastClickHit.event != hoverHit.event) {
        clicks = 1;
      }
      String action = clicks == 1 ? hoverHit.link.getURL() : null;
      pressedLeft = false;
      repaintRect(table.getCellRect(hoverHit.index, 0, false));
      if (action != null) {
        handleHyperlinkAction(ev, hoverHit.event, action);
        lastClickHit = hoverHit;
      }
    }
    pressedLeft = false;
  }
  
  public void actionPerformed(ActionEvent ev)
  {
    InstanceMenuItem selected = (InstanceMenuItem)ev.getSource();
    FileEvent[] evList = (FileEvent[])selected.getClientProperty(fileEventListKey);
    selected.putClientProperty(fileEventListKey, null);
    
    int menuId = parent.getSkinApplication().getSkin().skinMenu.getMenuItemID(selected);
    switch (menuId)
    {
    case acceptSingleId: 
    case acceptSelectedId: 
      for (int i = 0; i < evList.length; i++) {
        if (!hasIncomingOffer(new FileEvent[] { evList[i] })) {
          evList[i] = null;
        }
      }
      parent.startTransfers(evList);
      table.clearSelection();
      break;
    case declineSingleId: 
    case declineSelectedId: 
      for (int i = 0; i < evList.length; i++) {
        if (!hasIncomingOffer(new FileEvent[] { evList[i] })) {
          evList[i] = null;
        } else {
          evList[i].setReason(FileEvent.FAIL_LOCAL_DECLINE);
        }
      }
      parent.applyEventAction(evList, FileTransferPanel.ACTION_REMOVE, false);
      table.clearSelection();
      break;
    case removeSelectedId: 
    case removeSingleId: 
      for (int i = 0; i < evList.length; i++) {
        if (evList[i].isActive()) {
          evList[i] = null;
        }
      }
      parent.applyEventAction(evList, FileTransferPanel.ACTION_REMOVE, true);
      break;
    case cancelSelectedId: 
    case cancelSingleId: 
      for (int i = 0; i < evList.length; i++) {
        if (!canCancel(new FileEvent[] { evList[i] })) {
          evList[i] = null;
        } else {
          evList[i].setReason(FileEvent.FAIL_LOCAL_CANCEL);
        }
      }
      parent.applyEventAction(evList, FileTransferPanel.ACTION_REMOVE, false);
      break;
    case openSingleId: 
      parent.openEvent(subscriber != null ? subscriber.getTable() : null, evList[0]);
      break;
    case saveAsId: 
      parent.saveAs(subscriber, evList[0]);
      break;
    case openFolderSingleId: 
      parent.exploreEventFolder(evList[0]);
      break;
    case pauseSingleId: 
    case pauseSelectedId: 
    case resumeSingleId: 
    case resumeSelectedId: 
      parent.pauseEvents(evList, (menuId == pauseSelectedId) || (menuId == pauseSingleId));
    }
  }
  
  private InstanceMenuItem createMenuItem(String id, String defaultTitle, JComponent parent, int menuId, FileEvent[] evList)
  {
    InstanceMenuItem item = this.parent.getSkinApplication().getSkin().skinMenu.constructMenuItem(id, defaultTitle, this, parent, menuId);
    
    item.putClientProperty(fileEventListKey, evList);
    return item;
  }
  
  private InstanceMenuItem createNamedMenuItem(String id, String defaultTitle, JComponent parent, int menuId, FileEvent event, FileEvent[] evList)
  {
    InstanceMenuItem item = this.parent.getSkinApplication().getSkin().skinMenu.constructMenuItem(id, defaultTitle, this, parent, menuId);
    
    item.setText(Toolbox.replaceAll(item.getText(), "%1", event.getFilename()));
    item.putClientProperty(fileEventListKey, evList);
    return item;
  }
  
  private boolean hasMultipleIncoming(FileEvent[] evList)
  {
    int count = 0;
    for (int i = 0; i < evList.length; i++) {
      if ((evList[i] != null) && (evList[i].getStatus() == FileEvent.STATUS_RECEIEVE_REQUEST)) {
        count++;
      }
    }
    return count > 1;
  }
  
  private boolean hasIncomingOffer(FileEvent[] evList)
  {
    for (int i = 0; i < evList.length; i++) {
      if ((evList[i] != null) && (evList[i].getStatus() == FileEvent.STATUS_RECEIEVE_REQUEST)) {
        return true;
      }
    }
    return false;
  }
  
  private boolean canPause(FileEvent[] evList)
  {
    if (parent.getFileHandler() == null) {
      for (int i = 0; i < evList.length; i++) {
        if ((evList[i] != null) && ((evList[i].getStatus() == FileEvent.STATUS_SENDING) || (evList[i].getStatus() == FileEvent.STATUS_RECEIVING))) {
          return true;
        }
      }
    }
    return false;
  }
  
  private boolean canRemove(FileEvent[] evList)
  {
    for (int i = 0; i < evList.length; i++) {
      if ((evList[i] != null) && (!evList[i].isActive())) {
        return true;
      }
    }
    return false;
  }
  
  private boolean canResume(FileEvent[] evList)
  {
    for (int i = 0; i < evList.length; i++) {
      if ((evList[i] != null) && (evList[i].getStatus() == FileEvent.STATUS_PAUSED)) {
        return true;
      }
    }
    return false;
  }
  
  private boolean canCancel(FileEvent[] evList)
  {
    for (int i = 0; i < evList.length; i++) {
      if ((evList[i] != null) && ((evList[i].getStatus() == FileEvent.STATUS_SEND_REQUEST) || (evList[i].getStatus() == FileEvent.STATUS_SENDING) || (evList[i].getStatus() == FileEvent.STATUS_RECEIVING))) {
        return true;
      }
    }
    return false;
  }
  
  private boolean canOpen(FileEvent[] evList)
  {
    for (int i = 0; i < evList.length; i++) {
      if (((evList[i] != null) && ((evList[i].getStatus() == FileEvent.STATUS_COMPLETE) || (evList[i].isSender()))) && ((evList[i].getExternalFileInvitation() == null) || (!evList[i].getExternalFileInvitation().isMultipleSend())))
      {
        return true;
      }
    }
    return false;
  }
  
  private boolean canOpenFolder(FileEvent[] evList)
  {
    for (int i = 0; i < evList.length; i++) {
      if ((evList[i] != null) && ((evList[i].getStatus() == FileEvent.STATUS_COMPLETE) || (evList[i].isSender()))) {
        return true;
      }
    }
    return false;
  }
  
  private SkinPopupMenu buildTransferPopup(FileEvent event)
  {
    SkinMenu skinMenu = parent.getSkinApplication().getSkin().skinMenu;
    SkinPopupMenu pop = new SkinPopupMenu();
    skinMenu.initializePopup(pop);
    if ((table.getRowCount() > 1) && (table.getSelectedRowCount() > 1))
    {
      InstanceMenu[] menus = { skinMenu.constructMenu("Menu.FT.All.Selected", "???") };
      int[] rows = table.getSelectedRows();
      FileEvent[] evList = new FileEvent[rows.length];
      for (int i = 0; i < rows.length; i++) {
        if (subscriber != null) {
          evList[i] = subscriber.get(rows[i]);
        } else {
          evList[i] = ((FileEvent)parent.fileEventModel.getEvent(rows[i]));
        }
      }
      boolean sep = false;
      if (hasIncomingOffer(evList))
      {
        sep = true;
        createMenuItem("Menu.FT.Accept", "???", menus[0], acceptSelectedId, evList);
        createMenuItem("Menu.FT.Decline", "???", menus[0], declineSelectedId, evList);
        skinMenu.addSeparator(menus[0]);
      }
      boolean actionTaken = false;
      if (canPause(evList))
      {
        actionTaken = true;
        createMenuItem("Menu.FT.Pause", "???", menus[0], pauseSelectedId, evList);
      }
      if (canResume(evList))
      {
        actionTaken = true;
        createMenuItem("Menu.FT.Resume", "???", menus[0], resumeSelectedId, evList);
      }
      if (actionTaken) {
        skinMenu.addSeparator(menus[0]);
      }
      if (canCancel(evList)) {
        createMenuItem("Menu.FT.Cancel", "???", menus[0], cancelSelectedId, evList);
      }
      if (canRemove(evList)) {
        createMenuItem("Menu.FT.Remove", "???", menus[0], removeSelectedId, evList);
      }
      if (menus[0].getComponentCount() > 0)
      {
        sep = true;
        pop.add(menus[0]);
      }
      if (sep == true) {
        skinMenu.addSeparator(pop);
      }
    }
    FileEvent[] evList = new FileEvent[1];
    evList[0] = event;
    if (hasIncomingOffer(evList))
    {
      createNamedMenuItem("Menu.FT.Accept.Single", "???", pop, acceptSingleId, event, evList);
      createNamedMenuItem("Menu.FT.Decline.Single", "???", pop, declineSingleId, event, evList);
      if (parent.getFileHandler() == null) {
        createNamedMenuItem("Menu.FT.SaveAs.Single", "???", pop, saveAsId, event, evList);
      }
      skinMenu.addSeparator(pop);
    }
    if (canOpen(evList))
    {
      createNamedMenuItem("Menu.FT.Open.Single", "???", pop, openSingleId, event, evList);
      createMenuItem("Menu.FT.Open.Folder.Single", "???", pop, openFolderSingleId, evList);
      skinMenu.addSeparator(pop);
    }
    else if (canOpenFolder(evList))
    {
      createMenuItem("Menu.FT.Open.Folder.Single", "???", pop, openFolderSingleId, evList);
      skinMenu.addSeparator(pop);
    }
    boolean actionTaken = false;
    if (canPause(evList))
    {
      actionTaken = true;
      createNamedMenuItem("Menu.FT.Pause.Single", "???", pop, pauseSingleId, event, evList);
    }
    if (canResume(evList))
    {
      actionTaken = true;
      createNamedMenuItem("Menu.FT.Resume.Single", "???", pop, resumeSingleId, event, evList);
    }
    if (actionTaken) {
      skinMenu.addSeparator(pop);
    }
    if (canCancel(evList)) {
      createNamedMenuItem("Menu.FT.Cancel.Single", "???", pop, cancelSingleId, event, evList);
    }
    if (canRemove(evList)) {
      createNamedMenuItem("Menu.FT.Remove.Single", "???", pop, removeSingleId, event, evList);
    }
    return pop.getComponentCount() > 0 ? pop : null;
  }
  
  private void showTransferPopup(MouseEvent ev, FileEvent event)
  {
    try
    {
      SkinPopupMenu pop = buildTransferPopup(event);
      if (pop != null) {
        if (ev.getComponent().isVisible()) {
          pop.show(ev.getComponent(), ev.getX(), ev.getY());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  private void selectRowAndShowPopup(MouseEvent ev) {
    int row = table.rowAtPoint(ev.getPoint());
    if (row >= 0)
    {
      table.getModel().getValueAt(row, 0);
      FileEvent event = progress.getEvent();
      if (event != null)
      {
        if (!table.isRowSelected(row))
        {
          if (ev.isShiftDown())
          {
            int leadIndex = table.getSelectionModel().getLeadSelectionIndex();
            table.getSelectionModel().addSelectionInterval(leadIndex, row);
            table.getSelectionModel().setLeadSelectionIndex(row);
          } else if (ev.isControlDown())
          {
            table.getSelectionModel().addSelectionInterval(row, row);
            table.getSelectionModel().setLeadSelectionIndex(row);
          }
          else
          {
            table.setRowSelectionInterval(row, row);
          }
        } else {
          table.getSelectionModel().addSelectionInterval(row, row);
          table.getSelectionModel().setLeadSelectionIndex(row);
        }
      }
      showTransferPopup(ev, event);
    }
  }
  
  public void mousePressed(MouseEvent ev)
  {
    if (ev.isPopupTrigger())
    {
      selectRowAndShowPopup(ev);
      return;
    }
    if (hoverHit != null) {
      pressedLeft = SwingUtilities.isLeftMouseButton(ev);
      if (pressedLeft)
      {
        ev.consume();
        updateHoverState(ev);
        if (hoverHit != null) {
          repaintRect(table.getCellRect(hoverHit.index, 0, false));
        }
      }
    }
  }

  
  public void mouseReleased(MouseEvent ev)
  {
    if (ev.isPopupTrigger()) {
      selectRowAndShowPopup(ev);
    } else {
      handleLinkClick(ev);
    }
  }
  public void mouseClicked(MouseEvent ev) {}
  
  public void mouseEntered(MouseEvent ev) {
    mouseInside = true;
  }
  
  public void mouseExited(MouseEvent ev)
  {
    mouseInside = false;
    if (hoverHit != null)
    {
      Rectangle rect = table.getCellRect(hoverHit.index, 0, false);
      hoverHit = null;
      repaintRect(rect);
    }
  }
  
  public void mouseDragged(MouseEvent ev)
  {
    updateHoverState(ev);
  }
  
  public void mouseMoved(MouseEvent ev)
  {
    updateHoverState(ev);
  }
  
  public void onFileEvent(FileEvent event, boolean added)
  {
    if (!added) {
      hyperlinksByEvent.remove(event);
    }
  }
  
  protected int computeRowHeight(Graphics g)
  {
    int minHeight = 52;
    FontMetrics fontMetrics = g.getFontMetrics(getFont());
    int height = fontMetrics.getHeight() * 3 + 6;
    height += 4;
    height += 1;
    height += 1;
    textWidth = ((int)fontMetrics.getStringBounds(templateLabel, g).getWidth());
    return Math.max(minHeight, height);
  }
  
  private void storeHyperlinks(FileEvent event, int selection, boolean append)
  {
    if (selection == 0)
    {
      if (!append) {
        hyperlinksByEvent.remove(event);
      }
    } else {
      HyperReference[] links = cellLabel.hyperlinks.getHyperlinks(selection);
      if (append)
      {
        HyperReference[] old = (HyperReference[])hyperlinksByEvent.get(event);
        if (old != null)
        {
          HyperReference[] both = new HyperReference[links.length + old.length];
          
          System.arraycopy(old, 0, both, 0, old.length);
          System.arraycopy(links, 0, both, old.length, links.length);
          
          links = both;
        }
      }
      hyperlinksByEvent.put(event, links);
    }
  }
  
  private void paintLabel(Graphics g, FileEvent event, int[] positions, String text, int line, int selection, boolean append)
  {
    int hoverId = 0;
    
    if ((selection != 0) && (hoverHit != null) && (hoverHit.event == event) && (((Integer)hoverHit.link.getUserObject()).intValue() == selection))
    {
      hoverId = hoverHit.link.getID();
    }
    Rectangle bounds = getBounds();
    bounds.width = positions[1];
    
    cellLabel.setFont(getFont());
    cellLabel.setColor(getForeground());
    cellLabel.setText(text);
    cellLabel.paint(g, bounds, new Insets(positions[line], positions[0], 0, 0), 0, false, true, hoverId, pressedLeft, Skin.getHyperlinkColors(), true);
    

    storeHyperlinks(event, selection, append);
  }
  
  private void paintButton(Graphics g, FileEvent event, int[] positions, String text, int line, int selection, boolean append)
  {
    int hoverId = 0;
    if ((hoverHit != null) && (hoverHit.event == event) && (((Integer)hoverHit.link.getUserObject()).intValue() == selection))
    {
      hoverId = hoverHit.link.getID();
    }
    cellLabel.setFont(getFont());
    cellLabel.setColor(getForeground());
    cellLabel.setText(text);
    cellLabel.paint(g, getBounds(), new Insets(positions[line], positions[2], 0, 0), 0, false, true, hoverId, pressedLeft, Skin.getHyperlinkColors(), true);
    

    storeHyperlinks(event, selection, append);
  }
  
  private void paintOfferedState(Graphics g, FileEvent event, int[] positions)
  {
    paintLabel(g, event, positions, Toolbox.replaceAll(acceptFilenameLabel, "%1", event.getDisplayFilename()), 6, 0, false);
    
    String size = Toolbox.bytesToDisplay(event.getSize(), unitBytes, unitKilobytes, unitMegabytes).trim();
    paintLabel(g, event, positions, Toolbox.replaceAll(parent.getFileHandler() != null ? acceptOptionsEimLabel : acceptOptionsLabel, "%1", size), 7, 1, false);
  }
  
  private void paintAcceptState(Graphics g, FileEvent event, int[] positions)
  {
    paintLabel(g, event, positions, Toolbox.replaceAll(sendFilenameLabel, "%1", event.getDisplayFilename()), 6, 0, false);
    
    String size = Toolbox.bytesToDisplay(event.getSize(), unitBytes, unitKilobytes, unitMegabytes).trim();
    paintLabel(g, event, positions, Toolbox.replaceAll(sendOptionsLabel, "%1", size), 7, 0, false);
    
    paintButton(g, event, positions, openLabel, 6, 1, false);
    paintButton(g, event, positions, cancelLabel, 7, 2, true);
  }
  
  private void paintDeclineState(Graphics g, FileEvent event, int[] positions)
  {
    paintLabel(g, event, positions, Toolbox.replaceAll(sendFilenameLabel, "%1", event.getDisplayFilename()), 6, 0, false);
    
    String size = Toolbox.bytesToDisplay(event.getSize(), unitBytes, unitKilobytes, unitMegabytes).trim();
    paintLabel(g, event, positions, Toolbox.replaceAll(declineOptionsLabel, "%1", size), 7, 0, false);
    
    paintButton(g, event, positions, openLabel, 6, 1, false);
    paintButton(g, event, positions, removeLabel, 7, 2, true);
  }
  
  private void paintFailedState(Graphics g, FileEvent event, int[] positions)
  {
    paintLabel(g, event, positions, Toolbox.replaceAll(event.isSender() ? failedSendingLabel : failedReceivingLabel, "%1", event.getDisplayFilename()), 6, 0, false);
    
    String template = failedGenericLabel;
    switch (event.getReason())
    {
    case FileEvent.FAIL_FILE: 
      template = failedFileLabel;
      break;
    case FileEvent.FAIL_CONNECT: 
      template = failedConnectionLabel;
      break;
    case FileEvent.FAIL_CANCEL: 
      template = failedCancelledLabel;
      break;
    case FileEvent.FAIL_SECURITY: 
      template = failedSecurityLabel;
      break;
    case FileEvent.FAIL_LOST_CONNECT: 
      template = failedLostConnectLabel;
      break;
    case FileEvent.FAIL_LOCAL_DECLINE: 
      template = failedDeclinedLabel;
      break;
    case FileEvent.FAIL_LOCAL_CANCEL: 
      template = failedLocalCancelLabel;
      break;
    case FileEvent.FAIL_AUTOACCEPT_SKIP: 
      template = failedAutoacceptSkipLabel;
    }
    
    
    String size = Toolbox.bytesToDisplay(event.getSize(), unitBytes, unitKilobytes, unitMegabytes).trim();
    paintLabel(g, event, positions, Toolbox.replaceAll(template, "%1", size), 7, 0, false);
    
    if (event.isSender()) {
      paintButton(g, event, positions, openLabel, 6, 1, false);
    }
    paintButton(g, event, positions, removeLabel, 7, 2, true);
  }
  
  private void paintCompleteState(Graphics g, FileEvent event, int[] positions)
  {
    paintLabel(g, event, positions, Toolbox.replaceAll(event.isSender() ? completeSendFilenameLabel : completeReceiveFilenameLabel, "%1", event.getDisplayFilename()), 6, 0, false);
    

    String size = Toolbox.bytesToDisplay(event.getSize(), unitBytes, unitKilobytes, unitMegabytes).trim();
    paintLabel(g, event, positions, Toolbox.replaceAll(completeOptionsLabel, "%1", size), 7, 0, false);
    if ((event.getExternalFileInvitation() != null) && (event.getExternalFileInvitation().isMultipleSend())) {
      paintButton(g, event, positions, removeLabel, 7, 2, false);
    } else {
      paintButton(g, event, positions, openLabel, 6, 1, false);
      paintButton(g, event, positions, removeLabel, 7, 2, true);
    }
  }
  
  private void paintStatusState(Graphics g, FileEvent event, int[] positions)
  {
    paintLabel(g, event, positions, Toolbox.replaceAll(event.isSender() ? statusSendFilenameLabel : statusReceiveFilenameLabel, "%1", event.getDisplayFilename()), 6, 0, false);
    
    String template = statusConnectingLabel;
    switch (event.getStatus())
    {
    case FileEvent.STATUS_QUEUED: 
      template = statusQueuedLabel;
      break;
    case FileEvent.STATUS_NEGOTIATING: 
      template = statusNegotiatingLabel;
      break;
    case FileEvent.STATUS_RECONNECTING: 
      template = statusReconnectingLabel;
    }
    
    
    String size = Toolbox.bytesToDisplay(event.getSize(), unitBytes, unitKilobytes, unitMegabytes).trim();
    paintLabel(g, event, positions, Toolbox.replaceAll(template, "%1", size), 7, 0, false);
    
    if (event.isSender()) {
      paintButton(g, event, positions, openLabel, 6, 1, false);
    }
    paintButton(g, event, positions, removeLabel, 7, 2, true);
  }
  
  private void paintProgressBar(Graphics g, FileEvent event, int[] positions)
  {
    int bars = positions[1] - positions[0] - 3;
    bars /= 6;
    int width = 6 * bars + 3;
    bars = bars * event.getPercent() / 100;
    int height = positions[5] - positions[4] - 2;
    
    g.setColor(progressLineColor);
    g.drawRect(positions[0], positions[4] + 2, width, height - 4);
    g.setColor(progressFillColor);
    g.fillRect(positions[0] + 1, positions[4] + 3, width - 2, height - 6);
    
    g.setColor(progressBarColor);
    for (int i = 0; i < bars; i++) {
      g.fillRect(positions[0] + 2 + i * 6, positions[4] + 4, 5, height - 7);
    }
  }
  
  private String formatTimeRemaining(FileEvent event)
  {
    if (event.getTimeRemaining() > 0L) {
      int code = event.getTimeCode();
      switch (code)
      {
      case 1: 
        return Toolbox.replaceAll(timeRemainingLabel, "%1", timeLt10sLabel);
      case 2: 
        return Toolbox.replaceAll(timeRemainingLabel, "%1", timeLt30sLabel);
      case 3: 
        return Toolbox.replaceAll(timeRemainingLabel, "%1", timeLt1mLabel);
      case 4: 
        return timeCalculatingLabel;
      }
      // Codes above 10 carry the remaining minutes offset by 10
      if (code - 10 < 2)
        return Toolbox.replaceAll(timeRemainingLabel, "%1", time1mLabel);
      if (code - 10 > 60) {
        String str = Toolbox.replaceAll(timeHmLabel, "%1", Integer.toString((code - 10) / 60));
        
        str = Toolbox.replaceAll(str, "%2", Integer.toString((code - 10) % 60));
        return Toolbox.replaceAll(timeRemainingLabel, "%1", str);
      }
      String str = Toolbox.replaceAll(timeXmLabel, "%1", Integer.toString(code - 10));
      
      return Toolbox.replaceAll(timeRemainingLabel, "%1", str);
    }
    

    return "";
  }
  
  private void paintTransferringState(Graphics g, FileEvent event, int[] positions)
  {
    paintLabel(g, event, positions, Toolbox.replaceAll(event.isSender() ? sendingFilenameLabel : receivingFilenameLabel, "%1", event.getDisplayFilename()), 3, 0, false);
    

    String xfer = Toolbox.bytesToDisplay(event.getBytesProcessed(), unitBytes, unitKilobytes, unitMegabytes).trim();
    String size = Toolbox.bytesToDisplay(event.getSize(), unitBytes, unitKilobytes, unitMegabytes).trim();
    String bps = Toolbox.bytesToDisplay(event.getBPS(), unitBytesPerSec, unitKBps, unitMBps);
    bps = bps.trim();
    
    boolean eim = parent.getFileHandler() != null;
    String label;
    if (event.isSender()) {
      label = eim ? sendingOptionsEimLabel : sendingOptionsLabel;
    } else {
      label = eim ? receivingOptionsEimLabel : receivingOptionsLabel;
    }
    
    label = Toolbox.replaceAll(Toolbox.replaceAll(label, "%1", xfer), "%2", size);
    
    label = Toolbox.replaceAll(label, "%3", bps);
    paintLabel(g, event, positions, label + formatTimeRemaining(event), 5, 1, false);
    if (event.isSender()) {
      paintButton(g, event, positions, openLabel, 6, 2, true);
    }
    paintButton(g, event, positions, cancelLabel, 7, 3, true);
    
    paintProgressBar(g, event, positions);
  }
  
  private void paintPausedLocalState(Graphics g, FileEvent event, int[] positions)
  {
    paintLabel(g, event, positions, Toolbox.replaceAll(event.isSender() ? sendingPausedFilenameLabel : receivingPausedFilenameLabel, "%1", event.getDisplayFilename()), 6, 0, false);
    

    String xfer = Toolbox.bytesToDisplay(event.getBytesProcessed(), unitBytes, unitKilobytes, unitMegabytes).trim();
    String size = Toolbox.bytesToDisplay(event.getSize(), unitBytes, unitKilobytes, unitMegabytes).trim();
    
    String label = event.isSender() ? sendingPausedOptionsLabel : receivingPausedOptionsLabel;
    
    label = Toolbox.replaceAll(Toolbox.replaceAll(label, "%1", xfer), "%2", size);
    paintLabel(g, event, positions, label, 7, 1, false);
    if (event.isSender()) {
      paintButton(g, event, positions, openLabel, 6, 2, true);
    }
    paintButton(g, event, positions, cancelLabel, 7, 3, true);
  }
  
  private void paintPausedRemoteState(Graphics g, FileEvent event, int[] positions)
  {
    paintLabel(g, event, positions, Toolbox.replaceAll(event.isSender() ? remotePausedSendFilenameLabel : remotePausedReceiveFilenameLabel, "%1", event.getDisplayFilename()), 6, 0, false);
    

    String xfer = Toolbox.bytesToDisplay(event.getBytesProcessed(), unitBytes, unitKilobytes, unitMegabytes).trim();
    String size = Toolbox.bytesToDisplay(event.getSize(), unitBytes, unitKilobytes, unitMegabytes).trim();
    
    String label = event.isSender() ? remotePausedSendOptionsLabel : remotePausedReceiveOptionsLabel;
    
    label = Toolbox.replaceAll(Toolbox.replaceAll(label, "%1", xfer), "%2", size);
    paintLabel(g, event, positions, label, 7, 0, false);
    if (event.isSender()) {
      paintButton(g, event, positions, openLabel, 6, 2, false);
    }
    paintButton(g, event, positions, cancelLabel, 7, 3, event.isSender());
  }
  
  @Override
  public void paintComponent(Graphics g)
  {
    Rectangle bounds = getBounds();
    if (progress.getEvent() == null)
    {
      cellLabel.setFont(getFont());
      cellLabel.setColor(getForeground());
      cellLabel.setText(subscriber == null ? dragText : subscriber.getTitle());
      cellLabel.paint(g, bounds, new Insets(insets.top + 6, insets.left, insets.bottom, insets.right), 2, true, true, 0, false, Skin.getHyperlinkColors(), true);
    }
    else
    {
      FileEvent event = progress.getEvent();
      int originY = (bounds.height - 32) / 2;
      int[] positions = new int[8];
      FontMetrics fontMetrics = g.getFontMetrics(getFont());
      positions[0] = 54;
      positions[1] = (bounds.width - 1 - 9 - textWidth - 32);
      positions[2] = (positions[1] + 32);
      positions[3] = (bounds.height / 2 - fontMetrics.getHeight() / 2 - 2 - fontMetrics.getHeight());
      positions[4] = (positions[3] + 2 + fontMetrics.getHeight());
      positions[5] = (positions[4] + 2 + fontMetrics.getHeight());
      positions[6] = (positions[3] + 3);
      positions[7] = (positions[5] - 3);
      
      Point focus = table.getContainerFocusedItem();
      if ((focus != null) && (progress.getRow() == focus.y) && (!progress.isSelected()))
      {
        parent.getSkinApplication().getSkin().paintRolloverFocus(g, 0, 0, bounds.width, bounds.height);
      }
      else
      {
        Color color = getBackground();
        if ((event.getStatus() == FileEvent.STATUS_FAILED) && (!progress.isSelected())) {
          color = errorBackgroundColor;
        }
        g.setColor(color);
        g.fillRect(0, 0, bounds.width, bounds.height);
      }
      event.getIcon().paintIcon(this, g, 10, originY);
      switch (event.getStatus())
      {
      case FileEvent.STATUS_RECEIEVE_REQUEST: 
        paintOfferedState(g, event, positions);
        break;
      case FileEvent.STATUS_SEND_REQUEST: 
        paintAcceptState(g, event, positions);
        break;
      case FileEvent.STATUS_DECLINED: 
        paintDeclineState(g, event, positions);
        break;
      case FileEvent.STATUS_SENDING: 
      case FileEvent.STATUS_RECEIVING: 
        paintTransferringState(g, event, positions);
        break;
      case FileEvent.STATUS_FAILED: 
        paintFailedState(g, event, positions);
        break;
      case FileEvent.STATUS_COMPLETE: 
        paintCompleteState(g, event, positions);
        break;
      case FileEvent.STATUS_QUEUED: 
      case FileEvent.STATUS_CONNECTING: 
      case FileEvent.STATUS_NEGOTIATING: 
      case FileEvent.STATUS_RECONNECTING: 
        paintStatusState(g, event, positions);
        break;
      case FileEvent.STATUS_PAUSED: 
        if (event.getLocalPause()) {
          paintPausedLocalState(g, event, positions);
        } else {
          paintPausedRemoteState(g, event, positions);
        }
        break;
      }
    }
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    progress = ((TransferProgress)value);
    progress.setCell(row, column);
    progress.setSelected(isSelected);
    if (progress.getEvent() == null)
    {
      hasFocus = false;
      isSelected = false;
    }
    return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  }
}
