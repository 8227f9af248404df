package com.pelbenor.muzammilhasbhallah;

/** A track of the playlist: its title and the path of its file. */
public class AudioItem
{
    public final String title;
    public final String path;

    public AudioItem(String title, String path)
    {
        this.title = title;
        this.path = path;
    }
}
