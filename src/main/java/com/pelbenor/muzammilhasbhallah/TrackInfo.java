package com.pelbenor.muzammilhasbhallah;

/** The tags of a track's file. */
public class TrackInfo
{
    public String title;
    public String artist;
    public String album;
    public String year;
}
