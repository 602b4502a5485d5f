package med.chebawarda.mix2018;

import android.app.Activity;

/**
 * Stands in for an outside activity-tracking (analytics) helper that the screen reports each
 * step of its life to. It sends nothing anywhere: it only keeps the last step it was told of and
 * the activity that is in front (resumed), or null when none is.
 */
public class ActivityTracker {

    /** The last reported step, for example "Audio30998.onResume". */
    static String lastEvent;

    /** The resumed activity, from onResume to onPause. */
    static Activity current;

    private static void track(Activity activity, String step) {
        lastEvent = activity.getClass().getSimpleName() + "." + step;
    }

    public static void onCreate(Activity activity) {
        track(activity, "onCreate");
    }

    public static void onStart(Activity activity) {
        track(activity, "onStart");
    }

    /**
     * The restart call carries no activity, so only the step is kept.
     */
    public static void onRestart() {
        lastEvent = "onRestart";
    }

    public static void onResume(Activity activity) {
        current = activity;
        track(activity, "onResume");
    }

    public static void onPause(Activity activity) {
        if (current == activity) {
            current = null;
        }
        track(activity, "onPause");
    }

    public static void onStop(Activity activity) {
        track(activity, "onStop");
    }

    public static void onDestroy(Activity activity) {
        if (current == activity) {
            current = null;
        }
        track(activity, "onDestroy");
    }

    public static void onBackPressed(Activity activity) {
        track(activity, "onBackPressed");
    }

}
