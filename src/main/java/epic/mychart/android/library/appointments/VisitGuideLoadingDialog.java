package epic.mychart.android.library.appointments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customviews.PdfViewerActivity;

/**
 * DialogFragment subclass used to show visit guide loading progress and errors.
 */
public class VisitGuideLoadingDialog extends DialogFragment implements AppointmentService.VisitGuideCallback {
    /**
     * Counts follow-up requests made while the guide is still in progress; it sets when the
     * longer-wait text appears and when polling stops.
     */
    private int pollCount = 0;
    /**
     * Must be set through setGuideId before the dialog is created, because onCreateDialog sends
     * the first request with this value.
     */
    private String guideId;
    private static final String KEY_GUIDE_ID = "guideId";

    /**
     * Creates a new instance of this dialog fragment.
     *
     * @return A new instance of this dialog.
     */
    public static VisitGuideLoadingDialog newInstance() {
        return new VisitGuideLoadingDialog();
    }

    /**
     * Called when this dialog fragment is created. Calls a service to fetch the visit guide and
     * displays a progress dialog while visit guide is fetched.
     *
     * @param savedInstanceState THe previously saved state.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (guideId == null && savedInstanceState != null) {
            guideId = savedInstanceState.getString(KEY_GUIDE_ID);
        }
        ProgressDialog dialog = new ProgressDialog(getActivity(), 0);
        dialog.setTitle(R.string.wp_pvg_loading_title);
        dialog.setMessage(getString(R.string.wp_pvg_loading_initialtext));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.wp_pvg_loading_dismiss),
                (dialogInterface, which) -> {
                    onDismissClicked(dialogInterface, which);
                });

        // The request starts while the dialog is being built, so the response may arrive before or
        // after the dialog is shown.
        requestGuide();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_GUIDE_ID, guideId);
    }

    /**
     * Called when the progress dialog is dismissed by the user.
     *
     * @param dialogInterface The dialog interface.
     * @param which           Which execution call. Defined in Dialog Interface
     */
    private void onDismissClicked(DialogInterface dialogInterface, int which) {
        dismiss();
    }

    /**
     * Called when a visit Guide has been loaded
     *
     * @param visitGuideResponse The response object for the visit guide.
     */
    @Override
    public void onVisitGuideLoaded(GetVisitGuideResponse visitGuideResponse) {
        showGuideResponse(visitGuideResponse);
    }

    /**
     * Called when there is an error fetching a visit guide.
     */
    @Override
    public void onError(MyChartError error) {
        // The failure text is shown, but the dialog stays open until the user presses the dismiss
        // button.
        if (!isAdded()) {
            return;
        }
        setStatusMessage(getString(R.string.wp_pvg_loading_failed));
    }

    /**
     * Use the visitGuideResponse to display either a message or the guide.
     *
     * @param visitGuideResponse The pvg response object.
     */
    private void showGuideResponse(GetVisitGuideResponse visitGuideResponse) {
        // The response can arrive after the fragment is detached or its dialog is gone. Returning
        // here avoids touching a missing dialog.
        if (visitGuideResponse == null || !isAdded() || getDialog() == null) {
            return;
        }

        Drawable icon = null;
        Context context = getContext();
        if (context != null) {
            icon = ContextCompat.getDrawable(context, R.drawable.wp_icon_cancel);
        }

        if (icon != null) {
            // Any earlier filter is cleared before the gray tint so the cancel icon looks the same
            // every time.
            icon.clearColorFilter();
            UiUtil.tintDrawable(icon, android.graphics.Color.GRAY);
        }

        switch (visitGuideResponse.getFileStatus()) {
            case FAILED:
            case INVALID:
                setStatusMessage(getString(R.string.wp_pvg_loading_failed));
                ((ProgressDialog) getDialog()).setIndeterminateDrawable(icon);
                if (icon != null) {
                    // The icon gets its natural size, so it replaces the spinner at its intrinsic
                    // width and height.
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                }
                break;
            case SUCCESS:
                if (getContext() != null) {
                    startActivity(PdfViewerActivity.createIntent(getContext(), visitGuideResponse.getData(), visitGuideResponse.getFileName(), true, true, ""));
                }
                // The dialog closes even when there is no context to open the viewer.
                dismiss();
                return;
            case INPROGRESS:
                // The guide is requested at most 31 times: the first request plus 30 polls, 300 ms
                // apart, which is at least 9 s of waiting. Responses at counts 16 to 29 show the
                // longer-wait text.
                if (pollCount < 30) {
                    if (pollCount > 15) {
                        setStatusMessage(getString(R.string.wp_pvg_loading_longer));
                    } else {
                        setStatusMessage(getString(R.string.wp_pvg_loading_initialtext));
                    }
                    // Each poll runs on the main thread after 300 ms and raises pollCount before
                    // requesting again.
                    new Handler().postDelayed(() -> pollGuide(), 300);
                } else {
                    // After the poll limit, the failed state matches the FAILED/INVALID case and
                    // polling stops.
                    setStatusMessage(getString(R.string.wp_pvg_loading_failed));
                    ((ProgressDialog) getDialog()).setIndeterminateDrawable(icon);

                    if (icon != null) {
                        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    }
                }
        }
    }

    /**
     * Calls the request visit guide service.
     */
    private void requestGuide() {
        AppointmentService.loadVisitGuide(VisitGuideLoadingDialog.this, guideId);
    }

    /**
     * Call back that polls a visit guide again and increments a count to use along with the
     * requestGuide method.
     */
    private void pollGuide() {
        pollCount++;
        requestGuide();
    }

    /**
     * Sets the message on the progress dialog.
     *
     * @param message The message to display
     */
    private void setStatusMessage(String message) {
        // The cast assumes the dialog is the ProgressDialog built in onCreateDialog.
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(message);
        }
    }

    /**
     * Setter for a pvg ID.
     *
     * @param guideId A visit guide ID for which this dialog should be tracking.
     */
    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }
}
