/*
 * Builds a horizontal warning banner in code: a text view that takes the spare width, then a close
 * icon, on the theme's warning background colour. A tap on the close icon hides the banner itself
 * before telling the listener. A tap anywhere else on the banner only tells the listener and
 * leaves any hiding to it. Both click handlers read the listener at click time, so it may be set
 * or cleared at any point, and with no listener a tap does nothing beyond the close icon hiding
 * the view.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PEThemeProvider;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;

/**
 * A warning banner saying that information from other organizations could not be loaded. Tapping
 * the banner asks for details; its close button hides it.
 */
public class H2GErrorBannerView extends LinearLayout {

    /**
     * Told when the user taps the banner or closes it.
     */
    public interface IH2GErrorBannerListener {
        /**
         * Called after the banner has already set itself to GONE, so an implementation need not
         * hide it again.
         */
        void onBannerDismissed();

        void onBannerTapped();
    }

    private final MyChartTextView bannerText;
    @Nullable
    private IH2GErrorBannerListener listener;

    public H2GErrorBannerView(@NonNull Context context) {
        this(context, null);
    }

    public H2GErrorBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_padding);
        // The left edge gets twice the general padding and the other three sides get one unit,
        // e.g. a padding of 8px gives 16, 8, 8, 8 for left, top, right, bottom.
        setPadding(padding * 2, padding, padding, padding);
        setBackgroundColor(PEThemeProvider.getTheme().getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));

        bannerText = new MyChartTextView(context);
        bannerText.setFontRamp(FontRamp.Body);
        // Width 0 with weight 1 gives the text whatever width the close icon leaves, so long text
        // wraps instead of pushing the icon out of the row.
        addView(bannerText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.wp_core_icon_close);
        closeButton.setContentDescription(context.getString(R.string.wp_core_icon_button_close));
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setOnClickListener(v -> {
            setVisibility(GONE);
            if (listener != null) {
                listener.onBannerDismissed();
            }
        });
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerTapped();
            }
        });
    }

    public void setBannerText(@Nullable CharSequence text) {
        bannerText.setText(text);
    }

    public void setListener(@Nullable IH2GErrorBannerListener listener) {
        this.listener = listener;
    }
}
