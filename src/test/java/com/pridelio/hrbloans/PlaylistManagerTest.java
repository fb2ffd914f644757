/*
 * Runs the same load, save, expand and cancel steps against three playlist manager services. Each
 * service is wrapped in a Manager holding its class, action prefix and static accessors, so every
 * test loops over MANAGERS unchanged. Requests are explicit intents whose action is the prefix
 * plus "action." and a name, with extras under EXTRA. Results arrive as local broadcasts, recorded
 * by Host.record and summed up by last. Each manager's playlist lives in static state, which tests
 * set before a save or expand and read after a load.
 */
package com.pridelio.hrbloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for all three managers; only action and broadcast prefixes differ.
     */
    private static final String EXTRA = "com.pridelio.hrbloans.PlaylistManager.extra.";

    /** One of the three playlist managers, as its callers reach it. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * Reads the manager's last PlaylistStatus for a context; two managers call this readStatus
         * and one getStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Loads go through the manager's own createLoadIntent, while intent builds the other
         * requests by hand.
         */
        final BiFunction<Context, String, Intent> loadIntent;

        Manager(Class<? extends Service> type, String prefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
                Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent) {
            this.type = type;
            this.prefix = prefix;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
            this.loadIntent = loadIntent;
        }

        Intent intent(String action, String filename) {
            // Setting the component lets Host.start find the service class from the intent. The
            // filename may be null, as for CANCEL. For example, "SAVE" gives the prefix plus
            // "action.SAVE".
            return new Intent(prefix + "action." + action, null, Host.app(), type).putExtra(EXTRA + "FILENAME", filename);
        }

        Intent expandIntent(String filename) {
            // Expanding reads four parallel array resources: locations, titles, descriptions and
            // types. SAVE_AFTER_EXPANDING makes the same start also save to filename, so one start
            // yields an EXPANDED broadcast and then a SAVED one.
            return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        List<Intent> record() {
            // All five broadcasts a manager may send are recorded, so last sees the final one
            // whatever the outcome.
            String broadcast = prefix + "broadcast.";
            return Host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                    broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
        }

        /** The last broadcast's name after the prefix, and the status it carries. */
        String last(List<Intent> received) {
            // An empty list throws here and fails the test. Example: an ERROR action with STATUS
            // "CANCELLED_LOADING" gives "broadcast.ERROR CANCELLED_LOADING", and a missing STATUS
            // reads "null".
            Intent intent = received.get(received.size() - 1);
            return intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS");
        }
    }

    /**
     * Each entry adapts one manager's static methods to the common shape. The second manager's
     * playlist is set and read as a shared playlist.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audioplayer_1583752392_5a4fdeea28_PlaylistManager.class,
                    Audioplayer_1583752392_5a4fdeea28_PlaylistManager.getActionPrefix(),
                    Audioplayer_1583752392_5a4fdeea28_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1583752392_5a4fdeea28_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1583752392_5a4fdeea28_PlaylistManager::readStatus,
                    Audioplayer_1583752392_5a4fdeea28_PlaylistManager::createLoadIntent),
            new Manager(Audioplayer_1583752936_084f9dfcf7_PlaylistManager.class,
                    Audioplayer_1583752936_084f9dfcf7_PlaylistManager.getActionPrefix(),
                    Audioplayer_1583752936_084f9dfcf7_PlaylistManager::setSharedPlaylist,
                    Audioplayer_1583752936_084f9dfcf7_PlaylistManager::getSharedPlaylist,
                    Audioplayer_1583752936_084f9dfcf7_PlaylistManager::readStatus,
                    Audioplayer_1583752936_084f9dfcf7_PlaylistManager::createLoadIntent),
            new Manager(Audioplayer_1583762642_38eef1057b_PlaylistManager.class,
                    Audioplayer_1583762642_38eef1057b_PlaylistManager.getActionPrefix(),
                    Audioplayer_1583762642_38eef1057b_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1583762642_38eef1057b_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1583762642_38eef1057b_PlaylistManager::getStatus,
                    Audioplayer_1583762642_38eef1057b_PlaylistManager::createLoadIntent));

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static Playlist.PlaylistBuilder builder() {
        // The id and name go to the constructor and the rest are plain fields. assertHeader
        // expects all six back unchanged after any save, load or expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("radio", "Radio");
        builder.author = "Ann";
        builder.source = "https://example.org/radio";
        builder.description = "Evening shows";
        builder.category = "Talk";
        return builder;
    }

    private static Playlist unexpanded() {
        return builder().build();
    }

    private static void assertHeader(Playlist playlist) {
        assertEquals(Arrays.asList("radio", "Radio", "Ann", "https://example.org/radio", "Evening shows", "Talk"),
                Arrays.asList(playlist.id, playlist.name, playlist.author, playlist.source, playlist.description, playlist.category));
    }

    /**
     * One line per track, location|title|description|type, so a failed compare shows which field
     * differs.
     */
    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (AudioItem item : playlist.tracks) {
            text.append(item.location).append('|').append(item.title).append('|').append(item.description).append('|').append(item.type).append('\n');
        }
        return text.toString();
    }

    @Test
    public void savesAndLoadsThePlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            // The descriptions array has one entry for two tracks, and the expected text
            // "B||audio/ogg" shows the second track gets an empty description.
            Playlist saved = builder().addTracks(new String[] {"/music/a.mp3", "https://example.org/b.ogg"},
                    new String[] {"A", "B"}, new String[] {"first"}, new String[] {"audio/mpeg", "audio/ogg"}).build();
            manager.setPlaylist.accept(saved);
            // Recording starts before the service runs so that its broadcast is caught. The
            // prefixes differ per manager, so receivers from earlier loop passes do not match this
            // one's broadcasts.
            List<Intent> received = manager.record();

            Host.start(manager.intent("SAVE", "saved.json"));
            assertEquals("broadcast.PLAYLIST_SAVED null", manager.last(received));

            // Clearing the static playlist first means what is read back must come from the file.
            manager.setPlaylist.accept(null);
            Host.start(manager.loadIntent.apply(Host.app(), "saved.json"));
            assertEquals("broadcast.PLAYLIST_LOADED null", manager.last(received));
            Playlist loaded = manager.getPlaylist.get();
            assertHeader(loaded);
            assertEquals("/music/a.mp3|A|first|audio/mpeg\nhttps://example.org/b.ogg|B||audio/ogg\n", tracks(loaded));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(Host.app()));
        }
    }

    @Test
    public void expandsAndSavesThePlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setPlaylist.accept(unexpanded());
            List<Intent> received = manager.record();

            Host.start(manager.expandIntent("expanded.json"));

            // Reading only the first broadcast checks that EXPANDED comes before SAVED.
            assertEquals("broadcast.PLAYLIST_EXPANDED null", manager.last(received.subList(0, 1)));
            assertEquals("broadcast.PLAYLIST_SAVED null", manager.last(received));
            Playlist expanded = manager.getPlaylist.get();
            assertHeader(expanded);
            // The unexpanded playlist has no tracks; expanding fills in the app's three tracks
            // from the resource arrays, while the header stays as built.
            assertEquals("https://example.org/audio/morning.mp3|Morning|The first track|audio/mpeg\n"
                    + "https://example.org/audio/evening.mp3|Evening|The second track|audio/mpeg\n"
                    + "https://example.org/audio/night.ogg|Night|The third track|audio/ogg\n", tracks(expanded));
            // Expanding then saving leaves SAVED, unlike the FRESH a load leaves.
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(Host.app()));
            assertTrue(Host.app().getFileStreamPath("expanded.json").exists());
        }
    }

    @Test
    public void reportsWhatCouldNotBeDone() throws Exception {
        // Written once for all managers, since they share the app's files directory.
        try (FileOutputStream out = Host.app().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        for (Manager manager : MANAGERS) {
            List<Intent> received = manager.record();

            // A missing file gives NOT_FOUND and unreadable content gives ERROR_LOADING, both as
            // PLAYLIST_NOT_LOADED rather than ERROR.
            Host.start(manager.loadIntent.apply(Host.app(), "missing.json"));
            assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", manager.last(received));
            Host.start(manager.loadIntent.apply(Host.app(), "bad.json"));
            assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", manager.last(received));

            manager.setPlaylist.accept(unexpanded());
            Host.start(manager.intent("SAVE", "old.json"));
            // The 20 ms wait makes the file older than the 10 ms MAX_AGE_MILLISECS, so the load
            // reports STALE and keeps it as the status.
            Thread.sleep(20);
            Host.start(manager.intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
            assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", manager.last(received));
            assertEquals(PlaylistStatus.STALE, manager.status.apply(Host.app()));

            // An empty filename is sent as an ERROR broadcast with ERROR_LOADING, not as
            // PLAYLIST_NOT_LOADED.
            Host.start(manager.intent("LOAD", ""));
            assertEquals("broadcast.ERROR ERROR_LOADING", manager.last(received));

            // With no playlist set, expanding fails with ERROR_EXPANDING and saving with
            // ERROR_SAVING; the latter is also kept as the status.
            manager.setPlaylist.accept(null);
            Host.start(manager.expandIntent("x.json"));
            assertEquals("broadcast.ERROR ERROR_EXPANDING", manager.last(received));

            Host.start(manager.intent("SAVE", "x.json"));
            assertEquals("broadcast.ERROR ERROR_SAVING", manager.last(received));
            assertEquals(PlaylistStatus.ERROR_SAVING, manager.status.apply(Host.app()));
        }
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setPlaylist.accept(unexpanded());
            // A saved file exists, so the load below would succeed were it not cancelled.
            Host.start(manager.intent("SAVE", "saved.json"));
            List<Intent> received = manager.record();

            Intent cancel = manager.intent("CANCEL", null);
            // One service instance receives all three intents with start ids 1 to 3, so the cancel
            // delivered first can act on the later requests; Host.start would build a new service
            // each time.
            Service service = Robolectric.buildService(manager.type, cancel).create().get();
            Host.deliver(service, cancel, 1);
            Host.deliver(service, manager.loadIntent.apply(Host.app(), "saved.json"), 2);
            assertEquals("broadcast.ERROR CANCELLED_LOADING", manager.last(received));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(Host.app()));

            Host.deliver(service, manager.expandIntent("saved.json"), 3);
            assertEquals("broadcast.ERROR CANCELLED_EXPANDING", manager.last(received));
            // The cancelled expansion leaves the unexpanded playlist with no tracks.
            assertTrue(manager.getPlaylist.get().tracks.isEmpty());
        }
    }
}
