/*
 * Extended API layered on the HKEApi singleton. It reuses that instance's ApiClient, key store
 * manager and connection, and delegates the basic calls to it. It adds password-based signing,
 * setting, verifying and changing the password, and biometric key handling. Its initialize first
 * initializes HKEApi and then wraps it, so cancel-by-tag works across both classes. A fingerprint
 * flow calls generateFingerprintSignatureObject first, then hands the Signature to
 * activateFingerprint or signBusinessMessageByFingerprint. Tasks that report an Integer are
 * surfaced to a Void callback as null.
 */
package cn.com.lorvatix.sdk.hke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.util.FingerprintKeyHelper;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;
import cn.com.lorvatix.sdk.hke.util.Keep;
import cn.com.lorvatix.sdk.hke.util.KeyStoreManager;
import cn.com.lorvatix.sdk.hke.util.Preconditions;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

/**
 * HKE的功能加强类，新增获取安全硬件的状态，签名、改密、启用、停用生物识别等功能。
 * <p>
 * 使用此类前需调用 {@link #initialize(Context, String, String, HKEServiceType)} 方法
 */
@Keep
public class HKEWithPasswordApi {

    private final HKEApi hkeApi;
    private final ApiClient apiClient;
    private final KeyStoreManager keyStoreManager;
    private final ApiConnection connection;

    /**
     * Takes the shared objects from the HKEApi instance instead of creating new ones, so tasks
     * from both classes run on one client.
     */
    private HKEWithPasswordApi(HKEApi api) {
        hkeApi = api;
        apiClient = hkeApi.getApiClient();
        keyStoreManager = hkeApi.getKeyStoreManager();
        connection = hkeApi.getConnection();
    }

    /**
     * Created at most once; like HKEApi, a second initialize with other IDs keeps the first
     * instance.
     */
    private static HKEWithPasswordApi instance;

    @Keep
    public static String getHKELog(Context context) throws IOException {
        return HKEApi.getHKELog(context);
    }

    /**
     * 获取当前SDK的版本号
     */
    @Keep
    public static String getVersion() {
        return HKEApi.getVersion();
    }

    /**
     * 使用/初始化/适配HKESDK
     */
    @Deprecated
    @Keep
    public static void initialize(Context context, String orgId, String appID) {
        // HKEApi must be initialized first so that its getInstance has an instance to wrap.
        HKEApi.initialize(context, orgId, appID);
        if (instance == null) {
            instance = new HKEWithPasswordApi(HKEApi.getInstance());
        }
    }

    /**
     * 使用/初始化/适配HKESDK
     */
    @Keep
    public static void initialize(Context context, String orgId, String appID, HKEServiceType type) {
        // Same order as the deprecated overload, but the service type is passed through instead of
        // defaulting.
        HKEApi.initialize(context, orgId, appID, type);
        if (instance == null) {
            instance = new HKEWithPasswordApi(HKEApi.getInstance());
        }
    }

    /**
     * 使用此方法前需要先调 {@link #initialize(Context, String, String, HKEServiceType)} 方法
     *
     * @return HKEWithPasswordApi实例
     */
    @Keep
    public static HKEWithPasswordApi getInstance() {
        Preconditions.checkState(instance != null, "Should call initialize before getInstance");
        return instance;
    }

    /**
     * 认证SDK的合法性
     */
    @Keep
    public void authenticateWithServerSignature(String signature, final Callback<AuthenticateInfo> callback) {
        hkeApi.authenticateWithServerSignature(signature, callback);
    }

    /**
     * 取消对SDK合法性的认证/确定
     */
    @Keep
    public void cancelAuthenticate() {
        hkeApi.cancelAuthenticate();
    }

    /**
     * 取消所有任务
     */
    @Keep
    public void cancelAll() {
        hkeApi.cancelAll();
    }

    /**
     * 下载本地证书
     */
    @Keep
    public void downloadCertificate(final Callback<CFCACertificate> callback) {
        hkeApi.downloadCertificate(callback);
    }

    /**
     * 取消下载本地证书
     */
    @Keep
    public void cancelDownloadCertificate() {
        hkeApi.cancelDownloadCertificate();
    }

    /**
     * 获取HKESDK的服务端随机数
     *
     * @param certSN       证书序列号
     * @param orgID        机构ID
     * @param userID       用户ID
     * @param businessText 业务文本
     * @param callback     回调接口
     */
    @Keep
    public void requestHKEServerRandom(String orgID, String type, String userID, String certSN, String businessText, final Callback<String> callback) {
        hkeApi.requestHKEServerRandom(orgID, type, userID, certSN, businessText, callback);
    }

    /**
     * 获取HKESDK的服务端随机数
     *
     * @param certSN       证书序列号
     * @param orgID        机构ID
     * @param userID       用户ID
     * @param businessText 业务文本
     * @param callback     回调接口
     */
    @Keep
    public void requestHKEServerRandom(String orgID, String type, String userID, String certSN, String businessText, String appID, final Callback<String> callback) {
        hkeApi.requestHKEServerRandom(orgID, type, userID, certSN, businessText, appID, callback);
    }

    /**
     * 获取HKESDK的服务端随机数，附带业务加密的密文
     *
     * @param certSN       证书序列号
     * @param orgID        机构ID
     * @param userID       用户ID
     * @param businessText 业务文本
     * @param callback     回调接口
     */
    @Keep
    public void requestHKEServerRandomWithEncryptedData(String orgID, String type, String userID, String certSN, String businessText, String signData, String randomCA, final Callback<String> callback) {
        hkeApi.requestHKEServerRandomWithEncryptedData(orgID, type, userID, certSN, businessText, signData, randomCA, callback);
    }

    /**
     * 获取HKESDK的服务器随机数
     *
     * @param certSN
     * @param orgID
     * @param userID
     * @param businessText 加签的原文
     * @param signData     加签的原文的密文
     * @param randomCA
     * @param bizData      业务加密的密文
     * @param callback
     */
    @Keep
    public void requestHKEServerRandomWithEncryptedData(String orgID, String type, String userID, String certSN, String businessText, String signData, String randomCA, String bizData, final Callback<String> callback) {
        hkeApi.requestHKEServerRandomWithEncryptedData(orgID, type, userID, certSN, businessText, signData, randomCA, bizData, callback);
    }

    /**
     * 取消获取HKESDK的服务端随机数操作
     */
    @Keep
    public void cancelRequestHKEServerRandom() {
        hkeApi.cancelRequestHKEServerRandom();
    }

    /**
     * 使用业务报文进行签名
     *
     * @param businessText          业务文本
     * @param businessTextSignature 业务文本签名
     * @param certSerialNumber      证书序列号
     * @param password              密码
     * @param callback              回调接口
     */
    @Keep
    public void signMessageWithBusinessMessage(String businessText, String businessTextSignature, String certSerialNumber, String password, final Callback<String> callback) {
        // Unlike HKEApi's overload, this one passes the certificate serial number and password. It
        // shares the SIGN tag, so cancelSign cancels either kind of signature.
        apiClient.add(new MessageSignTask(businessText, businessTextSignature, certSerialNumber, password, new ApiListener.SuccessCallback<String>() {

            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }, new ApiListener.ErrorCallback() {

            @Override
            public void onError(HKEException e) {
                if (callback != null) {

                    callback.onError(e);

                }
            }
        })).setTag("SIGN");
    }

    /**
     * 取消签名
     */
    @Keep
    public void cancelSign() {
        hkeApi.cancelSign();
    }

    /**
     * 生物识别签名的时候用此方法获取Signature，系统版本低于Android 6.0时返回null
     *
     * @param forceInitKeyPair 为true时先重新生成密钥对
     */
    @Keep
    public Signature generateFingerprintSignatureObject(boolean forceInitKeyPair) throws HKEException {
        try {
            // Below API 23 the method returns null instead of throwing, so callers must check for
            // null.
            if (Build.VERSION.SDK_INT < 23)
                return null;

            // SHA256withECDSA needs an EC key, which comes from the key store manager's EC key
            // pair generator.
            String algorithm = "SHA256withECDSA";

            final Signature signature = Signature.getInstance(algorithm);

            // The key alias comes from native code. A null or empty alias raises error 269090819
            // before any key work is done.
            String userId = connection.fingerprintAlias();

            if (TextUtils.isEmpty(userId)) {
                throw new HKEException(269090819, HkeErrors.formatMessage(269090819, "generateFingerprintSignatureObject", "UserId is empty"));
            }

            // When forceInitKeyPair is true, the key pair is regenerated under that alias before
            // the Signature is initialized with it.
            if (forceInitKeyPair) {
                FingerprintKeyHelper.initKeyPair(keyStoreManager.getEcKeyPairGenerator(), userId);
            }

            // Initializes the Signature with the key stored under the alias in the key store.
            FingerprintKeyHelper.initSignature(keyStoreManager.getKeyStore(), signature, userId);

            return signature;
        } catch (NoSuchAlgorithmException e) {

            // An unsupported algorithm is logged and yields null, the same outcome as an old
            // system version.
            Logger.error(HKEWithPasswordApi.class, "SHA256withECDSA not support");

            return null;
        }
    }

    /**
     * 取消使用指纹签名的操作
     */
    @Keep
    public void cancelSignBusinessMessageByFingerprint() {
        // Cancels only tasks tagged SIGN_BY_FINGERPRINT; cancelSign does not reach them.
        apiClient.cancel("SIGN_BY_FINGERPRINT");
    }

    /**
     * 使用指纹签名
     *
     * @param businessText          业务文本
     * @param businessTextSignature 签名后的业务文本
     */
    @Keep
    public void signBusinessMessageByFingerprint(String businessText, String businessTextSignature, Signature signature, final Callback<String> callback) {
        // The caller's Signature, normally from generateFingerprintSignatureObject, is passed to
        // the task together with the key store.
        apiClient.add(new FingerprintSignTask(businessText, businessTextSignature, signature, keyStoreManager.getKeyStore(), new ApiListener.SuccessCallback<String>() {

            @Override
            public void onSuccess(String result) {

                if (callback != null) {

                    callback.onResult(result);

                }
            }
        }, new ApiListener.ErrorCallback() {

            @Override
            public void onError(HKEException e) {

                if (callback != null) {

                    callback.onError(e);

                }
            }
        })).setTag("SIGN_BY_FINGERPRINT");
    }

    /**
     * 激活指纹使用功能
     */
    @Keep
    public void activateFingerprint(final Signature signature, final Callback<Void> callback) {
        // The task reports an Integer, which is discarded; the callback receives null on success.
        apiClient.add(new ActivateFingerprintTask(signature, keyStoreManager.getKeyStore(), new ApiListener.SuccessCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {

                if (callback != null) {

                    callback.onResult(null);

                }
            }
        }, new ApiListener.ErrorCallback() {

            @Override
            public void onError(HKEException e) {

                if (callback != null) {

                    callback.onError(e);

                }
            }
        })).setTag("ACTIVATE_FINGERPRINT");
    }

    /**
     * 取消激活生物识别使用
     */
    @Keep
    public void cancelActivateFingerprint() {
        apiClient.cancel("ACTIVATE_FINGERPRINT");
    }

    /**
     * 关闭生物识别使用功能
     */
    @Keep
    public void deactivateFingerprint(final Callback<Void> callback) {
        // Needs no signature or password; success again maps to a null result.
        apiClient.add(new DeactivateFingerprintTask(new ApiListener.SuccessCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {
                if (callback != null) {

                    callback.onResult(null);

                }
            }

        }, new ApiListener.ErrorCallback() {

            @Override
            public void onError(HKEException e) {
                if (callback != null) {

                    callback.onError(e);

                }
            }

        })).setTag("DEACTIVATE_FINGERPRINT");
    }

    @Keep
    public void cancelDeactivateFingerprint() {
        apiClient.cancel("DEACTIVATE_FINGERPRINT");
    }

    /**
     * 设置密码
     *
     * @param encryptedPassword 加密后的密码密文
     * @param encryptedClientRandom 随机数密文
     */
    @Keep
    public void setPassword(String encryptedPassword, String encryptedClientRandom, final Callback<Void> callback) {
        // Both values arrive already encrypted by the caller and are passed through unchanged.
        apiClient.add(new SetPasswordTask(encryptedPassword, encryptedClientRandom, new ApiListener.SuccessCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {

                if (callback != null) {

                    callback.onResult(null);

                }
            }

        }, new ApiListener.ErrorCallback() {

            @Override
            public void onError(HKEException e) {
                if (callback != null) {

                    callback.onError(e);

                }
            }
        })).setTag("SET_PASSWORD");
    }

    /**
     * 取消设置密码
     */
    @Keep
    public void cancelSetPassword() {
        apiClient.cancel("SET_PASSWORD");
    }

    /**
     * 校验密码
     *
     * @param encryptedPassword 加密后的密码密文
     * @param encryptedClientRandom 随机数密文
     */
    @Keep
    public void verifyPassword(String encryptedPassword, String encryptedClientRandom, final Callback<Void> callback) {

        // The verification result carries no data; the callback gets null on success.
        apiClient.add(new PasswordVerifyTask(encryptedPassword, encryptedClientRandom, new ApiListener.SuccessCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {
                if (callback != null) {

                    callback.onResult(null);
                }

            }
        }, new ApiListener.ErrorCallback() {

            @Override
            public void onError(HKEException e) {
                if (callback != null) {

                    callback.onError(e);

                }

            }

        })).setTag("VERIFY_PASSWORD");

    }

    /**
     * 取消校验密码
     */
    @Keep
    public void cancelVerifyPassword() {

        apiClient.cancel("VERIFY_PASSWORD");
    }

    /**
     * 修改密码
     *
     * @param oldPassword 加密后的旧密码密文
     * @param newPassword 加密后的新密码密文
     * @param encryptedNewPasswordCA 另一种方式加密的新密码密文
     * @param encryptedClientRandom 随机数密文
     */
    @Keep
    public void changePassword(String oldPassword, String newPassword, String encryptedNewPasswordCA, String encryptedClientRandom, final Callback<Void> callback) {

        // The new password arrives in two encrypted forms. Both are sent to the task with the old
        // password and the client random.
        apiClient.add(new ChangePasswordTask(oldPassword, newPassword, encryptedNewPasswordCA, encryptedClientRandom, new ApiListener.SuccessCallback<Integer>() {

            @Override
            public void onSuccess(Integer result) {
                if (callback != null) {

                    callback.onResult(null);

                }
            }
        }, new ApiListener.ErrorCallback() {

            @Override
            public void onError(HKEException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

        })).setTag("CHANGE_PASSWORD");
    }

    /**
     * 取消修改密码
     */
    @Keep
    public void cancelChangePassword() {
        apiClient.cancel("CHANGE_PASSWORD");
    }

    /**
     * hke是否支持SE安全硬件
     */
    @Keep
    public boolean isSupportSE() {
        return hkeApi.isSupportSE();
    }

    @SuppressLint("MissingPermission")
    @Keep
    public static int getBiometryState(Context context) {
        // Uses the application context; the status code comes from FingerprintKeyHelper.
        return FingerprintKeyHelper.getFingerprintStatus(context.getApplicationContext());
    }

    /**
     * The HKESERVER constants describe the server-side biometric state. Their values are not in
     * declaration order: NEED_UPDATE is 2 and READY is 3.
     */
    @Keep
    public final static int HKESERVER_BIOMETRY_STATE_DISABLE = 0;
    @Keep
    public final static int HKESERVER_BIOMETRY_STATE_NOT_SET = 1;

    @Keep
    public final static int HKESERVER_BIOMETRY_STATE_READY = 3;

    @Keep
    public final static int HKESERVER_BIOMETRY_STATE_NEED_UPDATE = 2;

    @Keep
    public final static int HKESERVER_BIOMETRY_STATE_NOT_AVAILABLE = 4;

    /**
     * The HKE_BIOMETRY constants describe the device state and reuse the values 0 to 3 of the
     * server set, so the two sets must not be compared with each other.
     */
    @Keep
    // 当前设备Android版本不支持指纹识别
    public final static int HKE_BIOMETRY_STATE_SYSTEM_VERION_LOW = 1;
    @Keep
    // 当前设备硬件不存在或支持指纹识别
    public final static int HKE_BIOMETRY_STATE_NOT_AVAILABLE = 2;
    @Keep
    // 当前设备系统没有开启Android指纹锁屏功能
    public final static int HKE_BIOMETRY_STATE_NOT_ENROLLED = 3;

    @Keep
    // 当前设备可以正常使用指纹识别功能
    public final static int HKE_BIOMETRY_STATE_READY = 0;
}
