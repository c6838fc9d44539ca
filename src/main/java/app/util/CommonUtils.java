package app.util;

import java.util.Random;

public class CommonUtils {
    private static final Random random = new Random();

    /** A random number from min to max, both included. */
    public static int randomInRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
