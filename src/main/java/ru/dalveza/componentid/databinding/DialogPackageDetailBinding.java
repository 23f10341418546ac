/*
 * Binds the package detail dialog, whose root is a ScrollView, to six typed fields: a close
 * button, an image with a hint text, and text views for legend, name and properties. inflate loads
 * the dialog layout and passes the root to bind. bind finds each child by id in a fixed order and
 * builds the binding only when all six exist. Callers reach the views through the public final
 * fields, which stay fixed after construction.
 */
package ru.dalveza.componentid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalveza.componentid.R;

public final class DialogPackageDetailBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button detailClose;

    @NonNull
    public final ImageView detailImage;

    @NonNull
    public final TextView detailImageHint;

    @NonNull
    public final TextView detailLegend;

    @NonNull
    public final TextView detailName;

    @NonNull
    public final TextView detailProps;

    private DialogPackageDetailBinding(@NonNull ScrollView rootView, @NonNull Button detailClose,
            @NonNull ImageView detailImage, @NonNull TextView detailImageHint,
            @NonNull TextView detailLegend, @NonNull TextView detailName,
            @NonNull TextView detailProps) {
        this.rootView = rootView;
        this.detailClose = detailClose;
        this.detailImage = detailImage;
        this.detailImageHint = detailImageHint;
        this.detailLegend = detailLegend;
        this.detailName = detailName;
        this.detailProps = detailProps;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPackageDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPackageDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with parent but without attaching gives the root layout params from parent and
        // still returns the root itself. The manual addView then needs a non-null parent whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_package_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in the order close, image, hint, legend, name, props and stop at the first miss.
     * For a tree lacking both detailLegend and detailProps, the exception names only detailLegend.
     */
    @NonNull
    public static DialogPackageDetailBinding bind(@NonNull View rootView) {
        // Any missing required view breaks out to the error below with its id.
        int id;
        missingId: {
            id = R.id.detailClose;
            Button detailClose = ViewBindings.findChildViewById(rootView, id);
            if (detailClose == null) {
                break missingId;
            }

            id = R.id.detailImage;
            ImageView detailImage = ViewBindings.findChildViewById(rootView, id);
            if (detailImage == null) {
                break missingId;
            }

            id = R.id.detailImageHint;
            TextView detailImageHint = ViewBindings.findChildViewById(rootView, id);
            if (detailImageHint == null) {
                break missingId;
            }

            id = R.id.detailLegend;
            TextView detailLegend = ViewBindings.findChildViewById(rootView, id);
            if (detailLegend == null) {
                break missingId;
            }

            id = R.id.detailName;
            TextView detailName = ViewBindings.findChildViewById(rootView, id);
            if (detailName == null) {
                break missingId;
            }

            id = R.id.detailProps;
            TextView detailProps = ViewBindings.findChildViewById(rootView, id);
            if (detailProps == null) {
                break missingId;
            }

            // The cast requires the dialog layout's root to be a ScrollView. A different root type
            // throws ClassCastException here, after all six lookups have succeeded.
            return new DialogPackageDetailBinding((ScrollView) rootView, detailClose, detailImage,
                    detailImageHint, detailLegend, detailName, detailProps);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the full resource name from getResourceName, in package:type/entry
        // form, not just the entry.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
