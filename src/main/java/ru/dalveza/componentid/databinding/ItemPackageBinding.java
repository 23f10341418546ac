/*
 * Binds the item_package layout, whose LinearLayout root holds two required text views. inflate
 * always inflates unattached, optionally adds the root to the parent, and passes it to bind. bind
 * returns a binding only if both views are found, and throws naming the missing one otherwise.
 */
package ru.dalveza.componentid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalveza.componentid.R;

public final class ItemPackageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pkgMeta;

  @NonNull
  public final TextView pkgName;

  /**
   * Private, so only bind creates instances, and only with both text views present.
   */
  private ItemPackageBinding(@NonNull LinearLayout rootView, @NonNull TextView pkgMeta,
      @NonNull TextView pkgName) {
    this.rootView = rootView;
    this.pkgMeta = pkgMeta;
    this.pkgName = pkgName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPackageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent with attachToParent true fails at addView with a NullPointerException.
   */
  @NonNull
  public static ItemPackageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_package, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout for the cast at the return. pkgMeta is checked before pkgName,
   * so it is the one reported when both are missing.
   */
  @NonNull
  public static ItemPackageBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the return and leads straight to the exception below.
    missingId: {
      id = R.id.pkgMeta;
      TextView pkgMeta = ViewBindings.findChildViewById(rootView, id);
      if (pkgMeta == null) {
        break missingId;
      }

      id = R.id.pkgName;
      TextView pkgName = ViewBindings.findChildViewById(rootView, id);
      if (pkgName == null) {
        break missingId;
      }

      return new ItemPackageBinding((LinearLayout) rootView, pkgMeta, pkgName);
    }
    // Converts the failed ID to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
