/*
 * Holds typed references to the twenty-seven views of the fragment_dashboard layout under a
 * ScrollView root: five buttons, three LinearLayout containers, a RecyclerView for logs, a bare
 * status View, a SwitchCompat and sixteen TextViews. inflate creates the view tree and forwards
 * it to bind. bind finds every view by ID within the root and passes them all to the private
 * constructor in one call, so an instance exists only when every view was found. Fields are final
 * and set once, and the binding holds no other state.
 */
package com.quametix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.quametix.client.R;

public final class FragmentDashboardBinding implements ViewBinding {
    /**
     * Kept private and typed as ScrollView; it is the view passed to bind, cast once there, and
     * returned by getRoot.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnClearLogs;

    @NonNull
    public final MaterialButton btnLaunchAlbion;

    @NonNull
    public final MaterialButton btnLogout;

    @NonNull
    public final MaterialButton btnStartClient;

    @NonNull
    public final MaterialButton btnStopClient;

    @NonNull
    public final LinearLayout cardPrivateMode;

    @NonNull
    public final LinearLayout cardPublicMode;

    @NonNull
    public final RecyclerView rvLogs;

    /**
     * Typed as a plain View, so only View methods such as background or visibility are available
     * without a cast.
     */
    @NonNull
    public final View statusDot;

    @NonNull
    public final LinearLayout statusPill;

    @NonNull
    public final SwitchCompat switchAllTraffic;

    @NonNull
    public final TextView tvAlbionMissingNotice;

    @NonNull
    public final TextView tvCaptureTargetInfo;

    @NonNull
    public final TextView tvConnectionNotice;

    @NonNull
    public final TextView tvGoldCount;

    @NonNull
    public final TextView tvLocationName;

    @NonNull
    public final TextView tvNetworkFooter;

    @NonNull
    public final TextView tvOffersCount;

    @NonNull
    public final TextView tvPlayerName;

    @NonNull
    public final TextView tvPremiumBadge;

    @NonNull
    public final TextView tvRemainingDays;

    @NonNull
    public final TextView tvRequestsCount;

    @NonNull
    public final TextView tvServerName;

    @NonNull
    public final TextView tvStatusText;

    @NonNull
    public final TextView tvSuccessCount;

    @NonNull
    public final TextView tvUsernameHeader;

    @NonNull
    public final TextView tvVersionBadge;

    /**
     * Takes every view already resolved by bind and performs no checks of its own, which is why it
     * is private and only bind calls it.
     */
    private FragmentDashboardBinding(@NonNull ScrollView rootView,
            @NonNull MaterialButton btnClearLogs, @NonNull MaterialButton btnLaunchAlbion,
            @NonNull MaterialButton btnLogout, @NonNull MaterialButton btnStartClient,
            @NonNull MaterialButton btnStopClient, @NonNull LinearLayout cardPrivateMode,
            @NonNull LinearLayout cardPublicMode, @NonNull RecyclerView rvLogs,
            @NonNull View statusDot, @NonNull LinearLayout statusPill,
            @NonNull SwitchCompat switchAllTraffic, @NonNull TextView tvAlbionMissingNotice,
            @NonNull TextView tvCaptureTargetInfo, @NonNull TextView tvConnectionNotice,
            @NonNull TextView tvGoldCount, @NonNull TextView tvLocationName,
            @NonNull TextView tvNetworkFooter, @NonNull TextView tvOffersCount,
            @NonNull TextView tvPlayerName, @NonNull TextView tvPremiumBadge,
            @NonNull TextView tvRemainingDays, @NonNull TextView tvRequestsCount,
            @NonNull TextView tvServerName, @NonNull TextView tvStatusText,
            @NonNull TextView tvSuccessCount, @NonNull TextView tvUsernameHeader,
            @NonNull TextView tvVersionBadge) {
        this.rootView = rootView;
        this.btnClearLogs = btnClearLogs;
        this.btnLaunchAlbion = btnLaunchAlbion;
        this.btnLogout = btnLogout;
        this.btnStartClient = btnStartClient;
        this.btnStopClient = btnStopClient;
        this.cardPrivateMode = cardPrivateMode;
        this.cardPublicMode = cardPublicMode;
        this.rvLogs = rvLogs;
        this.statusDot = statusDot;
        this.statusPill = statusPill;
        this.switchAllTraffic = switchAllTraffic;
        this.tvAlbionMissingNotice = tvAlbionMissingNotice;
        this.tvCaptureTargetInfo = tvCaptureTargetInfo;
        this.tvConnectionNotice = tvConnectionNotice;
        this.tvGoldCount = tvGoldCount;
        this.tvLocationName = tvLocationName;
        this.tvNetworkFooter = tvNetworkFooter;
        this.tvOffersCount = tvOffersCount;
        this.tvPlayerName = tvPlayerName;
        this.tvPremiumBadge = tvPremiumBadge;
        this.tvRemainingDays = tvRemainingDays;
        this.tvRequestsCount = tvRequestsCount;
        this.tvServerName = tvServerName;
        this.tvStatusText = tvStatusText;
        this.tvSuccessCount = tvSuccessCount;
        this.tvUsernameHeader = tvUsernameHeader;
        this.tvVersionBadge = tvVersionBadge;
    }

    /**
     * Returns the ScrollView root, the single view a host places on screen; every other field was
     * found within it.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the root gets no layout parameters from a
     * parent until it is added to one.
     */
    @NonNull
    public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must not be null, since it is dereferenced to add the
     * root.
     */
    @NonNull
    public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches here. Passing parent still lets the inflater build layout
        // parameters for the root from it, and attaching, if asked for, is done by the addView
        // below.
        View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so a missing view is reported even though the root may
        // already sit in parent.
        return bind(root);
    }

    /**
     * Also usable on a view inflated elsewhere, provided it is a ScrollView root holding all the
     * IDs below; the cast to ScrollView happens only after every lookup succeeds.
     */
    @NonNull
    public static FragmentDashboardBinding bind(@NonNull View rootView) {
        // Each required view is looked up in turn; the first missing one is reported.
        int id;
        // Leaving this labelled block by break skips the return and falls through to the error
        // code, with id still holding the ID whose lookup gave null.
        missingId: {
            // id is reassigned before each lookup so that, after a break, it names exactly the
            // view that was missing.
            id = R.id.btnClearLogs;
            // findViewById searches rootView itself and its whole subtree. Its result is assigned
            // to the declared type without a check, so a view of another class under this ID
            // causes ClassCastException rather than a break.
            MaterialButton btnClearLogs = rootView.findViewById(id);
            if (btnClearLogs == null) {
                break missingId;
            }

            id = R.id.btnLaunchAlbion;
            MaterialButton btnLaunchAlbion = rootView.findViewById(id);
            if (btnLaunchAlbion == null) {
                break missingId;
            }

            id = R.id.btnLogout;
            MaterialButton btnLogout = rootView.findViewById(id);
            if (btnLogout == null) {
                break missingId;
            }

            id = R.id.btnStartClient;
            MaterialButton btnStartClient = rootView.findViewById(id);
            if (btnStartClient == null) {
                break missingId;
            }

            id = R.id.btnStopClient;
            MaterialButton btnStopClient = rootView.findViewById(id);
            if (btnStopClient == null) {
                break missingId;
            }

            id = R.id.cardPrivateMode;
            LinearLayout cardPrivateMode = rootView.findViewById(id);
            if (cardPrivateMode == null) {
                break missingId;
            }

            id = R.id.cardPublicMode;
            LinearLayout cardPublicMode = rootView.findViewById(id);
            if (cardPublicMode == null) {
                break missingId;
            }

            id = R.id.rvLogs;
            RecyclerView rvLogs = rootView.findViewById(id);
            if (rvLogs == null) {
                break missingId;
            }

            id = R.id.statusDot;
            View statusDot = rootView.findViewById(id);
            if (statusDot == null) {
                break missingId;
            }

            id = R.id.statusPill;
            LinearLayout statusPill = rootView.findViewById(id);
            if (statusPill == null) {
                break missingId;
            }

            id = R.id.switchAllTraffic;
            // Typed as SwitchCompat, so the layout must use that widget or a subclass of it under
            // this ID, not the platform Switch.
            SwitchCompat switchAllTraffic = rootView.findViewById(id);
            if (switchAllTraffic == null) {
                break missingId;
            }

            id = R.id.tvAlbionMissingNotice;
            TextView tvAlbionMissingNotice = rootView.findViewById(id);
            if (tvAlbionMissingNotice == null) {
                break missingId;
            }

            id = R.id.tvCaptureTargetInfo;
            TextView tvCaptureTargetInfo = rootView.findViewById(id);
            if (tvCaptureTargetInfo == null) {
                break missingId;
            }

            id = R.id.tvConnectionNotice;
            TextView tvConnectionNotice = rootView.findViewById(id);
            if (tvConnectionNotice == null) {
                break missingId;
            }

            id = R.id.tvGoldCount;
            TextView tvGoldCount = rootView.findViewById(id);
            if (tvGoldCount == null) {
                break missingId;
            }

            id = R.id.tvLocationName;
            TextView tvLocationName = rootView.findViewById(id);
            if (tvLocationName == null) {
                break missingId;
            }

            id = R.id.tvNetworkFooter;
            TextView tvNetworkFooter = rootView.findViewById(id);
            if (tvNetworkFooter == null) {
                break missingId;
            }

            id = R.id.tvOffersCount;
            TextView tvOffersCount = rootView.findViewById(id);
            if (tvOffersCount == null) {
                break missingId;
            }

            id = R.id.tvPlayerName;
            TextView tvPlayerName = rootView.findViewById(id);
            if (tvPlayerName == null) {
                break missingId;
            }

            id = R.id.tvPremiumBadge;
            TextView tvPremiumBadge = rootView.findViewById(id);
            if (tvPremiumBadge == null) {
                break missingId;
            }

            id = R.id.tvRemainingDays;
            TextView tvRemainingDays = rootView.findViewById(id);
            if (tvRemainingDays == null) {
                break missingId;
            }

            id = R.id.tvRequestsCount;
            TextView tvRequestsCount = rootView.findViewById(id);
            if (tvRequestsCount == null) {
                break missingId;
            }

            id = R.id.tvServerName;
            TextView tvServerName = rootView.findViewById(id);
            if (tvServerName == null) {
                break missingId;
            }

            id = R.id.tvStatusText;
            TextView tvStatusText = rootView.findViewById(id);
            if (tvStatusText == null) {
                break missingId;
            }

            id = R.id.tvSuccessCount;
            TextView tvSuccessCount = rootView.findViewById(id);
            if (tvSuccessCount == null) {
                break missingId;
            }

            id = R.id.tvUsernameHeader;
            TextView tvUsernameHeader = rootView.findViewById(id);
            if (tvUsernameHeader == null) {
                break missingId;
            }

            id = R.id.tvVersionBadge;
            TextView tvVersionBadge = rootView.findViewById(id);
            if (tvVersionBadge == null) {
                break missingId;
            }

            // All twenty-seven lookups succeeded by this point. The constructor arguments follow
            // field order, so adding a view means adding its lookup, a constructor parameter and a
            // field together.
            return new FragmentDashboardBinding((ScrollView) rootView, btnClearLogs,
                    btnLaunchAlbion, btnLogout, btnStartClient, btnStopClient, cardPrivateMode,
                    cardPublicMode, rvLogs, statusDot, statusPill, switchAllTraffic,
                    tvAlbionMissingNotice, tvCaptureTargetInfo, tvConnectionNotice, tvGoldCount,
                    tvLocationName, tvNetworkFooter, tvOffersCount, tvPlayerName, tvPremiumBadge,
                    tvRemainingDays, tvRequestsCount, tvServerName, tvStatusText, tvSuccessCount,
                    tvUsernameHeader, tvVersionBadge);
        }
        // getResourceName turns the numeric ID into its full name, ending in :id/tvGoldCount when
        // that view was absent, for example. It throws Resources.NotFoundException if the ID is
        // unknown.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as NullPointerException instead of returning a binding with
        // null fields, so every public field can be treated as non-null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
