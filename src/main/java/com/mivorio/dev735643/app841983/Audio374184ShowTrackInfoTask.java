/*
 * A Runnable that opens the track-info dialog for one item with no looked-up metadata. It closes
 * the fetching dialog, clears the old info, copies title and description from the item, blanks
 * artist, album, year and the Shoutcast field, refreshes the views and shows the info dialog.
 */
package com.mivorio.dev735643.app841983;

final class Audio374184ShowTrackInfoTask implements Runnable
{
  final Audio374184 audio;
  final AudioItem item;

  Audio374184ShowTrackInfoTask (Audio374184 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Shows title and description only, with every looked-up field blank. Here prepareInfoDialog
   * runs before the fields are filled.
   */
  @Override public final void run ()
  {
    audio.removeDialog (Audio374184.DIALOG_FETCHING_TRACK_INFO);
    audio.resetTrackInfo ();
    audio.prepareInfoDialog ();
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    audio.updateInfoViews ();
    audio.showingTrackInfo = true;
    audio.showDialog (Audio374184.DIALOG_TRACK_INFO);
  }
}
