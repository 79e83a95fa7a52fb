/*
 * Takes the result of a metadata lookup for one item and shows it in the track-info dialog. It
 * closes the fetching dialog and resets the info, then fills title and description from the item
 * and artist, album and year from the metadata. Last it refreshes the views and shows the dialog.
 */
package com.mivorio.dev735643.app841983;

final class Audio374184TrackInfoMetadataListener
    implements MetadataListener
{
  final Audio374184 audio;
  final AudioItem item;

  Audio374184TrackInfoMetadataListener (Audio374184 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override public final void onMetadata (TrackMetadata metadata)
  {
    audio.removeDialog (Audio374184.DIALOG_FETCHING_TRACK_INFO);
    audio.resetTrackInfo ();
    audio.infoTitle = item.title;
    // A null result blanks artist, album and year, so values from a previously shown track are not
    // kept.
    if (metadata != null)
    {
      audio.infoArtist = metadata.getArtist ();
      audio.infoAlbum = metadata.getAlbum ();
      audio.infoYear = metadata.getYear ();
    } else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    // Always blank here, because only title, description, artist, album and year come from this
    // lookup.
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    // The views are refreshed from the fields set above, so every assignment has to come before
    // this call.
    audio.updateInfoViews ();
    // Set before the dialog is prepared and shown.
    audio.showingTrackInfo = true;
    audio.prepareInfoDialog ();
    audio.showDialog (Audio374184.DIALOG_TRACK_INFO);
  }
}
