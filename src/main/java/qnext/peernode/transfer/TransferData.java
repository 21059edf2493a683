/*
 * Serializable transfer message that pairs an opcode, normally one of the TD_ constants, with a
 * file index and an optional byte payload.
 */
package qnext.peernode.transfer;

import java.io.Serializable;

/**
 * 
 * DATA TRANSFER
 * A transfer message: an opcode, the file index and optional data.
 */
public class TransferData implements Serializable{
    public static final int TD_NONE = 0;
    public static final int TD_FIRST_SEND = 1;
    public static final int TD_NEXT_SEND = 2;
    public static final int TD_DATA = 3;
    public static final int TD_COMPLETE = 4;
    public static final int TD_PAUSE = 5;
    public static final int TD_UNPAUSE = 6;
    public static final int TD_SYNC_PAUSE = 7;
    public static final int TD_SYNC_UNPAUSE = 8;
    public static final int TD_CRC_REQUEST = 9;
    public static final int TD_CRC_RESPONSE = 10;
    public static final int TD_FILE_SIZE = 11;
    public long fileIndex = 0;
    public int opcode = TD_NONE;
    /**
     * The constructor leaves this null, so any payload must be assigned after construction.
     */
    public byte[] data = null;

    /**
     * Stores the opcode without checking it, so any int is kept, not only a TD_ value.
     */
    public TransferData(int opcode, long fileIndex) {
        this.opcode = opcode;
        this.fileIndex = fileIndex;
    }
}
