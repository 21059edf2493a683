package qnext.peernode.transfer;

import java.io.Serializable;

/**
 * 
 * CONTROL MESSAGE
 * An offer, accept, go, start, remove or end message about one file or a list of files.
 */
public class TransferWrapper implements Serializable{
    private static final long serialVersionUID = 1L;
    public String filename;
    public String destPath;
    public long size;
    public int opcode;
    public boolean sender;
    public boolean autoAccept = false;
    public int replacePolicy = 0;

    public TransferWrapper(String filename, String destPath, long size, int opcode, boolean sender) {
        this.filename = filename;
        this.destPath = destPath;
        this.size = size;
        this.opcode = opcode;
        this.sender = sender;
    }
}
