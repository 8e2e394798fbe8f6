package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.FileDownloadListener;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.StoredFile;
import epic.mychart.android.library.customobjects.CropSource;
import epic.mychart.android.library.prelogin.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;

/**
 * Methods for dealing with calls to system resources
 */
public final class DeviceUtil {

    /**
     * The type from camera video capability available from a device from the point of view of the
     * Android system
     */
    public enum VideoMissingHardware {
        /**
         * getVideoMissingHardware picks these from the front-camera and microphone feature flags
         * only, so a device with just a rear camera is reported as having no camera.
         */
        ALL_HARDWARE_PRESENT,
        NO_CAMERA_OR_MICROPHONE,
        NO_CAMERA,
        NO_MICROPHONE
    }

    /**
     * Private constructor for DeviceUtil, because it should never be instantiated.
     */
    private DeviceUtil() {
    }

    /**
     * Whether an external browser tab is being launched; cleared when the app's web view resumes.
     */
    private static boolean launchingExternalBrowser = false;

    public static boolean isLaunchingExternalBrowser() {
        return launchingExternalBrowser;
    }

    public static void setLaunchingExternalBrowser(boolean launching) {
        launchingExternalBrowser = launching;
    }

    /**
     * Checks if the current device is not a tablet.
     *
     * @param context The context the application is running in.
     * @return A boolean indicating if the current device is not a tablet.
     */
    public static boolean isNotTablet(Context context) {
        return !DeviceUtil.isTablet(context);
    }

    /**
     * Checks if the current device is a tablet.
     *
     * @param context The context the application is running in.
     * @return A boolean indicating if the current device is a tablet.
     */
    public static boolean isTablet(Context context) {
        // The answer comes from a boolean resource, so it follows the resource qualifiers of the
        // current configuration rather than any measurement taken here.
        return context.getResources().getBoolean(R.bool.wp_is_tablet);
    }

    /**
     * Callback interfaces to respond to the possible results of saving a file
     */
    public interface FileSaveCallback {
        /**
         * Only launchSaveDocument calls onSuccess, and it does so as soon as the document picker
         * has been started, so it means the picker was shown, not that bytes reached a file.
         * onDismiss covers both the "no" button and the warning dialog going away.
         */
        void onSuccess();
        void onFailure();
        void onDismiss();
    }

    /**
     * Performs the file-save operation, showing the download warning dialog first if necessary.
     * @param activity The activity.
     * @param launcher The launcher.
     * @param fileName The file name.
     * @param extension The file extension.
     * @param bytes The file byte array.
     * @param shouldSkipWarningDialog - If true, the download warning will not be shown.
     * @param saveFileCallback The callback to call when the file is either saved, errors, or when the user closes the dialog.
     */
    static void saveFileChecked(Activity activity, ActivityResultLauncher<Intent> launcher, String fileName, String extension,
                                byte[] bytes, boolean shouldSkipWarningDialog, FileSaveCallback saveFileCallback) {
        // Used by the storage-permission callback; it always goes through the warning-dialog check
        // before any picker is launched.
        showSaveWarningThenSave(activity, launcher, fileName, extension, bytes, shouldSkipWarningDialog, saveFileCallback);
    }

    /**
     * Queries and returns the cursor for a file, moved to its first row.
     *
     * @param uri     The URI of the file.
     * @param context The context.
     */
    public static Cursor queryFileCursor(Uri uri, Context context) {
        Cursor cursor = null;
        // A provider that doesn't recognize the URI or one of these columns may throw
        // IllegalArgumentException, which is caught below.
        String[] projection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.TITLE
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        } catch (IllegalArgumentException exception) {
            // Unsupported URI; a null cursor is returned.
        }
        // The caller owns the returned cursor and must close it. moveToFirst's result is ignored,
        // so an empty result still comes back non-null but with no current row. Check getCount
        // before reading.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Get the type of camera video hardware available on the device
     * @param context The context the application is running in.
     * @return the {@link VideoMissingHardware} of the device
     */
    public static VideoMissingHardware getVideoMissingHardware(Context context) {
        boolean hasCamera = DeviceUtil.hasFrontCamera(context);
        boolean hasMicrophone = DeviceUtil.hasMicrophone(context);

        // Camera and microphone give ALL_HARDWARE_PRESENT. Camera only gives NO_MICROPHONE.
        // Microphone only gives NO_CAMERA. Neither gives NO_CAMERA_OR_MICROPHONE.
        return hasCamera && hasMicrophone ?
                VideoMissingHardware.ALL_HARDWARE_PRESENT :
                hasCamera ? VideoMissingHardware.NO_MICROPHONE :
                        hasMicrophone ? VideoMissingHardware.NO_CAMERA :
                                VideoMissingHardware.NO_CAMERA_OR_MICROPHONE;
    }

    /**
     * A null, empty or unknown extension falls back to the wildcard type. One leading dot is
     * stripped and the lookup is lower-cased because MimeTypeMap keys are bare lower-case
     * extensions, e.g. ".PDF" becomes "pdf" and maps to "application/pdf".
     */
    private static String getMimeType(String fileExtension) {
        if (StringUtils.isNullOrEmpty(fileExtension)) {
            return "*/*";
        }
        String sanitizedExtension = fileExtension.charAt(0) == '.' ? fileExtension.substring(1) : fileExtension;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sanitizedExtension.toLowerCase());
        return mimeType != null ? mimeType : "*/*";
    }

    /**
     * An empty name yields an empty title, and with no extension the name is kept as is. The
     * suffix check ignores case, so ("report.PDF", ".pdf") stays "report.PDF" rather than
     * "report.PDF.pdf", while ("Report", ".pdf") becomes "Report.pdf". Only one leading dot is
     * stripped.
     */
    private static String buildFileName(String desiredFileName, String fileExtension) {
        if (StringUtils.isNullOrEmpty(desiredFileName)) {
            return "";
        }
        boolean hasExtension = !StringUtils.isNullOrEmpty(fileExtension);
        if (!hasExtension) {
            return desiredFileName;
        }
        String extensionWithoutLeadingDot = fileExtension.charAt(0) == '.' ? fileExtension.substring(1) : fileExtension;
        boolean desiredFileNameEndsWithExtension = desiredFileName.toLowerCase().endsWith("." + extensionWithoutLeadingDot.toLowerCase());
        return desiredFileNameEndsWithExtension ? desiredFileName : desiredFileName + "." + extensionWithoutLeadingDot;
    }

    public static void launchSaveDocument(Activity activity,
                                          ActivityResultLauncher<Intent> launcher,
                                          String desiredFileName,
                                          String fileExtension,
                                          byte[] requestPrimaryData,
                                          FileSaveCallback saveFileCallback) {
        // Missing data or extension fails at once, before any intent is built, so onFailure is the
        // only callback on this path.
        if (requestPrimaryData == null || StringUtils.isNullOrEmpty(fileExtension)) {
            saveFileCallback.onFailure();
            return;
        }

        String fileName = buildFileName(desiredFileName, fileExtension);
        String mimeType = getMimeType(fileExtension);

        // CATEGORY_OPENABLE limits the picker to locations that can be opened as streams.
        // EXTRA_TITLE is only a suggested name, and the user may change it.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        // With no launcher, the legacy path is used and the picked URI arrives in the activity's
        // onActivityResult under request code 733.
        if (launcher != null) {
            launcher.launch(intent);
            saveFileCallback.onSuccess();
        } else {
            activity.startActivityForResult(intent, 733);
            saveFileCallback.onSuccess();
        }
    }

    /**
     * Confirming the warning takes the same path as skipping it.
     */
    private static void onWarningConfirmed(Activity activity,
                                           ActivityResultLauncher<Intent> launcher,
                                           String desiredFileName,
                                           String fileExtension,
                                           byte[] requestPrimaryData,
                                           FileSaveCallback saveFileCallback,
                                           DialogInterface dialog,
                                           int which) {
        launchSaveDocument(activity, launcher, desiredFileName, fileExtension, requestPrimaryData, saveFileCallback);
    }

    private static void showSaveWarningThenSave(Activity activity,
                                                ActivityResultLauncher<Intent> launcher,
                                                String desiredFileName,
                                                String fileExtension,
                                                byte[] requestPrimaryData,
                                                boolean shouldSkipWarningDialog,
                                                FileSaveCallback saveFileCallback) {
        // The dialog is skipped after "don't ask again", when the caller asks, or when the
        // activity can't host it. Showing it needs a FragmentActivity's support fragment manager,
        // used at the end of this method.
        if (ThisDevice.isDownloadWarningSuppressed() || !(activity instanceof FragmentActivity) || shouldSkipWarningDialog) {
            launchSaveDocument(activity, launcher, desiredFileName, fileExtension, requestPrimaryData, saveFileCallback);
            return;
        }

        // The warning text takes the application name as its format argument.
        String message = activity.getString(R.string.wp_file_download_warning_message,
                MyChartManager.getApplicationName(activity));
        AlertUtil.AlertDialogFragment saveFileWarningDialog = AlertUtil.makeAlert(
                activity,
                WebServer.getCurrentTheme(),
                "",
                message,
                true
        );

        saveFileWarningDialog.setPositiveButton(activity.getString(R.string.wp_generic_yes),
                (dialog, which) -> onWarningConfirmed(activity, launcher, desiredFileName, fileExtension,
                        requestPrimaryData, saveFileCallback, dialog, which));
        saveFileWarningDialog.setNegativeButton(activity.getString(R.string.wp_generic_no),
                (dialog, which) -> onWarningDeclined(saveFileCallback, dialog, which));
        // The neutral button both saves and turns the warning off for later calls.
        saveFileWarningDialog.setNeutralButton(activity.getString(R.string.wp_file_download_warning_dont_ask_again),
                (dialog, which) -> onWarningDontAskAgain(activity, launcher, desiredFileName, fileExtension,
                        requestPrimaryData, saveFileCallback, dialog, which));
        // Reports onDismiss whenever the dialog goes away, including closes that don't come from a
        // button.
        saveFileWarningDialog.setOnDismissListener(dialog -> onWarningDismissed(saveFileCallback, dialog));
        saveFileWarningDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
    }

    private static void onWarningDismissed(FileSaveCallback saveFileCallback, DialogInterface dialog) {
        saveFileCallback.onDismiss();
    }

    private static void onWarningDeclined(FileSaveCallback saveFileCallback, DialogInterface dialog, int which) {
        saveFileCallback.onDismiss();
    }

    private static void onWarningDontAskAgain(Activity activity,
                                              ActivityResultLauncher<Intent> launcher,
                                              String desiredFileName,
                                              String fileExtension,
                                              byte[] requestPrimaryData,
                                              FileSaveCallback saveFileCallback,
                                              DialogInterface dialog,
                                              int which) {
        // Stored before the launch, so the warning stays suppressed even if this save then fails
        // its input checks.
        ThisDevice.setDownloadWarningSuppressed(true);
        launchSaveDocument(activity, launcher, desiredFileName, fileExtension, requestPrimaryData, saveFileCallback);
    }

    /**
     * Prepares file storage for the given context.
     */
    public static void initFileStorage(Context context) {
        FileUtil.initialize(context);
    }

    /**
     * Loads a stored file asynchronously
     */
    public static void loadStoredFileAsync(final Activity activity, final CropSource cropSource,
                                           final FileUtil.FileType fileType,
                                           final FileDownloadListener downloadListener) {
        // The lookup runs off the UI thread. Found/not-found is posted to the UI thread during the
        // background work, so onFileFound reaches the listener ahead of onFileLoaded. A null
        // listener is tolerated on every path.
        AsyncTask<CropSource, Void, CropSource> loadFileAsync = new AsyncTask<CropSource, Void, CropSource>() {
            protected CropSource loadStoredFile(CropSource... params) {
                CropSource cropSource = params[0];
                Uri srcUri = cropSource.getUri();
                StoredFile storedFile = StoredFile.fromUri(activity, fileType, srcUri);
                // A stored file that can't be resolved or no longer exists reports
                // onFileNotFound(null) and yields a null result, so onFileLoaded is not called.
                if (storedFile != null && storedFile.exists()) {
                    final CropSource cs = new CropSource(activity, storedFile);
                    if (downloadListener != null) {
                        activity.runOnUiThread(() -> notifyFound(downloadListener, cs));
                    }
                    return cs;
                }
                if (downloadListener != null) {
                    activity.runOnUiThread(() -> notifyNotFound(downloadListener));
                }
                return null;
            }

            protected void deliverResult(CropSource result) {
                if (result != null && downloadListener != null) {
                    downloadListener.onFileLoaded(result);
                    downloadListener.onComplete(result);
                }
            }

            @Override
            protected CropSource doInBackground(CropSource... params) {
                return loadStoredFile(params);
            }

            @Override
            protected void onPostExecute(CropSource result) {
                deliverResult(result);
            }

            private static void notifyNotFound(FileDownloadListener downloadListener) {
                downloadListener.onFileNotFound(null);
            }

            private static void notifyFound(FileDownloadListener downloadListener, CropSource result) {
                downloadListener.onFileFound(result);
            }
        };
        CropSource[] srcCropSources = {cropSource};
        // Only params[0] is read. execute() queues on AsyncTask's shared serial executor, so a
        // slow lookup delays other tasks started the same way.
        loadFileAsync.execute(srcCropSources);
    }

    /**
     * Requests the storage permission and then lets the user save the given data as a document.
     *
     * @param activity            The {@link epic.mychart.android.library.customactivities.MyChartActivity} invoking this
     *                            method.
     * @param fileName            The name of the file to be saved.
     * @param fileExtension       The file's extension to be appended to the file name.
     * @param requestPrimaryData  A byte array to be written to the file.
     * @param saveFileCallback The callback to call when the file is either saved, errors, or when the user closes the dialog.
     */
    public static void saveFile(final MyChartActivity activity,
                                final ActivityResultLauncher<Intent> launcher,
                                final String fileName,
                                final String fileExtension,
                                final byte[] requestPrimaryData,
                                final DeviceUtil.FileSaveCallback saveFileCallback) {
        // The warning dialog is offered here, still subject to the stored "don't ask again"
        // choice.
        DeviceUtil.saveFileWithStoragePermission(activity, launcher, fileName, fileExtension, requestPrimaryData, false, saveFileCallback);
    }

    /**
     * Requests the storage permission and then lets the user save the given data as a document.
     *
     * @param activity            The {@link epic.mychart.android.library.customactivities.MyChartActivity} invoking this
     *                            method.
     * @param fileName            The name of the file to be saved.
     * @param fileExtension       The file's extension to be appended to the file name.
     * @param requestPrimaryData  A byte array to be written to the file.
     * @param shouldSkipWarningDialog   When true will skip the download warning dialog.
     * @param saveFileCallback    The callback fired with the result of the file save operation.
     */
    public static void saveFileWithStoragePermission(final MyChartActivity activity,
                                               final ActivityResultLauncher<Intent> launcher,
                                               final String fileName,
                                               final String fileExtension,
                                               final byte[] requestPrimaryData,
                                               final boolean shouldSkipWarningDialog,
                                               final DeviceUtil.FileSaveCallback saveFileCallback) {
        // Only onGranted continues to the save. onCancel, onSkip and onDismiss do nothing, so
        // saveFileCallback hears nothing on those paths.
        PermissionUtil.requestPermissionGroupWithBehavior(activity,
                PermissionGroup.STORAGE,
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                R.string.wp_storage_permission_error_title,
                R.string.wp_storage_permission_error_message,
                new PermissionUtil.PermissionResultCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSkip() {
                    }

                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onGranted() {
                        try {
                            DeviceUtil.saveFileChecked(activity, launcher, fileName, fileExtension, requestPrimaryData, shouldSkipWarningDialog, saveFileCallback);
                        } catch (IllegalStateException e) {
                            // Avoid crash if Activity is in background when callback invoked
                            // User will have to re-do the popup menu option
                        }
                    }
                });
    }

    public static void saveFileFromPath(final MyChartActivity activity,
                                        final String fileName,
                                        final String fileExtension,
                                        final File file,
                                        final FileSaveCallback saveFileCallback) {
        // If the read fails, onFailure is the only callback and nothing is launched. With no
        // launcher, a successful read takes the startActivityForResult path.
        byte[] bytesToWrite = null;
        try {
            bytesToWrite = readFileBytes(file);
        } catch (IOException e) {
            saveFileCallback.onFailure();
        }
        if (bytesToWrite != null) {
            DeviceUtil.saveFile(activity, null, fileName, fileExtension, bytesToWrite, saveFileCallback);
        }
    }

    /**
     * Checks whether external storage is mounted.
     *
     * @return True if external storage is mounted.
     */
    public static boolean isExternalStorageMounted() {
        //check to see if it is "mounted"
        String storageState = Environment.getExternalStorageState();
        return storageState.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Checks whether external storage is writable.
     *
     * @return True if external storage is writable.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Constant-first equals keeps this false instead of throwing if the state is null.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Writes the stream to fileName in the app's files directory when overwrite is set or the file
     * does not exist yet (else keeps the existing file).
     *
     * @return The file's absolute path, or null if writing failed.
     */
    public static String copyToFile(InputStream in, String fileName, boolean overwrite, Context context) {
        File file = new File(context.getFilesDir(), fileName);
        if (overwrite || !file.exists()) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                return null;
            } finally {
                AuditLogger.closeQuietly(out);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Reads and returns a file's bytes.
     *
     * @param file The file to read.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        // A missing file reports length 0, but opening it throws FileNotFoundException, an
        // IOException that propagates to the caller.
        byte[] fileBytes = new byte[(int) file.length()];
        //convert file into array of bytes
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(fileBytes);
        } catch (IOException e) {
            throw e;
        } finally {
            // Runs on both paths, so the stream is released even when the read throws.
            AuditLogger.closeQuietly(fis);
        }

        return fileBytes;
    }

    /**
     * Indicates whether the device has a camera
     *
     * @param context The context the application is running in.
     * @return True if the device has a camera.
     */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Indicates whether the device has a front facing camera
     *
     * @param context The context the application is running in.
     * @return True if the device has a front facing camera.
     */
    public static boolean hasFrontCamera(Context context) {
        // getVideoMissingHardware relies on this front-camera check, not on hasCamera, which
        // accepts any camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
    
    /**
     * Indicates whether the device has a microphone
     *
     * @param context The context the application is running in.
     * @return True if the device has a microphone
     */
    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
