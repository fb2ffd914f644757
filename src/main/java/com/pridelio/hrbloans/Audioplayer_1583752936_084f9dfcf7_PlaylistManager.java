/*
 * Runs playlist work on the IntentService worker thread, one request at a time. A load reads a
 * playlist file and checks its age. An expand rebuilds the shared playlist with extra tracks taken
 * from string-array resources, and may save the result. A save writes the shared playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in private shared preferences,
 * so other components can poll it through the static readStatus helpers. Results go out as local
 * broadcasts, and a successful load or expand also replaces the static shared playlist that later
 * expand and save requests read.
 */
package com.pridelio.hrbloans;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridelio.hrbloans.Playlist.PlaylistBuilder;
import com.pridelio.hrbloans.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583752936_084f9dfcf7_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast name below begins with this prefix, which getActionPrefix returns;
   * the extra keys use a different prefix.
   */
  private static final String ACTION_PREFIX = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.";

  /**
   * Request actions handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
   */
  private static final String ACTION_LOAD = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.action.CANCEL";

  /**
   * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach receivers in this
   * process only.
   */
  private static final String ACTION_PLAYLIST_LOADED = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.pridelio.hrbloans.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridelio.hrbloans.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.pridelio.hrbloans.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.pridelio.hrbloans.PlaylistManager.extra.STATUS";
  /**
   * The four *_RES_ID extras name string-array resources holding the track files, titles,
   * descriptions and types added during an expand.
   */
  private static final String EXTRA_FILES_RES_ID = "com.pridelio.hrbloans.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.pridelio.hrbloans.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridelio.hrbloans.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridelio.hrbloans.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridelio.hrbloans.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file holding the status under KEY_STATUS, read back by readStatus.
   */
  private static final String PREFS_NAME = "com.pridelio.hrbloans.Audioplayer_1583752936_084f9dfcf7.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  
  /**
   * Written on the worker thread and read on the main thread in onDestroy. It is also the
   * EXTRA_STATUS value of error and not-loaded broadcasts, so setStatus must run before those
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set on the main thread by a cancel request and never cleared, so every load or expand that
   * later runs in the same instance reports cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Reader during a load and writer during a save; a new instance replaces it on each call, and
   * cancel requests set its state field directly.
   */
  private volatile PlaylistFile playlistFile;
  
  /**
   * Kept after an expand finishes, so its cancelled flag is still consulted by later loads in this
   * instance.
   */
  private volatile PlaylistBuilder playlistExpander;
  
  private LocalBroadcastManager broadcastManager;
  
  // last loaded or expanded playlist, shared with other components
  private static Playlist sharedPlaylist;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audioplayer_1583752936_084f9dfcf7_PlaylistManager() {
    super("Audioplayer_1583752936_084f9dfcf7_PlaylistManager");
  }  
  
  /**
   * Plain static field with no synchronization; expand and save requests read whatever it holds
   * when they run.
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }  
  
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Needed by every broadcast helper; onCreate runs before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
	@Override
	public void onDestroy() {
	  // savePlaylist reuses playlistFile as the writer, so a pending read is only marked
	  // cancelled when no save is under way.
	  if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
	    playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
	  
	  // An expand is stopped through the builder's own cancel method rather than a state field.
	  if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
	    playlistExpander.cancel();
	  super.onDestroy();
	}
	
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
    // that is still running in onHandleIntent.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;     
        if (playlistFile != null)
          playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
        
        if (playlistExpander != null)
          playlistExpander.cancel();
        this.stopSelf();
      }
    }     
    // The cancel intent is still passed on and queued, and later reaches the empty CANCEL branch
    // in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);  // stops after onHandleIntent() is done executing
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Recorded before the filename check so isLoadingOrExpanding reports the load from the
        // start.
        setStatus(PlaylistStatus.LOADING);       
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent; createLoadIntent always sets 0, which
        // turns the age check off.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audioplayer_1583762642_38eef1057b_PlaylistManager.ONE_DAY_MILLISECS);
       
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          
        } else {          
          // do this synchronously, we are already running in a background thread
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);  
          
          // Checked after the read so that a cancel arriving mid-read wins over any playlist
          // returned; a cancelled builder left over from an earlier expand also counts.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            
          } else if (playlist != null) {
            broadcastLoaded(playlist, filename);
            
          } else {
            // notify of failure to load
            Intent localIntent = new Intent();
            // Carries the status loadPlaylist recorded, such as STALE or NOT_FOUND, so receivers
            // can tell why nothing loaded.
            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
          }          
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING); 
        
        Playlist playlist = null;
        // The static is read once here, so the rest of the expand works on one playlist even if
        // the field is replaced meanwhile.
        Playlist origPlaylist = sharedPlaylist;
        if (origPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          
        } else {
          final String origPlaylistId = origPlaylist.id;
          // Missing extras default to id 0.
          final int trackFileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int trackTitleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int trackDescriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename still passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);  
            broadcastError(null, origPlaylist.id);
            return;
          
          } else if (origPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before building so a cancel request or onDestroy can stop it
              // mid-build. Only id and name go to the constructor; the other metadata is copied
              // just below.
              playlistExpander = new PlaylistBuilder(origPlaylist.id, origPlaylist.name);
              if (playlistExpander != null) {
                // do this synchronously, we are already running in a background thread
                final String[] trackFileSubArray = resources.getStringArray(trackFileArrayId);
                final String[] trackTitleSubArray = resources.getStringArray(trackTitleArrayId);
                final String[] trackDescriptionSubArray = resources.getStringArray(trackDescriptionArrayId);
                final String[] trackTypeSubArray = resources.getStringArray(trackTypeArrayId);
                playlistExpander.author = origPlaylist.author;
                playlistExpander.source = origPlaylist.source;
                playlistExpander.description = origPlaylist.description;
                playlistExpander.category = origPlaylist.category;
                playlist = playlistExpander.addTracks(trackFileSubArray, trackTitleSubArray, trackDescriptionSubArray, trackTypeSubArray).build();
              }
              
            }  
          }
          // A cancel during addTracks or build is caught here, after the work returns.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylistId);
                        
          } else if (playlist != null) {
            // EXPANDED is recorded before the broadcast, so receivers that poll readStatus see it.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the original playlist; broadcastExpanded then replaces the
            // shared playlist with the expanded one.
            AudioService.onPlaylistExpanded(origPlaylist);
            broadcastExpanded(playlist);            
            if (saveAfterExpanding) {
              // Runs synchronously on this thread and overwrites EXPANDED with SAVING, then SAVED
              // or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }                 
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, origPlaylistId);
          }
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING); 
        // Saves whatever the shared playlist holds at this moment; a null playlist or a missing
        // filename ends in ERROR_SAVING.
        savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand()
      }
    } 
  }
  
  /**
   * Returns null when the read is cancelled, fails, finds the file stale, missing or unreadable.
   * The status records which case applied, except a cancelled read, which leaves LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;    
    // Assigned to the field before read starts, so a cancel request can reach this reader.
    playlistFile = new PlaylistFile();
    if (playlistFile != null) {
      try {      
        // Taken before the read, so time spent reading does not add to the file's age.
        long now = System.currentTimeMillis();
        playlistFile.read(this, filename);

        if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
          playlist = null;
          if (playlistFile.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          
        } else {
          long playlistAge = now - playlistFile.timestamp;
          // A max age of 0 or less skips the check. Example: max age 86400000 and a timestamp
          // 90000000 ms before now gives an age of 90000000, which is over the limit, so the file
          // is STALE. A timestamp later than now gives a negative age and is also treated as
          // stale.
          if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);          
            playlist = null;
            
          } else {
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH); 
            // AudioService hears of the playlist before the caller sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must come first to
        // record NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
        
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      
      }    
    }                 
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any reader left from a load; while status is SAVING, onDestroy leaves this
      // writer's state alone.
      playlistFile = new PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // The return skips the shared error path below, which serves both rejected arguments and
        // write failures.
        broadcastSaved(filename);
        return;
        
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // invalid arguments or write failure
    setStatus(PlaylistStatus.ERROR_SAVING);
    // The filename may be null here; broadcastError then leaves that extra out.
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status) {
    // The field serves this instance's broadcasts; the preference serves the static readers.
    this.status = status;
    savePreference(KEY_STATUS, status);
  }
  
  private void savePreference(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) { 
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the new status is stored by the
        // time setStatus returns.
        editor.commit();
      }      
    }
  }
  
  /**
   * Reads the persisted value, not the field, so callers need no service instance; it returns
   * UNKNOWN when nothing has been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(KEY_STATUS)) {
        String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(name);
      }
    }

    return status;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;    
  }
  
  /**
   * Like the other two checks, it reflects only the last status written to preferences, which may
   * be left over from an earlier run.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Uses an explicit component, so only this service receives the intent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583752936_084f9dfcf7_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't check age
    return intent;
  }
  
  private void broadcastLoaded(Playlist playlist, String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before sending so receivers can fetch the playlist through getSharedPlaylist when they
    // handle the broadcast.
    sharedPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastExpanded(Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // As with a load, the expanded playlist becomes the shared one before receivers are told.
      sharedPlaylist = expandedPlaylist;
      intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status field as it stands, so callers must record the failing status first.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
