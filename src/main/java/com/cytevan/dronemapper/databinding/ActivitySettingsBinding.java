/*
 * Binds the account settings layout, with its password fields, action buttons and the error, ok
 * and who text views, to typed final fields. inflate builds activity_settings and passes the root
 * to bind, which looks up all nine ids in turn and throws a NullPointerException naming the first
 * not found. The private constructor is reached only when every lookup succeeds, so a returned
 * instance has no null fields, and getRoot returns the ScrollView root.
 */
package com.cytevan.dronemapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevan.dronemapper.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  public final Button btnChangePassword;

  @NonNull
  public final Button btnDeleteAccount;

  @NonNull
  public final Button btnTutorial;

  @NonNull
  public final EditText currentPassword;

  @NonNull
  public final EditText deletePassword;

  @NonNull
  public final TextView error;

  @NonNull
  public final EditText newPassword;

  @NonNull
  public final TextView ok;

  @NonNull
  public final TextView who;

  /**
   * Private ScrollView root, set from bind's cast and exposed only via getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull Button btnChangePassword, @NonNull Button btnDeleteAccount,
      @NonNull Button btnTutorial, @NonNull EditText currentPassword,
      @NonNull EditText deletePassword, @NonNull TextView error, @NonNull EditText newPassword,
      @NonNull TextView ok, @NonNull TextView who) {
    this.rootView = rootView;
    this.btnChangePassword = btnChangePassword;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnTutorial = btnTutorial;
    this.currentPassword = currentPassword;
    this.deletePassword = deletePassword;
    this.error = error;
    this.newPassword = newPassword;
    this.ok = ok;
    this.who = who;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout params and no attachment; the caller must place the root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root instead of parent; the addView that follows requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    // Lookups follow the field order, and each typed local rejects a view of the wrong class with
    // ClassCastException; a layout that drops any of the three EditText fields fails here rather
    // than later, when a field is read.
    missingId: {
      id = R.id.btnChangePassword;
      Button btnChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePassword == null) {
        break missingId;
      }

      id = R.id.btnDeleteAccount;
      Button btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btnTutorial;
      Button btnTutorial = ViewBindings.findChildViewById(rootView, id);
      if (btnTutorial == null) {
        break missingId;
      }

      id = R.id.currentPassword;
      EditText currentPassword = ViewBindings.findChildViewById(rootView, id);
      if (currentPassword == null) {
        break missingId;
      }

      id = R.id.deletePassword;
      EditText deletePassword = ViewBindings.findChildViewById(rootView, id);
      if (deletePassword == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.newPassword;
      EditText newPassword = ViewBindings.findChildViewById(rootView, id);
      if (newPassword == null) {
        break missingId;
      }

      id = R.id.ok;
      TextView ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.who;
      TextView who = ViewBindings.findChildViewById(rootView, id);
      if (who == null) {
        break missingId;
      }

      // Only now is the root cast to ScrollView, so a wrong root type shows up after all nine
      // children exist.
      return new ActivitySettingsBinding((ScrollView) rootView, btnChangePassword,
          btnDeleteAccount, btnTutorial, currentPassword, deletePassword, error, newPassword, ok,
          who);
    }
    // getResourceName yields package:type/entry, so a missing deletePassword reports a name ending
    // in :id/deletePassword.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
