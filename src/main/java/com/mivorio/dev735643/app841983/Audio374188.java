/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and passes play, pause, seek and track choices to a bound AudioService, while
 * a bound AudioCacheService keeps per-track download records. Loading and expanding the playlist
 * run in Audio374188_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new
 * local playlist that is then handed to the service. AudioServiceReceiver turns player broadcasts
 * into updates of the buttons, seek bar and title. Services are bound and receivers registered in
 * onStart and released in onStop, so audioService and audioCacheService can be null at other
 * times, and most methods check for that. Shuffle and repeat modes are stored in a private
 * preferences file and pushed into both the local and the service playlist, and per-row actions
 * come from a context menu.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio374188 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.OnItemLongClickListener {
    /**
     * -1 means the name id has not been looked up yet. onCreate fills it from AppNames.getNameId,
     * and both share paths pass it to AppNames.getLabel when they have no track text.
     */
    int appNameId = -1;
    protected RecyclerView recyclerView;
    private int backgroundColor;
    protected LinearLayoutManager layoutManager;
    /**
     * These flags start true and gate the context-menu entries. onContextItemSelected checks the
     * same flag again, so clearing one both hides its entry and ignores a selection that was
     * already made.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private View trackInfoView;
    /**
     * While a permission prompt or the write-settings screen is open, these hold the request code
     * (1 ringtone, 2 notification, 3 alarm) and the playlist row. -1 means nothing is pending.
     * onRequestPermissionsResult and onActivityResult read them and reset both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads the JSON file or builds from resources, and whether onStop saves and
     * onRestart reloads. It is kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When this is true and no launch track is waiting, the next service connection or refreshList
     * starts track 0. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * This is the toolbar refresh item, found in onCreateOptionsMenu. refreshAnimationPending
     * records a start request that came before the menu existed. needRefreshAction decides whether
     * the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimationPending;
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheListener cacheListener;

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen. isInterstitialEnabled asks
     * it with the key "none".
     */
    private static MivorioActivity.InterstitialHelper interstitialHelper = new MivorioActivity.InterstitialHelper();

    @Override
    protected String getActivityType() { return "Audio"; }

    @Override
    protected String getActivityTitle() {
        return getString(com.mivorio.dev735643.app841983.R.string.Audio374188_activity_title);
    }

    @Override
    protected boolean isInterstitialEnabled() {
        return interstitialHelper.isEnabled(this, "none");
    }

    @Override
    public String[] getActivityClasses() {
        return getResources()
                .getStringArray(com.mivorio.dev735643.app841983.R.array.activity_000_classes);
    }

    @Override
    protected void setContentLayout() {
        setContentView(com.mivorio.dev735643.app841983.R.layout.audio_main);
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        AdBanner.loadContentAd(this,
                findViewById(com.mivorio.dev735643.app841983.R.id.contentAdLayout));
    }

    /**
     * This preferences file holds only REPEAT_MODE and PLAYLIST_MODE. The list scroll position
     * uses the separate getPreferences(MODE_PRIVATE) store, read in refreshList and written in
     * savePosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev735643.app841983.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is absent. RepeatMode.valueOf either
     * returns a constant or throws IllegalArgumentException for a stored name that matches none,
     * so the fallback chain below runs only when preferences is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getDefaultRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL. A stored name
     * that is not a ShuffleMode constant makes valueOf throw. It does not fall back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getDefaultShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Returns false for a null string. Otherwise it returns true whenever the string differs from
     * lastBadUrl, including when lastBadUrl is null.
     */
    private boolean differsFromLastBad(String url) {
        boolean different = false;
        if (url != null) {
            different = (! url.equals(lastBadUrl));
        }
        return different;
    }

    /**
     * These fields are the content of the track-info dialog (id 2). They are set before
     * showDialog(2), read in onPrepareDialog and saved in onSaveInstanceState, so a recreated
     * activity can refill the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    AudioItem trackInfoItem; // only for dialog id 3 (getting data)
    /**
     * The metadata fetch now running, or null. onDestroy and cancelling dialog 3 cancel it, and
     * the fetch callbacks set it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * differsFromLastBad compares against this URL, so a live stream with the same URL is not
     * queried again and gets an empty dialog instead. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Callback target for live-stream metadata. The task fields are cleared at once, so a late
     * cancel of dialog 3 does nothing. The dialog work is then posted to the handler and runs on
     * the thread that built the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata results) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3); // close the 'getting track info' dialog
                String metaInfo;
                // With null results, or the object that TrackMetadata.empty() returns, only the
                // item title is shown and the stream section stays empty, which makes
                // onPrepareDialog hide it.
                if (results != null && results != TrackMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    String shoutcast = results.getStreamName();
                    // For title "Jazz" and stream name "Radio X" the dialog title becomes "Jazz",
                    // a blank line, then "Radio X". An empty stream name leaves the title as
                    // "Jazz".
                    trackInfoTitle = shoutcast.length() > 0 ?
                            item.title + newline + newline + shoutcast : item.title;
                    // Status, listener counts, peak, maximum and bitrate each go on their own line
                    // and are shown in the stream section of the dialog.
                    metaInfo = getString(
                            results.online != 0
                                    ? com.mivorio.dev735643.app841983.R.string.metadata_status_online
                                    : com.mivorio.dev735643.app841983.R.string.metadata_status_offline) +
                            newline + getString(com.mivorio.dev735643.app841983.R.string.metadata_current_listeners,
                            results.currentListeners, results.uniqueListeners) +
                            newline + getString(com.mivorio.dev735643.app841983.R.string.metadata_peak_listeners,
                            results.peakListeners) +
                            newline + getString(com.mivorio.dev735643.app841983.R.string.metadata_max_listeners,
                            results.maxListeners) +
                            newline + getString(com.mivorio.dev735643.app841983.R.string.metadata_bitrate,
                            results.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    metaInfo = "";
                }
                trackInfoShoutcast = metaInfo;
                // The artist, album and year rows are blanked so onPrepareDialog hides them for
                // live streams, and any values left from an earlier track do not show.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showingTrackInfo is set first because onPrepareDialog returns early for id 2
                // unless it is true.
                showDialog(2);
                differsFromLastBad(item.uri);
            }
        });
    }

    /**
     * Starts the info dialog's scroll view at the top.
     */
    static void resetTrackInfoScroll(Audio374188 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * The fetch is over, so a late cancel of dialog 3 no longer cancels it.
     */
    static void clearTrackInfoFetch(Audio374188 audio) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    /**
     * Dialog 2 is built anew by the next showDialog(2), whose onPrepareDialog fills it from the
     * trackInfo fields.
     */
    static void refreshTrackInfoView(Audio374188 audio) {
        audio.removeDialog(2);
    }

    /**
     * For title "T", artist "A" and album "B" the result is "T (A, B)". When showsUri() is true,
     * the URL follows after a space. An empty title falls back to the URL alone. The result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Only the parts that are present are joined with ", ". Album "B" and year "Y"
                // without an artist give "T (B, Y)", and a year alone gives "T (Y)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) title += ", " + album;
                        if (haveYear) title += ", " + year;
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.showsUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                trackDescription = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) trackDescription = item.uri;
            }
        }

        return getString(com.mivorio.dev735643.app841983.R.string.listening_to, trackDescription);
    }

    /**
     * Asks the playlist manager to load the JSON file. Callers pass DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that PlaylistManagerReceiver
        // handles carry the result. NOT_LOADED leads to expandPlaylist. A max age of 0 is what
        // onCreate passes when track info was pending.
        Intent actionIntent = new Intent("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.action.LOAD",
                null, this, Audio374188_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME",
                "Audio374188_playlist.json");
        actionIntent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(actionIntent);
    }

    /**
     * These views are looked up lazily by the setters below. onStop clears trackTitleView and
     * seekBar, and playTrack clears trackTitleView, so the next access looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // toggles the current time view while the player is paused
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag flips on each run and starts false, so the first run hides the time and
                // the next shows it again. How often it runs is decided by BlinkTask.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Shows exactly one of play and pause. isPlaying is forced to false when the service holds a
     * different playlist, so this screen shows Play while another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(com.mivorio.dev735643.app841983.R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(com.mivorio.dev735643.app841983.R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String statusText;

    /**
     * statusText mirrors the shown title even before the view exists. Other code compares it with
     * the no_track string, and it is saved under "StatusText".
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = findViewById(com.mivorio.dev735643.app841983.R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = findViewById(com.mivorio.dev735643.app841983.R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = findViewById(com.mivorio.dev735643.app841983.R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Moves the local current index first, even when nothing ends up playing. Playback is sent
     * only when the adapter has a row at index and the service is present. recyclerView must
     * already be set by onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent so that TRACK_INDEX refers
            // to rows of this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                    Audio374188.this, audioService.getClass());
            actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.TRACK_INDEX", index);
            startService(actionIntent);
            // Clearing the cached view makes the trackTitleView == null test in
            // refreshPlayerControls true, so the title is replaced by the service's track title.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls. If already bound, they are refreshed now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(actionIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else refreshPlayerControls();
        }
    }

    /**
     * Many UI paths use this test to ignore player state that belongs to another playlist. It is
     * false while the service is not connected or no playlist exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False without a cache service or for a null or empty name. Otherwise it checks the disk for
     * the file, and CacheSyncTask calls it from doInBackground.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called. Together they prevent a second bind, and onStop unbinds when either is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Brings the cache service's per-track records in line with the files on disk and the player
     * state, on a background thread. The activity field must be set before execute, as
     * cacheConnection does. The result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio374188 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false, match, playing;
            CacheItem.Status status;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When storage is unavailable, keepCache is false and every record flagged as
                // downloaded loses the flag.
                boolean keepCache = CacheSettings.isStorageAvailable(),
                        autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.none(). The
                    // status updates below need both playing and match.
                    playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            match = item.matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem dl = activity.audioCacheService.getItem(url);
                                // The check works both ways. A flagged record whose file is
                                // missing loses the flag. A record with DOWNLOADED status but no
                                // flag either gets the flag back when the file exists or is reset
                                // to NONE.
                                if (dl.downloaded) {
                                    if (! (keepCache && activity.isCachedFileAvailable(dl.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (dl.status == CacheItem.Status.DOWNLOADED) {
                                        // the cached file may no longer exist
                                        if (keepCache && activity.isCachedFileAvailable(dl.fileName)) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                status = dl.status;
                                // With auto-download on, QUEUED tracks start downloading unless
                                // they are unplayable or live. Otherwise a PLAYING or STREAMING
                                // status on a row that is not the service's current track is set
                                // to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isPlayable() && (! item.streamType.isLive()))
                                        activity.audioCacheService.download(item.uri);
                                } else {
                                    if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (! (playing && match))) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed  = true;
                                    }
                                }
                            }
                            // This runs whether or not the row has a cache record. It sets
                            // STREAMING or PLAYING while the player plays and PAUSED while it is
                            // paused. A stopped player leaves the status as it is.
                            if (playing && match) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(url,
                                            activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-consistency pass runs, and no
                    // playback status is written.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem dl = activity.audioCacheService.getItem(url);
                                if (dl.downloaded) {
                                    if (! (keepCache && activity.isCachedFileAvailable(dl.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (dl.status == CacheItem.Status.DOWNLOADED) {
                                        // the cached file may no longer exist
                                        if (keepCache && activity.isCachedFileAvailable(dl.fileName)) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Runs on the UI thread. A cancelled task does not touch the views. A change redraws the
         * whole list because the changed rows are not tracked.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // do nothing
        }
    }

    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop. It compares the action with those two names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.mivorio.dev735643.app841983.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev735643.app841983.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Built when the activity is constructed, so posted runnables run on the main thread and can
     * touch dialogs and views.
     */
    final private Handler handler = new Handler();

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener. Every caller resets the pending request on anything
     * but the positive button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio374188.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The type codes are 1 ringtone, 2 notification and 4 alarm, as in soundTypeName. External
     * storage must be mounted and live streams are refused. Type 1 is also refused when
     * isPhone() is false. The result comes back as a SetRingtoneService broadcast.
     */
    private void setTrackAsSound(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(Audio374188.this,
                                getString(com.mivorio.dev735643.app841983.R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent actionIntent = new Intent(Audio374188.this, SetRingtoneService.class);
                        actionIntent.putExtra("com.mivorio.dev735643.app841983.SetRingtoneService.AUDIO_ITEM", item);
                        actionIntent.putExtra("com.mivorio.dev735643.app841983.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        actionIntent.putExtra("com.mivorio.dev735643.app841983.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(actionIntent);
                    } else {
                        Toast.makeText(Audio374188.this,
                                com.mivorio.dev735643.app841983.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio374188.this,
                            com.mivorio.dev735643.app841983.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio374188.this,
                        com.mivorio.dev735643.app841983.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio374188.this,
                    getString(com.mivorio.dev735643.app841983.R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to labels. Any other
     * value throws IllegalArgumentException. In this file it is called only with those three
     * types.
     */
    private String soundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = com.mivorio.dev735643.app841983.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = com.mivorio.dev735643.app841983.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = com.mivorio.dev735643.app841983.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The group id names the action and the item id carries the row index. onContextItemSelected
     * reads both back. An invalid index leaves the menu empty, and the info entry (group 6) needs
     * a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.mivorio.dev735643.app841983.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev735643.app841983.R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when isPhone() is true, which matches the
            // check in setTrackAsSound.
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, index, 0, com.mivorio.dev735643.app841983.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, com.mivorio.dev735643.app841983.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, com.mivorio.dev735643.app841983.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, com.mivorio.dev735643.app841983.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A negative index such as RecyclerView.NO_POSITION is ignored.
     */
    @Override
    public void onItemClicked(int index) {
        if (index < 0) return;
        playTrack(index);
        eventName();
        getString(com.mivorio.dev735643.app841983.R.string.Audio374188_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Pause and stop go to the service whatever playlist it
     * holds. Prev and next go to the service only while it plays this playlist. Otherwise they
     * just move the local current row and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == com.mivorio.dev735643.app841983.R.id.play) {
            if (audioService != null) {
                // Play hands over this playlist again and starts its current row, or row 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                        Audio374188.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.TRACK_INDEX", trackIndex);
                actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYER_TYPE", 0);
                startService(actionIntent);
                eventName();
                getString(com.mivorio.dev735643.app841983.R.string.Audio374188_activity_title);
            }
        } else if (id == com.mivorio.dev735643.app841983.R.id.pause) {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getPauseAction(), null,
                        Audio374188.this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (id == com.mivorio.dev735643.app841983.R.id.stop) {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(), null,
                        Audio374188.this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (id == com.mivorio.dev735643.app841983.R.id.prev) {
            // The service is not started here. Only the highlighted row moves until the user
            // presses Play.
            if (isPlayingCurrentPlaylist()) {
                Intent actionIntent = new Intent(audioService.getPrevAction(), null,
                        Audio374188.this, audioService.getClass());
                startService(actionIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio374188.this,
                        com.mivorio.dev735643.app841983.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == com.mivorio.dev735643.app841983.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent actionIntent = new Intent(audioService.getNextAction(), null,
                        Audio374188.this, audioService.getClass());
                startService(actionIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio374188.this,
                        com.mivorio.dev735643.app841983.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == com.mivorio.dev735643.app841983.R.id.indicator_shuffle) {
            // Shuffle toggles between its two states. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF. Each change shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev735643.app841983.R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev735643.app841983.R.string.audio_shuffle_is_off));
        } else if (id == com.mivorio.dev735643.app841983.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev735643.app841983.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev735643.app841983.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev735643.app841983.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the shown text instead of queuing more toasts.
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;
    /**
     * SEQUENTIAL draws the shuffle icon in inactiveColor. SHUFFLE keeps the current drawable and
     * uses activeColor. Any other constant draws the muted icon and returns before the common
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(com.mivorio.dev735643.app841983.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = activeColor;
            switch (mode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(com.mivorio.dev735643.app841983.R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(com.mivorio.dev735643.app841983.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local list and reshuffles it for SHUFFLE. The service list is
     * reshuffled only when its order differs from the local one, so when both are the same object
     * it is not shuffled twice. The mode is then stored with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || (! serviceList.hasSameOrder(playlist))))
                serviceList.shuffle();
        }
        // recyclerView is assumed to be set, which onCreate does before any click can arrive.
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * OFF draws the repeat icon in inactiveColor. ONE_TRACK draws the repeat-one icon. ALL_TRACKS
     * draws the repeat icon. Both of the last two take activeColor from the tint after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(com.mivorio.dev735643.app841983.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = activeColor;
            switch (mode) {
                case OFF:
                    color = inactiveColor;
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(com.mivorio.dev735643.app841983.R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(com.mivorio.dev735643.app841983.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            com.mivorio.dev735643.app841983.R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(com.mivorio.dev735643.app841983.R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(com.mivorio.dev735643.app841983.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist field. The icon and the stored
     * preference follow, so the next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The icons follow the stored modes rather than the playlist fields, so they match what the
     * menus and toggles read.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so the method reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device without
     * telephony, gives false.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then runs setTrackAsSound at once if storage writing is already
     * granted. If not, it shows a rationale dialog or asks directly, and
     * onRequestPermissionsResult receives requestCode. Request codes 1, 2 and 3 map to ringtone,
     * notification and alarm, so code 3 becomes RingtoneManager.TYPE_ALARM (4).
     */
    private void ensureStoragePermission(int requestCode, int index) {
        int permissionCheck;
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;
        permissionCheck = ContextCompat.checkSelfPermission(Audio374188.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Ask for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio374188.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask user to grant permission.
                showConfirmDialog(
                        getString(com.mivorio.dev735643.app841983.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingPermissionRequest was set to requestCode at the
                                        // start of this call, so the same code comes back in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio374188.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // This request runs asynchronously.
                ActivityCompat.requestPermissions(Audio374188.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have writing permission, we can go ahead and set the ringtone /
            // notification sound.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen with request code 50. onActivityResult checks
     * canWriteSettings again and, if granted, continues with ensureStoragePermission using the
     * stored code and row.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(
                getString(com.mivorio.dev735643.app841983.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen acts on the package named in this URI, so
                                // the name must match the application id.
                                intent.setData(Uri.parse("package:com.mivorio.dev735643.app841983"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The item id is the row index set by onCreateItemContextMenu. Index -1 and unknown groups go
     * to super. Groups 1 to 3 first need write-settings access, then storage permission, then
     * reach setTrackAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 1: // set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2: // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3: // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        // Row sharing uses describeTrack and falls back to the app label. A
                        // missing playlist or row gets an error toast and nothing is shared.
                        intent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(trackIndex);
                            if (selected != null) {
                                String trackDescription = describeTrack(selected);
                                if (trackDescription.length() == 0) {
                                    String name = AppNames.getLabel(this, appNameId);
                                    trackDescription = getString(com.mivorio.dev735643.app841983.R.string.listening_to, name);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(Audio374188.this,
                                        com.mivorio.dev735643.app841983.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio374188.this,
                                    com.mivorio.dev735643.app841983.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only the item is stored here. Showing dialog 3 calls onPrepareDialog, which
                // starts the fetch. The stored item is also saved as "GettingTrackInfo" across
                // recreation.
                case 6: // more info
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            selected.streamType.isLive();
                            trackInfoItem = selected;
                            showDialog(3); // 'getting info' indicator
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null && selected.isPlayable() && (!selected.streamType.isLive())) {
                            // Two fresh request codes are used because, with flags 0, getService
                            // returns an existing matching PendingIntent and keeps its old extras.
                            // A new code makes the current extras apply.
                            int requestId = IdGenerator.next();
                            Playlist current = playlist;
                            String title = selected.title;
                            // This play intent carries the row, the playlist id, the manager
                            // action prefix, the title and a PendingIntent that loads the JSON
                            // file. It is wrapped in a PendingIntent and fired as the autoplay
                            // action once the download finishes.
                            Intent actionIntent = new Intent("com.mivorio.dev735643.app841983.audio.action.PLAY",
                                    null, Audio374188.this, AudioService.class);
                            actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.TRACK_INDEX", trackIndex);
                            actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYER_TYPE", 0);
                            if (current != null)
                                actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_ID",
                                        current.id);
                            actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio374188_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.TITLE", title);
                            Intent loadIntent = Audio374188_PlaylistManager.createLoadIntent(this,
                                    "Audio374188_playlist.json");
                            actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestId, actionIntent, 0);
                            if (pi != null) {
                                // When the cache service is not bound, the same request goes out
                                // as a DOWNLOAD intent whose AUTOPLAY extras carry the wrapped
                                // play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selected.uri, false, true, pi);
                                } else {
                                    actionIntent = new Intent("com.mivorio.dev735643.app841983.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", selected.uri);
                                    actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY", true);
                                    actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY_INTENT", pi);
                                    startService(actionIntent);
                                }
                            } else {
                                Toast.makeText(Audio374188.this,
                                        com.mivorio.dev735643.app841983.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                // Returns at once, skipping the calls after the download branch.
                                return true;
                            }
                            eventName();
                            getString(com.mivorio.dev735643.app841983.R.string.Audio374188_activity_title);
                        }
                    }
                    break;
                // Same download path without autoplay. Live and unplayable rows are skipped.
                case 12: // download only
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null && selected.isPlayable() && (!selected.streamType.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev735643.app841983.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. There is no intent fallback here.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Both entries call playTrack. The choice between the cached file and the stream
                // is left to the service.
                case 14: // play from beginning (cached)
                case 15: // play (streaming)
                    playTrack(trackIndex);
                    eventName();
                    getString(com.mivorio.dev735643.app841983.R.string.Audio374188_activity_title);
                    break;
                case 16: // pause
                    // Pause and stop reach the service only when it holds this playlist and the
                    // chosen row is its current track. Otherwise the menu choice does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        // These calls reach the service only when it holds this playlist and the
                        // chosen row is its current track. Otherwise the menu choice does nothing.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(audioService.getPauseAction(), null,
                                Audio374188.this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent actionIntent = new Intent(audioService.getStopAction(), null,
                                Audio374188.this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;
                // For the service's current track this seeks to 0 and clears the stored position.
                // For any other row only the cache service's stored position is cleared. Without a
                // cache service no reset happens, yet true is still returned.
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean didReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            didReset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                                didReset = true;
                            }
                        }
                        if (didReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // This early return gives the same true result as the return after
                                // the switch.
                                adapter.notifyDataSetChanged(); // update context menu
                                return true;
                            }
                        }
                    }
                    break;
                // Deletion goes to the bound cache service if present, otherwise as a DELETE
                // intent carrying the track URI.
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selected.uri);
                            } else {
                                Intent deleteCacheIntent = new Intent("com.mivorio.dev735643.app841983.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI",
                                        selected.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Gets the service, refreshes the controls and resumes the blink for a paused track of this
     * list. An empty service gets this playlist. A matching service list replaces the local one so
     * both share one object. Then a waiting launch track, or track 0 for refreshPending, is
     * played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            //returned after bindService() executed
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // serviceBinding stays true after connecting. Only onStop clears it, together with
            // serviceBound.
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoplay off are set each time a playlist is handed over
                    // here, so the service does not start on its own.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        // update playlist with service state
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // update adapter with current list
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }

                // autoPlayTrack comes from the launch intent and is used only once. Playing it
                // also clears refreshPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack); // play and update UI
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0); // (will update UI)
                        refreshPending = false;
                    }
                }
            }

            // update shuffle / repeat mode icons
            updateIndicators();
        }

        // Android calls this when the service's process is lost, not on unbindService, so onStop
        // clears serviceBound itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each connection selects "audio_cache.dat" as the current cache file, merges this screen's
     * own file into it, and starts a new CacheSyncTask. cacheBound is already true from
     * bindService's return value in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            //returned after bindService() executed
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio374188_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio374188.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Looks up the seek bar on every call. While the service plays this list it enables the bar
     * and sets its range, position, times and title. Otherwise it disables the bar, shows
     * no_track, stops the blink and redraws the rows so no row stays marked as current.
     */
    private void refreshPlayerControls() {
        seekBar = findViewById(com.mivorio.dev735643.app841983.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, or the shown
                    // text is missing or is the no_track text. Text that came from a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(com.mivorio.dev735643.app841983.R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, which shows as progress 0 and
                    // "0:00". The same rule applies to the duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // progressUpdater keeps posting itself each second while the player plays.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list. The
                        // time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                updatePlayPauseButtons((audioService.isPlaying()));
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false); // start
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev735643.app841983.R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged(); // flag current track as 'not current'
            }
        }
    }

    /**
     * Unlike refreshPlayerControls, this keeps the seek bar's range and enabled state and resets
     * only the position and time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = findViewById(com.mivorio.dev735643.app841983.R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives local broadcasts registered in onStart. All of them are ignored while the service
     * is not connected or plays another playlist, so a broadcast that arrives before binding is
     * lost.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get broadcast data
            String action = intent.getAction();

            // update current row, seek bar according to broadcast values...
            if (! isPlayingCurrentPlaylist()) return;

            // The state comes as a PlayerState constant name. valueOf throws on a missing or
            // unknown extra. After any state, the rows are redrawn so the current row shows the
            // new state.
            if ("com.mivorio.dev735643.app841983.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.STATE");
                intent.getIntExtra("com.mivorio.dev735643.app841983.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlayerState.valueOf(playerState)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player clears a track title such as "Song A" to "" but keeps
                        // the no_track text, which the next NOW_PLAYING_TEXT broadcast also
                        // respects.
                        if (statusText != null && ! statusText.equals(getString(com.mivorio.dev735643.app841983.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // update current row
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev735643.app841983.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev735643.app841983.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev735643.app841983.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. New text that arrives while the player
                // is stopped and a title is still shown is replaced by "", so stale track text is
                // not shown.
                if (text == null || text.length() == 0) {
                    text = getString(com.mivorio.dev735643.app841983.R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && ! statusText.equals(getString(com.mivorio.dev735643.app841983.R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev735643.app841983.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the player advances to a new track
            } else if ("com.mivorio.dev735643.app841983.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }

        }
    }

    /**
     * Runs each second while the player plays and stops rescheduling once it does not. A position
     * of -1 is passed to setProgress, which the SeekBar clamps to 0, and the time shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * onStart refreshes this value from PodcastPreferences.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Both colors start with the same value until applyThemeColor derives them from the theme. The
     * indicators use inactiveColor for their off states.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * A background color of -1 leaves the controls background unchanged. The text color goes to
     * applyThemeColor, where -1 means it is derived from the toolbar theme.
     */
    @Override
    protected void onThemeColorsChanged(int color, int textColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout musicControls = findViewById(com.mivorio.dev735643.app841983.R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(backgroundColor);
        }
        applyThemeColor(textColor);
    }

    /**
     * activeColor is the given color or the contrast of the toolbar theme color. inactiveColor is
     * a muted variant, or activeColor when the theme attribute is missing. With -1 and no theme
     * attribute, activeColor keeps its previous value.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev735643.app841983.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.contrastColor(ThemeUtils.resolveThemeColor(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev735643.app841983.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.mutedContrastColor(ThemeUtils.resolveThemeColor(this, toolbarTheme), activeColor);
        }
        ImageView btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.play);
        if (btnIcon != null) btnIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.pause);
        if (btnIcon != null) btnIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView text = findViewById(com.mivorio.dev735643.app841983.R.id.track_title);
        if (text != null) text.setTextColor(activeColor);
        text = findViewById(com.mivorio.dev735643.app841983.R.id.time_current);
        if (text != null) text.setTextColor(activeColor);
        btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.prev);
        if (btnIcon != null) btnIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.next);
        if (btnIcon != null) btnIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        // The shuffle and repeat icons are tinted inactive here. updateIndicators later re-tints
        // them by mode.
        btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.indicator_shuffle);
        if (btnIcon != null) btnIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.indicator_repeat);
        if (btnIcon != null) btnIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        text = findViewById(com.mivorio.dev735643.app841983.R.id.time_total);
        if (text != null) text.setTextColor(activeColor);
    }

    private boolean timeBlinkVisible = false;

    /**
     * BlinkTask runs the field's runnable, which toggles the time text on and off.
     */
    private void startTimeBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * The time view is made visible again so a blink stopped in its hidden phase does not leave it
     * hidden. Nothing happens before the view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the controls and list, restores the dialog and refresh state, reads the launch
     * track, then either asks the playlist manager for the list or builds it from resources. Theme
     * colors are applied last, once all controls are inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio374188.this);

        initToolbar(com.mivorio.dev735643.app841983.R.string.Audio374188_activity_title);

        ViewStub musicControls = findViewById(com.mivorio.dev735643.app841983.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.mivorio.dev735643.app841983.R.layout.music_controls);
            // NO_ID leaves the inflated layout's root with the id given in its own layout file
            // instead of an id from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(com.mivorio.dev735643.app841983.R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(com.mivorio.dev735643.app841983.R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.prev);
        if (btnIcon != null) btnIcon.setOnClickListener(this);

        btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.next);
        if (btnIcon != null) btnIcon.setOnClickListener(this);

        btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.indicator_shuffle);
        if (btnIcon != null) btnIcon.setOnClickListener(this);

        btnIcon = findViewById(com.mivorio.dev735643.app841983.R.id.indicator_repeat);
        if (btnIcon != null) btnIcon.setOnClickListener(this);

        recyclerView = findViewById(com.mivorio.dev735643.app841983.R.id.recycler);

        // use fixed size for better performance
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppNames.getNameId(this);

        // trackInfoPending is true when the track-info dialog was showing or a fetch was in
        // progress before recreation. It forces an immediate playlist load below.
        boolean trackInfoPending = false; // track info was showing or being fetched

        // These keys must match the ones written in onSaveInstanceState. A pending
        // "GettingTrackInfo" item also counts as pending track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo"); // if not null, will get track data
            if (trackInfoItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means no track should play at launch. A value of 0 or more is played on service
            // connection or in refreshList.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is idle, an expandable list is loaded from JSON (the result arrives via
        // PlaylistManagerReceiver), and otherwise one is built from resources right away. When the
        // manager is busy, no new request is made and its broadcast delivers the list.
        if (! Audio374188_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    com.mivorio.dev735643.app841983.R.array.Audio374188_track_types,
                    com.mivorio.dev735643.app841983.R.array.Audio374188_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(! showingTrackInfo && ! trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L); // reload if older than 24 hours, or immediately if needed
            } else {
                // init playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The storage key and owner class name must match the ones used in expandPlaylist, so that
                // both routes build the same playlist identity.
                builder.storageKey = "Audio374188/playlist_841983_735643_374188";
                // The arrays are read in parallel: files, titles, descriptions and types.
                Playlist.PlaylistBuilder source = builder.fromResources(this,
                        com.mivorio.dev735643.app841983.R.array.Audio374188_track_files,
                        com.mivorio.dev735643.app841983.R.array.Audio374188_track_titles,
                        com.mivorio.dev735643.app841983.R.array.Audio374188_track_descriptions,
                        com.mivorio.dev735643.app841983.R.array.Audio374188_track_types);
                source.expandMode = Playlist.ExpandMode.AUTOMATIC;
                source.shuffleMode = getShuffleMode(); // from saved prefs
                source.repeatMode = getRepeatMode();
                source.ownerClassName = this.getClass().getName();
                playlist = source.build();
                refreshList();
            }
        } else {
            // On a fresh launch during a load the flags are derived here, while a recreated
            // activity keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        com.mivorio.dev735643.app841983.R.array.Audio374188_track_types,
                        com.mivorio.dev735643.app841983.R.array.Audio374188_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio374188_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // adjust volume keys to media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The display rotation is stored in the rotation field.
        AdBanner.loadContentAd(this, findViewById(com.mivorio.dev735643.app841983.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Binds both services and registers three local receivers. Each step checks its flag or field,
     * so a repeated onStart does not bind or register twice, and onStop undoes each of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent actionIntent = new Intent("com.mivorio.dev735643.app841983.audio.action.START", null,
                    Audio374188.this, AudioService.class);
            actionIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYER_TYPE", 0);
            bindService(actionIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            // cacheBound takes bindService's return value, which is true once binding has started,
            // before onServiceConnected runs.
            cacheBound = bindService(new Intent("com.mivorio.dev735643.app841983.AudioCache.action.START", null,
                    Audio374188.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev735643.app841983.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev735643.app841983.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev735643.app841983.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev735643.app841983.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev735643.app841983.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev735643.app841983.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev735643.app841983.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // update activity ui
        refreshPlayerControls();
    }

    /**
     * An expandable playlist is saved only while the manager is not loading, saving or expanding.
     * Then the sync task is cancelled, both services unbound and all receivers unregistered.
     * Cached views are dropped so they are looked up again next time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio374188_PlaylistManager.isLoadingOrExpanding(this) && ! Audio374188_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The running metadata task is cancelled, and the service reference is cleared before the
     * superclass call.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll position and current track are written on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Android calls this while a configuration change recreates the activity, after onPause, so
     * retainingInstance is true only on that path.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys mirror the reads in onCreate. The scroll offset is taken from the live dialog view
     * so the reopened dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    boolean retainingInstance;

    /**
     * Managed dialogs: id 2 is created once and reused until removeDialog(2). Closing it by OK or
     * cancel clears showingTrackInfo, so a later save records it as closed. Cancelling id 3
     * cancels a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2: // show track data
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev735643.app841983.R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(com.mivorio.dev735643.app841983.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = pd;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Runs before each show of a managed dialog. For id 2 it fills every section from the
     * trackInfo fields. For id 3 it starts the fetch that matches the stored item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading, underline;
        TextView textView;
        switch (id) {
            case 2: // track
                // The dialog is filled only while it is meant to be showing and its view exists
                // from onCreateDialog.
                if (! (showingTrackInfo && trackInfoView != null)) return;

                // update the title text
                textView = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(
                            com.mivorio.dev735643.app841983.R.string.track_has_no_title));

                // update the artist line and visibility
                heading = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.artist_heading);
                underline = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.artist_line);
                textView = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.artist_text);
                // Each section shows its heading, line and text only when its field is non-empty,
                // and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // update the album line and visibility
                heading = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.album_heading);
                underline = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.album_line);
                textView = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // update the year line and visibility
                heading = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.year_heading);
                underline = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.year_line);
                textView = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // update the shoutcast line and visibility
                heading = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.shoutcast_line);
                textView = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // update the description line and visibility
                heading = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.description_heading);
                underline = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.description_line);
                textView = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = trackInfoView.findViewById(com.mivorio.dev735643.app841983.R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after layout, when the text has its
                            // height. It is restored only when a description is shown.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            case 3:
                // The dialog is removed through a post because this code is still preparing that
                // same dialog.
                if (trackInfoItem == null) {
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3); // hide the 'getting data' dialog if the track wasn't supplied
                            Toast.makeText(Audio374188.this,
                                    com.mivorio.dev735643.app841983.R.string.trackinfo_had_no_track,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                final AudioItem item = trackInfoItem;
                // A live stream's server is queried only when its URL differs from lastBadUrl.
                // Otherwise the dialog opens with the empty result.
                if (item.streamType.isLive()) {
                    // Live streams are queried through MetadataFetchTask, whose callback builds
                    // the dialog. A URL equal to lastBadUrl gets the posted ShowTrackInfoTask
                    // instead.
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        final MetadataFetchTask.Callback listener = new MetadataFetchTask.Callback() {
                            @Override
                            public void onTrackMetadata(TrackMetadata results) {
                                showTrackInfo(item, results);
                            }

                            @Override
                            public void onFetchError(String url, int code) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackMetadataCallback(this, item));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else { // don't hit server
                        if (handler != null) handler.post(new ShowTrackInfoTask(this, item)); // will show empty dialog
                    }
                } else {
                    // Non-live tracks fill the artist, album and year rows from the extracted
                    // tags. The stream section stays empty.
                    trackInfoItem = item;
                    final MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadata(final TrackMetadata results) {
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3); // hide the 'getting data' dialog
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = results.getArtist();
                                    trackInfoAlbum = results.getAlbum();
                                    trackInfoYear = results.getYear();
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2); // will use data in returned results
                                }
                            });
                        }

                        public void onTaskCancelled() {
                            trackInfoTask = null;
                            trackInfoItem = null;
                        }
                    };
                    // Assets are read through an AssetFileDescriptor. A missing playlist (restored
                    // before the list has loaded) leaves trackInfoItem set and the dialog open.
                    // PlaylistManagerReceiver shows dialog 3 again once the list arrives, because
                    // trackInfoTask is still null.
                    if (item.isAsset()) {
                        // Restored before the list has loaded: the playlist receiver starts the
                        // fetch once it arrives.
                        if (playlist == null) break;
                        MetadataExtractTask extractTask = new MetadataExtractTask(new TrackInfoMetadataListener(this, item));
                        trackInfoTask = extractTask;
                        try {
                            // With folder "tracks" and URI "a.mp3" the asset path is
                            // "tracks/a.mp3". A null or empty folder gives "a.mp3".
                            String urlName = item.uri, folderName = playlist.folder,
                                    filePath = folderName != null && ! "".equals(folderName) ?
                                            folderName + "/" + urlName : urlName;
                            extractTask.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            // openFd throws when the asset does not exist. The state is cleared
                            // and an error runnable is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new TrackInfoErrorTask(this));
                        }
                    } else {
                        // Tracks that are neither live nor assets are read from their URI by
                        // TrackInfoTask.
                        TrackInfoTask infoTask = new TrackInfoTask(new TrackInfoMetadataListener(this, item));
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a start request that came before the menu existed is run now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev735643.app841983.R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareMenuItem = menu.findItem(com.mivorio.dev735643.app841983.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.mivorio.dev735643.app841983.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev735643.app841983.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev735643.app841983.R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev735643.app841983.R.id.refresh);
        }
        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    // Handle options menu events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position and re-expands the list. The shuffle items leave
        // handled false, so super is also asked and its result returned. The repeat items count as
        // handled only when a playlist exists.
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case com.mivorio.dev735643.app841983.R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getString(com.mivorio.dev735643.app841983.R.string.Audio374188_activity_title);
                handled = true;
                break;
            case com.mivorio.dev735643.app841983.R.id.share:
                Intent intent;
                String trackDescription = "";
                // Prefers the service's track. Title "Song" on an item for which showsUri() is
                // true gives the listening_to text followed by a space and the URI. Without a
                // service track the local current row goes through describeTrack, and the app
                // label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(com.mivorio.dev735643.app841983.R.string.no_track)))
                        trackDescription = getString(com.mivorio.dev735643.app841983.R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    String name = AppNames.getLabel(this, appNameId);
                    trackDescription = getString(com.mivorio.dev735643.app841983.R.string.listening_to, name);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;
            // This item always answers with the no_current_track toast.
            case com.mivorio.dev735643.app841983.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev735643.app841983.R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case com.mivorio.dev735643.app841983.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // don't show toast when selected from menu
                break;
            case com.mivorio.dev735643.app841983.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev735643.app841983.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev735643.app841983.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev735643.app841983.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev735643.app841983.R.id.stop:
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null,
                            Audio374188.this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (! super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * agrees with the toolbar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev735643.app841983.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev735643.app841983.R.id.shuffle_mode_off
                        : com.mivorio.dev735643.app841983.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev735643.app841983.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = com.mivorio.dev735643.app841983.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.mivorio.dev735643.app841983.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.mivorio.dev735643.app841983.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from ensureStoragePermission and use the stored row. An empty
     * grantResults, as from a dismissed request, counts as denied. The pending request is cleared
     * after every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // Respond to storage request with permission grant
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen. If access is now granted, the stored request continues
     * to the storage permission step. If not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                // the selected item cannot be set as ringtone / notification sound
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll row. A waiting launch track plays when the service is stopped, or paused on another
     * list. For example, a service paused on this same list plays nothing, but the launch track is
     * still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, com.mivorio.dev735643.app841983.R.layout.audio_list_row_audio374188));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int savedPosition = sp.getInt("listIndex", 0); // scroll index
            if (layoutManager != null) layoutManager.scrollToPosition(savedPosition);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = ! playlist.isSameAs(audioService.getPlaylist());
                // Java precedence reads this as isStopped() || (isPaused() && differentPlaylist).
                // A stopped service always takes the track, while a paused one takes it only when
                // it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is used only once, whether or not it played.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // With no launch track, refreshPending starts track 0 under the same rule. With
                // neither, the method returns before refreshPending is cleared.
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                    playTrack(0);
                }
            } else return;

            refreshPending = false;
        }
    }

    /**
     * The first completely visible row is saved, or 0 when no row is fully visible. refreshList
     * restores that row on the next build.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int itemPosition = 0;
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != RecyclerView.NO_POSITION) itemPosition = firstVisible;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A playlist with the same storage key, owner and stored modes as the one built in onCreate
     * becomes the manager's current list, then EXPAND is sent with the resource arrays and the
     * file name. PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent actionIntent = new Intent("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio374188_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio374188/playlist_841983_735643_374188";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode(); // from saved prefs
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio374188_PlaylistManager.setCurrentPlaylist(builder.build());
        actionIntent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev735643.app841983.R.array.Audio374188_track_files);
        actionIntent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev735643.app841983.R.array.Audio374188_track_titles);
        actionIntent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev735643.app841983.R.array.Audio374188_track_descriptions);
        actionIntent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev735643.app841983.R.array.Audio374188_track_types);
        actionIntent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME",
                "Audio374188_playlist.json");
        actionIntent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);

        startRefreshAnimation();
    }

    /**
     * Without the menu item the request is only recorded, and onCreateOptionsMenu starts it once
     * the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimationPending = false;
    }

    // hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist target) {
        // Callers assign the loaded list to playlist before calling, so target and playlist are
        // the same object here. A service list with another identity keeps its own list and is not
        // replaced.
        if (audioService != null && target != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.refreshState();
                if (! serviceList.isIdentical(playlist)) {
                    if (! serviceList.isSameAs(target)) return;
                    // The service's index is kept when it still points to the service's current
                    // item. For example, index 3 holding that item puts target on row 3. Otherwise
                    // target is searched by item, then by URI, and an index not found leaves
                    // target's current row unchanged.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSameTrack(
                            serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // find the item by title or url
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = target.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = target.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (target.isValidIndex(currentIndex)) {
                        target.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so rows drawn from target show what the service is
                // doing.
                target.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart. LOADED and EXPANDED make the manager's current playlist the local
     * one, pass it to the service and refresh the UI. NOT_LOADED starts an expansion. ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean used = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // used is worked out before playlist is replaced, so it compares the service
                    // list with the old local list. It is true when the service has no list or
                    // holds the old one.
                    used = serviceList == null || serviceList.isSameAs(playlist);
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio374188_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes override whatever the loaded file holds.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (trackInfoItem != null && trackInfoTask == null) showDialog(3); // a fetch waiting for the list
                    updateIndicators();
                    // The loaded list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (used) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean used = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    used = serviceList == null || serviceList.isSameAs(playlist);
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio374188_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // No save here, since EXPAND was sent with SAVE_AFTER_EXPANDING.
                    if (trackInfoItem != null && trackInfoTask == null) showDialog(3); // a fetch waiting for the list
                    updateIndicators();
                    if (used) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status name matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The manager's shared current playlist is set to the local one before the SAVE intent is
     * sent. Results come back as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent actionIntent = new Intent("com.mivorio.dev735643.app841983.Audio374188.PlaylistManager.action.SAVE",
                null, Audio374188.this, Audio374188_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME",
                "Audio374188_playlist.json");
        Audio374188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(actionIntent);
    }

    /**
     * Only expandable playlists are reloaded. Status EXPANDED leads to another expansion, SAVED to
     * a load of a file older than a day, and any other status to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio374188_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
