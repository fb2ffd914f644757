package com.pridelio.hrbloans;

/**
 * The tags read from a track.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackMetadata(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
