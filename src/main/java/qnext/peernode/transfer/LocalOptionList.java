/*
 * Holds receive options as LocalOptions entries, looked up by uniqueName, in a synchronized list.
 * getProxyObject packs the entries into bytes, and add unpacks such bytes back into entries.
 * Compound steps lock the list itself, the same lock its own methods use, so a lookup and the add
 * after it cannot interleave with other callers.
 */
package qnext.peernode.transfer;

import com.qnext.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This just stores a list of local options by unique name
 */
public class LocalOptionList {
    private final List items = Collections.synchronizedList(new ArrayList());

    public Object getProxyObject() {
        return Toolbox.objectToBytes(items.toArray());
    }

    /**
     * Only a byte array is accepted; any other argument is ignored, and unpacked elements that are
     * not LocalOptions are dropped. Entries are appended without checking for an existing name.
     */
    public void add(Object object) {
        Object[] objs = null;
        if (object instanceof byte[]) {
            objs = (Object[]) TransferMessenger.deserialize((byte[]) object);
        }
        if (objs != null) {
            for (int i=0; i<objs.length; i++) {
                if (objs[i] instanceof LocalOptions) {
                    items.add(objs[i]);
                }
            }
        }
    }

    protected void clear() {
        items.clear();
    }

    protected LocalOptions findByName(String uniqueName) {
        // The lock keeps size() and get(i) consistent while scanning; it is reentrant, so
        // getOrCreate and addIfAbsent can call this while holding it.
        synchronized (items) {
            for (int i=0; i<size(); i++) {
                LocalOptions localOption = get(i);
                if (localOption.uniqueName.equals(uniqueName)) {
                    return localOption;
                }
            }
        }
        return null;
    }

    protected void removeByName(String uniqueName) {
        synchronized (items) {
            // The loop walks a snapshot, so removals do not shift its indices; every entry with
            // the name is removed, not only the first.
            Object[] objs = items.toArray();
            for (int i=0; i< objs.length; i++) {
                LocalOptions localOption = (LocalOptions) objs[i];
                if (localOption.uniqueName.equals(uniqueName)) {
                    items.remove(localOption);
                }
            }
        }
    }
    
    protected LocalOptions getOrCreate(String uniqueName) {
        synchronized (items) {
            LocalOptions options = findByName(uniqueName);
            if (options == null) {
                options = new LocalOptions(uniqueName);
                items.add(options);
            }
            return options;
        }
    }
    
    protected boolean addIfAbsent(LocalOptions localOptions) {
        synchronized (items) {
            LocalOptions options = findByName(localOptions.uniqueName);
            if (options == null) {
                items.add(localOptions);
                return true;
            }
            return false;
        }
    }
    
    protected void remove(LocalOptions localOptions) {
        items.remove(localOptions);
    }

    protected LocalOptions get(int i) {
        // Returns null instead of throwing when the index is out of range or the element is not a
        // LocalOptions.
        try {
            return (LocalOptions) items.get(i);
        }
        catch(Exception any) {}
        return null;
    }

    protected int size() {
        return items.size();
    }

    protected Object[] toArray() {
        return items.toArray();
    }
}
