/*
 * Gives the preview screen typed access to its preflight button, the WebView named mapView and the
 * summary text. inflate builds activity_preview and delegates to bind, which finds each id under
 * the root in that order and throws a NullPointerException naming the first absent one. Only a
 * full set reaches the private constructor, so no field is null, and getRoot returns the
 * LinearLayout root.
 */
package com.cytevan.dronemapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevan.dronemapper.R;

public final class ActivityPreviewBinding implements ViewBinding {
  @NonNull
  public final Button btnPreflight;

  @NonNull
  public final WebView mapView;

  @NonNull
  public final TextView summary;

  @NonNull
  private final LinearLayout rootView;

  private ActivityPreviewBinding(@NonNull LinearLayout rootView, @NonNull Button btnPreflight,
      @NonNull WebView mapView, @NonNull TextView summary) {
    this.rootView = rootView;
    this.btnPreflight = btnPreflight;
    this.mapView = mapView;
    this.summary = summary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the layout root comes back; a null parent with attachToParent true
    // makes addView throw.
    View root = inflater.inflate(R.layout.activity_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreviewBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.btnPreflight;
      Button btnPreflight = ViewBindings.findChildViewById(rootView, id);
      if (btnPreflight == null) {
        break missingId;
      }

      id = R.id.mapView;
      // Assigned to a WebView local, so a view of another class under this id throws
      // ClassCastException here.
      WebView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // The LinearLayout cast is the last step and fails only if the root has another type.
      return new ActivityPreviewBinding((LinearLayout) rootView, btnPreflight, mapView, summary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
