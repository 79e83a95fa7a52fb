/*
 * A Runnable that closes the track-info fetching dialog and shows a long toast saying the track
 * info could not be got.
 */
package com.mivorio.dev735643.app841983;

import android.widget.Toast;

final class Audio374184TrackInfoErrorTask implements Runnable
{
  final Audio374184 audio;

  Audio374184TrackInfoErrorTask (Audio374184 audio)
  {
    this.audio = audio;
  }

  @Override public final void run ()
  {
    audio.removeDialog (Audio374184.DIALOG_FETCHING_TRACK_INFO);
    Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
  }
}
