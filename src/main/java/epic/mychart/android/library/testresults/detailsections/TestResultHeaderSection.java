/*
 * Builds the untitled top block of the page as a padded vertical list of text lines. It shows the
 * test name, then the resulted date, the status and an abnormal flag, each added only when it has
 * a value. Each line is a full-width TextView with its own style, added through a shared helper.
 * The section shows only when the result has a name, so the first line is not blank.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.utilities.DateUtil;

/**
 * The top of the test result detail page: the test's name, when it was resulted, its status and
 * whether it is abnormal.
 */
public class TestResultHeaderSection extends TestResultDetailSection {

    public TestResultHeaderSection(TestResultDetail item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        TestResultDetail detail = (TestResultDetail) item;
        ViewGroup container = createContainer(context);
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        // Unlike the other sections, this one is padded on all four sides.
        container.setPadding(padding, padding, padding, padding);

        addText(container, detail.getName(), R.style.WP_Text_Callout_Header);
        // Without a result date the resulted line is left out entirely.
        if (detail.getResultDate() != null) {
            // Results without a time show the date alone.
            String resulted = detail.isDateOnly() ? DateUtil.formatDate(context, detail.getResultDate())
                    : context.getString(R.string.wp_testdetail_datetime, DateUtil.formatDate(context, detail.getResultDate()),
                    DateUtil.formatDateWithType(context, detail.getResultDate(), DateUtil.DateFormatType.TIME));
            // The date text chosen above fills the resulted format string: the date alone for
            // date-only results, otherwise date and time combined by the datetime string.
            addText(container, context.getString(R.string.wp_testdetail_resulted, resulted), R.style.WP_Text_Subhead_Secondary);
        }
        // A null or empty status adds no line.
        if (!StringUtils.isNullOrEmpty(detail.getStatus())) {
            addText(container, context.getString(R.string.wp_testdetail_status, detail.getStatus()), R.style.WP_Text_Subhead_Secondary);
        }
        if (detail.getIsAbnormal()) {
            // The abnormal line uses its own style, unlike the secondary lines above it.
            addText(container, context.getString(R.string.wp_testdetail_abnormal), R.style.WP_Text_Body_Abnormal);
        }
        return container;
    }

    /**
     * Takes the context from the container, so callers pass only the container, text and style.
     */
    private static void addText(ViewGroup container, String text, int style) {
        TextView textView = new TextView(container.getContext());
        textView.setTextAppearance(style);
        textView.setText(text);
        container.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
        return !StringUtils.isNullOrEmpty(((TestResultDetail) item).getName());
    }
}
