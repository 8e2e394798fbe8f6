/*
 * Completes the search mode change once the bounds transition ends. It turns search bar layout
 * back on, hides the bar when leaving search mode, and sets the final visibility of the faded
 * views.
 */
package com.brivitra.patientengagement.homepage.header;

import android.transition.Transition;
import android.transition.TransitionListenerAdapter;
import android.view.View;

class SearchBarTransitionListener extends TransitionListenerAdapter {

    final SearchBarAnimatorListener owner;

    SearchBarTransitionListener(SearchBarAnimatorListener owner) {
        this.owner = owner;
    }
    @Override
    public void onTransitionEnd(Transition transition) {
        owner.headerView.searchBarView.suppressLayout(false);

        if (!owner.searchMode) {
            owner.headerView.searchBarView.setSearchBarVisible(false);
        }

        for (View view : owner.views) {
            view.setVisibility(owner.searchMode ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
