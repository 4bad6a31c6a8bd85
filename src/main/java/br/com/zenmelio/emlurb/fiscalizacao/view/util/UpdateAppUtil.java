package br.com.zenmelio.emlurb.fiscalizacao.view.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the new version's download URL, so that the system downloads the app's package.
 */
public class UpdateAppUtil {

    public static void updateAppDownload(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
