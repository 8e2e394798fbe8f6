/*
 * A scrollable screen that shows a patient's COVID status. It has a header with photo, name and
 * date of birth, QR-code and share buttons, cards for vaccinations, test results and screenings, a
 * list of resource links, a banner for organizations, and an optional how-to video card. The
 * constructor inflates the layout and caches the child views. bindData then stores the status,
 * patient context, theme, listener and animation flag, and derives permission flags from the
 * patient's security points. After that, applyTheme and bindContent rebuild the visible content
 * from that state. The view also observes a LiveData of VideoResponse and listens to the banner.
 * Button clicks and banner taps read covidStatus and listener, so they depend on bindData having
 * run.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.H2GErrorBannerView;
import com.brivitra.patientengagement.core.ui.MyChartCardView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButtonSet;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidStatusFragment;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.CovidResourceLink;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardUnavailableBannerType;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusUtil;

import java.util.List;

public class CovidStatusView extends FrameLayout implements H2GErrorBannerView.IH2GErrorBannerListener, Observer<VideoResponse> {

    private View rootView;
    private ViewGroup scrollView;
    private LinearLayout contentList;
    private PersonImageView patientPhoto;
    private MyChartTextView patientName;
    private MyChartTextView patientDob;
    private LegacyCoreButtonSet buttonSet;
    private LegacyCoreButton qrCodesButton;
    private LegacyCoreButton shareButton;
    private LinearLayout animatedContent;
    private MyChartCardView vaccinationsCard;
    private MyChartCardView testResultsCard;
    private MyChartCardView screeningsCard;
    private LinearLayout screeningsList;
    private LinearLayout vaccinationsHolder;
    private LinearLayout testResultsHolder;
    private LinearLayout screeningsHolder;
    private CovidVaccinationsView vaccinationsView;
    private CovidTestResultsView testResultsView;
    private CovidStatusRow screeningsView;
    private FrameLayout screeningLink;
    private ImageView screeningLinkImage;
    private VideoCardView videoCard;
    private MyChartTextView resourcesHeader;
    private RecyclerView resourcesList;

    private H2GErrorBannerView h2gBanner;

    /**
     * These flags are set only in bindData when a patient is present. Without a patient they stay
     * false, which hides the vaccination, test-result and screening cards.
     */
    private boolean showTestResults;
    private boolean hasGeneralQuestionnaire;
    private boolean hasImmunizations;

    /**
     * This is null until bindData runs. bindContent, onBannerTapped and the adapter all read it or
     * read state derived from it.
     */
    private CovidStatus covidStatus;

    private PatientContext patientContext;
    private IPETheme theme;
    private InfectionControlListener listener;
    /**
     * This flag is passed on to the vaccinations view when it is built.
     */
    private boolean animated = false;

    /**
     * This list is shared with resourcesAdapter, which reads its size and items. bindContent
     * assigns it before it notifies the adapter.
     */
    private List<CovidResourceLink> resourceLinks;

    public CovidStatusView(Context context) {
        super(context);
        bindViews(context);
    }

    /**
     * Runs from onBannerDismissed after a delay, so screen readers move focus back to the patient
     * name.
     */
    private void sendNameAccessibilityEvent() {
        patientName.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private void bindViews(Context context) {
        rootView = View.inflate(context, getLayoutId(), this);
        scrollView = rootView.findViewById(R.id.wp_covid_status_content_root);
        contentList = rootView.findViewById(R.id.wp_covid_status_content_list);
        patientPhoto = rootView.findViewById(R.id.wp_covid_status_card_patient_photo);
        patientName = rootView.findViewById(R.id.wp_covid_status_card_patient_name);
        patientDob = rootView.findViewById(R.id.wp_covid_status_card_patient_dob);
        buttonSet = rootView.findViewById(R.id.wp_covid_status_main_button_holder);
        qrCodesButton = rootView.findViewById(R.id.wp_covid_status_qr_codes_button);
        shareButton = rootView.findViewById(R.id.wp_covid_status_share_button);
        animatedContent = rootView.findViewById(R.id.wp_covid_status_animated_content);
        vaccinationsCard = rootView.findViewById(R.id.wp_covid_vaccinations_card);
        testResultsCard = rootView.findViewById(R.id.wp_covid_test_results_card);
        screeningsCard = rootView.findViewById(R.id.wp_covid_screenings_card);
        screeningsList = rootView.findViewById(R.id.wp_covid_screenings_list);
        vaccinationsHolder = rootView.findViewById(R.id.wp_covid_status_vaccinations_holder);
        testResultsHolder = rootView.findViewById(R.id.wp_covid_status_test_results_holder);
        screeningsHolder = rootView.findViewById(R.id.wp_covid_status_screenings_holder);
        screeningLink = rootView.findViewById(R.id.wp_covid_status_screening_link);
        screeningLinkImage = rootView.findViewById(R.id.wp_covid_status_screening_link_image);
        videoCard = rootView.findViewById(R.id.wp_video_card_container);
        // The video card gets a component host only when the context implements IComponentHost.
        if (getContext() instanceof IComponentHost) {
            videoCard.setComponentHost((IComponentHost) getContext());
        }
        resourcesHeader = rootView.findViewById(R.id.wp_covid_status_resources_list_header);
        resourcesList = rootView.findViewById(R.id.wp_covid_status_resources_list);
        // resourcesAdapter is a field initializer. Field initializers run right after super() and
        // before the rest of the constructor, so the adapter is already non-null here.
        resourcesList.setAdapter(resourcesAdapter);
        resourcesList.setLayoutManager(new LinearLayoutManager(getContext()));
        h2gBanner = rootView.findViewById(R.id.wp_covid_status_h2g_banner);
        h2gBanner.setListener(this);
    }

    private int getLayoutId() {
        return R.layout.covid_status_details;
    }

    /**
     * The theme passed to bindData takes precedence; the current theme is used only as a fallback.
     * If both are null, the colors from the layout stay as they are.
     */
    private void applyTheme() {
        if (theme == null) {
            theme = ContextProvider.getCurrentTheme();
        }
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            int linkColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR);
            screeningLinkImage.setColorFilter(linkColor);
        }
    }

    /**
     * This rebuilds everything from covidStatus and the permission flags, so covidStatus must be
     * set first. Each card is shown only when the permission and the matching data are both
     * present.
     */
    private void bindContent() {
        patientName.setText(covidStatus.getPatientDisplayName());
        if (covidStatus.getPatientDob() != null) {
            String dob = DateUtil.formatDate(covidStatus.getPatientDob(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
            patientDob.setText(getResources().getString(R.string.wp_infection_control_dateofbirth_label, dob));
            patientDob.setContentDescription(getResources().getString(R.string.wp_infection_control_dateofbirth_accessibility_label, dob));
        } else {
            patientDob.setVisibility(GONE);
        }
        bindQrCodesButton();
        bindShareButton();
        // This must follow the two bind calls above, because it reads the visibility they just
        // set. The whole button set is hidden only when both buttons are hidden.
        if (qrCodesButton.getVisibility() == GONE && shareButton.getVisibility() == GONE) {
            buttonSet.setVisibility(GONE);
        }

        // The holders are cleared first, so calling bindData again replaces the card contents
        // instead of adding duplicate rows.
        vaccinationsHolder.removeAllViews();
        testResultsHolder.removeAllViews();
        screeningsHolder.removeAllViews();

        boolean showVaccinationContent = hasImmunizations && covidStatus.hasVaccineStatus();
        // Test results depend only on the permission computed in bindData, not on any data inside
        // the status.
        boolean showTestResultContent = showTestResults;
        boolean showScreeningsContent = hasGeneralQuestionnaire && covidStatus.hasScreeningLink();

        if (showVaccinationContent) {
            vaccinationsCard.setVisibility(VISIBLE);
            addVaccinationsView(covidStatus);
        } else {
            vaccinationsCard.setVisibility(GONE);
        }

        if (showTestResultContent) {
            testResultsCard.setVisibility(VISIBLE);
            addTestResultsView(covidStatus);
        } else {
            testResultsCard.setVisibility(GONE);
        }


        if (showScreeningsContent) {
            screeningsCard.setVisibility(VISIBLE);
            addScreeningsView(covidStatus);
            bindScreeningLink();
        } else {
            screeningsCard.setVisibility(GONE);
        }

        resourceLinks = covidStatus.getResourceLinks();
        // getResourceLinks must not return null, because isEmpty is called on it directly. When
        // there are no links, the header and the list are both hidden.
        if (resourceLinks.isEmpty()) {
            resourcesHeader.setVisibility(GONE);
            resourcesList.setVisibility(GONE);
        } else {
            resourcesHeader.setVisibility(VISIBLE);
            resourcesList.setVisibility(VISIBLE);
            resourcesAdapter.notifyDataSetChanged();
        }
        // Example: with two organizations in the list, the plural string is picked for quantity 2
        // and formatted with the first organization's name. A null or empty list hides the banner.
        List<PEOrganizationInfo> orgs = covidStatus.getLocallyStoredVaccines();
        if (orgs != null && orgs.size() > 0) {
            h2gBanner.setBannerText(getResources().getQuantityString(R.plurals.wp_infection_control_covid_status_h2g_error, orgs.size(), orgs.get(0).getOrganizationName()));
            h2gBanner.setVisibility(VISIBLE);
        } else {
            h2gBanner.setVisibility(GONE);
        }
    }

    private void addScreeningsView(CovidStatus covidStatus) {
        screeningsView = new CovidStatusRow(getContext(), patientContext, listener);
        screeningsView.bindStatus(covidStatus, theme);
        screeningsHolder.addView(screeningsView);

    }

    private void addTestResultsView(CovidStatus covidStatus) {
        testResultsView = new CovidTestResultsView(getContext(), patientContext, listener);
        testResultsView.bindStatus(covidStatus, theme);
        testResultsHolder.addView(testResultsView);
    }

    private void addVaccinationsView(CovidStatus covidStatus) {
        vaccinationsView = new CovidVaccinationsView(getContext(), patientContext, listener);
        vaccinationsView.bindStatus(covidStatus, theme, animated);
        vaccinationsHolder.addView(vaccinationsView);

        // Inside the vaccinations view, the health-card banner is hidden when the status names a
        // banner type other than NoBanner and health cards can be shown. this.covidStatus and the
        // parameter are the same object when this is called from bindContent.
        if (this.covidStatus.getVaccinationHealthCardBannerType() != null &&
                this.covidStatus.getVaccinationHealthCardBannerType() != HealthCardUnavailableBannerType.NoBanner &&
                CovidStatusUtil.canShowHealthCards(covidStatus, patientContext)) {
            vaccinationsView.setHealthCardBannerVisible(false);
        }
    }

    private void bindScreeningLink() {
        // Without a listener, no click handler is attached, so tapping the screening link does
        // nothing.
        if (listener == null) {
            return;
        }
        screeningLink.setOnClickListener(this::onScreeningLinkClick);
    }

    private void bindQrCodesButton() {
        if (CovidStatusUtil.canShowHealthCards(covidStatus, patientContext)) {
            qrCodesButton.setVisibility(VISIBLE);
        } else {
            qrCodesButton.setVisibility(GONE);
        }
        // The click handler is attached even when the button is hidden, so it is ready if the
        // button is shown later.
        qrCodesButton.setOnClickListener(this::onQrCodesClick);
    }

    private void bindShareButton() {
        // Sharing is offered when the status can be shared or when health cards can be shown, so
        // the share button can appear even when the QR button is hidden.
        if (CovidStatusUtil.canShareStatus(covidStatus, patientContext) || CovidStatusUtil.canShowHealthCards(covidStatus, patientContext))  {
            shareButton.setVisibility(VISIBLE);
        } else {
            shareButton.setVisibility(GONE);
        }
        shareButton.setOnClickListener(this::onShareClick);
    }

    /**
     * Each click handler simply forwards to one listener method. Unlike bindScreeningLink, the QR
     * and share bindings do not check for a null listener.
     */
    private void onScreeningLinkClick(View view) {
        listener.onNavigateBack();
    }

    private void onQrCodesClick(View view) {
        listener.onRefresh();
    }

    private void onShareClick(View view) {
        listener.onDismiss();
    }

    /**
     * The adapter reads resourceLinks and resources from the enclosing view. Its contents change
     * only when bindContent calls notifyDataSetChanged.
     */
    private RecyclerView.Adapter resourcesAdapter = new RecyclerView.Adapter<CovidResourceLinkViewHolder>() {
        @Override
        public int getItemCount() {
            return resourceLinks.size();
        }

        @Override
        public CovidResourceLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout linkRow = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.covid_resource_link, parent, false);
            return new CovidResourceLinkViewHolder(linkRow);
        }

        @Override
        public void onBindViewHolder(CovidResourceLinkViewHolder holder, int position) {
            CovidResourceLink covidResourceLink = resourceLinks.get(position);
            holder.text.setText(covidResourceLink.getTitle());
            // Mirror the external-link icon for right-to-left locales
            if (LocaleUtil.isRightToLeft(getContext())) {
                holder.icon.setScaleX(-1);
            }
            // The accessibility label joins the external-link notice and the generic link
            // description into one string.
            String contentDescription = getResources().getString(R.string.wp_infection_control_covid_link_external_ax_notice)
                    + getResources().getString(R.string.wp_core_link_content_description);
            holder.icon.setContentDescription(contentDescription);
            // Every link icon gets the same fixed grey tint, whatever the theme.
            holder.icon.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.wp_Grey69, null));
            holder.getRoot().setOnClickListener((v) -> this.openLink(covidResourceLink, v));

        }

        // startActivity throws, for example, when no installed app can handle the URL. Any
        // exception is caught here and shown as a long toast instead of ending the app.
        private void openLink(CovidResourceLink covidResourceLink, View v) {
            Context context = getContext();
            Intent intent = IntentUtil.createViewIntent(covidResourceLink.getUrl());
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                ToastUtil.makeText(context, getResources().getString(R.string.wp_infection_control_covid_link_failed), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * This is a static class, so it holds no reference to the view. Its private text and icon
     * fields are still reachable from the adapter, because nested classes share access within the
     * top-level class.
     */
    public static class CovidResourceLinkViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout root;

        public LinearLayout getRoot() {
            return root;
        }

        private MyChartTextView text;
        private ImageView icon;

        public CovidResourceLinkViewHolder(LinearLayout itemView) {
            super(itemView);
            this.root = itemView;
            this.text = itemView.findViewById(R.id.wp_covid_resource_link_textview);
            this.icon = itemView.findViewById(R.id.wp_covid_resource_link_icon);
        }
    }

    @Override
    public void onBannerDismissed() {
        h2gBanner.setVisibility(GONE);
        // Move accessibility focus back to the patient name once the banner is gone
        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            // The 500 ms delay is posted on this view and runs only when accessibility services
            // are enabled.
            postDelayed(this::sendNameAccessibilityEvent, 500);
        }
    }

    @Override
    public void onBannerTapped() {
        // The title's plural form and the popup's organizations both come from the locally stored
        // vaccines list. The dialog is shown only when the context is an AppCompatActivity;
        // otherwise the tap does nothing.
        String orgNamePopupTitle = getResources().getQuantityString(R.plurals.wp_infection_control_covid_status_h2g_error_title, covidStatus.getLocallyStoredVaccines().size());
        IH2GOrgPopupComponentAPI h2GOrgPopupComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IH2GOrgPopupComponentAPI.class);
        DialogFragment popup = h2GOrgPopupComponentAPI.createDataSourceFragment(covidStatus.getLocallyStoredVaccines(), orgNamePopupTitle, false);
        FragmentManager fm = null;
        if (getContext() instanceof AppCompatActivity) {
            fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        }
        if (fm != null) {
            popup.show(fm, "h2g_error");
        }
    }

    public ViewGroup getScrollView() {
        return scrollView;
    }

    /**
     * If bindResponse returns false, the card is hidden. If it returns true, the health-card and
     * organization checks decide whether it is visible.
     */
    public void updateVideoCard(VideoResponse response) {
        if (videoCard.bindResponse(response)) {
            updateVideoCardVisibility();
        } else {
            videoCard.setVisibility(GONE);
        }
    }

    private void updateVideoCardVisibility() {
        // When the patient context or status has not been bound yet, the card's visibility is left
        // as it is.
        if (patientContext != null && covidStatus != null) {
            if (CovidStatusUtil.canShowHealthCards(covidStatus, patientContext) && patientContext.getOrganization() != null) {
                videoCard.setVisibility(VISIBLE);
            } else {
                videoCard.setVisibility(GONE);
            }
        }
    }

    /**
     * The order of steps matters here. State is stored first, then the permission flags are
     * computed, then the theme is applied, and only then is the content built. This order lets the
     * child views receive the resolved theme and the correct flags.
     */
    public void bindData(CovidStatus covidStatus, PatientContext patientContext, IPETheme theme, InfectionControlListener listener, boolean shouldAnimate, final CovidStatusFragment fragment) {
        this.covidStatus = covidStatus;
        this.patientContext = patientContext;
        this.theme = theme;
        this.listener = listener;
        this.animated = shouldAnimate;

        // One transition object is shared by both containers. With CHANGING enabled, size changes
        // that do not add or remove children are also animated.
        LayoutTransition animator = new LayoutTransition();
        animator.enableTransitionType(LayoutTransition.CHANGING);
        animatedContent.setLayoutTransition(animator);
        screeningsList.setLayoutTransition(animator);

        if (this.patientContext != null && this.patientContext.getPatient() != null) {
            patientPhoto.setPerson(this.patientContext.getPatient(), 64);
            patientName.setTextColor(this.patientContext.getPatient().getTextColor(getContext()));
            showTestResults = CovidStatusUtil.canViewTestResults(this.patientContext);
            hasGeneralQuestionnaire = this.patientContext.getPatient().hasSecurityPoint("GENERALQUESTIONNAIRE");
            hasImmunizations = this.patientContext.getPatient().hasSecurityPoint("IMMUNIZATIONS");

            // The video is requested only when a fragment was given and the organization offers
            // the how-to video feature. Here the context must be a FragmentActivity, and the
            // organization must be non-null.
            if (fragment != null && this.patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_CREDENTIALS_HOW_TO_VIDEO)) {

                // The ViewModel is scoped to the activity. The observation is tied to the
                // fragment's view lifecycle, so updates stop once that view is destroyed.
                VideoResponseViewModel viewModel = new ViewModelProvider((FragmentActivity) getContext()).get(VideoResponseViewModel.class);
                viewModel.getVideoResponse(this.patientContext, "COVIDCredentialsHowToMobile").observe(fragment.getViewLifecycleOwner(), this);
            }
        }
        // applyTheme can fill in a fallback theme, and bindContent passes the theme field to the
        // child views, so applyTheme must run first.
        applyTheme();
        bindContent();
    }

    @Override
    public void onChanged(VideoResponse response) {
        updateVideoCard(response);
    }

}
