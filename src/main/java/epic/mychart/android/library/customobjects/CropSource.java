package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.net.Uri;

/** An image or video file that is picked, cropped or attached: a stored file and its shared uri. */
public class CropSource {
    private final Context context;
    private final StoredFile storedFile;

    public CropSource(Context context, StoredFile storedFile) {
        this.context = context.getApplicationContext();
        this.storedFile = storedFile;
    }

    public StoredFile getStoredFile() {
        return storedFile;
    }

    public Uri getUri() {
        return getUri(context);
    }

    public Uri getUri(Context context) {
        return storedFile.getUri(context);
    }
}
