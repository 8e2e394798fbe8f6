/*
 * Base page of the onboarding flow; subclasses override the title, body, image, action title and
 * button choices. onCreateView inflates the shared page layout and finds the parent
 * OnboardingHostFragment. It uses that host's OnboardingView as the page listener if none was set,
 * runs setupPage, then configures the navigation bar. The page receives the bar's clicks: back and
 * next go to the page listener, and next on the last page reports completion. Video opens an
 * embedded player dialog through the component host. When a video key is present, an
 * activity-scoped VideoResponseViewModel is observed, and a non-empty URL reveals the video
 * button.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Abstract even though it declares no abstract methods, so every page must be a subclass; the
 * annotation silences the matching PMD rule.
 */
@SuppressWarnings("PMD.AbstractClassWithoutAbstractMethod")
public abstract class OnboardingPageFragment extends Fragment implements IOnboardingNavigationListener, Observer<VideoResponse> {
    protected OnboardingTextContentView textContent;
    protected FrameLayout upperView;
    protected ImageView circleView;
    protected ImageView imageView;
    protected OnboardingNavigationControlView navigationControl;

    protected UserContext userContext;
    /**
     * Defaults apply until readArguments overwrites them.
     */
    protected boolean canGoBack = true;
    protected boolean isLast = false;
    /**
     * Read from arguments under Onboarding_VideoKey, which createArguments does not set. In that
     * case getString yields null, and onCreateView checks it with StringUtils.isNullOrEmpty before
     * use.
     */
    protected String videoKey = "";

    /**
     * May be set from outside before onCreateView; otherwise onCreateView falls back to the host's
     * OnboardingView.
     */
    protected IOnboardingPageFragmentListener pageListener;

    /**
     * Makes header focus move at most once per fragment instance.
     */
    private boolean headerPending = true;
    /**
     * Filled only by onChanged; while it is empty, video clicks do nothing.
     */
    private String videoUrl = "";
    /**
     * Set only when the parent fragment is an OnboardingHostFragment, and needed by
     * showHeaderIfNeeded.
     */
    protected OnboardingHostFragment hostFragment;
    /**
     * Only setComponentHost sets this; while it is null, onVideoClicked does nothing.
     */
    protected IComponentHost componentHost;

    /**
     * The keys must match those read in readArguments.
     */
    protected static Bundle createArguments(UserContext userContext, boolean canGoBack, boolean isLast) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("Onboarding_UserContext", userContext);
        arguments.putBoolean("Onboarding_CanGoBack", canGoBack);
        arguments.putBoolean("Onboarding_IsLast", isLast);

        return arguments;
    }

    /**
     * Uses the organization's theme, unlike the header, which uses PEThemeProvider. Without a
     * theme the layout colours stay, and the circle keeps its layout alpha instead of 0.10.
     */
    protected void applyTheme(View rootView) {
        if(userContext != null && userContext.getOrganization() != null) {
            IPETheme theme = userContext.getOrganization().getTheme();

            if (theme != null) {
                rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
                upperView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));

                circleView.setAlpha(0.10f);
            }
        }
    }


    /**
     * An empty title keeps the action button hidden.
     */
    protected String getActionTitle() {
        return "";
    }

    /**
     * Used as the next button title on the last page.
     */
    protected String getCompleteButtonTitle() {
        return getResources().getString(R.string.wp_core_onboarding_complete);
    }

    /**
     * The default null leaves the image view empty.
     */
    protected Drawable getImageDrawable() {
        return null;
    }

    /**
     * Default primary button, raised to PRIMARY after bind in onCreateView.
     */
    protected OnboardingNavigationControlView.OnboardingNavButtonType getPrimaryButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.NEXT;
    }

    protected void addExtraViews(LayoutInflater inflater){
        // This method can be overridden to allow the addition of extra views in case the view design added more elements like legal text views.
    }

    protected String getBody() {
        return "";
    }

    protected String getNextButtonTitle() {
        return getResources().getString(R.string.wp_core_onboarding_next);
    }

    protected String getTitle() {
        return "";
    }

    /**
     * With null arguments the field defaults stay: canGoBack true, isLast false, videoKey empty.
     * With arguments present but a boolean key missing, getBoolean returns false.
     */
    public void readArguments() {
        Bundle arguments = getArguments();

        if (arguments != null) {
            userContext = arguments.getParcelable("Onboarding_UserContext");
            canGoBack = arguments.getBoolean("Onboarding_CanGoBack");
            isLast = arguments.getBoolean("Onboarding_IsLast");
            videoKey = arguments.getString("Onboarding_VideoKey");
        }
    }

    /**
     * Empty by default; subclasses override it to react to the action button.
     */
    @Override
    public void onActionClicked() {

    }

    @Override
    public void onBackClicked() {
        // Back clicks before a page listener is set are ignored.
        if (pageListener != null) {
            pageListener.goToPreviousPage();
        }
    }

    public void setComponentHost(IComponentHost host) {
        componentHost = host;
    }

    protected void applyImage() {
        imageView.setImageDrawable(getImageDrawable());
    }

    public void setPageListener(IOnboardingPageFragmentListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Does nothing unless the host, its view and the header all exist; in that case headerPending
     * stays true so a later call can still act. If skip is hidden, focus goes to the text content
     * instead of the header.
     */
    public void showHeaderIfNeeded() {
        if(!headerPending || hostFragment ==null || hostFragment.getOnboardingView() == null || hostFragment.getOnboardingView().getHeaderView()==null)return;

        if(hostFragment.getOnboardingView().getHeaderView().isSkipHidden()){
            if(textContent!=null)
                textContent.moveAccessibilityFocus();
        }else{
            hostFragment.getOnboardingView().getHeaderView().moveAccessibilityFocus();
        }
        headerPending = false;
    }

    /**
     * readArguments must come first, because theming and the view setup read userContext from it.
     * showHeaderIfNeeded relies on hostFragment, which onCreateView sets before calling this.
     */
    public void setupPage(View rootView) {
        readArguments();
        setViewStrings();
        applyTheme(rootView);
        applyImage();
        showHeaderIfNeeded();
    }


    @Override
    public void onNextClicked() {
        if (pageListener != null) {
            // On a page that is not last, next simply advances through the page listener.
            if (isLast) {
                // Finishing from the last page reports false, as a skip does.
                pageListener.notifyOnboardingComplete(false);
            } else {
                pageListener.next();
            }
        }
    }


    @Override
    public void onVideoClicked() {
        // Both a loaded URL and a component host are required; otherwise the click is ignored.
        if (!StringUtils.isNullOrEmpty(videoUrl) && componentHost != null) {
            //Open embedded video layover when clicked for OnBoarding
            DialogFragment f = EmbeddedVideoFragment.newInstance(videoUrl);
            f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            componentHost.navigateTo(f, NavigationType.ALERT);

            // The logged and marked video key is fixed and does not depend on videoKey.
            VideoResponseViewModel.logVideoOpened("OnboardingVideoWelcomeMobile");
            VideoResponseViewModel.markVideoViewed("OnboardingVideoWelcomeMobile");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_core_onboarding_page, container, false);

        upperView = rootView.findViewById(R.id.wp_upper_view);
        circleView = rootView.findViewById(R.id.wp_circle_view);
        imageView = rootView.findViewById(R.id.wp_image_view);
        textContent = rootView.findViewById(R.id.wp_onboarding_text_content);
        navigationControl = rootView.findViewById(R.id.wp_onboarding_navigation_control);

        // Runs after the base views are found and before setup; it receives only the inflater, so
        // subclasses attach views themselves.
        addExtraViews(inflater);

        // Only a host parent supplies the fallback page listener, and only if none was set.
        if (getParentFragment() instanceof OnboardingHostFragment) {
            hostFragment = (OnboardingHostFragment) getParentFragment();

            if (pageListener == null) {
                setPageListener(hostFragment.getOnboardingView());
            }
        }

        setupPage(rootView);
        // bind runs after setupPage so userContext is loaded. It also runs before setPrimaryButton
        // and setNextTitle, because bind resets styles and titles.
        navigationControl.bind(userContext, this);
        navigationControl.setPrimaryButton(getPrimaryButtonType());

        // The last page's next button gets the complete title; its click finishes the flow.
        if (isLast) {
            navigationControl.setNextTitle(getCompleteButtonTitle());
        } else {
            navigationControl.setNextTitle(getNextButtonTitle());
        }

        if (!canGoBack) {
            navigationControl.hideBackButton();
        }

        // getActionTitle is called twice, so an override should return the same value each time.
        if (!StringUtils.isNullOrEmpty(getActionTitle())) {
            navigationControl.setActionTitle(getActionTitle());
            navigationControl.showActionButton();
        }

        if (!StringUtils.isNullOrEmpty(videoKey)) {
            //Load Videos
            VideoResponseViewModel video = new ViewModelProvider(getActivity()).get(VideoResponseViewModel.class);

            // The ViewModel is scoped to the activity, so pages share it. The observation is bound
            // to this page's view lifecycle and ends when the view is destroyed.
            video.getVideoResponse(userContext, videoKey).observe(getViewLifecycleOwner(), this);
        }

        return rootView;
    }

    /**
     * Title and body come from the overridable getters, which are empty by default.
     */
    protected void setViewStrings() {
        textContent.setContent(getTitle(), getBody());
    }

    //Triggered when the video response changes
    @Override
    public void onChanged(VideoResponse response) { //this will get the response
        // A null response or an empty URL leaves the previous videoUrl and the button state
        // unchanged.
        if (response != null) {
            String url = response.getVideoUrl();
            if (!StringUtils.isNullOrEmpty(url)) {
                videoUrl = url;
                //Showing the video button when the url is not null
                navigationControl.showPlayButton();
            }
        }
    }
}
