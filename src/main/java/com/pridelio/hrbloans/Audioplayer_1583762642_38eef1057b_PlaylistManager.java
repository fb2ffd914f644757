/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a playlist file and
 * accepts it only if it is fresh enough. An expand builds a full playlist from four string-array
 * resources plus the metadata of the static current playlist, and can then save it. A save writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a volatile field and
 * in private shared preferences, so other components can follow progress through getStatus() and
 * its helpers, while cancel intents are caught in onStartCommand to mark the running file or
 * builder cancelled.
 */
package com.pridelio.hrbloans;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583762642_38eef1057b_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.pridelio.hrbloans.Audioplayer_1583762642_38eef1057b.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PLAYLIST_MANAGER_PREFIX = "com.pridelio.hrbloans.PlaylistManager.";
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_PREFIX + "extra.STATUS";

	private static final String PREF_FILE = "com.pridelio.hrbloans.Audioplayer_1583762642_38eef1057b.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Default max age for a load: 1000 * 60 * 60 * 24 = 86,400,000 ms, kept as a long to match the
	 * getLongExtra default it feeds.
	 */
	public static final long ONE_DAY_MILLISECS = 1000l * 60l * 60l * 24l;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Latest status set by setStatus; error and not-loaded broadcasts copy its name so receivers
	 * learn why.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The file object being read or written, held in a field so onStartCommand and onDestroy can
	 * mark it cancelled while the worker is inside read or write.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistBuilder playlistBuilder;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared across the app: load and expand replace it just before broadcasting, and expand and
	 * save read it as their input.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audioplayer_1583762642_38eef1057b_PlaylistManager() { super("Audioplayer_1583762642_38eef1057b_PlaylistManager"); }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running file is marked cancelled only when not saving, so a write under way
		// is left to run.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent() runs queued intents one at a time, so cancellation
		// is handled here to reach a task that is still running.
		if (intent != null) {
			final String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents still go to super and get queued; onHandleIntent then does nothing with
		// them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				// A null or empty filename fails at once with ERROR_LOADING; broadcastError leaves
				// out a null filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after the read returns, because loadPlaylist leaves the status
					// untouched on a cancelled read; the cancelled status then replaces it.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// With no cancellation, a null playlist means STALE, NOT_FOUND or
						// ERROR_LOADING, and the not-loaded broadcast carries that status so
						// receivers can tell which.
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist stored by an earlier load or expand; its id
				// tags every error broadcast below.
				final Playlist unexpandedPlaylist = getCurrentPlaylist();

				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than ""; a null filename passes
					// here and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					} else {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before building so a cancel can reach the
							// builder during addTracks/build; id, name and the four metadata
							// fields come from the unexpanded playlist.
							playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (playlistBuilder != null) {
								final String filenames[] = resources.getStringArray(filesResourceId);
								final String titles[] = resources.getStringArray(titlesResourceId);
								final String descriptions[] = resources.getStringArray(descriptionsResourceId);
								final String trackTypes[] = resources.getStringArray(trackTypesResourceId);
								playlistBuilder.description = unexpandedPlaylist.description;
								playlistBuilder.category = unexpandedPlaylist.category;
								playlistBuilder.author = unexpandedPlaylist.author;
								playlistBuilder.source = unexpandedPlaylist.source;
								playlist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during building shows as a cancelled builder and wins over any
					// playlist that was produced.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// The expanded playlist becomes 'currentPlaylist' before the broadcast is sent.
							AudioService.onPlaylistExpanded(unexpandedPlaylist);
							broadcastPlaylistExpanded(playlist);

							// The save runs after the expanded broadcast, so receivers hear
							// EXPANDED first and then SAVED or an error.
							if (shouldSave) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the file is fresh, and sets FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. If the read was cancelled, it returns null and leaves the status as it was.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so time spent reading does not count towards
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageInMillisecs = now - playlistFile.timestamp;
					// A limit of 0 or less accepts any age; otherwise the timestamp must not be in
					// the future and the age must not exceed the limit. With a one-day limit, a
					// file written 2 h ago has age 7,200,000 ≤ 86,400,000 and is FRESH, while a
					// timestamp 1 min ahead gives age -60,000 and is STALE.
					if (maxAgeMillisecs <= 0l || (ageInMillisecs >= 0l && ageInMillisecs <= maxAgeMillisecs)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before this method returns, so
						// before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename fails without touching the file system.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in the field like a read; onDestroy skips it while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is set and broadcast only when write returns without throwing.
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Each change is written with commit(), which writes synchronously, so getStatus() in another
	 * component sees it once setStatus returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(PREF_STATUS, newStatus);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status, not the service field, so callers need no service instance; UNKNOWN
	 * when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) { return getStatus(wrapper) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 means the loaded playlist is always treated as fresh.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583762642_38eef1057b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The static playlist is replaced before sending, so receivers calling getCurrentPlaylist()
	 * get the new one.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The current status name distinguishes error from cancel and load from expand or save;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
}
