package med.chebawarda.mix2018;

import android.content.Context;
import android.content.Intent;

/**
 * The share action of the action bar, named by the options menu's actionProviderClass. The
 * activity gives it a history file and the share intent through the two short setters.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    /**
     * Constructor used by the menu inflater.
     * 
     * @param context
     *            the context the menu is inflated in.
     */
    public ShareActionProvider(Context context) {
        super(context);
    }

    /**
     * Sets the file, in the app's private files, that keeps which share targets were chosen.
     */
    public void a(String shareHistoryFileName) {
        setShareHistoryFileName(shareHistoryFileName);
    }

    /**
     * Sets the intent sent to the share target the user picks.
     */
    public void a(Intent shareIntent) {
        setShareIntent(shareIntent);
    }

}
