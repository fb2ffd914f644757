package com.pridelio.hrbloans;

/**
 * What was fetched for a track.
 */
public class TrackInfo {
    /** Null when the track has no artist, album or genre. */
    public final TrackMetadata metadata;

    public TrackInfo(TrackMetadata metadata) {
        this.metadata = metadata;
    }
}
