/*
 * Answers whether the active network is connected, using a context stored once by init. Until init
 * runs, isConnected reports false.
 */
package com.pelbenor.muzammilhasbhallah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public final class ConnectivityUtils
{
    private static Context context;

    static void init(Context context)
    {
        // The application context is kept so that the static field does not hold an activity.
        ConnectivityUtils.context = context.getApplicationContext();
    }

    public static boolean isConnected()
    {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which counts as not
        // connected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
