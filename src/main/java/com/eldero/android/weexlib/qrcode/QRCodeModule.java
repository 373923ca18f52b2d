/*
 * Weex module that lets script code scan a QR code. qrScan stores the script callback, asks for
 * the camera permission through RxPermissions, and when it is granted launches CaptureActivity
 * with request code 1. onActivityResult takes that result, reads the SCAN_RESULT extra and passes
 * it to the stored callback, or shows a toast when the text is empty. The permission subscription
 * is kept so that onActivityDestroy can dispose of it.
 */
package com.eldero.android.weexlib.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.eldero.android.complat.utils.ToastUtils;
import com.eldero.android.complat.widget.qrcode.activity.CaptureActivity;
import com.eldero.android.utils.ElderoCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

/** 二维码扫描组件，提供二维码解析能力
*/
public class QRCodeModule extends WXModule {

    private JSCallback mCallback;
    private Disposable mDisposable;

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if(mDisposable!=null){
            mDisposable.dispose();
        }
    }

    @JSMethod
    public void qrScan(JSCallback callback) {
        // The callback is kept in a field because the scan result arrives later, in
        // onActivityResult; a second call replaces the earlier callback.
        mCallback=callback;
        Activity activity= (Activity) mWXSDKInstance.getContext();
        RxPermissions rxPermissions=new RxPermissions(activity);
        mDisposable=rxPermissions.request("android.permission.CAMERA").subscribe(
                granted -> {
                    if (granted) {
                        intentQRCode(activity);
                    } else {
                        ToastUtils.showShort("您已拒绝权限，无法使用二维码组件");
                    }
                });
    }

    private void intentQRCode(Activity activity) {
        Intent intent=new Intent(activity, CaptureActivity.class);
        // Only request code 1 is taken as a scan in onActivityResult.
        activity.startActivityForResult(intent,1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and canceled results are ignored, so the callback is not invoked for
        // them.
        if(requestCode == 1 && resultCode  == Activity.RESULT_OK ) {
            String result=data.getStringExtra("SCAN_RESULT");
            if(TextUtils.isEmpty(result)){
                ToastUtils.showShort("已取消");
            }else {
                if(mCallback!=null){
                    mCallback.invoke(ElderoCallback.success(result,"扫描成功！"));
                }
            }
        }
    }
}
