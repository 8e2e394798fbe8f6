/*
 * Exposes a RelativeLayout as this ViewBinding's root by returning whatever rootView holds.
 */
package com.brivitra.patientengagement.core.databinding;

import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

public final class WpCoreButtonSandboxBinding implements ViewBinding {

    private RelativeLayout rootView;

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
