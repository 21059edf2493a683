/*
 * Converts transfer messages to and from the bytes broadcast between peers. send serialises a
 * TransferWrapper, compresses the bytes, encrypts them with the node and broadcasts them inside a
 * TransferTransport. unwrap reverses those steps in the opposite order. Any failure is printed,
 * and the result is then null or no broadcast.
 */
package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import qnext.services.api.BroadcastNode;

/**
 * Class is used to limit the complexity involved in client applications sending and receiving traffic
 */

public final class TransferMessenger {

    protected static Object deserialize(byte result[]) {
        try {
            ByteArrayInputStream bstream = new ByteArrayInputStream(result);
            ObjectInputStream ostream = new ObjectInputStream(bstream) {
                // Only TransferWrapper, LocalOptions and Object[] class descriptions are resolved.
                // Any other class stops reading with InvalidClassException, which the catch below
                // turns into null.
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(TransferWrapper.class.getName()) && !name.equals(LocalOptions.class.getName())
                            && !name.equals(Object[].class.getName())) {
                        throw new InvalidClassException(name, "not a file transfer message");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object msg = ostream.readObject();
            ostream.close();
            return(msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return(null);
    }

    /**
     * A LocalOptions or array payload gets through deserialize but fails the cast, and the catch
     * turns that into null as well.
     */
    protected static TransferWrapper unwrap(TransferTransport transport, BroadcastNode node) {
        if (node == null) {
            return(null);
        }
        try {
            byte result[] = node.decryptToBytes(transport.data);
            result = Toolbox.decompressData(result);
            return (TransferWrapper) deserialize(result);
        }
        catch (Exception e) {
            e.printStackTrace();
            return (null);
        }
    }

    protected static void send(TransferWrapper data, BroadcastNode node) {
        // A null node makes send a no-op, just as unwrap returns null for one.
        if (node == null) {
            return;
        }
        try {
            /*
             * Serialize, compress and encrypt the data before broadcasting it.
             */
            byte bytes[] = Toolbox.objectToBytes(data);
            bytes = Toolbox.compressData(bytes);
            node.broadcast(new TransferTransport(node.encryptToBytes(bytes)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
