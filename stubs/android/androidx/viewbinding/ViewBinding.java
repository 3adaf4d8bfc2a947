/*
 * Stand-in for androidx.viewbinding.ViewBinding (the databinding artifact is not served here): the
 * one-method interface that the generated *Binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
