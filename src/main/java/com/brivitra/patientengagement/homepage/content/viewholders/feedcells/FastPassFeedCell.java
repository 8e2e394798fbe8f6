/*
 * Shows a fast-pass offer card: a new-offer section and an optional current-appointment section,
 * each with a header, visit details and buttons, below FeedCell's shared display text. initViews
 * must run before bind, because bind and bindOfferButtons write to the child views it finds. bind
 * rebuilds every section from the item, including the loading spinner from the item's in-flight
 * flag and the height and visibility an earlier collapse may have left. Button clicks come back to
 * openMenuAction, because the cell is passed as the callback to both button controls. There,
 * HARD_POST shows the spinner and SOFT_POST animates the card shut, and each sends its response
 * through the stored item.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PEThemeProvider;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.content.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.content.views.FeedVisitDetailsControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * Feed cell to display Fast Pass results.
 */

public class FastPassFeedCell extends FeedCell {
    /**
     * The last item passed to bind. openMenuAction sends offer responses through it, so a bind
     * must have set it before any menu click arrives.
     */
    private FastPassFeedItem m_feedItem;
    private MyChartTextView m_newOfferHeader;
    private FeedActionButtonsControl m_newOfferButtons;
    private FeedVisitDetailsControl m_newOfferVisitDetails;
    private MyChartTextView m_currentHeader;
    private FeedActionButtonsControl m_currentButtons;
    private FeedVisitDetailsControl m_currentVisitDetails;
    private View m_loadingContainer;
    private View m_divider;

    /**
     * The height animation started by collapse. It is kept so that a later bind can cancel it
     * before the cell shows another item.
     */
    private ValueAnimator m_heightAnimator;

    public FastPassFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastPassFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each animation frame writes the animated value as the cell's fixed layout height. For a 240
     * px cell, collapse drives it from 240 down to 0. Reassigning the params makes the change take
     * effect, and the Integer cast holds because collapse builds the animator with ofInt.
     */
    private void updateHeight(ValueAnimator animator) {
        int value = (Integer) animator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        //noinspection SuspiciousNameCombination
        layoutParams.height = value;
        setLayoutParams(layoutParams);
    }

    /**
     * Decides whether the actions go in one button row or two. The cell is passed as the callback,
     * so clicks on either row come back to onActionSelected and openMenuAction.
     */
    private void bindOfferButtons(final FastPassFeedItem item) {
        // The condition holds only when the offer is ACTIVE and an existing appointment is
        // present. That is the case where the item's two actions are split between the new-offer
        // section and the current-appointment section.
        if (item.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE &&
                (item.getOfferStatus() != FastPassFeedItem.OfferStatus.ACTIVE || item.getExistingAppointment() != null)) {
            //At this point, we have two final actions - we need to bind them to validate and display them properly
            m_newOfferButtons.bindActions(new FeedActionButtonsControl.ActionButtons() {
                @Override
                public Action getPrimaryAction() {
                    return item.getPrimaryAction();
                }

                @Override
                public Action getSecondaryAction() {
                    return null;
                }

                @Override
                public Action getTertiaryAction() {
                    return null;
                }
            }, item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null,
                    getContainerViewHolder().getPerson(), this, item);
            // The current-appointment row gets only the item's secondary action. Its button is
            // then given a neutral tone, and the row, which the other branch hides, is shown
            // again.
            m_currentButtons.bindActions(new FeedActionButtonsControl.ActionButtons() {
                @Override
                public Action getPrimaryAction() {
                    return null;
                }

                @Override
                public Action getSecondaryAction() {
                    return item.getSecondaryAction();
                }

                @Override
                public Action getTertiaryAction() {
                    return null;
                }
            }, item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null,
                    getContainerViewHolder().getPerson(), this, item);
            m_currentButtons.getSecondaryButton().setTone(ButtonTone.NEUTRAL);
            m_currentButtons.setVisibility(View.VISIBLE);

        } else {
            //Otherwise, we only have one action.  Rather than validating which one it is, simply display the one potential button
            m_newOfferButtons.bindActions(item, item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null,
                    getContainerViewHolder().getPerson(), this, item);
            m_currentButtons.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        m_loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after a SOFT_POST response. The cell turns INVISIBLE at once, and its height runs from
     * the current value to 0 over 300 ms. onAnimationEnd then marks it GONE so it takes no layout
     * space. Storing the animator in m_heightAnimator gives bind a handle to cancel it.
     */
    private void collapse() {
        setVisibility(INVISIBLE);
        m_heightAnimator = ValueAnimator.ofInt(getHeight(), 0);
        m_heightAnimator.addUpdateListener((ValueAnimator animator) -> updateHeight(animator));
        m_heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        m_heightAnimator.setDuration(300);
        m_heightAnimator.start();
    }

    @Override
    public void bind(FeedCardType item) {
        super.bind(item);

        if (item instanceof FastPassFeedItem) {
            m_feedItem = (FastPassFeedItem) item;
            // Cancelling a collapse in progress also fires its onAnimationEnd, which sets GONE;
            // the visibility set below runs afterwards and so decides the final state. The height
            // is reset to WRAP_CONTENT because a finished or cancelled collapse leaves a fixed
            // height, possibly 0.
            if (m_heightAnimator != null && m_heightAnimator.isRunning()) {
                m_heightAnimator.cancel();
            }
            m_heightAnimator = null;
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(layoutParams);
            if (m_feedItem.isHidden()) {
                this.setVisibility(View.GONE);
            } else {
                this.setVisibility(View.VISIBLE);
            }

            // The new-offer header is always set. The current-appointment header is hidden when
            // its text is null or empty, so no header from an earlier item remains.
            m_newOfferHeader.setText(m_feedItem.getNewHeaderDisplayText());
            if (StringUtils.isNullOrEmpty(m_feedItem.getExistingHeaderDisplayText())) {
                m_currentHeader.setVisibility(View.GONE);
            } else {
                m_currentHeader.setVisibility(View.VISIBLE);
                m_currentHeader.setText(m_feedItem.getExistingHeaderDisplayText());
            }
            this.displayText.setTitleAndSubtext(m_feedItem.getHeaderDisplayText(), m_feedItem.getDetailsDisplayText());
            // The card style follows the outcome of the last posted response. SUCCESS uses the
            // success style. FAILURE stays neutral while the offer is still ACTIVE and becomes a
            // warning otherwise. Every other status is neutral.
            switch (m_feedItem.getPostResponseStatus()) {
                case SUCCESS:
                    this.displayText.setStyle(FeedDisplayTextControl.CardStyle.SUCCESS);
                    break;
                case FAILURE:
                    if (m_feedItem.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE) {
                        this.displayText.setStyle(FeedDisplayTextControl.CardStyle.NEUTRAL);
                        break;
                    } else {
                        this.displayText.setStyle(FeedDisplayTextControl.CardStyle.WARNING);
                        break;
                    }
                default:
                    this.displayText.setStyle(FeedDisplayTextControl.CardStyle.NEUTRAL);
                    break;
            }

            // The offered appointment's date and time use the positive-button branded color, and
            // the existing appointment below uses the tint color. shouldForceYear makes either
            // section show a date that includes the year.
            if (m_feedItem.getOfferedAppointment() != null) {
                m_newOfferVisitDetails.setVisibility(View.VISIBLE);
                m_newOfferVisitDetails.bindDetails(m_feedItem.getOfferedAppointment());
                int color = PEThemeProvider.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
                m_newOfferVisitDetails.setVerticalDateStackTextColor(color);
                m_newOfferVisitDetails.setTimeTextColor(color);
                if (m_feedItem.shouldForceYear()) {
                    m_newOfferVisitDetails.showDateWithYear(m_feedItem.getOfferedAppointment());
                }
            } else {
                m_newOfferVisitDetails.setVisibility(View.GONE);
            }

            if (m_feedItem.getExistingAppointment() != null) {
                m_currentVisitDetails.setVisibility(View.VISIBLE);
                m_currentVisitDetails.bindDetails(m_feedItem.getExistingAppointment());
                int color = PEThemeProvider.getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                m_currentVisitDetails.setVerticalDateStackTextColor(color);
                m_currentVisitDetails.setTimeTextColor(color);
                if (m_feedItem.shouldForceYear()) {
                    m_currentVisitDetails.showDateWithYear(m_feedItem.getExistingAppointment());
                }
            } else {
                m_currentVisitDetails.setVisibility(View.GONE);
            }

            // The divider appears only when both appointments are present; an offer with no
            // existing appointment, for example, hides it.
            m_divider.setVisibility((m_feedItem.getOfferedAppointment() == null || m_feedItem.getExistingAppointment() == null) ? View.GONE : View.VISIBLE);

            // With no item display text, the whole card is read as one description joined by
            // newlines: title, subtext, the new and existing accessible texts, then the
            // description the cell already held. Otherwise each visit-detail view becomes
            // focusable with its own description, so the two appointments are read separately.
            if (StringUtils.isNullOrEmpty(m_feedItem.getDisplayText())) {
                setContentDescription(
                        displayText.getDisplayStringTextView().getText() + "\n" +
                                displayText.getSubtextTextView().getText() + "\n" +
                                m_feedItem.getNewAccessibleText() + "\n" +
                                m_feedItem.getExistingAccessibleText() + "\n" +
                                getContentDescription()
                );
            } else {
                setContentDescription(getContentDescription());
                m_newOfferVisitDetails.setFocusable(true);
                m_newOfferVisitDetails.setContentDescription(m_feedItem.getNewAccessibleText());
                m_currentVisitDetails.setFocusable(true);
                m_currentVisitDetails.setContentDescription(m_feedItem.getExistingAccessibleText());
            }

            // After the buttons are bound, the spinner is restored from the item's in-flight flag.
            // A card bound again while a HARD_POST is pending therefore keeps showing it.
            bindOfferButtons(m_feedItem);


            if (m_feedItem.isPostRequestInFlight()) {
                showLoading();
            } else {
                hideLoading();
            }

        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void initViews() {
        super.initViews();
        // Both sections contain children with the same ids, so each lookup is scoped to its
        // container. This gets each section's own header, buttons and details rather than the
        // first match in the cell.
        LinearLayout newOfferContainer = findViewById(R.id.wp_new_offer_container);
        m_newOfferHeader = newOfferContainer.findViewById(R.id.wp_new_offer_header);
        m_newOfferButtons = newOfferContainer.findViewById(R.id.wp_feed_buttons_control);
        m_newOfferVisitDetails = newOfferContainer.findViewById(R.id.wp_hmp_visit_display);

        LinearLayout currentContainer = findViewById(R.id.wp_current_container);
        m_currentHeader = currentContainer.findViewById(R.id.wp_current_header);
        m_currentButtons = currentContainer.findViewById(R.id.wp_feed_buttons_control);
        m_currentVisitDetails = currentContainer.findViewById(R.id.wp_hmp_visit_display);

        m_loadingContainer = findViewById(R.id.wp_loading_container);
        m_divider = findViewById(R.id.wp_fast_pass_divider);
    }

    /**
     * The counterpart of showLoading; bind calls one or the other depending on whether the item
     * has a post request in flight.
     */
    public void hideLoading() {
        m_loadingContainer.setVisibility(View.GONE);
    }

    @Override
    public void openMenuAction(Context context, IPEPerson person, MenuFeature menuFeature) {
        //Checking for HARD_POST behavior here, trying to override the default.
        //Because this load occurs from a click on a menu item that is added below, and
        //this object is the callback when that menu item is clicked, we have to manually
        //extract the correct URI type from the menu item so we can see whether it was HARD_POST or not.
        if (menuFeature instanceof FeedActionButtonsControl.UriMenuItem) {
            FeedActionButtonsControl.UriMenuItem uriMenuItem = (FeedActionButtonsControl.UriMenuItem) menuFeature;
            // HARD_POST shows the spinner before sending the response, whose result goes to the
            // container's post-response listener. SOFT_POST sends the response and collapses the
            // card at once, without waiting for that result.
            switch (uriMenuItem.getUriType()) {
                case HARD_POST:
                    showLoading();
                    m_feedItem.respondToOffer(context, person, uriMenuItem.getLaunchUri(), getContainerViewHolder().getPostResponseListener());
                    break;
                case SOFT_POST:
                    m_feedItem.respondToOffer(context, person, uriMenuItem.getLaunchUri(), getContainerViewHolder().getPostResponseListener());
                    collapse();
                    break;
                case INVISIBLE_POST:
                    // INVISIBLE_POST and other URI types fall back to FeedCell's handling, as does
                    // a menu feature that is not a UriMenuItem.
                    super.openMenuAction(context, person, menuFeature);
                    break;
                default:
                    super.openMenuAction(context, person, menuFeature);
                    break;
            }
        } else {
            super.openMenuAction(context, person, menuFeature);
        }
    }
}
