package com.eldero.android.complat.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sheet of items at the bottom of the screen; tapping an item closes it and tells its index.
 */
public class JmBottomSheetDialog extends Dialog {

    public interface OnItemClickListener {
        /**
         * which is the item's index in the order added, counting every addItems call.
         */
        void onItemClick(Dialog dialog, int which);
    }

    /**
     * Private: dialogs are made only through Builder.
     */
    private JmBottomSheetDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private final List<String> mItems = new ArrayList<>();
        private String mTitle;
        private OnItemClickListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /** Adds items after those already added; null adds none. */
        public Builder addItems(String[] items) {
            if (items != null) {
                mItems.addAll(Arrays.asList(items));
            }
            return this;
        }

        public Builder setItemClickListener(OnItemClickListener listener) {
            mListener = listener;
            return this;
        }

        public JmBottomSheetDialog create() {
            final JmBottomSheetDialog dialog = new JmBottomSheetDialog(mContext);
            LinearLayout root = DialogViews.root(dialog, mTitle);
            for (int i = 0; i < mItems.size(); i++) {
                final int which = i;
                TextView item = DialogViews.text(mContext, mItems.get(i), 16);
                item.setGravity(Gravity.CENTER);
                // The dialog is dismissed first; the listener then gets the dismissed dialog.
                item.setOnClickListener(v -> {
                    dialog.dismiss();
                    // mListener is read at tap time, so a listener set on the Builder after
                    // create() still applies.
                    if (mListener != null) {
                        mListener.onItemClick(dialog, which);
                    }
                });
                root.addView(item);
            }
            // Bottom edge, full width, and as tall as the title and items.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }
}
