/*
 * Variant of the enterprise server random request; execute is inherited, so the enterprise info
 * JSON is still parsed for an operator and sent. validate replaces the parent's three checks with
 * five, adding a non-empty encryptedKey and subscriberIdentity. Each failure is reported through
 * HkeErrors.checkParam under the requestHKEServerRandom prefix. Enterprise info, identity type and
 * server key are not checked here.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.util.HkeErrors;

class RequestRandomEncryptedTask extends RequestRandomTask {

    RequestRandomEncryptedTask(String name, String identityType, String identityNumber,
                               String serverKey, String deviceId, String enterpriseInfo, String encryptedKey,
                               String subscriberIdentity, ApiListener.SuccessCallback<String> successCallback,
                               ApiListener.ErrorCallback errorCallback) {
        super(name, identityType, identityNumber, serverKey, deviceId, enterpriseInfo,
                encryptedKey, subscriberIdentity, successCallback, errorCallback);
    }

    @Override
    void validate() throws HKEException {

        final String prefix = "requestHKEServerRandom";
        HkeErrors.checkParam(!TextUtils.isEmpty(this.name), prefix,
                "Name must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(this.identityNumber), prefix,
                "IdentityNumber must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(this.deviceId), prefix,
                "deviceID must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(this.encryptedKey), prefix,
                "encryptedKey must not be empty");
        HkeErrors.checkParam(!TextUtils.isEmpty(this.subscriberIdentity), prefix,
                "subscriberIdentity must not be empty");

    }
}
