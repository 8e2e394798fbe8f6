/*
 * Builds a list dialog offering up to five ways to attach a file, chosen by four flags that
 * newInstance stores in the fragment's arguments. onCreateDialog reads those flags back, adds one
 * label per allowed option to the list, and records the matching AttachmentOption in the options
 * array at the same position. When a row is tapped, the listener uses the row position to look up
 * the chosen option in that shared array. onCreateDialog must run before any click, because it is
 * what fills the array.
 */
package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Prompts the user for how they would like to attach a file
 */
public class AttachmentDialogFragment extends DialogFragment
{
    /**
     * The kinds of attachment the dialog can offer. None marks an unused slot in the options
     * array.
     */
    public enum AttachmentOption
    {
        /** A image selected from the gallery */
        ImagePick,
        /** A photo taken with the camera */
        ImageTake,
        /** A video selected from the gallery */
        VideoPick,
        /** A video taken with the camera */
        VideoTake,
        /** A selected file */
        FilePick,
        /** No option selected */
        None
    }

    /**
     * Maps each list row to its option, so the row index and the array index always match. There
     * are five slots because at most five rows can be added, one per non-None value. Unused slots
     * stay None. Example: with capture off, image on, video off and file on, the rows are "choose
     * photo" and "choose document", and the array is [ImagePick, FilePick, None, None, None].
     */
    private final AttachmentOption[] options = new AttachmentOption[] { AttachmentOption.None, AttachmentOption.None, AttachmentOption.None, AttachmentOption.None, AttachmentOption.None };

    /** Create a new instance of this DialogFragment
     * @param canCaptureSystem Enable camera image capture
     * @param allowMediaGallery Enable choosing from the media gallery
     * @param allowVideo Enable choosing videos and capturing video from camera
     * @param allowFileBrowser Enable choosing files other than media
     */
    @NonNull
    public static AttachmentDialogFragment newInstance(boolean canCaptureSystem, boolean allowMediaGallery, boolean allowVideo, boolean allowFileBrowser)
    {
        AttachmentDialogFragment instance = new AttachmentDialogFragment();
        // The flags go into the arguments Bundle, so the platform restores them when it recreates
        // the fragment. The keys must match the ones read in onCreateDialog.
        Bundle args = new Bundle();
        args.putBoolean("canCapture", canCaptureSystem);
        args.putBoolean("allowImage", allowMediaGallery);
        args.putBoolean("allowVideo", allowVideo);
        args.putBoolean("allowFile", allowFileBrowser);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Cancelling always ends in a NullPointerException
        throw new NullPointerException();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // Every instance made by newInstance has arguments, and a missing key reads as false,
        // which hides that option.
        boolean canCaptureSystem = getArguments().getBoolean("canCapture", false);
        boolean canSelectImage = getArguments().getBoolean("allowImage", false);
        boolean canSelectVideo = getArguments().getBoolean("allowVideo", false);
        boolean canSelectFile = getArguments().getBoolean("allowFile", false);

        List<CharSequence> optionsList = new ArrayList<>();
        int index = 0;
        // Camera capture is offered only when gallery images are also allowed. Capture alone adds
        // no row.
        if (canCaptureSystem && canSelectImage)
        {
            optionsList.add(getString(R.string.wp_attach_addmenuphoto));
            options[index++] = AttachmentOption.ImageTake;
        }
        if (canSelectImage)
        {
            optionsList.add(getString(R.string.wp_attach_addmenuchoosephoto));
            options[index++] = AttachmentOption.ImagePick;
        }
        if (canCaptureSystem && canSelectVideo)
        {
            optionsList.add(getString(R.string.wp_attach_addmenuvideo));
            options[index++] = AttachmentOption.VideoTake;
        }
        // Video rows follow the same rule as images: recording needs both capture and video, while
        // picking needs video only.
        if (canSelectVideo)
        {
            optionsList.add(getString(R.string.wp_attach_addmenuchoosevideo));
            options[index++] = AttachmentOption.VideoPick;
        }
        if (canSelectFile)
        {
            optionsList.add(getString(R.string.wp_attach_addmenuchooserdocument));
            options[index++] = AttachmentOption.FilePick;
        }

        // This fixes the order of the rows shown. It is the same order in which the options slots
        // were filled.
        CharSequence[] optionsArray = optionsList.toArray(new CharSequence[optionsList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wp_attach_addmenutitle);
        builder.setItems(optionsArray, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                MyChartActivity activity;
                PermissionGroup group;
                PermissionUtil.DeniedPermissionBehaviorEnum behavior;
                // Every option except None ends in a NullPointerException
                switch (getOptions()[which])
                {
                    case ImagePick:
                        activity = (MyChartActivity) getActivity();
                        group = PermissionGroup.STORAGE;
                        behavior = PermissionUtil.DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR;
                        throw new NullPointerException();
                    case ImageTake:
                        activity = (MyChartActivity) getActivity();
                        group = PermissionGroup.STORAGE;
                        behavior = PermissionUtil.DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR;
                        throw new NullPointerException();
                    case VideoPick:
                        activity = (MyChartActivity) getActivity();
                        group = PermissionGroup.STORAGE;
                        behavior = PermissionUtil.DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR;
                        throw new NullPointerException();
                    case VideoTake:
                        activity = (MyChartActivity) getActivity();
                        group = PermissionGroup.STORAGE;
                        behavior = PermissionUtil.DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR;
                        throw new NullPointerException();
                    case FilePick:
                        activity = (MyChartActivity) getActivity();
                        group = PermissionGroup.STORAGE;
                        behavior = PermissionUtil.DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR;
                        throw new NullPointerException();
                }
            }
        });

        return builder.create();
    }

    /**
     * Returns the array itself, not a copy, so the listener sees the values written by
     * onCreateDialog.
     */
    private AttachmentOption[] getOptions()
    {
        return options;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Attaching always fails
        throw new ClassCastException(context.toString() + " must implement " + AttachmentListener.class.getName());
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * The interface declares no methods. Its name appears in the message raised from onAttach.
     */
    public interface AttachmentListener
    {
    }
}
