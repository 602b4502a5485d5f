package med.chebawarda.mix2018;

import android.app.Activity;

/**
 * Stands in for an outside helper's per-screen setup, called at the end of onCreate. Here it only
 * tells the stand-in ActivityTracker that the screen is set up.
 */
public class ActivityHelper {

    public static void setup(Activity activity) {
        ActivityTracker.lastEvent = activity.getClass().getSimpleName() + ".setup";
    }

}
