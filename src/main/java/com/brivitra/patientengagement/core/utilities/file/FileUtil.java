package com.brivitra.patientengagement.core.utilities.file;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.GenericUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Utilities for reading and writing files and exposing file chooser Activities.
 *
 * Files on the device should be stored in at least one of the directories maintained by this class.
 *
 * To be passed into the new file chooser methods (e.g. {@link FileUtil#showChooserForActivity(FragmentActivity, Set)},
 * the set must be of the type returned by {@link FileUtil#getAllowedChooserTypes(String[])}.
 */
public class FileUtil {

    /**
     * Tokens are compared after dots are stripped and the text is lower-cased and trimmed, so
     * entries here are bare lower-case extensions.
     */
    private static Set<String> imageExtensions = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "tif", "tiff"));
    private static Set<String> videoExtensions = new HashSet<>(Arrays.asList("mov", "mp4", "3gp", "3gpp"));
    private static Set<String> documentExtensions = new HashSet<>(Arrays.asList("doc", "docx", "pdf"));
    /**
     * Key in the "_sys" preferences that records that the one-time image directory cleanup has
     * run.
     */
    private static String clearedOrphanedFilesKey = "HAS_CLEARED_ORPHANED_FILES";

    /**
     * Writes a byte array to a {@link ParcelFileDescriptor} and flushes the write stream.
     */
    public static void writeBytesToDescriptor(ParcelFileDescriptor pfd, byte[] bytes) {
        // Null or empty input writes nothing and returns without a signal, and write errors are
        // swallowed below, so callers cannot tell whether anything reached the descriptor.
        if (pfd == null || bytes == null || bytes.length == 0) {
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pfd.getFileDescriptor());
            fos.write(bytes);
            fos.flush();
        } catch (IOException e) {
            // Write failures are ignored
        } finally {
            GenericUtil.closeQuietly(fos);
        }
    }

    /**
     * Used by the permission error dialog's positive button, since a permission the system will no
     * longer prompt for can only be granted from the app's settings screen.
     */
    static void openAppSettings(Context context)
    {
        startAppSettingsActivity(context);
    }

    private static void startAppSettingsActivity(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Enums for FileUtil File types.
     */
    public enum FileType {
        MYCHART_EXTERNAL_PERMANENT {
            public File getPath(Context context) {
                // getExternalFilesDir(null) can return null when shared storage is unavailable, so
                // the external types do not always resolve under app storage.
                return new File(context.getExternalFilesDir(null), "mychartperm");
            }
        },
        MYCHART_EXTERNAL_TEMPORARY {
            public File getPath(Context context) {
                return new File(context.getExternalFilesDir(null), "mycharttemp");
            }
        },
        MYCHART_INTERNAL_PERMANENT {
            public File getPath(Context context) {
                // This is the root of internal files, not a subdirectory, so clearing this type
                // would remove every internal file, including the inbox.
                return context.getFilesDir();
            }
        },
        MYCHART_INTERNAL_INBOX {
            public File getPath(Context context){
                return new File(context.getFilesDir(), "inbox");
            }
        },
        MYCHART_INTERNAL_CACHE {
            public File getPath(Context context){
                // MYCHART_INTERNAL_CACHE_SHARED lives under this directory, so clearing the cache
                // also deletes files handed out by createTempFileUri.
                return context.getCacheDir();
            }
        },
        MYCHART_INTERNAL_CACHE_SHARED {
            public File getPath(Context context){
                return new File(context.getCacheDir(), "shared");
            }
        };

        public abstract File getPath(Context context);
    }

    /**
     * The activity must implement FileChooserTypeSelectionListener. The request code is
     * chooserType.getValue(), which onActivityPermissionResult maps back with
     * FileChooserType.fromValue.
     */
    static void requestMissingPermissionsForActivity(FragmentActivity activity, FileChooserType chooserType)
    {
        String[] missingPermissions = chooserType.getMissingPermissions(activity);
        if(missingPermissions.length == 0)
        {
            ((FileChooserTypeSelectionListener) activity).onUserChoseType(chooserType);
        }
        else
        {
            PermissionUtil.Companion.requestPermissionForActivity(activity, missingPermissions, chooserType.getValue());
        }
    }

    /**
     * Fragment version of requestMissingPermissionsForActivity. The fragment must implement
     * FileChooserTypeSelectionListener, and the result arrives in onFragmentPermissionResult.
     */
    static void requestMissingPermissionsForFragment(Fragment fragment, FileChooserType chooserType)
    {
        String[] missingPermissions = chooserType.getMissingPermissions(fragment.getContext());
        if(missingPermissions.length == 0)
        {
            ((FileChooserTypeSelectionListener) fragment).onUserChoseType(chooserType);
        }
        else
        {
            PermissionUtil.Companion.requestPermissionForFragment(fragment, missingPermissions, chooserType.getValue());
        }
    }

    /**
     * Creates the app's file directories so that later reads and writes find them.
     *
     * @param context A Context for the application.
     */
    public static void initialize(Context context) {
        for (FileType fileType : FileType.values()) {
            getOrCreateDirectory(context, fileType);
        }
    }

    /**
     * Deletes all files in the external temporary directory and the application's internal cache directory.
     *
     * @param context    A Context for the application.
     */
    public static void clearTemporaryFiles(Context context) {
        if (context == null) {
            return;
        }

        // Only the contents are deleted, so both directories still exist afterwards.
        clearDirectory(getOrCreateDirectory(context, FileType.MYCHART_EXTERNAL_TEMPORARY));
        clearDirectory(getOrCreateDirectory(context, FileType.MYCHART_INTERNAL_CACHE));
    }

    private static void clearDirectory(File directory) {
        FileUtil.deleteFileTree(directory, false);
    }

    /**
     * Delete a file, and all children files (if it is a directory), and consequently this will delete entire file trees.
     *
     * @param file the file/directory to delete.
     * @param deleteDirectory true if the method should also delete the given file/directory itself.
     *                        false if the method should only delete its contents.
     */
    private static void deleteFileTree(File file, boolean deleteDirectory) {
        if (file != null) {
            if (file.isDirectory()) {
                // listFiles returns null on an I/O error, in which case children are skipped and
                // only the delete below is tried.
                File[] fileList = file.listFiles();
                if (fileList != null) {
                    for (File childFile : fileList) {
                        // Children are always removed, because a directory must be empty before
                        // File.delete can succeed on it.
                        deleteFileTree(childFile, true);
                    }
                }
            }
            if (deleteDirectory) {
                file.delete();
            }
        }
    }

    /**
     * Receives the result of choosing a FileChooserType.
     */
    public interface FileChooserTypeSelectionListener {
        void onUserChoseType(FileChooserType fileChooserType);

        void onUserCanceledTypeSelection();
    }

    /**
     * A request code that maps to no FileChooserType did not come from this class, so no listener
     * callback is made. Otherwise exactly one callback is made: chose or canceled.
     */
    public static void onActivityPermissionResult(int requestCode, String[] permissionsList, int[] permissionsResults, FragmentActivity activity, UserContext userContext) {
        FileChooserType chooserType = FileChooserType.fromValue(requestCode);

        if (chooserType == null) {
            return;
        }
        if (permissionsResults.length > 0) {
            boolean granted = true;
            boolean showRationale = false;
            for (int i = 0; i < permissionsResults.length; i++) {
                // 0 is PackageManager.PERMISSION_GRANTED, so any other value is a denial.
                if (permissionsResults[i] != 0) {
                    granted = false;
                    // After a denial, a false rationale result means the system will not ask
                    // again, so the user must be sent to app settings. One such permission is
                    // enough to show the dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionsList[i])) {
                        showRationale = true;
                    }
                }
            }
            // The dialog takes priority over the granted check, and the selection is still
            // reported as canceled.
            if (showRationale) {
                FragmentManager manager = activity.getSupportFragmentManager();
                DialogFragment error = createPermissionErrorDialog(activity, userContext, chooserType);
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(error, null);
                transaction.commitAllowingStateLoss();
                ((FileChooserTypeSelectionListener) activity).onUserCanceledTypeSelection();
            } else if (granted) {
                ((FileChooserTypeSelectionListener) activity).onUserChoseType(chooserType);
            } else {
                ((FileChooserTypeSelectionListener) activity).onUserCanceledTypeSelection();
            }
        } else {
            ((FileChooserTypeSelectionListener) activity).onUserCanceledTypeSelection();
        }
    }

    /**
     * Same rules as onActivityPermissionResult, using the fragment's rationale check and fragment
     * manager.
     */
    public static void onFragmentPermissionResult(int requestCode, String[] permissionsList, int[] permissionsResults, Fragment fragment, UserContext userContext) {
        FileChooserType chooserType = FileChooserType.fromValue(requestCode);

        if (chooserType == null) {
            return;
        }
        if (permissionsResults.length > 0) {
            boolean granted = true;
            boolean showRationale = false;
            for (int i = 0; i < permissionsResults.length; i++) {
                if (permissionsResults[i] != 0) {
                    granted = false;
                    if (!fragment.shouldShowRequestPermissionRationale(permissionsList[i])) {
                        showRationale = true;
                    }
                }
            }
            if (showRationale) {
                Context context = fragment.getContext();
                FragmentManager manager = fragment.getFragmentManager();
                // If the fragment is detached, the dialog is skipped, but the cancel callback
                // below still fires.
                if (context != null && manager != null) {
                    DialogFragment error = createPermissionErrorDialog(context, userContext, chooserType);
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(error, null);
                    transaction.commitAllowingStateLoss();
                }
                ((FileChooserTypeSelectionListener) fragment).onUserCanceledTypeSelection();
            } else if (granted) {
                ((FileChooserTypeSelectionListener) fragment).onUserChoseType(chooserType);
            } else {
                ((FileChooserTypeSelectionListener) fragment).onUserCanceledTypeSelection();
            }
        } else {
            ((FileChooserTypeSelectionListener) fragment).onUserCanceledTypeSelection();
        }
    }

    private static DialogFragment createPermissionErrorDialog(final Context context, UserContext userContext, FileChooserType chooserType)
    {
        String permissionErrorTitle = context.getString(chooserType.getPermissionErrorTitle());
        String permissionErrorMessage = context.getString(chooserType.getPermissionErrorMessage());
        String permBtn = context.getString(R.string.wp_core_permissions_set_permissions_button);
        String dismissBtn = context.getString(R.string.wp_core_permissions_nevermind_button);
        AlertUtil.AlertDialogFragment error = AlertUtil.makeAlert(context, userContext, permissionErrorTitle, permissionErrorMessage, true);
        error.setPositiveButton(permBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings(context);
            }
        });
        error.setNegativeButton(dismissBtn, null);
        return error;
    }

    /**
     * Creates an empty file in {@link FileType#MYCHART_INTERNAL_CACHE_SHARED} and returns its URI.
     *
     * @param context  The context instance.
     * @param fileType The file type of the file, including the dot
     * @return A URI pointing to a new file, or null if the URI could not be created.
     */
    public static Uri createTempFileUri(Context context, String fileType) {
        // The time in milliseconds gives a prefix well over the three characters
        // File.createTempFile requires, and createTempFile adds a random part, so two calls in the
        // same millisecond still get distinct files.
        String fileName = String.valueOf(System.currentTimeMillis());
        File dir = FileUtil.getOrCreateDirectory(context, FileType.MYCHART_INTERNAL_CACHE_SHARED);
        File file;

        // getOrCreateDirectory ignores mkdir's result, so existence is checked here before a file
        // is created.
        if (dir.exists() || dir.mkdirs()) {
            try {
                file = File.createTempFile(fileName, fileType, dir);
                file.deleteOnExit();
            } catch (IOException e) {
                return null;
            }

            // getUriForFile throws IllegalArgumentException if the authority is not a declared
            // provider or the file lies outside its configured paths.
            return FileProvider.getUriForFile(context, FileUtil.getFileProviderAuthority(context), file);
        }

        return null;
    }

    /**
     * Returns the generic file provider authority associated with the given app Context.
     */
    public static String getFileProviderAuthority(Context context) {
        // This must match the authority of the FileProvider declared in the manifest, or
        // getUriForFile fails.
        return context.getPackageName() + ".epic.mychart.android.library.fileprovider";
    }

    /**
     * Deletes all files from {@link FileType#MYCHART_INTERNAL_INBOX}.
     *
     * @param context    A Context for the application.
     */
    public static void clearInboxFiles(Context context) {
        if (context == null) {
            return;
        }

        clearDirectory(getOrCreateDirectory(context, FileType.MYCHART_INTERNAL_INBOX));
    }

    /**
     * Deletes the legacy image directory, only once per installation.
     */
    public static void clearOrphanedFilesOnce(Context context) {
        SharedPreferences sysPrefs = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
        boolean clearedFiles = sysPrefs.getBoolean(clearedOrphanedFilesKey, false);
        // The flag is written whether or not the deletes succeed, so a failed cleanup is not
        // retried on a later launch.
        if(!clearedFiles)
        {
            // The image directory in which legacy images were stored
            File imageDir = context.getDir("imageDir", Context.MODE_PRIVATE);
            FileUtil.deleteFileTree(imageDir, true);
            imageDir.delete();

            // Update shared preferences to indicate files were cleared to avoid repeating this method
            SharedPreferences.Editor sysPrefsEdit = sysPrefs.edit();
            sysPrefsEdit.putBoolean(clearedOrphanedFilesKey, true);
            sysPrefsEdit.apply();
        }
    }

    /**
     * Creates a temporary .jpg file for use with FileChooserType.ImageTaker and returns its URI.
     *
     * @param context A Context for the application.
     * @return The created URI, or null if the file could not be created.
     */
    public static Uri createImageUri(Context context) {
        return createTempFileUri(context, ".jpg");
    }

    /**
     * Creates a temporary .mp4 file for use with FileChooserType.VideoTaker and returns its URI.
     *
     * @param context A Context for the application.
     * @return The created URI, or null if the file could not be created.
     */
    public static Uri createVideoUri(Context context) {
        return createTempFileUri(context, ".mp4");
    }

    /**
     * Returns a File with the given name in the given directory.
     *
     * @param context  A Context for the application.
     * @param fileType One of the FileUtil.FileType values.
     * @param fileName The name of the file.
     * @return A File object for the specified path.
     */
    public static File getFileInDirectory(Context context, FileType fileType, String fileName) {
        // The directory is created, but the returned file is not.
        File directory = FileUtil.getOrCreateDirectory(context, fileType);
        return new File(directory, fileName);
    }

    /**
     * Returns the directory specified by the given FileType.  The directory is created if it does
     * not exist, provided that appropriate permissions have been granted.
     *
     * @param context  A Context for the application.
     * @param fileType One of the FileUtil.FileType values.
     * @return A File object for the specified directory.
     */
    public static File getOrCreateDirectory(Context context, FileType fileType) {
        File directory = fileType.getPath(context);
        // mkdir creates only the last path level and its result is ignored, so the returned
        // directory may not exist when its parent is missing or the create fails.
        directory.mkdir();
        return directory;
    }

    // Opens a file chooser for any file of any type.
    public static Intent createAnyFileIntent() {
        Intent intent;

        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // Only results that can be opened as a stream are offered.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // Grant read and write access to the returned URI
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    /**
     * Calculates the subset of the given types which are supported.  This gives the caller the ability to modify the list before displaying a file chooser.
     *
     * @param acceptTypes A string array containing the MIME types and/or file suffixes accepted by the caller.
     * @return A Set of FileChooserTypes matching the accepted types.
     */
    public static Set<FileChooserType> getAllowedChooserTypes(String[] acceptTypes) {
        Set<FileChooserType> allowedTypes = new HashSet<FileChooserType>();
        // Only the first entry is checked. For example, {""} or {} allows every type, while {"",
        // ".png"} also allows every type.
        boolean acceptAll = acceptTypes.length == 0 || StringUtils.isNullOrEmpty(acceptTypes[0]);

        if (acceptAll || getImageMimeTypes(acceptTypes).length > 0) {
            allowedTypes.add(FileChooserType.ImageTaker);
            allowedTypes.add(FileChooserType.ImageChooser);
        }

        if (acceptAll || getVideoMimeTypes(acceptTypes).length > 0) {
            allowedTypes.add(FileChooserType.VideoTaker);
            allowedTypes.add(FileChooserType.VideoChooser);
        }

        if (acceptAll || containsDocumentExtension(acceptTypes)) {
            allowedTypes.add(FileChooserType.FileChooser);
        }

        return allowedTypes;
    }

    /**
     * The given set is changed in place, so it must be mutable. The HashSet from
     * getAllowedChooserTypes is. The activity must implement FileChooserTypeSelectionListener.
     */
    public static void showChooserForActivity(FragmentActivity sourceActivity, Set<FileChooserType> chooserList) {
        // Only include types which are supported by the device
        Iterator<FileChooserType> iter = chooserList.iterator();
        while (iter.hasNext()) {
            if (!iter.next().hasNecessaryHardware(sourceActivity)) {
                iter.remove();
            }
        }
        // If there are no options, do not show a chooser.
        if (chooserList.size() < 1) {
            // With no usable type, nothing is shown and no listener callback is made.
            return;
        }
        // If there is only one, do not send the user through the chooser DialogFragment popup
        if (chooserList.size() == 1) {
            requestMissingPermissionsForActivity(sourceActivity, chooserList.toArray(new FileChooserType[]{})[0]);
            return;
        }
        FragmentManager fm = sourceActivity.getSupportFragmentManager();
        if (fm != null) {
            FileChooserTypeSelectionDialogFragment fileChooserDialog = FileChooserTypeSelectionDialogFragment.newInstance(chooserList);
            fileChooserDialog.show(fm, null);
        }
    }

    /**
     * If the fragment has no context, nothing happens and no callback is made. The set is changed
     * in place as in showChooserForActivity.
     */
    public static void showChooserForFragment(Fragment sourceFragment, Set<FileChooserType> chooserList) {
        // Only include types which are supported by the device
        Context sourceContext = sourceFragment.getContext();
        if (sourceContext != null) {
            Iterator<FileChooserType> iter = chooserList.iterator();
            while (iter.hasNext()) {
                if (!iter.next().hasNecessaryHardware(sourceContext)) {
                    iter.remove();
                }
            }
            // If there are no options, do not show a chooser.
            if (chooserList.size() < 1) {
                return;
            }
            // If there is only one, do not send the user through the chooser DialogFragment popup
            if (chooserList.size() == 1) {
                requestMissingPermissionsForFragment(sourceFragment, chooserList.toArray(new FileChooserType[]{})[0]);
                return;
            }
            FragmentManager fm = sourceFragment.getFragmentManager();
            if (fm != null) {
                // The fragment is set as target so the dialog can report the selection back to it.
                FileChooserTypeSelectionDialogFragment fileChooserDialog = FileChooserTypeSelectionDialogFragment.newInstanceWithTarget(chooserList, sourceFragment);
                fileChooserDialog.show(fm, null);
            }
        }
    }

    // Opens a file chooser for MIME types in acceptTypes with the specified extensions.
    public static Intent createImageChooserIntent(String[] acceptTypes) {
        Intent intent;
        String[] mimeTypes = getImageMimeTypes(acceptTypes);

        if (acceptTypes.length > 0 && mimeTypes.length == 0) {
            mimeTypes = getImageMimeTypes(imageExtensions.toArray(new String[0]));
        }

        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        intent.setType("image/*");
        // Images may come from non-local providers, unlike the video and any-file choosers, which
        // set this to true.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);

        // Grant read and write access to the returned URI
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    // Opens a media action related activity.  If it runs, it will write the captured image to the given URI.
    public static Intent createImageCaptureIntent(Uri outputFileUri) {
        Intent intent;
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        return intent;
    }

    // Opens a file chooser for MIME types in acceptTypes with the specified extensions.
    public static Intent createVideoChooserIntent(String[] acceptTypes) {
        Intent intent;
        String[] mimeTypes = getVideoMimeTypes(acceptTypes);

        // Same fallback as the image chooser, using the video extension list.
        if (acceptTypes.length > 0 && mimeTypes.length == 0) {
            mimeTypes = getVideoMimeTypes(videoExtensions.toArray(new String[0]));
        }

        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Grant read and write access to the returned URI
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    // Opens a media action related activity.  If it runs, it will write the captured video to the given URI.
    public static Intent createVideoCaptureIntent(Uri outputFileUri) {
        Intent intent;

        intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // 0 = low quality, 1 = high quality
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Grant read and write access to the output URI
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    // From the tokens defined in acceptTypes extract the valid MIME types for images.
    private static String[] getImageMimeTypes(String[] acceptTypes) {
        ArrayList<String> returnTypes = new ArrayList<String>();
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();

        for (String type : acceptTypes) {
            // Dots are removed from the whole entry before splitting, so ".PNG, .jpg" becomes the
            // tokens "PNG" and " jpg".
            type = type.replaceAll("\\.", "");
            String[] types = type.split(",");

            for (String individualType : types) {
                // The wildcard is matched exactly as written, before trimming or lower-casing.
                if (individualType.equals("image/*")) {
                    returnTypes.add(individualType);
                } else {
                    String extension;

                    // A token is read either as a known MIME type, converted to its extension, or
                    // else as a bare extension. For example, "image/png" gives "png", and "JPG"
                    // gives "jpg" and then image/jpeg.
                    if (mimeMap.hasMimeType(individualType)) {
                        extension = mimeMap.getExtensionFromMimeType(individualType);
                    } else {
                        extension = individualType;
                    }

                    if (extension != null) {
                        extension = extension.toLowerCase().trim();
                        if (imageExtensions.contains(extension)) {
                            String mime = mimeMap.getMimeTypeFromExtension(extension);
                            // Duplicates are not removed, so "jpg,jpeg" adds image/jpeg twice.
                            returnTypes.add(mime);
                        }
                    }
                }
            }
        }

        return returnTypes.toArray(new String[0]);
    }

    // From the tokens defined in acceptTypes extract the valid MIME types for videos.
    private static String[] getVideoMimeTypes(String[] acceptTypes) {
        ArrayList<String> returnTypes = new ArrayList<String>();
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();

        for (String type : acceptTypes) {
            // Same parsing as getImageMimeTypes. For example, ".MP4" gives "mp4", and then its
            // video MIME type.
            type = type.replaceAll("\\.", "");
            String[] types = type.split(",");

            for (String individualType : types) {
                if (individualType.equals("video/*")) {
                    returnTypes.add(individualType);
                } else {
                    String extension;

                    if (mimeMap.hasMimeType(individualType)) {
                        extension = mimeMap.getExtensionFromMimeType(individualType);
                    } else {
                        extension = individualType;
                    }

                    if (extension != null) {
                        extension = extension.toLowerCase().trim();
                        if (videoExtensions.contains(extension)) {
                            String mime = mimeMap.getMimeTypeFromExtension(extension);
                            returnTypes.add(mime);
                        }
                    }
                }
            }
        }

        return returnTypes.toArray(new String[0]);
    }

    // Return true if at least one type token represents a document extension.
    private static boolean containsDocumentExtension(String[] acceptTypes) {
        for (String type : acceptTypes) {
            type = type.replaceAll("\\.", "");
            String[] types = type.split(",");

            for(String individualType : types){
                // Only bare extensions match here. A MIME type such as application/pdf does not
                // count as a document.
                individualType = individualType.toLowerCase().trim();
                if (documentExtensions.contains(individualType)) {
                    return true;
                }
            }
        }

        return false;
    }
}
