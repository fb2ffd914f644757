package com.pridelio.hrbloans;

/**
 * Keeps the playlist that audio would be taken from. The playlist managers tell it when a
 * playlist was loaded and before one is replaced by its expanded copy.
 */
public class AudioService {
    private static Playlist playlist;

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static synchronized void onPlaylistExpanded(Playlist old) {
        if (playlist == old) {
            playlist = null;
        }
    }
}
