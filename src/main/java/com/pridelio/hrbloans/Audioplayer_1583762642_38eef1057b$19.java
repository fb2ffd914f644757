package com.pridelio.hrbloans;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class DisplayNoMetaDataFailureRunnable implements Runnable {

    private final Audioplayer_1583762642_38eef1057b outer;

    DisplayNoMetaDataFailureRunnable(Audioplayer_1583762642_38eef1057b outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 2 is never shown on this path. The only feedback is a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
