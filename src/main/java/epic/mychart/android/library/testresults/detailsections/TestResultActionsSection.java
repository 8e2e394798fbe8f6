/*
 * Adds one full-width button to the result detail page that opens the result's lab detail web
 * page, where its scans are shown, as a drill-down screen inside the host. A click builds web
 * arguments from the order id and the patient context, then hands a new MyChartWebViewFragment to
 * the component host. The section has no title, so the base class wraps the button in an untitled
 * header. It is offered only when every value openScans depends on is present.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;

/**
 * Actions on the result that open other content: its scanned images, shown on the result's web
 * detail page inside the host.
 */
public class TestResultActionsSection extends TestResultDetailSection {

    private final IComponentHost componentHost;
    private final FragmentActivity fragmentActivity;
    private final PatientContext patientContext;

    public TestResultActionsSection(TestResultDetail item, TestResultSectionListener listener, IComponentHost componentHost,
                                    FragmentActivity fragmentActivity, String accessCode, PatientContext patientContext) {
        super(item, listener);
        this.componentHost = componentHost;
        this.fragmentActivity = fragmentActivity;
        this.patientContext = patientContext;
    }

    @Override
    protected View createView(Context context) {
        ViewGroup container = createContainer(context);
        // The general margin dimension, truncated to whole pixels, pads the left and right only.
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        container.setPadding(padding, 0, padding, 0);
        Button viewScans = new Button(context);
        viewScans.setText(R.string.wp_testdetail_viewscans);
        viewScans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScans();
            }
        });
        container.addView(viewScans, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return container;
    }

    private void openScans() {
        List<Parameter> parameters = new ArrayList<Parameter>();
        try {
            // The order id is URL-encoded as UTF-8 before it becomes the eorderid parameter; for
            // example a space in the id becomes a plus sign.
            parameters.add(new Parameter("eorderid", URLEncoder.encode(((TestResultDetail) item).getOrderId(), "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the click does nothing: no navigation happens.
            return;
        }
        // "labdetail" selects the web page that is opened with the encoded order id.
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, "labdetail", parameters);
        // The web screen is pushed as a drill-down, titled with the same text as the button and
        // closed with a close button.
        componentHost.navigateTo(MyChartWebViewFragment.newWebInstance(args, null,
                fragmentActivity.getString(R.string.wp_testdetail_viewscans), MyChartWebViewFragment.ButtonStyle.CLOSE), NavigationType.DRILLDOWN);
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    /**
     * Offered for results with scans, when the page can be opened for a known patient.
     */
    @Override
    public boolean shouldDisplay() {
        TestResultDetail detail = (TestResultDetail) item;
        // These checks cover every value openScans dereferences, so the button is not shown when a
        // click could not navigate.
        return detail.hasScans() && !StringUtils.isNullOrEmpty(detail.getOrderId()) && patientContext != null
                && componentHost != null && fragmentActivity != null;
    }
}
