package com.eldero.android.complat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.eldero.android.util.AppConfig;

/**
 * Phone identity. Needs READ_PHONE_STATE; where the system still refuses it, the IMEI is "".
 */
public class PhoneUtils {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneIMEI() {
        TelephonyManager manager = (TelephonyManager) AppConfig.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // On Android 10 and later the system refuses this to ordinary apps even with the
            // permission; the catch then returns "".
            String imei = manager == null ? null : manager.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
