/*
 * Startup check run as a test. It opens the home screen at a 360 by 640 dp xhdpi size, waits for
 * the start address to load and closes the greeting advert. It then prints every visible text and
 * writes the decor view to target/shot.png.
 */
package com.velrero.user;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.soltafen.user.ui.MainActivity;
import com.velrero.user.home.HomeTest;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: opens the launcher (guide and privacy policy passed), prints the screen's texts, saves target/shot.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends HomeTest {

    @Test
    public void start() throws Exception {
        MainActivity main = openHome();
        // Waits until the start-address label no longer holds its initial string.
        waitFor(() -> !"请设置出发地点".equals(((TextView) main.findViewById(R.id.tv_start_address)).getText().toString()));
        // the advert that greets each start is closed, as a person would
        Fragment banner = main.getSupportFragmentManager().findFragmentByTag("banner");
        // The close button is tapped only when a banner dialog is up with a view; with no banner,
        // the wait below returns at once.
        if (banner instanceof DialogFragment && banner.getView() != null) banner.getView().findViewById(R.id.iv_close).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("banner") == null);
        View root = main.getWindow().getDecorView();
        printTexts(root);
        // Sized from the laid-out decor view. At xhdpi, two pixels per dp, the 360 dp width gives
        // 720 pixels.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/shot.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: target/shot.png");
    }

    private static void printTexts(View v) {
        // Depth-first. A view that is not VISIBLE hides its whole subtree, and empty texts are
        // skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) printTexts(((ViewGroup) v).getChildAt(k));
        }
    }
}
