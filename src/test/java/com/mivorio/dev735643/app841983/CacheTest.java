/*
 * Drives AudioCacheService through a Harness: screens bind to it, intents named P plus an
 * AudioCache.action name start it, and a local receiver records the broadcasts it answers with.
 * Each test first registers null for both map files and builds a fresh harness, and ends by
 * destroying the cache service. Downloads come from the harness's local HTTP server, so sizes can
 * be checked against the files under src/test/resources/server.
 */
package com.mivorio.dev735643.app841983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The download cache, from the screens' binding and the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * SHARED is the map file the service's cacheMap is registered under; OWN is the screen's own map
   * file, which the first test shows merged into SHARED and then removed.
   */
  private static final String P = Harness.P, SHARED = "audio_cache.dat", OWN = "Audio373622_cache.dat";
  private static final String TONE = "http://localhost:8765/remote/tone.ogg";
  /**
   * Every broadcast caught by receivers added through listen, in arrival order.
   */
  private final List<Intent> got = new ArrayList<>();
  private Harness h;

  @Before
  public void setUp() throws Exception {
    // Both map names start each test with null registered, before the harness creates the service.
    AudioCacheService.registerMap(SHARED, null);
    AudioCacheService.registerMap(OWN, null);
    h = new Harness();
  }

  @After
  public void tearDown() throws Exception {
    // Only the service is destroyed; the harness server stays up for the next test in this JVM.
    h.cache.onDestroy();
  }

  private void listen(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(P + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got.add(intent);
      }
    }, filter);
  }

  /**
   * The first recorded intent with that action, or null, in which case the caller's getStringExtra
   * throws.
   */
  private Intent got(String action) {
    for (Intent intent : got) {
      if (intent.getAction().equals(P + action)) {
        return intent;
      }
    }
    return null;
  }

  /**
   * Explicit service intent with action P + "AudioCache.action." + name and the source uri under
   * extra.FROM_URI.
   */
  private Intent request(String action, String uri) {
    return new Intent(P + "AudioCache.action." + action, null, h.app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", uri);
  }

  /**
   * Marks key as downloaded at the path the map itself chooses and makes its parent folder, but
   * creates no file; callers create one when the test needs it on disk.
   */
  private File cached(AudioCacheMap map, String key) {
    File file = new File(map.newPath(key));
    assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
    map.setPath(key, file.getPath());
    map.setDownloaded(key, true);
    return file;
  }

  /**
   * Up to 300 rounds of draining the main looper and sleeping 10 ms, about 3 seconds, then fails
   * if the condition still does not hold.
   */
  private void await(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void screenBindsMergesItsFileAndSyncsItems() throws Exception {
    // The saved own map has bell downloaded with no file on disk, and chime with a real file and
    // PLAYING status.
    AudioCacheMap old = new AudioCacheMap(null);
    cached(old, "bell.ogg");
    File kept = cached(old, "chime.ogg");
    assertTrue(kept.createNewFile());
    old.setStatus("chime.ogg", CacheItem.Status.PLAYING);
    File own = h.app.getFileStreamPath(OWN);
    old.write(own);
    ActivityController<Audio373622> screen = Robolectric.buildActivity(Audio373622.class).setup();
    h.settle();
    // Once bound, the service works on the map registered for SHARED, and bell's downloaded flag
    // from OWN is visible there.
    assertSame(h.cache.cacheMap, AudioCacheService.getMap(SHARED));
    assertTrue(h.cache.getItem("bell.ogg").downloaded);
    int bound = shadowOf(h.app).getBoundServiceConnections().size();
    screen.stop();
    // Stopping the screen drops two bound connections.
    assertEquals(bound - 2, shadowOf(h.app).getBoundServiceConnections().size());
    screen.start();
    // After the restart, bell, whose file is missing, loses its downloaded flag, and the own file
    // is deleted.
    await(() -> !h.cache.getItem("bell.ogg").downloaded && !own.exists());
    // chime's file exists, so it stays downloaded, while its PLAYING status becomes STOPPED.
    assertTrue(h.cache.getItem("chime.ogg").downloaded);
    assertEquals(CacheItem.Status.STOPPED, h.cache.getItem("chime.ogg").status);
  }

  @Test
  public void downloadFetchesIntoCacheWithProgressAndAutoplay() throws Exception {
    listen("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED");
    // Captures the download notification as it stands at each PROGRESS broadcast, so its text and
    // maximum can be checked after the download ends.
    NotificationManager manager = (NotificationManager) h.cache.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> shown = new ArrayList<>();
    IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
      }
    }, progress);
    // Broadcast the test expects the service to send once the download finishes with AUTOPLAY set.
    PendingIntent autoplay = PendingIntent.getBroadcast(h.app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    h.app.startService(request("DOWNLOAD", TONE).putExtra(P + "extra.AUTOPLAY", true)
        .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
    h.settle();
    assertEquals(TONE, got("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
    File file = new File(got("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    assertEquals(new File("src/test/resources/server/remote/tone.ogg").length(), file.length());
    assertEquals(h.cache.getCachePath(TONE), file.getPath());
    assertTrue(h.cache.isDownloaded(TONE));
    Notification notification = shown.get(0);
    assertEquals(file.getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The progress maximum equals the file length, so progress is counted in bytes.
    assertEquals(file.length(), notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertTrue(shadowOf(h.cache).isForegroundStopped());
    assertTrue(shadowOf(h.app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
  }

  @Test
  public void htmlAnswerIsRefusedWithMessageUnderErrorMessage() throws Exception {
    // The harness serves .html as text/html; the download must be refused with that type in
    // ERROR_MESSAGE, the item marked ERROR and no file left.
    String page = "http://localhost:8765/stream/7.html";
    listen("AudioCache.broadcast.ERROR");
    h.app.startService(request("DOWNLOAD", page));
    h.settle();
    Intent error = got("AudioCache.broadcast.ERROR");
    assertEquals(page, error.getStringExtra(P + "extra.FILE"));
    assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.Status.ERROR, h.cache.getItem(page).status);
    assertFalse(new File(h.cache.getCachePath(page)).exists());
    assertTrue(shadowOf(h.cache).isForegroundStopped());
  }

  @Test
  public void downloadThatFetchesNothingHoldsNoForeground() throws Exception {
    // TONE already has a real cached file, so its request ends in ALREADY_IN_CACHE, and the empty
    // uri fetches nothing; neither may post a foreground notification.
    assertTrue(cached(h.cache.cacheMap, TONE).createNewFile());
    listen("AudioCache.broadcast.ALREADY_IN_CACHE");
    h.app.startService(request("DOWNLOAD", TONE));
    h.app.startService(request("DOWNLOAD", ""));
    h.settle();
    assertEquals(TONE, got("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
    assertNull(shadowOf(h.cache).getLastForegroundNotification());
  }

  @Test
  public void deleteRemovesFileOrReportsPath() throws Exception {
    // Its cache path becomes a folder holding another folder, so deleting it fails and the ERROR
    // names that path.
    String stuck = "http://localhost:8765/remote/episode1.ogg";
    File file = cached(h.cache.cacheMap, TONE);
    assertTrue(file.createNewFile());
    File folder = cached(h.cache.cacheMap, stuck);
    assertTrue(new File(folder, "inside").mkdirs());
    listen("AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR");
    h.app.startService(request("DELETE", TONE));
    h.app.startService(request("DELETE", stuck));
    h.settle();
    // settle may return before both answers arrive, so the test waits for two broadcasts.
    await(() -> got.size() == 2);
    assertEquals(file.getPath(), got("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    assertFalse(file.exists());
    assertFalse(h.cache.isDownloaded(TONE));
    Intent error = got("AudioCache.broadcast.ERROR");
    assertEquals(stuck, error.getStringExtra(P + "extra.FILE"));
    assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(folder.getPath()));
  }

  @Test
  public void savedCacheIsKnownAfterRestart() throws Exception {
    // Downloads and saves to SHARED, destroys the service, then a fresh harness loads that file
    // and must still know the track and find its file.
    h.app.startService(request("DOWNLOAD", TONE));
    h.settle();
    h.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, h.app, AudioCacheService.class)
        .putExtra(P + "extra.FILENAME", SHARED));
    h.settle();
    assertTrue(h.app.getFileStreamPath(SHARED).isFile());
    h.cache.onDestroy();
    h.settle();
    AudioCacheService.registerMap(SHARED, null);
    h = new Harness();
    h.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, h.app, AudioCacheService.class)
        .putExtra(P + "extra.FILENAME", SHARED));
    h.settle();
    h.cache.setCurrent(SHARED);
    assertTrue(h.cache.isDownloaded(TONE));
    assertTrue(new File(h.cache.getCachePath(TONE)).isFile());
  }

  @Test
  public void changeWhileSavingIsSavedNextTime() throws Exception {
    Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, h.app, AudioCacheService.class)
        .putExtra(P + "extra.FILENAME", SHARED).putExtra(P + "extra.ONLY_IF_CHANGED", true);
    h.cache.setStatus("bell.ogg", CacheItem.Status.QUEUED);
    h.cache.onStartCommand(save, 0, 1);
    // The save is handed on to AudioCacheSaver, taken from the started-service queue and run here
    // by hand.
    Intent saver = shadowOf(h.app).getNextStartedService();
    Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
    Thread.sleep(5);
    // This change lands after the saver has run, so the second save with ONLY_IF_CHANGED must
    // still write it to disk.
    h.cache.setStatus("bell.ogg", CacheItem.Status.DOWNLOADED);
    h.settle();
    h.app.startService(save);
    h.settle();
    assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.read(h.app.getFileStreamPath(SHARED)).getStatus("bell.ogg"));
  }

  @Test
  public void loadedMapKeepsEntriesMadeMeanwhile() throws Exception {
    // Disk has bell ERROR and chime DOWNLOADED; bell is QUEUED in memory before the load, and the
    // result must keep QUEUED for bell while gaining chime.
    AudioCacheMap disk = new AudioCacheMap(null);
    disk.setStatus("bell.ogg", CacheItem.Status.ERROR);
    disk.setStatus("chime.ogg", CacheItem.Status.DOWNLOADED);
    disk.write(h.app.getFileStreamPath(SHARED));
    h.cache.setStatus("bell.ogg", CacheItem.Status.QUEUED);
    h.cache.setCurrent(SHARED);
    h.settle();
    assertEquals(CacheItem.Status.QUEUED, h.cache.getItem("bell.ogg").status);
    assertEquals(CacheItem.Status.DOWNLOADED, h.cache.getItem("chime.ogg").status);
  }

  @Test
  public void cancelStopsQueuedDownloadOnly() throws Exception {
    h.cache.download(TONE);
    Intent fetch = null;
    // Drains every started intent and keeps the last FileDownloader one, the queued fetch.
    for (Intent next; (next = shadowOf(h.app).getNextStartedService()) != null; ) {
      fetch = next.getComponent().getClassName().endsWith("FileDownloader") ? next : fetch;
    }
    h.cache.cancelDownload(TONE);
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    // The intent started by cancelDownload reaches the downloader before the fetch is handled, so
    // the fetch runs already cancelled and writes no file.
    downloader.onStartCommand(shadowOf(h.app).getNextStartedService(), 0, 1);
    downloader.onHandleIntent(fetch);
    h.settle();
    assertEquals(CacheItem.Status.CANCELLED, h.cache.getItem(TONE).status);
    assertFalse(new File(h.cache.getCachePath(TONE)).exists());
    assertTrue(shadowOf(h.cache).isForegroundStopped());
    // A second cancel of an item no longer queued starts nothing.
    h.cache.cancelDownload(TONE);
    assertNull(shadowOf(h.app).getNextStartedService());
  }
}
