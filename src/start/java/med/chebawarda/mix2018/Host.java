package med.chebawarda.mix2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, which records startService and bindService
 * calls but runs no service: it keeps one instance of each service, hands its binder to the
 * app's bindService calls, delivers the started intents to onStartCommand, and stands in for the
 * device's decoder by telling the shadow MediaPlayer each source's duration.
 */
public final class Host {

    /** Length of each bundled tone in assets/Audio30998, in milliseconds. */
    static final int TONE_MILLIS = 3000;

    private static Application application;
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private static int startId;

    private Host() {
    }

    /** The one instance of a service in this run, created on first use like Android does. */
    public static synchronized <T extends Service> T service(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            services.clear();
        }
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Runs the main looper and delivers every queued startService intent to its service, until
     * nothing is left.
     */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Pumps until the condition holds, for at most ten seconds, so that background work
     * (AsyncTasks, threads) can finish and report back.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Every source the shadow MediaPlayer opens plays for the length of a bundled tone. */
    public static void durations() {
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
    }

    /**
     * Launches Audio30998 from the manifest's launcher intent, with the player and the cache
     * services ready to bind, and pumps until the start settles.
     */
    public static ActivityController<Audio30998> launch() {
        durations();
        Application app = RuntimeEnvironment.getApplication();
        // The player takes every bind the activity makes but the cache's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        Intent cacheBind = new Intent("med.chebawarda.mix2018.AudioCache.action.START", null, app,
                AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                cacheBind.getComponent(), service(AudioCacheService.class).onBind(cacheBind));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio30998> controller =
                Robolectric.buildActivity(Audio30998.class, launcher).setup();
        pump();
        return controller;
    }
}
