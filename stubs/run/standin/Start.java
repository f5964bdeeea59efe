package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, with Robolectric as its host: starts the stand-in server and scanner, launches
 * the manifest's launcher activity as Android would, and for each screen reached prints the
 * activity's name and visible texts and writes a screenshot to target/screens/. Run by the
 * README's start command; -Dstart.seconds sets how long it runs (default 10).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static int _shots;

    @Test
    public void start() throws Exception {
        WebServer server = new WebServer().start();
        Scanner scanner = new Scanner().on();
        try {
            Host host = new Host().onScreen(Start::show);
            host.launch();
            host.runFor(Long.getLong("start.seconds", 10) * 1000);
            show(host.top());
            host.close();
        } finally {
            scanner.off();
            server.stop();
        }
    }

    /** Prints the screen's name and visible texts and saves its picture. */
    public static void show(Activity activity) {
        if (activity == null) {
            return;
        }
        List<String> texts = new ArrayList<String>();
        View decor = activity.getWindow().getDecorView();
        visibleTexts(decor, texts);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog] " + org.robolectric.Shadows.shadowOf(dialog).getTitle() + ": " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " " + texts);
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screens", String.format("%02d-%s.png", ++_shots, activity.getClass().getSimpleName()));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
