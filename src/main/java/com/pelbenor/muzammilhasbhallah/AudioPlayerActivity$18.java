package com.pelbenor.muzammilhasbhallah;

final class AudioPlayerActivity$18 implements Runnable
{
  final AudioPlayerActivity this$0;
  final AudioItem item;

  AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback when no details are available. Dialog 2 shows only the title and path, with other
    // fields blank.
    this.this$0.removeDialog(3);
    AudioPlayerActivity.access$5300(this.this$0);
    AudioPlayerActivity.access$5500(this.this$0);
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    AudioPlayerActivity.access$5100(this.this$0);
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
