package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import epic.mychart.android.library.R;

/**
 * Saves files a web page offers for download into the app's download folder.
 */
public final class DownloadUtil {

    private DownloadUtil() {
    }

    /**
     * Saves the file: a bitmap the page already drew is written as a PNG; otherwise the file at the URI (relative
     * URIs are taken against the web view's page) is fetched by the system download manager with the page's
     * cookies, the user agent and, when given, the bearer token. A failure shows an error instead of throwing.
     */
    public static void safeDownloadWithBitmap(WebView webView, Activity activity, Bitmap bitmap, Uri uri, String userAgent,
                                              String contentDisposition, String mimetype, String bearerToken) {
        try {
            String fileName = URLUtil.guessFileName(uri.toString(), contentDisposition, mimetype);
            if (bitmap != null) {
                File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
                try (OutputStream stream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
            } else {
                Uri fileUri = uri.isAbsolute() ? uri : Uri.parse(java.net.URI.create(webView.getUrl()).resolve(uri.toString()).toString());
                DownloadManager.Request request = new DownloadManager.Request(fileUri);
                String cookies = CookieManager.getInstance().getCookie(fileUri.toString());
                if (cookies != null) {
                    request.addRequestHeader("Cookie", cookies);
                }
                if (userAgent != null) {
                    request.addRequestHeader("User-Agent", userAgent);
                }
                if (bearerToken != null) {
                    request.addRequestHeader("Authorization", "Bearer " + bearerToken);
                }
                request.setMimeType(mimetype);
                request.setTitle(fileName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
                ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            }
            Toast.makeText(activity, R.string.wp_download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, R.string.wp_show_file_error, Toast.LENGTH_SHORT).show();
        }
    }
}
