package com.pelbenor.muzammilhasbhallah;

/** The player's screen with its own track-info pieces, which also name the track. */
public class Audioplayer_1614839081_a013d6b8c8 extends AudioPlayerActivity
{
    boolean infoRequested;
    String lastPlaylistId;

    @Override
    TrackInfoLoader.Listener newLoaderListener(AudioItem item)
    {
        return new Audioplayer_1614839081_a013d6b8c8$16(this, item);
    }

    @Override
    TrackDetailsListener newDetailsListener(AudioItem item)
    {
        return new Audioplayer_1614839081_a013d6b8c8$17(this, item);
    }

    @Override
    Runnable newNoDetailsRunnable(AudioItem item)
    {
        return new Audioplayer_1614839081_a013d6b8c8$18(this, item);
    }

    @Override
    Runnable newNoPathRunnable()
    {
        return new Audioplayer_1614839081_a013d6b8c8$19(this);
    }
}
