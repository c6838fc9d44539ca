package app.util;

import android.content.Context;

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
}
