/*
 * Provides an expandable status row with four parts: a primary line with an icon and optional
 * secondary and tertiary lines, a subtext section that opens and closes on tap, an information
 * banner, and an external-organization badge. Subclasses fill it through setRowContent or
 * setStatusRow, and may swap the plain subtext for a custom view through setCustomSubtext.
 * Expanding and collapsing stay disabled until subtext is supplied, because toggleExpanded does
 * nothing while the toggle icon is gone. Banner colors and icons are applied only after setTheme
 * has stored a theme. expand, collapse and setRowContent refresh the primary content's description
 * so accessibility services read the row's text and its open or closed state.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusUtil;

public abstract class CovidStatusDetailRow extends LinearLayout {

    /**
     * Chooses the banner background color, icon and title color in showInfoBannerFull. WARNING and
     * SUCCESS have their own styling, and any other value gets the informational styling.
     */
    public enum BannerType2 {
        INFORMATIONAL,
        SUCCESS,
        WARNING
    }

    private LinearLayout rowRoot;
    private LinearLayout primaryContent;
    protected MyChartTextView primaryText;
    private MyChartTextView secondaryText;
    private MyChartTextView tertiaryText;
    private LinearLayout subtextSection;
    private MyChartTextView simpleSubtext;
    private LinearLayout customSubtextHolder;
    protected ImageView primaryIcon;
    protected ImageView toggleIcon;
    private ImageView externalDataIcon;
    private LinearLayout infoBannerHolder;
    private LinearLayout infoBanner;
    private ImageView infoBannerIcon;
    private ProgressBar infoBannerLoading;
    protected MyChartTextView infoBannerTitle;
    private MyChartTextView infoBannerText;
    private LegacyCoreButton infoBannerPrimaryButton;
    private LegacyCoreButton infoBannerSecondaryButton;
    private LinearLayout infoBannerButtonHolder;
    protected PatientContext patientContext;
    protected InfectionControlListener listener;
    /**
     * Stays null until setTheme receives a non-null theme. While it is null, showInfoBannerFull
     * skips all banner styling.
     */
    protected IPETheme theme;

    public CovidStatusDetailRow(Context context, PatientContext patientContext, InfectionControlListener infectionControlListener) {
        super(context);
        this.patientContext = patientContext;
        this.listener = infectionControlListener;
        initViews(context);
    }

    /**
     * Runs from the constructor, so a subclass's getLayoutId cannot rely on that subclass's own
     * fields, which Java has not yet initialized at that point.
     */
    private void initViews(Context context) {
        View topLevelView = View.inflate(context,getLayoutId(), this);
        // The CHANGING transition animates the row's size when children such as the subtext
        // section or the banner appear or disappear.
        LayoutTransition transitioner = new LayoutTransition();
        transitioner.enableTransitionType(LayoutTransition.CHANGING);

        rowRoot = topLevelView.findViewById(R.id.wp_covid_status_detail_row_root);
        rowRoot.setLayoutTransition(transitioner);
        primaryContent = topLevelView.findViewById(R.id.wp_covid_status_detail_row_primary_content);
        primaryText = (MyChartTextView) topLevelView.findViewById(R.id.wp_covid_status_detail_row_primary_text);
        secondaryText = topLevelView.findViewById(R.id.wp_covid_status_detail_row_secondary_text);
        tertiaryText = topLevelView.findViewById(R.id.wp_covid_status_detail_row_tertiary_text);
        subtextSection = topLevelView.findViewById(R.id.wp_covid_status_detail_row_subtext_section);
        simpleSubtext = topLevelView.findViewById(R.id.wp_covid_status_detail_row_simple_subtext);
        customSubtextHolder = topLevelView.findViewById(R.id.wp_covid_status_detail_row_custom_subtext_holder);
        primaryIcon = topLevelView.findViewById(R.id.wp_covid_status_detail_row_icon);
        toggleIcon = topLevelView.findViewById(R.id.wp_covid_status_detail_row_toggle);
        externalDataIcon = topLevelView.findViewById(R.id.wp_external_data_icon);
        infoBanner = topLevelView.findViewById(R.id.wp_covid_status_detail_row_info_banner);
        infoBannerHolder = topLevelView.findViewById(R.id.wp_covid_status_detail_row_info_banner_holder);
        infoBannerIcon = topLevelView.findViewById(R.id.wp_covid_status_detail_row_info_banner_icon);
        infoBannerLoading = topLevelView.findViewById(R.id.wp_covid_status_detail_row_info_banner_loading);
        infoBannerTitle = topLevelView.findViewById(R.id.wp_covid_status_detail_row_info_banner_title);
        infoBannerText = topLevelView.findViewById(R.id.wp_covid_status_detail_row_info_banner_text);
        infoBannerButtonHolder = topLevelView.findViewById(R.id.wp_covid_status_detail_row_info_banner_button_holder);
        infoBannerPrimaryButton = topLevelView.findViewById(R.id.wp_covid_status_detail_row_info_banner_primary_button);
        infoBannerSecondaryButton = topLevelView.findViewById(R.id.wp_covid_status_detail_row_info_banner_secondary_button);

        // The toggle is hidden until subtext exists. Both toggleExpanded and the accessibility
        // text check its visibility.
        toggleIcon.setVisibility(GONE);
    }

    private void onToggleClicked(View v) {
        toggleExpanded();
    }

    private void onExternalOrgClicked(PEOrganizationInfo org, View v) {
        CovidStatusUtil.showOrgPopup(getContext(), org);
    }

    /**
     * Joins the three text lines with newlines, and adds a state phrase only when the toggle is
     * shown. A true argument adds the collapsed string and false adds the expanded string;
     * collapse passes true and expand passes false, so the argument means "now collapsed".
     */
    private String getAccessibilityDescription(boolean isExpanded) {
        String accessibilityText = primaryText.getText() + "\n" + secondaryText.getText() + "\n" + tertiaryText.getText();
        if (toggleIcon.getVisibility() != GONE) {
            if (isExpanded) {
                accessibilityText += "\n" + getResources().getString(R.string.wp_core_ax_section_collapsed);
            } else {
                accessibilityText += "\n" + getResources().getString(R.string.wp_core_ax_section_expanded);
            }
        }
        return accessibilityText;
    }

    /**
     * Called each time subtext is set, and repeated calls simply replace the same three listeners.
     * A tap on the row, the toggle icon or the custom subtext flips the section.
     */
    private void setExpandCollapseListeners() {
        toggleIcon.setVisibility(VISIBLE);

        rowRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpanded();
            }
        });

        toggleIcon.setOnClickListener(v -> onToggleClicked(v));

        customSubtextHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Move accessibility focus to the primary text before toggling the section
                final int FOCUS_ACCESSIBILITY_ID = AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId();
                primaryText.performAccessibilityAction(FOCUS_ACCESSIBILITY_ID, null);

                toggleExpanded();
            }
        });
    }

    /**
     * The section is hidden at once, so its fade to alpha 0 is not seen. Resetting alpha to 0
     * means the next expand fades in from 0 to 1. The rotation back to 0 degrees undoes the
     * 180-degree flip that expand applies to the toggle.
     */
    public void collapse() {
        subtextSection.setVisibility(GONE);
        subtextSection.animate()
                .alpha(0f)
                .setDuration(400)
                .setListener(null);

        toggleIcon.animate()
                .rotationX(0f);

        String collapseDescription = getResources().getString(R.string.wp_core_ax_section_collapsed);
        primaryContent.setContentDescription(getAccessibilityDescription(true));
        announceForAccessibility(collapseDescription);
    }

    /**
     * Shows only the body text: the empty title and empty button text hide the title and both
     * buttons.
     */
    public void showInfoBanner(String bannerText, BannerType2 bannerType) {
        showInfoBannerWithAction("",bannerText, "", null,bannerType);
    }

    int getLayoutId() {
        return R.layout.covid_status_detail_row;
    }

    /**
     * Shorthand for setRowContent with no secondary or tertiary line.
     */
    public void setStatusRow(String primaryText, String subText, Integer iconId, Integer accessoryColor) {
        setRowContent(primaryText, null, null, subText, iconId, accessoryColor);
    }

    public void showInfoBannerWithAction(String title,String text, String buttonText, OnClickListener onClickListener, BannerType2 bannerType) {
        showInfoBannerWithLoading(title,text,buttonText,onClickListener,bannerType,false);
    }

    /**
     * The single button uses the primary slot, and the secondary button stays hidden because its
     * text is null.
     */
    public void showInfoBannerWithLoading(String title, String text, String buttonText, OnClickListener onClickListener, BannerType2 bannerType, boolean isLoading) {
        showInfoBannerFull(title, text, buttonText, onClickListener, null, null, bannerType, isLoading);
    }

    public void showInfoBannerWithTwoButtons(String title, String text, String primaryButtonText, OnClickListener primaryOnClickListener, String secondaryButtonText, OnClickListener secondaryOnClickListener, BannerType2 bannerType) {
        showInfoBannerFull(title, text, primaryButtonText, primaryOnClickListener, secondaryButtonText, secondaryOnClickListener, bannerType, false);
    }

    /**
     * Makes the banner visible and always expands the subtext section, flipping the toggle
     * instantly instead of animating it. Text, visibility and buttons are set first, and theme
     * styling is applied last.
     */
    public void showInfoBannerFull(String title, String text, String primaryButtonText, OnClickListener primaryButtonOnClick, String secondaryButtonText, OnClickListener secondaryButtonOnClick, BannerType2 bannerType, boolean isLoading) {
        infoBannerHolder.setVisibility(VISIBLE);
        expand(false);
        // While loading, a progress bar takes the place of the banner icon.
        if (isLoading) {
            infoBannerIcon.setVisibility(GONE);
            infoBannerLoading.setVisibility(VISIBLE);
        } else {
            infoBannerIcon.setVisibility(VISIBLE);
            infoBannerLoading.setVisibility(GONE);
        }

        if (StringUtils.isNullOrEmpty(title)) {
            infoBannerTitle.setVisibility(GONE);
        } else {
            infoBannerTitle.setVisibility(VISIBLE);
            infoBannerTitle.setText(title);
        }

        if (StringUtils.isNullOrEmpty(text)) {
            infoBannerText.setVisibility(GONE);
        } else {
            infoBannerText.setVisibility(VISIBLE);
            infoBannerText.setText(text);
        }

        // The button holder is shown only when at least one button has text, so a banner without
        // buttons keeps no empty button row.
        boolean showButtons = false;

        if (StringUtils.isNullOrEmpty(primaryButtonText)) {
            infoBannerPrimaryButton.setVisibility(GONE);
        } else {
            infoBannerPrimaryButton.setVisibility(VISIBLE);
            infoBannerPrimaryButton.setText(primaryButtonText);
            infoBannerPrimaryButton.setOnClickListener(primaryButtonOnClick);

            showButtons = true;
        }

        if (StringUtils.isNullOrEmpty(secondaryButtonText)) {
            infoBannerSecondaryButton.setVisibility(GONE);
        } else {
            infoBannerSecondaryButton.setVisibility(VISIBLE);
            infoBannerSecondaryButton.setText(secondaryButtonText);
            infoBannerSecondaryButton.setOnClickListener(secondaryButtonOnClick);

            showButtons = true;
        }

        if (showButtons) {
            infoBannerButtonHolder.setVisibility(VISIBLE);
        } else {
            infoBannerButtonHolder.setVisibility(GONE);
        }

        // With no theme, the text and buttons are still updated, but the background, icon image
        // and title color keep whatever they had before.
        if (theme == null)
            return;

        Drawable infoBackground = infoBanner.getBackground();
        // mutate() gives this view its own drawable state, so recoloring it does not change other
        // views that use the same background resource. A background that is not a GradientDrawable
        // is left uncolored.
        GradientDrawable infoBackgroundDrawable = (infoBackground instanceof GradientDrawable) ? (GradientDrawable) infoBackground.mutate() : null;

        switch (bannerType) {
            // This branch leaves the title color as it was set by an earlier banner or by the
            // layout.
            case WARNING:
                if (infoBackgroundDrawable != null ) { infoBackgroundDrawable.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR)); }
                infoBannerIcon.setImageResource(R.drawable.warning_banner_icon);
                infoBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                break;
            case SUCCESS:
                if (infoBackgroundDrawable != null) { infoBackgroundDrawable.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR)); }

                infoBannerIcon.setImageResource(R.drawable.wp_icon_circle_check_outline);
                infoBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_success_banner_icon_accessibility_text));
                infoBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_TEXT_COLOR));
                break;
            case INFORMATIONAL:
            default:
                if (infoBackgroundDrawable != null ) { infoBackgroundDrawable.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR)); }

                infoBannerIcon.setImageResource(R.drawable.information_circle_with_outline);
                infoBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
                infoBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    /**
     * Empty secondary or tertiary text hides that view. A later call with text shows them again.
     */
    public void setRowContent(String primary, String secondary, String tertiary, String subtext, Integer iconId, Integer accessoryColor) {
        // The subtext fills only the plain subtext view. Non-empty subtext makes the row
        // expandable, and a later call with empty subtext does not turn that off.
        primaryText.setText(primary);
        secondaryText.setText(secondary);
        tertiaryText.setText(tertiary);
        simpleSubtext.setText(subtext);

        if (StringUtils.isNullOrEmpty(secondary)) { secondaryText.setVisibility(GONE); } else { secondaryText.setVisibility(VISIBLE); }
        if (StringUtils.isNullOrEmpty(tertiary)) { tertiaryText.setVisibility(GONE); } else { tertiaryText.setVisibility(VISIBLE); }
        if (!StringUtils.isNullOrEmpty(subtext)) { setExpandCollapseListeners(); }

        // A null icon makes the icon view INVISIBLE rather than GONE, so it keeps its layout
        // space.
        if (iconId != null) {
            primaryIcon.setImageResource(iconId);
            primaryIcon.setVisibility(View.VISIBLE);
        } else {
            // hide
            primaryIcon.setVisibility(View.INVISIBLE);
        }

        // A null color keeps the current primary text color and icon tint.
        if (accessoryColor != null) {
            primaryText.setTextColor(accessoryColor);
            primaryIcon.setColorFilter(accessoryColor);
        }

        // The collapsed flag comes from the section's actual visibility, so the description
        // matches whatever state an earlier expand, collapse or banner left.
        boolean isCollapsed = (subtextSection.getVisibility() == GONE);
        primaryContent.setContentDescription(getAccessibilityDescription(isCollapsed));
    }

    /**
     * The animate flag affects only the toggle icon; the section always fades to full opacity over
     * 400 ms. The section is made visible before the fade starts.
     */
    public void expand(boolean animate) {
        subtextSection.setVisibility(VISIBLE);
        subtextSection.animate()
                .alpha(1f)
                .setDuration(400)
                .setListener(null);

        if (animate) {
            toggleIcon.animate()
                    .rotationX(180f);
        } else {
            toggleIcon.setRotationX(180f);
        }

        String expandDescription = getResources().getString(R.string.wp_core_ax_section_expanded);
        primaryContent.setContentDescription(getAccessibilityDescription(false));
        announceForAccessibility(expandDescription);
    }

    /**
     * Hides only the banner; the subtext section stays expanded.
     */
    public void hideInfoBanner() {
        infoBannerHolder.setVisibility(GONE);
    }

    /**
     * Does nothing until setExpandCollapseListeners has shown the toggle. After that, it opens or
     * closes the section depending on whether the section is currently gone.
     */
    public void toggleExpanded() {
        if (toggleIcon.getVisibility() == GONE) {
            return;
        }

        if (subtextSection.getVisibility() == GONE) {
            expand(true);
        } else {
            collapse();
        }
    }

    /**
     * Replaces any earlier custom view instead of adding to it, and hides the plain subtext. It
     * also enables toggling even if setRowContent received no subtext.
     */
    public void setCustomSubtext(View customView) {
        customSubtextHolder.removeAllViews();
        simpleSubtext.setVisibility(View.GONE);
        customSubtextHolder.addView(customView);

        setExpandCollapseListeners();
    }

    /**
     * The badge appears only for an external organization. The logo is loaded only when
     * organization logos are enabled for the current organization context. In either case the
     * badge gets a description naming the organization and a tap handler that opens the
     * organization popup.
     */
    public void setOrg(PEOrganizationInfo org) {
        if (org == null || !org.isExternal()) {
            externalDataIcon.setVisibility(GONE);
            return;
        }

        if (ImageLoader.isOrgLogoEnabled(ContextProvider.getInstance().getOrganizationContext())) {
            ImageLoader.loadPortraitInto(getContext(), org, externalDataIcon);
        }

        externalDataIcon.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_name_label, org.getOrganizationName()));
        externalDataIcon.setVisibility(VISIBLE);
        externalDataIcon.setOnClickListener(v -> onExternalOrgClicked(org, v));
    }

    /**
     * A null theme is ignored, so any theme from an earlier call is kept.
     */
    public void setTheme(IPETheme theme) {
        if (theme == null) {
            return;
        }

        this.theme = theme;
        toggleIcon.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }
}
