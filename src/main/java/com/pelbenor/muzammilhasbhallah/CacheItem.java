package com.pelbenor.muzammilhasbhallah;

/** One entry of an audio cache: a URL's download state and where its file stands. */
public class CacheItem
{
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheItemState state = CacheItemState.READY;
    public int progress;
    public int priority;
    public boolean downloaded;
    public String filePath = "";

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
