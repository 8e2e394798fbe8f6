/*
 * Wraps an inflated or existing view as a typed binding. inflate builds the layout and hands it to
 * bind, which casts the root view and exposes it both as the root and as the container field.
 */
package com.brivitra.patientengagement.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.brivitra.patientengagement.core.R;

/**
 * View binding for wp_pdf_fragment_container_view.xml: a FragmentContainerView that hosts the PDF
 * viewer fragment.
 */
public final class WpPdfFragmentContainerViewBinding implements ViewBinding {

    @NonNull
    private final FragmentContainerView rootView;

    @NonNull
    public final FragmentContainerView fragmentContainerView;

    /**
     * Both fields hold the same object because the layout's root is itself the container.
     */
    private WpPdfFragmentContainerViewBinding(@NonNull FragmentContainerView rootView) {
        this.rootView = rootView;
        this.fragmentContainerView = rootView;
    }

    @Override
    @NonNull
    public FragmentContainerView getRoot() {
        return rootView;
    }

    @NonNull
    public static WpPdfFragmentContainerViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the inflater create fitting layout params while false defers
        // attaching. The view is added only when attachToParent is true and a parent exists.
        View root = inflater.inflate(R.layout.wp_pdf_fragment_container_view, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WpPdfFragmentContainerViewBinding bind(@NonNull View rootView) {
        // A root that is not a FragmentContainerView makes this cast throw ClassCastException.
        return new WpPdfFragmentContainerViewBinding((FragmentContainerView) rootView);
    }
}
