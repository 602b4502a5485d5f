package med.chebawarda.mix2018;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Puts an image resource into an image view.
 */
public class ImageLoader {

    /**
     * Decodes the resource to a bitmap and shows it in the view.
     */
    public static void setImage(ImageView view, Resources resources, int resId) {
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resId));
    }

}
