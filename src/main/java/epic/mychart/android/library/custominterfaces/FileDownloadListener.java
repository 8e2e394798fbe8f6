package epic.mychart.android.library.custominterfaces;

import java.io.IOException;

import epic.mychart.android.library.customobjects.CropSource;

/**
 * Listener of a stored-file load: found or not found, loaded, complete, or failed.
 * A file that is not found completes with null.
 */
public interface FileDownloadListener {
    void onFileLoaded(CropSource cropSource);

    void onComplete(CropSource cropSource);

    void onError(IOException e);

    default void onFileFound(CropSource cropSource) {
    }

    default void onFileNotFound(CropSource cropSource) {
        onComplete(null);
    }
}
