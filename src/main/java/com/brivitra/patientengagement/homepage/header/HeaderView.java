/*
 * Builds and runs the home page header: a branded top bar, a welcome label over a background that
 * shrinks as the page scrolls, a proxy switcher overlay, a fun facts panel and, depending on the
 * organization, either a menu button or a search bar. initViews inflates the layout and applies
 * theme colors once. bindUserContext must run before bindPerson, because it sets the user context
 * that the person helpers read and decides whether searchBarView exists. Scrolling feeds
 * setCollapseProgress, which resizes the background and fades the label. Opening and closing the
 * switcher and fun facts go through HeaderListener; proxySwitchView and funFactsView record which
 * overlay is open and are cleared only when the closing animation ends.
 */
package com.brivitra.patientengagement.homepage.header;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.HomePageDimens;
import com.brivitra.patientengagement.homepage.MenuFeatures;
import com.brivitra.patientengagement.homepage.PersonAccessHelper;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * View that contains all of the UI elements in the header.
 */
public class HeaderView extends FrameLayout implements ProxySelectionListener, StringCallback {

    /**
     * Set by bindUserContext. setPersonName and the patient context lookups read it directly, so
     * it must be bound before bindPerson or any person selection.
     */
    private UserContext userContext;
    private AssistantBarEntryView assistantBarEntry;
    /**
     * The person whose chart the header shows. bindPerson and onPersonSelected replace it, and it
     * is checked against the user's person list when the switcher collapses.
     */
    private IPEPerson currentPerson;
    /**
     * Non-null exactly while the proxy switcher is open. It is set only in openProxySwitcher and
     * cleared only when the collapse fade ends, so checks on it also cover the closing animation.
     */
    private ProxySelectionView proxySwitchView;
    /**
     * Created only in bindUserContext when search-as-you-type applies, and null otherwise, in
     * which case menuButton is used instead. The person switch listener reads it directly.
     */
    public SearchBarView searchBarView;
    private HeaderBackgroundView backgroundView;
    private CollapsiblePersonImageView patientImage;
    private ImageView profileArrow;
    private ImageView poweredByEpicLogo;
    private ImageView actionBarLogo;
    private ConstraintLayout proxySwitcher;
    private ConstraintLayout topBar;
    private LegacyCoreButton settingsButton;
    private LegacyCoreButton menuButton;
    private View welcomeMessageHolder;
    private MyChartTextView welcomeMessage;
    private FrameLayout searchBarContainer;
    /**
     * Non-null from showFunFacts until the close animation ends. animateHeaderOffset relies on it
     * still being set at the start of that close.
     */
    private ComposeView funFactsView;
    private QuickLinkListener quickLinksListener;
    private MenusLiveModel menuModel;
    private HeaderListener headerListener;
    /**
     * Expanded background height in pixels. It starts from a screen-height-based size and
     * afterwards changes only through setHeaderHeight, which clamps it.
     */
    private int headerHeight;
    /**
     * Last applied scroll collapse value, 0 for expanded and 1 for fully collapsed. It is
     * reapplied after width changes and after the collapsed height override changes.
     */
    private float collapseProgress;
    /**
     * When null, the collapsed background height falls back to the nav icon size.
     */
    private Integer backgroundCollapsedHeightOverride = null;
    /**
     * The running background fade, or null. Both a new fade and any collapse progress change
     * cancel it.
     */
    private AnimatorSet backgroundAnimator;
    /**
     * True when the contrast color for the top bar is not white, which means the dark logo variant
     * is used. It is passed to the brand logo loader and stays false when no organization was
     * known during initViews.
     */
    private boolean isDarkBackground;
    private MyChartWebCallbacks searchBarListener;
    /**
     * Decided in bindUserContext. Later layout changes use it to anchor the action bar logo to the
     * correct spacer.
     */
    private boolean useSearchAsYouType = false;

    /**
     * Created only for apps that the application API reports as not branded. Fun facts paths such
     * as showFunFacts call it without a null check.
     */
    private EpicFunFactsViewModel funFactsViewModel;

    /**
     * Creates a HeaderView with the given {@code context} and {@code attrs}.
     */
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Creates a HeaderView with the given {@code context}, {@code attrs}, and {@code defStyleAttr}.
     */
    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Initialize this view.
     */
    private void initViews(Context context) {
        // Initial expanded height, derived from the screen height. setHeaderHeight may replace it
        // later.
        headerHeight = HomePageDimens.getScreenHeightScaledSize(getContext());
        LayoutInflater inflater = LayoutInflater.from(context);

        // The layout is inflated without a parent, so it has no layout params of its own. It is
        // then added with explicit match-parent params.
        RelativeLayout headerContents = (RelativeLayout) inflater.inflate(R.layout.wp_hmp_header_view, null);
        addView(headerContents, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        backgroundView = headerContents.findViewById(R.id.wp_header_background);
        patientImage = headerContents.findViewById(R.id.wp_profile_image);
        profileArrow = headerContents.findViewById(R.id.wp_profile_arrow_image);
        poweredByEpicLogo = headerContents.findViewById(R.id.wp_powered_by_epic);
        actionBarLogo = headerContents.findViewById(R.id.wp_actionbar_logo);
        proxySwitcher = headerContents.findViewById(R.id.wp_proxy_switcher);
        topBar = headerContents.findViewById(R.id.wp_header_top_bar);
        settingsButton = headerContents.findViewById(R.id.wp_shortcut_settings_button);
        menuButton = headerContents.findViewById(R.id.wp_menu_button);
        welcomeMessageHolder = headerContents.findViewById(R.id.wp_header_proxy_welcome_message_holder);
        welcomeMessage = headerContents.findViewById(R.id.wp_header_proxy_welcome_message);
        searchBarContainer = headerContents.findViewById(R.id.wp_search_bar_container);
        assistantBarEntry = headerContents.findViewById(R.id.wp_header_assistant_bar_entry);

        Resources resources = getResources();
        settingsButton.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.wp_pencil, null));
        settingsButton.setTextViewVisibility(View.GONE);
        settingsButton.setTag("ACCESSIBILITY_HEADER_LAST_ITEM_EXPANDED");
        welcomeMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, HomePageDimens.getWelcomeMessageTextSize(context));

        // Tapping the switcher button and tapping the profile image both go to onHeaderTapped, so
        // both toggle the switcher in the same way.
        proxySwitcher.setOnClickListener(this::onProxySwitcherClick);
        proxySwitcher.setTag("ACCESSIBILITY_HEADER_LAST_ITEM_COLLAPSED");
        patientImage.setOnClickListener(this::onProfileImageClick);

        AccessibilityUtil.setAccessibilityRole(proxySwitcher, AccessibilityUtil.Role.BUTTON);

        // This runs only when the context is an AppCompatActivity. The support action bar is
        // hidden and the window is set to lay content out behind the status bar.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // Lay the content out behind the status bar.
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }


        // Applies the initial progress, which is 0 by default, so the background starts at the
        // full headerHeight and the label is opaque.
        setCollapseProgress(collapseProgress);

        addOnLayoutChangeListener(this::onHeaderLayoutChanged);

        // Reports the top bar height to the listener as the content top margin, but only when the
        // height changes. lastHeight starts at 0, so the first non-zero layout is reported. If no
        // listener is set at that moment, lastHeight still updates, so the same height is not sent
        // again later.
        topBar.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            private int lastHeight = 0;

            @Override
            public void onLayoutChange(View v,
                    int left,
                    int top,
                    int right,
                    int bottom,
                    int oldLeft,
                    int oldTop,
                    int oldRight,
                    int oldBottom) {
                int height = bottom - top;
                if (lastHeight != height) {
                    lastHeight = height;
                    HeaderListener listener = headerListener;
                    if (listener != null) {
                        listener.setContentTopMargin(height);
                    }
                }
            }
        });

        // Set the header's Toolbar color based on the organization
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        // Theme colors are applied only when an organization is known at construction. Otherwise
        // the layout defaults stay.
        if (organizationContext != null && organizationContext.getOrganization() != null) {
            int topBarBkgColor = organizationContext.getOrganization()
                    .getTheme()
                    .getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR);
            // Returns white at alpha round(0.1*255)=26 when the background contrasts with white
            // above 3.3, and black at round(0.45*255)=115 otherwise. It becomes the switcher's
            // normal tint.
            int logoTintContrastColor = pickContrastColor(getContext(), topBarBkgColor, 0.1f, 0.45f);

            // With this feature the top bar is forced to white, the switcher's normal tint becomes
            // transparent and the profile arrow is drawn black.
            if (organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)) {
                profileArrow.setColorFilter(Color.BLACK);
                logoTintContrastColor = Color.TRANSPARENT;
                topBarBkgColor = Color.WHITE;
            }

            // The first entry uses the final top bar color. Under MyChart Central that is white,
            // which cannot pass 3.3 against white, so it is black at round(0.35*255) = 89.
            int[] proxyButtonStateColors = {
                    pickContrastColor(getContext(), topBarBkgColor, 0.2f, 0.35f),
                    logoTintContrastColor
            };

            // The contrast color chooses the logo. A white contrast color picks the white logo,
            // and any other color picks the black logo and marks the background as dark.
            int topBarLogoColor = ColorUtil.getContrastColor(getContext(), topBarBkgColor);
            // ColorStateList takes the first matching state set, so a pressed switcher gets the
            // first color and an enabled, unpressed one gets the second.
            int[][] proxyButtonStates = { { android.R.attr.state_pressed }, { android.R.attr.state_enabled } };
            ColorStateList proxyButtonColorStateList = new ColorStateList(proxyButtonStates, proxyButtonStateColors);
            proxySwitcher.setBackgroundTintList(proxyButtonColorStateList);
            topBar.setBackgroundColor(topBarBkgColor);

            // The core white color is compared by exact value with the contrast color, so only
            // that exact white selects the white logo.
            int white = context.getResources().getColor(com.brivitra.patientengagement.core.R.color.wp_White, null);
            @DrawableRes int logo = topBarLogoColor
                    == white ? R.drawable.mychart_epiclogowhite : R.drawable.mychart_epiclogoblack;
            isDarkBackground = (topBarLogoColor != white);
            poweredByEpicLogo.setImageResource(logo);
        }

        // Gives the search container a rounded 8dp background. clipToOutline clips its children to
        // those rounded corners.
        float searchBarCornerRadius = UiUtil.dpToPx(context, 8);
        GradientDrawable searchBackground = new GradientDrawable();
        searchBackground.setCornerRadius(searchBarCornerRadius);
        searchBarContainer.setBackground(searchBackground);
        searchBarContainer.setClipToOutline(true);

        // The logo click both spins the logo and toggles fun facts; see onPoweredByEpicClick.
        poweredByEpicLogo.setOnClickListener(this::onPoweredByEpicClick);
        IApplicationComponentAPI applicationAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Fun facts exist only for apps that are not branded. The view model is scoped to the
        // hosting activity, so this cast assumes the context is an AppCompatActivity. Loading
        // starts at construction.
        if (applicationAPI != null && !applicationAPI.isBrandedApp()) {
            funFactsViewModel = new ViewModelProvider((AppCompatActivity) getContext()).get(
                    EpicFunFactsViewModel.class);
            funFactsViewModel.loadFacts();
        }
    }

    /**
     * Sets the top margin of the given view to the top inset offset. Callers pass proxySwitcher.
     * Setting the layout params again requests a new layout.
     */
    private void applyStatusBarMargin(View topBar) {
        MarginLayoutParams params = (MarginLayoutParams) topBar.getLayoutParams();
        params.topMargin = HomePageDimens.getTopInsetOffset(getContext());
        topBar.setLayoutParams(params);
    }

    /**
     * Only width changes are handled here. A width change resizes the assistant bar to the quick
     * link span, recenters the gradient just below the re-measured label, notifies the listener
     * and reapplies the current collapse progress. Changes that affect only the height are
     * ignored.
     */
    private void onHeaderLayoutChanged(View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        if (right - left != oldRight - oldLeft) {
            updateAssistantBarWidth();
            backgroundView.setGradientLocationCenter(getHeaderLabelBottom()
                    + HomePageDimens.getGeneralMargin(getContext()));
            HeaderListener listener = this.headerListener;
            if (listener != null) {
                listener.onHeaderLabelsChanged();
            }
            setCollapseProgress(collapseProgress);
        }
    }

    /**
     * Applies one frame of the fun facts offset animation, where value runs between 0 and 1. The
     * label top margin is labelStartingMargin*value plus the general margin. The background top
     * margin starts from the same offset and subtracts value*fadeScrollDistance. For example, with
     * a start of 200 and a fade distance of 120 at value 0.5, the label margin is 100 plus the
     * general margin and the background margin is 100-60=40.
     */
    private void applyCollapseFrame(MarginLayoutParams labelParams,
            int labelStartingMargin,
            MarginLayoutParams backgroundParams,
            int fadeScrollDistance,
            ValueAnimator valueAnimator) {
        float value = (Float) valueAnimator.getAnimatedValue();
        // The result is truncated to int, so the margins move in whole pixels.
        int labelMargin = (int) (labelStartingMargin * value);
        labelParams.topMargin = labelMargin + HomePageDimens.getGeneralMargin(getContext());

        int scrollAmount = (int) (value * fadeScrollDistance);
        backgroundParams.topMargin = labelMargin - scrollAmount;
        welcomeMessageHolder.setLayoutParams(labelParams);
        backgroundView.setLayoutParams(backgroundParams);
    }

    /**
     * Creates a new switcher for the current person each time and asks the listener to add it. The
     * header action is set so that tapping outside collapses the switcher again. The listener
     * animation runs for 300 ms; when it ends, the switcher takes focus and the listener
     * collapses.
     */
    private void openProxySwitcher(boolean isFromHeader) {
        proxySwitchView =
                new ProxySelectionView(getContext(), userContext, currentPerson, menuModel, this);

        FrameLayout.LayoutParams headerParams =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Any open fun facts panel is closed immediately, with no animation, before the switcher
        // is added.
        dismissFunFacts(false);
        setEpicLogoAltTextForFunFacts(false);
        if (headerListener != null) {
            headerListener.addHeaderView(proxySwitchView, headerParams);
        }

        // Makes accessibility traversal visit the switcher list right after the switcher button.
        ViewCompat.setAccessibilityDelegate(proxySwitchView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setTraversalAfter(getProxySwitcher());
            }
        });

        if (headerListener != null) {
            // The overlay color is taken from the listener itself and passed back with the
            // collapse action.
            headerListener.setHeaderAction(HeaderView.this::onHeaderClick, headerListener.getOverlayColor());
        }

        Animation.AnimationListener transitionEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                proxySwitchView.requestHeaderFocus();
                HeaderListener listener = headerListener;
                if (listener != null) {
                    listener.collapse();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        if (headerListener != null) {
            headerListener.animateTo(300, 0, transitionEndListener, isFromHeader);
        }
    }

    /**
     * A plain collapse does not count as a patient switch, so the current person's access is
     * checked first.
     */
    private void collapseHeader(Animation.AnimationListener transitionEndListener, boolean isFromHeader) {
        collapseHeaderWithCallback(transitionEndListener, false, isFromHeader);
    }

    /**
     * Uses the override when one is set, and the nav icon size otherwise.
     */
    private int getBackgroundCollapsedHeight() {
        return Objects.requireNonNullElse(backgroundCollapsedHeightOverride, HomePageDimens.getNavIconSize(getContext()));
    }

    /**
     * Builds a button with the same orientation, icon, icon size, type, text visibility and tone
     * as buttonToCopy. It gets new tone and icon colors and an 8dp corner radius. It is added as a
     * child of buttonToCopy so it draws over the original, and the caller must remove it.
     */
    static LegacyCoreButton copyButton(Context context, LegacyCoreButton buttonToCopy, @ColorInt int toneOverride,
            @ColorInt int iconOverride) {
        LegacyCoreButton newButton = new LegacyCoreButton(context);
        newButton.setToneColorOverride(toneOverride);
        newButton.setIconColorOverride(iconOverride);
        newButton.setOrientation(buttonToCopy.getOrientation());
        newButton.setIcon(buttonToCopy.getIcon());
        newButton.setIconSize(buttonToCopy.getIconSize());
        newButton.setType(buttonToCopy.getType());
        newButton.setTextViewVisibility(buttonToCopy.getTextViewVisibility());
        newButton.setTone(buttonToCopy.getTone());
        newButton.setCornerRadiusOverride(UiUtil.dpToPx(context, 8));
        buttonToCopy.addView(newButton);
        return newButton;
    }

    /**
     * Returns white with {@code whiteAlpha} if {@code background} contrasts enough with white,
     * otherwise black with {@code blackAlpha}. Both alpha values range from 0 to 1.0.
     */
    private static int pickContrastColor(Context context, @ColorInt int background, float whiteAlpha,
            float blackAlpha) {
        @ColorInt int white = context.getResources().getColor(com.brivitra.patientengagement.core.R.color.wp_White, null);
        @ColorInt int black = context.getResources().getColor(com.brivitra.patientengagement.core.R.color.wp_Black, null);
        // 3.3 is the contrast threshold against white. Math.round maps the alpha to the range 0 to
        // 255, so 0.2 gives 51 and 0.35 gives 89.
        double colorContrast = ColorUtils.calculateContrast(background, white);
        return (colorContrast > 3.3) ? ColorUtils.setAlphaComponent(white, Math.round(
                whiteAlpha * 255))
                : ColorUtils.setAlphaComponent(black, Math.round(blackAlpha * 255));
    }

    /**
     * For a proxied patient, the label greets with that patient's nickname; otherwise it uses the
     * user's nickname. A null or blank name falls back to the plain welcome text, and a null
     * person takes the user path. The label text can change its height, so the gradient center is
     * recomputed and the listener is told the labels changed.
     */
    private void updateWelcomeMessage(IPEPerson person) {
        PatientContext patientContext =
                (person instanceof IPEPatient) ? ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(),
                        (IPEPatient) person) : null;
        if ((patientContext != null) && patientContext.isPatientProxy()) {
            String proxyPatientName = (patientContext.getPatient() != null) ? patientContext.getPatient()
                    .getNickname(getContext(), true) : null;
            if (StringUtils.isNullOrWhiteSpace(proxyPatientName)) {
                welcomeMessage.setText(R.string.wp_home_header_welcome);
            } else {
                welcomeMessage.setText(getResources().getString(R.string.wp_home_header_welcome_with_proxy,
                        proxyPatientName));
            }
        } else {
            String userName = (userContext != null && userContext.getUser() != null) ? userContext.getUser()
                    .getNickname(getContext(), true) : null;
            if (StringUtils.isNullOrWhiteSpace(userName)) {
                welcomeMessage.setText(R.string.wp_home_header_welcome);
            } else {
                welcomeMessage.setText(getResources().getString(R.string.wp_home_header_welcome_with_name, userName));
            }
        }
        backgroundView.setGradientLocationCenter(getHeaderLabelBottom() + HomePageDimens.getGeneralMargin(getContext()));
        HeaderListener listener = headerListener;
        if (listener != null) {
            listener.onHeaderLabelsChanged();
        }
    }

    /**
     * Opens the shortcut settings feature for the person bound when the button was set up.
     * quickLinksListener must be set before the button is clicked.
     */
    private void onSettingsClicked(IPEPerson person, View view) {
        quickLinksListener.openMenuAction(getContext(), person, MenuFeatures.getShortcutSettingsFeature());
    }

    private void onMenuClicked(IPEPerson person, MenuFeature feature, View button) {
        quickLinksListener.openMenuAction(getContext(), person, feature);
    }

    /**
     * Creates a transparent profile image for the person and adds it to the same parent with the
     * same layout params, so a fade-in draws it over the current image. The caller removes it
     * after the fade.
     */
    CollapsiblePersonImageView createPersonImage(IPEPerson person) {
        CollapsiblePersonImageView personImage = new CollapsiblePersonImageView(getContext());
        personImage.setPerson(person);
        personImage.setAlpha(0);
        ViewGroup.LayoutParams lp = patientImage.getLayoutParams();
        ((ViewGroup) patientImage.getParent()).addView(personImage, lp);
        return personImage;
    }

    /**
     * Gives a 50 ms haptic pulse with default strength when the device has a vibrator, then
     * toggles the switcher.
     */
    private void onHeaderTapped() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        }

        // If the search panel is shown, it is closed and the switcher opens as not coming from the
        // header. The switcher opens only while the header is visible.
        if (proxySwitchView == null) {
            MyChartWebCallbacks searchBarWebCallbacks = searchBarListener;
            boolean isFromHeader = true;
            // Closing a shown search panel makes the open count as not coming from the header.
            if (searchBarWebCallbacks != null && searchBarWebCallbacks.isSearchPanelShown()) {
                searchBarWebCallbacks.closeSearchPanel(false);
                isFromHeader = false;
            }
            HeaderListener headerListener2 = headerListener;
            if (headerListener2 != null && headerListener2.isVisible()) {
                openProxySwitcher(isFromHeader);
            }
        } else {
            // While the switcher is open, taps are ignored until its current view animation has
            // ended or when it has none.
            if (proxySwitchView.getAnimation() == null || proxySwitchView.getAnimation().hasEnded()) {
                collapseHeader(null, true);
            }
        }
    }

    private void onProfileImageClick(View v) {
        onHeaderTapped();
    }

    private void onProxySwitcherClick(View v) {
        onHeaderTapped();
    }

    /**
     * Pass true while fun facts show. The logo description then becomes the close text, and the
     * label, settings button, switcher, action bar logo and either the search bar or the menu
     * button are hidden from accessibility together with their children. Pass false to restore
     * them.
     */
    private void updateFunFactsAccessibility(boolean hidden) {
        if(hidden) {
            poweredByEpicLogo.setContentDescription(getContext().getResources()
                    .getString(R.string.wp_header_accessibility_mychart_epic_logo_close));
        } else {
            poweredByEpicLogo.setContentDescription(getContext().getResources()
                    .getString(R.string.wp_header_accessibility_mychart_epic_logo));
        }

        int importance = hidden ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : IMPORTANT_FOR_ACCESSIBILITY_YES;
        welcomeMessageHolder.setImportantForAccessibility(importance);
        settingsButton.setImportantForAccessibility(importance);
        proxySwitcher.setImportantForAccessibility(importance);
        actionBarLogo.setImportantForAccessibility(importance);

        if (searchBarView != null) {
            searchBarView.setImportantForAccessibility(importance);
        } else {
            menuButton.setImportantForAccessibility(importance);
        }
    }

    /**
     * Returns early when there is no menu button. The content description is chosen in this order:
     * the proxied patient's name; then a multi-person wording when the list has more than one
     * person and the organization is not flagged with both central features; then the default
     * wording.
     */
    private void updateMenuButton(IPEPerson person) {
        if (menuButton == null) {
            return;
        }
        PatientContext patientContext =
                person instanceof IPEPatient ? ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(),
                        (IPEPatient) person) : null;
        // Null unless the person is a proxied patient whose patient record is present.
        String proxiedPatientNickname =
                (patientContext != null && patientContext.isPatientProxy())
                        ? (patientContext.getPatient() != null) ? patientContext.getPatient()
                        .getNickname(getContext(), true) : null : null;

        boolean isCentralOrganization =
                userContext != null && userContext.getOrganization() != null && userContext.getOrganization()
                        .isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL) && userContext.getOrganization()
                        .isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_V1);

        if (!StringUtils.isNullOrWhiteSpace(proxiedPatientNickname)) {
            menuButton.setContentDescription(getResources()
                    .getString(R.string.wp_homepage_accessibility_view_all_menu_options_proxy,
                            proxiedPatientNickname));
        } else if (userContext.getPersonList() != null && userContext.getPersonList()
                .size() > 1 && !isCentralOrganization) {
            menuButton.setContentDescription(getResources()
                    .getString(R.string.wp_homepage_accessibility_view_all_menu_options_self_with_proxies));
        } else {
            menuButton.setContentDescription(getResources()
                    .getString(R.string.wp_homepage_accessibility_view_all_menu_options));
        }

        menuButton.setToneColorOverride(PersonAccessHelper.getPersonToneColor(getContext(), person));

        MenuFeature menuFeature = MenuFeatures.getMenuFeature(getContext());
        IImageDataSource iconDataSource = menuFeature.getIcon(getContext());
        // The icon is loaded only when the menu feature provides one. Otherwise the button keeps
        // its current icon.
        if (iconDataSource != null) {
            menuButton.loadIconImage(iconDataSource, true, null);
        }
        // The click listener captures this person and this menu feature, so it must be set again
        // after each bind.
        menuButton.setOnClickListener((view) -> onMenuClicked(person, menuFeature, view));
    }

    /**
     * Makes the assistant bar span the quick link row, from the left edge of the first item to the
     * right edge of the last. With positions 16, 100 and 184 and an item width of 68, the width is
     * 184+68-16=236. Nothing changes when there is no listener, the bar is GONE or there are no
     * items.
     */
    private void updateAssistantBarWidth() {
        if (headerListener != null && assistantBarEntry.getVisibility() != View.GONE) {
            HomePageDimens.ItemLayout item = headerListener.getQuickLinkLayout();
            float itemWidth = item.getWidth();
            float[] itemPositions = item.getPositions();

            if (itemPositions.length != 0) {
                float leftmostItemPos = itemPositions[0];
                float rightmostItemPos = itemPositions[itemPositions.length - 1] + itemWidth;
                ViewGroup.LayoutParams layoutParams = assistantBarEntry.getLayoutParams();
                layoutParams.width = (int) (rightmostItemPos - leftmostItemPos);
                assistantBarEntry.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * FAILED hides the bar and frees its space. LOADING makes it invisible but keeps its space.
     * Any other status shows it.
     */
    private void updateAssistantBarVisibility(IPEPerson person) {
        IAuthenticationComponentAPI.FeatureLoadStatus loadStatus = person.getFeatureLoadStatus();
        if (person.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
            assistantBarEntry.setVisibility(View.GONE);
        } else if (loadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING) {
            assistantBarEntry.setVisibility(View.INVISIBLE);
        } else {
            assistantBarEntry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one person in the list gets the single-chart wording. A null list or several persons
     * get the general wording. Both wordings include the person's nickname.
     */
    private void setPersonName(IPEPerson ipePerson) {
        if (userContext.getPersonList() != null && userContext.getPersonList().size() == 1) {
            proxySwitcher.setContentDescription(getResources()
                    .getString(R.string.wp_homepage_accessibility_viewing_chart_single,
                            ipePerson.getNickname(getContext(), true)));
        } else {
            proxySwitcher.setContentDescription(getResources()
                    .getString(R.string.wp_homepage_accessibility_viewing_chart, ipePerson.getNickname(getContext(), true)));
        }
    }

    private void onFunFactsCloseClick(View button) {
        closeFunFacts(true);
    }

    /**
     * The 300 ms spin around the logo's center is skipped while the listener animates, but the
     * toggle below still runs.
     */
    private void onPoweredByEpicClick(View button) {
        if (headerListener != null && !headerListener.isAnimating()) {
            // Rotate the epic logo 360 degrees upon click.
            Animation rotationAnimation =
                    new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotationAnimation.setInterpolator(new FastOutSlowInInterpolator());
            rotationAnimation.setDuration(300);
            poweredByEpicLogo.startAnimation(rotationAnimation);
        }

        if (funFactsView != null) {
            closeFunFacts(true);
        } else {
            // Fun facts are requested only while the listener reports the header as expanded.
            // Otherwise the click only spins the logo.
            if (headerListener != null && headerListener.isExpanded()) {
                headerListener.showFunFacts();
            }
        }
    }

    private void onHeaderClick(View introViewListener) {
        collapseHeader(null, true);
    }

    /**
     * Closes the proxy switcher. Nothing happens, not even the callback, while the listener
     * animates. With no switcher open, the callback runs at once with a null animation.
     * isSwitchingPatient skips the access check. Otherwise the collapse is refused with a toast
     * when the current person is missing from the user's list or that person's features failed to
     * load.
     */
    private void collapseHeaderWithCallback(Animation.AnimationListener transitionEndListener,
            boolean isSwitchingPatient, boolean isFromHeader) {
        HeaderListener listener = headerListener;
        if (listener != null && listener.isAnimating()) {
            return;
        }
        if (proxySwitchView == null) {
            if (transitionEndListener != null) {
                transitionEndListener.onAnimationEnd(null);
            }
        } else {
            if (!isSwitchingPatient) {
                // If the user does not have access to the patient chart they're currently viewing, show toast to alert the user and do not collapse
                // the header.
                boolean userHasAccess = false;
                // A null user context or person list leaves userHasAccess false, so the collapse
                // is refused with the lost access message.
                if (userContext != null) {
                    List<IPEPerson> accessiblePatients = userContext.getPersonList();
                    if (accessiblePatients != null) {
                        String currentPersonId = currentPerson.getIdentifier();
                        for (IPEPerson person : accessiblePatients) {
                            if (person.getIdentifier().equals(currentPersonId)) {
                                userHasAccess = true;
                                break;
                            }
                        }
                    }
                }

                //User either doesn't have access to this person anymore, or its features failed to load
                if (!userHasAccess || currentPerson.getFeatureLoadStatus() ==
                        IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
                    // A listed person whose features failed to load gets the connection error
                    // text. An unlisted person gets the lost access text.
                    ToastUtil.makeText(getContext(), getResources().getString(userHasAccess
                                    ? R.string.wp_home_remote_proxies_connection_error
                                    : R.string.wp_home_remote_proxies_lost_access_toast, currentPerson.getNickname()),
                            Toast.LENGTH_SHORT).show();

                    return;
                }
            }

            // The listener is reset before the fade starts. The fade takes 300 ms when the
            // collapse comes from the header and 0 ms otherwise.
            HeaderListener listener2 = headerListener;
            if (listener2 != null) {
                listener2.reset();
            }

            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // proxySwitchView is cleared only here, so isProxySwitcherOpen stays true for
                    // the whole closing fade.
                    proxySwitchView = null;
                    HeaderListener listener = headerListener;
                    if (listener != null) {
                        // The logo's alt text follows whether the header ended up expanded.
                        setEpicLogoAltTextForFunFacts(listener.isExpanded());
                    }
                    HeaderListener listener2 = headerListener;
                    if (listener2 != null) {
                        listener2.restorePage(isFromHeader);
                    }
                    if (transitionEndListener != null) {
                        transitionEndListener.onAnimationEnd(null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };

            HeaderListener collapseListener = headerListener;
            if (collapseListener != null) {
                collapseListener.animateAlpha(isFromHeader ? 300 : 0, animationListener, 200);
            }
        }
    }

    /**
     * Shows the {@code funFactsView} in the header.
     */
    public void showFunFacts() {
        funFactsView = new ComposeView(getContext());
        // Registers this view as the facts listener, so a selected fact arrives in onSelected.
        // funFactsViewModel must exist, which is true only for apps that are not branded.
        funFactsViewModel.setFactsListener(this);
        updateFunFactsAccessibility(true);
        AuditUtil.trackFeatureUsage(AuditUtil.FeatureTrackingMetric.EPIC_FUN_FACTS);
        OrganizationContext context = ContextProvider.getInstance().getOrganizationContext();
        if (context != null && context.getOrganization() != null) {
            int topBarBkgColor = context.getOrganization()
                    .getTheme()
                    .getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR);
            int topBarLogoColor = ColorUtil.getContrastColor(getContext(), topBarBkgColor);

            // The view is bound only when an organization is known, using the header background
            // color and its contrast color.
            funFactsViewModel.bindView(funFactsView, funFactsViewModel, topBarBkgColor, topBarLogoColor,
                    currentPerson, AccessibilityUtil.isAccessibilityEnabled(getContext()));
        }
        if (headerListener != null) {
            // The panel fills the header area, with match-parent width and height.
            headerListener.addHeaderView(funFactsView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // The close action is passed a fully transparent color.
        @ColorInt int background = Color.argb(0, 0, 0, 0);
        if (headerListener != null) {
            headerListener.setHeaderAction(this::onFunFactsCloseClick, background);
        }

        Animation.AnimationListener transitionEndListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The view model's value, scaled by the display density, becomes the shared fun
                // facts offset. animateHeaderOffset and closeFunFacts read it back.
                float density = getContext().getResources().getDisplayMetrics().density;
                HomePageDimens.setFunFactsOffset((int) funFactsViewModel.scaleToDensity(density));
                if (headerListener != null) {
                    animateHeaderOffset(true);
                    headerListener.animateHeader(true, HomePageDimens.getFunFactsOffset());
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the offset leaves no room, the panel closes at once without animation;
                // otherwise the panel takes focus.
                if (!HomePageDimens.hasRoomForFunFacts()) {
                    closeFunFacts(false);
                } else {
                    funFactsView.requestFocus();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        if (headerListener != null) {
            // The opening animation runs for 300 ms and never counts as coming from the header.
            headerListener.animateTo(300, 0, transitionEndListener, false);
        }
    }

    /**
     * Closes the currently visible {@code funFactsView}.
     */
    private void closeFunFacts(boolean shouldAnimate) {
        HeaderListener headerListener2 = headerListener;
        // Ignored while the listener animates, so a close cannot start on top of a running
        // animation.
        if (headerListener2 != null && headerListener2.isAnimating()) {
            return;
        }
        if (funFactsView != null) {
            updateFunFactsAccessibility(false);
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (headerListener != null) {
                        animateHeaderOffset(false);
                        headerListener.animateHeader(false, HomePageDimens.getFunFactsOffset());
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // funFactsView is cleared only here, so animateHeaderOffset still finds it at
                    // the start of the close.
                    funFactsView = null;
                    HeaderListener listener2 = headerListener;
                    if (listener2 != null) {
                        listener2.expand();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            HeaderListener listener2 = headerListener;
            if (listener2 != null) {
                // The fade takes 350 ms when animated and 0 ms otherwise.
                listener2.animateAlpha(shouldAnimate ? 350 : 0, animationListener, 200);
            }
        }
    }

    /**
     * Moves the label and the background by the shared offset over 300 ms. The value runs from 0
     * to 1 when opening and from 1 to 0 when closing, with a fixed background scroll of 120 px.
     * Nothing happens once funFactsView is null.
     */
    private void animateHeaderOffset(boolean isFunFactsOpening) {
        if (funFactsView == null) {
            return;
        }
        int scrollDistance = HomePageDimens.getFunFactsOffset();
        MarginLayoutParams labelParams = (MarginLayoutParams) welcomeMessageHolder.getLayoutParams();
        MarginLayoutParams backgroundParams = (MarginLayoutParams) backgroundView.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(isFunFactsOpening ? 0 : 1,
                !isFunFactsOpening ? 0 : 1);
        // The margin params objects are fetched once and changed on every frame. Each frame calls
        // setLayoutParams again so the change is laid out.
        valueAnimator.addUpdateListener(animUpdatedValue -> applyCollapseFrame(labelParams, scrollDistance,
                backgroundParams, 120, animUpdatedValue));
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    private ConstraintLayout getProxySwitcher() {
        return proxySwitcher;
    }

    ConstraintLayout getTopBar() {
        return topBar;
    }

    LegacyCoreButton getMenuButton() {
        return menuButton;
    }

    HeaderListener getHeaderListener() {
        return headerListener;
    }

    /**
     * Returns the profile image view of the header.
     */
    public View getPatientImage() {
        return patientImage;
    }

    /**
     * Passes the TalkBack state to the fun facts while they are shown.
     */
    public void setTalkBackEnabled(boolean enabled) {
        // Only applies while the fun facts panel is shown.
        if (funFactsView != null) {
            funFactsViewModel.setVisible(enabled);
        }
    }

    /**
     * Sets the listener to be called when the header is interacted with.
     */
    public void setHeaderListener(@Nullable HeaderListener listener) {
        headerListener = listener;
    }

    /**
     * Sets the listener to be called when a quick link is selected.
     */
    public void setQuickLinksListener(QuickLinkListener listener) {
        quickLinksListener = listener;
    }

    /**
     * Sets the callbacks of the search bar.
     */
    public void setSearchBarListener(MyChartWebCallbacks listener) {
        searchBarListener = listener;
    }

    /**
     * Sets the menus model used by the proxy switcher.
     */
    public void setMenu(MenusLiveModel menusModel) {
        menuModel = menusModel;
    }

    /**
     * Sets the user context and the current person, and sets up the branding and the search bar of the header.
     */
    public void bindUserContext(UserContext userContext, IPEPerson person) {
        this.userContext = userContext;
        currentPerson = person;
        // The logo stays hidden until the brand logo loads. A failed load leaves it hidden.
        actionBarLogo.setVisibility(View.INVISIBLE);
        if (userContext != null && userContext.getOrganization() != null) {
            IPEOrganization organization = userContext.getOrganization();
            actionBarLogo.setContentDescription(organization.getMyChartBrandName());
            organization.getBrandLogo(getContext(), new IImageLoaderListener() {
                @Override
                public void onImageLoadFailed(IImageDataSource source) {

                }

                @Override
                public void onImageLoaded(BitmapDrawable drawable, IImageDataSource source) {
                    actionBarLogo.setVisibility(View.VISIBLE);
                    actionBarLogo.setImageDrawable(drawable);
                }
            }, isDarkBackground);
            // Passes the listener held right now, so setHeaderListener must be called first for
            // the assistant bar to receive it.
            assistantBarEntry.setAssistantBarListener(headerListener);
            if (person != null) {
                updateSearchBar(person);
            }
            // Search-as-you-type needs its own feature flag and is turned off when both central
            // features are enabled.
            useSearchAsYouType = !(organization.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_V1)
                    && organization.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL))
                    && organization.isFeatureAvailable(SupportedFeature.SEARCH_AS_YOU_TYPE_MENU);
            if (useSearchAsYouType) {
                // Only one of the menu button and the search container stays in the top bar.
                topBar.removeView(menuButton);
                searchBarView = new SearchBarView(getContext());
                searchBarView.setSearchBarListener(searchBarListener);
                searchBarContainer.addView(searchBarView);
                searchBarView.setSearchBarVisible(false);
                int topBarBkgColor = organization.getTheme()
                        .getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR);
                // Adds 2dp of padding when the header color is close to white, meaning its
                // contrast with white is under 1.5.
                if (ColorUtils.calculateContrast(getResources().getColor(R.color.wp_White, null), topBarBkgColor) < 1.5) {
                    int padding = (int) UiUtil.dpToPx(getContext(), 2);
                    searchBarView.setPadding(padding, padding, padding, padding);
                }
            } else {
                topBar.removeView(searchBarContainer);
            }
            // The action bar logo's start is re-anchored to the spacer of whichever control
            // remains.
            ConstraintSet changedConstraints = new ConstraintSet();
            changedConstraints.clone(topBar);
            changedConstraints.clear(R.id.wp_actionbar_logo, ConstraintSet.START);
            changedConstraints.connect(R.id.wp_actionbar_logo, ConstraintSet.START,
                    useSearchAsYouType ? R.id.wp_search_bar_spacer : R.id.wp_menu_spacer, ConstraintSet.END);
            changedConstraints.applyTo(topBar);
        }
        // currentPerson was just set to person, so this checks whether person is null.
        if (currentPerson != null) {
            bindPerson(person);
        } else {
            updateWelcomeMessage(null);
        }
    }

    /**
     * Sets the current selected person in the proxy switcher to be a specific person.
     */
    public void bindPerson(IPEPerson person) {
        // Requires a bound user context. Updates the image, the switcher description, the settings
        // button and the welcome label, then either the search bar's person or the menu button,
        // and finally the assistant bar.
        currentPerson = person;
        patientImage.setPerson(currentPerson);
        setPersonName(currentPerson);
        bindSettingsButton(currentPerson);
        updateWelcomeMessage(currentPerson);
        if (searchBarView != null) {
            searchBarView.setPerson(currentPerson);
        } else {
            updateMenuButton(currentPerson);
        }
        updateSearchBar(person);
    }

    /**
     * Updates the assistant bar entry for the given {@code person}.
     */
    public void updateSearchBar(IPEPerson person) {
        // The old visibility is stored first. updateAssistantBarWidth skips a GONE bar, so a bar
        // that goes from GONE to VISIBLE needs its width computed here.
        int visibility = assistantBarEntry.getVisibility();
        updateSearchBarVisibility(person);
        if (assistantBarEntry.getVisibility() == View.VISIBLE) {
            assistantBarEntry.setPerson(person);
            if (visibility == View.GONE) {
                updateAssistantBarWidth();
            }
        }
    }

    /**
     * Shows or hides the assistant bar entry based on the feature status.
     */
    public void updateSearchBarVisibility(IPEPerson person) {
        // Leaves the visibility unchanged when there is no organization. With search off the bar
        // is GONE. For REL_ID accounts it follows the feature load status, and other account types
        // always show it.
        if (userContext == null || userContext.getOrganization() == null) {
            return;
        }
        if (!userContext.getOrganization().isFeatureAvailable(SupportedFeature.MYCHART_SEARCH)) {
            assistantBarEntry.setVisibility(View.GONE);
        } else {
            if (person.getAccountIdType() == IAuthenticationComponentAPI.IDType.REL_ID) {
                updateAssistantBarVisibility(person);
            } else {
                assistantBarEntry.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A launch URI that matches the switch patient feature's URI, ignoring case, counts as
     * switching patient, which skips the access check before the switcher closes. The action is
     * forwarded even if the collapse was skipped during an animation. headerListener is used
     * without a null check, so it must be set.
     */
    @Override
    public void openMenuAction(android.content.Context context, IPEPerson person, MenuFeature menuFeature) {
        collapseHeaderWithCallback(null, menuFeature.getLaunchUri()
                .equalsIgnoreCase(MenuFeatures.getSwitchPatientFeature(getContext())
                        .getLaunchUri()), true);
        headerListener.openMenuAction(context, person, menuFeature);
    }

    /**
     * Collapses the proxy switcher if it is showing.
     */
    public void collapseProxySwitcher(boolean isFromHeader) {
        if (proxySwitchView != null) {
            collapseHeader(null, isFromHeader);
        }
    }

    /**
     * Overrides the height of the background when the header is collapsed and reapplies the current collapse progress.
     */
    public void setBackgroundCollapseHeightOverride(int heightOverride) {
        backgroundCollapsedHeightOverride = heightOverride;
        setCollapseProgress(collapseProgress);
    }

    /**
     * Assists in shrinking the header when the user starts scrolling. 1 represents the header being completely collapsed while 0 represents
     * the height of the expanded header. Takes in a {@code progress} from 0 to 1.
     */
    @Keep
    public void setCollapse(float progress) {
        // @Keep keeps this setter through code shrinking. It only forwards to setCollapseProgress.
        setCollapseProgress(progress);
    }

    /**
     * Sets the content description of the Epic logo depending on whether fun facts are available.
     */
    public void setEpicLogoAltTextForFunFacts(boolean funFactsActive) {
        if (funFactsActive) {
            poweredByEpicLogo.setContentDescription(getContext().getResources()
                    .getString(R.string.wp_header_accessibility_mychart_epic_logo));
        } else {
            poweredByEpicLogo.setContentDescription(getContext().getResources()
                    .getString(R.string.wp_header_accessibility_mychart_epic_logo_spin));
        }
    }

    /**
     * Opens the proxy switcher unless one is open already. Returns if the proxy switcher is now open.
     */
    public boolean tryOpenProxySwitcher() {
        // Follows the same rules as a header tap: a shown search panel is closed, and the open
        // then counts as not coming from the header.
        if (proxySwitchView == null) {
            boolean isFromHeader = false;
            MyChartWebCallbacks searchBarWebCallbacks = searchBarListener;
            if (searchBarWebCallbacks != null && searchBarWebCallbacks.isSearchPanelShown()) {
                searchBarWebCallbacks.closeSearchPanel(false);
                isFromHeader = false;
            } else {
                isFromHeader = true;
            }
            // Returns false when the switcher is already open or the listener is missing or not
            // visible. A shown search panel may have been closed even in that case.
            if (headerListener != null && headerListener.isVisible()) {
                openProxySwitcher(isFromHeader);
                return true;
            }
        }
        return false;
    }

    /**
     * Fully collapses the header and hides the welcome message and the background.
     */
    public void hideExpandedHeader() {
        // Collapses fully, hides the label and the background, and sets the content margin to the
        // top bar height, which getTopBarHeight measures again.
        setCollapseProgress(1);
        View[] viewsToHide = new View[] { welcomeMessageHolder, backgroundView };
        for (View view : viewsToHide) {
            view.setVisibility(View.INVISIBLE);
        }
        HeaderListener listener = headerListener;
        if (listener != null) {
            listener.setContentTopMargin(getTopBarHeight());
        }
    }

    /**
     * Dismisses the {@code funFactsView}.
     *
     * @return True if view was dismissed, false if nothing happened.
     */
    public boolean dismissFunFacts(boolean shouldAnimate) {
        if (funFactsView != null) {
            closeFunFacts(shouldAnimate);
            return true;
        }
        return false;
    }

    /**
     * Shows the currently selected patient.
     */
    @Override
    public void onPersonSelected(final IPEPerson newPatient) {
        // Ignored while the listener animates. Unlike the collapse check, a null user context or
        // person list counts as access here.
        HeaderListener listener = headerListener;
        if (listener != null && listener.isAnimating()) {
            return;
        }

        // If the user does not have proxy access to the patient, show toast to alert the user and do not collapse the header.
        boolean userHasAccess = true;
        if (userContext != null) {
            List<IPEPerson> accessiblePatients = userContext.getPersonList();
            if (accessiblePatients != null) {
                userHasAccess = false;
                String currentPatientId = newPatient.getIdentifier();
                for (IPEPerson person : accessiblePatients) {
                    if (person.getIdentifier().equals(currentPatientId)) {
                        userHasAccess = true;
                        break;
                    }
                }
            }
        }

        if (!userHasAccess) {
            String toastMessage =
                    getContext().getString(R.string.wp_home_remote_proxies_lost_access_toast, newPatient.getNickname());
            Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        // Selecting a person whose features failed to load is refused with the connection error
        // text, and the switcher stays open.
        if (newPatient.getFeatureLoadStatus() == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED) {
            ToastUtil.makeText(getContext(),
                    getResources().getString(R.string.wp_home_remote_proxies_connection_error, newPatient.getNickname()),
                    Toast.LENGTH_SHORT).show();

            return;
        }

        // Computed before currentPerson is replaced. Picking the same person again keeps the feed
        // where it is.
        boolean differentPatientSwitched = !newPatient.equals(currentPerson);
        currentPerson = newPatient;
        setPersonName(currentPerson);
        // headerListener must be set here. The label and the switcher description change now,
        // while the image and menu button change after the switch fade.
        headerListener.onPersonSelected(newPatient);
        updateWelcomeMessage(newPatient);
        // The access check in the collapse then runs again on the new person.
        collapseHeader(new PersonSwitchAnimationListener(this, newPatient, differentPatientSwitched), true);
    }

    @Override
    public void onCancel() {
        collapseHeader(null, true);
    }

    /**
     * Also true while the switcher is still fading out.
     */
    public boolean isProxySwitcherOpen() {
        return proxySwitchView != null;
    }

    /**
     * Moves accessibility focus to the search bar if there is one, otherwise to the menu button.
     */
    public void requestHeaderAccessibilityFocus() {
        if (searchBarView != null) {
            AccessibilityUtil.setAccessibilityFocus(searchBarView);
        } else {
            AccessibilityUtil.setAccessibilityFocus(menuButton);
        }
    }

    /**
     * Sets the height of the header.
     *
     * @param animate Whether to animate the change.
     */
    public void setHeaderHeight(int height, boolean animate) {
        // The requested height is clamped by HomePageDimens. The background animates only when the
        // clamped value differs from the current one.
        int newHeight = HomePageDimens.clampWidthByScreenHeight(getContext(), height);
        if (headerHeight != newHeight) {
            headerHeight = newHeight;
            backgroundView.animateHeight(headerHeight, animate);
        }
    }

    /**
     * Opens the deep link of a selected fact and closes the fun facts.
     */
    @Override
    public void onSelected(String deepLink) {
        // Runs when a fact is picked. The deep link opens only when the deep link API is
        // registered, and the panel closes without animation in either case.
        IDeepLinkComponentAPI deepLinkAPI =
                ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager,
                        IDeepLinkComponentAPI.class);
        if (deepLinkAPI != null) {
            deepLinkAPI.openDeepLink(getContext(), deepLinkAPI.parseDeepLink(deepLink));
        }
        closeFunFacts(false);
    }

    /**
     * Called when the app detects a menu option was selected.
     */
    @Override
    public void launchDeepLink(android.content.Context context, IPEPerson person, String deepLink, String remoteOrgId) {
        // Closes the switcher if it is open, then forwards the link. headerListener must be set.
        collapseHeader(null, true);
        headerListener.launchDeepLink(context, person, deepLink, remoteOrgId);
    }

    /**
     * Animates the header and the search bar into and out of search mode.
     */
    public void setSearchBarMode(boolean visible, boolean animated) {
        // searchBarView must exist, so this applies only in search-as-you-type mode. In search
        // mode the container stretches to the parent's end and the action bar logo, the powered-by
        // logo and the switcher hide. Otherwise the container's end goes back to the search menu
        // button.
        View[] viewsToAnimate = new View[] { actionBarLogo, poweredByEpicLogo, proxySwitcher };

        ConstraintSet changedConstraints = new ConstraintSet();
        changedConstraints.clone(topBar);

        if (visible) {
            changedConstraints.connect(R.id.wp_search_bar_container, ConstraintSet.END, ConstraintSet.PARENT_ID,
                    ConstraintSet.END);
        } else {
            changedConstraints.connect(R.id.wp_search_bar_container, ConstraintSet.END, R.id.wp_search_menu_button,
                    ConstraintSet.END);
        }

        // Without animation the end state is applied at once and the alphas are reset to 1, so
        // visibility alone decides what shows.
        if (!animated) {
            for (View view : viewsToAnimate) {
                view.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                view.setAlpha(1);
            }

            searchBarView.setSearchBarVisible(visible);

            changedConstraints.applyTo(topBar);
            return;
        }

        ArrayList<Animator> allAnimations = new ArrayList<>();
        for (int i = 0; i < viewsToAnimate.length; i++) {
            View view = viewsToAnimate[i];
            float alphaBegin = visible ? 1 : 0;
            float alphaEnd = visible ? 0 : 1;
            // Each alpha is set to its start value first so the fade does not jump from a leftover
            // alpha.
            view.setAlpha(alphaBegin);
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", alphaBegin, alphaEnd);
            allAnimations.add(animator);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(allAnimations);
        // 300 ms matches the bounds transition that SearchBarAnimatorListener starts.
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        //when the alphas start animating, apply the new constraints with a transition
        animatorSet.addListener(new SearchBarAnimatorListener(this, visible, viewsToAnimate, changedConstraints));
        animatorSet.start();
    }

    /**
     * Animates the view from being invisible to visible, or visible to invisible, depending on {@code animatingIn} over the course of {@code duration}.
     */
    public void animateHeaderBackground(boolean animatingIn, int duration) {
        // Pass true to fade in and false to fade out, over the given duration.
        int visibility = animatingIn ? View.VISIBLE : View.INVISIBLE;
        float alphaBegin = animatingIn ? 0 : 1;
        float alphaEnd = animatingIn ? 1 : 0;

        // The label fades with the background only when the header is not fully collapsed. At
        // progress 1 the label is left alone.
        boolean fadeText = collapseProgress < 1;

        // A running fade is cancelled. Its cancel handler snaps it to its own end alpha.
        if (backgroundAnimator != null) {
            backgroundAnimator.cancel();
        }

        backgroundAnimator = new AnimatorSet();
        ArrayList<Animator> animations = new ArrayList<>();
        animations.add(ObjectAnimator.ofFloat(backgroundView, "alpha", alphaBegin, alphaEnd));
        if (fadeText) {
            animations.add(ObjectAnimator.ofFloat(welcomeMessageHolder, "alpha", alphaBegin, alphaEnd));
        }
        backgroundAnimator.playTogether(animations);
        backgroundAnimator.setDuration(duration);
        backgroundAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Both views are made visible at the start so a fade-in can be seen. They get
                // their final visibility when the fade ends.
                backgroundView.setVisibility(View.VISIBLE);
                if (fadeText) {
                    welcomeMessageHolder.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                backgroundView.setVisibility(visibility);
                if (fadeText) {
                    welcomeMessageHolder.setVisibility(visibility);
                }
                // onAnimationEnd also runs after a cancel, which clears this field before the new
                // animator is stored.
                backgroundAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                backgroundView.setAlpha(alphaEnd);
                if (fadeText) {
                    welcomeMessageHolder.setAlpha(alphaEnd);
                }
            }
        });
        backgroundAnimator.start();
    }

    /**
     * The total height of the header with the welcome message expanded.
     */
    public int getExpandedHeight() {
        // The top bar height is measured again on every call.
        return headerHeight + getTopBarHeight();
    }

    /**
     * Applies the status bar margin, measures the top bar and returns its measured height.
     */
    public int getTopBarHeight() {
        // The margin is applied first so it is included in the measured height. measure(0,0)
        // passes UNSPECIFIED specs, giving the top bar's natural size.
        applyStatusBarMargin(proxySwitcher);
        topBar.measure(0, 0);
        return topBar.getMeasuredHeight();
    }

    /**
     * Returns the measured height of the header labels including their margins.
     */
    public int getHeaderLabelBottom() {
        // Measures the label at most as wide as this view, with no height limit, then adds the
        // general margin above and below. Before this view is measured, its width is 0.
        welcomeMessageHolder.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST), 0);
        return welcomeMessageHolder.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.wp_general_margin)
                * 2;
    }

    /**
     * Passing true fades the menu button, search container, powered-by logo, switcher, label and
     * background out over 500 ms and leaves them INVISIBLE. It also centers the action bar logo
     * and hides it from accessibility. Passing false fades them in and re-anchors the logo beside
     * the search or menu spacer. Without animation, only the visibility changes.
     */
    public void setHeaderContentVisible(boolean visible, boolean animated) {
        View[] viewsToAnimate =
                new View[] { menuButton, searchBarContainer, poweredByEpicLogo, proxySwitcher, welcomeMessageHolder, backgroundView };
        if (!animated) {
            for (View view : viewsToAnimate) {
                view.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            }
        } else {
            HeaderListener listener = headerListener;
            // The listener is marked as animating until the fade ends, which blocks the collapse,
            // person selection and fun facts close paths.
            if (listener != null) {
                listener.setAnimating(true);
            }

            float alphaBegin = visible ? 1 : 0;
            float alphaEnd = visible ? 0 : 1;
            ArrayList<Animator> allAnimations = new ArrayList<>();
            for (int i = 0; i < viewsToAnimate.length; i++) {
                View view = viewsToAnimate[i];
                // Each view is made visible first so a fade-in can be seen.
                view.setVisibility(View.VISIBLE);
                view.setAlpha(alphaBegin);
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", alphaBegin, alphaEnd);
                allAnimations.add(animator);
            }
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(allAnimations);
            animatorSet.setDuration(500);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    for (View view : viewsToAnimate) {
                        view.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                    }
                    HeaderListener listener2 = headerListener;
                    if (listener2 != null) {
                        listener2.setAnimating(false);
                    }
                }
            });
            animatorSet.start();
        }

        //center the action bar logo, or anchor it next to the search bar or menu spacer
        ConstraintSet changedConstraints = new ConstraintSet();
        changedConstraints.clone(topBar);

        changedConstraints.clear(R.id.wp_actionbar_logo, ConstraintSet.START);
        changedConstraints.clear(R.id.wp_actionbar_logo, ConstraintSet.END);

        if (visible) {
            changedConstraints.connect(R.id.wp_actionbar_logo, ConstraintSet.START, ConstraintSet.PARENT_ID,
                    ConstraintSet.START);
            changedConstraints.connect(R.id.wp_actionbar_logo, ConstraintSet.END, ConstraintSet.PARENT_ID,
                    ConstraintSet.END);
        } else if (useSearchAsYouType) {
            changedConstraints.connect(R.id.wp_actionbar_logo, ConstraintSet.START, R.id.wp_search_bar_spacer, ConstraintSet.END);
        } else {
            changedConstraints.connect(R.id.wp_actionbar_logo, ConstraintSet.START, R.id.wp_menu_spacer, ConstraintSet.END);
        }

        // With animation the constraint change runs as a 300 ms bounds transition; otherwise it
        // applies at once.
        if (animated) {
            TransitionSet transitions = (TransitionSet) new AutoTransition().setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
            TransitionManager.beginDelayedTransition(topBar, transitions);
        }

        changedConstraints.applyTo(topBar);
        actionBarLogo.setImportantForAccessibility(visible ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Assists in changing the alpha of the header elements. {@code progress} is a float between 0 and 1, where 1 means fully collapsed.
     */
    public void setCollapseProgress(float progress) {
        // Any running background fade is cancelled first, which snaps it to its end alpha. The
        // background height moves linearly from headerHeight at 0 to the collapsed height at 1.
        // With 600 and 100 at progress 0.4, the height is 600-200=400.
        if (backgroundAnimator != null) {
            backgroundAnimator.cancel();
        }
        collapseProgress = progress;
        int collapseDistance = headerHeight - getBackgroundCollapsedHeight();

        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
        layoutParams.height = (headerHeight - ((int) (collapseDistance * progress)));
        backgroundView.setCollapseHeight(layoutParams.height);
        backgroundView.setLayoutParams(layoutParams);

        applyStatusBarMargin(proxySwitcher);

        // The gradient fades 4/3 times faster than the progress and reaches 0 at progress 0.75.
        backgroundView.setGradientAlpha(1 - progress * 1.3333334f);

        // The labels are left untouched while the switcher or the search panel is open.
        if (!isProxySwitcherOpen()) {
            MyChartWebCallbacks webCallbacks = searchBarListener;
            if (!(webCallbacks != null && webCallbacks.isSearchPanelShown())) {
                // The label fades five times faster and is invisible from progress 0.2. The
                // assistant bar takes clicks only while that alpha is not negative, so only up to
                // 0.2. At 0.4 the alpha would be -1.
                float labelsAlpha = 1 - progress * 5;
                boolean canReceiveClick = (labelsAlpha >= 0);
                welcomeMessageHolder.setAlpha(labelsAlpha);
                assistantBarEntry.setClickable(canReceiveClick);
            }
        }
    }

    /**
     * The description comes from the home page API when it is registered, using the patient
     * context for patients and null for anyone else. The icon color is the person's color, and the
     * click opens shortcut settings for this person.
     */
    private void bindSettingsButton(@NonNull IPEPerson currentPerson) {
        PatientContext patientContext =
                currentPerson instanceof IPEPatient ? ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(),
                        (IPEPatient) currentPerson) : null;
        HomePageComponentAPI homePageComponentAPI =
                ComponentAPIProvider.getSharedInstance()
                        .getComponentAPI(ComponentAPIKey.HomePage, HomePageComponentAPI.class);

        if (homePageComponentAPI != null) {
            settingsButton.setContentDescription(
                    homePageComponentAPI.getShortcutPersonalizationTitle(patientContext, getContext()));
        }
        settingsButton.setIconColorOverride(currentPerson.getColor(getContext()));
        settingsButton.setOnClickListener((view) -> onSettingsClicked(currentPerson, view));
    }

    /**
     * Uses the system bar and cutout insets. The side insets become the label's side padding,
     * keeping its top padding and setting the bottom to 0, and the top bar's padding with 8dp
     * added on every side. The listener gets the side and bottom insets as margins.
     */
    public void setWindowInsets(WindowInsetsCompat insets) {
        Insets cutoutAndStatusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());

        welcomeMessageHolder.setPadding(cutoutAndStatusBarInsets.left, welcomeMessageHolder.getPaddingTop(),
                cutoutAndStatusBarInsets.right, 0);


        int extraPadding = (int) UiUtil.dpToPx(getContext(), 8f);
        topBar.setPadding(cutoutAndStatusBarInsets.left + extraPadding, extraPadding, cutoutAndStatusBarInsets.right
                + extraPadding, extraPadding);

        if (headerListener != null) {
            headerListener.setMargins(cutoutAndStatusBarInsets.left, 0, cutoutAndStatusBarInsets.right, cutoutAndStatusBarInsets.bottom);
        }
    }

    /**
     * Back is consumed when something is open: the switcher is closed first, then fun facts.
     * Otherwise this returns false.
     */
    public boolean handleBackPress() {
        if (proxySwitchView != null) {
            collapseHeader(null, true);
            return true;
        }

        if (funFactsView != null) {
            closeFunFacts(true);
            return true;
        }

        return false;
    }
}
