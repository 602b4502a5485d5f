package med.chebawarda.mix2018;

import android.content.DialogInterface;

/**
 * The info dialog cancelled (back key): it is already closing, so only the activity's flag is
 * cleared, and the dialog is no longer restored.
 */
class InfoCancelListener implements DialogInterface.OnCancelListener {

    private final Audio30998 activity;

    InfoCancelListener(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

}
