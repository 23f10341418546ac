/*
 * Gives typed access to the crop screen's views. inflate loads the crop layout and passes its root
 * to bind, which finds the apply button, the cancel button and the CropView by id and stores them
 * in final fields. bind can also be called directly on a view tree inflated elsewhere. Callers use
 * getRoot as the content view and then read the three public fields.
 */
package ru.dalveza.componentid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalveza.componentid.R;
import ru.dalveza.componentid.ui.CropView;

public final class ActivityCropBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button cropApply;

    @NonNull
    public final Button cropCancel;

    @NonNull
    public final CropView cropView;

    private ActivityCropBinding(@NonNull LinearLayout rootView, @NonNull Button cropApply,
            @NonNull Button cropCancel, @NonNull CropView cropView) {
        this.rootView = rootView;
        this.cropApply = cropApply;
        this.cropCancel = cropCancel;
        this.cropView = cropView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCropBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCropBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout params from parent
        // while still returning the inflated root itself. The separate addView attaches it only on
        // request, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_crop, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCropBinding bind(@NonNull View rootView) {
        // Any missing required view breaks out to the error below with its id.
        int id;
        missingId: {
            id = R.id.cropApply;
            Button cropApply = ViewBindings.findChildViewById(rootView, id);
            if (cropApply == null) {
                break missingId;
            }

            id = R.id.cropCancel;
            Button cropCancel = ViewBindings.findChildViewById(rootView, id);
            if (cropCancel == null) {
                break missingId;
            }

            id = R.id.cropView;
            CropView cropView = ViewBindings.findChildViewById(rootView, id);
            if (cropView == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a LinearLayout. Any other root type fails here
            // with ClassCastException, not with the missing-view error.
            return new ActivityCropBinding((LinearLayout) rootView, cropApply, cropCancel, cropView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
