package med.chebawarda.mix2018;

import android.view.View;
import android.widget.TextView;

/**
 * The activity's ticker work while playback is paused: each tick hides the current-time label if
 * it shows and shows it if hidden, so the time blinks. stopTicker leaves the label visible.
 */
public class TimeBlinker implements Runnable {

    final Audio30998 activity;

    /**
     * Constructor for use by the activity.
     * 
     * @param activity
     *            the activity whose time label blinks.
     */
    public TimeBlinker(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PlaybackTicker ticker = activity.ticker;
        if (ticker != null && ticker.running) {
            TextView timeView = activity.timeCurrentView;
            if (timeView != null) {
                if (timeView.getVisibility() == View.VISIBLE) {
                    timeView.setVisibility(View.INVISIBLE);
                } else {
                    timeView.setVisibility(View.VISIBLE);
                }
            }
            ticker.handler.postDelayed(this, ticker.delayMillis);
        }
    }

}
