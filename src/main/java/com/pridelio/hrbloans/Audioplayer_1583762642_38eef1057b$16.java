package com.pridelio.hrbloans;

/**
 * Receives the track info fetched for an audio item.
 */
final class TrackInfoListener implements TrackInfoFetcher.Callback {

    private final Audioplayer_1583762642_38eef1057b outer;
    private final AudioItem item;

    TrackInfoListener(Audioplayer_1583762642_38eef1057b outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Pairs the result with the item captured when this listener was created.
        outer.onTrackInfoReceived(item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // only these error codes keep their message
        if (code == -3 || code == -1) {
            // Other codes leave trackInfoError unchanged and report nothing.
            outer.trackInfoError = message;
        }
    }
}
