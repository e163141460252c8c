/*
 * Gives typed, non-null access to the views of the tutorial screen layout: back, next and skip
 * buttons plus title, body and count text views under a LinearLayout root. Inflating always goes
 * through bind, which finds each view by id in a fixed order. bind throws on the first view it
 * cannot find, naming that id.
 */
package com.cytevan.dronemapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevan.dronemapper.R;

/**
 * Layout bindings for layout file activity_tutorial.xml.
 */
public final class ActivityTutorialBinding implements ViewBinding {
  /**
   * bind casts the view it receives to LinearLayout, so the layout's root element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnTutorialBack;

  @NonNull
  public final Button btnTutorialNext;

  @NonNull
  public final Button btnTutorialSkip;

  @NonNull
  public final TextView tutorialBody;

  @NonNull
  public final TextView tutorialCount;

  @NonNull
  public final TextView tutorialTitle;

  /**
   * Only bind calls this, after every view has been found, so no field is ever null.
   */
  private ActivityTutorialBinding(@NonNull LinearLayout rootView, @NonNull Button btnTutorialBack,
      @NonNull Button btnTutorialNext, @NonNull Button btnTutorialSkip,
      @NonNull TextView tutorialBody, @NonNull TextView tutorialCount,
      @NonNull TextView tutorialTitle) {
    this.rootView = rootView;
    this.btnTutorialBack = btnTutorialBack;
    this.btnTutorialNext = btnTutorialNext;
    this.btnTutorialSkip = btnTutorialSkip;
    this.tutorialBody = tutorialBody;
    this.tutorialCount = tutorialCount;
    this.tutorialTitle = tutorialTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so root is the layout's own top view rather than the parent; if
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTutorialBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error names the first missing view.
    int id;
    // Each view found is checked at once; the first null jumps past the return with id naming that
    // view.
    missingId: {
      id = R.id.btnTutorialBack;
      Button btnTutorialBack = ViewBindings.findChildViewById(rootView, id);
      if (btnTutorialBack == null) {
        break missingId;
      }

      id = R.id.btnTutorialNext;
      Button btnTutorialNext = ViewBindings.findChildViewById(rootView, id);
      if (btnTutorialNext == null) {
        break missingId;
      }

      id = R.id.btnTutorialSkip;
      Button btnTutorialSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnTutorialSkip == null) {
        break missingId;
      }

      id = R.id.tutorialBody;
      TextView tutorialBody = ViewBindings.findChildViewById(rootView, id);
      if (tutorialBody == null) {
        break missingId;
      }

      id = R.id.tutorialCount;
      TextView tutorialCount = ViewBindings.findChildViewById(rootView, id);
      if (tutorialCount == null) {
        break missingId;
      }

      id = R.id.tutorialTitle;
      TextView tutorialTitle = ViewBindings.findChildViewById(rootView, id);
      if (tutorialTitle == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when rootView is not a LinearLayout.
      return new ActivityTutorialBinding((LinearLayout) rootView, btnTutorialBack, btnTutorialNext,
          btnTutorialSkip, tutorialBody, tutorialCount, tutorialTitle);
    }
    // Reached only after a break, so id always holds the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
