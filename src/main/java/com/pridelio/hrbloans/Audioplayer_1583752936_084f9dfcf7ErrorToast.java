package com.pridelio.hrbloans;

import android.widget.Toast;

final class Audioplayer_1583752936_084f9dfcf7ErrorToast implements Runnable {
	final Audioplayer_1583752936_084f9dfcf7 owner;
	
	Audioplayer_1583752936_084f9dfcf7ErrorToast(Audioplayer_1583752936_084f9dfcf7 owner) {
		this.owner = owner;
	}
	
	/**
	 * Dialog 3 is removed first, so it doesn't stay open while the toast is shown.
	 */
	@Override
	public final void run () {
		// Dismiss showing the dialog
		owner.removeDialog(3);
		// Display a message to inform the user that the track information couldn't be retrieved
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
