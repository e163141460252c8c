/*
 * Collects the main screen's thirteen views behind typed final fields. The static inflate methods
 * build activity_main and delegate to bind, which checks each id in turn, from accountStatus to
 * sdkStatus. It stops at the first one that is absent by throwing a NullPointerException carrying
 * that view's resource name. The private constructor is reached only when every lookup succeeded,
 * so all fields of a returned binding are non-null, and getRoot hands back the ScrollView root.
 */
package com.cytevan.dronemapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevan.dronemapper.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  public final TextView accountStatus;

  @NonNull
  public final Button btnAccountSettings;

  @NonNull
  public final Button btnImport;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnMissions;

  @NonNull
  public final Button btnOpenLast;

  @NonNull
  public final Button btnStockpile;

  @NonNull
  public final Button btnTutorial;

  @NonNull
  public final TextView keyHint;

  @NonNull
  public final TextView mosaicStatus;

  @NonNull
  public final TextView productStatus;

  @NonNull
  public final TextView sdkStatus;

  /**
   * Private and typed as ScrollView, matching the cast in bind; callers reach it through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Stores arguments in the same order bind finds them; a new view needs a field, a parameter
   * here, an assignment and a lookup in bind.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView accountStatus,
      @NonNull Button btnAccountSettings, @NonNull Button btnImport, @NonNull Button btnLogin,
      @NonNull Button btnLogout, @NonNull Button btnMissions, @NonNull Button btnOpenLast,
      @NonNull Button btnStockpile, @NonNull Button btnTutorial, @NonNull TextView keyHint,
      @NonNull TextView mosaicStatus, @NonNull TextView productStatus, @NonNull TextView sdkStatus) {
    this.rootView = rootView;
    this.accountStatus = accountStatus;
    this.btnAccountSettings = btnAccountSettings;
    this.btnImport = btnImport;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.btnMissions = btnMissions;
    this.btnOpenLast = btnOpenLast;
    this.btnStockpile = btnStockpile;
    this.btnTutorial = btnTutorial;
    this.keyHint = keyHint;
    this.mosaicStatus = mosaicStatus;
    this.productStatus = productStatus;
    this.sdkStatus = sdkStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes yield no layout params until it is added to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to inflate, so the return is always the layout root, not
    // parent; addView then attaches it, and throws if parent is null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already-inflated view, as long as all thirteen ids are found below it.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    // Only the first absent view is reported; if several are missing, fixing one exposes the next
    // on the following run, and a view of the wrong class fails its typed assignment with
    // ClassCastException.
    missingId: {
      id = R.id.accountStatus;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.btnAccountSettings;
      Button btnAccountSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnAccountSettings == null) {
        break missingId;
      }

      id = R.id.btnImport;
      Button btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnMissions;
      Button btnMissions = ViewBindings.findChildViewById(rootView, id);
      if (btnMissions == null) {
        break missingId;
      }

      id = R.id.btnOpenLast;
      Button btnOpenLast = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenLast == null) {
        break missingId;
      }

      id = R.id.btnStockpile;
      Button btnStockpile = ViewBindings.findChildViewById(rootView, id);
      if (btnStockpile == null) {
        break missingId;
      }

      id = R.id.btnTutorial;
      Button btnTutorial = ViewBindings.findChildViewById(rootView, id);
      if (btnTutorial == null) {
        break missingId;
      }

      id = R.id.keyHint;
      TextView keyHint = ViewBindings.findChildViewById(rootView, id);
      if (keyHint == null) {
        break missingId;
      }

      id = R.id.mosaicStatus;
      TextView mosaicStatus = ViewBindings.findChildViewById(rootView, id);
      if (mosaicStatus == null) {
        break missingId;
      }

      id = R.id.productStatus;
      TextView productStatus = ViewBindings.findChildViewById(rootView, id);
      if (productStatus == null) {
        break missingId;
      }

      id = R.id.sdkStatus;
      TextView sdkStatus = ViewBindings.findChildViewById(rootView, id);
      if (sdkStatus == null) {
        break missingId;
      }

      // The cast happens last, so a wrong root type surfaces only when every child exists.
      return new ActivityMainBinding((ScrollView) rootView, accountStatus, btnAccountSettings,
          btnImport, btnLogin, btnLogout, btnMissions, btnOpenLast, btnStockpile, btnTutorial,
          keyHint, mosaicStatus, productStatus, sdkStatus);
    }
    // getResourceName returns package:type/entry, so a missing keyHint gives a message ending in
    // :id/keyHint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
