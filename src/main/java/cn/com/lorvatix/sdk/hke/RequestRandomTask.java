/*
 * Requests a server random for an enterprise user from the native layer. execute first tries to
 * read an operator from the enterpriseInfo JSON. It uses that operator with the user's identity to
 * look up a local certificate serial number, which it stores in the device info. It then sends
 * every field, the device info string and the operator to requestServerRandom. validate checks
 * only name, identity number and device id, and wraps the first failure as an HKEException with
 * code 268500993.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;
import cn.com.lorvatix.sdk.hke.util.Log2;
import cn.com.lorvatix.sdk.hke.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

class RequestRandomTask extends ApiRequest<String> {

    final String name;
    final String certificateType;
    final String identityNumber;
    final String serverKey;
    final String deviceId;
    final String enterpriseInfo;
    final String encryptedKey;
    final String subscriberIdentity;

    RequestRandomTask(String name,
                      String identityType,
                      String identityNumber,
                      String serverKey,
                      String deviceId,
                      String enterpriseInfo,
                      String encryptedKey,
                      String subscriberIdentity,
                      ApiListener.SuccessCallback<String> successCallback,
                      ApiListener.ErrorCallback errorCallback) {
        super(successCallback, errorCallback);
        this.name = name;
        this.certificateType = identityType;
        this.identityNumber = identityNumber;
        this.serverKey = serverKey;
        this.deviceId = deviceId;
        this.enterpriseInfo = enterpriseInfo;
        this.encryptedKey = encryptedKey;
        this.subscriberIdentity = subscriberIdentity;
    }

    @Override
    ApiListener<String> execute(NativeApiConnection nativeApiConnection)
            throws HKEException {
        DeviceInfo deviceInfo = HKEApi.getInstance().getDeviceInfo();
        // Stays null when the JSON cannot be parsed or lacks the expected keys; the request still
        // goes ahead.
        String operator = null;
        try {
            // Expects a shape like {"EnterpriseInfo":{"operator":"op1"}}, which yields operator
            // op1. A missing key makes get throw JSONException. A value of another type throws
            // ClassCastException, which is not caught here and reaches the dispatcher as code -1.
            JSONObject jsonObject = new JSONObject(enterpriseInfo);
            JSONObject json = (JSONObject) jsonObject.get("EnterpriseInfo");
            operator = (String) json.get("operator");
        } catch (JSONException e) {
            Log2.Logger.d("SR_REQUEST", e, "JSONException %s", e.toString());
        }
        // The operator found above goes to the certificate lookup with the same identity fields
        // that are sent to the server.
        deviceInfo.setLocalCertSN(nativeApiConnection.getCertificatesManager().getLocalCertSN(name,
                certificateType, identityNumber, subscriberIdentity, operator));

        // The empty string in the sixth position is passed as is. DeviceInfo is sent as its
        // toString form. A native error is thrown to the error callback.
        return ApiListener.success(
                nativeApiConnection.requestServerRandom(
                        name, certificateType, identityNumber, serverKey, deviceId, "", deviceInfo.toString(), enterpriseInfo, encryptedKey, subscriberIdentity, operator).getOrThrow());
    }

    @Override
    void validate() throws HKEException {
        try {
            Preconditions.checkArgument(!TextUtils.isEmpty(name), "Name must not be empty");
            Preconditions.checkArgument(!TextUtils.isEmpty(identityNumber),
                    "IdentityNumber must not be empty");
            Preconditions.
                    checkArgument(!TextUtils.isEmpty(deviceId),
                            "deviceID must not be empty");
        } catch (Exception e) {
            // Any exception from the checks ends here, and its message becomes the detail under
            // the shared code.
            final String reason = "requestHKEServerRandom";
            final String message = HkeErrors.formatMessage(
                    268500993, reason,
                    e.getLocalizedMessage());

            throw new HKEException(268500993, message);
        }
    }

}
