package com.pelbenor.muzammilhasbhallah;

/**
 * Playback runs outside this code. The playlist managers hand this class each playlist they load
 * or expand, and it keeps the last one.
 */
public class AudioService
{
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
