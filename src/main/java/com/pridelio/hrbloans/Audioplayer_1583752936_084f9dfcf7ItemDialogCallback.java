package com.pridelio.hrbloans;

final class Audioplayer_1583752936_084f9dfcf7ItemDialogCallback implements TrackMetadataListener {
	final Audioplayer_1583752936_084f9dfcf7 owner;
	final AudioItem item;
	
	Audioplayer_1583752936_084f9dfcf7ItemDialogCallback(Audioplayer_1583752936_084f9dfcf7 owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null metadata leaves artist, album and
	 * genre empty, so only title and location appear.
	 */
	@Override
	public final void onMetadataReceived(TrackMetadata metadata) {
		// Dismiss showing the dialog
		owner.removeDialog(3);
        owner.finishTrackInfoRequest();
    	
    	// Show the track information dialog
        owner.trackInfoTitle = item.title;
        if (null != metadata) {
        	owner.trackInfoArtist = metadata.artist;
        	owner.trackInfoAlbum = metadata.album;
        	owner.trackInfoGenre = metadata.genre;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        owner.applyTrackInfo();
        owner.trackInfoShown = true;
        owner.cancelTrackInfoTimeout();
        owner.showDialog(2);
    }
}
