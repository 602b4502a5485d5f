package med.chebawarda.mix2018;

import android.content.DialogInterface;

/**
 * The info dialog's OK button: the dialog closes and the activity no longer restores it.
 */
class InfoOkListener implements DialogInterface.OnClickListener {

    private final Audio30998 activity;

    InfoOkListener(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
        dialog.dismiss();
    }

}
