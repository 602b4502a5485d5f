package med.chebawarda.mix2018;

import android.widget.Toast;

/**
 * Posted by the activity when the progress dialog is prepared with no pending track: the dialog
 * closes and the user is told the item could not be read.
 */
class NoItemRunnable implements Runnable {

    private final Audio30998 activity;

    NoItemRunnable(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.dismissDialog(Audio30998.PROGRESS_INDICATOR_DIALOG);

        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
    }

}
