/*
 * The one shown dialog lives in a static field, so any caller can close it without holding a
 * reference. show cancels the previous dialog first. The dialog cannot be dismissed with back or
 * an outside touch, so each show needs a matching cancel.
 */
package com.eldero.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One loading dialog at a time: show replaces the one shown, cancel closes it.
 */
public class LoadingUtils {

    private static Dialog sDialog;

    public static void show(Context context, String text) {
        cancel();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Converts 16 dp to pixels. On a screen with density 3, this is 16 * 3 = 48 px on every
        // side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setPadding(padding, 0, 0, 0);
            row.addView(textView);
        }
        dialog.setContentView(row);
        dialog.setCancelable(false);
        dialog.show();
        sDialog = dialog;
    }

    public static void cancel() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
        // Cleared even when the dialog had already stopped showing, so a second cancel does
        // nothing.
        sDialog = null;
    }
}
