/*
 * Shows an alert dialog listing the allowed file chooser types and reports the user's pick or
 * cancellation to a listener. The allowed types travel as integer values in the fragment
 * arguments, so they survive re-creation, and are rebuilt in sorted value order when the dialog is
 * created. A pick starts FileUtil's permission request for the target fragment if it implements
 * FileChooserTypeSelectionListener, otherwise for the hosting activity if that does. A
 * cancellation goes to the same listener's cancel callback.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FileChooserTypeSelectionDialogFragment extends DialogFragment {

    /**
     * Notify the listener that the user canceled selecting a type.
     */
    static void notifyCancelFromDialog(FileChooserTypeSelectionDialogFragment caller){
        caller.notifyUserCanceled();
    }

    /**
     * Notify the listener that the user selected one of the type options.
     * @param caller The dialog fragment whose listener is notified.
     * @param type The selected type.
     */
    static void notifyTypeFromDialog(FileChooserTypeSelectionDialogFragment caller, FileChooserType type){
        caller.notifyTypeSelected(type);
    }

    /**
     * Must match the literal that newInstance writes the arguments under, or getAllowedTypes finds
     * nothing and the dialog lists no options.
     */
    private final String KEY_FILE_CHOOSER_ALLOWED_TYPES = "FileChooserChooserDialogFragment.ALLOWED_TYPES_KEY";

    private FragmentActivity getActivityListener(){
        FragmentActivity activity = getActivity();
        if(activity instanceof FileUtil.FileChooserTypeSelectionListener){
            return activity;
        }
        return null;
    }

    /**
     * Sorting by value fixes the display order regardless of the Set's iteration order; for
     * example, values 14 and 10 list the photo option before the file option. Values that
     * fromValue does not know are dropped.
     */
    private List<FileChooserType> getAllowedTypes(){
        List<FileChooserType> types = new ArrayList<>();
        if(getArguments() != null){
            List<Integer> typeValues = getArguments().getIntegerArrayList(KEY_FILE_CHOOSER_ALLOWED_TYPES);
            if(typeValues != null){
                Collections.sort(typeValues);
                for(Integer typeValue : typeValues){
                    FileChooserType type = FileChooserType.fromValue(typeValue);
                    if(type != null){
                        types.add(type);
                    }
                }
            }
        }
        return types;
    }

    /**
     * A target fragment that does not implement the listener is treated as absent. In both notify
     * methods a valid target takes priority over the activity.
     */
    private Fragment getTargetListener(){
        Fragment fragment = getTargetFragment();
        if(fragment instanceof FileUtil.FileChooserTypeSelectionListener){
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * Taking a Set means each type can appear at most once in the list.
     */
    public static FileChooserTypeSelectionDialogFragment newInstance(Set<FileChooserType> allowedTypes) {

        Bundle args = new Bundle();
        ArrayList<Integer> typeValues = new ArrayList<>();
        for (FileChooserType type : allowedTypes) {
            typeValues.add(type.getValue());
        }
        args.putIntegerArrayList("FileChooserChooserDialogFragment.ALLOWED_TYPES_KEY", typeValues);

        FileChooserTypeSelectionDialogFragment fragment = new FileChooserTypeSelectionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static FileChooserTypeSelectionDialogFragment newInstanceWithTarget(Set<FileChooserType> allowedTypes, Fragment targetFragment){
        FileChooserTypeSelectionDialogFragment instance = FileChooserTypeSelectionDialogFragment.newInstance(allowedTypes);
        // The request code 0 is not read anywhere in this class.
        instance.setTargetFragment(targetFragment, 0);
        return instance;
    }
    /**
     * If neither the target nor the activity implements the listener, the cancellation is dropped
     * without notice.
     */
    private void notifyUserCanceled(){
        if (getTargetListener() != null){
            ((FileUtil.FileChooserTypeSelectionListener)getTargetListener()).onUserCanceledTypeSelection();
        } else if (getActivityListener() != null){
            ((FileUtil.FileChooserTypeSelectionListener)getActivityListener()).onUserCanceledTypeSelection();
        }
    }
    /**
     * A selection is not passed to a listener callback here; it starts a permission request for
     * the chosen type on the listener fragment or activity.
     */
    private void notifyTypeSelected(FileChooserType type){
        if (getTargetListener() != null) {
            FileUtil.requestMissingPermissionsForFragment(getTargetListener(), type);
        } else if (getActivityListener() != null) {
            FileUtil.requestMissingPermissionsForActivity(getActivityListener(), type);
        }
    }

    /**
     * Back or any other cancel of the dialog reports cancellation, just as the Cancel button does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyUserCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<FileChooserType> allowedTypes = getAllowedTypes();
        List<String> strings = new ArrayList<>();
        for(FileChooserType type : allowedTypes){
            // Labels are built in the same order as allowedTypes, so a clicked index maps straight
            // back to its type.
            strings.add(this.getString(type.getButtonText()));
        }

        final CharSequence[] items = strings.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.wp_core_filechooser_attachmenttitle);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is checked against the list size before the lookup.
                if (which >= 0 && which < allowedTypes.size()) {
                    FileChooserType type = allowedTypes.get(which);
                    notifyTypeFromDialog(FileChooserTypeSelectionDialogFragment.this, type);
                }
            }
        });
        builder.setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyCancelFromDialog(FileChooserTypeSelectionDialogFragment.this);
            }
        });
        Dialog dialog = builder.create();
        // Touching outside does not dismiss, so the dialog closes through a pick, the Cancel
        // button or a cancel such as Back, each of which notifies the listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
