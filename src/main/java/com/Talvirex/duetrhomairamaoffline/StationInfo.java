/*
 * Holds one immutable snapshot of a stream server's counters and title, which
 * StreamMetadataTask.parse builds from the status page fields in order.
 */
package com.Talvirex.duetrhomairamaoffline;

/**
 * A live stream server's status, as its Shoutcast-style status page reports it. The screens tell
 * "no station data" by identity with the {@link #empty()} instance.
 */
public class StationInfo {
    /**
     * One shared instance with every counter 0 and an empty title. Callers compare against empty()
     * with ==, so a parsed page whose numbers all read zero still counts as real data.
     */
    private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 = offline, any other value = online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String description;

    public StationInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string so that getDescription never returns null.
        this.description = description != null ? description : "";
    }

    public static StationInfo empty() {
        return EMPTY;
    }

    /** The stream title the server is playing; never null. */
    public String getDescription() {
        return description;
    }
}
