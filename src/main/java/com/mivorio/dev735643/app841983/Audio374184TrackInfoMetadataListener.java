package com.mivorio.dev735643.app841983;

final class Audio374184TrackInfoMetadataListener
    implements MetadataListener
{
  final Audio374184 this$0;
  final AudioItem item;

  Audio374184TrackInfoMetadataListener (Audio374184 audio374184, AudioItem audioitem)
  {
    this$0 = audio374184;
    item = audioitem;
  }

  @Override public final void onMetadata (TrackMetadata trackinfo)
  {
    this$0.removeDialog (3);
    this$0.resetTrackInfo ();
    this$0.infoTitle = item.title;
    // A null result blanks artist, album and year, so values from a previously shown track are not
    // kept.
    if (trackinfo != null)
    {
      this$0.infoArtist = trackinfo.getArtist ();
      this$0.infoAlbum = trackinfo.getAlbum ();
      this$0.infoYear = trackinfo.getYear ();
    } else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    // Always blank here, because only title, description, artist, album and year come from this
    // lookup.
    this$0.infoShoutcast = "";
    this$0.infoDescription = item.description;
    this$0.updateInfoViews ();
    // Set before the dialog is prepared and shown.
    this$0.showingTrackInfo = true;
    this$0.prepareInfoDialog ();
    this$0.showDialog (2);
  }
}
