package com.pelbenor.muzammilhasbhallah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the part of Android's work that Robolectric only records: each service the app starts gets
 * the recorded Intent, one instance a service, as Android hands it on, and its work runs to the end.
 */
final class Host
{
    private static final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private static int startId;

    /** Forgets what the app and the support library keep in static fields between tests. */
    static void reset() throws Exception
    {
        services.clear();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1614839079_b299aedc8f_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1614839081_a013d6b8c8_PlaylistManager.setCurrentPlaylist(null);
        Field caches = AudioCacheService.class.getDeclaredField("cacheMaps");
        caches.setAccessible(true);
        caches.set(null, null);
        // AsyncTasks run at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor()
        {
            @Override
            public void execute(Runnable command)
            {
                command.run();
            }
        });
    }

    /** Starts every service the app has asked for, until none is left. */
    static void runStartedServices() throws Exception
    {
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            start(intent);
    }

    static <T extends Service> T start(Intent intent) throws Exception
    {
        return start(intent, true);
    }

    /** Hands the Intent to its service; with finish, its work runs to the end before this returns. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent, boolean finish) throws Exception
    {
        String name = intent.getComponent().getClassName();
        ServiceController<?> controller = services.get(name);
        if (controller == null)
            services.put(name, controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create());
        else
            controller.withIntent(intent);
        controller.startCommand(0, ++startId);
        T service = (T) controller.get();
        if (finish && service instanceof IntentService)
        {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
        }
        idle();
        return service;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every local broadcast of these actions from now on, as it arrives. */
    static List<Intent> record(String... actions)
    {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The app's launcher entries, each an Intent that starts its screen. */
    static List<Intent> launcherIntents()
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<Intent> intents = new ArrayList<Intent>();
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0))
            intents.add(new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name));
        return intents;
    }

    /** Starts the screen of a launcher entry, with the services it asks for. */
    static Activity launch(Intent intent) throws Exception
    {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        runStartedServices();
        return activity;
    }

    /** The texts that a view shows, in order. */
    static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
