/*
 * Finishes a person switch after the switcher has collapsed. It lays a new profile image and a
 * recolored copy of the menu button over the header, fades both in over 300 ms, and hands them to
 * PersonSwitchAnimatorListener, which binds the person and removes both overlays.
 */
package com.brivitra.patientengagement.homepage.header;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.animation.Animation;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.homepage.PersonAccessHelper;
import com.brivitra.patientengagement.homepage.R;

/**
 * Runs when the switcher collapse ends after a person was picked. scrollFeedToTopOnEnd is true when
 * the picked person differs from the previous one.
 */
class PersonSwitchAnimationListener implements Animation.AnimationListener {
    final HeaderView headerView;
    final IPEPerson person;
    final boolean scrollFeedToTopOnEnd;


    PersonSwitchAnimationListener(HeaderView headerView, IPEPerson person, boolean scrollFeedToTopOnEnd) {
        this.headerView = headerView;
        this.person = person;
        this.scrollFeedToTopOnEnd = scrollFeedToTopOnEnd;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The new image starts transparent over the old one.
        CollapsiblePersonImageView personImage = headerView.createPersonImage(person);

        @ColorInt int contentColor = ContextCompat.getColor(headerView.getContext(), R.color.wp_White);
        @ColorInt int toneColor = PersonAccessHelper.getPersonToneColor(headerView.getContext(), person);
        // The copy is taken from the search bar's menu button when a search bar with such a button
        // exists, and from the header menu button otherwise. It uses the person's tone color with
        // white content.
        final LegacyCoreButton button = headerView.searchBarView != null ? headerView.searchBarView.menuButton != null ? HeaderView.copyButton(
                headerView.getContext(), headerView.searchBarView.menuButton, toneColor, contentColor) : HeaderView.copyButton(headerView.getContext(),
                headerView.getMenuButton(),
                toneColor, contentColor) : HeaderView.copyButton(headerView.getContext(), headerView.getMenuButton(), toneColor, contentColor);

        //fade in the new patient image and the menu button that was just added.
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator personImageAnimator = ObjectAnimator.ofFloat(personImage, "alpha", 0f, 1f);
        ObjectAnimator personNameAnimator = ObjectAnimator.ofFloat(button, "alpha", 0f, 1f);
        animatorSet.play(personImageAnimator).with(personNameAnimator);
        animatorSet.setDuration(300);
        animatorSet.addListener(new PersonSwitchAnimatorListener(this, personImage, button));
        animatorSet.start();

        // scrollFeedToTop runs right away, not after the fade.
        if (scrollFeedToTopOnEnd) {
            HeaderListener listener = headerView.getHeaderListener();
            if (listener != null) {
                listener.scrollFeedToTop();
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
