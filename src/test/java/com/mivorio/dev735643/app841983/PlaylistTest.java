/*
 * Checks how each screen's PlaylistManager loads, expands and saves playlists, then tests
 * Playlist, its builder and loader, and AudioItem on their own. The manager tests either open
 * screens or call the manager services directly, and they record the managers' local broadcasts.
 * listen() only hears broadcasts that arrive after it registers, so it is called before the action
 * it observes; idle() or h.settle() then lets the queued broadcasts reach it. tearDown unregisters
 * every receiver and destroys every screen that open() built, so no test hears another's
 * broadcasts. Playlists made with list() hold one asset track per title.
 */
package com.mivorio.dev735643.app841983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import com.mivorio.dev735643.app841983.Playlist.AdvanceReason;
import com.mivorio.dev735643.app841983.Playlist.RepeatMode;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Loading, expanding and saving the playlists from the screens' start, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Package-name prefix used to build the managers' action, extra and broadcast names.
   */
  private static final String P = "com.mivorio.dev735643.app841983.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Both lists exist only so that tearDown can undo every registration and screen the test made.
   */
  private final List<BroadcastReceiver> receivers = new ArrayList<>();
  private final List<ActivityController<?>> screens = new ArrayList<>();

  @After
  public void tearDown() {
    for (BroadcastReceiver receiver : receivers) LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
  }

  private <T extends Activity> T open(Class<T> type) {
    // Registers the screen so tearDown destroys it. A test that must control the teardown itself
    // builds its screen directly instead.
    ActivityController<T> screen = Robolectric.buildActivity(type).setup().visible();
    screens.add(screen);
    return screen.get();
  }

  /** Records the manager's broadcasts as "NAME [STATUS] [spin]", spin when the screen's refresh spinner shows. */
  private List<String> listen(Activity screen, String manager) {
    List<String> heard = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    // Each manager broadcasts under its own prefix, so only the named manager's five results are
    // recorded.
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(P + manager + ".PlaylistManager.broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The STATUS extra key is shared by all managers and is appended only when present. The
        // name recorded is the text after the action's last dot. A null screen skips the spinner
        // check, for tests that listen without a screen.
        String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
        heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
            + (status != null ? " " + status : "") + (screen != null && spinning(screen) ? " spin" : ""));
      }
    };
    receivers.add(receiver);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    return heard;
  }

  private static Menu menu(Activity screen) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  private static boolean spinning(Activity screen) {
    // The refresh spinner shows by expanding the item's action view. A screen with no refresh item
    // counts as not spinning.
    MenuItem refresh = menu(screen).findItem(R.id.refresh);
    return refresh != null && refresh.isActionViewExpanded();
  }

  private static List<String> titles(Activity screen) {
    // Titles are read from the adapter rather than from views, so rows that are not laid out still
    // count.
    AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
    return titles;
  }

  private static int markedRow(Activity screen) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // Reads row views, so every row must have a bound view holder. Returns -1 when no row is
    // marked current.
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      if (list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_current).getVisibility() == View.VISIBLE) return i;
    }
    return -1;
  }

  private static Playlist list(String id, String... titles) {
    return tracks(id, titles).build();
  }

  private static Playlist.PlaylistBuilder tracks(String id, String... titles) {
    // Each file is named after its title, as in A.ogg, and each title also serves as its
    // description.
    String[] files = new String[titles.length];
    String[] types = new String[titles.length];
    for (int i = 0; i < titles.length; i++) {
      files[i] = titles[i] + ".ogg";
      types[i] = "asset";
    }
    return new Playlist.PlaylistBuilder(id, "Test").addTracks(files, titles, titles, types);
  }

  private static void idle() {
    // Runs the pending main-looper tasks, which delivers any queued local broadcasts to the
    // receivers from listen().
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void fixedListIsBuiltFromItsArrays() throws Exception {
    Harness h = new Harness();
    Activity screen = open(Audio373622.class);
    h.settle();
    Resources res = screen.getResources();
    // Audio373622's list comes straight from resource arrays. It has no refresh item, and its
    // manager's status stays UNKNOWN, as nothing was loaded or expanded.
    assertEquals(Arrays.asList(res.getStringArray(R.array.Audio373622_track_titles)), titles(screen));
    AudioItem radio = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
    assertEquals(Arrays.asList(res.getStringArray(R.array.Audio373622_track_files)[2], "A live test stream", StreamType.STREAM),
        Arrays.asList(radio.uri, radio.description, radio.streamType));
    assertNull(menu(screen).findItem(R.id.refresh));
    assertEquals(PlaylistStatus.UNKNOWN, Audio373622_PlaylistManager.readStatus(screen));
  }

  @Test
  public void expandableListIsExpandedFromItsFeedAndSaved() throws Exception {
    Harness h = new Harness();
    Activity screen = open(Audio374184.class);
    // Listening starts before settling, so the whole start-up is recorded. First there is no saved
    // file (NOT_FOUND), sent while the spinner shows, then the feed expansion and the save.
    List<String> heard = listen(screen, "Audio374184");
    h.settle();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND spin", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    // The screen's own two tracks come first, followed by the feed's two episodes.
    assertEquals(Arrays.asList("Hello", "Whistle", "Episode One", "Episode Two"), titles(screen));
    // Reads the saved file back with a separate loader, to check that the episode's and the feed's
    // details were written out.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(screen, "Audio374184_playlist.json");
    Playlist saved = loader.readPlaylist(screen);
    AudioItem episode = saved.getItem(3);
    assertEquals(Arrays.asList("The second sample episode.", "http://localhost:8765/remote/episode2.ogg", StreamType.FILE),
        Arrays.asList(episode.description, episode.uri, episode.streamType));
    assertEquals(Arrays.asList("A tiny test podcast with two short episodes.", "Sample Voice", "Sample Podcast",
        "http://localhost:8765/cover.png", "http://localhost:8765/"),
        Arrays.asList(saved.description, saved.author, saved.album, saved.artwork, saved.link));
  }

  @Test
  public void refreshExpandsAgain() throws Exception {
    Harness h = new Harness();
    Activity screen = open(Audio374184.class);
    h.settle();
    List<String> heard = listen(screen, "Audio374184");
    // Refresh returns true and starts the spinner at once. After settling, the manager has
    // expanded and saved again, with no load, and the spinner has stopped.
    assertTrue(screen.onOptionsItemSelected(menu(screen).findItem(R.id.refresh)));
    assertTrue(spinning(screen));
    h.settle();
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertFalse(spinning(screen));
  }

  @Test
  public void stoppedListComesBackWithItsCurrentTrack() throws Exception {
    Harness h = new Harness();
    // Built without open(), so this test controls when the screen is destroyed. next moves the
    // current track to row 1.
    ActivityController<Audio374184> first = Robolectric.buildActivity(Audio374184.class).setup().visible();
    h.settle();
    first.get().findViewById(R.id.next).performClick();
    List<String> heard = listen(null, "Audio374184");
    // Pausing and stopping the screen causes exactly one save.
    first.pause().stop();
    h.settle();
    first.destroy();
    assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
    // With a new Harness, the second screen loads the saved file instead of expanding it, then
    // saves again. Row 1 is still marked as current.
    h = new Harness();
    heard = listen(null, "Audio374184");
    Activity second = open(Audio374184.class);
    h.settle();
    assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
    assertEquals(Arrays.asList("Hello", "Whistle", "Episode One", "Episode Two"), titles(second));
    assertEquals(1, markedRow(second));
  }

  @Test
  public void expandedListReachesTheServicePlayingIt() throws Exception {
    Harness h = new Harness();
    // The same EXPAND extras, Audio374188's four resource arrays, are sent to both managers below.
    Intent expand = new Intent().putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio374188_track_files)
        .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374188_track_titles)
        .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374188_track_descriptions)
        .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374188_track_types);
    // The service and the manager start with the same one-track list id. After expansion the
    // service's list holds the three tracks from the arrays.
    h.audio.setPlaylist(list("Audio373622/test", "A"));
    Audio373622_PlaylistManager.setCurrentPlaylist(list("Audio373622/test", "A"));
    Robolectric.buildService(Audio373622_PlaylistManager.class).create().get()
        .onHandleIntent(new Intent(expand).setAction(P + "Audio373622.PlaylistManager.action.EXPAND"));
    idle();
    assertEquals(3, h.audio.getPlaylist().size());
    h.audio.setPlaylist(list("Audio374188/test", "A"));
    Audio374188_PlaylistManager.setCurrentPlaylist(list("Audio374188/test", "A"));
    Robolectric.buildService(Audio374188_PlaylistManager.class).create().get()
        .onHandleIntent(new Intent(expand).setAction(P + "Audio374188.PlaylistManager.action.EXPAND"));
    idle();
    assertEquals(3, h.audio.getPlaylist().size());
  }

  @Test
  public void cancelStopsQueuedLoadAndExpansion() throws Exception {
    List<String> heard = listen(null, "Audio374188");
    Audio374188_PlaylistManager manager = Robolectric.buildService(Audio374188_PlaylistManager.class).create().get();
    Audio374188_PlaylistManager.setCurrentPlaylist(list("Audio374188/test", "A"));
    // CANCEL arrives through onStartCommand, while the expand and the load are handled directly
    // afterwards. Each reports its own cancelled error, and the stored STATUS keeps the later one,
    // CANCELLED_LOADING.
    manager.onStartCommand(new Intent(P + "Audio374188.PlaylistManager.action.CANCEL"), 0, 1);
    manager.onHandleIntent(new Intent(P + "Audio374188.PlaylistManager.action.EXPAND"));
    manager.onHandleIntent(Audio374188_PlaylistManager.createLoadIntent(app, "Audio374188_playlist.json"));
    idle();
    assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), heard);
    assertEquals("CANCELLED_LOADING",
        app.getSharedPreferences(P + "Audio374188.PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
  }

  @Test
  public void unreachableFeedGivesErrorExpandingAndStopsTheSpinner() throws Exception {
    // Set before the Harness is built, and cleared in finally so later tests are not affected.
    System.setProperty(Harness.DOWN, "/feed.xml");
    try {
      Harness h = new Harness();
      Activity screen = open(Audio374184.class);
      List<String> heard = listen(screen, "Audio374184");
      h.settle();
      // The ERROR broadcast arrives without the spin marker, so the spinner was already gone when
      // the error was reported.
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND spin", "ERROR ERROR_EXPANDING"), heard);
      assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio374184_PlaylistManager.readStatus(screen));
    } finally {
      System.clearProperty(Harness.DOWN);
    }
  }

  @Test
  public void staleFileIsNotLoadedUnlessAgeIsIgnored() throws Exception {
    new Playlist.PlaylistLoader(list("Audio374188/test", "A")).save(app, "stale.json");
    File file = app.getFileStreamPath("stale.json");
    String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    // 25 hours before now, which is now minus 90,000,000 ms.
    long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
    Files.write(file.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo).getBytes("UTF-8"));
    List<String> heard = listen(null, "Audio374188");
    Audio374188_PlaylistManager manager = Robolectric.buildService(Audio374188_PlaylistManager.class).create().get();
    // A plain LOAD intent rejects the file as STALE. The intent from createLoadIntent loads it
    // regardless of its age.
    manager.onHandleIntent(new Intent(P + "Audio374188.PlaylistManager.action.LOAD")
        .putExtra(P + "PlaylistManager.extra.FILENAME", "stale.json"));
    manager.onHandleIntent(Audio374188_PlaylistManager.createLoadIntent(app, "stale.json"));
    idle();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), heard);
  }

  @Test
  public void savedListLoadsBackThroughTheManager() throws Exception {
    // Sets every playlist field and some item fields, saves through the manager, clears the
    // current playlist and loads it back.
    Playlist p = list("Audio373622/test", "A", "B", "C");
    p.setCurrentIndex(2);
    p.description = "d";
    p.author = "au";
    p.album = "al";
    p.artwork = "http://localhost:8765/cover.png";
    p.link = "http://localhost:8765/";
    p.repeatMode = RepeatMode.ALL_TRACKS;
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.playerState = AudioService.PlayerState.Paused;
    p.getItem(1).artist = "ar";
    p.getItem(1).year = "1999";
    List<String> heard = listen(null, "Audio373622");
    Audio373622_PlaylistManager manager = Robolectric.buildService(Audio373622_PlaylistManager.class).create().get();
    Audio373622_PlaylistManager.setCurrentPlaylist(p);
    manager.onHandleIntent(new Intent(Audio373622_PlaylistManager.ACTION_SAVE)
        .putExtra(Audio373622_PlaylistManager.EXTRA_FILENAME, "t.json"));
    // Cleared so that the load must rebuild the playlist from the file alone.
    Audio373622_PlaylistManager.setCurrentPlaylist(null);
    manager.onHandleIntent(new Intent(Audio373622_PlaylistManager.ACTION_LOAD)
        .putExtra(Audio373622_PlaylistManager.EXTRA_FILENAME, "t.json"));
    idle();
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
    Playlist q = Audio373622_PlaylistManager.getCurrentPlaylist();
    // The copy matches in order and current track. Each field comes back the same, the folder is
    // Audio373622 for the id Audio373622/test, and the unset album stays null.
    assertTrue(q.isIdentical(p));
    assertEquals(Arrays.asList(p.name, "Audio373622", p.description, p.author, p.album, p.artwork, p.link, p.repeatMode,
        p.shuffleMode, p.playerState, "ar", "1999", null, StreamType.ASSET),
        Arrays.asList(q.name, q.folder, q.description, q.author, q.album, q.artwork, q.link, q.repeatMode,
        q.shuffleMode, q.playerState, q.getItem(1).artist, q.getItem(1).year, q.getItem(1).album, q.getItem(1).streamType));
  }

  @Test
  public void advanceAndPreviousFollowTheRepeatMode() {
    Playlist p = list("Audio373622/test", "A", "B", "C");
    // With A, B, C and the default repeat mode: previous from 0 wraps to 2, a MANUAL advance from
    // 2 wraps to 0, and COMPLETED moves 0 to 1. At the last index, COMPLETED returns false and
    // stays put. ONE_TRACK keeps index 2 and returns true, while ALL_TRACKS wraps from 2 to 0.
    p.previous();
    assertEquals(2, p.getCurrentIndex());
    assertTrue(p.advance(AdvanceReason.MANUAL));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.advance(AdvanceReason.COMPLETED));
    assertEquals(1, p.getCurrentIndex());
    p.setCurrentIndex(2);
    assertFalse(p.advance(AdvanceReason.COMPLETED));
    assertEquals(2, p.getCurrentIndex());
    p.repeatMode = RepeatMode.ONE_TRACK;
    assertTrue(p.advance(AdvanceReason.COMPLETED));
    assertEquals(2, p.getCurrentIndex());
    p.repeatMode = RepeatMode.ALL_TRACKS;
    assertTrue(p.advance(AdvanceReason.COMPLETED));
    assertEquals(0, p.getCurrentIndex());
  }

  @Test
  public void shuffleKeepsTheCurrentItemAndABuildInShuffleModeIsShuffled() {
    // Thirty tracks make an unchanged order after shuffling very unlikely, so the hasSameOrder
    // checks do not fail by chance.
    String[] titles = new String[30];
    for (int i = 0; i < titles.length; i++) titles[i] = "T" + i;
    Playlist p = list("Audio373622/test", titles);
    Playlist before = list("Audio373622/test", titles);
    p.setCurrentIndex(7);
    AudioItem current = p.getCurrentItem();
    // Shuffling keeps the same current item object but changes the order, and every original item
    // can still be found.
    p.shuffle();
    assertSame(current, p.getCurrentItem());
    assertFalse(p.hasSameOrder(before));
    for (int i = 0; i < before.size(); i++) assertTrue(p.indexOf(before.getItem(i)) >= 0);
    Playlist.PlaylistBuilder shuffled = tracks("Audio373622/test", titles);
    // A builder with SHUFFLE set gives a shuffled list as soon as it is built.
    shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    assertFalse(shuffled.build().hasSameOrder(before));
  }

  @Test
  public void sameListIsIdenticalOnlyInOrderAndCurrentTrack() {
    Playlist a = list("Audio373622/test", "A", "B");
    Playlist b = list("Audio373622/test", "A", "B");
    // isIdentical needs the same order and the same current index. isSameAs ignores the index but
    // needs the same id, and it is false for null.
    assertTrue(a.isIdentical(b));
    b.setCurrentIndex(1);
    assertTrue(a.isSameAs(b));
    assertFalse(a.isIdentical(b));
    assertFalse(a.isIdentical(list("Audio373622/test", "B", "A")));
    assertFalse(a.isSameAs(list("Audio374188/test", "A", "B")));
    assertFalse(a.isSameAs(null));
  }

  @Test
  public void audioItemCrossesAParcel() {
    // The null description and the album, which is never set, must both come back as null from the
    // parcel.
    AudioItem item = new AudioItem("T", null, "http://localhost:8765/remote/tone.ogg", StreamType.FILE);
    item.artist = "ar";
    item.year = "1999";
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    // The parcel must be rewound to position 0 before the written data can be read back.
    parcel.setDataPosition(0);
    AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
    assertEquals(Arrays.asList("T", null, item.uri, "ar", null, "1999", StreamType.FILE),
        Arrays.asList(copy.title, copy.description, copy.uri, copy.artist, copy.album, copy.year, copy.streamType));
  }
}
