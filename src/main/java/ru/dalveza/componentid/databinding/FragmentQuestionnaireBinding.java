/*
 * Wraps the views of the fragment_questionnaire layout so callers reach each one through a typed
 * final field instead of repeated ID lookups. Callers either inflate the layout through one of the
 * inflate overloads, which then calls bind, or call bind directly on a view they already have.
 * bind looks up every required view in a fixed order and builds the instance only when all 21 are
 * found. Otherwise it throws with the resource name of the first ID that had no match. getRoot
 * hands back the ScrollView the layout was bound from.
 */
package ru.dalveza.componentid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ru.dalveza.componentid.R;

/**
 * An instance exists only after bind found every field's view under one root, so none of the
 * public fields can hold null.
 */
public final class FragmentQuestionnaireBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as ScrollView rather
   * than the plain View the interface declares.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAnalogs;

  @NonNull
  public final MaterialButton btnAskCommunity;

  @NonNull
  public final MaterialButton btnCancelSearch;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final TextInputEditText etBlockType;

  @NonNull
  public final TextInputEditText etMarking;

  @NonNull
  public final TextInputEditText etNotes;

  @NonNull
  public final TextInputEditText etPinCount;

  @NonNull
  public final TextInputEditText etSizeL;

  @NonNull
  public final TextInputEditText etSizeW;

  @NonNull
  public final TextView qImageHint;

  @NonNull
  public final ImageView qImagePreview;

  @NonNull
  public final RecyclerView qResultsList;

  @NonNull
  public final RadioButton rbHasLeadsNo;

  @NonNull
  public final RadioButton rbHasLeadsYes;

  @NonNull
  public final RadioButton rbSides2;

  @NonNull
  public final RadioButton rbSides4;

  /**
   * The radio groups and their radio buttons are held as separate fields, so a caller can read a
   * group's checked ID or touch one button directly.
   */
  @NonNull
  public final RadioGroup rgHasLeads;

  @NonNull
  public final RadioGroup rgLeadSides;

  @NonNull
  public final Spinner spinnerPackageType;

  @NonNull
  public final TextView tvResult;

  /**
   * Private, so bind is the only path that fills these fields, after each view has been checked
   * for null.
   */
  private FragmentQuestionnaireBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAnalogs, @NonNull MaterialButton btnAskCommunity,
      @NonNull MaterialButton btnCancelSearch, @NonNull MaterialButton btnSubmit,
      @NonNull TextInputEditText etBlockType, @NonNull TextInputEditText etMarking,
      @NonNull TextInputEditText etNotes, @NonNull TextInputEditText etPinCount,
      @NonNull TextInputEditText etSizeL, @NonNull TextInputEditText etSizeW,
      @NonNull TextView qImageHint, @NonNull ImageView qImagePreview,
      @NonNull RecyclerView qResultsList, @NonNull RadioButton rbHasLeadsNo,
      @NonNull RadioButton rbHasLeadsYes, @NonNull RadioButton rbSides2,
      @NonNull RadioButton rbSides4, @NonNull RadioGroup rgHasLeads,
      @NonNull RadioGroup rgLeadSides, @NonNull Spinner spinnerPackageType,
      @NonNull TextView tvResult) {
    this.rootView = rootView;
    this.btnAnalogs = btnAnalogs;
    this.btnAskCommunity = btnAskCommunity;
    this.btnCancelSearch = btnCancelSearch;
    this.btnSubmit = btnSubmit;
    this.etBlockType = etBlockType;
    this.etMarking = etMarking;
    this.etNotes = etNotes;
    this.etPinCount = etPinCount;
    this.etSizeL = etSizeL;
    this.etSizeW = etSizeW;
    this.qImageHint = qImageHint;
    this.qImagePreview = qImagePreview;
    this.qResultsList = qResultsList;
    this.rbHasLeadsNo = rbHasLeadsNo;
    this.rbHasLeadsYes = rbHasLeadsYes;
    this.rbSides2 = rbSides2;
    this.rbSides4 = rbSides4;
    this.rgHasLeads = rgHasLeads;
    this.rgLeadSides = rgLeadSides;
    this.spinnerPackageType = spinnerPackageType;
    this.tvResult = tvResult;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the layout's root is built without parent layout params, and nothing
   * is attached.
   */
  @NonNull
  public static FragmentQuestionnaireBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or parent.addView fails with a
   * NullPointerException after the layout has been inflated.
   */
  @NonNull
  public static FragmentQuestionnaireBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so inflate returns the layout's own root rather than the parent,
    // which bind needs. A non-null parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.fragment_questionnaire, parent, false);
    // Attaching is done by hand after inflation, so the result is the same root view whether or
    // not it gets added.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the layout's ScrollView root. Any other view type fails the cast on the
   * return line, and only after every lookup has succeeded.
   */
  @NonNull
  public static FragmentQuestionnaireBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up right now, so after a break it names the view that was missing.
    int id;
    // Each failed lookup breaks out of this labelled block to the throw below. Falling through to
    // the return happens only when all 21 lookups succeed.
    missingId: {
      // The order of lookups decides which ID gets reported. If both etNotes and tvResult are
      // absent, etNotes is named, because it is checked first and the search stops there.
      id = R.id.btnAnalogs;
      // findChildViewById is generic, so its result is cast to the declared type on assignment. A
      // view with this ID but of another class causes a ClassCastException here, not a null.
      MaterialButton btnAnalogs = ViewBindings.findChildViewById(rootView, id);
      if (btnAnalogs == null) {
        break missingId;
      }

      id = R.id.btnAskCommunity;
      MaterialButton btnAskCommunity = ViewBindings.findChildViewById(rootView, id);
      if (btnAskCommunity == null) {
        break missingId;
      }

      id = R.id.btnCancelSearch;
      MaterialButton btnCancelSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSearch == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.etBlockType;
      TextInputEditText etBlockType = ViewBindings.findChildViewById(rootView, id);
      if (etBlockType == null) {
        break missingId;
      }

      id = R.id.etMarking;
      TextInputEditText etMarking = ViewBindings.findChildViewById(rootView, id);
      if (etMarking == null) {
        break missingId;
      }

      id = R.id.etNotes;
      TextInputEditText etNotes = ViewBindings.findChildViewById(rootView, id);
      if (etNotes == null) {
        break missingId;
      }

      id = R.id.etPinCount;
      TextInputEditText etPinCount = ViewBindings.findChildViewById(rootView, id);
      if (etPinCount == null) {
        break missingId;
      }

      id = R.id.etSizeL;
      TextInputEditText etSizeL = ViewBindings.findChildViewById(rootView, id);
      if (etSizeL == null) {
        break missingId;
      }

      id = R.id.etSizeW;
      TextInputEditText etSizeW = ViewBindings.findChildViewById(rootView, id);
      if (etSizeW == null) {
        break missingId;
      }

      id = R.id.qImageHint;
      TextView qImageHint = ViewBindings.findChildViewById(rootView, id);
      if (qImageHint == null) {
        break missingId;
      }

      id = R.id.qImagePreview;
      ImageView qImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (qImagePreview == null) {
        break missingId;
      }

      id = R.id.qResultsList;
      RecyclerView qResultsList = ViewBindings.findChildViewById(rootView, id);
      if (qResultsList == null) {
        break missingId;
      }

      id = R.id.rbHasLeadsNo;
      RadioButton rbHasLeadsNo = ViewBindings.findChildViewById(rootView, id);
      if (rbHasLeadsNo == null) {
        break missingId;
      }

      id = R.id.rbHasLeadsYes;
      RadioButton rbHasLeadsYes = ViewBindings.findChildViewById(rootView, id);
      if (rbHasLeadsYes == null) {
        break missingId;
      }

      id = R.id.rbSides2;
      RadioButton rbSides2 = ViewBindings.findChildViewById(rootView, id);
      if (rbSides2 == null) {
        break missingId;
      }

      id = R.id.rbSides4;
      RadioButton rbSides4 = ViewBindings.findChildViewById(rootView, id);
      if (rbSides4 == null) {
        break missingId;
      }

      id = R.id.rgHasLeads;
      RadioGroup rgHasLeads = ViewBindings.findChildViewById(rootView, id);
      if (rgHasLeads == null) {
        break missingId;
      }

      id = R.id.rgLeadSides;
      RadioGroup rgLeadSides = ViewBindings.findChildViewById(rootView, id);
      if (rgLeadSides == null) {
        break missingId;
      }

      id = R.id.spinnerPackageType;
      Spinner spinnerPackageType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPackageType == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      return new FragmentQuestionnaireBinding((ScrollView) rootView, btnAnalogs, btnAskCommunity,
          btnCancelSearch, btnSubmit, etBlockType, etMarking, etNotes, etPinCount, etSizeL, etSizeW,
          qImageHint, qImagePreview, qResultsList, rbHasLeadsNo, rbHasLeadsYes, rbSides2, rbSides4,
          rgHasLeads, rgLeadSides, spinnerPackageType, tvResult);
    }
    // getResourceName turns the numeric ID back into its package:type/entry name, so the message
    // names the missing view, for example an entry of id/tvResult.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing ID is ever reported. A layout that lacks two views needs two separate
    // runs to reveal both.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
