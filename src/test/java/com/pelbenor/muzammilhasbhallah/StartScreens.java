package com.pelbenor.muzammilhasbhallah;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README), kept out of the test run: starts each screen from its launcher
 * entry under Robolectric, the host here, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens
{
    @Test
    public void start() throws Exception
    {
        Host.reset();
        for (Intent entry : Host.launcherIntents())
        {
            Activity screen = Host.launch(entry);
            System.out.println(entry.getComponent().getShortClassName() + " shows: "
                    + Host.texts(screen.getWindow().getDecorView()));
        }
    }
}
