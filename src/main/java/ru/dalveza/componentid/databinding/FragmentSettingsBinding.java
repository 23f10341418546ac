/*
 * Binds the fragment_settings layout to twelve typed final fields under a ScrollView root. Callers
 * either inflate the layout through inflate, which always inflates without attaching and then
 * calls bind, or call bind directly on an existing root. bind walks the IDs in a fixed order and
 * returns a binding only when every view is found. It raises a NullPointerException naming the
 * first missing ID otherwise.
 */
package ru.dalveza.componentid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.dalveza.componentid.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView appVersionText;

  @NonNull
  public final TextView connStatus;

  @NonNull
  public final TextView deviceIdText;

  /**
   * A LinearLayout rather than a list widget, so any rows shown in it are child views added
   * directly to this container.
   */
  @NonNull
  public final LinearLayout historyList;

  @NonNull
  public final Button historyLoad;

  @NonNull
  public final TextView historyText;

  @NonNull
  public final Button logClear;

  @NonNull
  public final TextView logText;

  @NonNull
  public final Button logToggle;

  @NonNull
  public final Button serverCheck;

  @NonNull
  public final Button serverSave;

  /**
   * A plain EditText; reading or changing its text is left to callers.
   */
  @NonNull
  public final EditText serverUrl;

  /**
   * Reached only from bind, once all twelve lookups have returned non-null views.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView appVersionText,
      @NonNull TextView connStatus, @NonNull TextView deviceIdText,
      @NonNull LinearLayout historyList, @NonNull Button historyLoad,
      @NonNull TextView historyText, @NonNull Button logClear, @NonNull TextView logText,
      @NonNull Button logToggle, @NonNull Button serverCheck, @NonNull Button serverSave,
      @NonNull EditText serverUrl) {
    this.rootView = rootView;
    this.appVersionText = appVersionText;
    this.connStatus = connStatus;
    this.deviceIdText = deviceIdText;
    this.historyList = historyList;
    this.historyLoad = historyLoad;
    this.historyText = historyText;
    this.logClear = logClear;
    this.logText = logText;
    this.logToggle = logToggle;
    this.serverCheck = serverCheck;
    this.serverSave = serverSave;
    this.serverUrl = serverUrl;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent, so no container layout params are applied to the root, and it is left unattached.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent combined with attachToParent true makes parent.addView throw a
   * NullPointerException.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so bind receives the layout's own ScrollView root. Attachment,
    // if requested, follows as a separate step.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ScrollView for the final cast to succeed. Each lookup also requires the
   * view found to match its declared type, or the assignment throws a ClassCastException.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Tracks the ID under lookup, so the throw after the block can name the one that failed.
    int id;
    // The first null lookup jumps past the return. For example, if historyLoad is absent, the
    // lookups for historyText through serverUrl never run.
    missingId: {
      id = R.id.appVersionText;
      TextView appVersionText = ViewBindings.findChildViewById(rootView, id);
      if (appVersionText == null) {
        break missingId;
      }

      id = R.id.connStatus;
      TextView connStatus = ViewBindings.findChildViewById(rootView, id);
      if (connStatus == null) {
        break missingId;
      }

      id = R.id.deviceIdText;
      TextView deviceIdText = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdText == null) {
        break missingId;
      }

      id = R.id.historyList;
      LinearLayout historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = R.id.historyLoad;
      Button historyLoad = ViewBindings.findChildViewById(rootView, id);
      if (historyLoad == null) {
        break missingId;
      }

      id = R.id.historyText;
      TextView historyText = ViewBindings.findChildViewById(rootView, id);
      if (historyText == null) {
        break missingId;
      }

      id = R.id.logClear;
      Button logClear = ViewBindings.findChildViewById(rootView, id);
      if (logClear == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.logToggle;
      Button logToggle = ViewBindings.findChildViewById(rootView, id);
      if (logToggle == null) {
        break missingId;
      }

      id = R.id.serverCheck;
      Button serverCheck = ViewBindings.findChildViewById(rootView, id);
      if (serverCheck == null) {
        break missingId;
      }

      id = R.id.serverSave;
      Button serverSave = ViewBindings.findChildViewById(rootView, id);
      if (serverSave == null) {
        break missingId;
      }

      id = R.id.serverUrl;
      EditText serverUrl = ViewBindings.findChildViewById(rootView, id);
      if (serverUrl == null) {
        break missingId;
      }

      return new FragmentSettingsBinding((ScrollView) rootView, appVersionText, connStatus,
          deviceIdText, historyList, historyLoad, historyText, logClear, logText, logToggle,
          serverCheck, serverSave, serverUrl);
    }
    // The resource name of the last attempted ID becomes part of the exception message, so the
    // missing view can be identified from the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
