/*
 * Shows an after-visit summary PDF that arrives as a Parcelable extra in the launching intent.
 * onCreate reads the extra and sets the title from the file name. loadContent then either attaches
 * a PdfFragment built from the file bytes into the frame, or reveals a failure text when there are
 * no bytes, and always fills in a warning message. Most of the parent activity's lifecycle hooks
 * are left empty here, and isDataAvailable reports true with no cached content, because all the
 * data comes with the intent.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.CustomStrings;

/**
 * Activity for directly rendering a PDF AVS.
 */
public class AppointmentAvsPdfActivity extends TitledMyChartActivity {
    /**
     * Null when the intent had no extra, which loadContent treats the same as an empty PDF.
     */
    private AvsPdf avsPdf;
    /**
     * Kept so that repeated loadContent calls reuse one fragment instead of adding another.
     */
    private PdfFragment avsPdfFragment;

    /**
     * The extra is left out when avsPdf is null, and the activity then shows the failure text
     * instead of a PDF. The key must match the one read in onCreate.
     */
    public static Intent createIntent(Context context, AvsPdf avsPdf) {
        // The extra is left out when avsPdf is null, and the activity then shows the failure text
        // instead of a PDF. The key must match the one read in onCreate.
        Intent intent = new Intent(context, AppointmentAvsPdfActivity.class);
        if (avsPdf != null) {
            intent.putExtra("epic.mychart.android.library.appointments$avs_pdf", avsPdf);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            avsPdf = getIntent().getParcelableExtra("epic.mychart.android.library.appointments$avs_pdf");
        }

        if (avsPdf != null) {
            setTitle(avsPdf.getFileName());
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_activity_avs_pdf;
    }

    @Override
    protected void onContentFailed() {

    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleSession(Object obj) {
        return false;
    }

    @Override
    protected void loadContent() {
        TextView avsDataView = findViewById(R.id.wp_avs_pdf_failed);

        // A PDF is shown only when the blob exists and has at least one byte. Otherwise the
        // failure text is made visible.
        if (avsPdf != null && avsPdf.getFileBlob() != null && avsPdf.getFileBlob().length > 0) {
            // Set up the AVS view.
            if (avsPdfFragment == null && getSupportFragmentManager().findFragmentById(R.id.wp_frame) instanceof PdfFragment) {
                avsPdfFragment = (PdfFragment) getSupportFragmentManager().findFragmentById(R.id.wp_frame);
            }
            if (avsPdfFragment == null) {
                avsPdfFragment = PdfFragment.newInstanceFromBytes(this, avsPdf.getFileBlob(), avsPdf.getFileName(), true);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.wp_frame, avsPdfFragment);
                fragmentTransaction.commit();
            }

            avsDataView.setVisibility(View.GONE);
        } else {
            avsDataView.setVisibility(View.VISIBLE);
        }

        // The title is applied again here as well as in onCreate.
        if (avsPdf != null) {
            setTitle(avsPdf.getFileName());
        }

        // Set the warning message.
        TextView warningMessageTextView = findViewById(R.id.wp_avs_warning_message);
        warningMessageTextView.setText(CustomStrings.getString(this, CustomStrings.StringType.AVS_PDF_WARNING_HEADER));
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected boolean isDataAvailable() {
        return true;
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }
}
