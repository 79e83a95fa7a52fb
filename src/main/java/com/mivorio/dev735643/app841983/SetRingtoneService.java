/*
 * Handles one ringtone request per intent on the IntentService worker thread. It picks the public
 * folder from the type, copies the source into a file named after the last segment of the item's
 * uri, then replaces that file's media store row and points the system default at the new row. Any
 * IOException or RuntimeException leaves the result at ERROR, so one local broadcast goes out per
 * intent either way.
 */
package com.mivorio.dev735643.app841983;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist folder, or a remote file) into the public Ringtones,
 * Notifications or Alarms folder, registers it with the media store and makes it the default
 * sound of RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 * Broadcasts RINGTONE_SET or ERROR locally.
 */
public final class SetRingtoneService extends IntentService {
  /**
   * Prefix of both the extra names and the broadcast actions, which keeps every key specific to
   * this service.
   */
  private static final String PREFIX = "com.mivorio.dev735643.app841983.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    // A missing type falls back to the ringtone slot, which then also decides the folder and the
    // flags below.
    final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // Starts as the error action and is switched only after the media store accepts the row.
    String result = PREFIX + "ERROR";
    try {
      final File folder = Environment.getExternalStoragePublicDirectory(
          type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
              type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                  Environment.DIRECTORY_RINGTONES);
      // The result is ignored: if the folder cannot be made, opening the output stream throws and
      // ERROR is broadcast.
      folder.mkdirs();
      // Only the last path segment names the file, so a later track with the same name replaces
      // the earlier file.
      final File file = new File(folder, new File(item.uri).getName());
      // Assets are read from the AUDIO_FOLDER extra joined to the item's uri, other items are
      // fetched from the uri itself, and both streams close when the block ends, also on failure.
      // A null item throws here and is caught below.
      try (InputStream in = item.isAsset() ?
          getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + item.uri) :
          new URL(item.uri).openStream();
           OutputStream out = new FileOutputStream(file)) {
        final byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, count);
        }
      }
      final String path = file.getAbsolutePath();
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, path);
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
          type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      // A file set before is registered anew, so its old row goes first.
      final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
      getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
      final Uri uri = getContentResolver().insert(table, values);
      // A null uri from insert keeps the ERROR result and leaves the default sound untouched.
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = PREFIX + "RINGTONE_SET";
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    } catch (RuntimeException ex) {
      // For example a SecurityException when writing settings is not allowed.
      ex.printStackTrace();
    }
    // Runs after success and after any caught exception alike, so listeners get an answer either
    // way.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
  }
}
