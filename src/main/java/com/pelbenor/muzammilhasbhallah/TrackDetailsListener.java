/*
 * A single callback that receives a track's tags as a TrackInfo.
 */
package com.pelbenor.muzammilhasbhallah;

interface TrackDetailsListener
{
    void onDetails(TrackInfo info);
}
