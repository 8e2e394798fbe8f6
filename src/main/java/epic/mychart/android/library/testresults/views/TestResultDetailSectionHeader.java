/*
 * A vertical layout whose first child is a title TextView, hidden until a non-empty title is set.
 * Views passed to addDetailView are appended below it in call order. A tap on the title sends this
 * whole header, not just the title view, to the listener's onSectionHeaderTapped. A null listener
 * makes taps do nothing.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;

/**
 * The header of a detail section: its title, tappable to scroll to the section, with the section's
 * content below it. Without a title only the content shows.
 */
public class TestResultDetailSectionHeader extends LinearLayout {

    private final TextView titleView;

    public TestResultDetailSectionHeader(Context context, final TestResultSectionListener listener) {
        super(context);
        setOrientation(VERTICAL);

        titleView = new TextView(context);
        titleView.setTextAppearance(R.style.WP_Text_Callout_Header);
        titleView.setTextColor(ContextProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        // The bottom padding is half a margin, so the title sits closer to its content than to the
        // section above.
        titleView.setPadding(padding, padding, padding, padding / 2);
        // The title starts as GONE, so a header that is never given a title shows only its
        // content.
        titleView.setVisibility(GONE);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSectionHeaderTapped(TestResultDetailSectionHeader.this);
                }
            }
        });
        addView(titleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title, boolean emphasized) {
        // A String is a CharSequence, so this forwards unchanged to the styled variant.
        setStyledTitle(title, emphasized);
    }

    public void setStyledTitle(CharSequence title, boolean emphasized) {
        titleView.setText(title);
        // A null typeface with a style picks the default family in bold or normal weight.
        titleView.setTypeface(null, emphasized ? Typeface.BOLD : Typeface.NORMAL);
        // A null or empty title hides the view so no blank padded space is left, although the text
        // and typeface are still applied. For example, setTitle with an empty string and true
        // leaves the title GONE.
        titleView.setVisibility(title == null || title.length() == 0 ? GONE : VISIBLE);
    }

    public void addDetailView(View detailView) {
        // Detail views go after the title, so the title always stays first.
        addView(detailView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
