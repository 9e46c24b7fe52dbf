// Written as the Android view-binding generator writes it for activity_main.xml (no generator runs here).
package com.quararel.sbclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.quararel.sbclient.R;

/**
 * Holds the root and eleven child views of activity_main. Each view is found once in bind, so
 * callers reach it as a field instead of repeating lookups.
 */
public final class ActivityMainBinding {
  /**
   * The layout's top view, returned by getRoot; bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView version;

  @NonNull
  public final TextView username;

  @NonNull
  public final TextView expiryTime;

  @NonNull
  public final TextView status;

  @NonNull
  public final Button buttonConnect;

  @NonNull
  public final LinearLayout layoutSpeed;

  @NonNull
  public final TextView downloadSpeed;

  @NonNull
  public final TextView uploadSpeed;

  @NonNull
  public final RecyclerView servers;

  @NonNull
  public final Button buttonRefresh;

  @NonNull
  public final Button buttonPower;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull TextView version,
      @NonNull TextView username,
      @NonNull TextView expiryTime,
      @NonNull TextView status,
      @NonNull Button buttonConnect,
      @NonNull LinearLayout layoutSpeed,
      @NonNull TextView downloadSpeed,
      @NonNull TextView uploadSpeed,
      @NonNull RecyclerView servers,
      @NonNull Button buttonRefresh,
      @NonNull Button buttonPower) {
    this.rootView = rootView;
    this.version = version;
    this.username = username;
    this.expiryTime = expiryTime;
    this.status = status;
    this.buttonConnect = buttonConnect;
    this.layoutSpeed = layoutSpeed;
    this.downloadSpeed = downloadSpeed;
    this.uploadSpeed = uploadSpeed;
    this.servers = servers;
    this.buttonRefresh = buttonRefresh;
    this.buttonPower = buttonPower;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching. The returned view is then the layout
    // root rather than the parent, and it is added by hand below; parent only supplies the root's
    // layout parameters.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it names the view that was missing.
    int id;
    // A failed lookup breaks out of this labeled block and skips the constructor. Only when all
    // eleven views are found does the return run.
    missingId: {
      id = R.id.version;
      // findViewById searches rootView and its descendants, so each view may sit at any depth.
      TextView version = rootView.findViewById(id);
      if (version == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = rootView.findViewById(id);
      if (username == null) {
        break missingId;
      }

      id = R.id.expiryTime;
      TextView expiryTime = rootView.findViewById(id);
      if (expiryTime == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }

      id = R.id.buttonConnect;
      Button buttonConnect = rootView.findViewById(id);
      if (buttonConnect == null) {
        break missingId;
      }

      id = R.id.layoutSpeed;
      LinearLayout layoutSpeed = rootView.findViewById(id);
      if (layoutSpeed == null) {
        break missingId;
      }

      id = R.id.downloadSpeed;
      TextView downloadSpeed = rootView.findViewById(id);
      if (downloadSpeed == null) {
        break missingId;
      }

      id = R.id.uploadSpeed;
      TextView uploadSpeed = rootView.findViewById(id);
      if (uploadSpeed == null) {
        break missingId;
      }

      id = R.id.servers;
      RecyclerView servers = rootView.findViewById(id);
      if (servers == null) {
        break missingId;
      }

      id = R.id.buttonRefresh;
      Button buttonRefresh = rootView.findViewById(id);
      if (buttonRefresh == null) {
        break missingId;
      }

      id = R.id.buttonPower;
      Button buttonPower = rootView.findViewById(id);
      if (buttonPower == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, version, username, expiryTime, status, buttonConnect, layoutSpeed, downloadSpeed, uploadSpeed, servers, buttonRefresh, buttonPower);
    }
    // Only the first missing view is named. For example, a layout without downloadSpeed fails with
    // a package:id/downloadSpeed name even if later views are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a binding never holds a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
