package com.pridelio.hrbloans;

/**
 * Shows the track info dialog without metadata.
 */
final class DisplayNoMetaDataRunnable implements Runnable {

    private final Audioplayer_1583762642_38eef1057b outer;
    private final AudioItem item;

    DisplayNoMetaDataRunnable(Audioplayer_1583762642_38eef1057b outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        // Unlike the metadata path, here the dialog is prepared before its fields are filled.
        outer.prepareTrackInfoDialog();

        // Title and location come from the item, and every other field is blanked.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;

        outer.updateTrackInfo();

        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
