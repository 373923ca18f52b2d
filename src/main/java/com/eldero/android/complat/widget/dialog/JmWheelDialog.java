package com.eldero.android.complat.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A wheel of items with a confirm button; confirming closes it and tells the index the wheel
 * stands on. It starts on the current item, kept within the items.
 */
public class JmWheelDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(Dialog dialog, int position);
    }

    private JmWheelDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private final List<String> mItems = new ArrayList<>();
        private String mTitle;
        /**
         * Defaults to 0, the first item.
         */
        private int mCurrentItem;
        private OnItemClickListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setCurrentItem(int currentItem) {
            mCurrentItem = currentItem;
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

        public JmWheelDialog create() {
            final JmWheelDialog dialog = new JmWheelDialog(mContext);
            LinearLayout root = DialogViews.root(dialog, mTitle);
            final NumberPicker wheel = new NumberPicker(mContext);
            // Blocking focus keeps the wheel's inner text field from taking focus and opening the
            // keyboard.
            wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // With no items the wheel is left out and confirm only closes the dialog.
            if (!mItems.isEmpty()) {
                wheel.setMinValue(0);
                // The range is set before setDisplayedValues, which needs at least max - min + 1
                // values.
                wheel.setMaxValue(mItems.size() - 1);
                wheel.setDisplayedValues(mItems.toArray(new String[0]));
                // Wrap is off before setValue, so an out-of-range current item is clamped rather
                // than wrapped: 7 with 5 items gives 4.
                wheel.setWrapSelectorWheel(false);
                wheel.setValue(mCurrentItem);
                root.addView(wheel);
            }
            root.addView(DialogViews.button(mContext, "确定", v -> {
                dialog.dismiss();
                if (mListener != null && !mItems.isEmpty()) {
                    // The 0-based index of the item shown.
                    mListener.onItemClick(dialog, wheel.getValue());
                }
            }));
            return dialog;
        }
    }
}
