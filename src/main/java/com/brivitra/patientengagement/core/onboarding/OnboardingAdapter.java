/*
 * Feeds a view pager the onboarding page fragments from a list, one page per fragment in insertion
 * order.
 */
package com.brivitra.patientengagement.core.onboarding;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over the onboarding pages, in the order they were added.
 */
public class OnboardingAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();

    public OnboardingAdapter(@NonNull FragmentManager fragmentManager) {
        // Only the page on screen reaches the resumed state; the others stop at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(@NonNull Fragment fragment) {
        fragments.add(fragment);
        // Tells the pager the count changed so the new page shows up.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
