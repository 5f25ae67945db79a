/*
 * Runs the app's launch screen inside a Robolectric test, with the web service setting aimed at a
 * local server, then renders that screen offscreen and reports on it. The server starts first and
 * is stopped in a finally block. The preference is written before the activity exists. The view
 * tree is measured and laid out by hand, drawn into a bitmap, and then walked for its visible
 * texts.
 */
package com.velleto.xcam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velleto.xcam.activity.MainActivity;
import com.velleto.xcam.server.XcamWebServiceStub;
import com.velleto.xcam.utils.MyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start: Robolectric creates XcamApplication from the manifest, then
 * MainActivity is started as the launcher would; the web service setting points at a local
 * stand-in server. Prints the texts the first screen shows and saves it as target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 is passed and the real port is read back with getPort, so the URL written below
        // always matches the port the server listens on.
        XcamWebServiceStub server = XcamWebServiceStub.start(0);
        try {
            // commit writes synchronously, so the address is stored before MainActivity is built
            // and reads the "data" preferences.
            RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                    .putString(MyUtils.网络服务地址键, "http://127.0.0.1:" + server.getPort()
                            + "/cgi-bin/XCAMMobileWebSvr.dll/soap/IXCAMMobileWebSvr").commit();
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the tasks the activity posted to the main looper during setup, so their effect
            // is on screen before it is captured.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            // The decor view is given an exact 1080 by 1920 size and layout, matching the bitmap
            // it is drawn into below.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/main.png");
            // Creates target/start when it is missing, because FileOutputStream cannot create the
            // directory itself.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
            printTexts(root);
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the non-empty text of every TextView in a depth-first walk. A view that is INVISIBLE
     * or GONE returns at once, so none of its children are printed even if they are VISIBLE
     * themselves.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
