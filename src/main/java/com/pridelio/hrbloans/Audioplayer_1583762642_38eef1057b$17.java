package com.pridelio.hrbloans;

/**
 * Shows the track info dialog once the metadata of a track has been received.
 */
final class MetaDataReceivedListener implements TrackMetadataListener {

    private final Audioplayer_1583762642_38eef1057b outer;
    private final AudioItem item;

    MetaDataReceivedListener(Audioplayer_1583762642_38eef1057b outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metaData) {
        // The lookup is stopped and dialog 3 removed before any field is set or dialog 2 is shown.
        outer.removeDialog(3);

        outer.stopTrackInfoLookup();

        outer.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and genre blank.
        if (metaData != null) {
            outer.trackInfoArtist = metaData.artist;
            outer.trackInfoAlbum = metaData.album;
            outer.trackInfoGenre = metaData.genre;

        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }

        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;

        outer.updateTrackInfo();

        outer.trackInfoShown = true;

        outer.prepareTrackInfoDialog();

        outer.showDialog(2);
    }
}
