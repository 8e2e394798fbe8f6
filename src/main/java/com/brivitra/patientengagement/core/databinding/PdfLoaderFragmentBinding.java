/*
 * Exposes a FrameLayout as this ViewBinding's root by returning whatever rootView holds.
 */
package com.brivitra.patientengagement.core.databinding;

import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

public final class PdfLoaderFragmentBinding implements ViewBinding {

    private FrameLayout rootView;

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }
}
