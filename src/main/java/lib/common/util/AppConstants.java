package lib.common.util;

public class AppConstants {
    /** The package of this app's store build. */
    public static final char[] MAIN_PACKAGE = "com.dorvinex.analysis".toCharArray();
    /** The package of the build for the alternate store. */
    public static final char[] ALT_PACKAGE = "com.dorvinex.analysis.alt".toCharArray();
}
