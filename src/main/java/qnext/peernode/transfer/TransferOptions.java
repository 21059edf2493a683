package qnext.peernode.transfer;

import qnext.services.api.PeerMenuAPI;

/**
 * Manages the options for the file transfer protocol
 */
public final class TransferOptions {

    /**
     * API reference
     */
    private PeerMenuAPI menuApi = null;

    /**
     * Local options stored under the option key
     */
    protected LocalOptionList options = null;

    public TransferOptions(PeerMenuAPI api) {
        this.menuApi = api;
        loadOptions();
    }

    /**
     * @return String key for getInstanceData
     */
    private String getOptionKey() {
        return "External:Protocol:File:Local:Option";
    }

    public void saveOptions() {
        menuApi.setInstanceData(getOptionKey(), options, false);
    }

    private void loadOptions() {
        options = new LocalOptionList();
        options.add(menuApi.getInstanceData(getOptionKey()));

        menuApi.setInstanceData(getOptionKey(), options, false);
    }
}
