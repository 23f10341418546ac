/*
 * Binds the package catalog fragment's views to eleven typed fields. These are two LinearLayout
 * rows, two EditText fields each paired with a Button, the nlMode CheckBox, a RecyclerView, two
 * TextViews and a ProgressBar. inflate loads the catalog layout and hands its root to bind. bind
 * finds every view by id and calls the private constructor only when all of them are present, so
 * each public field is non-null for the binding's lifetime. Code that uses the binding takes
 * getRoot as the fragment's view and works with the fields directly.
 */
package ru.dalveza.componentid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalveza.componentid.R;

public final class FragmentPackageCatalogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * The LinearLayout type is enforced at lookup: findChildViewById returns a generic view that
     * is cast to the variable's type. If the layout used another container here, bind would throw
     * ClassCastException instead of the missing-view error.
     */
    @NonNull
    public final LinearLayout nameRow;

    @NonNull
    public final CheckBox nlMode;

    @NonNull
    public final LinearLayout nlRow;

    @NonNull
    public final EditText nlSearch;

    @NonNull
    public final Button nlSearchBtn;

    @NonNull
    public final TextView packageEmpty;

    /**
     * bind sets no adapter or layout manager on this list. The code that uses the binding has to
     * supply both before any rows can appear.
     */
    @NonNull
    public final RecyclerView packageList;

    @NonNull
    public final EditText packageSearch;

    @NonNull
    public final TextView packageStatus;

    @NonNull
    public final ProgressBar pkgProgress;

    @NonNull
    public final Button searchBtn;

    /**
     * Private, so instances come only from bind, which has checked that every argument was found
     * before calling it.
     */
    private FragmentPackageCatalogBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout nameRow, @NonNull CheckBox nlMode, @NonNull LinearLayout nlRow,
            @NonNull EditText nlSearch, @NonNull Button nlSearchBtn,
            @NonNull TextView packageEmpty, @NonNull RecyclerView packageList,
            @NonNull EditText packageSearch, @NonNull TextView packageStatus,
            @NonNull ProgressBar pkgProgress, @NonNull Button searchBtn) {
        this.rootView = rootView;
        this.nameRow = nameRow;
        this.nlMode = nlMode;
        this.nlRow = nlRow;
        this.nlSearch = nlSearch;
        this.nlSearchBtn = nlSearchBtn;
        this.packageEmpty = packageEmpty;
        this.packageList = packageList;
        this.packageSearch = packageSearch;
        this.packageStatus = packageStatus;
        this.pkgProgress = pkgProgress;
        this.searchBtn = searchBtn;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPackageCatalogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPackageCatalogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false gives the root layout params from parent and
        // returns the root, not parent. addView then attaches it only when asked, so a true
        // attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_package_catalog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPackageCatalogBinding bind(@NonNull View rootView) {
        // Any missing required view breaks out to the error below with its id.
        int id;
        // The eleven lookups run in a fixed order and the first miss wins. If both nlSearch and
        // searchBtn were absent, id would hold nlSearch's id at the break, so only that name is
        // reported.
        missingId: {
            id = R.id.nameRow;
            LinearLayout nameRow = ViewBindings.findChildViewById(rootView, id);
            if (nameRow == null) {
                break missingId;
            }

            id = R.id.nlMode;
            CheckBox nlMode = ViewBindings.findChildViewById(rootView, id);
            if (nlMode == null) {
                break missingId;
            }

            id = R.id.nlRow;
            LinearLayout nlRow = ViewBindings.findChildViewById(rootView, id);
            if (nlRow == null) {
                break missingId;
            }

            id = R.id.nlSearch;
            EditText nlSearch = ViewBindings.findChildViewById(rootView, id);
            if (nlSearch == null) {
                break missingId;
            }

            id = R.id.nlSearchBtn;
            Button nlSearchBtn = ViewBindings.findChildViewById(rootView, id);
            if (nlSearchBtn == null) {
                break missingId;
            }

            id = R.id.packageEmpty;
            TextView packageEmpty = ViewBindings.findChildViewById(rootView, id);
            if (packageEmpty == null) {
                break missingId;
            }

            id = R.id.packageList;
            RecyclerView packageList = ViewBindings.findChildViewById(rootView, id);
            if (packageList == null) {
                break missingId;
            }

            id = R.id.packageSearch;
            EditText packageSearch = ViewBindings.findChildViewById(rootView, id);
            if (packageSearch == null) {
                break missingId;
            }

            id = R.id.packageStatus;
            TextView packageStatus = ViewBindings.findChildViewById(rootView, id);
            if (packageStatus == null) {
                break missingId;
            }

            id = R.id.pkgProgress;
            ProgressBar pkgProgress = ViewBindings.findChildViewById(rootView, id);
            if (pkgProgress == null) {
                break missingId;
            }

            id = R.id.searchBtn;
            Button searchBtn = ViewBindings.findChildViewById(rootView, id);
            if (searchBtn == null) {
                break missingId;
            }

            // The cast requires the catalog layout's root to be a LinearLayout. Any other root
            // type throws ClassCastException here, after every child lookup has succeeded.
            return new FragmentPackageCatalogBinding((LinearLayout) rootView, nameRow, nlMode,
                    nlRow, nlSearch, nlSearchBtn, packageEmpty, packageList, packageSearch,
                    packageStatus, pkgProgress, searchBtn);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
