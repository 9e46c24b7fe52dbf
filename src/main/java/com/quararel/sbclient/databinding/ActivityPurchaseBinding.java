// Written as the Android view-binding generator writes it for activity_purchase.xml (no generator runs here).
package com.quararel.sbclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.quararel.sbclient.R;

/**
 * Binds the toolbar, plan list and purchase button of activity_purchase, each found once when bind
 * runs.
 */
public final class ActivityPurchaseBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RecyclerView plans;

  @NonNull
  public final Button buttonPurchase;

  /**
   * Reached only through bind, so every field is non-null.
   */
  private ActivityPurchaseBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar toolbar,
      @NonNull RecyclerView plans,
      @NonNull Button buttonPurchase) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.plans = plans;
    this.buttonPurchase = buttonPurchase;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added below, so bind receives the layout's own root
    // view.
    View root = inflater.inflate(R.layout.activity_purchase, parent, false);
    // Attaching requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPurchaseBinding bind(@NonNull View rootView) {
    // Records the id of each lookup in turn, so a failure can name it.
    int id;
    // Lookups run toolbar, plans, buttonPurchase. The first missing view breaks out of this block,
    // skipping the return and reaching the throw.
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.plans;
      RecyclerView plans = rootView.findViewById(id);
      if (plans == null) {
        break missingId;
      }

      id = R.id.buttonPurchase;
      Button buttonPurchase = rootView.findViewById(id);
      if (buttonPurchase == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast fails.
      return new ActivityPurchaseBinding((LinearLayout) rootView, toolbar, plans, buttonPurchase);
    }
    // For a layout without the plans list, the message ends in id/plans.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
