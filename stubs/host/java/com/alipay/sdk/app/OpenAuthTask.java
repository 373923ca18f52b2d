// Stand-in for the Alipay client's OpenAuthTask (a sign-in service), which no registry serves.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * The account authorisation flow. No Alipay app is here to sign in with, so each execute answers
 * CANCELED on the main thread, unless answerNext set the one answer for the next execute.
 */
public class OpenAuthTask {

    public static final int OK = 9000;
    public static final int CANCELED = 6001;

    private static int sNextCode = CANCELED;
    private static String sNextMemo = "用户取消";
    private static Bundle sNextBundle = new Bundle();

    public enum BizType {
        AccountAuth
    }

    public interface Callback {
        void onResult(int resultCode, String memo, Bundle bundle);
    }

    private final Activity mActivity;

    public OpenAuthTask(Activity activity) {
        mActivity = activity;
    }

    /** Sets the answer of the next execute only; later ones answer CANCELED again. */
    public static synchronized void answerNext(int code, String memo, Bundle bundle) {
        sNextCode = code;
        sNextMemo = memo;
        sNextBundle = bundle;
    }

    public void execute(String scheme, BizType bizType, Map<String, String> params, Callback callback, boolean showLoading) {
        final int code;
        final String memo;
        final Bundle bundle;
        synchronized (OpenAuthTask.class) {
            code = sNextCode;
            memo = sNextMemo;
            bundle = sNextBundle;
            answerNext(CANCELED, "用户取消", new Bundle());
        }
        // Nothing is opened here, unlike Alipay's task, which hands the person to the Alipay app.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mActivity.isFinishing()) {
                callback.onResult(code, memo, bundle);
            }
        });
    }
}
