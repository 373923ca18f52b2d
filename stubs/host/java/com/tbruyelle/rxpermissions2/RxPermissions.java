// Stand-in for RxPermissions, which no registry serves.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;

/**
 * request emits once whether every named permission is granted, read from the activity's real
 * permission state when the caller subscribes.
 */
public class RxPermissions {

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        // Only checks; RxPermissions also asks the person for missing ones.
        return Observable.fromCallable(() -> {
            for (String permission : permissions) {
                if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        });
    }
}
