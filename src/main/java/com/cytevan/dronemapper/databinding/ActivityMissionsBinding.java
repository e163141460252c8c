/*
 * Wraps the missions screen. inflate builds activity_missions, and bind looks up the refresh
 * button, the missionsList container and the missionsStatus text, throwing a NullPointerException
 * named after the first id it cannot find. The private constructor runs only after all three are
 * found, so the fields are never null, and getRoot returns the LinearLayout at the layout's top.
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

public final class ActivityMissionsBinding implements ViewBinding {
  @NonNull
  public final Button btnRefreshMissions;

  /**
   * Typed as LinearLayout so children can be added to it directly, apart from the root
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout missionsList;

  @NonNull
  public final TextView missionsStatus;

  @NonNull
  private final LinearLayout rootView;

  private ActivityMissionsBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnRefreshMissions, @NonNull LinearLayout missionsList,
      @NonNull TextView missionsStatus) {
    this.rootView = rootView;
    this.btnRefreshMissions = btnRefreshMissions;
    this.missionsList = missionsList;
    this.missionsStatus = missionsStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root because attaching is left to the following addView, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_missions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMissionsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.btnRefreshMissions;
      Button btnRefreshMissions = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshMissions == null) {
        break missingId;
      }

      id = R.id.missionsList;
      LinearLayout missionsList = ViewBindings.findChildViewById(rootView, id);
      if (missionsList == null) {
        break missingId;
      }

      id = R.id.missionsStatus;
      TextView missionsStatus = ViewBindings.findChildViewById(rootView, id);
      if (missionsStatus == null) {
        break missingId;
      }

      // The root cast runs only after all three lookups returned views.
      return new ActivityMissionsBinding((LinearLayout) rootView, btnRefreshMissions, missionsList,
          missionsStatus);
    }
    // Gives the package:type/entry name, for example one ending in :id/missionsList if that
    // container is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
