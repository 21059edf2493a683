/*
 * Holds receiving preferences remembered under a unique name. The one-argument constructor keeps
 * the defaults: no auto-accept, the AUTO_RENAME overwrite policy and a null download path; the
 * four-argument one sets every field.
 */
package qnext.peernode.transfer;

import java.io.Serializable;

/**
 * Stored options.  You can remember some local receiving options
 * under a unique name.
 */
public class LocalOptions implements Serializable{
    protected String uniqueName = "";
    public boolean autoaccept = false;
    public int autoOverwrite = FileTransferAPI.AUTO_RENAME;
    public String downloadPath = null;

    public LocalOptions(String name) {
        this.uniqueName = name;
    }

    public LocalOptions(String name, boolean autoaccept, int autoOverwrite, String downloadPath) {
        this.uniqueName = name;
        this.autoaccept = autoaccept;
        this.autoOverwrite = autoOverwrite;
        this.downloadPath = downloadPath;
    }
}
