package com.mivorio.dev893577.app1071762;

import android.app.Activity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the launcher activity of the manifest, or the activity named by
 * the property start.activity. Prints the texts the screen shows and writes a PNG screenshot to
 * target/screenshots. Left out of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A name given must be a loadable Activity subclass, or Class.forName or asSubclass
        // throws.
        String name = System.getProperty("start.activity", HomeActivity.class.getName());
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // The audio screen plays through services, the live stream's stand-in and a web server: run them too.
        ShoutcastServer stream = type == Audio624507.class ? ServiceHost.startStream() : null;
        // python3 must be on the path; inheritIO sends the server's log to the test's output.
        Process web = type == Audio624507.class ? new ProcessBuilder("python3", "-m", "http.server", "8766",
                "--bind", "127.0.0.1", "--directory", "stubs/stream").inheritIO().start() : null;
        ServiceHost host = type == Audio624507.class ? new ServiceHost() : null;
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        // Twenty rounds of about 100 ms give services and network threads roughly two seconds of
        // real time; nothing checks that they finished.
        for (int i = 0; host != null && i < 20; i++) {
            host.run();
            Thread.sleep(100);
        }
        // Two seconds of main-looper time let delayed posts, such as timers, fire before the
        // screen is read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // An explicit measure and layout fixes the view at 480 by 800 pixels, the same size as the
        // bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + name + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File png = new File(dir, type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // The servers are stopped only after the screenshot is written.
        if (stream != null) {
            stream.stop();
        }
        if (web != null) {
            web.destroy();
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses count too, printed depth first in tree order.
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
