/*
 * A subclass of the player screen that swaps in its own playlist manager for playlist storage, the
 * action prefix, the manager class and the load intent. It also supplies its own timeout and
 * callback objects for track info lookups. The extra methods split the base class's steps:
 * cancelling the fetch and removing the timeout are separate calls, and applyTrackInfo pairs
 * rebuilding the text with dropping dialog 2.
 */
package com.pridelio.hrbloans;

import android.content.Intent;

/**
 * The player screen in its other version: its playlist comes from its own playlist manager, and
 * its track info runs through its own listeners.
 */
public class Audioplayer_1583752936_084f9dfcf7 extends Audioplayer_1583762642_38eef1057b {
    String lastErrorMessage;

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1583752936_084f9dfcf7_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1583752936_084f9dfcf7_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String getPlaylistManagerPrefix() {
        return Audioplayer_1583752936_084f9dfcf7_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audioplayer_1583752936_084f9dfcf7_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1583752936_084f9dfcf7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Runnable createTrackInfoTimeout() {
        return new Audioplayer_1583752936_084f9dfcf7ErrorToast(this);
    }

    @Override
    TrackInfoFetcher.Callback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1583752936_084f9dfcf7ItemCallback(this, item);
    }

    void handleLoadedTrack(AudioItem item, TrackInfo trackInfo) {
        // Same dispatch as onTrackInfoReceived in the base class, but through this subclass's own
        // dialog callback and runnable. A null metadata field takes the path without metadata.
        if (trackInfo.metadata != null) {
            new Audioplayer_1583752936_084f9dfcf7ItemDialogCallback(this, item).onMetadataReceived(trackInfo.metadata);
        } else {
            new Audioplayer_1583752936_084f9dfcf7ItemRunnable(this, item).run();
        }
    }

    void finishTrackInfoRequest() {
        if (trackInfoFetcher != null) {
            trackInfoFetcher.cancel();
        }
    }

    void cancelTrackInfoTimeout() {
        // Unlike stopTrackInfoLookup, this leaves the fetcher running.
        handler.removeCallbacks(trackInfoTimeout);
    }

    /** Composes the dialog's text and drops the earlier dialog. */
    void applyTrackInfo() {
        updateTrackInfo();
        prepareTrackInfoDialog();
    }
}
