/*
 * Builds the app's modal dialogs: four static popups for success, billing success, unique ID and
 * password reset, and an instance-based progress dialog. Each dialog is untitled, has a
 * transparent window so the layout's own background shows, and is shown before its OK button is
 * wired up. All popups share the static popupDialog field, and progress uses the static
 * progressDialog. Each OK handler dismisses whatever popupDialog holds when it is clicked, and
 * hideProgress dismisses whatever showProgress stored last.
 */
package com.valtavo.iprovpn.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;

public class DialogsBox {
    ProgressBar progressBar;
    public static Dialog progressDialog, popupDialog;

    TextView tv_title, tv_message;

    /**
     * Not cancelable, so only OK closes it. OK then opens the login activity and finishes the
     * caller, taking it off the back stack.
     */
    public static void showSuccessPopup(Activity activity) {
        popupDialog = new Dialog(activity);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.dialogs_success);
        // The transparent window background lets rounded or shaped layout backgrounds show without
        // a square frame.
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCancelable(false);
        popupDialog.show();

        TextView tvOk = popupDialog.findViewById(R.id.tvOk);
        tvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupDialog.dismiss();
                activity.startActivity(new Intent(activity, Tunnel_Login_Activity.class));
                activity.finish();
            }
        });
    }

    /**
     * OK only finishes the calling activity, which returns the user to the previous screen.
     */
    public static void showBillingSuccessPopup(Activity activity) {
        popupDialog = new Dialog(activity);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.dialogs_billing_success);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCancelable(false);
        popupDialog.show();

        TextView tvOk = popupDialog.findViewById(R.id.tvOk);
        tvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupDialog.dismiss();
                activity.finish();
            }
        });
    }

    /**
     * Cancelable, so back or an outside tap also closes it. OK only dismisses the dialog and
     * leaves the activity open.
     */
    public static void showUniqueIdPopup(Activity activity, String msg) {
        popupDialog = new Dialog(activity);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.dialogs_uniqueid);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCancelable(true);
        popupDialog.show();
        TextView tvMessage = popupDialog.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);
        TextView tvOk = popupDialog.findViewById(R.id.tvOk);
        tvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
    }

    /**
     * Reuses the unique ID layout and also fills its title view. It is not cancelable, and OK
     * finishes the calling activity.
     */
    public static void showResetPasswordPopup(Activity activity,String title, String msg) {
        popupDialog = new Dialog(activity);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.dialogs_uniqueid);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCancelable(false);
        popupDialog.show();
        TextView tvTitle = popupDialog.findViewById(R.id.title);
        TextView tvMessage = popupDialog.findViewById(R.id.tvMessage);
        TextView tvOk = popupDialog.findViewById(R.id.tvOk);
        tvTitle.setText(title);
        tvMessage.setText(msg);
        tvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupDialog.dismiss();
                activity.finish();
            }
        });
    }


    /**
     * messageResId is a string resource id, not text.
     */
    public void showProgress(Activity activity, String title, int messageResId) {
        // progressDialog is static, so it is shared across instances. progressBar and the text
        // views belong to this instance.
        progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progressbar);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCancelable(false);
        progressDialog.show();

        progressBar = progressDialog.findViewById(R.id.progresbar);
        tv_title = progressDialog.findViewById(R.id.title);
        tv_message = progressDialog.findViewById(R.id.message);
        tv_title.setText(title);
        tv_message.setText(messageResId);
        // The loop runs synchronously before the dialog draws, so only the last value it sets, 90,
        // is ever seen.
        for (int i = 0; i < 100; i += 10) {
            progressBar.setProgress(i);
        }
    }
    /**
     * Needs showProgress to have run first, on this or any instance. Until then progressDialog is
     * null.
     */
    public void hideProgress(){
        progressDialog.dismiss();

    }
}
