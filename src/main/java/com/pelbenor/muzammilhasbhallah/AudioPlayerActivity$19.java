package com.pelbenor.muzammilhasbhallah;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable
{
  final AudioPlayerActivity this$0;

  AudioPlayerActivity$19(AudioPlayerActivity activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dismisses dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
