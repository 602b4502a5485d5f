package med.chebawarda.mix2018;

import android.os.Handler;

/**
 * A repeating tick on the main thread. The activity starts it (startTicker) by posting the
 * runnable after delayMillis and stops it (stopTicker) by removing it; the runnable posts itself
 * again through the handler while running is true.
 */
public class PlaybackTicker {

    final Handler handler = new Handler();

    final Runnable runnable;

    /** True from startTicker to stopTicker. */
    boolean running;

    /** Time between two ticks. */
    long delayMillis = 500;

    /**
     * @param runnable
     *            the work done on each tick.
     */
    public PlaybackTicker(Runnable runnable) {
        this.runnable = runnable;
    }

}
