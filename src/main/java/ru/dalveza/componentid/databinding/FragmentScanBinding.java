/*
 * Binds the fragment_scan layout, giving callers typed final fields for its eleven required views
 * under a ScrollView root. Both inflate overloads inflate without attaching, optionally add the
 * root to the parent, and then pass it to bind. bind checks each ID in turn, builds the binding
 * only when every view exists, and throws naming the first missing ID otherwise. getRoot returns
 * the same ScrollView that was bound.
 */
package ru.dalveza.componentid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.dalveza.componentid.R;

/**
 * Each public field is final and non-null once construction succeeds. A binding therefore reflects
 * one specific inflated view tree and is not updated if views are replaced later.
 */
public final class FragmentScanBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as FloatingActionButton, unlike the other three buttons, so bind's assignment requires
   * that exact class (or a subclass) under this ID.
   */
  @NonNull
  public final FloatingActionButton btnCrop;

  @NonNull
  public final MaterialButton btnPickGallery;

  @NonNull
  public final MaterialButton btnRecognize;

  @NonNull
  public final MaterialButton btnTakePhoto;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView resultsList;

  @NonNull
  public final Spinner spinnerPhotoView;

  @NonNull
  public final TextView tvPhotoState;

  @NonNull
  public final TextView tvRecognizeResult;

  @NonNull
  public final TextView tvResultTitle;

  /**
   * Only bind calls this, after confirming that every argument was found.
   */
  private FragmentScanBinding(@NonNull ScrollView rootView, @NonNull FloatingActionButton btnCrop,
      @NonNull MaterialButton btnPickGallery, @NonNull MaterialButton btnRecognize,
      @NonNull MaterialButton btnTakePhoto, @NonNull ImageView imagePreview,
      @NonNull ProgressBar progress, @NonNull RecyclerView resultsList,
      @NonNull Spinner spinnerPhotoView, @NonNull TextView tvPhotoState,
      @NonNull TextView tvRecognizeResult, @NonNull TextView tvResultTitle) {
    this.rootView = rootView;
    this.btnCrop = btnCrop;
    this.btnPickGallery = btnPickGallery;
    this.btnRecognize = btnRecognize;
    this.btnTakePhoto = btnTakePhoto;
    this.imagePreview = imagePreview;
    this.progress = progress;
    this.resultsList = resultsList;
    this.spinnerPhotoView = spinnerPhotoView;
    this.tvPhotoState = tvPhotoState;
    this.tvRecognizeResult = tvRecognizeResult;
    this.tvResultTitle = tvResultTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent given, the root gets no layout params derived from a container, and nothing is
   * attached.
   */
  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true with a null parent throws a NullPointerException at addView, after the
   * inflation has already happened.
   */
  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so inflate returns the layout root itself. That root is
    // what bind expects, whatever attachToParent says.
    View root = inflater.inflate(R.layout.fragment_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView is a ScrollView. The cast at the return would throw a
   * ClassCastException only once all eleven lookups have passed.
   */
  @NonNull
  public static FragmentScanBinding bind(@NonNull View rootView) {
    int id;
    // A null from any lookup leaves this block early, so the constructor is reached only with
    // every view present.
    missingId: {
      // Checked in field order from btnCrop to tvResultTitle. If several views are missing, the
      // earliest in this order is the one reported.
      id = R.id.btnCrop;
      FloatingActionButton btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.btnPickGallery;
      MaterialButton btnPickGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnPickGallery == null) {
        break missingId;
      }

      id = R.id.btnRecognize;
      MaterialButton btnRecognize = ViewBindings.findChildViewById(rootView, id);
      if (btnRecognize == null) {
        break missingId;
      }

      id = R.id.btnTakePhoto;
      MaterialButton btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
        break missingId;
      }

      id = R.id.imagePreview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.resultsList;
      RecyclerView resultsList = ViewBindings.findChildViewById(rootView, id);
      if (resultsList == null) {
        break missingId;
      }

      id = R.id.spinnerPhotoView;
      Spinner spinnerPhotoView = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPhotoView == null) {
        break missingId;
      }

      id = R.id.tvPhotoState;
      TextView tvPhotoState = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoState == null) {
        break missingId;
      }

      id = R.id.tvRecognizeResult;
      TextView tvRecognizeResult = ViewBindings.findChildViewById(rootView, id);
      if (tvRecognizeResult == null) {
        break missingId;
      }

      id = R.id.tvResultTitle;
      TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultTitle == null) {
        break missingId;
      }

      return new FragmentScanBinding((ScrollView) rootView, btnCrop, btnPickGallery, btnRecognize,
          btnTakePhoto, imagePreview, progress, resultsList, spinnerPhotoView, tvPhotoState,
          tvRecognizeResult, tvResultTitle);
    }
    // id still holds the ID of the failed lookup, which is converted to its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
