/*
 * Gathers device identifiers once, at construction, and serialises them as JSON for the native
 * layer. The constructor reads the Wi-Fi MAC, several Build fields, the installation id and the
 * root status, and Base64-encodes most of the strings. Three values are hashed with ten rounds of
 * SHA-1: an identity JSON of serial and Android ID, the key store public key and the SE public
 * key. setLocalCertSN is the only mutation and affects later toString calls. toString wraps the
 * result as {"deviceinfo":[{...}]}.
 */
package cn.com.lorvatix.sdk.hke.data;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.lorvatix.sdk.hke.util.HexUtils;
import cn.com.lorvatix.sdk.hke.util.Installation;
import cn.com.lorvatix.sdk.hke.util.KeyStoreManager;
import cn.com.lorvatix.sdk.hke.util.RootDetector;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * This is the logging tag, used when SHA-1 is unavailable.
     */
    private static final Class<?> TAG = DeviceInfo.class;
    /**
     * This stays null until setLocalCertSN is called. org.json drops a key whose value is null, so
     * "localCertSN" is then left out of toString.
     */
    private String localCertSN;
    private final String installationId;
    private final String macAddress;
    private final String device;
    private final String model;
    private final String brand;
    private final String hardware;
    private final String manufacturer;
    private final String serial;
    private final String user;
    private final String host;
    private final String otherInfo1;
    private final String otherInfo2;
    private final String otherInfo3;
    private final int osApiLevel;
    private final boolean rooted;

    public DeviceInfo(Context context, KeyStoreManager keyManager) {
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        this.installationId = Installation.id(context);
        // encodeBase64 returns null for a null or empty MAC, so "mac" is then left out of the
        // JSON.
        this.macAddress = encodeBase64(info.getMacAddress());
        this.osApiLevel = Build.VERSION.SDK_INT;
        this.device = encodeBase64(Build.DEVICE);
        this.model = encodeBase64(Build.MODEL);
        this.brand = encodeBase64(Build.BRAND);
        this.hardware = encodeBase64(Build.HARDWARE);
        this.manufacturer = encodeBase64(Build.MANUFACTURER);
        this.serial = encodeBase64(Build.SERIAL);
        this.user = encodeBase64(Build.USER);
        this.host = encodeBase64(Build.HOST);
        // buildIdentityJson runs on a partly built object, but it reads only static sources and
        // context, so the fields that are still unset do not affect it.
        this.otherInfo1 = hashDeviceValue(buildIdentityJson(context));
        // A null or empty public key hashes to "" rather than failing.
        this.otherInfo2 = hashDeviceValue(keyManager.getKeyStorePublicKey());
        this.otherInfo3 = hashDeviceValue(keyManager.getSePublicKey());
        // Root status is checked only once, so a later change is not reflected in toString.
        this.rooted = RootDetector.isRooted();
    }

    private static String readSerialNumber() {
        return Build.SERIAL;
    }

    // Applies salted SHA-1 count times, hex-encoding the digest each round
    private static String digestIteratively(String input, String salt, int count) {
        // A null or empty input gives "" for any count, and a count of 0 returns the input
        // unchanged.
        if (TextUtils.isEmpty(input)) {
            return "";
        }

        String data = input;
        for (int i = 0; i < count; i++) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                // Each round hashes the salt followed by the previous round's hex string, so round
                // 2 hashes the 40-hex-character output of round 1.
                md.update((salt + data).getBytes());
                data = HexUtils.toHex(md.digest(), false);
            } catch (NoSuchAlgorithmException e) {
                Logger.error(TAG, "SHA1 failed", e);
                return "";
            }
        }
        return data;
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String hashDeviceValue(String input) {
        String salt = "";
        // This sets ten chained rounds for each of the three hashed values.
        int iteration = 10;
        return digestIteratively(input, salt, iteration);
    }

    /**
     * Null is returned instead of "" so that org.json leaves the key out. The text is encoded with
     * the default charset.
     */
    private static String encodeBase64(String text) {
        return TextUtils.isEmpty(text)
                ? null
                : Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * This builds {"SerialNO":...,"AndroidID":...}, where a null value leaves its key out. It
     * returns "" on JSONException. otherInfo1 is a hash of this exact string, so any change to its
     * keys changes that value.
     */
    public String buildIdentityJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            String serial = readSerialNumber();
            String androidId = getAndroidId(context);

            json.put("SerialNO", serial);
            json.put("AndroidID", androidId);
            return json.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public void setLocalCertSN(String localCertSN) {
        this.localCertSN = localCertSN;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("installation", this.installationId);
            json.put("mac", this.macAddress);
            // The API level and the isRoot flag are written as a plain int and boolean, without
            // Base64.
            json.put("os_api_level", this.osApiLevel);
            json.put("device", this.device);
            json.put("model", this.model);
            json.put("brand", this.brand);
            json.put("hardware", this.hardware);
            json.put("manufacturer", this.manufacturer);
            json.put("serial", this.serial);
            json.put("user", this.user);
            json.put("host", this.host);
            json.put("localCertSN", localCertSN);
            json.put("otherInfo1", this.otherInfo1);
            json.put("otherInfo2", this.otherInfo2);
            json.put("otherInfo3", this.otherInfo3);
            json.put("isRoot", this.rooted);
            // The single object becomes the only element of a "deviceinfo" array. A JSONException
            // anywhere makes the whole result "".
            return "{\"deviceinfo\":" + "[" + json.toString() + "]" + "}";
        } catch (JSONException e) {
            return "";
        }
    }
}
