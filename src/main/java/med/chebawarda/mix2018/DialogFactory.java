package med.chebawarda.mix2018;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the activity's result dialog.
 */
public class DialogFactory {

    /**
     * A plain dialog titled with the app's name that the OK button closes.
     */
    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(ThemeHelper.getAppName(activity, ThemeHelper.getThemeId(activity)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
