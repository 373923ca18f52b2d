package com.eldero.android.complat.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A message dialog with a title, an optional text field and up to two buttons. A button closes the
 * dialog and tells its listener its place in the row (0 for the first button shown) and the typed
 * text (null when the dialog has no field).
 */
public class JmDialog extends Dialog {

    public interface OnClickListener {
        /**
         * which counts only the buttons shown: the positive button is 1 next to a negative one,
         * and 0 on its own.
         */
        void onClick(int which, Dialog dialog, String content);
    }

    private JmDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private String mTitle;
        private String mMessage;
        private boolean mEditText;
        private String mPositiveText;
        private String mNegativeText;
        private OnClickListener mPositiveListener;
        private OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setEditText() {
            mEditText = true;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        /**
         * cancelable governs both the back key and a touch outside.
         */
        public JmDialog create(boolean cancelable) {
            JmDialog dialog = new JmDialog(mContext);
            LinearLayout root = DialogViews.root(dialog, mTitle);
            // A null or empty message adds no message view.
            if (!TextUtils.isEmpty(mMessage)) {
                root.addView(DialogViews.text(mContext, mMessage, 15));
            }
            EditText editText = null;
            if (mEditText) {
                editText = new EditText(mContext);
                editText.setSingleLine();
                root.addView(editText);
            }
            LinearLayout buttons = new LinearLayout(mContext);
            // Buttons line up at the end of the row, negative first.
            buttons.setGravity(Gravity.END);
            root.addView(buttons);
            // Negative then positive gives 0 and 1; positive alone gives 0.
            int which = 0;
            // A button shows only when its text is set, even to ""; a listener alone adds none.
            if (mNegativeText != null) {
                addButton(dialog, buttons, mNegativeText, which++, mNegativeListener, editText);
            }
            if (mPositiveText != null) {
                addButton(dialog, buttons, mPositiveText, which, mPositiveListener, editText);
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }

        private void addButton(final Dialog dialog, LinearLayout buttons, String text, final int which,
                               final OnClickListener listener, final EditText editText) {
            buttons.addView(DialogViews.button(mContext, text, v -> {
                dialog.dismiss();
                if (listener != null) {
                    // The text is read at tap time; null when the dialog has no field.
                    listener.onClick(which, dialog, editText == null ? null : editText.getText().toString());
                }
            }));
        }
    }
}
