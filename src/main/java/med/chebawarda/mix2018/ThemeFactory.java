package med.chebawarda.mix2018;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Makes the action bar background of a named theme. The app names only "classic".
 */
public class ThemeFactory {

    /**
     * @return a new background for the named theme's action bar, or null for a name the app has
     *         no theme for (the bar then keeps the one its style gives).
     */
    public Drawable getTheme(Context context, String name) {
        Drawable background = null;
        if ("classic".equals(name)) {
            background = new ColorDrawable(context.getResources().getColor(R.color.classic_action_bar));
        }
        return background;
    }

}
