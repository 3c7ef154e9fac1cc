package com.lorrerel.klash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the device's part under Robolectric: starts the stand-in server of stubs/, mounts the
 * shared storage, gives the media player its media (2 s each), runs AsyncTasks at once, binds the screens to the real
 * AudioService and AudioCacheService, and runs the services that the app starts until nothing is
 * left to do.
 */
final class Host
{
    static final int DURATION = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();
    private int startId;

    Host() throws Exception
    {
        // Robolectric keeps the app's classes between tests: forget what an earlier test left in
        // their statics.
        clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clear(AudioService.class, "instance");
        clear(AudioCacheService.class, "cacheMaps");
        for (String screen : ScreenList.SCREENS)
        {
            for (Field f : Class.forName("com.lorrerel.klash." + screen + "_PlaylistManager").getDeclaredFields())
            {
                if (f.getType() == Playlist.class && java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        try
        {
            Class.forName("StubServer").getMethod("start", int.class, File.class).invoke(null, 8765, new File("stubs/www"));
        }
        catch (InvocationTargetException e)
        {
            // the port is taken: another run's stand-in server serves the same files there
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            service(AudioService.class).onBind(new Intent()));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
            service(AudioCacheService.class).onBind(cacheIntent));
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service s = services.get(type);
        if (s == null)
        {
            s = Robolectric.buildService(type).create().get();
            services.put(type, s);
        }
        return (T)s;
    }

    <T extends Activity> ActivityController<T> open(Class<T> type)
    {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        run();
        return controller;
    }

    /**
     * Hands each service the intents started for it, as the main thread does, then waits for the
     * IntentServices' workers; again until nothing is left to do.
     */
    void run()
    {
        for (int round = 0; round < 100; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                {
                    // Robolectric lists bound intents among the started ones; the cache service is
                    // bound without an action and always started with one.
                    continue;
                }
                try
                {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
                started = true;
            }
            if (!started)
            {
                return;
            }
            for (Service s : services.values())
            {
                if (s instanceof IntentService)
                {
                    try
                    {
                        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                        looper.setAccessible(true);
                        shadowOf((Looper)looper.get(s)).idle();
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }
}
