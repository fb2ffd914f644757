/*
 * Shows the current playlist as a one-column list of track titles and, when a title is tapped,
 * looks up that track's info and shows it in a dialog. On create it registers for the playlist
 * manager's LOADED, EXPANDED and NOT_LOADED broadcasts. It then either asks the manager to load
 * the saved playlist or shows the one already held. A NOT_LOADED reply installs an empty playlist
 * and asks the manager to expand it from resource arrays and save it. A lookup shows progress
 * dialog 3, posts a timeout on the main handler and starts a TrackInfoFetcher. The result path
 * removes dialog 3, stops the lookup and removes the pending timeout; the timeout path removes
 * dialog 3 and shows a toast.
 */
package com.pridelio.hrbloans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks and shows a tapped track's info.
 */
public class Audioplayer_1583762642_38eef1057b extends Activity {
    /** How long a track info lookup may take before the screen gives up. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Fields of the dialog text. The listener classes below set them before updateTrackInfo
     * formats them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    String trackInfoError;
    boolean trackInfoShown;
    /**
     * Message of dialog 2. It starts empty and is rebuilt by updateTrackInfo; the dialog reads it
     * only when onCreateDialog builds it.
     */
    private String trackInfoText = "";

    /**
     * Bound to the main looper, so the posted timeout runs on the UI thread, where it can touch
     * dialogs.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    TrackInfoFetcher trackInfoFetcher;
    Runnable trackInfoTimeout;

    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView trackList;
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching by suffix works with whatever prefix a subclass's manager supplies. LOADED
            // and EXPANDED both just refresh the list.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // An empty playlist with the resource id and name is installed first. The manager
                // is then handed the four resource arrays, the file name and a save flag.
                setPlaylist(new Playlist.PlaylistBuilder(getString(R.string.playlist_id),
                        getString(R.string.playlist_name)).build());
                // The action prefix and target class come from the overridable hooks, so a
                // subclass's manager receives it. The extra keys are always this class's manager
                // constants.
                Intent expand = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null,
                        Audioplayer_1583762642_38eef1057b.this, getPlaylistManagerClass());
                expand.putExtra(Audioplayer_1583762642_38eef1057b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expand.putExtra(Audioplayer_1583762642_38eef1057b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(Audioplayer_1583762642_38eef1057b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(Audioplayer_1583762642_38eef1057b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expand.putExtra(Audioplayer_1583762642_38eef1057b_PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_filename));
                expand.putExtra(Audioplayer_1583762642_38eef1057b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        // A single column makes the grid a plain vertical list.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);

        String broadcastPrefix = getPlaylistManagerPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        // An intent with a category matches only filters that list it, so the default category is
        // added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below is started, so a quick reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A held playlist is shown at once without asking the manager to load.
        if (getPlaylist() == null) {
            startService(createLoadIntent(getString(R.string.playlist_filename)));
        } else {
            showPlaylist();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering and stopping the lookup keep a late broadcast or timeout from acting on a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopTrackInfoLookup();
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return Audioplayer_1583762642_38eef1057b_PlaylistManager.getCurrentPlaylist();
    }

    void setPlaylist(Playlist playlist) {
        Audioplayer_1583762642_38eef1057b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    String getPlaylistManagerPrefix() {
        return Audioplayer_1583762642_38eef1057b_PlaylistManager.getActionPrefix();
    }

    Class<?> getPlaylistManagerClass() {
        return Audioplayer_1583762642_38eef1057b_PlaylistManager.class;
    }

    Intent createLoadIntent(String filename) {
        return Audioplayer_1583762642_38eef1057b_PlaylistManager.createLoadIntent(this, filename);
    }

    private void showPlaylist() {
        // The list is a copy of the playlist's tracks, and a null playlist leaves it empty. The
        // adapter is told of the change only after the copy.
        tracks.clear();
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    /** Stops the earlier lookup, shows dialog 3 while the item's info is fetched, and gives up after a timeout. */
    void requestTrackInfo(AudioItem item) {
        // The earlier fetch and its timeout are stopped first, so they do not run alongside this
        // lookup.
        stopTrackInfoLookup();
        showDialog(3);
        // The timeout is posted before the fetcher starts, so a result that comes quickly still
        // finds it and removes it. Example: with 5000 ms, a fetch that has not answered after five
        // seconds gets dialog 3 removed and the failure toast shown.
        trackInfoTimeout = createTrackInfoTimeout();
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        trackInfoFetcher = new TrackInfoFetcher(item, createTrackInfoCallback(item));
        trackInfoFetcher.start();
    }

    Runnable createTrackInfoTimeout() {
        return new DisplayNoMetaDataFailureRunnable(this);
    }

    TrackInfoFetcher.Callback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    void onTrackInfoReceived(AudioItem item, TrackInfo trackInfo) {
        // A result without metadata still opens dialog 2, filled only with title and location.
        if (trackInfo.metadata != null) {
            TrackMetadataListener listener = new MetaDataReceivedListener(this, item);
            listener.onMetadataReceived(trackInfo.metadata);
        } else {
            new DisplayNoMetaDataRunnable(this, item).run();
        }
    }

    void stopTrackInfoLookup() {
        if (trackInfoFetcher != null) {
            trackInfoFetcher.cancel();
        }
        // The timeout is removed even when no fetcher exists.
        handler.removeCallbacks(trackInfoTimeout);
    }

    void updateTrackInfo() {
        // The string resource takes six arguments in this order. Null fields become empty strings
        // so they are not formatted as the word null.
        trackInfoText = getString(R.string.track_info, orEmpty(trackInfoTitle), orEmpty(trackInfoArtist),
                orEmpty(trackInfoAlbum), orEmpty(trackInfoGenre), orEmpty(trackInfoComment), orEmpty(trackInfoLocation));
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /** Drops the earlier track info dialog, so that showDialog(2) builds one with the new text. */
    void prepareTrackInfoDialog() {
        // Managed dialogs are built once by onCreateDialog and then reused. Removing id 2 forces a
        // rebuild that uses the current trackInfoText.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 copies trackInfoText at creation time, and dialog 3 is an indeterminate
        // progress dialog. Other ids go to Activity.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding of 32 pixels on each side.
            view.setPadding(32, 32, 32, 32);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
            // The position is read when the click happens, not at bind time, because the holder
            // may have moved since it was bound.
            holder.itemView.setOnClickListener(view -> requestTrackInfo(tracks.get(holder.getAdapterPosition())));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Receives the track info fetched for an audio item.
     */
    static final class TrackInfoListener implements TrackInfoFetcher.Callback {

        private final Audioplayer_1583762642_38eef1057b outer;
        private final AudioItem item;

        TrackInfoListener(Audioplayer_1583762642_38eef1057b outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Pairs the result with the item captured when this listener was created.
            outer.onTrackInfoReceived(item, trackInfo);
        }

        @Override
        public final void onError(String message, int code) {
            // only these error codes keep their message
            if (code == TrackInfoFetcher.ERROR_UNREADABLE || code == TrackInfoFetcher.ERROR_FILE_NOT_FOUND) {
                // Other codes leave trackInfoError unchanged and report nothing.
                outer.trackInfoError = message;
            }
        }
    }

    /**
     * Shows the track info dialog once the metadata of a track has been received.
     */
    static final class MetaDataReceivedListener implements TrackMetadataListener {

        private final Audioplayer_1583762642_38eef1057b outer;
        private final AudioItem item;

        MetaDataReceivedListener(Audioplayer_1583762642_38eef1057b outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadataReceived(TrackMetadata metaData) {
            // The lookup is stopped and dialog 3 removed before any field is set or dialog 2 is shown.
            outer.removeDialog(3);

            outer.stopTrackInfoLookup();

            // Title and location come from the item, never from the metadata, and the comment is
            // always blanked.
            outer.trackInfoTitle = item.title;

            // A null result still opens the dialog, with artist, album and genre blank.
            if (metaData != null) {
                outer.trackInfoArtist = metaData.artist;
                outer.trackInfoAlbum = metaData.album;
                outer.trackInfoGenre = metaData.genre;

            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoGenre = "";
            }

            outer.trackInfoComment = "";
            outer.trackInfoLocation = item.location;

            outer.updateTrackInfo();

            outer.trackInfoShown = true;

            // Called after updateTrackInfo, so the rebuilt dialog reads the new text.
            outer.prepareTrackInfoDialog();

            outer.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog without metadata.
     */
    static final class DisplayNoMetaDataRunnable implements Runnable {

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

            // Preparing the dialog earlier does no harm here: removeDialog only drops it, and
            // showDialog rebuilds it from this new text.
            outer.updateTrackInfo();

            outer.trackInfoShown = true;
            outer.showDialog(2);
        }
    }

    /**
     * Reports that the track info could not be retrieved.
     */
    static final class DisplayNoMetaDataFailureRunnable implements Runnable {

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
}
