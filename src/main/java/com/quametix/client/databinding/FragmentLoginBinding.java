/*
 * Binds the fragment_login layout: a ScrollView root holding a login button, a remember-me
 * CheckBox, username and password TextInputEditText fields, a ProgressBar, and an error
 * LinearLayout with its message TextView. inflate builds the tree and passes it to bind, which
 * resolves all seven views by ID in a fixed order. Only then does bind construct the binding, so
 * every field is set once and non-null.
 */
package com.quametix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.quametix.client.R;

public final class FragmentLoginBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnLogin;

    @NonNull
    public final CheckBox cbRememberMe;

    @NonNull
    public final LinearLayout errorContainer;

    @NonNull
    public final TextInputEditText etPassword;

    @NonNull
    public final TextInputEditText etUsername;

    @NonNull
    public final ProgressBar progressLogin;

    @NonNull
    public final TextView tvErrorMessage;

    /**
     * Only bind calls this, after all seven lookups succeeded.
     */
    private FragmentLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
            @NonNull CheckBox cbRememberMe, @NonNull LinearLayout errorContainer,
            @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etUsername,
            @NonNull ProgressBar progressLogin, @NonNull TextView tvErrorMessage) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.cbRememberMe = cbRememberMe;
        this.errorContainer = errorContainer;
        this.etPassword = etPassword;
        this.etUsername = etUsername;
        this.progressLogin = progressLogin;
        this.tvErrorMessage = tvErrorMessage;
    }

    /**
     * Returns the ScrollView root that contains every bound view.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument form with a null parent and no attaching, so the root gets no
     * layout parameters from a parent.
     */
    @NonNull
    public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Never attaches during inflation; when attachToParent is true the root is added by
        // addView, which needs parent to be non-null.
        View root = inflater.inflate(R.layout.fragment_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any view whose subtree carries these seven IDs, but the final cast requires
     * rootView itself to be a ScrollView.
     */
    @NonNull
    public static FragmentLoginBinding bind(@NonNull View rootView) {
        // Each required view is looked up in turn; the first missing one is reported.
        int id;
        // A break out of this block skips the return; id then holds the ID of the lookup that
        // returned null.
        missingId: {
            id = R.id.btnLogin;
            MaterialButton btnLogin = rootView.findViewById(id);
            if (btnLogin == null) {
                break missingId;
            }

            id = R.id.cbRememberMe;
            // A view under this ID that is not a CheckBox causes ClassCastException on assignment,
            // not a break.
            CheckBox cbRememberMe = rootView.findViewById(id);
            if (cbRememberMe == null) {
                break missingId;
            }

            id = R.id.errorContainer;
            LinearLayout errorContainer = rootView.findViewById(id);
            if (errorContainer == null) {
                break missingId;
            }

            id = R.id.etPassword;
            TextInputEditText etPassword = rootView.findViewById(id);
            if (etPassword == null) {
                break missingId;
            }

            id = R.id.etUsername;
            TextInputEditText etUsername = rootView.findViewById(id);
            if (etUsername == null) {
                break missingId;
            }

            id = R.id.progressLogin;
            ProgressBar progressLogin = rootView.findViewById(id);
            if (progressLogin == null) {
                break missingId;
            }

            id = R.id.tvErrorMessage;
            TextView tvErrorMessage = rootView.findViewById(id);
            if (tvErrorMessage == null) {
                break missingId;
            }

            return new FragmentLoginBinding((ScrollView) rootView, btnLogin, cbRememberMe,
                    errorContainer, etPassword, etUsername, progressLogin, tvErrorMessage);
        }
        // Resolves the numeric ID to its resource name to build the message; it ends in
        // :id/etPassword when the password field is absent, for example.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means no FragmentLoginBinding is ever returned with a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
