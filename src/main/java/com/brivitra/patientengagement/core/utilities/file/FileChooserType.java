/*
 * Enumerates the attachment sources a user can pick from: taking or choosing a photo or video, or
 * choosing a file. Each type carries a stable integer value, a button-text string resource and a
 * permission error string resource. The value round-trips through fromValue, which lets types be
 * stored as integers. Package-private helpers map each type to the camera or storage permission
 * group and to the device conditions it needs.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;

import java.util.ArrayList;
import java.util.List;

public enum FileChooserType {

    ImageTaker(10, R.string.wp_core_filechooser_takenewphoto, R.string.wp_core_permissions_photo_take_error_message),

    ImageChooser(11, R.string.wp_core_filechooser_choosephoto, R.string.wp_core_permissions_photo_select_error_message),

    VideoTaker(12, R.string.wp_core_filechooser_takenewvideo, R.string.wp_core_permissions_video_take_error_message),

    VideoChooser(13, R.string.wp_core_filechooser_choosevideo, R.string.wp_core_permissions_video_select_error_message),

    FileChooser(14, R.string.wp_core_filechooser_choosefile, R.string.wp_core_permissions_file_select_error_message);

    /**
     * Persisted identifier; fromValue must be kept in step with the constructor arguments whenever
     * a type is added.
     */
    private final int _value;
    private final int _buttonText;
    private final int _permissionErrorMessage;

    FileChooserType(int value, int buttonText, int permissionErrorMessage){
        _value = value;
        _buttonText = buttonText;
        _permissionErrorMessage = permissionErrorMessage;
    }

    /**
     * Returns null for any value outside 10 to 14, so callers must skip unknown values; for
     * example 12 gives VideoTaker.
     */
    public static FileChooserType fromValue(int value) {
        switch (value) {
            case 10:
                return ImageTaker;
            case 11:
                return ImageChooser;
            case 12:
                return VideoTaker;
            case 13:
                return VideoChooser;
            case 14:
                return FileChooser;
            default:
                return null;
        }
    }

    /**
     * Capture types need the camera permission group and picker types the storage group; every
     * current constant has a case, so the null branch is not reached.
     */
    private String[] getRequiredPermissions() {
        switch (this) {
            case ImageTaker:
            case VideoTaker:
                return PermissionGroup.CAMERA.getPermissions();
            case ImageChooser:
            case VideoChooser:
            case FileChooser:
                return PermissionGroup.STORAGE.getPermissions();
            default:
                return null;
        }
    }

    int getButtonText() {
        return _buttonText;
    }

    /**
     * Returns only the permissions not yet granted, in group order. A null context also yields an
     * empty array, so an empty result does not by itself mean everything is granted.
     */
    String[] getMissingPermissions(Context context) {
        String[] permissions = getRequiredPermissions();
        List<String> missingPermissions = new ArrayList<>();

        if (context == null || permissions == null) {
            return missingPermissions.toArray(new String[0]);
        }

        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        return missingPermissions.toArray(new String[0]);
    }

    int getPermissionErrorMessage() {
        return _permissionErrorMessage;
    }

    /**
     * Every type shares the same title resource; only the message differs.
     */
    int getPermissionErrorTitle() {
        return R.string.wp_core_permissions_error_title;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Capture needs some camera and mounted external storage, while pickers need only mounted
     * storage. The context is dereferenced only for capture types.
     */
    boolean hasNecessaryHardware(Context context) {
        switch (this) {
            case ImageTaker:
            case VideoTaker:
                return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                        && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
            case ImageChooser:
            case VideoChooser:
            case FileChooser:
                return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            default:
                return false;
        }
    }
}
