/*
 * Weex module that answers device queries through one success wrapper. It gives the phone
 * identifier after a runtime permission request, the network type, the model and a fixed platform
 * string.
 */
package com.eldero.android.weexlib.device;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.eldero.android.complat.utils.NetworkUtils;
import com.eldero.android.complat.utils.PhoneUtils;
import com.eldero.android.complat.utils.ToastUtils;
import com.eldero.android.utils.ElderoCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

public class DeviceModule extends WXModule {
    /**
     * Holds only the most recent permission subscription. It is disposed when the Activity is
     * destroyed, so a late grant does not call into a finished page.
     */
    private Disposable mDisposable;

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    @JSMethod
    public void deviceUUID(final JSCallback callback) {
        // With no context there is no Activity to request permission from, so the call returns
        // without answering.
        if (mWXSDKInstance.getContext() == null) {
            return;
        }
        final Activity activity = (Activity) mWXSDKInstance.getContext();
        RxPermissions rxPermissions = new RxPermissions(activity);
        mDisposable = rxPermissions
                .request(Manifest.permission.READ_PHONE_STATE)
                .subscribe(granted -> {
                    if (granted) {
                        success(PhoneUtils.getPhoneIMEI(), "设备uuid", callback);
                    } else {
                        // A refusal only shows a toast; the JavaScript callback is not invoked in
                        // this case.
                        ToastUtils.showShort("您已拒绝权限，无法使用该组件");
                    }
                });
    }

    @JSMethod
    public void networkStatus(JSCallback callback) {
        success(NetworkUtils.getNetworkType(), "网络状态", callback);
    }


    @JSMethod
    public void deviceModel(JSCallback callback) {
        success(Build.MODEL, "设备型号", callback);
    }

    @JSMethod
    public void deviceType(JSCallback callback) {
        // A constant for this platform, not read from the device.
        success("android", "设备型号", callback);
    }

    private void success(Object data, String message, JSCallback callback) {
        if (callback != null) {
            callback.invoke(ElderoCallback.success(data, message));
        }
    }

}
