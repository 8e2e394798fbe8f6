package com.brivitra.patientengagement.homepage.content.viewholders.viewpager;

/**
 * Callback interface for page changes in ViewPagerCell.
 */
public interface PageSelectedListener {
    /**
     * @param position position in the view pager adapter of the new selected page.
     * Used to update the dots indicator to show the correct page.
     */
    void onPageSelected(int position);
}
