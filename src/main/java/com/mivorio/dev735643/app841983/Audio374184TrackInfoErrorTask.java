package com.mivorio.dev735643.app841983;

import android.widget.Toast;

final class Audio374184TrackInfoErrorTask implements Runnable
{
  final Audio374184 this$0;

  Audio374184TrackInfoErrorTask (Audio374184 audio374184)
  {
    this$0 = audio374184;
  }

  @Override public final void run ()
  {
    this$0.removeDialog (3);
    // 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText (this$0, R.string.unable_to_get_track_info, 1).show ();
  }
}
