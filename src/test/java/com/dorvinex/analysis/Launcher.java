/*
 * Runs one activity, BoardActivity by default, or one service under Robolectric, set up from
 * system properties: a FEN extra, string extras and a run time in seconds. After idling, an
 * activity's shown, non-empty texts are printed in view-tree order. When png is set, its decor
 * view is also drawn into a PNG file. TestEnv.setUp and tearDown bracket the run.
 */
package com.dorvinex.analysis;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvinex.analysis.ui.BoardActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a screen (or a service) of the app under Robolectric, as the README shows:
 * -Dfen=... the board's position, -Dactivity=class or -Dservice=class, -Dextras=key=value;...,
 * -Dseconds=n how long the screen runs, -Dpng=file a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        TestEnv.setUp();
        Intent intent = new Intent();
        if (System.getProperty("fen") != null) {
            intent.putExtra(BoardActivity.KEY_FEN, System.getProperty("fen"));
        }
        // Entries without '=' are skipped, and a value may itself contain '=': for example,
        // "a=b=c" gives key a and value "b=c". Every value is put as a String extra.
        for (String extra : System.getProperty("extras", "").split(";")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        // The default is 5 s; for example, -Dseconds=3 gives 3000 ms.
        long millis = 1000L * Integer.parseInt(System.getProperty("seconds", "5"));
        if (System.getProperty("service") != null) {
            Class<? extends Service> type = Class.forName(System.getProperty("service")).asSubclass(Service.class);
            intent.setClass(RuntimeEnvironment.getApplication(), type);
            // Passes no flags and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // The condition is always false, so only the millis limit can end the wait.
            TestEnv.idleUntil(() -> false, millis);
            System.out.println("service " + type.getName() + " ran for " + millis / 1000 + " s");
        } else {
            // asSubclass throws a ClassCastException when the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(System.getProperty("activity", BoardActivity.class.getName())).asSubclass(Activity.class);
            intent.setClass(RuntimeEnvironment.getApplication(), type);
            // setup() takes the activity through create, start, resume and visible, so its decor
            // view has been laid out before it is measured and drawn.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            TestEnv.idleUntil(() -> false, millis);
            View root = activity.getWindow().getDecorView();
            print(root);
            if (System.getProperty("png") != null) {
                // The bitmap takes the decor view's laid-out size; a zero width or height would
                // make createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(System.getProperty("png"))) {
                    // PNG is lossless, so the quality value 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        TestEnv.tearDown();
    }

    private static void print(View view) {
        // Texts of hidden views are left out, and a TextView is treated as a leaf, so texts print
        // depth-first in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
