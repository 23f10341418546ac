/*
 * Binds the item_result layout, a LinearLayout root with six required TextViews, to typed final
 * fields. Both inflate overloads inflate without attaching, add the root to the parent only when
 * asked, and then call bind. bind looks up the six IDs in order and builds the binding only when
 * all are present. Otherwise it throws with the name of the first missing ID. getRoot returns the
 * bound LinearLayout.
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

/**
 * Every field refers to a TextView, so any of them, including resLink and resShare, must be a
 * TextView or a subclass for bind to succeed.
 */
public final class ItemResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView resLink;

  @NonNull
  public final TextView resMeta;

  @NonNull
  public final TextView resName;

  @NonNull
  public final TextView resPkg;

  @NonNull
  public final TextView resShare;

  @NonNull
  public final TextView resWeb;

  /**
   * Reached only from bind, so all six fields are known to be non-null.
   */
  private ItemResultBinding(@NonNull LinearLayout rootView, @NonNull TextView resLink,
      @NonNull TextView resMeta, @NonNull TextView resName, @NonNull TextView resPkg,
      @NonNull TextView resShare, @NonNull TextView resWeb) {
    this.rootView = rootView;
    this.resLink = resLink;
    this.resMeta = resMeta;
    this.resName = resName;
    this.resPkg = resPkg;
    this.resShare = resShare;
    this.resWeb = resWeb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true requires a non-null parent. Otherwise addView throws a
   * NullPointerException after inflation.
   */
  @NonNull
  public static ItemResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the returned view is the item's own root, which bind
    // needs.
    View root = inflater.inflate(R.layout.item_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The cast to LinearLayout at the return requires the given root to be one. Lookups run resLink,
   * resMeta, resName, resPkg, resShare, resWeb, and the first one that misses is reported.
   */
  @NonNull
  public static ItemResultBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks here, so a partly found set of views never reaches the constructor.
    missingId: {
      id = R.id.resLink;
      TextView resLink = ViewBindings.findChildViewById(rootView, id);
      if (resLink == null) {
        break missingId;
      }

      id = R.id.resMeta;
      TextView resMeta = ViewBindings.findChildViewById(rootView, id);
      if (resMeta == null) {
        break missingId;
      }

      id = R.id.resName;
      TextView resName = ViewBindings.findChildViewById(rootView, id);
      if (resName == null) {
        break missingId;
      }

      id = R.id.resPkg;
      TextView resPkg = ViewBindings.findChildViewById(rootView, id);
      if (resPkg == null) {
        break missingId;
      }

      id = R.id.resShare;
      TextView resShare = ViewBindings.findChildViewById(rootView, id);
      if (resShare == null) {
        break missingId;
      }

      id = R.id.resWeb;
      TextView resWeb = ViewBindings.findChildViewById(rootView, id);
      if (resWeb == null) {
        break missingId;
      }

      return new ItemResultBinding((LinearLayout) rootView, resLink, resMeta, resName, resPkg,
          resShare, resWeb);
    }
    // id holds the last attempted ID, which becomes the resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
