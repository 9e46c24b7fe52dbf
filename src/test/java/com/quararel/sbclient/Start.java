package com.quararel.sbclient;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The app's start under its host here, Robolectric (not a test: run it with -Dtest=Start, see
 * the README). It opens the manifest's launcher activity, lets the main looper run while the
 * backend answers, prints the texts on screen and saves the window as target/start-0.png.
 * -Dstart.user=NAME types NAME into the username field; -Dstart.taps=a,b,... then taps, in
 * order, the views with those ids ("servers:1" is row 1 of that list, "back" the back key),
 * each followed by the same print and target/start-N.png. Screens of the system that an
 * activity opens for a result (the VPN consent) answer OK, as the user would.
 * -Dstart.account=EMAIL adds the device's Google account; -Dstart.screen=ui.PurchaseActivity
 * opens that activity instead of the launcher (the sign-in screen hides its Plans button).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Host host = new Host();

    @Test
    public void start() throws Exception {
        if (System.getProperty("start.account") != null) {
            shadowOf(AccountManager.get(host.app)).addAccount(new Account(System.getProperty("start.account"), "com.google"));
        }
        String screen = System.getProperty("start.screen");
        Intent launch = screen == null ? host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                : new Intent().setClassName(host.app, host.app.getPackageName() + "." + screen);
        Activity activity = host.open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        host.run(3000);
        activity = follow(activity);
        if (System.getProperty("start.user") != null) {
            ((EditText) activity.findViewById(R.id.username)).setText(System.getProperty("start.user"));
        }
        show(activity, 0);
        String[] taps = System.getProperty("start.taps", "").split(",");
        for (int step = 1; step <= taps.length && !taps[step - 1].isEmpty(); step++) {
            String[] tap = taps[step - 1].split(":");
            System.out.println("== tap " + taps[step - 1]);
            if (tap[0].equals("back")) {
                activity.onBackPressed();
            } else {
                View view = activity.findViewById(activity.getResources().getIdentifier(tap[0], "id", activity.getPackageName()));
                if (tap.length > 1) {
                    view = ((RecyclerView) view).findViewHolderForAdapterPosition(Integer.parseInt(tap[1])).itemView;
                }
                view.performClick();
            }
            host.run(3000);
            activity = follow(activity);
            show(activity, step);
        }
    }

    /** Moves to the activity the last one started, if any; answers OK for a system screen. */
    private Activity follow(Activity activity) {
        Intent next = shadowOf(host.app).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next == null) {
            return activity;
        }
        if (next.getComponent() == null || !next.getComponent().getPackageName().equals(host.app.getPackageName())) {
            shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
            host.run(3000);
            return follow(activity);
        }
        try {
            Activity opened = host.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            host.run(3000);
            return follow(opened);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void show(Activity activity, int step) throws Exception {
        System.out.println("== screen " + step + ": " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-" + step + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getText().length() == 0 && text.getHint() != null ? " (" + text.getHint() + ")" : "";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText().toString().replace("\n", " ") + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
