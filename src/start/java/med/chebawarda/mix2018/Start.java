package med.chebawarda.mix2018;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, as a user would from the launcher: Robolectric runs Audio30998 with
 * the shipped playlist, then the screen is written to target/screen.png and the list's titles
 * are printed. Not part of the test run (README: the start command); it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        final Audio30998 activity = Host.launch().get();
        Host.await(() -> activity.getListAdapter() != null && !activity.getListAdapter().isEmpty());
        activity.invalidateOptionsMenu();
        Host.pump();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println(((AudioItem) adapter.getItem(i)).getTitle());
        }
        System.out.println("screen: target/screen.png");
    }
}
