/*
 * Wraps a spinner ProgressDialog bound to one Activity in show, isShowing and hide methods that
 * swallow any exception from the dialog. show does nothing while the dialog is already showing,
 * and hide only dismisses a showing dialog, so repeated calls are harmless.
 */
package com.quararel.sbclient.utils;

import android.app.Activity;
import android.app.ProgressDialog;

public class AppLoader {
    private Activity activity;
    private ProgressDialog progressDialog;
    public AppLoader (Activity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so a back press or an outside touch cannot close it; only hide dismisses
        // it.
        progressDialog.setCancelable(false);
    }

    public void show() {
        try {
            if(activity!=null&&progressDialog!=null&&!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }catch (Exception e) {}
    }

    public boolean isShowing() {
        try {
            if(progressDialog!=null){
                return progressDialog.isShowing();
            }
        }catch (Exception e) {}
        return false;
    }

    public void hide() {
        try {
            if (progressDialog != null && isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e) {}
    }
}
