/*
 * Opens a URL string in the browser by parsing it and handing it to AppUtils.openInBrowser.
 */
package app.base.util;

import android.content.Context;
import android.net.Uri;

import com.dorvinex.analysis.util.AppUtils;

public class BrowserUtils {

    public static void openUrl(Context context, String url) {
        AppUtils.openInBrowser(context, Uri.parse(url));
    }
}
