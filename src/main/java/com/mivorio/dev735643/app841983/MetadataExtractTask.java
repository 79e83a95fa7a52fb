/*
 * Reads tags from an asset file descriptor on a background thread with MediaMetadataRetriever and
 * hands the resulting TrackMetadata to a listener. doInBackground delegates to extractMetadata.
 * Cancelling the task drops the listener, so onPostExecute delivers nothing afterwards.
 */
package com.mivorio.dev735643.app841983;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataExtractTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata>
    implements MetadataTask {
  private MetadataListener listener;

  public MetadataExtractTask(final MetadataListener listener) {
    this.listener = listener;
  }

  /**
   * Only the first descriptor is read, so the array must hold at least one element. A null first
   * descriptor, or a runtime failure while reading, yields TrackMetadata.empty().
   */
  private static TrackMetadata extractMetadata(final AssetFileDescriptor... fds) {
    if (fds[0] != null) {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        // Passing the offset and length limits reading to the asset's own byte range within the
        // underlying file.
        retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(),
            fds[0].getLength());

        // Falls back to the album artist when no artist is set
        return new TrackMetadata.Builder()
            .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
            .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
            .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
            .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
            .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
            .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
            .build();
      } catch (IllegalArgumentException ex) {
        ex.printStackTrace();
      } catch (RuntimeException ex) {
        ex.printStackTrace();
      } finally {
        try {
          // Runs on every path, including after the successful return.
          retriever.release();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }

    return TrackMetadata.empty();
  }

  @Override
  protected final TrackMetadata doInBackground(final AssetFileDescriptor... params) {
    return extractMetadata(params);
  }

  @Override
  protected final void onCancelled() {
    this.listener = null;
  }

  @Override
  protected final void onPostExecute(final TrackMetadata result) {
    // Delivers a result only when the task was not cancelled and a listener is still set.
    if (!isCancelled() && this.listener != null) {
      this.listener.onMetadata(result);
    }
  }
}
