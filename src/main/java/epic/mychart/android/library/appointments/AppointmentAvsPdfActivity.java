package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.AppInfo;
import epic.mychart.android.library.pdf.PdfViewerFragment.PdfViewerListener;

/**
 * Activity for directly rendering a PDF AVS.
 */
public class AppointmentAvsPdfActivity extends TitledMyChartActivity implements PdfViewerListener {
    private AvsPdf avsPdf;
    private AvsPdfFragment avsPdfFragment;

    /**
     * The extra is left out when avsPdf is null, and the activity then shows the failure text
     * instead of a PDF. The key must match the one read in initialize.
     */
    public static Intent createIntent(Context context, AvsPdf avsPdf) {
        Intent intent = new Intent(context, AppointmentAvsPdfActivity.class);
        if (avsPdf != null) {
            intent.putExtra("epic.mychart.android.library.appointments$avs_pdf", avsPdf);
        }
        return intent;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        if (getIntent() != null) {
            avsPdf = getIntent().getParcelableExtra("epic.mychart.android.library.appointments$avs_pdf");
        }

        if (avsPdf != null) {
            setTitle(avsPdf.getTitle());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_activity_avs_pdf;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void saveState(Bundle savedInstanceState) {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean restoreRetainedState(Object obj) {
        return false;
    }

    @Override
    protected void setupViews() {
        TextView avsDataView = (TextView) findViewById(R.id.wp_avs_pdf_failed);

        // Only non-empty PDF data gets a viewer. A missing PDF, missing data or zero-length data
        // shows the failure text.
        if (avsPdf != null && avsPdf.getData() != null && avsPdf.getData().length > 0) {
            // Set up the AVS view.
            if (avsPdfFragment == null) {
                avsPdfFragment = AvsPdfFragment.newInstance(avsPdf);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.wp_frame, avsPdfFragment);
                fragmentTransaction.commit();
            }

            avsDataView.setVisibility(View.GONE);
        } else {
            avsDataView.setVisibility(View.VISIBLE);
        }

        // The title is applied again here as well as in initialize.
        if (avsPdf != null) {
            setTitle(avsPdf.getTitle());
        }

        // Set the warning message.
        TextView warningMessageTextView = (TextView) findViewById(R.id.wp_avs_warning_message);
        warningMessageTextView.setText(AppInfo.getString(this, AppInfo.TextResourceKey.AvsPdfWarningHeader));
    }

    @Override
    protected void refreshViews() {

    }

    @Override
    protected boolean shouldLoadData() {
        return false;
    }

    @Override
    protected boolean shouldRefresh() {
        return false;
    }

    @Override
    public void onPdfLoadError() {

    }
}
