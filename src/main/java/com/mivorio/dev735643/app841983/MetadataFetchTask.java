/*
 * Fetches a stream's status page off the main thread and turns its comma-separated body into a
 * TrackMetadata. doInBackground keeps the address and any failure code in fields. onPostExecute,
 * back on the main thread, reports that code through onFetchError and then always passes a result
 * to onTrackMetadata. Cancelling clears the callback, so neither call is made.
 */
package com.mivorio.dev735643.app841983;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast-style status page, "<stream>/7.html", whose body is "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata>
    implements MetadataTask {
  /**
   * Non-greedy and DOTALL, so it captures the text of the first body element even when that text
   * spans lines.
   */
  private static final Pattern BODY =
      Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * onFetchError gets the stream address and an HTTP status or -1 (no status line in the page),
   * -2 (read failed) or -3 (a field is not a number); onTrackMetadata follows with the empty result.
   */
  public interface Callback {
    void onTrackMetadata(TrackMetadata metadata);

    void onFetchError(String url, int code);
  }

  private Callback callback;
  private String url;
  /**
   * Zero means success; doInBackground sets it to an HTTP status or a negative code, and
   * onPostExecute reads it.
   */
  private int error;

  public MetadataFetchTask(final Callback callback) {
    this.callback = callback;
  }

  private static String read(final InputStream in) throws IOException {
    final ByteArrayOutputStream page = new ByteArrayOutputStream();
    final byte[] buffer = new byte[4096];
    for (int count; (count = in.read(buffer)) > 0; ) {
      page.write(buffer, 0, count);
    }
    in.close();
    return page.toString("UTF-8");
  }

  @Override
  protected final TrackMetadata doInBackground(final String... urls) {
    url = urls[0];
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url.replaceFirst("/*$", "/7.html")).openConnection();
      // SHOUTcast servers send the status page, not the stream, to a browser's user agent.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Any status other than 200 is passed on as the error code, including the -1 that
      // getResponseCode gives for a reply that is not valid HTTP.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        error = connection.getResponseCode();
        return TrackMetadata.empty();
      }
      final Matcher body = BODY.matcher(read(connection.getInputStream()));
      // A limit of 7 keeps commas inside the title: "5,1,9,100,7,128,Artist, Song" gives the title
      // "Artist, Song". A page without a body element yields no fields, which leads to error -1.
      final String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
      if (fields.length < 7) {
        error = -1;
        return TrackMetadata.empty();
      }
      final TrackMetadata metadata = new TrackMetadata.Builder().build();
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      // online takes the second field, the status value.
      metadata.online = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
      metadata.streamName = fields[6].trim();
      return metadata;
    } catch (NumberFormatException ex) {
      error = -3;
    } catch (IOException ex) {
      ex.printStackTrace();
      error = -2;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    // Only the two catch blocks reach this line; every success path has already returned.
    return TrackMetadata.empty();
  }

  @Override
  protected final void onCancelled() {
    // Clearing the callback means a fetch that finishes after a cancel reaches no one.
    this.callback = null;
  }

  @Override
  protected final void onPostExecute(final TrackMetadata result) {
    if (!isCancelled() && this.callback != null) {
      if (error != 0) {
        this.callback.onFetchError(url, error);
      }
      this.callback.onTrackMetadata(result);
    }
  }
}
