/*
 * Closes dialog 3, ends the owner's track-info request and timeout, then fills the owner's
 * track-info fields from the item alone and shows dialog 2.
 */
package com.pridelio.hrbloans;

final class Audioplayer_1583752936_084f9dfcf7ItemRunnable implements Runnable {
	final Audioplayer_1583752936_084f9dfcf7 owner;
	final AudioItem item;
	
	Audioplayer_1583752936_084f9dfcf7ItemRunnable(Audioplayer_1583752936_084f9dfcf7 owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run () {
		// Dismiss showing the dialog
		owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.cancelTrackInfoTimeout();
        
        owner.trackInfoTitle = item.title;
    	// No metadata is used, so artist, album, genre and comment stay empty.
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        owner.applyTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(2);
	}
}
