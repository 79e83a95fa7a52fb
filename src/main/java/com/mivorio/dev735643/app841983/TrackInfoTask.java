/*
 * Reads the title, artist, album and year tags of the first url on the background thread and hands
 * the result to the listener on the main thread. A cancelled task drops its listener, so no result
 * is delivered after cancel.
 */
package com.mivorio.dev735643.app841983;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file; a failed read gives the empty result. */
public final class TrackInfoTask extends AsyncTask<String, Void, TrackMetadata>
    implements MetadataTask {
  private MetadataListener listener;

  public TrackInfoTask(final MetadataListener listener) {
    this.listener = listener;
  }

  @Override
  protected final TrackMetadata doInBackground(final String... urls) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only urls[0] is read; a source the retriever cannot open throws a RuntimeException, which
      // yields the shared empty result.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return new TrackMetadata.Builder()
          .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
          .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
          .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
          .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
          .build();
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      return TrackMetadata.empty();
    } finally {
      try {
        // Runs on success and failure alike, so the retriever is released either way.
        retriever.release();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  protected final void onCancelled() {
    this.listener = null;
  }

  @Override
  protected final void onPostExecute(final TrackMetadata result) {
    // Both checks keep a result from reaching a listener that cancellation has dropped.
    if (!isCancelled() && this.listener != null) {
      this.listener.onMetadata(result);
    }
  }
}
