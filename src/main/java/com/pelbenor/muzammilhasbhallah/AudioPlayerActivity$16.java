package com.pelbenor.muzammilhasbhallah;

final class AudioPlayerActivity$16 implements TrackInfoLoader.Listener
{
  final AudioPlayerActivity this$0;
  final AudioItem item;

  AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo info)
  {
    AudioPlayerActivity.access$3300(this.this$0, this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 record the message. All other codes are ignored.
    if ((code != -3) && (code != -1))
      return;
    this.this$0.lastErrorMessage = message;
  }
}
