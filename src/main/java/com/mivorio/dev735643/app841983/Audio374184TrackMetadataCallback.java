/*
 * Links a MetadataFetchTask to Audio374184 for one item. Some fetch errors record the failing URL
 * in lastBadUrl, and a fetched result goes to showTrackInfo together with that item.
 */
package com.mivorio.dev735643.app841983;

final class Audio374184TrackMetadataCallback implements MetadataFetchTask.Callback
{
  final Audio374184 audio;
  final AudioItem item;

  Audio374184TrackMetadataCallback (Audio374184 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override public final void onFetchError (String url, int code)
  {
    // Only codes -3 and -1 record the URL in lastBadUrl. All other codes are ignored.
    if (code != -3 && code != -1)
      return;
    audio.lastBadUrl = url;
  }

  @Override public final void onTrackMetadata (TrackMetadata result)
  {
    audio.showTrackInfo (item, result);
  }
}
