/*
 * Binds the item_log layout: a LinearLayout root with four TextViews for a log entry's badge,
 * message, source and time. inflate creates the row and hands it to bind, which resolves the four
 * views by ID. bind builds the binding only when all four are present; otherwise it throws naming
 * the first missing ID.
 */
package com.quametix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.quametix.client.R;

public final class ItemLogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvLogBadge;

    @NonNull
    public final TextView tvLogMessage;

    @NonNull
    public final TextView tvLogSource;

    @NonNull
    public final TextView tvLogTime;

    private ItemLogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLogBadge,
            @NonNull TextView tvLogMessage, @NonNull TextView tvLogSource,
            @NonNull TextView tvLogTime) {
        this.rootView = rootView;
        this.tvLogBadge = tvLogBadge;
        this.tvLogMessage = tvLogMessage;
        this.tvLogSource = tvLogSource;
        this.tvLogTime = tvLogTime;
    }

    /**
     * Returns the LinearLayout root, the row view that holds the four text fields.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent false and a non-null parent, the row gets layout parameters from parent
     * but stays unattached; attachToParent true needs parent to be non-null.
     */
    @NonNull
    public static ItemLogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_log, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The cast to LinearLayout happens only after the four lookups, so a wrong root type fails
     * with ClassCastException rather than the missing-view message.
     */
    @NonNull
    public static ItemLogBinding bind(@NonNull View rootView) {
        // Each required view is looked up in turn; the first missing one is reported.
        int id;
        // Breaking out leaves id set to the ID whose lookup returned null; for example, without
        // tvLogSource the message ends in :id/tvLogSource.
        missingId: {
            id = R.id.tvLogBadge;
            TextView tvLogBadge = rootView.findViewById(id);
            if (tvLogBadge == null) {
                break missingId;
            }

            id = R.id.tvLogMessage;
            TextView tvLogMessage = rootView.findViewById(id);
            if (tvLogMessage == null) {
                break missingId;
            }

            id = R.id.tvLogSource;
            TextView tvLogSource = rootView.findViewById(id);
            if (tvLogSource == null) {
                break missingId;
            }

            id = R.id.tvLogTime;
            TextView tvLogTime = rootView.findViewById(id);
            if (tvLogTime == null) {
                break missingId;
            }

            return new ItemLogBinding((LinearLayout) rootView, tvLogBadge, tvLogMessage,
                    tvLogSource, tvLogTime);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
