package com.pridelio.hrbloans;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** A file path or a URL. */
    public final String location;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
