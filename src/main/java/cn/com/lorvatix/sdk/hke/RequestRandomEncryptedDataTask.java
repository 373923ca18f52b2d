/*
 * Variant of the signed server random request; execute is inherited unchanged, so no enterprise
 * info or operator is sent. validate is stricter than the parent's: besides name, identity number
 * and device id, it also requires a non-empty encryptedKey and subscriberIdentity. It reports
 * failures through HkeErrors.checkParam instead of wrapping a Preconditions exception. Identity
 * type and server key are not checked.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.util.HkeErrors;

class RequestRandomEncryptedDataTask extends RequestRandomSignedTask{
    RequestRandomEncryptedDataTask(String name, String identityType,
                                   String identityNumber, String serverKey,
                                   String deviceId, String encryptedKey, String subscriberIdentity,
                                   ApiListener.SuccessCallback<String> successCallback,
                                   ApiListener.ErrorCallback errorCallback) {
        super(name, identityType, identityNumber, serverKey, deviceId,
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
