package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Keeps files the app makes for itself in its own storage.
 */
public final class ApplicationInitializer {

    /** Hears the path of a saved image. */
    public interface ImageSavedCallback {
        void onImageSaved(String path);
    }

    private ApplicationInitializer() {
    }

    /**
     * Writes the bitmap as name + extension (".png" is written as PNG, any other as JPEG) into the
     * app's files directory, then gives the file's path to the callback; nothing is called back
     * when writing fails.
     */
    public static void saveImage(Context context, Bitmap bitmap, String name, String extension, ImageSavedCallback callback) {
        File file = new File(context.getFilesDir(), name + extension);
        Bitmap.CompressFormat format = ".png".equals(extension.toLowerCase(Locale.US)) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, 100, out)) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        callback.onImageSaved(file.getAbsolutePath());
    }
}
