/*
 * Header bar shown above the onboarding pages, with an organization logo and a skip button. Both
 * constructors inflate the header layout and wire the skip click. bind then stores the user
 * context and listener, themes the bar and sets the skip text. The bar colours come from the
 * global theme provider, falling back to a translucent dark tint with white text. The logo loads
 * asynchronously, and only when an organization exists and the component API reports the toolbar
 * as not hidden. Skip clicks reach the listener only after one has been bound.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PEThemeProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;

public class OnboardingHeaderView extends LinearLayout {

    // Views
    private ImageView logoView;
    /**
     * The inflated root itself, which receives the bar tint colour.
     */
    private FrameLayout headerContainer;
    private TextView skipButton;

    // Private properties
    private IOnboardingHeaderListener listener;
    /**
     * Null until bind; applyTheme reads it to decide whether to request the brand logo.
     */
    private UserContext userContext;

    public OnboardingHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OnboardingHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Bar and text colours come from PEThemeProvider, not from the organization; the
     * organization's own theme is used only to recolour the logo bitmap.
     */
    private void applyTheme() {
        int barTintColor;
        int textColor;
        IPETheme theme = PEThemeProvider.getTheme();
        if (theme != null) {
            barTintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BAR_TINT_COLOR);
            textColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BAR_TEXT_COLOR);
        } else {
            // Set default in case there is no theme available
            barTintColor = Color.parseColor("#33000000");
            textColor = getResources().getColor(R.color.wp_White);
        }
        headerContainer.setBackgroundColor(barTintColor);
        skipButton.setTextColor(textColor);
        // A transparent background lets the bar tint show through behind the skip text.
        skipButton.setBackgroundColor(Color.TRANSPARENT);

        // If the toolbar is hidden, no need to supply the logo image
        if(userContext != null && userContext.getOrganization() != null){
            // If the MyChartRef component API is not registered, mcrAPI is null and no logo is
            // requested.
            IMyChartRefComponentAPI mcrAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if(mcrAPI != null && !mcrAPI.shouldHideToolBar()) {
                // The image arrives through this callback, so the logo view keeps its layout
                // content until it fires; the final false argument is passed through to
                // getBrandLogo unchanged.
                userContext.getOrganization().getBrandLogo(getContext(), new IImageLoaderListener() {
                    @Override
                    public void onImageLoaded(BitmapDrawable brand, IImageDataSource dataSource) {
                        // The loaded bitmap is recoloured with the organization's theme by
                        // BitmapUtil before it is shown.
                        logoView.setImageBitmap(BitmapUtil.applyTheme(brand.getBitmap(), userContext.getOrganization().getTheme(), getContext()));
                    }

                    @Override
                    public void onImageLoadFailed(IImageDataSource dataSource) {
                        // INVISIBLE rather than GONE, so the logo keeps its space and the bar
                        // layout does not shift.
                        logoView.setVisibility(View.INVISIBLE);
                    }
                }, false);
            }
        }
    }

    /**
     * Calling bind again replaces the listener and repeats the theming and logo request.
     */
    public void bind(UserContext userContext, IOnboardingHeaderListener listener) {
        this.userContext = userContext;
        this.listener = listener;
        applyTheme();
        setSkipText();
    }

    /**
     * Sends a focus accessibility event so screen readers land on skip;
     * OnboardingPageFragment.showHeaderIfNeeded calls this when skip is visible.
     */
    public void moveAccessibilityFocus(){
        if(skipButton != null)
            skipButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * True when the button exists and is INVISIBLE or GONE; this class never changes its
     * visibility itself.
     */
    public boolean isSkipHidden(){
        return (skipButton!=null) && (skipButton.getVisibility()!=View.VISIBLE);
    }

    private void notifySkip() {
        if (listener == null) return;
        listener.onSkipClicked();
    }

    private void setSkipText() {
        skipButton.setText(R.string.wp_core_onboarding_skip);
    }

    private void initViews() {
        // Inflated with no parent, so the root's own layout attributes are dropped in favour of
        // the params below; the cast requires the layout root to be a FrameLayout.
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_core_onboarding_header, null);
        this.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        headerContainer = layout;
        skipButton = layout.findViewById(R.id.wp_skip_button);
        logoView = layout.findViewById(R.id.wp_logo_view);

        // Wired before bind, so a click that comes before a listener is bound is dropped by
        // notifySkip's null check.
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySkip();
            }
        });
    }
}
