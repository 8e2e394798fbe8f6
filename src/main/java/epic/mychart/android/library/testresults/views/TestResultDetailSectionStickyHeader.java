/*
 * A frame with one title TextView, where the whole frame is clickable. Taps go to a listener given
 * through setListener, and nothing happens until one is set. bindTitle and bindTitleWithSubtitle
 * replace the text on each call, so the owner rebinds as the visible section changes. The
 * two-argument constructor lets the view be inflated from a layout.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.interfaces.TestResultSectionListener;

/**
 * The header pinned to the top of the detail page that shows the title of the section being
 * scrolled through. A tap scrolls back to that section.
 */
public class TestResultDetailSectionStickyHeader extends FrameLayout {

    private final TextView titleView;
    /**
     * This field is not final because it is supplied after construction through setListener.
     */
    private TestResultSectionListener listener;

    public TestResultDetailSectionStickyHeader(Context context) {
        // Delegating with null attributes keeps all setup in one constructor.
        this(context, null);
    }

    public TestResultDetailSectionStickyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleView = new TextView(context);
        titleView.setTextAppearance(R.style.WP_Text_Callout_Header);
        titleView.setTextColor(ContextProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        int padding = (int)context.getResources().getDimension(R.dimen.wp_general_margin);
        titleView.setPadding(padding, padding / 2, padding, padding / 2);
        addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The click handler is on the frame and reads the listener field at tap time, so a
        // listener set later still applies.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSectionHeaderTapped(TestResultDetailSectionStickyHeader.this);
                }
            }
        });
    }

    public void setListener(TestResultSectionListener listener) {
        this.listener = listener;
    }

    /**
     * Setting a plain String replaces any spanned subtitle text left from an earlier
     * bindTitleWithSubtitle.
     */
    public void bindTitle(String title, boolean emphasized) {
        titleView.setText(title);
        titleView.setTypeface(null, emphasized ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * The subtitle follows the title after one space, in the secondary style.
     */
    public void bindTitleWithSubtitle(String title, String subtitle, boolean emphasized) {
        // A null or empty subtitle falls back to bindTitle, so no trailing space is added.
        if (subtitle == null || subtitle.length() == 0) {
            bindTitle(title, emphasized);
            return;
        }
        // The title must be non-null here: title.length() is read below.
        SpannableStringBuilder builder = new SpannableStringBuilder(title + " " + subtitle);
        // The span starts at title.length(), so it covers the separating space and the subtitle.
        // For example, a 5-character title and a 9-character subtitle give 15 characters, styled
        // from 5 to 15.
        builder.setSpan(new TextAppearanceSpan(getContext(), R.style.WP_Text_Subhead_Secondary), title.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(builder);
        // The typeface applies to the whole view; the text appearance span changes only the
        // subtitle part.
        titleView.setTypeface(null, emphasized ? Typeface.BOLD : Typeface.NORMAL);
    }
}
