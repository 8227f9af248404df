/*
 * Reads screen facts from a context's resources: whether the smallest width reaches 600 dp, and
 * the display width.
 */
package com.pelbenor.muzammilhasbhallah;

import android.content.Context;

public final class DeviceInfo
{
    public static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // In pixels
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
