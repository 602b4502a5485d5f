package med.chebawarda.mix2018;

import android.widget.Toast;

/**
 * Posted by the activity when an asset track could not be opened for its info: the progress
 * dialog closes and the user is told which track failed.
 */
class InfoErrorRunnable implements Runnable {

    private final Audio30998 activity;

    private final AudioItem item;

    InfoErrorRunnable(Audio30998 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.dismissDialog(Audio30998.PROGRESS_INDICATOR_DIALOG);

        Toast.makeText(activity,
                activity.getString(R.string.unable_to_get_track_info, item.getTitle()),
                Toast.LENGTH_LONG).show();
    }

}
