/*
 * Gives typed, non-null access to the views of the stockpile screen layout: a ScrollView root
 * holding five buttons, a progress bar with stage and percent text views, a status text view and a
 * list container. Either inflate overload builds the layout and hands its root to bind. bind
 * resolves every view by id in a fixed order and stops at the first one that is absent. A built
 * instance only holds these references and adds no behaviour of its own.
 */
package com.cytevan.dronemapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevan.dronemapper.R;

/**
 * Layout bindings for layout file activity_stockpile.xml.
 */
public final class ActivityStockpileBinding implements ViewBinding {
  /**
   * Outermost view of the layout; bind casts the view it is given to ScrollView, so the layout's
   * root element must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBuildMosaic;

  @NonNull
  public final Button btnComputeVolume;

  @NonNull
  public final Button btnProcessSurvey;

  @NonNull
  public final Button btnRefreshJobs;

  @NonNull
  public final Button btnUploadPhotos;

  @NonNull
  public final ProgressBar processBar;

  @NonNull
  public final TextView processPct;

  @NonNull
  public final TextView processStage;

  /**
   * Container for stockpile list.
   */
  @NonNull
  public final LinearLayout stockpileList;

  @NonNull
  public final TextView stockpileStatus;

  /**
   * Private so instances come only from bind, which has already checked each argument for null
   * before calling it.
   */
  private ActivityStockpileBinding(@NonNull ScrollView rootView, @NonNull Button btnBuildMosaic,
      @NonNull Button btnComputeVolume, @NonNull Button btnProcessSurvey,
      @NonNull Button btnRefreshJobs, @NonNull Button btnUploadPhotos,
      @NonNull ProgressBar processBar, @NonNull TextView processPct,
      @NonNull TextView processStage, @NonNull LinearLayout stockpileList,
      @NonNull TextView stockpileStatus) {
    this.rootView = rootView;
    this.btnBuildMosaic = btnBuildMosaic;
    this.btnComputeVolume = btnComputeVolume;
    this.btnProcessSurvey = btnProcessSurvey;
    this.btnRefreshJobs = btnRefreshJobs;
    this.btnUploadPhotos = btnUploadPhotos;
    this.processBar = processBar;
    this.processPct = processPct;
    this.processStage = processStage;
    this.stockpileList = stockpileList;
    this.stockpileStatus = stockpileStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStockpileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params derived from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStockpileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because LayoutInflater returns the parent, not the new
    // root, when it attaches; adding the view by hand below keeps root as the layout's own top
    // view for bind to search.
    View root = inflater.inflate(R.layout.activity_stockpile, parent, false);
    // parent must be non-null whenever attachToParent is true, otherwise addView is called on null
    // and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStockpileBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error names the first missing view.
    int id;
    // A null lookup breaks out of this labelled block with id still set to that view's id; leaving
    // the block any other way than the return below means a view was missing.
    missingId: {
      id = R.id.btnBuildMosaic;
      Button btnBuildMosaic = ViewBindings.findChildViewById(rootView, id);
      if (btnBuildMosaic == null) {
        break missingId;
      }

      id = R.id.btnComputeVolume;
      Button btnComputeVolume = ViewBindings.findChildViewById(rootView, id);
      if (btnComputeVolume == null) {
        break missingId;
      }

      id = R.id.btnProcessSurvey;
      Button btnProcessSurvey = ViewBindings.findChildViewById(rootView, id);
      if (btnProcessSurvey == null) {
        break missingId;
      }

      id = R.id.btnRefreshJobs;
      Button btnRefreshJobs = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshJobs == null) {
        break missingId;
      }

      id = R.id.btnUploadPhotos;
      Button btnUploadPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadPhotos == null) {
        break missingId;
      }

      id = R.id.processBar;
      ProgressBar processBar = ViewBindings.findChildViewById(rootView, id);
      if (processBar == null) {
        break missingId;
      }

      id = R.id.processPct;
      TextView processPct = ViewBindings.findChildViewById(rootView, id);
      if (processPct == null) {
        break missingId;
      }

      id = R.id.processStage;
      TextView processStage = ViewBindings.findChildViewById(rootView, id);
      if (processStage == null) {
        break missingId;
      }

      id = R.id.stockpileList;
      LinearLayout stockpileList = ViewBindings.findChildViewById(rootView, id);
      if (stockpileList == null) {
        break missingId;
      }

      id = R.id.stockpileStatus;
      TextView stockpileStatus = ViewBindings.findChildViewById(rootView, id);
      if (stockpileStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ScrollView, for example when the view comes
      // from a different layout that happens to share these ids.
      return new ActivityStockpileBinding((ScrollView) rootView, btnBuildMosaic,
          btnComputeVolume, btnProcessSurvey, btnRefreshJobs, btnUploadPhotos, processBar,
          processPct, processStage, stockpileList, stockpileStatus);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry, e.g.
    // ending in id/processBar, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
