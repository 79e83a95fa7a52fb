/*
 * Drives the three player screens in Robolectric by clicking their controls, menu items and list
 * rows, then checks playback state through h.audio, the on-screen text and the stored preferences.
 * A last group drives SoundboardService directly with start intents. Every helper does one action
 * and then calls h.settle(), so each assertion reads the state after that step. idle() moves the
 * main looper's clock on by the given milliseconds, which lets timed progress, blinking and track
 * completion happen. Each test gets its own Harness, and every media source reports a 3000 ms
 * duration; the 0:03 totals and the 3500 ms end-of-track waits rest on that duration.
 */
package com.mivorio.dev735643.app841983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playback from the screens' music controls, through AudioService and SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Extra key that tells a play intent which track to start. It is passed to both AudioService and
   * SoundboardService.
   */
  private static final String INDEX = Harness.P + "extra.TRACK_INDEX";
  private Harness h;

  @Before
  public void setUp() {
    // Every data source gets a 3000 ms duration and no preparation delay.
    // playerErrorShowsItsMessageAsTitle replaces this provider to add a scheduled error.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // The shuffle test replaces this field with a new Harness on each restart, so helpers always
    // read the current one.
    h = new Harness();
  }

  private <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
    // The controller is returned rather than just the activity, so callers such as the shuffle
    // test can later pause, stop and destroy the screen themselves.
    ActivityController<T> c = Robolectric.buildActivity(screen).setup().visible();
    h.settle();
    return c;
  }

  private <T extends Activity> T open(Class<T> screen) throws Exception {
    return start(screen).get();
  }

  private void click(Activity a, int id) throws Exception {
    a.findViewById(id).performClick();
    h.settle();
  }

  private void menu(Activity a, int id) throws Exception {
    // Sends the toolbar's item straight to onOptionsItemSelected, so it works whether the item is
    // shown as an action or sits in the overflow.
    a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id));
    h.settle();
  }

  /**
   * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers scroll
   * to the row first, as rowsPlayWhatTheyShow does.
   */
  private void tap(Activity a, int row) throws Exception {
    ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
    h.settle();
  }

  private void idle(long millis) throws Exception {
    // Runs every main-looper task due within the span, such as progress ticks, blink toggles and
    // the completion of a 3000 ms track.
    ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    h.settle();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static String prefs(Activity a, String key) {
    // All three screens are read from this one preferences file, under PLAYLIST_MODE and
    // REPEAT_MODE. The result is null when a key was never stored.
    return a.getSharedPreferences(Harness.P + "AudioActivity", 0).getString(key, null);
  }

  private static int icon(Activity a) {
    // Identifies the repeat indicator's picture by the drawable resource it was created from, so
    // it can be compared with R.drawable ids.
    return shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void playShowsTitleTotalAndRunningTime() throws Exception {
    Audio373622 a = open(Audio373622.class);
    // The title and the total time come from the first track; its 3000 ms duration is shown as
    // 0:03.
    click(a, R.id.play);
    assertEquals("Bell", text(a, R.id.track_title));
    assertEquals("0:03", text(a, R.id.time_total));
    // At 1500 ms the running time reads 0:01, so whole seconds are shown, rounded down.
    idle(1500);
    assertEquals("0:01", text(a, R.id.time_current));
    assertTrue(h.audio.isPlaying());
    assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
    Audio374184 a = open(Audio374184.class);
    click(a, R.id.play);
    // Plays 1200 ms before pausing, so the resume check below can prove that the position was
    // kept.
    idle(1200);
    click(a, R.id.pause);
    assertTrue(h.audio.isPaused());
    View time = a.findViewById(R.id.time_current);
    // While paused, the running time blinks: hidden at 600 ms, shown at 1100 ms and hidden again
    // at 1600 ms.
    idle(600);
    assertEquals(View.INVISIBLE, time.getVisibility());
    idle(500);
    assertEquals(View.VISIBLE, time.getVisibility());
    idle(500);
    assertEquals(View.INVISIBLE, time.getVisibility());
    click(a, R.id.play);
    assertTrue(h.audio.isPlaying());
    // Resuming continues from the paused position instead of restarting, and the blinking stops
    // with the time left visible.
    assertTrue(h.audio.getPosition() >= 1200);
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void prevAndNextMoveTheSelectionOrTheService() throws Exception {
    // Opening Audio373622 first leaves its playlist in the service. Audio374188's next button is
    // then pressed before anything of its own plays.
    open(Audio373622.class);
    Playlist other = h.audio.getPlaylist();
    Audio374188 a = open(Audio374188.class);
    click(a, R.id.next);
    // With nothing from this screen playing, next only moves the screen's selection; the service
    // keeps the other list and its index 0.
    assertSame(other, h.audio.getPlaylist());
    assertEquals(0, other.getCurrentIndex());
    // Play starts at the moved selection, row 1, which is Drum; the row order is Buzz, Drum,
    // Remote Tone.
    click(a, R.id.play);
    assertEquals("Drum", h.audio.getCurrentItem().title);
    click(a, R.id.next);
    assertEquals("Remote Tone", text(a, R.id.track_title));
    // Two prevs from row 2 land on row 0, Buzz, and playback continues through every step.
    click(a, R.id.prev);
    click(a, R.id.prev);
    assertEquals("Buzz", text(a, R.id.track_title));
    assertTrue(h.audio.isPlaying());
  }

  @Test
  public void stopFromTheMenuStops() throws Exception {
    Audio374188 a = open(Audio374188.class);
    click(a, R.id.play);
    menu(a, R.id.stop);
    assertTrue(h.audio.isStopped());
    // Stopping brings back the play button and resets the running time to 0:00.
    assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    assertEquals("0:00", text(a, R.id.time_current));
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    Audio373622 a = open(Audio373622.class);
    click(a, R.id.play);
    SeekBar bar = a.findViewById(R.id.seekbar);
    bar.setProgress(2000);
    // The listener is called with fromUser true, as a drag would call it. That moves the service
    // to exactly 2000 ms, and the running time then reads 0:02.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    h.settle();
    assertEquals(2000, h.audio.getPosition());
    assertEquals("0:02", text(a, R.id.time_current));
  }

  /** Gives the titles that the rows show, then taps each row: it must play the title that it showed. */
  private List<String> rowsPlayWhatTheyShow(Activity a) throws Exception {
    // Reads every title before tapping any row, then taps each row and expects it to play the
    // title it showed. The check holds whether or not the list has been shuffled.
    RecyclerView list = a.findViewById(R.id.recycler);
    List<String> shown = new ArrayList<>();
    for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
      // Scrolling and idling 100 ms lets the row's view holder be bound before it is read or
      // tapped.
      list.scrollToPosition(row);
      idle(100);
      shown.add(((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getText().toString());
    }
    for (int row = 0; row < shown.size(); row++) {
      list.scrollToPosition(row);
      idle(100);
      tap(a, row);
      assertEquals(shown.get(row), h.audio.getCurrentItem().title);
    }
    return shown;
  }

  @Test
  public void shuffleTogglesIsStoredAndComesBack() throws Exception {
    // Runs the whole check for each of the three screens in turn, one screen at a time.
    for (Class<? extends Activity> screen : Arrays.asList(Audio373622.class, Audio374184.class, Audio374188.class)) {
      ActivityController<? extends Activity> c = start(screen);
      // The order shown before shuffle is switched on; the restarts below must produce an order
      // that differs from it.
      List<String> plain = rowsPlayWhatTheyShow(c.get());
      // Turning shuffle on through the indicator shows a toast, stores SHUFFLE and sets the
      // service playlist's mode.
      click(c.get(), R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", prefs(c.get(), "PLAYLIST_MODE"));
      assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getPlaylist().shuffleMode);
      rowsPlayWhatTheyShow(c.get());
      // Choosing shuffle-on again, three times over, must still leave every row playing what it
      // shows.
      for (int shuffle = 0; shuffle < 3; shuffle++) {
        menu(c.get(), R.id.shuffle_mode_on);
        rowsPlayWhatTheyShow(c.get());
      }
      // A new process with shuffle stored builds (or expands) the list anew, shuffled.
      List<String> order = plain;
      // A shuffled order can by chance equal the plain one, so up to eight restarts are tried; the
      // loop stops at the first order that differs.
      for (int restart = 0; restart < 8 && order.equals(plain); restart++) {
        c.pause().stop().destroy();
        h.settle();
        // The saved Audio374184 playlist file is deleted, so that screen rebuilds its list instead
        // of loading the saved order.
        h.app.deleteFile("Audio374184_playlist.json");
        h = new Harness();
        c = start(screen);
        order = rowsPlayWhatTheyShow(c.get());
      }
      assertNotEquals(plain, order);
      Activity a = c.get();
      // After the restart the stored SHUFFLE shows as the checked shuffle-on menu item.
      assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.shuffle_mode_on).isChecked());
      click(a, R.id.indicator_shuffle);
      assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
      menu(a, R.id.shuffle_mode_on);
      assertEquals("SHUFFLE", prefs(a, "PLAYLIST_MODE"));
      // Ending with shuffle off matters: the next screen in the loop reads its plain order before
      // turning shuffle on, from the same preferences file.
      menu(a, R.id.shuffle_mode_off);
      c.pause().stop().destroy();
    }
  }

  @Test
  public void repeatCyclesWithToastIconAndStore() throws Exception {
    Audio374184 a = open(Audio374184.class);
    // Each indicator tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
    // matching toast and icon, and stores the mode under REPEAT_MODE.
    click(a, R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getPlaylist().repeatMode);
    click(a, R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_black_24dp, icon(a));
    assertEquals("ALL_TRACKS", prefs(a, "REPEAT_MODE"));
    click(a, R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertEquals("OFF", prefs(a, "REPEAT_MODE"));
    // The menu sets a mode directly, outside the cycle, and updates the icon as well.
    menu(a, R.id.repeat_mode_single);
    assertEquals("ONE_TRACK", prefs(a, "REPEAT_MODE"));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a));
  }

  @Test
  public void playerErrorShowsItsMessageAsTitle() throws Exception {
    // Every source now reports an error 500 ms in, with 1 and -1004 as the error's two codes.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
      info.scheduleErrorAtOffset(500, 1, -1004);
      return info;
    });
    Audio373622 a = open(Audio373622.class);
    // Row 2, Local Radio, starts playing. After the error the service stops, and the title shows
    // the error text built from both codes.
    tap(a, 2);
    assertEquals("Local Radio", text(a, R.id.track_title));
    idle(1000);
    assertTrue(h.audio.isStopped());
    assertEquals("MediaPlayer error 1/-1004", text(a, R.id.track_title));
  }

  @Test
  public void soundboardPlaysOneSoundAtATimeAndRestartsIt() throws Exception {
    // The service runs without any screen and is driven only through onStartCommand, with a
    // growing start id.
    SoundboardService s = Robolectric.buildService(SoundboardService.class).create().get();
    s.setPlaylist(new Playlist.PlaylistBuilder("Audio373622/board", "Board").addTracks(
        new String[] {"bell.ogg", "chime.ogg"}, new String[] {"Bell", "Chime"}, new String[] {"", ""},
        new String[] {"asset", "asset"}).build());
    Intent play = new Intent(s.getPlayAction()).putExtra(INDEX, 0);
    s.onStartCommand(play, 0, 1);
    idle(1500);
    assertTrue(s.getPosition() >= 1000);
    // Sending the same index again while that sound plays restarts it: the position drops from at
    // least 1000 ms to under 100 ms.
    s.onStartCommand(play, 0, 2);
    h.settle();
    assertTrue(s.getPosition() < 100);
    assertTrue(s.isPlaying());
    // Playing another index replaces the sound that is playing, so only one sound plays at a time.
    s.onStartCommand(new Intent(s.getPlayAction()).putExtra(INDEX, 1), 0, 3);
    idle(100);
    assertEquals("Chime", s.getCurrentItem().title);
    assertTrue(s.isPlaying());
    // 3000 ms more takes Chime past its end. The board then stops instead of moving on, and leaves
    // no notification behind.
    idle(3000);
    assertTrue(s.isStopped());
    assertTrue(shadowOf((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    // A sound that has finished can be started again from the beginning.
    s.onStartCommand(new Intent(s.getPlayAction()).putExtra(INDEX, 1), 0, 4);
    idle(100);
    assertTrue(s.isPlaying() && s.getPosition() < 1000);
  }

  @Test
  public void endOfTrackFollowsTheRepeatMode() throws Exception {
    Audio374188 a = open(Audio374188.class);
    // With ONE_TRACK, Drum ends at 3000 ms and starts again, so at 3500 ms it plays at about 500
    // ms, which is under 1000.
    menu(a, R.id.repeat_mode_single);
    tap(a, 1);
    idle(3500);
    assertEquals("Drum", h.audio.getCurrentItem().title);
    assertTrue(h.audio.isPlaying() && h.audio.getPosition() < 1000);
    // With ALL_TRACKS, finishing the last row, Remote Tone, wraps round to the first row, Buzz.
    menu(a, R.id.repeat_mode_all);
    tap(a, 2);
    idle(3500);
    assertEquals("Buzz", h.audio.getCurrentItem().title);
    // With repeat OFF, Drum moves on to Remote Tone. Remote Tone is the last row, so its end 3000
    // ms later stops playback.
    menu(a, R.id.repeat_mode_off);
    tap(a, 1);
    idle(3500);
    assertEquals("Remote Tone", h.audio.getCurrentItem().title);
    idle(3000);
    assertTrue(h.audio.isStopped());
    assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void passingFocusLossPausesUntilGainLastingLossPauses() throws Exception {
    Audio374184 a = open(Audio374184.class);
    click(a, R.id.play);
    // Takes the focus listener from the last focus request, which the service made when play
    // started, and calls it the way the system would.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE))
        .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    // A transient loss pauses and the next gain resumes. A lasting loss also pauses, but a later
    // gain does not resume.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertTrue(h.audio.isPaused());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(h.audio.isPlaying());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(h.audio.isPaused());
  }

  @Test
  public void loadedPlaylistAutoplaysOrReplacesTheSameList() throws Exception {
    // Starting and destroying Audio374184 leaves its playlist in the service; its id is kept for
    // the play intent below.
    start(Audio374184.class).pause().stop().destroy();
    h.settle();
    String id = h.audio.getPlaylist().id;
    Audio373622 a = open(Audio373622.class);
    // Tapping row 0 on Audio373622 makes Bell, from a different list, the current item.
    tap(a, 0);
    Intent load = Audio374184_PlaylistManager.createLoadIntent(a, "Audio374184_playlist.json");
    // The intent asks for track 1 of Audio374184's list by id, and carries a PendingIntent to that
    // screen's load request.
    Intent play = new Intent(h.audio.getPlayAction()).putExtra(INDEX, 1)
        .putExtra(Harness.P + "extra.PLAYLIST_ID", id)
        .putExtra(Harness.P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 1, load, 0));
    h.audio.onStartCommand(play, 0, 1);
    // Straight after onStartCommand, Bell's list is still current. Only after settling has the
    // loaded list, with the same id, replaced it and started track 1, Whistle.
    assertEquals("Bell", h.audio.getCurrentItem().title);
    h.settle();
    Playlist loaded = h.audio.getPlaylist();
    assertEquals(id, loaded.id);
    assertEquals("Whistle", h.audio.getCurrentItem().title);
    assertTrue(h.audio.isPlaying());
    // Loading the same list a second time installs a new Playlist object but keeps current index 1
    // and the Playing state, so playback does not stop.
    a.startService(load);
    h.settle();
    assertNotSame(loaded, h.audio.getPlaylist());
    assertEquals(1, h.audio.getPlaylist().getCurrentIndex());
    assertEquals(AudioService.PlayerState.Playing, h.audio.getPlaylist().playerState);
    assertFalse(h.audio.isStopped());
  }
}
