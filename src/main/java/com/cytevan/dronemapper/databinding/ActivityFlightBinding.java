/*
 * Holds typed references to the flight screen's views so callers need not look each one up. A
 * static inflate builds the activity_flight layout and hands its root to bind. bind finds every
 * required child by id and throws a NullPointerException naming the first one that is absent. Only
 * when all are found does it call the private constructor, so every public field of a returned
 * instance is non-null, and getRoot returns the layout's top-level FrameLayout.
 */
package com.cytevan.dronemapper.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevan.dronemapper.R;

public final class ActivityFlightBinding implements ViewBinding {
  @NonNull
  public final Button btnAbort;

  @NonNull
  public final Button btnPause;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Button btnResume;

  @NonNull
  public final Button btnSnapshot;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnVideoToggle;

  @NonNull
  public final TextView checks;

  @NonNull
  public final TextView progress;

  @NonNull
  public final TextView telemetry;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView videoOverlay;

  @NonNull
  public final View videoScrim;

  @NonNull
  public final TextView videoStatus;

  @NonNull
  public final TextureView videoView;

  /**
   * Kept private and typed as FrameLayout; bind casts the inflated root to that type, so callers
   * of getRoot need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Private, so an instance exists only through bind, after every lookup has returned a non-null
   * view; the constructor itself only stores its arguments.
   */
  private ActivityFlightBinding(@NonNull FrameLayout rootView, @NonNull Button btnAbort,
      @NonNull Button btnPause, @NonNull Button btnRefresh, @NonNull Button btnResume,
      @NonNull Button btnSnapshot, @NonNull Button btnStart, @NonNull Button btnVideoToggle,
      @NonNull TextView checks, @NonNull TextView progress, @NonNull TextView telemetry,
      @NonNull TextView title, @NonNull TextView videoOverlay, @NonNull View videoScrim,
      @NonNull TextView videoStatus, @NonNull TextureView videoView) {
    this.rootView = rootView;
    this.btnAbort = btnAbort;
    this.btnPause = btnPause;
    this.btnRefresh = btnRefresh;
    this.btnResume = btnResume;
    this.btnSnapshot = btnSnapshot;
    this.btnStart = btnStart;
    this.btnVideoToggle = btnVideoToggle;
    this.checks = checks;
    this.progress = progress;
    this.telemetry = telemetry;
    this.title = title;
    this.videoOverlay = videoOverlay;
    this.videoScrim = videoScrim;
    this.videoStatus = videoStatus;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFlightBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the layout root rather than parent,
    // while a non-null parent still lets the root's layout attributes produce params; attaching is
    // then done by hand, and with attachToParent true and a null parent, addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_flight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFlightBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    // Lookups run in field order and search rootView's descendants; each result goes into a typed
    // local, so an id that names a view of another class fails with a ClassCastException rather
    // than a null.
    missingId: {
      id = R.id.btnAbort;
      Button btnAbort = ViewBindings.findChildViewById(rootView, id);
      if (btnAbort == null) {
        break missingId;
      }

      id = R.id.btnPause;
      Button btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnResume;
      Button btnResume = ViewBindings.findChildViewById(rootView, id);
      if (btnResume == null) {
        break missingId;
      }

      id = R.id.btnSnapshot;
      Button btnSnapshot = ViewBindings.findChildViewById(rootView, id);
      if (btnSnapshot == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnVideoToggle;
      Button btnVideoToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoToggle == null) {
        break missingId;
      }

      id = R.id.checks;
      TextView checks = ViewBindings.findChildViewById(rootView, id);
      if (checks == null) {
        break missingId;
      }

      id = R.id.progress;
      TextView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.telemetry;
      TextView telemetry = ViewBindings.findChildViewById(rootView, id);
      if (telemetry == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.videoOverlay;
      TextView videoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (videoOverlay == null) {
        break missingId;
      }

      id = R.id.videoScrim;
      // Declared as plain View, so any view class carrying this id satisfies the lookup.
      View videoScrim = ViewBindings.findChildViewById(rootView, id);
      if (videoScrim == null) {
        break missingId;
      }

      id = R.id.videoStatus;
      TextView videoStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoStatus == null) {
        break missingId;
      }

      id = R.id.videoView;
      TextureView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // The cast runs only after all fifteen children are found, so a root that is not a
      // FrameLayout fails here with a ClassCastException.
      return new ActivityFlightBinding((FrameLayout) rootView, btnAbort, btnPause, btnRefresh,
          btnResume, btnSnapshot, btnStart, btnVideoToggle, checks, progress, telemetry, title,
          videoOverlay, videoScrim, videoStatus, videoView);
    }
    // Reached only through a break; getResourceName gives the package:type/entry form, so a
    // missing videoView is reported with a name ending in :id/videoView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
