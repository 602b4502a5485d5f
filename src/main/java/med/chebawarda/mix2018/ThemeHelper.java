package med.chebawarda.mix2018;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Applies the app's theme to an activity and its action bar, and handles the bar's home item.
 */
public class ThemeHelper {

    /**
     * @return the theme the manifest gives the application, or 0 when it gives none.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * Sets the bar's background. With split set, the split bar at the bottom of the screen gets a
     * copy of it too. A null background leaves the bar as its style draws it.
     */
    public static void setActionBarBackground(ActionBar actionBar, boolean split, Drawable background) {
        if (background != null) {
            actionBar.setBackgroundDrawable(background);
            if (split) {
                actionBar.setSplitBackgroundDrawable(background.getConstantState().newDrawable());
            }
        }
    }

    /**
     * Sets the theme on the activity, so that the views it inflates from now on (dialogs, action
     * views) take it, and makes the bar's home icon a button that handleOptionsItem answers.
     */
    public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        if (themeId != 0) {
            activity.setTheme(themeId);
        }
        actionBar.setHomeButtonEnabled(true);
        refreshActionBar(actionBar, themeId);
    }

    /**
     * Shows the app's name as the bar's title. Does nothing without a bar.
     */
    public static void refreshActionBar(ActionBar actionBar, int themeId) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getAppName(actionBar.getThemedContext(), themeId));
        }
    }

    /**
     * @return the application's label from the manifest. The label is the same under every theme.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The home icon closes the screen, as there is no screen above it.
     * 
     * @return true when the item was the home item.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            handled = true;
        }
        return handled;
    }

}
