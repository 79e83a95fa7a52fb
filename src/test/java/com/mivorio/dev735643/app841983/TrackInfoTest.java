/*
 * Covers the Track info context-menu action on every screen. Dialog 3 shows while tags are read,
 * then gives way to dialog 2, filled from media tags for assets and remote files or from a
 * station's status page for live streams. The tests register tags with
 * ShadowMediaMetadataRetriever and serve status pages from a local HttpServer whose page, hit
 * count and gate are shared with its handler threads. They poll with await because the work runs
 * off the main thread. The last two tests call MetadataFetchTask directly to check how a status
 * page is parsed and how its failures are reported.
 */
package com.mivorio.dev735643.app841983;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Station address given to live rows; liveStreamShowsSongAndStation expects its status to name
   * "Sample Artist - Sample Song".
   */
  private static final String STREAM = "http://localhost:8765/stream";
  private static final List<Class<? extends Activity>> SCREENS =
      Arrays.asList(Audio373622.class, Audio374184.class, Audio374188.class);
  /**
   * Counts requests the station handler has received; tests reset it for each screen.
   */
  private final AtomicInteger hits = new AtomicInteger();
  /**
   * The body the handler serves, or null for a 404; volatile because handler threads read it.
   */
  private volatile String page;
  /**
   * The handler waits on this before answering. A count of 0 lets replies go straight out until
   * cancellingProgressCancelsTask installs a count of 1 to hold them.
   */
  private volatile CountDownLatch gate = new CountDownLatch(0);
  /**
   * Created on the first station call and stopped after each test.
   */
  private HttpServer server;

  @After
  public void stop() {
    if (server != null) {
      server.stop(0);
    }
  }

  private static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
    Harness h = new Harness();
    ActivityController<T> c = Robolectric.buildActivity(screen).setup().visible();
    h.settle();
    return c;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AudioItem item(Activity a, int pos) {
    return ((AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(pos);
  }

  /** The screen's live row (Audio373622's sample stream), or its first row made a live stream. */
  private static int live(Activity a, String url) {
    int pos = a instanceof Audio373622 ? 2 : 0;
    // Changed in place, so the row keeps its position but now reads as a stream at url.
    item(a, pos).uri = url;
    item(a, pos).streamType = StreamType.STREAM;
    return pos;
  }

  private static void trackInfo(Activity a, int pos) {
    RecyclerView list = a.findViewById(R.id.recycler);
    ContextMenuBuilder menu = new ContextMenuBuilder(a);
    // The row view fills a fresh menu as a long press would, so selection goes through
    // onContextItemSelected as it would from the menu.
    list.findViewHolderForAdapterPosition(pos).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getTitle().equals(a.getString(R.string.audio_context_menu_track_info))) {
        a.onContextItemSelected(item);
        return;
      }
    }
    fail("no Track info item");
  }

  private static Dialog dialog(Activity a, int id) {
    // Finds a dialog that the activity showed under this id.
    return shadowOf(a).getDialogById(id);
  }

  /** Registers a shown dialog in Activity.mManagedDialogs, as showDialog does outside Robolectric. */
  private static void manage(Activity a, int id) {
    // ManagedDialog is private to Activity, so it is built and filled by reflection.
    Object md = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
        Activity.class.getClassLoader(), "android.app.Activity$ManagedDialog"));
    ReflectionHelpers.setField(md, "mDialog", dialog(a, id));
    SparseArray<Object> managed = new SparseArray<>();
    managed.put(id, md);
    // Replaces the whole map, so only this id is kept for the activity to save on recreate.
    ReflectionHelpers.setField(a, "mManagedDialogs", managed);
  }

  private static Dialog await(Activity a, int id) throws Exception {
    // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds, for background work to post
    // its result.
    for (int i = 0; i < 500; i++) {
      idle();
      SparseArray<?> managed = ReflectionHelpers.getField(a, "mManagedDialogs");
      Dialog d = managed != null && managed.get(id) != null
          ? ReflectionHelpers.getField(managed.get(id), "mDialog") : dialog(a, id);
      if (d != null && d.isShowing()) {
        return d;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("dialog " + id + " not shown");
  }

  private static String text(Dialog d, int id) {
    View v = d.findViewById(id);
    // Hidden fields read as null, so tests can assert that a field is not shown.
    return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
  }

  private static void tags(String source) {
    // Keyed by data source: a URL for remote files, or the key the file-descriptor transform gives
    // assets.
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
  }

  private static void assertTags(Dialog d) {
    // The shoutcast field stays hidden for a file's tags.
    assertEquals(Arrays.asList("Ann", "Tones", "1999", null), Arrays.asList(text(d, R.id.artist_text),
        text(d, R.id.album_text), text(d, R.id.year_text), text(d, R.id.shoutcast_text)));
  }

  /** A station server on its own port whose status page is {@code page} (404 when null). */
  private String station(String body) throws Exception {
    page = body;
    if (server == null) {
      // Port 0 picks a free port; the cached pool lets a held request wait on gate without
      // blocking other requests.
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/", x -> {
        hits.incrementAndGet();
        try {
          // Each request waits here until gate opens, for at most five seconds.
          gate.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        byte[] b = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
        // A length of -1 sends the 404 with no body.
        x.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
      });
      server.start();
    }
    // Every path reaches the "/" context, so /radio is served like any other path.
    return "http://localhost:" + server.getAddress().getPort() + "/radio";
  }

  private static Object[] fetch(String url) throws Exception {
    // Slot 0 takes the metadata, and slots 1 and 2 take the error location and code.
    Object[] got = new Object[3];
    new MetadataFetchTask(new MetadataFetchTask.Callback() {
      @Override
      public void onTrackMetadata(TrackMetadata metadata) {
        got[0] = metadata;
      }

      @Override
      public void onFetchError(String at, int code) {
        got[1] = at;
        got[2] = code;
      }
    }).execute(url);
    // The loop waits only for metadata, so an error is observed only because the task also
    // delivers metadata after reporting it.
    for (int i = 0; i < 500 && got[0] == null; i++) {
      idle();
      Thread.sleep(10);
    }
    return got;
  }

  @Test
  public void assetShowsArtistAlbumYear() throws Exception {
    // Every asset opened by descriptor reads as the source "asset", so the tags below apply to any
    // asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    tags("asset");
    for (Class<? extends Activity> screen : SCREENS) {
      Activity a = open(screen).get();
      trackInfo(a, 0);
      // Dialog 3 shows at once and is gone by the time dialog 2 appears.
      assertTrue(dialog(a, 3).isShowing());
      Dialog d = await(a, 2);
      assertNull(dialog(a, 3));
      assertEquals(item(a, 0).title, text(d, R.id.title_text));
      assertTags(d);
      assertEquals(item(a, 0).description, text(d, R.id.description_text));
    }
  }

  @Test
  public void remoteFileTagsAreReadAtItsUrl() throws Exception {
    tags("http://localhost:8765/remote/tone.ogg");
    Activity a = open(Audio374188.class).get();
    trackInfo(a, 2);
    assertTags(await(a, 2));
  }

  @Test
  public void liveStreamShowsSongAndStation() throws Exception {
    for (Class<? extends Activity> screen : SCREENS) {
      Activity a = open(screen).get();
      int pos = live(a, STREAM);
      trackInfo(a, pos);
      Dialog d = await(a, 2);
      // The song is appended to the title after a blank line, and the status fields fill the
      // shoutcast text line by line.
      assertEquals(item(a, pos).title + "\n\nSample Artist - Sample Song", text(d, R.id.title_text));
      assertEquals("Online\nListeners: 3 (unique: 2)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
          text(d, R.id.shoutcast_text));
      assertNull(text(d, R.id.artist_text));
    }
  }

  @Test
  public void unreadableStatusPageIsRememberedAndNotAskedAgain() throws Exception {
    for (Class<? extends Activity> screen : SCREENS) {
      Activity a = open(screen).get();
      hits.set(0);
      // A page with no status fields; every screen reuses the same server and address.
      int pos = live(a, station("<html><body>offline</body></html>"));
      for (int i = 0; i < 2; i++) {
        trackInfo(a, pos);
        Dialog d = await(a, 2);
        assertEquals(item(a, pos).title, text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals(item(a, pos).description, text(d, R.id.description_text));
        d.cancel();
        idle();
      }
      // One hit over two requests means the second dialog came up without asking the server again.
      // Because hits is reset for each screen, each screen must make its own first request.
      assertEquals(screen.getSimpleName(), 1, hits.get());
    }
  }

  @Test
  public void unopenableAssetShowsToast() throws Exception {
    for (Class<? extends Activity> screen : Arrays.asList(Audio374184.class, Audio374188.class)) {
      Activity a = open(screen).get();
      // An asset name that cannot be opened.
      item(a, 0).uri = "missing.ogg";
      trackInfo(a, 0);
      idle();
      assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      assertNull(dialog(a, 3));
      assertNull(dialog(a, 2));
    }
  }

  @Test
  public void cancellingProgressCancelsTask() throws Exception {
    for (Class<? extends Activity> screen : SCREENS) {
      Activity a = open(screen).get();
      hits.set(0);
      gate = new CountDownLatch(1);
      // gate holds the reply, so the task is still waiting when the dialog is cancelled.
      trackInfo(a, live(a, station("<html><body>1,1,1,1,1,1,Song</body></html>")));
      // Waits until the request reaches the server, so the cancel lands mid-fetch.
      for (int i = 0; i < 500 && hits.get() == 0; i++) {
        Thread.sleep(10);
      }
      dialog(a, 3).cancel();
      idle();
      // Released only after cancelling, so the task finishes its fetch with the cancel already
      // recorded.
      gate.countDown();
      CountDownLatch done = new CountDownLatch(1);
      // SERIAL_EXECUTOR runs one task at a time in order, so once this runnable runs, the work
      // queued before it has ended.
      AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
      assertTrue(done.await(5, TimeUnit.SECONDS));
      idle();
      // The cancelled task shows no info dialog.
      assertNull(screen.getSimpleName(), dialog(a, 2));
      assertNull(dialog(a, 3));
    }
  }

  @Test
  public void rotationKeepsDialogAndScroll() throws Exception {
    // An asset's tags still being read when the screen turns are read once the loaded list is back.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    tags("asset");
    Harness h = new Harness();
    ActivityController<? extends Activity> c = Robolectric.buildActivity(Audio374184.class).setup().visible();
    h.settle();
    CountDownLatch hold = new CountDownLatch(1);
    // Occupies SERIAL_EXECUTOR, so the track-info work queued behind it cannot start before the
    // screen turns.
    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try {
        hold.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    trackInfo(c.get(), 0);
    // Dialog 3 is placed in the managed set, so recreate saves it and the new activity shows it
    // again.
    manage(c.get(), 3);
    Activity a = c.recreate().get();
    // Released only after recreate, so the tags are read into the new activity.
    hold.countDown();
    h.settle();
    assertTags(await(a, 2));
    for (Class<? extends Activity> screen : SCREENS) {
      c = open(screen);
      trackInfo(c.get(), live(c.get(), STREAM));
      Dialog d = await(c.get(), 2);
      String title = text(d, R.id.title_text);
      ((ScrollView) d.findViewById(R.id.scrollview)).scrollTo(0, 40);
      // Scrolled 40 px before saving, so the restore must keep the scroll position as well as the
      // text.
      manage(c.get(), 2);
      a = c.recreate().get();
      d = await(a, 2);
      // Idled once more so the restored scroll is applied before it is read.
      idle();
      assertEquals(title, text(d, R.id.title_text));
      assertEquals(screen.getSimpleName(), 40, d.findViewById(R.id.scrollview).getScrollY());
    }
  }

  @Test
  public void statusPageFieldsInOrder() throws Exception {
    // Fields are trimmed numbers in the order current, online, peak, max, unique and bitrate.
    // Everything after the sixth comma, commas included, is the stream name, trimmed to "Band, The
    // - Song".
    Object[] got = fetch(station("<html><body> 7, 0 ,12,50,5,64,Band, The - Song </body></html>"));
    TrackMetadata m = (TrackMetadata) got[0];
    // A null code means no error was reported.
    assertNull(got[2]);
    assertEquals(Arrays.asList(7, 0, 12, 50, 5, 64), Arrays.asList(m.currentListeners, m.online,
        m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
    assertEquals("Band, The - Song", m.getStreamName());
  }

  @Test
  public void statusPageErrorsGiveCodeThenEmpty() throws Exception {
    // Starts the server and fixes the URL; each case then swaps in its own page.
    String url = station(null);
    // Expected codes: no body -1, too few fields -1, a non-number -3, a missing page 404, and an
    // unreachable server -2.
    Object[][] cases = {{"<html>no status</html>", -1}, {"<html><body>3,1,10</body></html>", -1},
        {"<html><body>3,1,10,100,2,n/a,Song</body></html>", -3}, {null, 404}, {"", -2}};
    for (Object[] c : cases) {
      page = (String) c[0];
      if ("".equals(page)) {
        // The empty-string case stops the server so the fetch cannot connect.
        server.stop(0);
      }
      Object[] got = fetch(url);
      // Every failure still ends with the shared empty metadata and reports the requested URL.
      assertSame(TrackMetadata.empty(), got[0]);
      assertEquals(Arrays.asList(url, c[1]), Arrays.asList(got[1], got[2]));
    }
    // Already stopped, so the after-test stop is skipped.
    server = null;
  }
}
