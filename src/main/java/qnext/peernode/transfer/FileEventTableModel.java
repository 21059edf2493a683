/*
 * Feeds a one-column table of TransferProgress cells. The data comes from the subscriber when one
 * was given, otherwise from the pane's fileEventModel. getRowCount and getValueAt choose the
 * source with the same null check, so the two stay in step.
 */
package qnext.peernode.transfer;

import javax.swing.table.AbstractTableModel;

/**
 * The table model used to list incoming and outgoing file transfers within
 * the context of a pane. It always reports at least one row.
 */

public class FileEventTableModel extends AbstractTableModel {
    private FileTransferPanel transferPane = null;

    private FileEventSubscriber subscriber;

    /**
     * One shared cell object is returned for every cell with only its event swapped, so a renderer
     * must read it before the next getValueAt call.
     */
    private TransferProgress cellValue = new TransferProgress();

    /**
     * FileEventTableModel constructor.
     */
    public FileEventTableModel(FileTransferPanel pane, FileEventSubscriber subscriber) {
        super();
        transferPane = pane;
        this.subscriber = subscriber;
    }

    public int getColumnCount() {
        return (1);
    }

    public Class getColumnClass(int j) {
        return (TransferProgress.class);
    }

    public int getRowCount() {
       int count;
       if (subscriber == null) {
           count = transferPane.fileEventModel.eventCount();
       }
       else {
           count = subscriber.size();
       }
       // An empty list still reports one row, which getValueAt fills with a null event: with no
       // events, row 0 is not below size 0.
       if (count == 0) {
           count = 1;
       }
       return(count);
    }

    public String getColumnName(int j) {
        return ("");
    }

    public Object getValueAt(int row, int column) {
        int size;
        if (subscriber == null) {
            size = transferPane.fileEventModel.eventCount();
        }
        else {
            size = subscriber.size();
        }
        if ((row >= 0) && (row < size)) {
            FileEvent fe;
            if (subscriber != null) {
                fe = subscriber.get(row);
            }
            else {
                fe = (FileEvent) transferPane.fileEventModel.getEvent(row);
            }
            cellValue.setEvent(fe);
        }
        else {
            cellValue.setEvent(null);
        }
        return (cellValue);
    }
}
