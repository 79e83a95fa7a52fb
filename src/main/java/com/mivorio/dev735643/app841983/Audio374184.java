/*
 * Shows a list of audio tracks and drives a separate playback service from it. onCreate either
 * builds the playlist straight from resource arrays or asks Audio374184_PlaylistManager to load or
 * expand it. The manager answers by local broadcast to PlaylistManagerReceiver, which installs the
 * list and hands it to the playback service through syncServicePlaylist. onStart binds
 * AudioService and AudioCacheService and registers three local receivers; onStop may save the
 * list, then unbinds and unregisters, so broadcasts are handled only between those two calls.
 * AudioServiceReceiver and a once-a-second progress runnable keep the seek bar, times, title and
 * play/pause buttons in step with the service, but only while the service holds a list that
 * isSameAs this one; shuffle and repeat live in a named preferences file and are pushed to both
 * lists.
 */
package com.mivorio.dev735643.app841983;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev735643.app841983.AudioService.PlayerState;
import com.mivorio.dev735643.app841983.Playlist.AdvanceReason;
import com.mivorio.dev735643.app841983.Playlist.ExpandMode;
import com.mivorio.dev735643.app841983.Playlist.RepeatMode;
import com.mivorio.dev735643.app841983.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the play, pause, previous, next, shuffle and repeat buttons wired in
 * onCreate, plus row clicks and context menu requests from AudioListAdapter, which refreshList
 * constructs with this activity as its listeners.
 */
public class Audio374184 extends MivorioActivity
        implements
            View.OnClickListener,
            AudioListAdapter.ContextMenuListener,
            AudioListAdapter.OnItemLongClickListener {

    /**
     * These three codes double as the kind of sound requested: ensureStoragePermission maps them
     * to RingtoneManager types, and onRequestPermissionsResult switches on them when the storage
     * permission answer arrives.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * sound request saved in pendingRequest and pendingIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each one once, and
     * onPrepareDialog refills it on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group, while the item id of
     * each entry made in onCreateItemContextMenu is the row position it was created for.
     */
    private static final int CONTEXT_RINGTONE_GROUP = 1;
    private static final int CONTEXT_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_ALARM_GROUP = 3;
    private static final int CONTEXT_SHARE_GROUP = 4;
    private static final int CONTEXT_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_ALLOW_DOWNLOAD_GROUP = 11;
    private static final int CONTEXT_CHECK_FOR_UPDATE_GROUP = 12;
    private static final int CONTEXT_DELETE_CURRENT_LOCAL_COPY_GROUP = 13;
    private static final int CONTEXT_TOO_BIG_FOR_MOBILE_DOWNLOAD_GROUP = 14;
    private static final int CONTEXT_PLAY_AUDIO_ITEM_GROUP = 15;
    private static final int CONTEXT_PAUSE_AUDIO_ITEM_GROUP = 16;
    private static final int CONTEXT_STOP_AUDIO_ITEM_GROUP = 17;
    private static final int CONTEXT_RESTART_AUDIO_ITEM_GROUP = 18;
    private static final int CONTEXT_DELETE_STORED_COPY_GROUP = 19;

    /**
     * 86400000 ms is 24 hours. onCreate and onRestart pass this age to the manager's load request,
     * except that onCreate passes 0 while track info is shown or being fetched.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Set when the activity hands itself over across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainedInstance;

    private static final String EXTRA_INVOKED_AS_NOTIFICATION =
            "fromNotification";
    /**
     * Key in the activity's own preferences (getPreferences) for the first fully visible row;
     * savePosition writes it and refreshList reads it back to restore the scroll position.
     */
    private static final String LISTINDEX_SAVE_KEY = "listIndex";
    private static final String PLAYLIST_STATE_SAVE_KEY = "playerState";
    /**
     * Both mode keys live in the named file from getPrefs and hold enum constant names, which
     * getShuffleMode and getRepeatMode parse back with valueOf.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String CURRENT_TRACK_SAVE_KEY = "currentTrack";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Extra that carries the row index for the playback service's play action; playTrack, the play
     * button and the allow-download path all set it.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev735643.app841983.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev735643.app841983.extra.PLAYER_TYPE";

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isInterstitialEnabled
     * asks it with the argument "none".
     */
    private static MivorioActivity.InterstitialHelper interstitial =
            new MivorioActivity.InterstitialHelper();

    /**
     * The list shown by the adapter. It is replaced by the manager's loaded list, or, when the
     * service already holds an isSameAs list, by the service's own instance, so both sides then
     * share one object.
     */
    private Playlist playlist;
    private View infoView;
    private int controlsColor;
    private CacheListener cacheListener;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from the bindService call until onStop. Together with serviceBound it keeps onStart
     * from binding twice while a connection is still being made, and lets onStop unbind a bind
     * that has not connected yet.
     */
    private boolean bindPending = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Starts at -1 and is filled from AppNames in onCreate; both share paths use it to get the app
     * label when no track text is available.
     */
    int streamId = -1;
    private StreamType playerType = StreamType.STREAM;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * applies it, and it survives recreation in the saved bundle.
     */
    private boolean refreshVisible;
    private boolean playlistExpandable;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean notificationEnabled = true;
    private boolean showShare = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist
     * needs expansion and is restored from the bundle.
     */
    private boolean needRefresh;
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's EXTRA_AUTOPLAY_TRACK, or -1 when there is none.
     * Whichever of onServiceConnected and refreshList first finds both the list and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean serviceBound = false;
    /**
     * A sound request waiting on a dialog or a permission answer: the REQUEST_STORAGE_PERMISSION_*
     * code and the row index, both -1 when nothing is waiting.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;

    private boolean cacheBound;

    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * ARGB ints in which 0xDF is the alpha byte, so both start as white at 223/255 opacity until
     * applyThemeColors replaces them. The active color tints the main controls and a mode that is
     * on; the inactive color tints a mode that is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background reconciliation started when the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Contents of the track info dialog. onPrepareDialog fills the views from these fields, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * without fetching again.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched, and the task doing it. pendingItem set while
     * pendingTask is null means the fetch has not started yet, which happens when an asset item is
     * restored before the playlist has loaded.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Uri whose info lookup is skipped: differsFromLastBad compares against it, so a live item
     * with this uri gets its dialog with title and description only. Volatile, so a write from
     * another thread is seen by the main thread.
     */
    volatile String lastBadUrl;
    protected RecyclerView recyclerView;
    /**
     * True while the track info dialog is up. Its OK button and cancel clear it, it is saved
     * across recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Builds the share text for one item. A missing title falls back to the uri alone; otherwise
     * the title is followed by whichever of artist, album and year are non-empty, in parentheses
     * and comma separated. E.g. title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". The result is always wrapped in the listening_to string, and a null item formats an
     * empty text.
     */
    private String trackText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // At least one detail exists, so the parenthesis opens; each later part adds ", "
                // only after an earlier part.
                if (hasArtist || hasAlbum || hasYear) {
                    itemText = title + " (";
                    if (hasArtist) {
                        itemText =
                                itemText + artist;
                        if (hasAlbum) {
                            itemText =
                                    itemText + ", " + album;
                        }
                        if (hasYear) {
                            itemText =
                                    itemText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText =
                                itemText + album;
                        if (hasYear) {
                            itemText =
                                    itemText + ", " + year;
                        }
                    } else if (hasYear) {
                        itemText =
                                itemText + year;
                    }
                    itemText = itemText + ")";
                } else {
                    itemText = title;
                }
                // Items that showsUri also get their uri after the title text, separated by one
                // space.
                if (item.showsUri()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Builds the event name "audio_event" by lowercasing the literal and adding the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces playlist, takes
     * the user's current shuffle and repeat modes, is synced to the service and redrawn; a failed
     * load falls back to expansion; of the errors, only a failed expansion has a visible effect,
     * stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When loading fails (the NOT_LOADED branch below), expandPlaylist asks the manager to
            // build the list from the resource arrays instead.
            if ("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Playlist loaded, hand it to the service if it plays the same list
                boolean playingSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // playingSame above was taken before playlist is reassigned, so it compares the
                // service's list with the old one, and a service without a list also counts. The
                // modes are read from preferences before the swap so the loaded list takes the
                // user's current choices rather than the ones stored with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio374184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track pointed at the same
                    // item in the new list before refreshList redraws the rows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // An info fetch restored from the bundle but not started yet: showing the
                    // dialog again runs onPrepareDialog, which can now start an asset fetch
                    // because playlist is set.
                    if (pendingItem != null && pendingTask == null) {
                        showDialog(DIALOG_FETCHING_TRACK_INFO); // a fetch waiting for the list
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is handed back to the manager and saved under the same file
                    // name.
                    savePlaylist();
                    // If the service was on the old list or had none, it is pointed at the new
                    // instance as well, with startIndex reset as at every setPlaylist call in this
                    // class.
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list makes the current time blink, the same signal
                    // the Paused broadcast gives.
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getPlayerState() ==
                                    PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Failed to load, expand
                expandPlaylist();
            } else if ("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the LOADED branch, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // spinner is hidden even when no list came back.
                boolean playingSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio374184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (pendingItem != null && pendingTask == null) {
                        showDialog(DIALOG_FETCHING_TRACK_INFO); // a fetch waiting for the list
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Error, decide what to do next
                String name = intent
                        .getStringExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored; an unknown name makes PlaylistStatus.valueOf
                // throw IllegalArgumentException.
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        // A failed expansion stops the refresh spinner and leaves the current list
                        // as it was.
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's state in the controls. Every broadcast is dropped unless
     * isCurrentPlaylistPlaying holds, so playback of another list never moves this screen's seek
     * bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                // not for now
                return;
            }
            // The state extra holds a PlayerState constant name, parsed with valueOf.
            if ("com.mivorio.dev735643.app841983.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev735643.app841983.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                PlayerState state = PlayerState
                        .valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: take the title from the service, show the
                    // pause button, stop any blinking and reset the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                    }
                    break;
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    // Paused shows the play button and starts the blinking time display, which
                    // stopBlinking ends on the next Preparing, Playing or Stopped.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    // onStop clears seekBar, so it is looked up again here. The title is blanked
                    // unless it already reads no_track, which stays.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the per-track state shown by the adapter
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev735643.app841983.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position extra is in the same units as the seek bar's max, which
                // updateSeekBar sets from the service's duration, and TimeFormat renders it as the
                // clock text.
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "com.mivorio.dev735643.app841983.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }

            } else if ("com.mivorio.dev735643.app841983.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent.getStringExtra(
                        "com.mivorio.dev735643.app841983.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text is replaced by "" while the
                // service is stopped and the title shows anything but no_track, so a stopped
                // service keeps a blank title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() ==
                                PlayerState.Stopped &&
                        statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev735643.app841983.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev735643.app841983.broadcast.ERROR"
                    .equals(action)) {
                // Service errors replace the title with the message; a missing message leaves the
                // title alone.
                String msg = intent.getStringExtra(
                        "com.mivorio.dev735643.app841983.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev735643.app841983.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev735643.app841983.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible; BlinkTask decides when it
     * runs, with start beginning and stop ending the series.
     */
    private BlinkTask blinker =
            new BlinkTask(new Runnable() {
                public void run() {
                    // blink by toggling visibility of the current time
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });
    private boolean blinkOn = false;

    /**
     * Besides stopping the task, the time view is forced visible so a stop in the middle of a
     * blink does not leave it hidden. Nothing happens while currentTimeView is still null.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread, where views may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays. Each run sets the seek bar and the current
     * time, then reposts itself with a 1000 ms delay only if isPlaying is still true, so the loop
     * ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // Update the seekbar and time info
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // If playing, schedule another update
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The view is looked up on first use and cached; onStop does not clear this cache, unlike
     * seekBar and trackTitleView.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(
                    R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The order matters: the controls stub is inflated before any button or text lookup, the
     * recycler view is set up before refreshList can run, and saved state is restored before the
     * playlist decision, whose max age depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        initToolbar(R.string.Audio374184_activity_title);

        ViewStub controlsStub = findViewById(
                R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout instead
            // of taking one from the stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Every lookup is null-guarded, so a layout without one of these buttons leaves it unwired
        // instead of failing.
        if (playButton == null) {
            // get a reference to the buttons used by the service controls.
            playButton = findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes never resize the view itself, so
        // it can skip a full layout pass on each change.
        recyclerView = findViewById(R.id.recycler);

        // the size of the RecyclerView does not change with its content
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // streamId starts at -1 and is set once here.
        if (streamId == -1) {
            streamId = AppNames.getNameId(this);
        }
        // gettingTrackInfo is true when the restored bundle shows the info dialog was up or a
        // fetch was pending; either way the playlist load below passes a max age of 0 instead of
        // 24 hours.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState
                    .getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            infoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            infoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            infoYear = savedInstanceState
                    .getString("TrackInfoYear");
            infoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            infoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            // Restoring the title also restores statusText, which later decides whether
            // updateSeekBar may overwrite it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner and refresh flags come back here so onCreateOptionsMenu, which runs
            // later, can rebuild the refresh item as it was.
            refreshVisible = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean(
                            "PlaylistIsExpandable");
        }
        // Only the autoplay index is taken from the launching intent; autoPlayPending starts false
        // on every creation.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(
                    EXTRA_INVOKED_AS_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is idle, needsExpansion on the types and files arrays decides the path:
        // an expandable list is loaded from the manager's file, anything else is built right here
        // from the resource arrays.
        if (!Audio374184_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.needsExpansion(this,
                            com.mivorio.dev735643.app841983.R.array.Audio374184_track_types,
                            com.mivorio.dev735643.app841983.R.array.Audio374184_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // E.g. a fresh start passes 86400000; a recreation with the info dialog up passes
                // 0.
                long maxAge = showingTrackInfo ||
                        gettingTrackInfo ? 0L : DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
                requestPlaylistLoad(maxAge);
            } else {
                // playlist not expandable
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The storage key, expand mode, modes and owner class name match those set in
                // expandPlaylist.
                builder.storageKey =
                        "Audio374184/playlist_841983_735643_374184";

                builder = builder.fromResources(this,
                        com.mivorio.dev735643.app841983.R.array.Audio374184_track_files,
                        com.mivorio.dev735643.app841983.R.array.Audio374184_track_titles,
                        com.mivorio.dev735643.app841983.R.array.Audio374184_track_descriptions,
                        com.mivorio.dev735643.app841983.R.array.Audio374184_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Built synchronously, so the adapter exists before onStart binds the service;
                // onServiceConnected then hands this list to the service.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Playlist Manager is loading/expanding/etc, listen for message
            if (savedInstanceState == null) {
                // With the manager busy, the list will arrive by broadcast. The expandable flag is
                // computed only on a fresh start, since a restored bundle already carries it.
                playlistExpandable =
                        Playlist.needsExpansion(this,
                                com.mivorio.dev735643.app841983.R.array.Audio374184_track_types,
                                com.mivorio.dev735643.app841983.R.array.Audio374184_track_files);
                needRefresh = playlistExpandable;
            }
            // During an expansion the spinner is requested now; before the menu exists this only
            // sets refreshVisible.
            if (Audio374184_PlaylistManager
                    .isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.loadContentAd(this,
                findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            savedRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs each time the activity becomes visible: reads the stream type, starts the two service
     * bindings, registers the three local receivers that onStop removes, and refreshes the seek
     * bar from audioService as it stands.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType =
                PodcastPreferences.getStreamType(this);
        if (!serviceBound) {
            // bindPending keeps a second onStart from binding again while the first connection is
            // still pending.
            if (!bindPending) {
                bindPending = true;
                // The START action and the player type extra go with the bind intent;
                // BIND_AUTO_CREATE creates the service if it is not already running.
                Intent intent = new Intent("com.mivorio.dev735643.app841983.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                // Bind to the service
                bindService(intent, serviceConnection,
                        BIND_AUTO_CREATE);

            }
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a bind that fails leaves it false
            // and the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev735643.app841983.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created only if null, and onStop nulls it after unregistering, so no
        // receiver is registered twice.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.mivorio.dev735643.app841983.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev735643.app841983.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev735643.app841983.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev735643.app841983.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev735643.app841983.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver =
                    new Audio374184.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev735643.app841983.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev735643.app841983.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver =
                    new Audio374184.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver =
                    new Audio374184.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from audioService as it stands when the activity becomes visible,
        // before any new connection reports.
        updateSeekBar();

    }

    /**
     * When the cache service connects, its current cache file is set, mergeAndDelete is called
     * with this activity's cache file name, and CacheSyncTask then reconciles each row's cache
     * state in the background.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    // The binder is the app's ServiceBinder, whose serviceRef yields the service
                    // instance.
                    cacheService =
                            (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;
                    cacheService.setCurrent("audio_cache.dat");
                    cacheService.mergeAndDelete(
                            "Audio374184_cache.dat");
                    cacheTask = new CacheSyncTask();
                    cacheTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // cacheBound is cleared so the next onStart binds again; cacheService keeps
                    // its last value.
                    cacheBound = false;
                    cacheListener = null;
                }
            };

    /**
     * On connect the two lists are reconciled: a service with no tracks gets this list, a service
     * holding an isSameAs list lends its own instance to the activity and adapter, and a service
     * on some other list is left as it is. A pending autoplay request then starts.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    audioService =
                            (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    serviceBound = true;
                    updateSeekBar();
                    // A service found already paused on this list starts the blinking time display
                    // right away.
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getPlayerState() ==
                                    PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        if (servicePlaylist == null ||
                                servicePlaylist.size() == 0) {
                            // Set playlist to service
                            audioService.setPlaylist(playlist);
                            // Don't start with external request to
                            // replace playlist
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's instance means the current index, modes and
                            // player state read here are the service's own, and the adapter is
                            // pointed at the same object.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter =
                                    (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // Autoplay is handled here because the list may be ready before the
                        // service connects; refreshList handles the opposite order.
                        // autoPlayPending is cleared on both paths.
                        if (autoPlayTrack >= 0) {
                            // Request to start a specific track
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    // The icons are redrawn from the stored modes after each connect.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * Carries the service's playback position over to newList before giving it to the service.
     * Callers assign playlist = newList first, so isIdentical(playlist) tests whether the service
     * already holds this very object. A different object that is not isSameAs newList means the
     * service plays another list, and the method returns leaving it untouched. Otherwise the index
     * is the old list's current index, or, when that is -1 or points at another track, the current
     * item found again by item and then by uri. E.g. old index -1 and the uri found at row 5:
     * newList.setCurrentIndex(5).
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            // A service with no list simply receives newList below.
            if (oldList != null) {
                Playlist.refreshState();
                if (!oldList.isIdentical(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(
                            oldList.getItem(index),
                            audioService.getCurrentItem())) {
                        // old track number does not match, look up
                        // the current track in the updated list
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf is tried first and indexOfUri when it finds nothing; an
                            // index that isValidIndex rejects leaves newList's own current index
                            // unchanged.
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(
                                        currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service already holds this object, so
                // the list reports the service's state at sync time.
                newList.playerState = audioService.getPlayerState();
            }

            // startIndex 0 accompanies the hand-over here as at every setPlaylist call in this
            // class.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to load the list from Audio374184_playlist.json with the given max
     * age; the answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.action.LOAD",
                null, this, Audio374184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME",
                "Audio374184_playlist.json");
        intent.putExtra(
                "com.mivorio.dev735643.app841983.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the list to save is handed to the manager beforehand
     * through its static setCurrentPlaylist, and the outcome comes back as PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.action.SAVE",
                null, this, Audio374184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME",
                "Audio374184_playlist.json");

        Audio374184_PlaylistManager.setCurrentPlaylist(playlist);

        // Start save
        startService(intent);
    }

    /**
     * Asks the manager to build the list from the four resource arrays and to save it afterwards,
     * seeding it with a playlist built without resource arrays but with this activity's storage
     * key, modes and owner. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev735643.app841983.Audio374184.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio374184_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.storageKey =
                "Audio374184/playlist_841983_735643_374184";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio374184_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev735643.app841983.R.array.Audio374184_track_files);
        intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev735643.app841983.R.array.Audio374184_track_titles);
        intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev735643.app841983.R.array.Audio374184_track_descriptions);
        intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev735643.app841983.R.array.Audio374184_track_types);
        intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME",
                "Audio374184_playlist.json");
        intent.putExtra(
                "com.mivorio.dev735643.app841983.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the row savePosition stored. With both a list and a service present, a pending autoplay
     * request is tried as the comment below describes.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            com.mivorio.dev735643.app841983.R.layout.audio_list_row_audio374184));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Row 0 is used when nothing was stored yet.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(
                    LISTINDEX_SAVE_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            // Request to start a specific track
            boolean sameList =
                    playlist.isSameAs(audioService.getPlaylist());
            // A track starts only when the service is stopped, or when it is paused on a different
            // list. A service busy with this list is left alone. autoPlayTrack is cleared either
            // way, so a request that could not start is dropped.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                // Go to it
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            // Same rule as above, starting from row 0; the flag is cleared below whether or not a
            // track started.
            boolean sameList =
                    playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                // Go to it
                playTrack(0);
            }
        } else {
            // nothing left to do
            return;
        }
        // cleanup
        autoPlayPending = false;
    }

    /**
     * A named file, opened by name, unlike getPreferences, which gives a file private to this
     * activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev735643.app841983.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF; the playlist, service default and OFF fallbacks
     * below apply only when getPrefs gives no preferences object. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            mode = RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            mode = ShuffleMode.valueOf(
                    prefs.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private int savedRotation = -1;

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * player state and current index; commit writes them synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // We need an Editor object to make preference changes.
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt(LISTINDEX_SAVE_KEY, firstVisible);

                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE_SAVE_KEY,
                                playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_SAVE_KEY,
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();      // Always call the superclass method first
        // Saving on every pause lets refreshList restore the scroll position after any return, not
        // only after recreation.
        savePosition();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, the manager's last status decides what happens on return from stopped:
     * EXPANDED redoes the expansion, SAVED reloads with the 24-hour age, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio374184_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The keys match those read in onCreate. The scroll offset is taken from the live dialog only
     * while it shows; otherwise it is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pendingItem != null) {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }
        out.putString("LastBad7Html", lastBadUrl);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        out.putString("TrackInfoTitle", infoTitle);
        out.putString("TrackInfoAlbum", infoAlbum);
        out.putString("TrackInfoArtist", infoArtist);
        out.putString("TrackInfoYear", infoYear);
        out.putString("TrackInfoShoutcast", infoShoutcast);
        out.putString("TrackInfoDescription", infoDescription);
        out.putBoolean("StartProgressWhenActionReady", refreshVisible);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        out.putString("StatusText", statusText);
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only while
     * needRefresh, with a spinner requested before the menu existed shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate a menu to be displayed in the toolbar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu, menu);
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev735643.app841983.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // disallow toolbar share option
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                // showRefreshSpinner clears refreshVisible once the item exists.
                showRefreshSpinner();
            }
        } else {
            // With refreshItem null, showRefreshSpinner and hideRefreshSpinner only track the
            // flag.
            refreshItem = null;
            // disallow toolbar refresh option
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each display of the menu, so the checked entries match the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem =
                menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int resId = com.mivorio.dev735643.app841983.R.id.shuffle_mode_off;
                if (mode != ShuffleMode.SEQUENTIAL) {
                    resId = com.mivorio.dev735643.app841983.R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem =
                menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int resId =
                        com.mivorio.dev735643.app841983.R.id.repeat_mode_off;
                // OFF and any other value leave repeat_mode_off checked.
                switch (mode) {
                    case ALL_TRACKS: {
                        resId = com.mivorio.dev735643.app841983.R.id.repeat_mode_all;
                    }
                    break;
                    case ONE_TRACK: {
                        resId =
                                com.mivorio.dev735643.app841983.R.id.repeat_mode_single;
                    }
                    break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides who finishes the event: true returns true here, false hands the item to the
     * base class and returns its answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int selectedItemId = item.getItemId();
        switch (selectedItemId) {
            case R.id.share: {
                // Share text priority: the service's track title when it is not no_track, plus the
                // uri when the item showsUri; otherwise the local list's current item through
                // trackText; if still empty, the app label.
                String message = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title =
                            audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    message = trackText(current);
                }
                if (message.length() == 0) {
                    // use station name if nothing else
                    message = getString(R.string.listening_to,
                            AppNames.getLabel(this, streamId));
                }
                Intent intent =
                        new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }
            break;
            // Stop goes to the service as an intent for its own stop action, like play, pause,
            // previous and next.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            // Refresh saves the scroll position, then rebuilds the list through the manager.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getString(
                        com.mivorio.dev735643.app841983.R.string.Audio374184_activity_title);

                handled = true;
            }
            break;
            // Shuffle entries leave handled false, so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            // Repeat entries count as handled only when a list exists; with none, nothing changes
            // and the base class gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            default: {
                handled = false;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Release audio service
     */
    @Override
    protected void onStop() {
        // Saving is skipped while the manager is already saving, so two saves of the same file do
        // not overlap.
        super.onStop();
        if (playlistExpandable &&
                !Audio374184_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The task's loops check isCancelled at each row, and a cancelled AsyncTask does not reach
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindPending) {
            // Unbinds even while the bind is still pending, so the connection is released either
            // way.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // The three receivers registered in onStart are removed and nulled so the next onStart
        // registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * True when the service holds a list that isSameAs this one, whether it is playing, paused or
     * stopped; the controls use it to tell this screen's playback from another list's.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Re-reads the seek bar and rebuilds the controls from the service. Without a service, or with
     * one on another list, everything resets to the idle look; otherwise the bar is enabled and
     * sized to the track, times and title are filled, the once-a-second updater starts while
     * playing, and user drags seek the service.
     */
    private void updateSeekBar() {
        seekBar = findViewById(
                R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null ||
                !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is left alone when the view is already cached and shows text other than
            // no_track, such as an error message; otherwise the service's title is used.
            if (trackTitleView != null && statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                // don't override title
            } else {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            // -1 from the service means no position or duration, shown as 0:00.
            String time = position != -1 ? TimeFormat.format(position) :
                    "0:00";
            if (position != -1) {
                seekBar.setProgress(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(time);
            position = audioService.getDuration();
            time = position != -1 ? TimeFormat.format(position) : "0:00";
            setTotalTime(time);
            // start progress update
            if (audioService.isPlaying()) {
                // Starts the progressUpdater loop, which reposts itself while the service plays.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on each call. Only user changes seek, and only while the
        // service is on this list; the current time follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(final SeekBar bar,
                                          final int progress, boolean fromUser) {
                if (fromUser &&
                        audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * statusText is updated even when no view is found, because it is saved in the bundle and
     * other methods compare it with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another list still shows the play button here; when both views exist,
        // exactly one of them is visible afterwards.
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            // get a reference to the buttons used by the service controls.
            playButton = findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                // Hide play
                playButton.setVisibility(View.GONE);
            } else {
                // Show play
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                // Show pause
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide pause
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the local cursor to index, then, if the adapter has that row and the service is known,
     * gives the service this list and sends its play action with EXTRA_TRACK_INDEX. E.g. tapping
     * row 4 sets the current index to 4 and sends TRACK_INDEX 4. Without a live binding the same
     * intent also binds, and the controls update on connect instead of here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // The title view is looked up afresh on the next setTrackTitle.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * A primary color of -1 keeps the current controls background; the accent goes on to
     * applyThemeColors, where -1 means resolve it from the theme.
     */
    @Override
    protected final void onThemeColorsChanged(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controlsLayout =
                    findViewById(
                    R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * activeColor is the given accent, or a contrast of the toolbar theme color when -1;
     * inactiveColor is a muted contrast between that theme color and activeColor. With no toolbar
     * theme, activeColor keeps its previous value and inactiveColor equals it. Shuffle and repeat
     * start with the inactive tint, and the update*Icon methods switch it per mode.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.contrastColor(
                        ThemeUtils.resolveThemeColor(this, theme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.mutedContrastColor(
                    ThemeUtils.resolveThemeColor(this, resId),
                    activeColor);
        }
        ImageView play = findViewById(
                R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(
                R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView status = findViewById(
                R.id.track_title);
        if (status != null) {
            status.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(
                R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = findViewById(
                R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(
                R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(
                R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(
                R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(
                R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The class names from activity_000_classes are returned to the base class.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources()
                .getStringArray(com.mivorio.dev735643.app841983.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio374184_activity_title);
    }

    /**
     * The shared static helper decides, with the argument "none".
     */
    @Override
    protected final boolean isInterstitialEnabled() {
        return interstitial.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(
                com.mivorio.dev735643.app841983.R.layout.audio_main);
    }

    /**
     * The content ad is reloaded into contentAdLayout after the base refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdBanner.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Transport buttons go to the service as intents; previous and next move only the local cursor
     * when the service is on another list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands this list to the service first, replacing whatever it held, and
                    // sends the local current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    // Don't start with external request to replace playlist
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getString(
                            com.mivorio.dev735643.app841983.R.string.Audio374184_activity_title);
                }
            }
            break;
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // With this list in the service, previous goes to the service; otherwise only the
            // local current index moves and the rows are redrawn, with no playback started.
            case R.id.prev: {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            // Same as previous, advancing the local list with AdvanceReason.MANUAL.
            case R.id.next: {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            case R.id.indicator_shuffle: {
                // toggle shuffle mode
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            case R.id.indicator_repeat: {
                // cycle repeat mode
                RepeatMode mode = getRepeatMode();
                // E.g. OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS returns
                // to OFF.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    /**
     * One Toast is reused, so a fast series of mode changes replaces its text rather than queueing
     * several. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each when shuffle
     * turns on, then redraws the rows, updates the icon, stores the name under SHUFFLE_MODE_KEY
     * and shows the message if one is given. Menu calls pass null and show no toast.
     */
    private void setShuffleMode(ShuffleMode newMode, String msgStr) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately unless hasSameOrder reports it as this
                // list, which was already shuffled above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (msgStr != null && msgStr.length() > 0) {
            showToast(msgStr);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable with the inactive tint; SHUFFLE keeps the current
     * drawable and takes the active tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button =
                findViewById(
                        R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color = inactiveColor;
        switch (mode) {
            case SEQUENTIAL: {
                button.setImageDrawable(
                        getResources().getDrawable(
                                com.mivorio.dev735643.app841983.R.drawable.ic_shuffle_black_24dp));
            }
            break;
            case SHUFFLE: {
                color = activeColor;
            }
            break;
            default: {
                button.setImageDrawable(
                        getResources().getDrawable(
                                com.mivorio.dev735643.app841983.R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(color,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        button.setColorFilter(color,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * The mode goes to the service through its own setter, then to the local list, the icon and
     * preferences, with a toast only when a message is given.
     */
    private void setRepeatMode(RepeatMode newMode, String msgStr) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (msgStr != null && msgStr.length() > 0) {
            showToast(msgStr);
        }
    }

    /**
     * OFF shows the repeat drawable with the inactive tint; ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the repeat drawable, both ending with the active tint applied below.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = findViewById(
                R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color = inactiveColor;
        switch (mode) {
            case OFF: {
                view.setImageDrawable(
                        getResources().getDrawable(
                                com.mivorio.dev735643.app841983.R.drawable.ic_repeat_black_24dp));
            }
            break;
            case ONE_TRACK: {
                view.setImageDrawable(
                        getResources().getDrawable(
                                com.mivorio.dev735643.app841983.R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
            }
            break;
            case ALL_TRACKS: {
                view.setImageDrawable(
                        getResources().getDrawable(
                                com.mivorio.dev735643.app841983.R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                color = activeColor;
            }
            break;
            default: {
                view.setImageDrawable(
                        getResources().getDrawable(
                                com.mivorio.dev735643.app841983.R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(color,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        view.setColorFilter(color,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it only records the
     * request in refreshVisible for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshVisible = false;
        } else {
            refreshVisible = true;
        }
    }

    /**
     * refreshVisible is cleared either way, so a later menu creation does not restart the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshVisible = false;
    }

    /**
     * One listener serves both buttons and tells them apart by which; a back press or outside
     * touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public final void onItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(
                com.mivorio.dev735643.app841983.R.string.Audio374184_activity_title);
    }

    /**
     * Each entry uses the row position as its item id. Rows that isValidIndex rejects get no
     * entries here; a null item still gets a menu, with a generic header and no track info entry,
     * and the ringtone entry needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO_GROUP, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(CONTEXT_RINGTONE_GROUP,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_NOTIFICATION_GROUP,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_ALARM_GROUP,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_SHARE_GROUP,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 goes straight to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch still end with true, so the base class sees only ids
        // of -1 and groups not listed here.
        switch (item.getGroupId()) {
            // Track info only records the item and shows the spinner dialog; onPrepareDialog
            // starts the actual fetch.
            case CONTEXT_TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.streamType.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    // Two steps: the system write-settings permission first, via
                    // requestWriteSettings and onActivityResult, then the storage permission in
                    // ensureStoragePermission, which ends in setAsSound.
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE,
                                index);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_RINGTONE,
                                index);
                    }
                    return true;
                }
                break;
            case CONTEXT_SHARE_GROUP:
                if (shareEnabled) {
                    Intent intent = null;
                    // A local copy of the field, shadowing it for the rest of this block.
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            String message = trackText(audioItem);
                            if (message.length() == 0) {
                                // use station name if nothing else
                                message = getString(R.string.listening_to,
                                        AppNames.getLabel(this, streamId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    // Only a built intent starts ACTION_SEND and returns here; the failures fall
                    // through to the final return true after their message.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case CONTEXT_NOTIFICATION_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION,
                                index);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_NOTIFICATION,
                                index);
                    }
                    return true;
                }
                break;
            case CONTEXT_ALARM_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM,
                                index);
                    } else {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_ALARM,
                                index);
                    }
                    return true;
                }
                break;
            // Downloads through the bound cache service when there is one, otherwise queues a
            // DOWNLOAD intent with autoplay false; live and unplayable items are skipped.
            case CONTEXT_CHECK_FOR_UPDATE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isPlayable() &&
                            !audioItem.streamType.isLive()) {
                        // A bound cache service downloads directly and nothing more is sent.
                        if (cacheService != null) {
                            cacheService.download(
                                    audioItem.uri);
                            return true;
                        }
                        // queue with service
                        Intent intent = new Intent(
                                "com.mivorio.dev735643.app841983.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY",
                                false);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
            case CONTEXT_DELETE_CURRENT_LOCAL_COPY_GROUP: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;
            // Deletes through the bound cache service when there is one, otherwise sends a DELETE
            // intent to the cache service.
            case CONTEXT_DELETE_STORED_COPY_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(index);
                    if (audioItem != null) {
                        // delete downloaded file
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        // queue with service
                        Intent intent = new Intent(
                                "com.mivorio.dev735643.app841983.AudioCache.action.DELETE", null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
            }
            break;
            // Downloads the track and plays it when done: a PLAY intent for this row, carrying the
            // playlist id, the manager's action prefix, the title and a pending load intent, is
            // wrapped in a PendingIntent and handed to the cache service, directly or by intent.
            case CONTEXT_ALLOW_DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isPlayable() &&
                            !audioItem.streamType.isLive()) {
                        // download, then play when done
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String audioTitle = audioItem.title;
                        Intent intent = new Intent(
                                "com.mivorio.dev735643.app841983.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, index);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio374184_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev735643.app841983.extra.TITLE", audioTitle);
                        }

                        // A pending load intent for Audio374184_playlist.json travels inside the
                        // play intent.
                        Intent loadIntent = Audio374184_PlaylistManager
                                .createLoadIntent(this,
                                        "Audio374184_playlist.json");
                        intent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent, 0));
                        // Two PendingIntents with equal intents and the same request code are one
                        // and the same to the system, so fresh IdGenerator codes keep each request
                        // apart from earlier ones.
                        PendingIntent playIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        intent, 0);
                        if (playIntent != null) {
                            // With a bound cache service the download is queued there with the
                            // play PendingIntent; otherwise the same request goes as a DOWNLOAD
                            // intent with autoplay true.
                            if (cacheService != null) {
                                // queue in cache service
                                cacheService.startDownload(audioItem.uri,
                                        false, true,
                                        playIntent);
                            } else {
                                // queue with service
                                intent = new Intent(
                                        "com.mivorio.dev735643.app841983.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(
                                    com.mivorio.dev735643.app841983.R.string.Audio374184_activity_title);
                            return true;
                        } else {
                            // A null PendingIntent shows the error but still reports the item as
                            // handled.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;
            case CONTEXT_TOO_BIG_FOR_MOBILE_DOWNLOAD_GROUP:
            // Both groups simply play the row.
            case CONTEXT_PLAY_AUDIO_ITEM_GROUP: {
                playTrack(index);
                getEventName();
                getString(
                        com.mivorio.dev735643.app841983.R.string.Audio374184_activity_title);
            }
            break;
            case CONTEXT_PAUSE_AUDIO_ITEM_GROUP: {
                // Pause and stop apply only when the service holds this list and the row passes
                // isCurrent.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(
                                audioService.getPlaylist()) &&
                        playlist.isCurrent(index)) {
                    // Don't start next with external request to
                    // replace playlist
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            // Same conditions as pause, sending the stop action instead.
            case CONTEXT_STOP_AUDIO_ITEM_GROUP: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(
                                audioService.getPlaylist()) &&
                        playlist.isCurrent(index)) {
                    // Don't start next with external request to
                    // replace playlist
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            // The service is rewound when this row is the current one of the list it holds, with
            // the stored playback position also reset to 0 when a cache service is bound; for any
            // other row only the stored position is reset, and only with a bound cache service.
            case CONTEXT_RESTART_AUDIO_ITEM_GROUP: {
                if (audioService != null &&
                        playlist != null) {
                    boolean updated = false;
                    // Current here means the service holds this list and isCurrent accepts the
                    // row.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                        // Rewind current track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(
                                    playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        // not current track, only reset the stored position
                        cacheService.setPlaybackPosition(
                                playlist.getUri(index), 0);
                        updated = true;
                    }
                    // The rows are redrawn only when something was reset.
                    if (updated) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null counts as already tried, so a live item without a uri gets its dialog without a fetch.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * requestCode is both the permission request code and the kind of sound, so it must be one of
     * the three REQUEST_STORAGE_PERMISSION_* values. pendingRequest and pendingIndex are stored
     * first, so the dialog and permission callbacks can either finish the request or cancel it.
     */
    private void ensureStoragePermission(int requestCode, int index) {
        pendingRequest = requestCode;
        pendingIndex = index;
        // Without the storage permission, either a rationale dialog comes first or the permission
        // is requested directly; the answer arrives in onRequestPermissionsResult with the same
        // code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequest is read here, when OK is pressed.
                                        ActivityCompat.requestPermissions(Audio374184.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // cancelled, don't request the permission
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // A back press or outside touch drops the request just like the
                            // negative button.
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // cancelled, don't request the permission
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Can save already
            int type;
            // Already granted: the code picks the RingtoneManager type and the sound is set right
            // away.
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(index, type);
                }
                break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(index, type);
                }
                break;
                case REQUEST_STORAGE_PERMISSION_ALARM: {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(index, type);
                }
                break;
                default:
                    // nothing to do
                    break;
            }
            // Cleared after the sound is set too, so a later callback finds nothing waiting.
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Saves the request, then asks whether to open the system write-settings screen for this
     * package; returning from it lands in onActivityResult with REQUEST_WRITE_SETTINGS. Declining
     * or cancelling drops the saved request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        // save request and index for later
        pendingRequest = requestCode;
        pendingIndex = index;
        String message = getString(
                R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev735643.app841983"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // cancelled, don't launch intent
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // cancelled, don't launch intent
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Checks run in order: external storage mounted, a list, a valid row, not a live stream, and
     * for ringtones a telephony device; each failure shows its own message. Only then does
     * SetRingtoneService get the item, the list's folder and the RingtoneManager type, and its
     * outcome comes back as a SetRingtoneReceiver broadcast.
     */
    private void setAsSound(int index, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Cannot write to external storage
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist != null) {
            // An index that isValidIndex rejects, e.g. -1, gives a null item and the could-not-get
            // message.
            AudioItem audioItem = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    // live streams cannot be used as sounds
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (!hasPhone() &&
                        soundType == RingtoneManager.TYPE_RINGTONE) {
                    // no ringtone on a device without telephony
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev735643.app841983.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.mivorio.dev735643.app841983.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev735643.app841983.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                }
            } else {
                // Unable to locate the item to be used
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            // No playlist
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
            }
            break;
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
            }
        }
        return getString(resourceId);
    }

    /**
     * Managed dialogs: each id is built here once and reused until removeDialog. The info dialog
     * clears showingTrackInfo on OK or cancel; the fetching dialog's cancel stops a running fetch
     * and removes itself so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState
                // can reach its fields and its scroll view.
                infoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_FETCHING_TRACK_INFO:
                // This id is for the progress spinner for fetching
                // track meta data
                ProgressDialog progressDialog =
                        new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // A cancel with no task running leaves pendingItem set; the dialog is
                        // dismissed but not removed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: for the info dialog it copies the info* fields into the views, and
     * for the fetching dialog it starts the right fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled while the flag is off or the view is missing.
                if (!showingTrackInfo || infoView == null) {
                    return;
                }
                // current track info dialog
                TextView textView =
                        infoView.findViewById(
                                R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            infoTitle != null &&
                                    infoTitle.length() > 0 ? infoTitle :
                                    getString(R.string.track_has_no_title)
                    );
                }
                // Each section is a heading, a divider line and a text view, shown or hidden
                // together; a null or empty field hides all three. The title is filled whenever
                // its view exists, with track_has_no_title as fallback.
                View layout = infoView.findViewById(
                        R.id.artist_heading);
                View line = infoView.findViewById(
                        R.id.artist_line);
                textView =
                        infoView.findViewById(
                                R.id.artist_text);
                if (infoArtist != null &&
                        infoArtist.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout =
                        infoView.findViewById(
                                R.id.album_heading);
                line = infoView.findViewById(
                        R.id.album_line);
                textView =
                        infoView.findViewById(
                                R.id.album_text);
                if (infoAlbum != null &&
                        infoAlbum.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout =
                        infoView.findViewById(
                                R.id.year_heading);
                line = infoView.findViewById(
                        R.id.year_line);
                textView =
                        infoView.findViewById(
                                R.id.year_text);
                if (infoYear != null &&
                        infoYear.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast metadata
                View heading =
                        infoView.findViewById(
                                R.id.shoutcast_heading);
                line = infoView.findViewById(
                        R.id.shoutcast_line);
                textView =
                        infoView.findViewById(
                                R.id.shoutcast_text);
                if (infoShoutcast != null &&
                        infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // file description
                heading =
                        infoView.findViewById(
                                R.id.description_heading);
                line = infoView.findViewById(
                        R.id.description_line);
                textView =
                        infoView.findViewById(
                                R.id.description_text);
                if (infoDescription != null &&
                        infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        // Without a description view the scroll restore below is skipped as well.
                        return;
                    }
                    final ScrollView scrollView =
                            infoView.findViewById(
                                    R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after layout, once the content height is
                        // known; infoScrollY is 0 for a fresh dialog and the saved offset after
                        // recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case DIALOG_FETCHING_TRACK_INFO: {
                // track info fetch dialog
                final AudioItem item = pendingItem;
                if (item == null) {
                    // in case it happened to vanish
                    if (handler != null) {
                        // Removal is posted so it runs after this showDialog call has finished
                        // with the dialog.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_FETCHING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // Live streams fetch stream metadata, except for a uri equal to lastBadUrl, whose
                // dialog is shown straight away with title and description only.
                if (item.streamType.isLive()) {
                    if (differsFromLastBad(item.uri)) {
                        // Have not tried to load this page before
                        pendingItem = item;
                        MetadataListener listener =
                                new MetadataListener() {
                                    @Override
                                    public void onMetadata(TrackMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                };
                        // The task reports through Audio374184TrackMetadataCallback, built with
                        // this activity and the item; pendingTask lets a cancel of the spinner
                        // stop it.
                        MetadataFetchTask task =
                                new MetadataFetchTask(new Audio374184TrackMetadataCallback(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // already tried and an error occurred, show the
                        // dialog right away with title and description only.
                        if (handler != null) {
                            // The posted task gets this activity and the item.
                            handler.post(new Audio374184ShowTrackInfoTask(this, item));
                        }
                    }
                } else {
                    // Non-live items are read from the file itself: assets by file descriptor,
                    // anything else by uri.
                    pendingItem = item;

                    MetadataListener listener =
                            new MetadataListener() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                    if (metadata != null) {
                                        infoTitle = metadata.getTitle();
                                        infoArtist = metadata.getArtist();
                                        infoAlbum = metadata.getAlbum();
                                        infoYear = metadata.getYear();
                                        infoShoutcast = "";
                                    } else {
                                        infoTitle = item.title;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoShoutcast = "";
                                    }

                                    infoDescription = item.description;

                                    infoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };
                    // Asset names are prefixed by playlist.folder when it is set, e.g. folder
                    // "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        // Restored before the list has loaded: the playlist receiver starts the
                        // fetch once it arrives.
                        if (playlist == null) {
                            return;
                        }
                        MetadataExtractTask task =
                                new MetadataExtractTask(new Audio374184TrackInfoMetadataListener(this, item));
                        pendingTask = task;
                        try {
                            String name = item.uri;
                            if (playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                name = playlist.folder + "/" + name;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(name);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A missing or unreadable asset clears the fetch state and posts the
                            // error task built with this activity.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio374184TrackInfoErrorTask(this));
                            }
                            return;
                        }
                    } else {
                        // Other items go by uri to TrackInfoTask, reporting through the same
                        // listener type as assets.
                        TrackInfoTask task =
                                new TrackInfoTask(new Audio374184TrackInfoMetadataListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            break;
            default: {
                break;
            }
        }
    }

    /**
     * Starts the info dialog's scroll view at the top.
     */
    void resetTrackInfo() {
        infoScrollY = 0;
    }

    /**
     * The info dialog is built anew by the next showDialog, whose onPrepareDialog fills it from
     * the info* fields.
     */
    void updateInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The fetch is over, so a late cancel of the fetching dialog no longer cancels it.
     */
    void prepareInfoDialog() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Clears the fetch state at once, then on the main thread drops the spinner and fills the info
     * fields: the title, with the stream name below it when there is one, and for real metadata a
     * block of online status, current and unique listeners, peak, maximum and bitrate lines.
     * Artist, album and year are blanked, the description comes from the item and the scroll
     * starts at the top.
     */
    void showTrackInfo(final AudioItem item,
                       final TrackMetadata metadata) {
        // Cleared before posting, so a spinner cancel in the meantime no longer cancels a finished
        // fetch.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    String shoutcastInfo;
                    // TrackMetadata.empty() is compared by reference and means nothing was found,
                    // so only the item title is shown.
                    if (metadata != null &&
                            metadata != TrackMetadata.empty()) {
                        String newLine =
                                System.getProperty("line.separator");

                        if (metadata.getStreamName().length() > 0) {
                            // E.g. title "Radio" and stream name "Jazz" give "Radio", a blank
                            // line, then "Jazz".
                            infoTitle = item.title +
                                    newLine +
                                    newLine +
                                    metadata.getStreamName();
                        } else {
                            infoTitle = item.title;
                        }
                        // online is read as a flag: any nonzero value shows the online text.
                        shoutcastInfo =
                                (metadata.online != 0 ?
                                        getString(
                                                R.string.metadata_status_online) :
                                        getString(
                                                R.string.metadata_status_offline)) +
                                        newLine +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) +
                                        newLine +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        newLine +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        newLine +
                                        getString(
                                                R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        // With no metadata, or the empty one, only the item title is shown and the
                        // status block stays empty.
                        infoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    infoShoutcast = shoutcastInfo;

                    // no other meta data for these items
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    infoScrollY = 0;

                    // showDialog reuses or builds the info dialog, and onPrepareDialog fills it
                    // from the fields set here.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles each row's cache record with the disk and with the playback service, off the main
     * thread, and reports whether anything changed so onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // keeping is false when storage is unavailable, which makes each record flagged
                // downloaded count as missing below.
                boolean keeping = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current;
                    // With another list in the service no row here is treated as playing, and
                    // AudioItem.none() is used as the current item.
                    if (same) {
                        current = audioService.getCurrentItem();
                    } else {
                        // no item is selected
                        current = AudioItem.none();
                    }
                    int size = playlist.size();
                    // The loop re-checks isCancelled at each row, so the cancel from onStop takes
                    // effect within one row.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            // item in playlist is null
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean currentTrack = audioItem.matches(current);
                        // For downloaded uris: a record flagged downloaded whose file is gone, or
                        // whose storage is unavailable, loses the flag; a record in DOWNLOADED
                        // status without the flag gets it back if the file exists, and otherwise
                        // returns to NONE.
                        if (cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // file should be retained
                                if (!(keeping && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                                cacheService.getCachePath(
                                                        cacheItem.fileName)).exists())) {
                                    // mark as missing
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status ==
                                    CacheItem.Status.DOWNLOADED) {
                                if (keeping && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                                cacheService.getCachePath(
                                                        cacheItem.fileName)).exists()) {
                                    // reinstate existing download
                                    cacheService.setDownloaded(uri, true);
                                } else {
                                    // mark as downloadable
                                    cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status state = cacheItem.status;
                            // With auto-download on, queued items that are playable and not live
                            // are downloaded now.
                            if (autoDownload && state == CacheItem.Status.QUEUED) {
                                if (audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                                    // kind of item that can be downloaded
                                    cacheService.download(audioItem.uri);
                                }
                            } else if (state == CacheItem.Status.PLAYING ||
                                    state == CacheItem.Status.STREAMING) {
                                // A record still marked playing or streaming that is no longer the
                                // service's current track on this list becomes STOPPED.
                                if (!same || !currentTrack) {
                                    // no longer playing in the service
                                    cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's status is set from the service on every run, whether
                        // or not it is downloaded, and counts as a change, so the rows are redrawn
                        // on each sync while something plays or is paused.
                        if (same && currentTrack) {
                            // current track
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    // show as streaming track
                                    cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    // show as playing track
                                    cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // no audio service
                    int size = playlist.size();
                    // Without a playback service only the file checks run; continue skips the
                    // change flag when a record was already right.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            // item in playlist is null
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // file should be retained
                                if (!(keeping && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                                cacheService.getCachePath(
                                                        cacheItem.fileName)).exists())) {
                                    // mark as missing
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    // not marked, no change
                                    continue;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (keeping && cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                                cacheService.getCachePath(
                                                        cacheItem.fileName)).exists()) {
                                    // reinstate existing download
                                    cacheService.setDownloaded(uri, true);
                                } else {
                                    // mark as downloadable
                                    cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            } else {
                                // no change in cache status
                                continue;
                            }
                            // Reached only for records that were altered above.
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                // cache service is null
            }
            return new Boolean(changed);
        }

        // Once complete, see if the list is still around and let it
        // update itself.
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled or unchanged sync leaves the rows alone.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A granted answer finishes the saved request at pendingIndex; a denial or an empty result
     * drops it. The pending state is cleared after any answer, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * On return from the write-settings screen: if writing is now allowed and a request is saved,
     * it continues to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both pending values must be set; a request dropped by a dialog holds -1 and
                    // is not resumed.
                    if (pendingRequest != -1 && pendingIndex != -1) {
                        ensureStoragePermission(pendingRequest, pendingIndex);
                    }
                } else {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks the instance as being handed over to a recreated activity before returning the base
     * class's object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels an unfinished info fetch and drops the fetch item and the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
}
