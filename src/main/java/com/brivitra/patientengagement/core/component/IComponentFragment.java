package com.brivitra.patientengagement.core.component;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

/**
 * A fragment shown by an {@link IComponentHost}.
 */
public interface IComponentFragment {

    /**
     * Called by the host when Back is pressed, so the fragment can handle it first.
     *
     * @return true if the fragment handled the request itself and must stay, false if the host may unload it
     */
    boolean onBackPressed();

    /**
     * Called by the host each time it shows the fragment.
     */
    default void onHostShown() {
    }

    /**
     * Asked by the host when it lays the fragment out.
     *
     * @return true if the fragment applies window insets itself (through
     * {@link #onApplyInsets}), false if the host applies the standard system bar insets
     */
    default boolean handlesWindowInsets() {
        return false;
    }

    /**
     * Applies the window insets given to the host's container view, for fragments that return true
     * from {@link #handlesWindowInsets()}.
     */
    default void onApplyInsets(WindowInsetsCompat insets, View view) {
    }
}
