/*
 * Public entry point. It builds one chain of key store manager, device info, native certificates
 * manager and native connection, then queues asynchronous tasks on an ApiClient. Each operation
 * wraps a task with success and error listeners that forward to an optional Callback. It also tags
 * the task so a matching cancel method can cancel it by tag. initialize must run before
 * getInstance, and the instance lives in a static field. The four random-request methods share one
 * tag, so one cancel call covers all of them.
 */
package cn.com.lorvatix.sdk.hke;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.IoUtils;
import cn.com.lorvatix.sdk.hke.util.Keep;
import cn.com.lorvatix.sdk.hke.util.KeyStoreManager;
import cn.com.lorvatix.sdk.hke.util.Preconditions;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * HKE的公开功能类
 */
@Keep
public class HKEApi {

    private final DeviceInfo deviceInfo;
    private final KeyStoreManager keyStoreManager;
    private final CertificatesManager certificatesManager;
    private final ApiClient apiClient;
    private final ApiConnection connection;

    private static final Class<?> selfClass = HKEApi.class;

    /**
     * Order matters: device info needs the key store manager, and the certificates manager needs
     * both, because its constructor passes their values to native initialize.
     */
    private HKEApi(Context context, String orgId, String appId, HKEServiceType type) {
        keyStoreManager = new KeyStoreManager(context);
        deviceInfo = new DeviceInfo(context, keyStoreManager);

        certificatesManager = new CertificatesManager(context, orgId, appId, type, deviceInfo, keyStoreManager);
        // One native connection object serves as both the ApiClient's executor and the
        // ApiConnection that HKEWithPasswordApi uses.
        NativeApiConnection impl = new NativeApiConnection(certificatesManager);
        apiClient = new ApiClient(impl);
        connection = impl;
    }

    ApiClient getApiClient() {
        return apiClient;
    }

    ApiConnection getConnection() {
        return connection;
    }

    KeyStoreManager getKeyStoreManager() {
        return keyStoreManager;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Keep
    public static String getHKELog(Context context) throws IOException {
        // The log is read from the app's private files directory under a fixed file name.
        String path = context.getFilesDir() + File.separator + "hke_mlog.dat";

        // The bytes are decoded with the platform default charset.
        return new String(IoUtils.readFile(new File(path)));
    }

    /**
     * 使用此方法前需要先调 {@link #initialize(Context, String, String, HKEServiceType)} 方法
     *
     * @return HKEApi实例
     */
    @Keep
    public static HKEApi getInstance() {
        // Guards against use before initialize; the message names the required call order.
        Preconditions.checkState(instance != null, "Should call initialize before getInstance");
        return instance;
    }

    private final static Object initLock = new Object();

    /**
     * Assigned only inside initialize and never reset, so later initialize calls with other IDs or
     * another type keep the first instance.
     */
    private static HKEApi instance;

    /**
     * 获取当前SDK的版本号
     */
    @Keep
    public static String getVersion() {
        return "5.5.0.2";
    }

    /**
     * 使用/初始化/适配HKESDK
     */
    @Deprecated
    @Keep
    public static void initialize(Context context, String orgId, String appID) {
        initialize(context, orgId, appID, HKEServiceType.PRODUCT);
    }

    @Keep
    public static void initialize(Context context, String orgId, String appID, HKEServiceType type) {
        // The logging level is forced to error on every initialize call, even when the instance
        // already exists.
        Logger.setLevel(Log.ERROR);
        Preconditions.requireNonNull(context, "Parameter context must not be empty");
        // TextUtils.isEmpty rejects both null and "" for the org and app IDs.
        Preconditions.checkArgument(!TextUtils.isEmpty(orgId), "Parameter orgID must not be empty");
        Preconditions.checkArgument(!TextUtils.isEmpty(appID), "Parameter appID must not be empty");

        // After the first call, repeat calls only re-run the logging setup and argument checks.
        if (instance == null) {
            // Keeps the application context, so the long-lived singleton does not hold on to an
            // activity.
            instance = new HKEApi(context.getApplicationContext(), orgId, appID, type);
            // The client is started once, right after construction and before any task is added.
            instance.apiClient.start();
        }

    }

    @Keep
    public void cancelAll() {
        apiClient.cancelAll();
    }

    @Keep
    public void cancelSign() {
        // Also cancels signatures queued by HKEWithPasswordApi, because it uses this same client
        // and the SIGN tag.
        apiClient.cancel("SIGN");
    }

    /**
     * 认证SDK的合法性
     */
    @Keep
    public void authenticateWithServerSignature(String signature, final Callback<AuthenticateInfo> callback) {
        // Authentication uses the manager's key store. A null callback means the result is
        // silently dropped, not reported as an error. The tag is set on the object add returns,
        // and cancelAuthenticate cancels by that tag.
        apiClient.add(new AuthenticateTask(signature, keyStoreManager.getKeyStore(), new ApiListener.SuccessCallback<AuthenticateInfo>() {
            @Override
            public void onSuccess(AuthenticateInfo result) {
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
        })).setTag("DEVICE_AUTHENTICATE");
    }

    /**
     * 取消对SDK合法性的认证/确定
     */
    @Keep
    public void cancelAuthenticate() {
        apiClient.cancel("DEVICE_AUTHENTICATE");
    }

    /**
     * 下载本地证书
     */
    @Keep
    public void downloadCertificate(final Callback<CFCACertificate> callback) {
        // Results and errors reach the caller only when a callback was given.
        apiClient.add(new DownloadCertificateTask(new ApiListener.SuccessCallback<CFCACertificate>() {

            @Override
            public void onSuccess(CFCACertificate result) {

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
        })).setTag("DOWNLOAD_CERTIFICATE");
    }

    /**
     * 取消下载本地证书
     */
    @Keep
    public void cancelDownloadCertificate() {
        apiClient.cancel("DOWNLOAD_CERTIFICATE");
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
    @Deprecated
    @Keep
    public void requestHKEServerRandom(String orgID, String type, String userID, String certSN, String businessText, final Callback<String> callback) {

        // A null type defaults to "0", and two empty strings fill the trailing arguments. This
        // deprecated overload uses RequestRandomSignedTask, while the newer one uses
        // RequestRandomTask with an appID.
        apiClient.add(new RequestRandomSignedTask(orgID, type == null ? "0" : type, userID, certSN, businessText, "", "", new ApiListener.SuccessCallback<String>() {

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
        })).setTag("SR_REQUEST");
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

        // Uses the same SR_REQUEST tag as the other random requests, so
        // cancelRequestHKEServerRandom cancels whichever of them is queued.
        apiClient.add(new RequestRandomTask(orgID, type == null ? "0" : type, userID, certSN, businessText, appID, "", "", new ApiListener.SuccessCallback<String>() {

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
        })).setTag("SR_REQUEST");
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
    @Deprecated
    @Keep
    public void requestHKEServerRandomWithEncryptedData(String orgID, String type, String userID, String certSN, String businessText, String signData, String randomCA, final Callback<String> callback) {
        // Passes signData and randomCA straight to RequestRandomEncryptedDataTask; type defaults
        // to "0" when null.
        apiClient.add(new RequestRandomEncryptedDataTask(orgID, type == null ? "0" : type, userID, certSN, businessText, signData, randomCA, new ApiListener.SuccessCallback<String>() {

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
        })).setTag("SR_REQUEST");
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
        // The argument order differs from this method's signature: bizData is placed before
        // signData and randomCA in the task constructor.
        apiClient.add(new RequestRandomEncryptedTask(orgID, type == null ? "0" : type, userID, certSN, businessText, bizData, signData, randomCA, new ApiListener.SuccessCallback<String>() {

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
        })).setTag("SR_REQUEST");
    }

    /**
     * 取消获取HKESDK的服务端随机数操作
     */
    @Keep
    public void cancelRequestHKEServerRandom() {
        // Covers all four random-request methods, since they share this tag.
        apiClient.cancel("SR_REQUEST");
    }

    /**
     * 使用业务报文进行签名
     *
     * @param businessText          业务文本
     * @param businessTextSignature 业务文本签名
     * @param callback              回调接口
     */
    @Keep
    public void signMessageWithBusinessMessage(String businessText, String businessTextSignature, final Callback<String> callback) {
        // The certificate serial number and password are null here; HKEWithPasswordApi's overload
        // supplies them.
        apiClient.add(new MessageSignTask(businessText, businessTextSignature, null, null, new ApiListener.SuccessCallback<String>() {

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
     * hke是否支持SE安全硬件
     */
    @Keep
    public boolean isSupportSE() {
        // Delegates the secure hardware check to the key store manager.
        return keyStoreManager.isInsideSecureHardware2();
    }
}
