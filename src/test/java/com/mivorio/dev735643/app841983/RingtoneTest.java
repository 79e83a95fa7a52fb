/*
 * Tests setting a track as ringtone, notification or alarm sound, from a screen's context-menu
 * choice through the consent and storage-permission dialogs to the stored default. The service
 * writes the audio into a public directory and a media-store row. Media plays the system media
 * store under the "media" authority, so RingtoneManager's default lookups resolve to rows the
 * tests can read back. A local receiver gathers every RINGTONE_SET or ERROR broadcast into results
 * in arrival order. Each test opens screens through open, acts through choose or the dialog
 * buttons, and then checks results, toasts and the stored defaults.
 */
package com.mivorio.dev735643.app841983;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  /**
   * Prefix of the service's action and extra names: the broadcast actions the receiver listens for
   * and the Intent extras in serviceReportsFailedCopy are built from it.
   */
  private static final String S = Harness.P + "SetRingtoneService.";
  private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /**
   * Actions of the broadcasts received, in order; an empty list means the service reported nothing
   * at all.
   */
  private final List<String> results = new ArrayList<>();
  private Harness h;
  private Media media;

  /** The system media store, as far as RingtoneManager needs it: rows, audio MIME type, file. */
  public static final class Media extends ContentProvider {
    /**
     * Rows keyed by id. Ids come from next, so the first insert gets 1, and no id is reused even
     * after a delete.
     */
    final Map<Long, ContentValues> rows = new HashMap<>();
    long next;

    @Override public boolean onCreate() {
      return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      // Pre-increment makes ids start at 1. The returned URI carries the id that getType, openFile
      // and assertDefault parse back out.
      rows.put(++next, values);
      return ContentUris.withAppendedId(uri, next);
    }

    @Override public int delete(Uri uri, String where, String[] args) {
      int before = rows.size();
      // Matches only on the file path in args[0] and ignores the where text; the count of removed
      // rows is the size difference.
      rows.values().removeIf(v -> v.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
      return before - rows.size();
    }

    @Override public String getType(Uri uri) {
      // A known id reads as audio and an unknown one as having no type.
      return rows.containsKey(ContentUris.parseId(uri)) ? "audio/ogg" : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Opens, read-only, the file that the row's DATA path names.
      String path = rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA);
      return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      // Queries find nothing and updates change nothing; the tests go through insert, delete, type
      // and file access only.
      return null;
    }

    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
      return 0;
    }
  }

  @Before
  public void setUp() {
    // Storage must read as mounted before each test; refusalsShowToasts unmounts it to reach the
    // no-storage toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registered under "media", the authority MediaStore URIs use, so the service's inserts land
    // in media.rows.
    media = Robolectric.setupContentProvider(Media.class, "media");
    h = new Harness();
    // One receiver takes both outcomes, so results also records their relative order.
    IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
    filter.addAction(S + "ERROR");
    LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        results.add(i.getAction());
      }
    }, filter);
  }

  private <T extends Activity> T open(Class<T> screen) throws Exception {
    T a = Robolectric.buildActivity(screen).setup().visible().get();
    h.settle();
    return a;
  }

  /**
   * The row's view fills a fresh ContextMenuBuilder as a long press would, so the entries follow
   * current state such as telephony. The entry is matched by title string, and null means the row
   * offers no such entry.
   */
  private static MenuItem item(Activity a, int pos, int title) {
    RecyclerView list = a.findViewById(R.id.recycler);
    ContextMenuBuilder menu = new ContextMenuBuilder(a);
    list.findViewHolderForAdapterPosition(pos).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().equals(a.getString(title))) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void choose(Activity a, int pos, int title) throws Exception {
    // Delivers the item straight to the activity with no menu dialog, then settles the harness
    // before the caller asserts.
    a.onContextItemSelected(item(a, pos, title));
    h.settle();
  }

  private void assertDefault(int type, String dir, String name, byte[] content) throws Exception {
    // Reads the default back through RingtoneManager, so it must point at a row that media.rows
    // holds. That row's path must be the named file in dir's public directory, and the file must
    // hold exactly the expected bytes.
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(h.app, type);
    assertTrue("no default of type " + type, uri != null);
    File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
    ContentValues row = media.rows.get(ContentUris.parseId(uri));
    assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
    assertArrayEquals(content, Files.readAllBytes(file.toPath()));
  }

  private static byte[] asset(Activity a, String path) throws Exception {
    try (InputStream in = a.getAssets().open(path)) {
      return in.readAllBytes();
    }
  }

  private static void click(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    // Idling the main looper runs what the click posts, such as the next dialog or a started
    // activity.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void assertDialog(Activity a, int message) {
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    // Compares the message view with the string resource, so the right step of the consent
    // sequence is showing.
    assertEquals(a.getString(message), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
  }

  private void writeSettings(int mode) {
    // The tests flip this app-op between MODE_ERRORED and MODE_ALLOWED to steer whether the screen
    // must first ask for consent to change system settings.
    shadowOf((AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), mode);
  }

  // Asset (two screens) and remote file become the default of each type.
  @Test
  public void setsEachDefaultSound() throws Exception {
    // Storage permission is granted up front, so each choice goes straight to the service.
    shadowOf(h.app).grantPermissions(WRITE);
    Activity a = open(Audio373622.class);
    // Each screen picks a different row and type, so every type and public directory is checked
    // once.
    choose(a, 0, R.string.audio_context_menu_ringtone);
    assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "bell.ogg",
        asset(a, "Audio373622/bell.ogg"));
    a = open(Audio374184.class);
    choose(a, 1, R.string.audio_context_menu_notification_sound);
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "whistle.ogg",
        asset(a, "Audio374184/whistle.ogg"));
    a = open(Audio374188.class);
    choose(a, 2, R.string.audio_context_menu_alarm_sound);
    assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone.ogg",
        Files.readAllBytes(new File("src/test/resources/server/remote/tone.ogg").toPath()));
    // Exactly one success per choice and no ERROR.
    assertEquals(List.of(S + "RINGTONE_SET", S + "RINGTONE_SET", S + "RINGTONE_SET"), results);
  }

  // Consent dialog, write-settings screen, rationale, permission, then the sound is set.
  @Test
  public void asksConsentThenStoragePermission() throws Exception {
    // With settings writes refused and a rationale due, the choice has to pass through both
    // dialogs before anything is set.
    writeSettings(AppOpsManager.MODE_ERRORED);
    shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
    Activity a = open(Audio374184.class);
    choose(a, 0, R.string.audio_context_menu_alarm_sound);
    assertDialog(a, R.string.write_settings_permission_request);
    click(DialogInterface.BUTTON_POSITIVE);
    // The positive button must start the system write-settings screen for result, aimed at this
    // package's URI.
    ShadowActivity.IntentForResult settings = shadowOf(a).peekNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
    // Allowed before RESULT_OK arrives, so the next step sees write access granted.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
    // Because the rationale flag was set, the rationale dialog comes before the request itself.
    assertDialog(a, R.string.file_save_permission_request);
    click(DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    assertArrayEquals(new String[] {WRITE}, asked.requestedPermissions);
    h.settle();
    // Nothing may be set while the storage request is pending.
    assertEquals(List.of(), results);
    shadowOf(h.app).grantPermissions(WRITE);
    // The grant goes into the shadow before the callback, so any permission check made after the
    // callback passes.
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    h.settle();
    // Row 0 of Audio374184 is hello.ogg, written to the alarms directory.
    assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "hello.ogg", asset(a, "Audio374184/hello.ogg"));
  }

  // Refusals: settings not granted, or storage permission denied, set nothing.
  @Test
  public void refusedConsentOrPermissionSetsNothing() throws Exception {
    // A cancelled consent must end the flow before the storage permission is even requested.
    writeSettings(AppOpsManager.MODE_ERRORED);
    Activity a = open(Audio373622.class);
    choose(a, 0, R.string.audio_context_menu_notification_sound);
    click(DialogInterface.BUTTON_POSITIVE);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(null, shadowOf(a).getLastRequestedPermission());
    writeSettings(AppOpsManager.MODE_ALLOWED);
    // With consent allowed and no rationale set, the choice goes straight to the storage request,
    // which is then denied.
    choose(a, 1, R.string.audio_context_menu_ringtone);
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    h.settle();
    assertEquals(List.of(), results);
    // No ringtone default was written, not just no broadcast sent.
    assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
  }

  // Refused with a toast: live stream, unmounted storage, ringtone without telephony.
  @Test
  public void refusalsShowToasts() throws Exception {
    shadowOf(h.app).grantPermissions(WRITE);
    Activity a = open(Audio373622.class);
    // Row 2 of Audio373622 is a live stream, which cannot be saved; the toast names the sound
    // type.
    choose(a, 2, R.string.audio_context_menu_notification_sound);
    assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
        ShadowToast.getTextOfLatestToast());
    a = open(Audio374184.class);
    // Unmounted only after the screen has opened, so only the set attempt sees the missing
    // storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    choose(a, 0, R.string.audio_context_menu_alarm_sound);
    assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    a = open(Audio374188.class);
    // Taken while telephony is present, because once the phone type is none the row stops offering
    // the entry, as the next assertion checks.
    MenuItem ringtone = item(a, 0, R.string.audio_context_menu_ringtone);
    shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertEquals(null, item(a, 0, R.string.audio_context_menu_ringtone));
    // Selecting the stale entry must still refuse with the Wi-Fi toast and send no broadcast.
    a.onContextItemSelected(ringtone);
    h.settle();
    assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    assertEquals(List.of(), results);
  }

  // A remote file that cannot be fetched is reported as ERROR.
  @Test
  public void serviceReportsFailedCopy() throws Exception {
    // Starts the service directly with the three extras a screen passes: the item, its asset
    // folder and the ringtone type.
    Intent i = new Intent(h.app, SetRingtoneService.class)
        .putExtra(S + "AUDIO_ITEM", new AudioItem("Gone", "", "http://localhost:8765/remote/gone.ogg", StreamType.FILE))
        .putExtra(S + "AUDIO_FOLDER", "Audio374188")
        .putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
    h.app.startService(i);
    h.settle();
    // The failed copy is reported once as ERROR, and no alarm default is written.
    assertEquals(List.of(S + "ERROR"), results);
    assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM));
  }
}
