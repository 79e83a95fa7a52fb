/*
 * Drives a single audio playlist screen: it shows the tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and turns taps, menu choices
 * and context-menu choices into intents for those services. Playback state, position and
 * now-playing text come back as local broadcasts, which AudioServiceReceiver applies to the seek
 * bar, time labels, title and play/pause buttons. The playlist is either built from resource
 * arrays or loaded, expanded and saved by Audio373622_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver uses to replace the playlist field and hand it to the service. Binding
 * and receiver registration happen in onStart and are undone in onStop, so the service fields can
 * be null at many points and most uses check them first. A ringtone flow chains a write-settings
 * screen, a storage permission and SetRingtoneService, and a track-info flow chains a progress
 * dialog, a background metadata task and an info dialog.
 */
package com.mivorio.dev735643.app841983;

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

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio list. It acts as the click listener for the transport buttons and as the
 * adapter's context-menu and long-click listener, so list rows report their position back here,
 * and that position is used as the context menu item id.
 */
public class Audio373622
  extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.OnItemLongClickListener
{
  private static boolean enabledByDefault = true;
  /**
   * Static, so one helper is shared by every instance of this activity; isInterstitialEnabled
   * queries it with the key "none".
   */
  private static MivorioActivity.InterstitialHelper interstitialHelper = new MivorioActivity.InterstitialHelper();
  /**
   * Resource id of the app name, looked up once in onCreate while it is still -1. The share
   * actions use its label as fallback text when no track text can be built.
   */
  int appNameId = -1;
  /**
   * Holds request code 1, 2 or 3 (ringtone, notification, alarm) across the settings screen and
   * the permission dialogs. -1 means no request is in progress, and every path that ends the flow
   * resets it together with pendingPosition.
   */
  private int pendingPermissionRequest = -1;
  /**
   * List position that the pending ringtone request applies to, paired with
   * pendingPermissionRequest. onActivityResult continues the flow only when both are not -1.
   */
  private int pendingPosition = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private StreamType streamType = StreamType.STREAM;
  /**
   * One Toast is kept and its text replaced, so rapid shuffle or repeat taps update a single
   * message instead of queuing new ones.
   */
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Background of the inflated music controls. It is only changed when onThemeColorsChanged
   * receives a key color other than -1.
   */
  private int musicControlsColor;
  /**
   * Mirrors the text last given to setTrackTitle, even when the title view is missing. It is saved
   * in instance state and compared against the no_track string to decide whether a title may be
   * overwritten or cleared.
   */
  private String statusText;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called and cleared only in onStop, so onStop unbinds even when
   * the connection never completed, and onStart does not bind twice.
   */
  private boolean bindingStarted = false;
  /**
   * The three receivers are non-null only while registered; onStop unregisters and nulls them so
   * the next onStart registers fresh ones.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root of the info dialog layout, inflated in onCreateDialog(2). onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog. It is saved across recreation and applied by a posted
   * scrollTo once the description is shown.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. When this is non-null while trackInfoTask is null, a lookup
   * is waiting for the playlist, and the playlist receiver restarts it with showDialog(3). It is
   * saved as a Parcelable so a recreated activity resumes the lookup.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it and
   * null it.
   */
  MetadataTask trackInfoTask;
  // Stream address whose metadata page could not be parsed
  volatile String lastBadUrl;
  /**
   * When true, refreshList and the service connection play position 0 once and then clear it.
   */
  private boolean autoPlayPending;
  /**
   * Track index requested by the launching intent's "AutoPlayTrack" extra, -1 for none. It is
   * consumed once, by whichever runs first with both a playlist and a bound service: refreshList
   * or onServiceConnected.
   */
  private int autoPlayTrack = -1;
  private CacheListener cacheObserver;
  /**
   * True while the info dialog is up. It is saved and restored so a recreated activity reloads the
   * playlist with a max age of 0, and the OK button or a cancel clears it.
   */
  boolean showingTrackInfo;
  /**
   * These flags decide which context menu entries are added and honoured, and whether share
   * appears as a toolbar action or is removed from the menu.
   */
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = true;
  private boolean showShareAction = true;
  /**
   * The visibility the blinker applies on its next tick, flipped after every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the main thread with the activity, so runnables posted here touch views on the UI
   * thread.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation captured in onCreate from the default display.
   */
  private int displayRotation = -1;
  
  /**
   * Builds the share text for one item and always returns the listening_to format with that text.
   * A null item formats an empty string; an item without a title formats its address, or an empty
   * string if that is empty too.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String title = "";
    if (item != null)
    {
      title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Artist, album and year are added in that order inside brackets, joined by ", ", and each
        // is skipped when empty. For example, title "Song", artist "A", no album and year "1999"
        // give "Song (A, 1999)"; only album "B" gives "Song (B)".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String text = title + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else
          {
            if (hasAlbum)
            {
              text = text + album;
              if (hasYear) {
                text = text + ", " + year;
              }
            }
            else if (hasYear)
            {
              text = text + year;
            }
          }
          title = text + ")";
        }
        // When the item asks for its address to be shown, it follows the title after a single
        // space, or stands alone if the title ended up empty.
        if (item.showsUri()) {
          title = (title.length() > 0 ? title + " " : title) + item.uri;
        }
      }
      else
      {
        title = "";
        String address = item.uri;
        if ((address != null) && (address.length() > 0)) {
          title = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, title);
  }
  
  /**
   * Asks the playlist manager service to read the saved playlist file. The result comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
   * maxAgeMillis is passed through unchanged as the MAX_AGE_MILLISECS extra.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.action.LOAD", null, this, Audio373622_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME", "Audio373622_playlist.json");
    intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the trackInfo* fields from a stream metadata result and swaps the progress dialog for
   * the info dialog. The work is posted to handler, which was created with the activity on the
   * main thread, so the dialog calls run there whatever thread calls this. A null result or
   * TrackMetadata.empty(), compared by reference, gives a title-only view with no station block.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata result)
  {
    // Both are cleared before the dialog swap, so a late progress-dialog cancel finds no task, and
    // a later playlist broadcast does not start the same lookup again.
    this.trackInfoTask = null;
    this.gettingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          // The progress dialog is removed rather than only dismissed, so it is not restored by
          // the activity's managed-dialog state.
          Audio373622.this.removeDialog(3);
          String shoutcast = "";
          if (result != null)
          {
            if (result != TrackMetadata.empty())
            {
              // The station name goes under the track title after two line breaks; the listener,
              // peak, maximum and bitrate lines are joined with the same separator to fill the
              // station block.
              String eol = System.getProperty("line.separator");
              if (result.getStreamName().length() > 0) {
                Audio373622.this.trackInfoTitle = (item.title + eol + eol + result.getStreamName());
              } else {
                Audio373622.this.trackInfoTitle = item.title;
              }
              shoutcast = Audio373622.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + Audio373622.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol + Audio373622.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + eol + Audio373622.this.getString(R.string.metadata_max_listeners, result.maxListeners) + eol + Audio373622.this.getString(R.string.metadata_bitrate, result.bitrate);
            }
            else
            {
              Audio373622.this.trackInfoTitle = item.title;
            }
          }
          else {
            Audio373622.this.trackInfoTitle = item.title;
          }
          Audio373622.this.trackInfoShoutcast = shoutcast;
          // Streams carry no tag data, so these are blanked to make onPrepareDialog hide the
          // artist, album and year sections.
          Audio373622.this.trackInfoArtist = "";
          Audio373622.this.trackInfoAlbum = "";
          Audio373622.this.trackInfoYear = "";
          Audio373622.this.trackInfoDescription = item.description;
          Audio373622.this.trackInfoScrollY = 0;
          Audio373622.this.showingTrackInfo = true;
          // onPrepareDialog(2) copies the trackInfo fields into the inflated view each time this
          // runs.
          Audio373622.this.showDialog(2);
          Audio373622.this.differsFromLastBad(item.uri);
        }
      });
    }
  }
  
  /**
   * Shuffle on tints the icon with the primary color, and any other mode tints it with the
   * secondary color and resets the plain shuffle icon.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color = this.secondaryColor;
      switch (mode)
      {
      case SHUFFLE: 
        color = this.primaryColor;
        break;
      case SEQUENTIAL: 
      default: 
        color = this.secondaryColor;
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to both the local playlist and the service's playlist, then redraws the
   * list, retints the indicator, persists the mode under PLAYLIST_MODE and shows the message if
   * one is given. Menu callers pass null, so only the indicator button shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service list is reshuffled only when there is no local list, or when its order
        // differs from the local list that was just shuffled.
        if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    if (this.recyclerView.getAdapter() != null) {
      this.recyclerView.getAdapter().notifyDataSetChanged();
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode right after sees the new value.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * ONE_TRACK and ALL_TRACKS use the primary color with their own icons; OFF and unknown modes
   * fall back to the secondary color and the plain repeat icon. The final filter call decides the
   * tint that stays.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView button = findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      int color = this.secondaryColor;
      switch (mode)
      {
      case ONE_TRACK: 
        color = this.primaryColor;
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        break;
      case ALL_TRACKS: 
        color = this.primaryColor;
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        break;
      case OFF: 
      default: 
        color = this.secondaryColor;
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Sets the repeat mode on the service first, then on the local playlist, updates the indicator
   * and persists the mode under REPEAT_MODE, which getRepeatMode reads back. The toast is shown
   * only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * One listener serves both buttons and tells them apart by the which value; a back press or an
   * outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * The play state counts only when the service is playing this activity's own list, so another
   * list playing still shows the play button. The two buttons are looked up lazily and shown
   * exclusively: exactly one is visible when both exist.
   */
  private void updatePlayPauseButtons(boolean playbackActive)
  {
    boolean playing = (playbackActive) && (isPlayingQueue());
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * False when the cache service is not bound or the name is null or empty; otherwise it asks the
   * service for the file's path and checks that the file exists.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getCachePath(fileName)).exists());
  }
  
  /**
   * A null address never qualifies. A live-stream lookup is skipped, with an empty result shown,
   * when the address equals the last one whose metadata failed.
   */
  private boolean differsFromLastBad(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadUrl));
  }
  
  /**
   * Second step of the ringtone flow. Request codes map to ringtone types 1 → 1, 2 → 2 and 3 → 4,
   * the only values getRingtoneTypeName accepts. The position argument is passed on as
   * setAsRingtone's position.
   */
  private void checkStoragePermission(final int requestCode, int position)
  {
    // Stored before any dialog, so both the rationale button and onRequestPermissionsResult can
    // read the request and position after this method returns.
    this.pendingPermissionRequest = requestCode;
    this.pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // After an earlier denial a confirm dialog explains first. Only its positive button asks the
      // system, using the stored request code. The negative button or a cancel clears the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio373622.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio373622.this.pendingPermissionRequest);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
              Audio373622.this.pendingPermissionRequest = -1;
              Audio373622.this.pendingPosition = -1;
              break;
            default: 
              Audio373622.this.pendingPermissionRequest = -1;
              Audio373622.this.pendingPosition = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Audio373622.this.pendingPermissionRequest = -1;
            Audio373622.this.pendingPosition = -1;
          }
        });
      } else {
        // With no rationale needed the system dialog opens at once, and its outcome arrives in
        // onRequestPermissionsResult under the same request code.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    } else
    {
      // The permission is already held, so the ringtone is set right away and the pending state is
      // cleared here instead of in a callback.
      switch (requestCode)
      {
      case 1: 
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
      }
      this.pendingPermissionRequest = -1;
      this.pendingPosition = -1;
    }
  }
  
  /**
   * Hands a freshly loaded playlist to the service without losing its place. When the service has
   * no list, the new list is given directly. When the service's list is neither the old local list
   * nor the same as the new list, the service keeps its own and nothing changes. Otherwise the
   * playing index and player state are carried over before the handover.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist previousPlaylist = this.audioService.getPlaylist();
      if (previousPlaylist != null)
      {
        Playlist.refreshState();
        // When the service is already using the very same object as the old local list, no index
        // repair is needed and only the player state is copied.
        if (!previousPlaylist.isIdentical(this.playlist))
        {
          if (!previousPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's stored index is trusted only while it still points at the item the
          // service is playing. Otherwise the playing item is looked up in the new list, first
          // with indexOf and then by URI as a looser match. For example, a service at index 3
          // whose playing item now sits at index 5 of the new list gives index 5.
          int queueIndex = previousPlaylist.getCurrentIndex();
          if ((queueIndex == -1) || (!AudioItem.areSameTrack(previousPlaylist.getItem(queueIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentTrack = this.audioService.getCurrentItem();
            if (currentTrack != null)
            {
              queueIndex = newPlaylist.indexOf(currentTrack);
              if (queueIndex == -1) {
                queueIndex = newPlaylist.indexOfUri(currentTrack.uri);
              }
            }
            else
            {
              queueIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(queueIndex)) {
            newPlaylist.setCurrentIndex(queueIndex);
          }
        }
        // The new list takes the service's player state, so the list rows show whether the track
        // is playing or paused.
        newPlaylist.playerState = this.audioService.getPlayerState();
      }
      this.audioService.setPlaylist(newPlaylist);
      // startIndex is reset to 0 on every playlist handover in this class.
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * Empty or null messages are ignored. The toast is created once with an empty text and reused
   * afterwards.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * On Android M and later, the ringtone flow first needs permission to change system settings,
   * which only the system settings screen can grant. The positive button opens that screen for
   * this package with request code 50, and onActivityResult then continues with
   * checkStoragePermission if the permission was granted. The pending fields stay set while the
   * screen is open.
   */
  private void requestWriteSettingsPermission(final int requestCode, int position)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio373622.this.pendingPermissionRequest = -1;
          Audio373622.this.pendingPosition = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI makes the settings screen open on this app's own entry.
          intent.setData(Uri.parse("package:com.mivorio.dev735643.app841983"));
          Audio373622.this.startActivityForResult(intent, 50);
          break;
        default: 
          Audio373622.this.pendingPermissionRequest = -1;
          Audio373622.this.pendingPosition = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        Audio373622.this.pendingPermissionRequest = -1;
        Audio373622.this.pendingPosition = -1;
      }
    });
  }
  
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  /**
   * Computes the primary and secondary colors and paints the transport controls, title and time
   * labels. An accent of -1 means the primary color is the contrast color of the toolbar theme;
   * when that theme attribute resolves to 0, the previous primary color is kept. The secondary
   * color, used for the shuffle and repeat indicators, starts equal to the primary color and is
   * replaced by a muted contrast when the toolbar theme exists.
   */
  private void applyThemeColors(int accentColor)
  {
    if (accentColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.primaryColor = ThemeUtils.contrastColor(ThemeUtils.resolveThemeColor(this, toolbarTheme));
      }
    }
    else
    {
      this.primaryColor = accentColor;
    }
    this.secondaryColor = this.primaryColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.secondaryColor = ThemeUtils.mutedContrastColor(ThemeUtils.resolveThemeColor(this, toolbarTheme), this.primaryColor);
    }
    ImageView button = findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(this.primaryColor);
    }
    text = findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(this.primaryColor);
    }
    button = findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    text = findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(this.primaryColor);
    }
  }
  
  /**
   * Checks run in this order, and each failure shows a long toast: storage not mounted, no
   * playlist, no item at the position, a live stream, or a ringtone on a device without telephony.
   * When all pass, SetRingtoneService gets the item, the playlist folder and the type, and its
   * outcome comes back as a RINGTONE_SET or ERROR broadcast.
   */
  private void setAsRingtone(int position, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if (!"mounted".equals(state))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    else
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        if (item != null)
        {
          if (item.streamType.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev735643.app841983.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev735643.app841983.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev735643.app841983.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }
  
  /**
   * statusText is updated even when the title view cannot be found, so saved state and later
   * no_track comparisons see the latest text.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * A key color of -1 leaves the control bar background unchanged, while the accent color is
   * always passed on, where -1 means deriving it from the theme.
   */
  @Override
  protected final void onThemeColorsChanged(int keyColor, int accentColor)
  {
    if (keyColor != -1)
    {
      this.musicControlsColor = keyColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.musicControlsColor);
      }
    }
    applyThemeColors(accentColor);
  }
  
  /**
   * Selects a position locally and, when the adapter has an item there and the service is known,
   * makes this list the service's queue and starts playback of that index through a PLAY intent.
   * Without a service, only the local current index changes. Starting the service as well as
   * binding keeps it running after this activity unbinds.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem current = adapter != null ? adapter.getItem(position) : null;
    if (current != null) {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev735643.app841983.extra.TRACK_INDEX", position);
        startService(intent);
        // Nulling the title view makes refreshPlayerState look it up again and copy the service's
        // track title into it.
        this.titleView = null;
        // The service object can outlive a lost connection, so the intent is bound again if
        // serviceBound is false; otherwise the controls are refreshed now.
        if (!this.serviceBound)
        {
          this.bindingStarted = true;
          bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlayerState();
        }
      }
    }
  }
  
  /**
   * Maps the three RingtoneManager types to their display names; any other type throws
   * IllegalArgumentException, so callers must pass only those three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId = 0;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      resId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }
  
  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }
  
  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio373622_activity_title);
  }
  
  /**
   * The decision is delegated to the shared static helper.
   */
  @Override
  protected final boolean isInterstitialEnabled()
  {
    return interstitialHelper.isEnabled(this, "none");
  }
  
  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdBanner.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Returns "audio_event", the lowercased activity type followed by "_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Restores saved state before choosing how to get the playlist, because the restored info-dialog
   * flag changes the max age used for loading. When the manager is already loading, the activity
   * only waits for its broadcast; an expandable list is loaded from the saved file; otherwise the
   * list is built straight from resource arrays and shown.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    initToolbar(R.string.Audio373622_activity_title);
    // The controls are inflated from a ViewStub. With View.NO_ID the inflated root keeps the id
    // from its own layout.
    ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflatedMusicControls = musicControlsStub.inflate();
      if (inflatedMusicControls == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    // Later code calls getAdapter on this without a null check, so audio_main must contain this
    // RecyclerView.
    this.recyclerView = findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = AppNames.getNameId(this);
    }
    boolean trackInfoPending = false;
    if (savedInstanceState != null)
    {
      // trackInfoPending becomes true when the dialog was open or a lookup was in flight; either
      // one forces a fresh playlist load below.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.gettingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // Restoring the status text puts it back into the title view before any service state
        // arrives.
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 means no automatic playback was requested.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    if (!Audio373622_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio373622_track_types, R.array.Audio373622_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // A max age of 0 ms is passed while track info is being restored; otherwise the age is
        // 86400000 ms, which is 24 hours.
        loadPlaylist((this.showingTrackInfo) || (trackInfoPending) ? 0L : 86400000L);
      }
      else
      {
        // The non-expandable path builds the list from the files, titles, descriptions and types
        // arrays, with the saved shuffle and repeat modes and this class as owner, and shows it at
        // once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = ("Audio373622/playlist_841983_735643_373622");
        builder = builder.fromResources(this, R.array.Audio373622_track_files, R.array.Audio373622_track_titles, R.array.Audio373622_track_descriptions, R.array.Audio373622_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        this.playlist = builder.build();
        refreshList();
      }
    }
    else
    {
      // During a load started by an earlier instance, the flags are recomputed only on a fresh
      // start; after recreation the saved values stay.
      if (savedInstanceState == null) {
        needRefreshAction = (playlistExpandable = Playlist.needsExpansion(this, R.array.Audio373622_track_types, R.array.Audio373622_track_files));
      }
      if (Audio373622_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // "window" is the value of Context.WINDOW_SERVICE.
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColors derive the primary color from the toolbar theme.
    applyThemeColors(-1);
  }
  
  /**
   * Binds the player and cache services and registers the three local receivers, each guarded so a
   * repeated onStart does not double them. LocalBroadcastManager only carries broadcasts sent
   * inside this process. The final refresh draws the controls with whatever service is known so
   * far, which resets them when none is.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getStreamType(this);
    // bindingStarted is set before bindService so a second onStart before onServiceConnected does
    // not bind twice.
    if ((!this.serviceBound) && (!this.bindingStarted))
    {
      this.bindingStarted = true;
      Intent intent = new Intent("com.mivorio.dev735643.app841983.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      // cacheBound records what bindService returned, so a failed bind is retried on the next
      // onStart and onStop only unbinds a successful bind.
      this.cacheBound = bindService(new Intent("com.mivorio.dev735643.app841983.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev735643.app841983.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev735643.app841983.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev735643.app841983.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev735643.app841983.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev735643.app841983.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev735643.app841983.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev735643.app841983.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
      }
    }
    refreshPlayerState();
  }
  
  /**
   * Coming back from the stopped state, an expandable list follows the manager's last status:
   * EXPANDED re-expands it, and SAVED reloads the saved file with a 24-hour max age. Any other
   * status changes nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdBanner.refresh();
      PlaylistStatus status = Audio373622_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  /**
   * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. The
   * permission is checked again instead of trusting resultCode; if it is granted, the storage step
   * follows, and if not, the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionRequest != -1) && (this.pendingPosition != -1)) {
          checkStoragePermission(this.pendingPermissionRequest, this.pendingPosition);
        }
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  /**
   * Saves the scroll position and the playback fields each time the activity pauses, so
   * refreshList can restore the scroll position later.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.retainingInstance = false;
  }
  
  /**
   * Saves an expandable playlist unless the manager is still loading or saving it, then cancels
   * the cache sync, unbinds both services, unregisters the receivers and drops cached views. The
   * cached views and flags are reset so onStart can repeat the whole setup.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio373622_PlaylistManager.isLoading(this) && !Audio373622_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // bindService was called whenever either flag is set, so the connection is released even when
    // onServiceConnected has not run yet.
    if (this.serviceBound || this.bindingStarted)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindingStarted = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The next refresh looks these views up again.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onDestroy()
  {
    // Cancelling here stops a metadata task from calling back into a destroyed activity.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.gettingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * The flag is set here when the instance is kept across a configuration change, and onPause sets
   * it back to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
   * while it is shown; otherwise the stored field value is written unchanged by the calls below.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
    }
    // The last failed stream address is stored under "LastBad7Html".
    outState.putString("LastBad7Html", this.lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * The share entry either becomes a toolbar action with the share icon or is removed. The refresh
   * entry is kept only for expandable lists, and a refresh animation requested before the menu
   * existed starts now that the item can be found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateCommonOptionsMenu(inflater, menu);
  }
  
  /**
   * Repeat entries take effect only when a playlist exists. Stop sends the service's stop action,
   * and refresh saves scroll state and re-expands the list. Items left unconsumed, including the
   * shuffle entries, are also passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = false;
    switch (item.getItemId())
    {
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        consumed = true;
      }
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        consumed = true;
      }
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      consumed = true;
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      consumed = true;
      break;
    case R.id.refresh: 
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getString(R.string.Audio373622_activity_title);
      consumed = true;
      break;
    // The share text is chosen in order: the service's current title and, if requested, its
    // address; else the local current item; else the app name. A title equal to the no_track
    // string is not used.
    case R.id.share: 
    {
      String nowPlayingText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getTrackTitle();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          nowPlayingText = getString(R.string.listening_to, title);
        }
        AudioItem track = this.audioService.getCurrentItem();
        if ((track != null) && (track.showsUri()))
        {
          if (nowPlayingText.length() > 0) {
            nowPlayingText = nowPlayingText + " ";
          }
          nowPlayingText = nowPlayingText + track.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      if (nowPlayingText.length() == 0) {
        nowPlayingText = getString(R.string.listening_to, AppNames.getLabel(this, this.appNameId));
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
      startActivity(intent);
      consumed = true;
      break;
    }
    }
    if (!consumed) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  /**
   * Transport buttons and indicators. Play hands this list to the service and starts it at the
   * local current index, or 0 with no list. Prev and next go to the service only while it plays
   * this list; otherwise they move the local selection and redraw the rows without starting
   * playback.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null) {
      switch (v.getId())
      {
      case R.id.play: 
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev735643.app841983.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio373622_activity_title);
        }
        break;
      case R.id.pause: 
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop: 
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev: 
        // isPlayingQueue also proves that audioService is non-null, so the service is used here
        // without a separate check.
        if (isPlayingQueue())
        {
          Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next: 
        if (isPlayingQueue())
        {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle: 
        // The toggle reads the persisted mode, not the playlist field, so it matches what the menu
        // check marks show.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat: 
        // Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
        // shows its own toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
        break;
      }
    }
  }
  
  /**
   * The context menu item id carries the list position and the group id selects the action. An id
   * of -1 and unknown groups go to the superclass. Ringtone groups 1 to 3 go through the
   * write-settings step first when that permission is missing, and each group is ignored when its
   * show flag is off.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int pos = item.getItemId();
    if (pos != -1) {
      switch (item.getGroupId())
      {
      case 1: 
        if (this.showRingtoneItem) {
          if (canWriteSettings()) {
            checkStoragePermission(1, pos);
          } else {
            requestWriteSettingsPermission(1, pos);
          }
        }
        break;
      case 2: 
        if (this.showNotificationItem) {
          if (canWriteSettings()) {
            checkStoragePermission(2, pos);
          } else {
            requestWriteSettingsPermission(2, pos);
          }
        }
        break;
      case 3: 
        if (this.showAlarmItem) {
          if (canWriteSettings()) {
            checkStoragePermission(3, pos);
          } else {
            requestWriteSettingsPermission(3, pos);
          }
        }
        break;
      case 4: 
        if (this.showShareItem)
        {
          Intent intent = null;
          if (this.playlist != null)
          {
            AudioItem track = this.playlist.getItem(pos);
            if (track != null)
            {
              String nowPlayingText = buildNowPlayingText(track);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppNames.getLabel(this, this.appNameId));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Group 6 only records the item and shows the progress dialog; the lookup itself is started
      // in onPrepareDialog(3).
      case 6: 
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(pos);
          if (track != null)
          {
            track.streamType.isLive();
            this.gettingTrackInfoItem = track;
            showDialog(3);
          }
        }
        break;
      // Pause (16) and stop (17) act only when the service's queue is this list and the position
      // is its current item; other positions are ignored.
      case 16: 
        boolean consumed = false;
        if ((this.audioService != null) && (this.playlist != null))
        {
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(pos))) {
            consumed = true;
          }
          if (consumed)
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17: 
        consumed = false;
        if ((this.audioService != null) && (this.playlist != null))
        {
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(pos))) {
            consumed = true;
          }
          if (consumed)
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Rewind seeks the service to 0 when the position is the current one; in every case with a
      // cache service it also resets the stored playback position for that address to 0. The rows
      // are redrawn only if something was reset.
      case 18: 
        consumed = false;
        if ((this.audioService != null) && (this.playlist != null))
        {
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(pos)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setPlaybackPosition(this.playlist.getUri(pos), 0);
            }
            consumed = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setPlaybackPosition(this.playlist.getUri(pos), 0);
            consumed = true;
          }
          if (consumed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Downloads a playable, non-live track together with a PendingIntent for a PLAY action at
      // this position, which carries the playlist id, the manager prefix, the title and a pending
      // load intent for the saved playlist file. Each PendingIntent gets a fresh request code from
      // IdGenerator, so PendingIntents from different requests are kept apart. Without a bound
      // cache service, the same data goes out as a DOWNLOAD intent.
      case 11: 
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(pos);
          if ((track != null) && (track.isPlayable()) && (!track.streamType.isLive()))
          {
            int requestCode = IdGenerator.next();
            Playlist playlist = this.playlist;
            String currentTrackTitle = track.title;
            Intent autoplayIntent = new Intent("com.mivorio.dev735643.app841983.audio.action.PLAY", null, this, AudioService.class);
            autoplayIntent.putExtra("com.mivorio.dev735643.app841983.extra.TRACK_INDEX", pos);
            autoplayIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              autoplayIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_ID", playlist.id);
            }
            autoplayIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_MANAGER_PREFIX", Audio373622_PlaylistManager.getActionPrefix());
            if ((currentTrackTitle != null) && (!currentTrackTitle.isEmpty())) {
              autoplayIntent.putExtra("com.mivorio.dev735643.app841983.extra.TITLE", currentTrackTitle);
            }
            Intent loadIntent = Audio373622_PlaylistManager.createLoadIntent(this, "Audio373622_playlist.json");
            autoplayIntent.putExtra("com.mivorio.dev735643.app841983.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
            if (autoplayPendingIntent != null)
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.startDownload(track.uri, false, true, autoplayPendingIntent);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev735643.app841983.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                startService(intent);
              }
              getEventName();
              getString(R.string.Audio373622_activity_title);
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 14: 
      case 15: 
        playTrack(pos);
        getEventName();
        getString(R.string.Audio373622_activity_title);
        break;
      // A plain download without autoplay. It goes through the bound cache service when there is
      // one; otherwise a DOWNLOAD intent starts the service.
      case 12: 
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(pos);
          if ((track != null) && (track.isPlayable()) && (!track.streamType.isLive())) {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(track.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev735643.app841983.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.dev735643.app841983.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling needs the bound service; without it the choice does nothing but is still
      // reported as handled.
      case 13: 
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem track = this.playlist.getItem(pos);
          if (track != null) {
            this.audioCacheService.cancelDownload(track.uri);
          }
        }
        break;
      // Deletes the cached copy through the bound service, or through a DELETE intent when the
      // service is not bound.
      case 19: 
        if (this.playlist != null)
        {
          AudioItem track = this.playlist.getItem(pos);
          if (track != null) {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCache(track.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev735643.app841983.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev735643.app841983.extra.FROM_URI", track.uri);
              startService(intent);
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
   * Finishes the storage-permission step for request codes 1 to 3 using the stored position. An
   * empty grantResults, which comes with an interrupted request, or a denial does nothing. The
   * pending state is cleared on every path, including unrelated codes handled by the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingPermissionRequest = -1;
    this.pendingPosition = -1;
  }
  
  /**
   * Id 2 is the track info dialog built around the inflated layout, and its OK button or a cancel
   * both mark it as no longer shown. Id 3 is an indeterminate progress dialog whose cancel stops
   * the running lookup. Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio373622.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          Audio373622.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog dlg = new ProgressDialog(this);
      dlg.setMessage(getString(R.string.getting_track_info));
      dlg.setIndeterminate(true);
      dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          // When no task is running yet, a cancel only closes the dialog and leaves
          // gettingTrackInfoItem set.
          if (Audio373622.this.trackInfoTask != null)
          {
            Audio373622.this.trackInfoTask.cancel(true);
            Audio373622.this.trackInfoTask = null;
            Audio373622.this.gettingTrackInfoItem = null;
            Audio373622.this.removeDialog(3);
          }
        }
      });
      dialog = dlg;
    }
    if (dialog != null) {
      return dialog;
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * Called on every showDialog. For id 2 it copies the trackInfo fields into the view. For id 3 it
   * starts the lookup for gettingTrackInfoItem, choosing a stream fetch, an asset extraction or a
   * tag reader by the item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView text = this.trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          text.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View head = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView label = this.trackInfoView.findViewById(R.id.artist_text);
        // Each section has a heading, a divider line and a text view that are shown or hidden
        // together, and a section is shown only for a non-empty value.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (head != null) {
            head.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(this.trackInfoArtist);
            label.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (head != null) {
            head.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        head = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        label = this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (head != null) {
            head.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(this.trackInfoAlbum);
            label.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (head != null) {
            head.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        head = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        label = this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (head != null) {
            head.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(this.trackInfoYear);
            label.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (head != null) {
            head.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        head = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        label = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (head != null) {
            head.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(this.trackInfoShoutcast);
            label.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (head != null) {
            head.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        head = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        label = this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (head != null) {
            head.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(this.trackInfoDescription);
            label.setVisibility(View.VISIBLE);
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text is laid out; scrolling earlier
              // would be clamped to the old content height.
              scrollView.post(new Runnable()
              {
                public final void run()
                {
                  scrollView.scrollTo(0, Audio373622.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (head != null) {
            head.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.gettingTrackInfoItem;
      if (item != null)
      {
        boolean isStream = item.streamType.isLive();
        if (isStream)
        {
          // A stream whose address failed before skips the network fetch and shows the title-only
          // dialog straight away.
          if (differsFromLastBad(item.uri))
          {
            this.gettingTrackInfoItem = item;
            MetadataFetchTask.Callback taskListener = new MetadataFetchTask.Callback()
            {
              public final void onTrackMetadata(TrackMetadata result)
              {
                Audio373622.this.showTrackInfo(item, result);
              }
              
              public final void onFetchError(String url, int code)
              {
                // Errors -1 and -3 mark the address as bad for later lookups; other error codes
                // leave lastBadUrl as it is.
                if ((code == -1) || (code == -3)) {
                  Audio373622.this.lastBadUrl = item.uri;
                }
              }
            };
            MetadataFetchTask task = new MetadataFetchTask(taskListener);
            this.trackInfoTask = task;
            task.execute(item.uri);
          }
          else
          {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else
        {
          this.gettingTrackInfoItem = item;
          MetadataListener taskListener = new MetadataListener()
          {
            public final void onMetadata(TrackMetadata metadata)
            {
              String title = metadata.getTitle(), artist = metadata.getArtist(), album = metadata.getAlbum(), year = metadata.getYear();
              Audio373622.this.trackInfoTask = null;
              Audio373622.this.gettingTrackInfoItem = null;
              // A missing tag title falls back to the playlist title; artist, album and year are
              // stored as returned, and an empty value hides its section.
              Audio373622.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
              Audio373622.this.trackInfoArtist = artist;
              Audio373622.this.trackInfoAlbum = album;
              Audio373622.this.trackInfoYear = year;
              Audio373622.this.trackInfoShoutcast = "";
              Audio373622.this.trackInfoDescription = item.description;
              Audio373622.this.trackInfoScrollY = 0;
              Audio373622.this.showingTrackInfo = true;
              Audio373622.this.removeDialog(3);
              Audio373622.this.showDialog(2);
            }
          };
          // Assets are read through an AssetFileDescriptor, so the path must include the playlist
          // folder, which needs a loaded playlist.
          if (item.isAsset())
          {
            // Restored before the list has loaded: the playlist receiver starts the lookup once it
            // arrives.
            if (this.playlist == null) {
              return;
            }
            MetadataExtractTask task = new MetadataExtractTask(taskListener);
            this.trackInfoTask = task;
            try
            {
              String fileName = item.uri;
              String folder = this.playlist.folder;
              // For example, folder "audio" and address "a.mp3" give "audio/a.mp3"; an empty
              // folder leaves the address as it is.
              if ((folder != null) && (!"".equals(folder))) {
                fileName = folder + "/" + fileName;
              }
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              task.execute(afd);
            }
            catch (IOException e)
            {
              // When the asset cannot be opened, the title-only info dialog is shown instead of
              // leaving the progress dialog up.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.gettingTrackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  public final void run()
                  {
                    Audio373622.this.showTrackInfo(item, null);
                  }
                });
              }
            }
          }
          else
          {
            TrackInfoTask task = new TrackInfoTask(taskListener);
            this.trackInfoTask = task;
            task.execute(item.uri);
          }
        }
      }
      else if (this.handler != null) {
        // Posting defers the removal until after the dialog framework has finished showing it.
        this.handler.post(new Runnable()
        {
          public final void run()
          {
            Audio373622.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
   * menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null)
      {
        MenuItem modeMenu = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeMenu != null) {
          modeMenu.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int modeMenuId = R.id.repeat_mode_off;
        switch (mode)
        {
        case OFF: 
          modeMenuId = R.id.repeat_mode_off;
          break;
        case ALL_TRACKS: 
          modeMenuId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK: 
          modeMenuId = R.id.repeat_mode_single;
        }
        MenuItem modeMenu = subMenu.findItem(modeMenuId);
        if (modeMenu != null) {
          modeMenu.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Each entry's item id is the list position, and nothing is added for invalid positions. The
   * ringtone entry appears only with telephony, and track info only when the item exists.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.showRingtoneItem) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationItem) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmItem) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareItem) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Negative positions are ignored, and any other position starts playback through playTrack.
   */
  @Override
  public final void onItemClicked(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getString(R.string.Audio373622_activity_title);
  }
  
  /**
   * Asks the manager to expand the resource-based list and save the result to the playlist file.
   * The base playlist is handed over through the manager's static setCurrentPlaylist before the
   * service starts, with the four resource array ids in the intent. The refresh animation runs
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373622_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storageKey = ("Audio373622/playlist_841983_735643_373622");
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist basePlaylist = builder.build();
    Audio373622_PlaylistManager.setCurrentPlaylist(basePlaylist);
    intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373622_track_files);
    intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373622_track_titles);
    intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373622_track_descriptions);
    intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373622_track_types);
    intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME", "Audio373622_playlist.json");
    intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Creates the adapter on first use or swaps its playlist, scrolls to the position saved by
   * savePlaybackState and then consumes any pending autoplay. Autoplay starts only when the
   * service is stopped, or paused on a different list. For example, with autoPlayTrack 3 and the
   * service paused on this same list, nothing plays, but the request is still cleared.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio373622));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0)
      {
        boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
        this.autoPlayPending = false;
      }
      else if (this.autoPlayPending)
      {
        this.autoPlayPending = false;
        boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList))) {
          playTrack(0);
        }
      }
    }
  }
  
  /**
   * Shuffle and repeat modes live in this named file. The list scroll position and player state
   * use the activity's own getPreferences file.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev735643.app841983.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getDefaultRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getDefaultShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Stores the first fully visible row as listIndex and, when a list exists, its player state name
   * and current index.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      // NO_POSITION means no row is fully visible, so 0 is stored. commit writes before returning.
      int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisiblePosition);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * The main test of whether the service's queue is this activity's list. Many controls and every
   * service broadcast are ignored when it is false.
   */
  private boolean isPlayingQueue()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  /**
   * Before Android M (API 23) there is no runtime write-settings permission, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager manager = (TelephonyManager)getSystemService("phone");
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * If the menu is not built yet, the request is remembered in startProgressWhenReady and
   * onCreateOptionsMenu starts the animation later.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }
  
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Redraws the seek bar, times, title and buttons from the service. They stay live only while the
   * service plays this list; otherwise they are reset to zero with the no_track title and blinking
   * is stopped. A new seek listener is set on each refresh, and the one-second updater is posted
   * only while playing.
   */
  private void refreshPlayerState()
  {
    this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingQueue()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is taken from the service only when the view was just reset or shows nothing
          // or no_track, so text from a NOW_PLAYING broadcast is not overwritten.
          if ((this.titleView == null) || (this.statusText == null) || 
            (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getTrackTitle());
          }
          int seekPosition = this.audioService.getPosition();
          if (seekPosition != -1)
          {
            this.seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormat.format(seekPosition));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
        {
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only when the service is playing this list; programmatic
            // progress updates fall through without seeking.
            if ((fromUser) && (Audio373622.this.audioService != null))
            {
              if (Audio373622.this.isPlayingQueue()) {
                Audio373622.this.audioService.seekTo(progress);
              }
              Audio373622.this.setCurrentTimeText(TimeFormat.format(progress));
            }
          }
          
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        };
        this.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Hands the current list to the manager through its static setCurrentPlaylist before starting
   * the SAVE action, which writes the same file that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.action.SAVE", null, this, Audio373622_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.FILENAME", "Audio373622_playlist.json");
    Audio373622_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  // Stops the blinking of the current time and leaves it visible
  private void stopBlinking() {
    if ((this.progressBlinker != null) && (this.currentTimeView != null)) {
      this.progressBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Each tick applies blinkVisible and then flips it, so the current time label alternates between
   * visible and invisible while paused.
   */
  private BlinkTask progressBlinker = new BlinkTask(new Runnable()
  {
    public final void run()
    {
      if (Audio373622.this.currentTimeView != null)
      {
        if (Audio373622.this.blinkVisible) {
          Audio373622.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio373622.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio373622.this.blinkVisible = !Audio373622.this.blinkVisible;
      }
    }
  });
  
  /**
   * Copies the service position into the seek bar and time label once a second, and reposts itself
   * only while the service is playing, so it stops on its own after a pause or stop.
   */
  private Runnable seekBarUpdater = new Runnable()
  {
    public final void run()
    {
      if ((Audio373622.this.audioService == null) || (Audio373622.this.seekBar == null)) {
        return;
      }
      int seekPosition = Audio373622.this.audioService.getPosition();
      if (seekPosition != -1)
      {
        Audio373622.this.seekBar.setProgress(seekPosition);
        String timeText = TimeFormat.format(seekPosition);
        Audio373622.this.setCurrentTimeText(timeText);
      }
      else
      {
        Audio373622.this.seekBar.setProgress(seekPosition);
        Audio373622.this.setCurrentTimeText("0:00");
      }
      if (Audio373622.this.audioService.isPlaying()) {
        Audio373622.this.seekBar.postDelayed(Audio373622.this.seekBarUpdater, 1000L);
      }
    }
  };
  
  /**
   * Taken from the binder in onServiceConnected and nulled in onDestroy.
   */
  private AudioService audioService;
  
  private AudioCacheService audioCacheService;
  
  private boolean cacheBound;
  
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * Applies playback broadcasts from the service, but only while the service is playing this
   * activity's list; broadcasts about any other list are ignored.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio373622.this.isPlayingQueue()) {
        return;
      }
      if ("com.mivorio.dev735643.app841983.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.STATE");
        intent.getIntExtra("com.mivorio.dev735643.app841983.extra.PLAYER_TYPE", 0);
        // valueOf needs the STATE extra to hold an exact PlayerState name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state)
        {
        case Playing: 
          Audio373622.this.refreshPlayerState();
          Audio373622.this.updatePlayPauseButtons(true);
          Audio373622.this.stopBlinking();
          break;
        // Paused keeps the time shown but starts the blinker; Playing and Preparing stop it.
        case Paused: 
          Audio373622.this.updatePlayPauseButtons(false);
          if (Audio373622.this.progressBlinker != null) {
            Audio373622.this.progressBlinker.start();
          }
          break;
        case Stopped: 
          if (Audio373622.this.seekBar == null) {
            Audio373622.this.seekBar = Audio373622.this.findViewById(R.id.seekbar);
          }
          if (Audio373622.this.seekBar != null) {
            Audio373622.this.seekBar.setProgress(0);
          }
          Audio373622.this.setCurrentTimeText("0:00");
          Audio373622.this.updatePlayPauseButtons(false);
          Audio373622.this.stopBlinking();
          // On stop the title is blanked, unless it already shows no_track.
          if ((Audio373622.this.statusText != null) && (!Audio373622.this.statusText.equals(Audio373622.this.getString(R.string.no_track)))) {
            Audio373622.this.setTrackTitle("");
          }
          break;
        case Preparing: 
          if (Audio373622.this.audioService != null) {
            Audio373622.this.setTrackTitle(Audio373622.this.audioService.getTrackTitle());
          }
          Audio373622.this.updatePlayPauseButtons(true);
          Audio373622.this.stopBlinking();
          if (Audio373622.this.seekBar != null) {
            Audio373622.this.seekBar.setProgress(0);
          }
          Audio373622.this.setCurrentTimeText("0:00");
        }
        RecyclerView.Adapter adapter = Audio373622.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev735643.app841983.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio373622.this.seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev735643.app841983.extra.SEEK_POSITION", 0);
          Audio373622.this.seekBar.setProgress(seekPosition);
          String timeText = TimeFormat.format(seekPosition);
          Audio373622.this.setCurrentTimeText(timeText);
        }
      }
      else if ("com.mivorio.dev735643.app841983.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track; a non-empty one is blanked while the service is stopped
        // and the title is not no_track, which keeps a stopped screen free of stale text.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          if ((Audio373622.this.audioService != null) && (Audio373622.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (Audio373622.this.statusText != null) && (!Audio373622.this.statusText.equals(Audio373622.this.getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        }
        else {
          nowPlayingText = Audio373622.this.getString(R.string.no_track);
        }
        Audio373622.this.setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev735643.app841983.broadcast.ERROR".equals(action))
      {
        String error = intent.getStringExtra("com.mivorio.dev735643.app841983.extra.ERROR_MESSAGE");
        if (error != null) {
          Audio373622.this.setTrackTitle(error);
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev735643.app841983.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      
      }
      else if ("com.mivorio.dev735643.app841983.SetRingtoneService.ERROR".equals(action))
      {
      
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * On connection the activity and service agree on one playlist: if the service already holds a
   * non-empty list equal to ours, the activity adopts the service's object so both edit the same
   * instance; otherwise an empty or missing service list is replaced by ours. Pending autoplay
   * then runs, and the indicators are redrawn from the saved modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      Audio373622.this.audioService = (AudioService)binder.serviceRef.get();
      Audio373622.this.serviceBound = true;
      Audio373622.this.refreshPlayerState();
      // A paused queue restarts the blinker that was lost when the activity stopped.
      if ((Audio373622.this.audioService != null) && (Audio373622.this.isPlayingQueue()) && (Audio373622.this.audioService.getPlayerState() == AudioService.PlayerState.Paused))
      {
        if (Audio373622.this.progressBlinker != null) {
          Audio373622.this.progressBlinker.start();
        }
      }
      if ((Audio373622.this.playlist != null) && (Audio373622.this.audioService != null))
      {
        Playlist queuePlaylist = Audio373622.this.audioService.getPlaylist();
        if ((queuePlaylist != null) && (queuePlaylist.size() != 0))
        {
          if (Audio373622.this.playlist.isSameAs(queuePlaylist))
          {
            Audio373622.this.playlist = queuePlaylist;
            Audio373622.this.audioService.startIndex = 0;
            Audio373622.this.audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)Audio373622.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(queuePlaylist);
            }
          }
        }
        else
        {
          Audio373622.this.audioService.setPlaylist(Audio373622.this.playlist);
          Audio373622.this.audioService.startIndex = 0;
          Audio373622.this.audioService.setAutoPlay(false);
        }
        if (Audio373622.this.autoPlayTrack >= 0)
        {
          Audio373622.this.playTrack(Audio373622.this.autoPlayTrack);
          Audio373622.this.autoPlayTrack = -1;
          Audio373622.this.autoPlayPending = false;
        }
        else if (Audio373622.this.autoPlayPending)
        {
          Audio373622.this.playTrack(0);
          Audio373622.this.autoPlayPending = false;
        }
      }
      Audio373622.this.updateShuffleIndicator(Audio373622.this.getShuffleMode());
      Audio373622.this.updateRepeatIndicator(Audio373622.this.getRepeatMode());
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      Audio373622.this.serviceBound = false;
    }
  };
  
  /**
   * On connection the cache service is pointed at the shared cache file, then told to merge and
   * delete this activity's own cache file, after which a sync task reconciles the list with the
   * cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      Audio373622.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Audio373622.this.cacheBound = true;
      Audio373622.this.audioCacheService.setCurrent("audio_cache.dat");
      Audio373622.this.audioCacheService.mergeAndDelete("Audio373622_cache.dat");
      Audio373622.this.cacheSyncTask = new CacheSyncTask();
      Audio373622.this.cacheSyncTask.activity = Audio373622.this;
      Audio373622.this.cacheSyncTask.execute();
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      Audio373622.this.cacheBound = false;
      Audio373622.this.cacheObserver = null;
    }
  };
  
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  
  /**
   * Applies the playlist manager's results. Loaded and expanded lists replace the local list, get
   * the saved modes and are synced to the service. A missing saved list triggers expansion, and an
   * expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean recreateQueue = true;
        // recreateQueue is decided before the local list is replaced: it is true when the service
        // is bound and either has no list or has the same one as the old local list.
        if ((Audio373622.this.audioService == null) || ((Audio373622.this.audioService.getPlaylist() != null) && (!Audio373622.this.audioService.getPlaylist().isSameAs(Audio373622.this.playlist)))) {
          recreateQueue = false;
        }
        Playlist.RepeatMode repeatMode = Audio373622.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio373622.this.getShuffleMode();
        Playlist playlist = Audio373622_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio373622.this.playlist = playlist;
          Audio373622.this.playlist.repeatMode = repeatMode;
          Audio373622.this.playlist.shuffleMode = shuffleMode;
          Audio373622.this.syncServicePlaylist(Audio373622.this.playlist);
          Audio373622.this.refreshList();
          if ((Audio373622.this.gettingTrackInfoItem != null) && (Audio373622.this.trackInfoTask == null)) {
            Audio373622.this.showDialog(3); // a lookup waiting for the list
          }
          Audio373622.this.updateShuffleIndicator(Audio373622.this.getShuffleMode());
          Audio373622.this.updateRepeatIndicator(Audio373622.this.getRepeatMode());
          // A loaded list is saved again here; the expanded branch skips this because
          // expandPlaylist already asked the manager to save.
          Audio373622.this.savePlaylist();
          if (recreateQueue)
          {
            Audio373622.this.audioService.setPlaylist(Audio373622.this.playlist);
            Audio373622.this.audioService.startIndex = 0;
          }
          Audio373622.this.refreshPlayerState();
          if ((Audio373622.this.audioService != null) && (Audio373622.this.isPlayingQueue()) && (Audio373622.this.audioService.getPlayerState() == AudioService.PlayerState.Paused))
          {
            if (Audio373622.this.progressBlinker != null) {
              Audio373622.this.progressBlinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio373622.this.expandPlaylist();
      }
      else if ("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean recreateQueue = true;
        if ((Audio373622.this.audioService == null) || ((Audio373622.this.audioService.getPlaylist() != null) && (!Audio373622.this.audioService.getPlaylist().isSameAs(Audio373622.this.playlist)))) {
          recreateQueue = false;
        }
        Playlist.RepeatMode repeatMode = Audio373622.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio373622.this.getShuffleMode();
        Playlist playlist = Audio373622_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio373622.this.playlist = playlist;
          Audio373622.this.playlist.repeatMode = repeatMode;
          Audio373622.this.playlist.shuffleMode = shuffleMode;
          Audio373622.this.syncServicePlaylist(Audio373622.this.playlist);
          Audio373622.this.refreshList();
          if ((Audio373622.this.gettingTrackInfoItem != null) && (Audio373622.this.trackInfoTask == null)) {
            Audio373622.this.showDialog(3); // a lookup waiting for the list
          }
          Audio373622.this.updateShuffleIndicator(Audio373622.this.getShuffleMode());
          Audio373622.this.updateRepeatIndicator(Audio373622.this.getRepeatMode());
          if (recreateQueue)
          {
            Audio373622.this.audioService.setPlaylist(Audio373622.this.playlist);
            Audio373622.this.audioService.startIndex = 0;
          }
        }
        // The refresh animation stops even when the manager returned no playlist.
        Audio373622.this.stopRefreshAnimation();
      }
      else if ("com.mivorio.dev735643.app841983.Audio373622.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev735643.app841983.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_SAVING: 
            break;
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio373622.this.stopRefreshAnimation();
          }
        }
      }
    }
  }
  
  /**
   * Background pass that brings cache records in line with the files on disk and the service's
   * playback state, and reports whether anything changed. It stops early when cancelled.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio373622 activity;
    
    CacheSyncTask() {}
    
    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean changed = false;
      // Nothing is checked until both the playlist and the cache service exist; the result is then
      // false.
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        
        if (this.activity.audioService != null)
        {
          boolean inQueue = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // The service's current item is used only while the service plays this list.
          AudioItem current = inQueue ? this.activity.audioService.getCurrentItem() : AudioItem.none();
          
          int listSize = this.activity.playlist.size();
          for (int i = 0; (i < listSize) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean matches = item.matches(current);
              
              if (this.activity.audioCacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  // A record marked downloaded whose file is gone or whose storage is unavailable
                  // loses its downloaded mark.
                  if (!((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // With auto download on, queued playable non-live items start downloading; a
                // PLAYING or STREAMING status left on an item that is not the current queue item
                // becomes STOPPED.
                if ((autoDownload) && (status == CacheItem.Status.QUEUED))
                {
                  if ((item.isPlayable()) && (!item.streamType.isLive())) {
                    this.activity.audioCacheService.download(item.uri);
                  }
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && 
                  ((!inQueue) || (!matches)))
                {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current queue item gets STREAMING, PLAYING or PAUSED from the service; in any
              // other player state it is left as it is and does not count as a change.
              if ((inQueue) && (matches))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound player service, only the downloaded mark and the DOWNLOADED status are
          // reconciled with the files.
          int listSize = this.activity.playlist.size();
          for (int i = 0; (i < listSize) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              
              if (this.activity.audioCacheService.isDownloaded(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // The list is redrawn only for a pass that finished without cancellation and changed at
      // least one record.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && 
        (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
