package com.eldero.android.complat.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views the dialogs share, built in code.
 */
final class DialogViews {

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5, +0.5 gives 8.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A vertical, padded root set as the dialog's content, with the title on top when given. */
    static LinearLayout root(Dialog dialog, String title) {
        Context context = dialog.getContext();
        // Must come before setContentView, or Dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 16);
        root.setPadding(padding, padding, padding, padding);
        // A null or empty title adds no title view.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = text(context, title, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            root.addView(titleView);
        }
        dialog.setContentView(root);
        return root;
    }

    static TextView text(Context context, String text, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        // Sizes in sp follow the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        int padding = dp(context, 8);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    static Button button(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
