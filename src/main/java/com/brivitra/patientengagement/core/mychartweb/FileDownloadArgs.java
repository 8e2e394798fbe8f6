/*
 * Carries the details a web page gives for a file download and turns them into a system
 * DownloadManager request. The fields other than the bitmap travel through a Parcel, written and
 * read in the same order, so the arguments can cross to another component. createRequest then
 * picks a file name, copies the web view's cookies and user agent onto the request and saves the
 * file under the app's Downloads folder.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.brivitra.patientengagement.core.session.UserContext;

/**
 * A file download offered by a web page, as reported to the web view's download listener.
 */
public class FileDownloadArgs implements Parcelable {

    private final Uri uri;
    private final String userAgent;
    private final String contentDisposition;
    private final String mimetype;
    private final long contentLength;
    /**
     * An image the page already holds for the file; it is not carried through a parcel.
     */
    private Bitmap bitmap;

    public FileDownloadArgs(Uri uri, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.uri = uri;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;
        this.contentLength = contentLength;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the bitmap stays null after this.
     */
    private FileDownloadArgs(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        userAgent = in.readString();
        contentDisposition = in.readString();
        mimetype = in.readString();
        contentLength = in.readLong();
    }

    public Uri getUri() {
        return uri;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getMimetype() {
        return mimetype;
    }

    public long getContentLength() {
        return contentLength;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Builds a system download of the file that carries the web view's cookies for its URL, so the
     * download runs in the user's web session.
     */
    public DownloadManager.Request createRequest(Context context, UserContext userContext) {
        // The name comes from the URL, the Content-Disposition header and the MIME type, and
        // serves as both the notification title and the saved file name.
        String fileName = URLUtil.guessFileName(uri.toString(), contentDisposition, mimetype);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Cookies are read for the exact URL when the request is built; when the cookie store has
        // none, the Cookie header is left off.
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }
        if (userAgent != null) {
            request.addRequestHeader("User-Agent", userAgent);
        }
        request.setMimeType(mimetype);
        request.setTitle(fileName);
        // The notification shows while the download runs and stays once it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the Downloads folder inside the app's own external files directory
        // rather than the shared one.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be matched in the Parcel constructor, or fields are read
        // into the wrong places.
        dest.writeParcelable(uri, flags);
        dest.writeString(userAgent);
        dest.writeString(contentDisposition);
        dest.writeString(mimetype);
        dest.writeLong(contentLength);
    }

    public static final Creator<FileDownloadArgs> CREATOR = new Creator<FileDownloadArgs>() {
        @Override
        public FileDownloadArgs createFromParcel(Parcel in) {
            return new FileDownloadArgs(in);
        }

        @Override
        public FileDownloadArgs[] newArray(int size) {
            return new FileDownloadArgs[size];
        }
    };
}
