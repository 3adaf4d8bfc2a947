/*
 * Wraps the activity_main layout, whose root view is itself a FragmentContainerView, so the
 * binding holds that one view both as its root and as fragmentContainer. Callers either call
 * inflate, which hands the new view to bind, or pass an existing view to bind directly; bind does
 * no lookup and only checks the type by casting.
 */
package com.quametix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.quametix.client.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FragmentContainerView rootView;

    @NonNull
    public final FragmentContainerView fragmentContainer;

    private ActivityMainBinding(@NonNull FragmentContainerView rootView,
            @NonNull FragmentContainerView fragmentContainer) {
        this.rootView = rootView;
        this.fragmentContainer = fragmentContainer;
    }

    @Override
    @NonNull
    public FragmentContainerView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches here, and addView below attaches only when attachToParent asks
        // for it. A non-null parent still lets the inflater build the root's layout parameters
        // from it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a FragmentContainerView fails this cast with ClassCastException.
        FragmentContainerView fragmentContainer = (FragmentContainerView) rootView;

        return new ActivityMainBinding((FragmentContainerView) rootView, fragmentContainer);
    }
}
