/*
 * Cleans up after the person switch fade. It binds the person into the real header views, removes
 * the two temporary overlays and moves accessibility focus to the search bar or the menu button.
 */
package com.brivitra.patientengagement.homepage.header;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;

class PersonSwitchAnimatorListener extends AnimatorListenerAdapter {

    final PersonSwitchAnimationListener owner;
    final CollapsiblePersonImageView personImage;
    final LegacyCoreButton button;

    PersonSwitchAnimatorListener(PersonSwitchAnimationListener owner, CollapsiblePersonImageView personImage,
                                   LegacyCoreButton button) {
        this.owner = owner;
        this.personImage = personImage;
        this.button = button;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Binding happens before removal, so the real views already show the new person when the
        // overlays go away.
        owner.headerView.bindPerson(owner.person);
        ((ViewGroup) personImage.getParent()).removeView(personImage);
        ((ViewGroup) button.getParent()).removeView(button);
        owner.headerView.requestHeaderAccessibilityFocus();
    }
}
