/*
 * Abstract base for screens that page through appointments with a ViewPager. Subclasses build
 * their page data in initPages, which onCreate calls right after super.onCreate. They also supply
 * the adapter and the starting index, which loadContent uses after setting the appointments title.
 * The remaining content hooks are empty, and hasCachedContent and isDataAvailable both return
 * false. All page content therefore comes from the subclass adapter.
 */
package epic.mychart.android.library.appointments;

import android.os.Bundle;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * Base activity that shows appointments in a swipeable pager
 */
public abstract class AppointmentPagerActivity extends TitledMyChartActivity {
    private ViewPager pager;

    /**
     * Subclasses must have their page data ready here, since createPagerAdapter and getInitialPage
     * are expected to use it.
     */
    abstract void initPages();

    abstract FragmentStatePagerAdapter createPagerAdapter();

    /**
     * The index must fall within the adapter's page count.
     */
    abstract int getInitialPage();

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onContentFailed() {
    }

    @Override
    protected boolean hasCachedContent() {
        // Always false, so the base class never treats content as cached.
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return false;
    }

    @Override
    protected void loadContent() {
        // Make sure we have at least some kind of title
        setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(AppointmentPagerActivity.this));
        // Set up pager
        pager = findViewById(R.id.wp_appointment_view_pager);
        pager.setAdapter(createPagerAdapter());
        // The adapter is set first, so the index is resolved against its pages.
        pager.setCurrentItem(getInitialPage());
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void     onSaveState(Bundle savedState) {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_apt_pager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPages();
    }

    @Override
    protected boolean handleSession(final Object existingSession) {
        // Always false; no session is taken from the caller.
        return false;
    }
}
