package com.privotix.unityplugin;

/**
 * One live video of the game's Facebook page: its id and the RTMP URL that its stream is pushed to.
 */
public class FbEventData {
    private final String id;
    private final String ingestionAddress;

    public FbEventData(String id, String ingestionAddress) {
        this.id = id;
        this.ingestionAddress = ingestionAddress;
    }

    public String getId() {
        return id;
    }

    public String getIngestionAddress() {
        return ingestionAddress;
    }
}
