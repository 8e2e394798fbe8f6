/*
 * Ends the detail page with an untitled row of up to two lines. The first names the organization
 * the result comes from, only when that organization is marked external. The second lists the
 * names of the result's recipients, separated by commas. Each line is added only when its value is
 * not empty, and shouldDisplay applies the same two tests, so a shown footer always has at least
 * one line.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * The end of the page: which organization the result comes from, when it is another one, and who
 * else received it.
 */
public class TestResultFooterSection extends TestResultDetailSection {

    public TestResultFooterSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        List<String> lines = new ArrayList<String>();
        String organizationName = getExternalOrganizationName();
        if (!StringUtils.isNullOrEmpty(organizationName)) {
            // The organization name fills the from-organization format string.
            lines.add(context.getString(R.string.wp_testdetail_fromorganization, organizationName));
        }
        String recipients = getRecipientNames();
        if (!StringUtils.isNullOrEmpty(recipients)) {
            lines.add(context.getString(R.string.wp_testdetail_recipients, recipients));
        }
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        // Only the last argument carries text; with both values present the row shows the
        // organization line and then the recipients line.
        row.setDetails(null, false, null, TextUtils.join("\n", lines));
        return row;
    }

    private String getExternalOrganizationName() {
        TestResultDetail detail = (TestResultDetail) item;
        // Null when there is no organization or it is not external, so an internal organization
        // adds no line.
        return detail.getOrganization() != null && detail.getOrganization().isExternal() ? detail.getOrganization().getOrganizationName() : null;
    }

    private String getRecipientNames() {
        List<String> names = new ArrayList<String>();
        for (MessageRecipient recipient : ((TestResultDetail) item).getRecipients().getItems()) {
            // Recipients without a name are left out; names "A" and "B" join to "A, B", and no
            // names give an empty string, which callers treat as nothing to show.
            if (!StringUtils.isNullOrEmpty(recipient.getName())) {
                names.add(recipient.getName());
            }
        }
        return TextUtils.join(", ", names);
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public boolean shouldDisplay() {
        // Mirrors the two tests in createView, so the footer is hidden exactly when its row would
        // be empty.
        return !StringUtils.isNullOrEmpty(getExternalOrganizationName()) || !StringUtils.isNullOrEmpty(getRecipientNames());
    }
}
