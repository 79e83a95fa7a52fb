/*
 * Drives one MediaPlayer per track. prepare builds the player from an asset, a cached file or a
 * network URI; onPrepared starts it once audio focus is held; and onCompletion or onError moves on
 * or stops. Commands arrive as start intents, through the binder or from AudioFocusHelper, and
 * every state change goes through setPlaybackState, which copies the state into the playlist and
 * broadcasts it. The static services list lets onPlaylistLoaded hand newer playlist copies to
 * every running instance. The protected on* hooks carry the broadcast and notification work, so a
 * subclass can change them.
 */
package com.mivorio.dev735643.app841983;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Plays the playlist the screens hand over, one track at a time with a MediaPlayer: assets from the
 * playlist's folder, files the cache holds from there, anything else from the network. State
 * changes go out as local broadcasts, and a notification shows while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared, and Stopped is also the state before the
     * first track.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    enum AudioFocusState { FOCUSED, NO_FOCUS }

    private static final int NOTIFICATION_ID = 1;
    // Running services, used on the main thread only
    private static final ArrayList<AudioService> services = new ArrayList<>();

    /**
     * Assigned only in setPlaybackState, which also broadcasts it.
     */
    PlayerState playbackState = PlayerState.Stopped;
    /**
     * Becomes FOCUSED only after a granted request; requestAudioFocus and abandonAudioFocus check
     * it, so each call goes to the system only when the state would change.
     */
    AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    // Null while no track is loaded
    PlaybackControl playbackControl;
    /**
     * A pending autoplay plays this track index once its playlist arrives through onPlaylistLoaded
     * or onPlaylistExpanded; setAutoPlay(false) drops the request.
     */
    int startIndex;
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    /**
     * The list being played, which refreshPlaylist may replace with a newer copy.
     */
    private Playlist playlist;
    /**
     * Null for a plain URL and after stop; refreshPlaylist uses it to find the playing track in a
     * new copy.
     */
    private AudioItem currentItem;
    /**
     * For a plain URL this is the URL itself.
     */
    private String trackTitle;
    /**
     * True only when the source is a network address; every prepare resets it.
     */
    private boolean streaming;
    /**
     * Tells a later focus gain to resume playback; releasing the player and a user pause both
     * clear it.
     */
    private boolean resumeOnFocusGain;
    private MediaPlayer player;
    /**
     * Built on first use by getAudioFocusRequest.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Created on first use and kept, so each update only changes the title.
     */
    private NotificationCompat.Builder notificationBuilder;
    private LocalBroadcastManager broadcastManager;

    /**
     * What the loaded player can do: a live stream cannot seek.
     */
    static class PlaybackControl
    {
        enum Capability { SEEK_TO }

        private final MediaPlayer player;
        private final boolean seekable;

        PlaybackControl(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(Capability capability) {
            // SEEK_TO is the only capability, and a live stream reports false for it.
            return capability == Capability.SEEK_TO && seekable;
        }

        void seekTo(int millis) {
            player.seekTo(millis);
        }
    }

    /**
     * Asks for and gives up audio focus. A passing loss pauses the track and the gain that follows
     * resumes it; a lasting loss pauses it for good.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
    {
        /**
         * Looked up when the helper is built, which onCreate does once the service has a context.
         */
        private final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusForStream(int streamType) {
            // Before Android O the helper itself is the listener, so abandonFocus has to pass the
            // same object.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocusState = AudioFocusState.FOCUSED;
                // Focus is now held, so startPlayer inside resume starts the player at once.
                if (resumeOnFocusGain)
                    resume();
            } else {
                // Any loss other than AUDIOFOCUS_LOSS, such as a transient loss or one that allows
                // ducking, counts as passing.
                boolean lost = focusChange == AudioManager.AUDIOFOCUS_LOSS;
                // Read before pause, which changes the state to Paused.
                boolean wasPlaying = isPlaying();
                pause(lost);
                audioFocusState = AudioFocusState.NO_FOCUS;
                // For example, LOSS_TRANSIENT while playing sets this true, so the next GAIN
                // resumes; LOSS sets it false, and the pause(true) before it already gave up
                // focus.
                resumeOnFocusGain = wasPlaying && !lost;
            }
        }
    }

    /**
     * The playlist managers call these on their worker thread; the list is taken on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Even on the main thread the work is posted, so the loop runs after this call returns and
        // reads the services list only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : services)
                    service.refreshPlaylist(loaded);
            }
        });
    }

    /**
     * An expanded playlist is handled just like one freshly loaded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * A pending autoplay for this playlist starts now. Otherwise a new copy of the list being played
     * replaces it, kept on the track that plays.
     */
    private void refreshPlaylist(Playlist loaded) {
        if (loaded == null)
            return;
        // For example, if play asked for index 2 of playlist "x", then when "x" arrives autoPlay
        // is cleared before playTrack(2), so a second copy of "x" does not restart the track.
        if (autoPlay && loaded.id != null && loaded.id.equals(autoPlayPlaylistId)) {
            autoPlay = false;
            playlist = loaded;
            playTrack(startIndex);
        } else if (loaded.isSameAs(playlist)) {
            int index = loaded.indexOf(currentItem);
            // With -1 the copy keeps its own current index.
            if (index != -1)
                loaded.setCurrentIndex(index);
            // The copy takes the live state, since setPlaybackState writes only to the list held
            // at that moment.
            loaded.playerState = playbackState;
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper();
        // Registered so onPlaylistLoaded reaches this instance; onDestroy removes it.
        services.add(this);
        // Notification channels exist only from Android O; low importance shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Removed first, so a playlist posted later never reaches a destroyed service.
        services.remove(this);
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        // These actions come from the get*Action methods, so a subclass can answer its own
        // strings, while URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED are fixed.
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stop();
        else if (getSkipAction().equals(action))
            skip();
        else if (getRewindAction().equals(action))
            rewind();
        else if ("com.mivorio.dev735643.app841983.audio.action.URL".equals(action))
            playUrl(intent);
        else if ("com.mivorio.dev735643.app841983.audio.action.PAUSE_IF_PLAYING".equals(action))
            pauseIfPlaying();
        else if ("com.mivorio.dev735643.app841983.audio.action.PLAY_IF_PAUSED".equals(action))
            playIfPaused(intent);
        // The system does not restart the service after killing it, so a new command is needed to
        // start it again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev735643.app841983.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev735643.app841983.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev735643.app841983.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev735643.app841983.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev735643.app841983.audio.action.REWIND";
    }

    // Previous and next are rewind and skip, so a subclass's own action strings serve them too.
    public String getPrevAction() {
        return getRewindAction();
    }

    public String getNextAction() {
        return getSkipAction();
    }

    /**
     * Plays TRACK_INDEX of the held playlist, or resumes the loaded track when it is that one or no
     * index is given. An autoplay request after a download names its playlist: without that list
     * here, its load intent is fired and onPlaylistLoaded plays the track.
     */
    void play(Intent intent) {
        // -1 means no index was given.
        int index = intent.getIntExtra("com.mivorio.dev735643.app841983.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_ID");
        // Playback waits only for a playlist id that differs from the held list; a matching id
        // falls through to the branches below.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlayPlaylistId = playlistId;
            startIndex = index;
            autoPlay = true;
            PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_LOAD_INTENT");
            try {
                // Without a load intent the request waits until the playlist arrives some other
                // way, or until setAutoPlay(false) drops it.
                if (loadIntent != null)
                    loadIntent.send();
            } catch (PendingIntent.CanceledException ignored) {
            }
        } else if (player != null && (index == -1 || playlist == null || AudioItem.areSameTrack(currentItem, playlist.getItem(index)))) {
            // A paused or finished track starts again; one preparing or playing goes on.
            if (playbackState != PlayerState.Preparing && !player.isPlaying())
                resume();
        } else if (playlist != null)
            playTrack(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
    }

    // The URL is the intent's data.
    void playUrl(Intent intent) {
        // With no item, onPlaybackCompleted finds currentItem null and stops rather than
        // advancing.
        if (intent.getDataString() != null)
            prepare(null, intent.getDataString());
    }

    void playIfPaused(Intent intent) {
        // Acts only when paused, so a stopped, preparing or playing service ignores the request.
        if (isPaused())
            play(intent);
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(true);
    }

    /**
     * A pause the user asks for also gives up audio focus; one for a passing focus loss keeps it.
     */
    void pause(boolean abandonFocus) {
        // In any state other than Playing this changes nothing but focus.
        if (playbackState == PlayerState.Playing) {
            // The state can be Playing while the player waits for focus and has not started, so
            // the player itself is checked.
            if (player.isPlaying())
                player.pause();
            setPlaybackState(PlayerState.Paused);
            onPlaybackPaused();
        }
        if (abandonFocus) {
            resumeOnFocusGain = false;
            abandonAudioFocus();
        }
    }

    void skip() {
        // advance decides whether there is another track, and when it returns false playback goes
        // on unchanged.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            playTrack(playlist.getCurrentIndex());
    }

    void rewind() {
        if (playlist != null) {
            // Unlike skip, this always plays the resulting index, even when previous left it
            // unchanged.
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    void stop() {
        // Releasing first means no callback from the old player arrives after the state becomes
        // Stopped.
        releasePlayer();
        currentItem = null;
        trackTitle = null;
        abandonAudioFocus();
        // true removes the notification as well.
        stopForeground(true);
        setPlaybackState(PlayerState.Stopped);
        // Called last, after the Stopped broadcast has gone out.
        onPlaybackReleased();
    }

    void seekTo(int millis) {
        // Only a prepared track with a source that is not live can seek; otherwise the call is
        // ignored and nothing is broadcast.
        if (hasTrack() && playbackControl.supports(PlaybackControl.Capability.SEEK_TO)) {
            playbackControl.seekTo(millis);
            broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED")
                    .putExtra("com.mivorio.dev735643.app841983.extra.SEEK_POSITION", millis));
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // A null item leaves the index and the player as they were.
        if (item != null) {
            // Set before prepare, so receivers of TRACK_CHANGED read the new current index.
            playlist.setCurrentIndex(index);
            prepare(item, null);
        }
    }

    /**
     * Loads the item, or with no item the url, into a new player; onPrepared starts it.
     */
    private void prepare(AudioItem item, String url) {
        // Also clears resumeOnFocusGain and playbackControl.
        releasePlayer();
        currentItem = item;
        trackTitle = item != null ? item.title : url;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String uri = item != null ? item.uri : url;
            // The name the cache map is registered under; without a registered map every non-asset
            // plays from its URI.
            AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
            streaming = false;
            if (item != null && item.isAsset()) {
                // Assets live under the playlist's folder, e.g. folder "songs" and uri "a.mp3"
                // open songs/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has already taken the descriptor's range, so it is closed right
                // away.
                fd.close();
            } else if (cache != null && cache.isDownloaded(uri)) {
                player.setDataSource(cache.getCachePath(uri));
            } else {
                streaming = true;
                player.setDataSource(uri);
            }
            // A URL with no item always counts as seekable, and an item is seekable unless its
            // stream type is live.
            playbackControl = new PlaybackControl(player, item == null || !item.streamType.isLive());
            onSourceSet(uri);
            setPlaybackState(PlayerState.Preparing);
            // Returns at once; onPrepared or onError follows later on the looper of the thread
            // that made the player.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure here, from a missing asset to a bad URI, goes through fail and so ends
            // in stop and an ERROR broadcast.
            fail(e.toString());
        }
    }

    private void releasePlayer() {
        // Cleared even when there is no player, so a focus gain after a release cannot resume
        // anything.
        resumeOnFocusGain = false;
        if (player != null) {
            player.release();
            player = null;
            playbackControl = null;
        }
    }

    private void resume() {
        // The state becomes Playing before start, so a focus gain that comes while waiting finds
        // it Playing.
        setPlaybackState(PlayerState.Playing);
        startPlayer();
        onPlaybackResumed();
    }

    // The player starts once audio focus is held; without it, it starts when focus is gained.
    void startPlayer() {
        requestAudioFocus();
        // For example, granted focus gives false and the player starts now; refused focus gives
        // true, and a later GAIN starts it through resume.
        resumeOnFocusGain = audioFocusState != AudioFocusState.FOCUSED;
        if (!resumeOnFocusGain)
            player.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Title and duration are broadcast before the state, so screens have the text by the time
        // they see Playing.
        onTrackUpdate(getTrackTitle(), mp.getDuration());
        setPlaybackState(PlayerState.Playing);
        // startForeground here keeps the service running in the foreground while the track plays.
        updateNotification(getTrackTitle());
        startPlayer();
    }

    // A track that onPlaybackCompleted neither replaced nor stopped ends as STOP ends it.
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        if (player == mp)
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra); //NON-NLS
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    // Stopped first, so the screens show the message in place of the blanked title.
    private void fail(String message) {
        stop();
        broadcastManager.sendBroadcast(newBroadcast("ERROR")
                .putExtra("com.mivorio.dev735643.app841983.extra.ERROR_MESSAGE", message));
    }

    /**
     * The playlist's repeat mode decides: OFF stops after the last track, ONE_TRACK plays it again
     * and ALL_TRACKS wraps to the first.
     */
    protected void onPlaybackCompleted() {
        if (playlist != null && currentItem != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    protected void onSourceSet(String source) {
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
    }

    protected void onTrackUpdate(String title, long duration) {
        // The duration is not sent, but an override can use it.
        broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.dev735643.app841983.extra.NOW_PLAYING_TEXT", title));
    }

    protected void onPlaybackResumed() {
        updateNotification(getTrackTitle());
    }

    // The notification stays, but may be swiped away and the service may be stopped in the background.
    protected void onPlaybackPaused() {
        stopForeground(false);
    }

    // Nothing plays any more, so a started service ends; bound clients keep it until they unbind.
    protected void onPlaybackReleased() {
        stopSelf();
    }

    void setPlaybackState(PlayerState state) {
        playbackState = state;
        // The playlist keeps its own copy of the state, which refreshPlaylist carries over to a
        // newer copy.
        if (playlist != null)
            playlist.playerState = state;
        broadcastManager.sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra("com.mivorio.dev735643.app841983.extra.STATE", state.name())
                .putExtra("com.mivorio.dev735643.app841983.extra.PLAYER_TYPE", getPlaybackMode()));
    }

    private Intent newBroadcast(String name) {
        // For example, "ERROR" gives the action com.mivorio.dev735643.app841983.broadcast.ERROR in
        // the default category.
        return new Intent("com.mivorio.dev735643.app841983.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    void updateNotification(String text) {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_player")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false);
        // Every update reuses the one builder with a new title, and setOnlyAlertOnce keeps the
        // updates silent.
        startForeground(NOTIFICATION_ID, notificationBuilder.setContentTitle(text).build());
    }

    // The player type sent with STATE_CHANGED
    int getPlaybackMode() {
        return 0;
    }

    // The ordinal of the repeat mode in force
    int getRepeatMode() {
        return playlist != null ? playlist.repeatMode.ordinal() : 0;
    }

    Playlist.RepeatMode getDefaultRepeatMode() {
        // Turns the ordinal back into a constant, so with no playlist this is the first
        // RepeatMode.
        return Playlist.RepeatMode.values()[getRepeatMode()];
    }

    Playlist.ShuffleMode getDefaultShuffleMode() {
        // SEQUENTIAL while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while no playlist is held.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    AudioAttributes buildAudioAttributes() {
        // Media usage and music content, passed with the focus request on Android O and later.
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    // Built once, so abandoning focus passes the request that gained it.
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null)
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(buildAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Asks only when focus is not held: Android O and later use the AudioFocusRequest and
        // older releases the stream form. A refused request leaves NO_FOCUS.
        if (audioFocusState != AudioFocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                        : audioFocusHelper.requestFocusForStream(AudioManager.STREAM_MUSIC)))
            audioFocusState = AudioFocusState.FOCUSED;
    }

    void abandonAudioFocus() {
        // Gives up focus only when it is held, with the same API choice as requestAudioFocus.
        if (audioFocusState == AudioFocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocusRequest(getAudioFocusRequest())
                        : audioFocusHelper.abandonFocus()))
            audioFocusState = AudioFocusState.NO_FOCUS;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Replaces the list without touching the player or the current track.
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        // false drops a pending autoplay; true on its own starts nothing until play has stored a
        // playlist id and that playlist arrives.
        this.autoPlay = autoPlay;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlayerState getPlayerState() {
        return playbackState;
    }

    String getTrackTitle() {
        // Falls back to the no_track string when nothing is loaded.
        return trackTitle != null ? trackTitle : getString(R.string.no_track);
    }

    // A track is loaded and prepared, so duration and position are valid.
    boolean hasTrack() {
        return playbackState == PlayerState.Playing || playbackState == PlayerState.Paused;
    }

    int getDuration() {
        // -1 unless a prepared track is loaded, e.g. while Preparing or Stopped.
        return hasTrack() ? player.getDuration() : -1;
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return playbackState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlayerState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlayerState.Stopped;
    }

    // The track plays from the network, not from an asset or a cached file.
    boolean isStreaming() {
        return player != null && streaming;
    }
}
