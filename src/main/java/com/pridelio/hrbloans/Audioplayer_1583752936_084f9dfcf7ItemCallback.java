package com.pridelio.hrbloans;

/**
 * Routes a track info fetcher's result back to the owner together with the item it was requested for.
 */
final class Audioplayer_1583752936_084f9dfcf7ItemCallback implements TrackInfoFetcher.Callback {
	final Audioplayer_1583752936_084f9dfcf7 owner;
	final AudioItem item;
	
	Audioplayer_1583752936_084f9dfcf7ItemCallback(Audioplayer_1583752936_084f9dfcf7 owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.handleLoadedTrack(item, trackInfo);
    }
    
	/**
	 * All other error codes are dropped without any effect.
	 */
	@Override
    public final void onError(String message, int code) { 
    	// Only the codes ERROR_UNREADABLE and ERROR_FILE_NOT_FOUND record their message
    	if (code == TrackInfoFetcher.ERROR_UNREADABLE || 
    			code == TrackInfoFetcher.ERROR_FILE_NOT_FOUND) {
    		owner.lastErrorMessage = message;
    	}
    }
}
