package med.chebawarda.mix2018;

import android.view.View;
import android.widget.ScrollView;

/**
 * Posted to the info dialog's scroll view once the description is set, so it runs after layout:
 * the view scrolls to its end, and the activity's saved offset follows.
 */
class ScrollToEndRunnable implements Runnable {

    private final Audio30998 activity;

    private final ScrollView scrollView;

    ScrollToEndRunnable(Audio30998 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.fullScroll(View.FOCUS_DOWN);
        activity.trackInfoScrollY = scrollView.getScrollY();
    }

}
