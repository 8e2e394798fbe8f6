package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A DialogFragment that will automatically be retained in config changes, allowing dialogs to be displayed during those changes (screen rotation, etc)
 */
public class RetainedDialogFragment extends DialogFragment
{
    /**
     * onCancel has an empty default, so implementers need only handle onDismiss.
     */
    public interface DismissListener
    {
        default void onCancel(DialogInterface dialog) {}
        void onDismiss(DialogInterface dialog);
    }

    private AlertDialog.Builder builder;
    private DismissListener listener;

    /**
     * Retaining the instance keeps builder and listener across a configuration change. Neither is
     * written to the saved state, so retention is the only thing that keeps them.
     */
    public RetainedDialogFragment()
    {
        super();
        setRetainInstance(true);
    }

    /** Create a new instance of this fragment. */
    @NonNull
    public static RetainedDialogFragment newInstance()
    {
        return new RetainedDialogFragment();
    }

    /** Set the builder for this dialog fragment. */
    public void setBuilder(@Nullable AlertDialog.Builder builder)
    {
        this.builder = builder;
    }

    /**
     * Sets a DismissListener that will be notified of the dialog's dismissal.
     * @param listener listener to notify
     */
    public void setListener(DismissListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        // The listener hears the event before the base class handles it. The same order holds in
        // onDismiss.
        if (listener != null)
        {
            listener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog;
        if (builder != null)
        {
            dialog = builder.create();
        }
        else
        {
            // Without a builder, the base class supplies its default dialog.
            dialog = super.onCreateDialog(savedInstanceState);
        }
        // A touch outside the dialog does not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        // Clear the dismiss message of a retained dialog
        Dialog dialog = getDialog();
        // Otherwise, tearing down the view on a configuration change would send the dismiss
        // message. That would run onDismiss and remove the retained fragment.
        if (dialog != null && getRetainInstance())
        {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        if (listener != null)
        {
            listener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }
}
