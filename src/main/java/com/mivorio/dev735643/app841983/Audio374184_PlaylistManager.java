/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus in an
 * instance field and is also committed to private SharedPreferences, so static helpers such as
 * isLoading can read it from other components. A playlist that loads or expands successfully
 * becomes the shared static current playlist, and expand and save requests then work on it, so a
 * load has to succeed before either is useful. Cancel requests are handled in onStartCommand on
 * the calling thread through volatile fields, and the worker checks these before and after loading
 * and expansion.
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

public class Audio374184_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.action.CANCEL";
    
    private static final String STATUS_NAME = "STATUS";

    private static final String BROADCAST_ERROR = "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_SAVED";
        
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev735643.app841983.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev735643.app841983.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev735643.app841983.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev735643.app841983.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * One day, 24 * 60 * 60 * 1000 = 86,400,000 ms. It is used only when a load intent has no
     * max-age extra, and createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // milliseconds 
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared in this class, so it stays
     * true for the rest of this service instance. It is volatile because the main thread writes it
     * and the worker thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
     * the loader or builder the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single request. A successful load or expansion sets it, and expand
     * and save requests read it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Builds an explicit intent for this service, and the caller still has to start it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio374184_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }    

    
    /**
     * Returns null when the file is missing or unreadable, older than maxAgeMillisecs, or the
     * loader reports failure or cancellation. A failure sets ERROR_LOADING; after a cancellation
     * the status is left as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from the time of the request, not
                // from when reading finished.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillisecs 86,400,000 and a file stamped 90,000,000 ms
                    // ago, age is 90,000,000, which is over the limit, so the status becomes STALE
                    // and null is returned. A timestamp in the future gives a negative age and is
                    // also STALE, and with maxAgeMillisecs 0 the check is skipped.
                    long age = now - loader.timestamp;

                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist here, before onHandleIntent
                        // makes it current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        
        // Written with commit, which is synchronous, so readStatus in other components sees the
        // new value once setStatus returns. The preferences name must match the one in readStatus.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_NAME, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_NAME)) {
            String statusName = sharedPreferences.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Also true while EXPANDING, because an expand request can end by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Also true while EXPANDING, so a caller checking only isLoading still sees an expansion in
     * progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Writes the playlist through a new PlaylistLoader that wraps it, kept in the loader field. On
     * success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING followed by an error
     * broadcast, which comes after the status so it carries ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }    
        
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sends BROADCAST_ERROR with the current status name, plus the filename and playlist ID when
     * they are not null, so receivers learn from EXTRA_STATUS which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns the prefix shared by the ACTION_ and BROADCAST_ names. The EXTRA_ names use a
     * different prefix that lacks Audio374184.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev735643.app841983" + ".Audio374184.PlaylistManager.";
    }
    
    public Audio374184_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio374184_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created before any intent is handled, so every broadcast sent from the worker has a
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the save is not cut off. Any other pending or
        // running load, and any pending or running expansion, is cancelled when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                Playlist playlist = null;
                
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_AGE);
                
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // A cancellation wins over a loaded playlist, whether it comes from the
                // service-wide flag or from a loader or expander marked cancelled.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {                 
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The loaded playlist becomes current before the broadcast, so receivers
                        // that call getCurrentPlaylist see it.
                        setCurrentPlaylist(playlist);                        
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                boolean save = false;
                // EXPANDING makes both isLoading and isSaving return true until a final status is
                // set.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlistToBeExpanded = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String id;
                
                if (playlistToBeExpanded != null) {
                    id = playlistToBeExpanded.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                    
                // Each of the four array IDs defaults to 0 when absent, and getStringArray then
                // throws Resources.NotFoundException, so callers must supply all four.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, whatever the extra says.
                save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                                                                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpanded.id);
                } else if (playlistToBeExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's ID and name, copies its
                            // description, artwork, author, link and shuffle mode, and then adds
                            // tracks from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlistToBeExpanded.id, playlistToBeExpanded.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                expander.description = playlistToBeExpanded.description;
                                expander.artwork = playlistToBeExpanded.artwork;
                                expander.author = playlistToBeExpanded.author;
                                expander.link = playlistToBeExpanded.link;
                                expander.shuffleMode = playlistToBeExpanded.shuffleMode;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                
                            }                
                        }
                    }
                    
                    // A builder that was cancelled during the build reports CANCELLED_EXPANDING
                    // even if build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told first, then the expanded playlist becomes
                        // current and PLAYLIST_EXPANDED is sent, and only after that is it saved,
                        // so a failed save does not undo the expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast); 
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }                
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = Audio374184_PlaylistManager.getCurrentPlaylist();
                // Saves whatever playlist is current, and with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as soon as the cancel intent arrives, instead of waiting
        // behind the request the worker is handling. The intent is still passed to super.
        if ((intent != null) && (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))) {
            cancelled = true;
            if (this.loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (this.expander != null) expander.cancel();
            // Stopping the service also runs onDestroy, which repeats the cancellation for any
            // pending or running expansion.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
