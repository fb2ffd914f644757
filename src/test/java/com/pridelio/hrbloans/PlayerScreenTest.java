/*
 * Drives the player screens under Robolectric. Each test launches a screen through start, which
 * also runs the playlist manager services the screen asked for. The test then reads the rows of
 * the screen's RecyclerView, or taps a row and follows the progress dialog (id 3), the track info
 * alert dialog and any toast. Metadata and read failures are fed through
 * ShadowMediaMetadataRetriever under the first track's location, so they must be registered before
 * the screen starts. Timeouts are reached by advancing the main looper's clock by
 * TRACK_INFO_TIMEOUT_MILLIS, not by waiting in real time.
 */
package com.pridelio.hrbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Location of the first track in the app's list. Metadata and exceptions are keyed on it, and
     * the info dialog ends with it as the Location line.
     */
    private static final String FIRST = "https://example.org/audio/morning.mp3";

    @Before
    public void setUp() throws Exception {
        // Clears the static playlists and the broadcast manager, so a playlist left over from
        // another test cannot fill the list.
        Host.reset();
    }

    /** Starts a screen as Android does, and runs the playlist manager requests that it makes. */
    static <A extends Audioplayer_1583762642_38eef1057b> A start(Class<A> type) throws Exception {
        // Limiting the launcher query to this package lets the assert check that the screen class
        // is declared as an exported launcher activity, as it must be for Android to start it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        assertTrue(Host.app().getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(info -> info.activityInfo.exported && info.activityInfo.name.equals(type.getName())));
        // setup() runs the activity through create, start and resume. runStartedServices then
        // handles the manager intents it started, and those they start, so the list is filled
        // before this returns.
        A screen = Robolectric.buildActivity(type).setup().get();
        Host.runStartedServices();
        return screen;
    }

    static RecyclerView list(Activity screen) {
        // The list is taken to be the content view's first child; any layout that wraps it would
        // make this cast fail.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        // Only the rows laid out as children are read, and each must be a TextView.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(((TextView) list(screen).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps the first track; returns the dialog that shows while its info is fetched (dialog 3). */
    static Dialog tapFirst(Activity screen) {
        list(screen).getChildAt(0).performClick();
        // Dialog 3 must already be showing right after the click, before the looper runs, so it is
        // shown synchronously by the click.
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress.isShowing());
        return progress;
    }

    /** Taps the first track and waits for the track info dialog; returns its text. */
    static String trackInfo(Activity screen) {
        Dialog progress = tapFirst(screen);
        // A newer alert dialog replacing the progress one means the fetch has finished. The null
        // check below then proves dialog 3 was removed rather than just hidden.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertNull(shadowOf(screen).getDialogById(3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void addMetadata() {
        // No comment key is given, so the Comment line stays empty in the expected text.
        ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
    }

    /** After the timeout, the screen says it could not get the track info, and dialog 3 is gone. */
    private static void assertTimesOut(Activity screen) {
        // idleFor moves the looper clock forward, so a delayed timeout callback runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1583762642_38eef1057b.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void listsTheAppsTracksThenTheSavedPlaylist() throws Exception {
        List<String> expected = Arrays.asList("Morning", "Evening", "Night");
        // The three titles of the app's tracks, in resource order.
        assertEquals(expected, titles(start(Audioplayer_1583762642_38eef1057b.class)));
        // The first start saves the expanded playlist to this file.
        assertTrue(Host.app().getFileStreamPath("playlist.json").exists());

        // With the static playlist cleared, the second start must load the saved file; FRESH is
        // the status a successful load leaves.
        Host.reset();
        Audioplayer_1583762642_38eef1057b second = start(Audioplayer_1583762642_38eef1057b.class);
        assertEquals(expected, titles(second));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583762642_38eef1057b_PlaylistManager.getStatus(second));
    }

    @Test
    public void showsTrackInfoWithMetadata() throws Exception {
        addMetadata();
        // The fields come in a fixed order as "Name: value" lines, and a missing value stays
        // empty, as the next test shows.
        assertEquals("Title: Morning\nArtist: Ann\nAlbum: Days\nGenre: Folk\nComment: \nLocation: " + FIRST,
                trackInfo(start(Audioplayer_1583762642_38eef1057b.class)));
    }

    @Test
    public void showsTrackInfoWithoutMetadata() throws Exception {
        assertEquals("Title: Morning\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + FIRST,
                trackInfo(start(Audioplayer_1583762642_38eef1057b.class)));
    }

    @Test
    public void reportsTrackInfoThatCannotBeRead() throws Exception {
        // Every read of the first track throws with the message "broken". The test checks that the
        // message reaches trackInfoError and that the timeout still ends with the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FIRST), new IllegalArgumentException("broken"));
        Audioplayer_1583762642_38eef1057b screen = start(Audioplayer_1583762642_38eef1057b.class);
        tapFirst(screen);
        Host.idleUntil(() -> screen.trackInfoError != null);
        assertTrue(screen.trackInfoError.contains("broken"));
        assertTimesOut(screen);
    }

    @Test
    public void theOtherScreenShowsItsPlaylistAndTrackInfo() throws Exception {
        addMetadata();
        // This screen keeps its playlist in its manager's shared playlist rather than a current
        // one, checked here with three tracks.
        Audioplayer_1583752936_084f9dfcf7 screen = start(Audioplayer_1583752936_084f9dfcf7.class);
        assertEquals(Arrays.asList("Morning", "Evening", "Night"), titles(screen));
        assertEquals(3, Audioplayer_1583752936_084f9dfcf7_PlaylistManager.getSharedPlaylist().tracks.size());
        assertTrue(trackInfo(screen).startsWith("Title: Morning\nArtist: Ann\nAlbum: Days\nGenre: Folk"));
    }

    @Test
    public void theOtherScreenReportsTrackInfoThatCannotBeRead() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FIRST), new IllegalArgumentException("broken"));
        Audioplayer_1583752936_084f9dfcf7 screen = start(Audioplayer_1583752936_084f9dfcf7.class);
        tapFirst(screen);
        // This screen stores its error in lastErrorMessage instead of trackInfoError.
        Host.idleUntil(() -> screen.lastErrorMessage != null);
        assertTimesOut(screen);
    }

    @Test
    public void aSecondTapShowsTheSecondTrack() throws Exception {
        // The same steps run on both screen classes; start's bound shows the second is a subtype
        // of the first.
        for (Class<? extends Audioplayer_1583762642_38eef1057b> type : Arrays.asList(Audioplayer_1583762642_38eef1057b.class,
                Audioplayer_1583752936_084f9dfcf7.class)) {
            Audioplayer_1583762642_38eef1057b screen = start(type);
            // Pressing back on the progress dialog cancels the first tap before the second row is
            // tapped.
            tapFirst(screen).onBackPressed();
            list(screen).getChildAt(1).performClick();
            Dialog progress = shadowOf(screen).getDialogById(3);
            Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
            // After the second info dialog shows, the clock moves past the timeout. No toast and
            // the Evening dialog still on top show that neither tap's timeout fired an error.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1583762642_38eef1057b.TRACK_INFO_TIMEOUT_MILLIS));
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Title: Evening"));
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    public void aWideScreenHasSeveralColumns() throws Exception {
        RecyclerView list = list(start(Audioplayer_1583762642_38eef1057b.class));
        GridLayoutManager layout = (GridLayoutManager) list.getLayoutManager();
        int columns = layout.getSpanCount();
        assertNotEquals(1, columns);
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        Host.idle();
        assertEquals(columns, layout.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp")
    public void aNarrowScreenHasOneColumn() throws Exception {
        RecyclerView list = list(start(Audioplayer_1583762642_38eef1057b.class));
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
