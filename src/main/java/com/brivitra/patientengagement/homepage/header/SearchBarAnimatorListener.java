/*
 * Starts the top bar layout change together with the search mode alpha fade. It uses a 300 ms
 * bounds transition that matches the fade's duration and settings.
 */
package com.brivitra.patientengagement.homepage.header;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.constraintlayout.widget.ConstraintSet;

class SearchBarAnimatorListener extends AnimatorListenerAdapter {
    final HeaderView headerView;
    final View[] views;
    final boolean searchMode;
    final ConstraintSet constraints;

    SearchBarAnimatorListener(HeaderView headerView, boolean visible, View[] views, ConstraintSet changedConstraints) {
        this.headerView = headerView;
        this.searchMode = visible;
        this.views = views;
        this.constraints = changedConstraints;
    }
    @Override
    public void onAnimationStart(Animator animation) {
        Transition bounds = new AutoTransition();
        bounds.setDuration(300);
        TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
        bounds.setInterpolator(interpolator);
        bounds.addListener(new SearchBarTransitionListener(this));

        // Entering search mode shows the search bar before the bounds change. Leaving it switches
        // the icon and suppresses the search bar's layout until the transition ends.
        if (searchMode) {
            headerView.searchBarView.setSearchBarVisible(true);
        } else {
            headerView.searchBarView.updateSearchIcon(false);
            headerView.searchBarView.suppressLayout(true);
        }

        // beginDelayedTransition must come before applyTo so that the constraint change is
        // animated rather than applied at once.
        TransitionManager.beginDelayedTransition(headerView.getTopBar(), bounds);
        constraints.applyTo(headerView.getTopBar());
    }
}
