package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorvinex.analysis.ui.BoardActivity;
import com.dorvinex.analysis.util.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

public class CommonUtils {
    private static final Random random = new Random();

    /** A random number from min to max, both included. */
    public static int randomInRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** True when the screen is of compact height (under 480dp, as in a phone held sideways). */
    public static boolean isCompactLayout(Context context) {
        return context.getResources().getConfiguration().screenHeightDp < 480;
    }

    public static void openVideo(Context context, String videoId) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
    }

    /** Opens the position on the analysis board. */
    public static void openAnalysis(Context context, String fen, byte[] position, int boardColor) {
        context.startActivity(new Intent(context, BoardActivity.class).putExtra(BoardActivity.KEY_FEN, fen));
    }

    public static void logEvent(Context context, String eventName, String[] keys, Object[] values) {
        AppUtils.logEvent(context, eventName, keys, values);
    }

    public static void logScreen(Activity activity, String screenName, String screenClass) {
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, screenClass);
    }
}
