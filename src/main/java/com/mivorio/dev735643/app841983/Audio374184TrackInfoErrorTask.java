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
    audio.removeDialog (3);
    // 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText (audio, R.string.unable_to_get_track_info, 1).show ();
  }
}
