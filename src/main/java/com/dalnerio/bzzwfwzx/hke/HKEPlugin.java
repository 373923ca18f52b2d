/*
 * Connects a JavaScript page to the HKE SDK. Each public method reads a JS callback ID from index
 * 0 of its JSONArray, passes the other entries to an asynchronous SDK call, and reports the result
 * through JSUtil.execCallback with OK or ERROR status. initHKEInstance configures the SDK, and
 * init then stores the SDK's shared instance in the hkeWithPasswordApi field. Every other method
 * uses that field, so it throws NullPointerException if init has not run first. authenticate
 * chains a second SDK call and downloads a certificate when the authentication result does not
 * hold exactly one.
 */
package com.dalnerio.bzzwfwzx.hke;

import android.content.Context;
import android.util.Log;

import cn.com.lorvatix.sdk.hke.Callback;
import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.HKEServiceType;
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;
import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import com.google.gson.Gson;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HKEPlugin extends StandardFeature {
    private static final String TEST_ORG_ID = "YOUR_ORG_ID";
    private static final String TEST_APP_ID = "YOUR_APP_ID";

    /**
     * These identifiers are what initHKEInstance passes to the SDK, together with the PRODUCT
     * service type.
     */
    private static final String ORG_ID = "YOUR_ORG_ID";
    private static final String APP_ID = "YOUR_APP_ID";

    /**
     * Stays null until init assigns it, and every bridge method below dereferences it.
     */
    private HKEWithPasswordApi hkeWithPasswordApi;

    /**
     * Static, so it can run with any Context before a plugin instance exists; it configures the
     * SDK only and leaves hkeWithPasswordApi unset.
     */
    public static void initHKEInstance(Context context) {
        HKEWithPasswordApi.initialize(context, ORG_ID, APP_ID, HKEServiceType.PRODUCT);
    }

    /**
     * 获取API实例
     */
    public HKEWithPasswordApi provideHKEApi(Context context) {
        return HKEWithPasswordApi.getInstance();
    }

    public String init(IWebview webview, JSONArray array){
        hkeWithPasswordApi = provideHKEApi(this.getDPluginContext());
        // Answers synchronously with the wrapped string rather than through a callback.
        return JSUtil.wrapJsVar("init");
    }

    /**
     * 请求服务端随机数
     */
    public void requestHKEServerRandom(final IWebview pWebview, JSONArray array) {
        // optString returns an empty string for a missing index, so short arrays send empty values
        // to the SDK instead of failing here.
        final String CallBackID = array.optString(0);
        // 全局唯一id，可以是账号名称
        String appIdentifier = array.optString(1);
        // 证书关键字匹配
        String certCommonName = array.optString(2);
        // Indexes 3 to 5 are the subject organization, issuer CN and issuer organization, in the
        // SDK call's parameter order.
        String certOrganization = array.optString(3);
        String certIssueCN = array.optString(4);
        String certIssueO = array.optString(5);
        // 请求Server端的随机数
        hkeWithPasswordApi.requestHKEServerRandom(appIdentifier, certCommonName, certOrganization, certIssueCN, certIssueO, new Callback<String>() {
            // The result string goes to JS unchanged, and the final false means the callback is
            // not kept for later results.
            @Override
            public void onResult(String result) {
                // 请求成功
                JSUtil.execCallback(pWebview, CallBackID, result, JSUtil.OK, false);
            }

            // Failure sends only the SDK error code, unlike authenticate, which sends a JSON
            // object.
            @Override
            public void onError(HKEException e) {
                // 请求失败
                JSUtil.execCallback(pWebview, CallBackID, e.getErrorCode(), JSUtil.ERROR, false);
            }
        });
    }

    /**
     * 进行签名认证
     */
    public void authenticate(final IWebview pWebview, JSONArray array) {
        final String CallBackID = array.optString(0);
        String serverSignature = array.optString(1);

        hkeWithPasswordApi.authenticateWithServerSignature(serverSignature, new Callback<AuthenticateInfo>() {
            @Override
            public void onResult(AuthenticateInfo authenticateInfo) {
                List<CFCACertificate> certificates = authenticateInfo.getCertificates();
                // Exactly one certificate yields code 200 from the list. Zero or several take the
                // else branch and download a certificate, which yields code 101. For example, a
                // list of 2 certificates leads to a download.
                if(certificates.size() == 1){
                    CFCACertificate cfcaCert = certificates.get(0);
                    String subjectDN = cfcaCert.getSubjectDN();// 用户证书
                    String contentBase64 = cfcaCert.getContentBase64();

                    // The reply uses "aa" for the base64 certificate content and "dn" for the
                    // subject DN.
                    JSONObject jsonObject = new JSONObject();
                    // A JSONException from put is only logged, and the callback still fires with
                    // whatever fields were added.
                    try {
                        jsonObject.put("code",200);
                        jsonObject.put("aa", contentBase64);
                        jsonObject.put("dn", subjectDN);
                    } catch (JSONException ex) {
                        Log.d("info", ex.getMessage());
                    }
                    JSUtil.execCallback(pWebview, CallBackID, jsonObject.toString(), JSUtil.OK, false);
                }else{
                    // The nested download keeps the same key layout but uses code 101, so the page
                    // can tell a downloaded certificate from the single existing one.
                    hkeWithPasswordApi.downloadCertificate(new Callback<CFCACertificate>() {
                        @Override
                        public void onResult(CFCACertificate cfcaCertificate) {
                            String subjectDN = cfcaCertificate.getSubjectDN();// 用户证书
                            String contentBase64 = cfcaCertificate.getContentBase64();

                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code",101);
                                jsonObject.put("aa", contentBase64);
                                jsonObject.put("dn", subjectDN);
                            } catch (JSONException ex) {
                                Log.d("info", ex.getMessage());
                            }
                            JSUtil.execCallback(pWebview, CallBackID, jsonObject.toString(), JSUtil.OK, false);

                        }

                        @Override
                        public void onError(HKEException e) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                // Both failure paths of authenticate send code 500 with ERROR
                                // status, the SDK error code under "aa", and the message under
                                // "info".
                                jsonObject.put("code",500);
                                jsonObject.put("aa", e.getErrorCode());
                                jsonObject.put("info", e.getMessage());

                            } catch (JSONException ex) {
                                Log.d("info", ex.getMessage());
                            }
                            JSUtil.execCallback(pWebview, CallBackID, jsonObject.toString(), JSUtil.ERROR, false);
                        }
                    });

                }
            }

            @Override
            public void onError(HKEException e) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code",500);
                    jsonObject.put("aa", e.getErrorCode());
                    jsonObject.put("info", e.getMessage());

                } catch (JSONException ex) {
                    Log.d("info", ex.getMessage());
                }
                JSUtil.execCallback(pWebview, CallBackID, jsonObject.toString(), JSUtil.ERROR, false);
            }
        });
    }

    /**
     * 下载签发证书
     */
    public void downloadCertificate(final IWebview pWebview, JSONArray array) {
        final String CallBackID = array.optString(0);
        hkeWithPasswordApi.downloadCertificate(new Callback<CFCACertificate>() {
            @Override
            public void onResult(CFCACertificate cfcaCertificate) {
                // 签发证书下载成功
                Gson gson = new Gson();
                // Unlike authenticate, the whole certificate object is serialized with Gson, so
                // the JSON field names come from the SDK class.
                String json =  gson.toJson(cfcaCertificate);
                JSUtil.execCallback(pWebview, CallBackID, json, JSUtil.OK, false);
            }

            @Override
            public void onError(HKEException e) {
                JSUtil.execCallback(pWebview, CallBackID, e.getErrorCode(), JSUtil.ERROR, false);
            }
        });
    }

    /**
     * Reads only the callback ID, serial number and signature algorithm from the array. The plain
     * text and remark passed to the SDK are empty strings.
     */
    public void sign(final IWebview pWebview, JSONArray array) {
        final String CallBackID = array.optString(0);
        String serialNumber = array.optString(1);
        String signatureAlgorithm = array.optString(2);
        String plainText = "";
        String remark = "";
        hkeWithPasswordApi.signMessageWithBusinessMessage(serialNumber, signatureAlgorithm, plainText, remark, new Callback<String>() {
            @Override
            public void onResult(String result) {
                // 签名生成成功
                JSUtil.execCallback(pWebview, CallBackID, result, JSUtil.OK, false);
            }

            @Override
            public void onError(HKEException e) {
                // 签名生成失败
                JSUtil.execCallback(pWebview, CallBackID, e.getErrorCode(), JSUtil.ERROR, false);
            }
        });
    }

}
