package com.pelbenor.muzammilhasbhallah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @Before
    public void setUp() throws Exception
    {
        Host.reset();
    }

    @Test
    public void startsOnTheBundledPlaylistThenOnItsFile() throws Exception
    {
        Activity first = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        Host.runStartedServices();
        System.out.println(Host.texts(first.getWindow().getDecorView()));
        assertTrue(first.getFileStreamPath("playlist").exists());
    }
}
