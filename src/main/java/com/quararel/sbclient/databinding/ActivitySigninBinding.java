// Written as the Android view-binding generator writes it for activity_signin.xml (no generator runs here).
package com.quararel.sbclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.quararel.sbclient.R;

/**
 * Binds the username field, the remember check box and the connect and purchase buttons of
 * activity_signin, each found once.
 */
public final class ActivitySigninBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText username;

  @NonNull
  public final CheckBox remember;

  @NonNull
  public final Button buttonConnect;

  @NonNull
  public final Button buttonPurchase;

  /**
   * Private; bind is the only caller and passes only views it has found.
   */
  private ActivitySigninBinding(@NonNull LinearLayout rootView,
      @NonNull EditText username,
      @NonNull CheckBox remember,
      @NonNull Button buttonConnect,
      @NonNull Button buttonPurchase) {
    this.rootView = rootView;
    this.username = username;
    this.remember = remember;
    this.buttonConnect = buttonConnect;
    this.buttonPurchase = buttonPurchase;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySigninBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySigninBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the inflater returns the layout root itself, which bind
    // needs.
    View root = inflater.inflate(R.layout.activity_signin, parent, false);
    // Needs a non-null parent when true; addView then attaches the root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySigninBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it still holds the missing view's id.
    int id;
    // Lookups run username, remember, buttonConnect, buttonPurchase. The first null one breaks
    // out, and the rest are not tried.
    missingId: {
      id = R.id.username;
      EditText username = rootView.findViewById(id);
      if (username == null) {
        break missingId;
      }

      id = R.id.remember;
      CheckBox remember = rootView.findViewById(id);
      if (remember == null) {
        break missingId;
      }

      id = R.id.buttonConnect;
      Button buttonConnect = rootView.findViewById(id);
      if (buttonConnect == null) {
        break missingId;
      }

      id = R.id.buttonPurchase;
      Button buttonPurchase = rootView.findViewById(id);
      if (buttonPurchase == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; the root must be a LinearLayout for the cast.
      return new ActivitySigninBinding((LinearLayout) rootView, username, remember, buttonConnect, buttonPurchase);
    }
    // getResourceName turns the id into a package:type/name string, for example one ending in
    // id/remember when that box is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
