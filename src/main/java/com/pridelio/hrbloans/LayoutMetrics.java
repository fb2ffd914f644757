package com.pridelio.hrbloans;

import android.content.Context;

/**
 * The app's layout settings, from its resources.
 */
public class LayoutMetrics {
    /** Whether lists adapt their column count to the screen's width. */
    public static boolean isAdaptive(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /** The width, in pixels, that one column is made for. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
