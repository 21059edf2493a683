package qnext.peernode.transfer;

import java.io.Serializable;

/**
 * 
 * CONTROL ENVELOPE
 * A serialized, compressed and encrypted TransferWrapper.
 */
public class TransferTransport implements Serializable{
    private static final long serialVersionUID = 1L;
    public byte[] data;

    public TransferTransport(byte[] data) {
        this.data = data;
    }
}
