package com.pridelio.hrbloans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's two player screens under Robolectric, does the host's part for what they start,
 * and prints what each shows: its tracks, and the track info dialog after a tap on the first.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        show(Audioplayer_1583762642_38eef1057b.class);
        show(Audioplayer_1583752936_084f9dfcf7.class);
    }

    private static void show(Class<? extends Audioplayer_1583762642_38eef1057b> screen) throws Exception {
        Host.reset();
        Audioplayer_1583762642_38eef1057b activity = PlayerScreenTest.start(screen);
        System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
        for (String title : PlayerScreenTest.titles(activity)) {
            System.out.println("  " + title);
        }
        System.out.println("-- tap on the first track:\n" + PlayerScreenTest.trackInfo(activity));
    }
}
