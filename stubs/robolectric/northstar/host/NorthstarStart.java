/*
 * The start: runs MainActivity under Robolectric (this app's host here) with native graphics,
 * with the stand-ins that HostApplication brings up, and writes the first settled screen to
 * target/start.png. Run it with: mvn -q test -Dtest=NorthstarStart
 */
package northstar.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solledor.android.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class NorthstarStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Settled once the stored session has been restored or the sign-in form is shown.
        for (int wait = 0; wait < 300 && opening(screen); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean opening(View screen) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, "Opening your account\u2026", View.FIND_VIEWS_WITH_TEXT);
        screen.findViewsWithText(found, "\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u043c \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u2026",
                View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
