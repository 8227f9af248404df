package com.pelbenor.muzammilhasbhallah;

final class AudioPlayerActivity$17 implements TrackDetailsListener
{
  final AudioPlayerActivity this$0;
  final AudioItem item;

  AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onDetails(TrackInfo details)
  {
    // Dialog 3 is dismissed before the details are copied in and dialog 2 is shown.
    this.this$0.removeDialog(3);
    AudioPlayerActivity.access$5300(this.this$0);
    this.this$0.infoTitle = this.item.title;
    if (details != null)
    {
      this.this$0.infoArtist = details.artist;
      this.this$0.infoAlbum = details.album;
      this.this$0.infoYear = details.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    AudioPlayerActivity.access$5100(this.this$0);
    this.this$0.trackInfoShown = true;
    AudioPlayerActivity.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
