/*
 * Renders one HTML-bodied test component as a titled card. The card holds an inline web view of
 * the component's HTML content, then an optional reference-range row and an optional comment row.
 * createHeader overrides the base header: it appends the component's subtitle after the component
 * name, in separate text styles. Header emphasis comes from the component itself. The section is
 * shown only when the content HTML is non-empty, which is also what the web view loads.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemHtmlComponentRow;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

/**
 * A class for the HTML component section in the test result detail page.
 */

public class TestResultHtmlComponentSection extends TestResultDetailSection {

    public TestResultHtmlComponentSection(TestComponent item, TestResultSectionListener listener) {
        super(item, listener);
    }

    @Override
    protected View createView(Context context) {
        ViewGroup container = createContainer(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        InlineWebViewContainer topWebViewContainer = new InlineWebViewContainer(context);
        container.addView(topWebViewContainer, params);
        // The web view is added to the container before its HTML is loaded. Padding of one general
        // margin is then applied on all four sides.
        topWebViewContainer.loadHtml(((TestComponent) item).getContentHtml());
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        topWebViewContainer.setPadding(padding, padding, padding, padding);

        // The range row appears only when the component has a non-empty range label.
        String rangeInfo = ((TestComponent) item).getRangeLabel();
        if (!StringUtils.isNullOrEmpty(rangeInfo)) {
            TestResultDetailItemHtmlComponentRow rangeRow = new TestResultDetailItemHtmlComponentRow(context);
            rangeRow.setTitleAndValue(context.getString(R.string.wp_testdetail_rangeheader), rangeInfo);
            container.addView(rangeRow, params);
        }

        String comments = null;
        boolean commentIsHtml = false;
        // HTML comments take priority over plain comments, so at most one is shown. commentIsHtml
        // tells the row how to render the text. When both are empty, comments stays null and no
        // comment row is added.
        if (!StringUtils.isNullOrEmpty(((TestComponent) item).getCommentHtml())) {
            comments = ((TestComponent) item).getCommentHtml();
            commentIsHtml = true;
        } else if (!StringUtils.isNullOrEmpty(((TestComponent) item).getComments())) {
            comments = ((TestComponent) item).getComments();
        }

        if (comments != null) {
            TestResultDetailItemHtmlComponentRow commentRow = new TestResultDetailItemHtmlComponentRow(context);
            commentRow.setTitleAndText(context.getString(R.string.wp_testdetail_commentsheader), comments, commentIsHtml);
            container.addView(commentRow, params);
        }

        // The card setup is the same as in the components section: zero radius, compat padding and
        // no corner overlap.
        CardView cardView = new CardView(context);
        cardView.setRadius(0);
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        cardView.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return cardView;
    }

    @Override
    public TestResultDetailSectionHeader createHeader(Context context) {
        TestResultDetailSectionHeader sectionHeader = new TestResultDetailSectionHeader(context, getListener());
        String headerTExt = getTitle(context);
        String subtitle = ((TestComponent) item).getSubtitle();
        // Without a subtitle, the header gets the plain name. Otherwise it gets a styled string
        // built below.
        if (StringUtils.isNullOrEmpty(subtitle)) {
            sectionHeader.setTitle(headerTExt, isHeaderEmphasized());
        } else {
            // Name and subtitle are joined by one space. That space falls inside the subtitle
            // span, which starts at the name's length. For example, "Glucose" and "Fasting" give
            // the title style and branded header color on 0–7, and the subtitle style on 7–15.
            String headerAndSubtitle = headerTExt + " " + subtitle;
            SpannableStringBuilder builder = new SpannableStringBuilder(headerAndSubtitle);
            TextAppearanceSpan titleSpan = new TextAppearanceSpan(context, R.style.WP_Text_Callout_Header);
            TextAppearanceSpan subtitleSpan = new TextAppearanceSpan(context, R.style.WP_Text_Subhead_Secondary);
            ForegroundColorSpan brandedColorSpan = new ForegroundColorSpan(ContextProvider.getCurrentTheme()
                    .getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR));

            // The spans are exclusive at both ends, so text inserted at a boundary does not pick
            // up either style.
            builder.setSpan(titleSpan, 0, headerTExt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(brandedColorSpan, 0, headerTExt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(subtitleSpan, headerTExt.length(), headerAndSubtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            sectionHeader.setStyledTitle(builder, isHeaderEmphasized());
        }

        return sectionHeader;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return ((TestComponent) item).getName();
    }

    @Override
    public boolean shouldDisplay() {
        return !StringUtils.isNullOrEmpty(((TestComponent) item).getContentHtml());
    }

    @Override
    public boolean isHeaderEmphasized() {
        return ((TestComponent) item).isEmphasized();
    }

    /**
     * Returns the same subtitle value that createHeader reads from the component.
     */
    public String getSubtitle() {
        return ((TestComponent) item).getSubtitle();
    }

}
