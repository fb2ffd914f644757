package com.pridelio.hrbloans;

/**
 * Receives the metadata of a track.
 */
public interface TrackMetadataListener {
    void onMetadataReceived(TrackMetadata metadata);
}
