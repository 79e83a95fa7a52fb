/*
 * Each test launches a screen with start, acts on its list rows, context menu or toolbar options,
 * and then reads back the player state, the views, or the ACTION_SEND intent the screen starts.
 * setUp gives every media source a 3000 ms duration and no preparation delay, so playback can
 * start on any row. row and option first advance the main looper, so posted layout and menu work
 * has already run.
 */
package com.mivorio.dev735643.app841983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playing, sharing, the context menu and the controls, used on the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest {
  private Harness h;

  @Before
  public void setUp() {
    h = new Harness();
    // Applies to every data source, so assets, remote files and streams all prepare.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
  }

  private <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
    // Returns the controller rather than the activity, so rotationKeepsListPosition can recreate
    // it.
    ActivityController<T> controller = Robolectric.buildActivity(screen).setup().visible();
    h.settle();
    return controller;
  }

  private static void idle() {
    // Advances the clock by 100 ms, so work posted with short delays also runs, unlike a plain
    // idle.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  private static View row(Activity a, int position) {
    idle();
    // The holder is null for a row that isn't laid out, so callers must pick a visible position.
    return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
  }

  private static AudioItem item(Activity a, int position) {
    return ((AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(position);
  }

  private static List<MenuItem> longPress(Activity a, int position) {
    assertTrue(row(a, position).performLongClick());
    // The long press shows the context menu as an AlertDialog whose list entries are the MenuItems
    // themselves.
    ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    List<MenuItem> items = new ArrayList<>();
    for (int i = 0; i < entries.getCount(); i++) {
      items.add((MenuItem) entries.getItem(i));
    }
    // Dismissed so that the next long press's dialog is the latest one.
    ShadowDialog.getLatestDialog().dismiss();
    return items;
  }

  private static List<String> titles(List<MenuItem> items) {
    List<String> titles = new ArrayList<>();
    for (MenuItem item : items) {
      titles.add(item.getTitle().toString());
    }
    return titles;
  }

  private static MenuItem option(Activity a, int id) {
    idle();
    return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  private static String shared(Activity a) {
    // Consumes the next started activity, so successive calls read successive shares in order.
    Intent intent = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    assertEquals("text/plain", intent.getType());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }

  private static void tag(AudioItem item) {
    // Fills all three tag fields, so the share text shows all of them in brackets.
    item.artist = "Artist";
    item.album = "Album";
    item.year = "1999";
  }

  @Test
  public void tapOnRowPlaysItAndMarksOnlyThatRow() throws Exception {
    Activity a = start(Audio374188.class).get();
    row(a, 2).performClick();
    h.settle();
    // Row 2 of Audio374188 is the remote file "Remote Tone".
    assertTrue(h.audio.isPlaying());
    assertEquals("Remote Tone", h.audio.getCurrentItem().title);
    assertEquals("Remote Tone", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
    for (int i = 0; i < 3; i++) {
      // Only the playing row shows its mark; the others stay INVISIBLE rather than GONE.
      assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, row(a, i).findViewById(R.id.row_current).getVisibility());
    }
    ImageView mark = row(a, 2).findViewById(R.id.row_current);
    // The mark is tinted with the accent colour in SRC_IN mode.
    assertEquals(new PorterDuffColorFilter(a.getColor(R.color.accent), PorterDuff.Mode.SRC_IN), mark.getColorFilter());
  }

  @Test
  public void longPressOffersTrackActionsAndRingtoneOnlyWithTelephony() throws Exception {
    Activity a = start(Audio374184.class).get();
    List<String> all = Arrays.asList(a.getString(R.string.audio_context_menu_track_info),
        a.getString(R.string.audio_context_menu_ringtone), a.getString(R.string.audio_context_menu_notification_sound),
        a.getString(R.string.audio_context_menu_alarm_sound), a.getString(R.string.audio_context_menu_share));
    assertEquals(all, titles(longPress(a, 1)));
    shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    List<String> noPhone = new ArrayList<>(all);
    // Index 1 is the ringtone entry, the one dropped when the device has no phone.
    noPhone.remove(1);
    assertEquals(noPhone, titles(longPress(a, 1)));
  }

  @Test
  public void shareFromContextMenuSendsTrackTextWithUriWhenShown() throws Exception {
    Activity a = start(Audio374188.class).get();
    tag(item(a, 2));
    // Index 4 is Share. The remote row's text gets its URL appended after the bracketed tags.
    assertTrue(a.onContextItemSelected(longPress(a, 2).get(4)));
    assertEquals("Listening to Remote Tone (Artist, Album, 1999) http://localhost:8765/remote/tone.ogg", shared(a));
    // Only the year is set on the asset row, so the brackets hold just 2001 and no URL follows.
    item(a, 0).year = "2001";
    a.onContextItemSelected(longPress(a, 0).get(4));
    assertEquals("Listening to Buzz (2001)", shared(a));
  }

  @Test
  public void shareFromOptionsMenuSendsSelectionOrPlayingTrack() throws Exception {
    Activity a = start(Audio373622.class).get();
    tag(item(a, 0));
    assertTrue(a.onOptionsItemSelected(option(a, R.id.share)));
    // With nothing played, Share sends the text for row 0.
    assertEquals("Listening to Bell (Artist, Album, 1999)", shared(a));
    row(a, 2).performClick();
    h.settle();
    a.onOptionsItemSelected(option(a, R.id.share));
    // Once row 2, a live stream with no tags, is playing, Share sends that track: no brackets,
    // with its URL appended.
    assertEquals("Listening to Local Radio http://localhost:8765/stream", shared(a));
  }

  @Test
  public void controlsTakeToolbarThemeColoursOnceInflated() throws Exception {
    Activity a = start(Audio374184.class).get();
    int key = a.getColor(R.color.primary);
    // The bar behind the controls takes the primary colour, while the play icon and the title are
    // white.
    assertEquals(key, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
    assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
        ((ImageView) a.findViewById(R.id.play)).getColorFilter());
    assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
  }

  @Test
  public void gotoCurrentTrackShowsItsToast() throws Exception {
    Activity a = start(Audio374188.class).get();
    assertTrue(a.onOptionsItemSelected(option(a, R.id.goto_current_track)));
    // Nothing has been played yet, so there is no track to go to.
    assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  @Config(qualifiers = "w320dp-h300dp")
  public void rotationKeepsListPosition() throws Exception {
    // The 300dp height makes the list overflow, so scrolling to 3 moves the first fully visible
    // row past 0.
    ActivityController<Audio374184> controller = start(Audio374184.class);
    Activity a = controller.get();
    ((RecyclerView) a.findViewById(R.id.recycler)).scrollToPosition(3);
    idle();
    int first = ((LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager())
        .findFirstCompletelyVisibleItemPosition();
    assertTrue(first > 0);
    // recreate rebuilds the activity, and the new list must restore the same first fully visible
    // row.
    controller.recreate();
    h.settle();
    a = controller.get();
    idle();
    assertEquals(first, ((LinearLayoutManager) ((RecyclerView) a.findViewById(R.id.recycler)).getLayoutManager())
        .findFirstCompletelyVisibleItemPosition());
  }
}
