package com.mivorio.dev735643.app841983;

final class Audio374184ShowTrackInfoTask implements Runnable
{
  final Audio374184 this$0;
  final AudioItem item;

  Audio374184ShowTrackInfoTask (Audio374184 audio374184, AudioItem audioitem)
  {
    this$0 = audio374184;
    item = audioitem;
  }

  /**
   * Shows title and description only, with every looked-up field blank. Here prepareInfoDialog
   * runs before the fields are filled.
   */
  @Override public final void run ()
  {
    this$0.removeDialog (3);
    this$0.resetTrackInfo ();
    this$0.prepareInfoDialog ();
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoShoutcast = "";
    this$0.infoDescription = item.description;
    this$0.updateInfoViews ();
    this$0.showingTrackInfo = true;
    this$0.showDialog (2);
  }
}
