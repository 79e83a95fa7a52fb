/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: loading and
 * saving go through Playlist.PlaylistLoader, and expanding builds a new playlist with
 * Playlist.PlaylistBuilder from string-array resources. Each step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so readStatus and the is* helpers can report
 * progress to other components. The playlist from the last successful load or expansion is kept in
 * a static field, and both EXPAND and SAVE act on it, so a LOAD or setCurrentPlaylist must come
 * first. Cancellation arrives through onStartCommand on the main thread and flags the service, the
 * loader and the builder.
 */
package com.mivorio.dev735643.app841983;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio373622_PlaylistManager extends IntentService
{
  private static final String ACTION_PREFIX = "com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.";
  /**
   * Extras use a different prefix from actions and broadcasts, so callers must use these constants
   * rather than build the keys themselves.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev735643.app841983.PlaylistManager.";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * The preferences file is named after the action prefix with its trailing dot removed.
   */
  private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  private static final String STATUS_PROPERTY_NAME = "STATUS";

  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
   * nothing in this class resets it once it is set.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced on each load and each save; onStartCommand and onDestroy read it from the main thread
   * to cancel work in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Static, so the playlist survives between service instances and is shared by every action and
   * by the static accessors.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio373622_PlaylistManager ()
  {
    super ("Audio373622_PlaylistManager");
  }

  static Intent createLoadIntent (Context context, String filename)
  {
    Intent intent = new Intent (ACTION_LOAD, null, context, Audio373622_PlaylistManager.class);
    intent.putExtra (EXTRA_FILENAME, filename);
    // A zero max age makes loadPlaylist skip the staleness check, so explicitly requested loads
    // are never rejected as STALE.
    intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix ()
  {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist ()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist (Playlist newCurrentPlaylist)
  {
    currentPlaylist = newCurrentPlaylist;
  }

  static boolean isExpanding (ContextWrapper context)
  {
    return readStatus (context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading (ContextWrapper context)
  {
    PlaylistStatus sts = readStatus (context);
    // EXPANDING counts as loading and also as saving in isSaving, because an expansion may finish
    // with a save.
    return sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving (ContextWrapper context)
  {
    PlaylistStatus sts = readStatus (context);
    return sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING;
  }

  @Override public void onCreate ()
  {
    super.onCreate ();
    broadcastManager = LocalBroadcastManager.getInstance (this);
  }

  @Override public void onDestroy ()
  {
    // A save in progress is left to finish. A loader that is still loading or saving under any
    // other status is marked CANCELLED, and a builder that is running or pending is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading () || loader.isSaving ()))
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if (expander != null && (expander.isRunning () || expander.isPending ()))
      expander.cancel ();

    super.onDestroy ();
  }

  @Override protected void onHandleIntent (Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction ();
      if (ACTION_LOAD.equals (action)) {
        setStatus (PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra (EXTRA_FILENAME);
        // Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
        // createLoadIntent always passes 0 instead.
        long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !("".equals (filename))) {
          Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
          // Any of the three cancellation flags wins over the load result, so a playlist that
          // loaded just before a cancel is dropped and reported through BROADCAST_ERROR.
          if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ())) {
            setStatus (PlaylistStatus.CANCELLED_LOADING);
            broadcastError (filename, null);
          }
          else {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent ();
                broadcast.setAction (BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast goes out, so receivers can
                // call getCurrentPlaylist at once.
                currentPlaylist = playlist;
                broadcast.putExtra (EXTRA_FILENAME, filename);
                broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast (broadcast);
              }
            }
            else {
              Intent broadcast = new Intent ();
              broadcast.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory (Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND or
              // ERROR_LOADING, so receivers can tell why nothing was loaded.
              broadcast.putExtra (EXTRA_STATUS, status.name ());
              broadcast.putExtra (EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast (broadcast);
            }
          }
        }
        else { // filename is null or empty
          setStatus (PlaylistStatus.ERROR_LOADING);
          broadcastError (filename, null);
        }
      } // end if (ACTION_LOAD.equals (action))

      else if (ACTION_EXPAND.equals (action)) {
        setStatus (PlaylistStatus.EXPANDING);
        Playlist existingPlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (existingPlaylist != null) {
          final String existingPlaylistId = existingPlaylist.id;
          // The resource IDs default to 0, which Resources cannot resolve, so a caller must supply
          // all four array IDs.
          int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra (EXTRA_FILENAME);
          // A null filename passes this test because "".equals(null) is false. savePlaylist then
          // rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, existingPlaylist.id);
          }
          else if (existingPlaylist != null) {
            Resources res = getResources ();
            if (res != null) {
              // The builder is seeded with the existing id and name and the copied metadata
              // fields. The tracks come from the four resource arrays, which are passed to
              // addTracks together.
              expander = new Playlist.PlaylistBuilder (existingPlaylist.id, existingPlaylist.name);
              if (expander != null) {
                String[] urls = res.getStringArray (filesResId);
                String[] titles = res.getStringArray (titlesResId);
                String[] descriptions = res.getStringArray (descriptionsResId);
                String[] trackTypes = res.getStringArray (trackTypesResId);
                expander.author = existingPlaylist.author;
                expander.artwork = existingPlaylist.artwork;
                expander.album = existingPlaylist.album;
                expander.link = existingPlaylist.link;
                expander.shuffleMode = existingPlaylist.shuffleMode;
                expandedPlaylist = expander.addTracks (urls, titles, descriptions, trackTypes).build ();
              }
            }
          } // end if !cancelled

          // A builder cancelled from onStartCommand takes priority over any playlist that build
          // returned.
          if (expander != null && expander.isCancelled ()) {
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, existingPlaylistId);
          }
          else if (expandedPlaylist != null) {
            setStatus (PlaylistStatus.EXPANDED);
            // AudioService is notified before the shared playlist is replaced and before receivers
            // hear of the expansion.
            AudioService.onPlaylistExpanded (expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent ();
              broadcast.setAction (BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory (Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast (broadcast);
            }
            // The save runs after the EXPANDED broadcast, so receivers see that first and then
            // either PLAYLIST_SAVED or an error with status SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist (expandedPlaylist, filename);
          }
          else if (!cancelled) {
            setStatus (PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, existingPlaylistId);
          }
        } // end if (existingPlaylist != null)
        else {
          setStatus (PlaylistStatus.ERROR_EXPANDING);
          broadcastError (null, null);
        }
      }

      else if (ACTION_SAVE.equals (action)) {
        setStatus (PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra (EXTRA_FILENAME);
        // If no playlist is current, savePlaylist falls through to ERROR_SAVING and an error
        // broadcast.
        savePlaylist (currentPlaylist, filename);
      }

      else if (ACTION_CANCEL.equals (action)) {
        // The real cancel work is done in onStartCommand; by the time the queued cancel intent
        // reaches this worker, there is nothing left to do.
        ;
      }
    }
  }

  @Override public int onStartCommand (Intent intent, int flags, int startId)
  {
    if (intent != null) {
      final String action = intent.getAction ();
      // This runs on the main thread before the intent is queued, so the flags reach a job that is
      // already running instead of waiting behind it.
      if (ACTION_CANCEL.equals (action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null)
          expander.cancel ();
        stopSelf ();
      }
    }

    // The cancel intent is still passed to IntentService, which queues it like any other intent.
    return super.onStartCommand (intent, flags, startId);
  }

  static PlaylistStatus readStatus (ContextWrapper context)
  {
    PlaylistStatus sts = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains (STATUS_PROPERTY_NAME))
      sts = PlaylistStatus.valueOf (prefs.getString (STATUS_PROPERTY_NAME, PlaylistStatus.UNKNOWN.name ()));

    return sts;
  }

  private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader ();
    if (loader != null) {
      try {
        // The time is taken before the load so that loading time does not count toward the age.
        // For example, with a max age of 86400000 and a file stamped 1000 ms before now, age is
        // 1000 and the playlist is FRESH. A timestamp later than now gives a negative age and is
        // STALE.
        long now = System.currentTimeMillis ();
        loader.load (this, filename);
        // If the loader was cancelled or failed, the result stays null. A failure sets
        // ERROR_LOADING; after a cancellation the status is left unchanged here.
        if (!loader.isCancelled () && !loader.hasFailed ()) {
          long age = now - loader.timestamp;
          // A max age of zero or less disables the staleness check
          if (maxAgeMillisecs <= 0L || !(age < 0 || age > maxAgeMillisecs)) {
            playlist = loader.readPlaylist (this);
            setStatus (PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded (playlist);
          }
          else {
            setStatus (PlaylistStatus.STALE);
            playlist = null;
          }
        }
        else if (loader.hasFailed ())
          setStatus (PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException fnfx) {
        setStatus (PlaylistStatus.NOT_FOUND);
        playlist = null;
      }
      catch (IOException iox) {
        // The stack trace is only printed; callers learn of the failure only through the
        // ERROR_LOADING status.
        iox.printStackTrace ();
        setStatus (PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }
    return playlist;
  }

  private void savePlaylist (Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !("".equals (filename))) {
      setStatus (PlaylistStatus.SAVING);
      // The new loader replaces the one from the last load, so a later cancel or onDestroy acts on
      // the save.
      loader = new Playlist.PlaylistLoader (playlist);
      if (loader != null) {
        try {
          loader.save (this, filename);
          setStatus (PlaylistStatus.SAVED);
          Intent broadcast = new Intent ();
          broadcast.setAction (BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory (Intent.CATEGORY_DEFAULT);
          broadcast.putExtra (EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast (broadcast);
          // The early return keeps a successful save from falling through to the error path.
          // Invalid arguments and IOExceptions both reach it.
          return;
        }
        catch (IOException iox) {
          iox.printStackTrace ();
        }
      }
    }

    setStatus (PlaylistStatus.ERROR_SAVING);
    broadcastError (filename, null);
  }

  private void setStatus (PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = null;
    if (prefs != null) {
      prefsEditor = prefs.edit ();
      if (prefsEditor != null) {
        prefsEditor.putString (STATUS_PROPERTY_NAME, newStatus.name ());
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        prefsEditor.commit ();
      }
    }
  }

  private void broadcastError (String filename, String playlistId)
  {
    Intent broadcast = new Intent ();
    broadcast.setAction (BROADCAST_ERROR);
    broadcast.addCategory (Intent.CATEGORY_DEFAULT);
    // The status comes from the in-memory field, so callers must call setStatus before this, as
    // every call site does. The filename and playlist id extras are added only when they are
    // non-null.
    broadcast.putExtra (EXTRA_STATUS, status.name ());
    if (filename != null)
      broadcast.putExtra (EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast (broadcast);
  }

}
