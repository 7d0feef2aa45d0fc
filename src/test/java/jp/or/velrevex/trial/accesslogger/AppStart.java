/*
 * Starts one activity of the app the way the launcher would and dumps what a user would see: the
 * title and the visible texts go to standard output, and a PNG of the window goes to disk. Any
 * dialog still showing is drawn on top of the screen. start runs the steps in order after the
 * looper has settled, and printTexts walks the view tree depth-first.
 */
package jp.or.velrevex.trial.accesslogger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app under Robolectric as a phone would. It starts MainActivity
 * from the launcher intent (another activity with -Dactivity=class name), lets the main looper
 * run, prints the title, the visible texts and any dialog, and writes target/screen.png. The device
 * has a store: the store stand-in is bound for the billing intent.
 * Run: mvn test -Dtest=AppStart [-Dactivity=jp.or.velrevex.trial.accesslogger.Settings]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The binding is made before the activity is built, so it is already in place when the
        // activity starts up.
        TestSupport.bindStore();
        // With no -Dactivity property, the name falls back to MainActivity. The same name feeds
        // both the intent and the class lookup.
        String name = System.getProperty("activity", MainActivity.class.getName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.or.velrevex.trial.accesslogger", name);
        // An unknown name makes Class.forName throw ClassNotFoundException, which fails the run.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        TestSupport.settle();

        System.out.println("== " + name);
        System.out.println("title: " + activity.getTitle());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size. A window that was never laid out would
        // give a zero size, and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            View window = dialog.getWindow().getDecorView();
            printTexts(window);
            // The dialog's window is drawn over the screen, in its middle.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, so the target folder must already exist.
        // Try-with-resources closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static void printTexts(View view) {
        // A GONE or INVISIBLE view skips its whole subtree, including children that are marked
        // visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
