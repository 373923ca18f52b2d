package com.eldero.android.complat.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldero.android.complat.utils.CaptchaUtils;
import com.eldero.android.complat.utils.ToastUtils;

/**
 * Shows the picture code CaptchaUtils drew last (draws one when there is none; a tap on the
 * picture draws another) and a field for it. Confirming a matching code closes the dialog and
 * calls the positive listener; a wrong code only clears the field.
 */
public class JmCaptchaDialog extends Dialog {

    public interface OnPositiveListener {
        void onPositive();
    }

    private JmCaptchaDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private OnPositiveListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setPositiveButton(OnPositiveListener listener) {
            mListener = listener;
            return this;
        }

        public JmCaptchaDialog create() {
            final JmCaptchaDialog dialog = new JmCaptchaDialog(mContext);
            LinearLayout root = DialogViews.root(dialog, "请输入图片验证码");
            final CaptchaUtils captcha = CaptchaUtils.getInstance();
            final ImageView picture = new ImageView(mContext);
            // Reuses the kept picture rather than drawing, so the code in effect does not change;
            // 0, 0 means the default 200 x 80.
            picture.setImageBitmap(captcha.getBitmap() != null ? captcha.getBitmap() : captcha.createBitmap(0, 0));
            // Each tap replaces the kept code; the old one no longer passes verify.
            picture.setOnClickListener(v -> picture.setImageBitmap(captcha.createBitmap(0, 0)));
            root.addView(picture);
            final EditText input = new EditText(mContext);
            input.setSingleLine();
            root.addView(input);
            root.addView(DialogViews.button(mContext, "确定", v -> {
                // Checks against the shared kept code at tap time; a draw made elsewhere since
                // then is what counts.
                if (captcha.verify(input.getText().toString())) {
                    dialog.dismiss();
                    if (mListener != null) {
                        mListener.onPositive();
                    }
                } else {
                    // A wrong entry keeps the same picture; only a tap on it draws a new one.
                    input.setText("");
                    ToastUtils.showShort("验证码错误");
                }
            }));
            return dialog;
        }
    }
}
