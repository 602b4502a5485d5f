package med.chebawarda.mix2018;

import android.content.DialogInterface;

/**
 * The progress dialog cancelled: the running info load is cancelled, so it never shows the info
 * dialog, and the pending track is dropped.
 */
class ProgressCancelListener implements DialogInterface.OnCancelListener {

    private final Audio30998 activity;

    ProgressCancelListener(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
            activity.loadTask = null;
        }
        activity.pendingTrackItem = null;
    }

}
