package com.mivorio.dev735643.app841983;

final class Audio374184TrackMetadataCallback implements MetadataFetchTask.Callback
{
  final Audio374184 this$0;
  final AudioItem item;

  Audio374184TrackMetadataCallback (Audio374184 audio374184, AudioItem audioitem)
  {
    this$0 = audio374184;
    item = audioitem;
  }

  @Override public final void onFetchError (String message, int i)
  {
    // Only codes -3 and -1 record the message in lastBadHtml. All other codes are ignored.
    if (i != -3 && i != -1)
      return;
    this$0.lastBadHtml = message;
  }

  @Override public final void onTrackMetadata (TrackMetadata result)
  {
    this$0.showTrackInfo (item, result);
  }
}
