/*
 * Shows a paged sequence of fragments with a header and a row of dot indicators, and tells
 * registered listeners when onboarding ends. setAdapterFragmentList must be called first, then
 * initialize or initializeWithFragmentManager, which stores the user context and first listener
 * and runs initViews to find the child views, apply the theme, fill a new adapter from the list
 * and build the dots. In a right-to-left locale the list is reversed in place, so currentPage is
 * an index in that reversed order: next and goToPreviousPage step it the opposite way, and dot
 * positions are mirrored as count-1-index. onPageSelected keeps currentPage and the dots in step
 * with the pager, and the header is bound with this view as its listener.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A view that displays the onboarding UI.
 */
public class OnboardingView extends RelativeLayout implements ViewPager.OnPageChangeListener, IOnboardingHeaderListener, IOnboardingPageFragmentListener {
    /**
     * Index into the adapter, not the logical page number; in a right-to-left layout with three
     * pages the first logical page is index 2.
     */
    private int currentPage = 0;
    private ViewPager viewPager;
    private ViewGroup dotContainer;
    /**
     * Replaced by every setUpAdapter call, including on configuration changes.
     */
    protected OnboardingAdapter adapter;
    /**
     * Set only through initializeWithFragmentManager; when null, setUpAdapter falls back to the
     * hosting activity's support manager.
     */
    protected FragmentManager fragmentManager;

    private OnboardingHeaderView headerView;
    /**
     * Stays null unless the constructor's context implements IComponentHost.
     */
    protected IComponentHost componentHost;
    protected UserContext userContext;
    /**
     * Holds the caller's own list object, so the in-place reverse in populateAdapter also reorders
     * the list the caller passed in.
     */
    private List adapterFragmentList;

    /**
     * Created only in initialize, so addOnboardingListener and notifyOnboardingComplete need
     * initialize to have run first.
     */
    private List listeners;

    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setComponentHost(context);
    }

    public OnboardingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setComponentHost(context);
    }

    private void populateAdapter(boolean shouldReverse){
        // Both conditions are needed: onConfigurationChanged passes false because the list was
        // already reversed during initViews, and reversing again would flip it back. Example: [A,
        // B, C] becomes [C, B, A], leaving A at index 2.
        if (LocaleUtil.isRightToLeft(getContext()) && shouldReverse) Collections.reverse(adapterFragmentList);
        for (Object fragmentToAdd : adapterFragmentList) {
            adapter.addFragment((Fragment)fragmentToAdd);
        }
    }

    private void applyThemeBackground() {
        // Each link of the chain is checked, so a missing organization or theme keeps the layout's
        // own background.
        if(userContext != null && userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null) {
            IPETheme theme = userContext.getOrganization().getTheme();
            setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
        }
    }

    private void updateDotIndicators(){
        // The announcement uses currentPage plus one and the adapter count, so index 2 of four
        // pages is read as page 3 of 4.
        dotContainer.setContentDescription(getResources().getString(R.string.wp_core_accessibility_onboarding_page_control, Integer.toString(currentPage + 1), Integer.toString(adapter.getCount())));
        // Dots are tinted only when a theme is present; otherwise they keep their full or empty
        // images untinted.
        if(userContext != null && userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                ImageView imageView = (ImageView) dotContainer.getChildAt(i);
                if (LocaleUtil.isRightToLeft(getContext())) {
                    // Mirrored position: with four pages and currentPage 3, dot 0 is the dark one.
                    if (i == adapter.getCount() - 1 - currentPage) imageView.setColorFilter(Color.DKGRAY);
                    else imageView.setColorFilter(Color.GRAY);
                } else {
                    if (i == currentPage) imageView.setColorFilter(Color.DKGRAY);
                    else imageView.setColorFilter(Color.GRAY);
                }
            }
        }
    }

    private void initViews(){
        headerView = findViewById(R.id.wp_onboarding_header);
        viewPager = findViewById(R.id.wp_onboarding_pager);
        dotContainer = findViewById(R.id.wp_dot_container);

        // Order matters: setUpAdapter needs viewPager already looked up, and buildDotIndicators
        // needs both the adapter and the final currentPage.
        applyThemeBackground();
        setUpAdapter(true);
        // In a right-to-left layout the pages are reversed, so the first logical page is the last index.
        // The pager starts there and currentPage mirrors it.
        if (LocaleUtil.isRightToLeft(getContext())) {
            viewPager.setCurrentItem(adapter.getCount() - 1);
            currentPage = adapter.getCount() - 1;
        }

        buildDotIndicators();

        // Registered after the starting page is set, so that initial jump does not pass through
        // onPageSelected.
        viewPager.addOnPageChangeListener(this);
        headerView.setVisibility(VISIBLE);
        if(userContext != null) {
            headerView.bind(userContext, this);
        }
    }

    private void buildDotIndicators() {
        //If there's only one fragment, we don't need any dots
        if(adapter.getCount() == 1) return;

        dotContainer.removeAllViews();
        dotContainer.setVisibility(VISIBLE);
        // Density is cut to a whole number before doubling, so 1.5 gives 2 pixels and 2.75 gives
        // 4.
        int padding = ((int)getResources().getDisplayMetrics().density) * 2;

        //Add a dot for each fragment
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView imageView = new ImageView(getContext());
            if(LocaleUtil.isRightToLeft(getContext())){
                // The starting images mark the current dot full and the rest empty, using the same
                // mirrored index as updateDotIndicators.
                if (i==adapter.getCount()-1-currentPage)
                    imageView.setImageResource(R.drawable.wp_dot_indicator_full);
                else
                    imageView.setImageResource(R.drawable.wp_dot_indicator_empty);
            }
            else {
                if (i==currentPage)
                    imageView.setImageResource(R.drawable.wp_dot_indicator_full);
                else
                    imageView.setImageResource(R.drawable.wp_dot_indicator_empty);
            }
            imageView.setPadding(padding, padding, padding, padding);
            dotContainer.addView(imageView);
        }
        // Tints the new dots and sets the page announcement; not reached when there is a single
        // page.
        updateDotIndicators();
    }

    private void setComponentHost(Context context) {
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    private void setUpAdapter(boolean shouldReverse) {
        // Without a manager from initializeWithFragmentManager the context must be an
        // AppCompatActivity, or this cast throws ClassCastException.
        FragmentManager manager = fragmentManager == null ? ((AppCompatActivity) getContext()).getSupportFragmentManager() : fragmentManager;
        adapter = new OnboardingAdapter(manager);
        populateAdapter(shouldReverse);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onSkipClicked() {
        notifyOnboardingComplete(false);
    }

    @Override
    public void onPageSelected(int position) {
        //Only update when the selected page actually changed
        if(position != currentPage) {
            // The old dot is found from currentPage before it changes; getCurrentPosition also
            // clamps it if the page count shrank.
            int updatedPosition = getCurrentPosition();
            if(LocaleUtil.isRightToLeft(getContext())) updatedPosition = adapter.getCount()-1-updatedPosition;

            // Mirrored in right-to-left: with three pages, moving from index 2 to 1 empties dot 0
            // and then fills dot 1.
            ImageView currentImageView = (ImageView) dotContainer.getChildAt(updatedPosition);
            // Null checks cover layouts where no dots were built, such as a single page.
            if(currentImageView != null) currentImageView.setImageResource(R.drawable.wp_dot_indicator_empty);
            currentPage = position;

            updatedPosition = getCurrentPosition();
            if(LocaleUtil.isRightToLeft(getContext())) updatedPosition = adapter.getCount()-1-updatedPosition;

            ImageView nextImageView = (ImageView) dotContainer.getChildAt(updatedPosition);
            if(nextImageView != null) nextImageView.setImageResource(R.drawable.wp_dot_indicator_full);
            updateDotIndicators();
            headerView.moveAccessibilityFocus();
        }
    }

    public int getCurrentPosition(){
        // Clamps a stale index and writes it back: currentPage 4 with three pages becomes 2; with
        // no pages it becomes -1.
        if(currentPage >= adapter.getCount()){
            currentPage = adapter.getCount()-1;
        }
        return currentPage;
    }

    @Override
    public void goToPreviousPage(){
        // Going back from the first logical page (the last index in a right-to-left layout) ends onboarding
        // as not completed instead of moving.
        if(LocaleUtil.isRightToLeft(getContext())) {
            if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                notifyOnboardingComplete(false);
                return;
            }
        }
        else {
            if (viewPager.getCurrentItem() == 0) {
                notifyOnboardingComplete(false);
                return;
            }
        }
        // Steps from currentPage rather than the pager's item; onPageSelected keeps the two equal
        // after each selection.
        if(LocaleUtil.isRightToLeft(getContext())) {
            viewPager.setCurrentItem(currentPage+1);
        }
        else {
            viewPager.setCurrentItem(currentPage-1);
        }
    }

    @Override
    public void notifyOnboardingComplete(boolean onboardingActionCompleted) {
        // Listeners run in the order they were added; skipping and going back from the first page
        // both report false.
        if(!listeners.isEmpty()) {
            for(Object listener : listeners) {
                ((IOnboardingListener)listener).onOnboardingComplete(onboardingActionCompleted);
            }
        }
    }

    public OnboardingHeaderView getHeaderView() {
        return headerView;
    }

    public void addOnboardingListener(IOnboardingListener listener) {
        listeners.add(listener);
    }

    /**
     * Goes to the previous page if the user is not on the first page
     * @return True if the user was on page > 0 and onboarding was advanced to the previous page
     *         False if the user was on the first page
     */

    public boolean goBackIfPossible(){
        // viewPager is assigned only in initViews, so before initialize this reports false.
        if(viewPager == null) return false;

        // Same first-page test as goToPreviousPage, so the call below only requests a page change
        // and never ends onboarding.
        if(LocaleUtil.isRightToLeft(getContext())) {
            if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
                return false;
            }
        }
        else {
            if (viewPager.getCurrentItem() == 0) {
                return false;
            }
        }
        goToPreviousPage();
        return true;
    }

    public void initialize(UserContext userContext, IOnboardingListener listener) {
        this.userContext = userContext;
        // Each call starts a new list, dropping any listeners added before.
        listeners = new ArrayList();
        listeners.add(listener);
        // initViews fills the adapter from adapterFragmentList, so setAdapterFragmentList must
        // already have been called.
        initViews();
    }

    @Override
    public void next() {
        if(LocaleUtil.isRightToLeft(getContext())) {
            // Pages run backwards in a right-to-left layout, so moving forward means a lower index.
            viewPager.setCurrentItem(currentPage-1);
        }
        else {
            // ViewPager clamps an out-of-range index, so next on the last page leaves the pager
            // where it is.
            viewPager.setCurrentItem(currentPage+1);
        }
    }

    /**
     * Same as {@link #initialize(UserContext, IOnboardingListener)}, but allows pre-initializing the
     * FragmentManager that will be used.
     * If not using a custom FragmentManager, use {@link #initialize(UserContext, IOnboardingListener)}
     * @param fragmentManager the FragmentManager used by the adapter
     */
    public void initializeWithFragmentManager(UserContext userContext, IOnboardingListener listener, FragmentManager fragmentManager) {
        // Stored before initialize because setUpAdapter reads it during initViews.
        this.fragmentManager = fragmentManager;
        initialize(userContext, listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // false keeps the already reversed list as it is; the new adapter is then shown at the
        // saved index, and the dots are not rebuilt.
        setUpAdapter(false);
        viewPager.setCurrentItem(currentPage);
    }

    public void setAdapterFragmentList(List<Fragment> fragmentList){
        adapterFragmentList=fragmentList;
    }

}
