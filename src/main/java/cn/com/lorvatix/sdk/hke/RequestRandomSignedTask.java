/*
 * Requests a server random from the native layer without enterprise info. First it records, in the
 * device info, the serial number of a matching local certificate. The fields are package-visible
 * and final so subclasses can validate them with their own rules. validate requires name, identity
 * number and device id, and turns a failed check into an HKEException with code 268500993 that
 * carries the check's message.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;
import cn.com.lorvatix.sdk.hke.util.Preconditions;

class RequestRandomSignedTask extends ApiRequest<String> {

    final String name;
    final String certificateType;
    final String identityNumber;
    final String serverKey;
    final String deviceId;
    final String encryptedKey;
    final String subscriberIdentity;

    RequestRandomSignedTask(String name,
                            String identityType,
                            String identityNumber,
                            String serverKey,
                            String deviceId,
                            String encryptedKey,
                            String subscriberIdentity,
                            ApiListener.SuccessCallback<String> successCallback,
                            ApiListener.ErrorCallback errorCallback) {
        super(successCallback, errorCallback);
        this.name = name;
        // The identityType argument is kept as certificateType and passed on under that name.
        this.certificateType = identityType;
        this.identityNumber = identityNumber;
        this.serverKey = serverKey;
        this.deviceId = deviceId;
        this.encryptedKey = encryptedKey;
        this.subscriberIdentity = subscriberIdentity;
    }

    @Override
    ApiListener<String> execute(NativeApiConnection nativeApiConnection)
            throws HKEException {
        // The serial number is set on the object HKEApi returns, which is then sent in its string
        // form.
        DeviceInfo deviceInfo = HKEApi.getInstance().getDeviceInfo();
        // Passes null for the operator because this request carries no enterprise info.
        deviceInfo.setLocalCertSN(nativeApiConnection.getCertificatesManager().getLocalCertSN(name,
                certificateType, identityNumber, subscriberIdentity, null));

        // The empty string in the sixth position and the null operator match the base request's
        // argument order. A native error is thrown to the error callback.
        return ApiListener.success(
                nativeApiConnection.requestServerRandom(name, certificateType, identityNumber,
                        serverKey,
                        deviceId, "", deviceInfo.toString(), null, encryptedKey, subscriberIdentity, null).getOrThrow());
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
            // Reached for any exception from the three checks. The first failing check's message
            // becomes the detail, so an empty name yields a message built from "Name must not be
            // empty".
            final String reason = "requestHKEServerRandom";
            final String message = HkeErrors.formatMessage(
                    268500993, reason,
                    e.getLocalizedMessage());

            throw new HKEException(268500993, message);
        }
    }

}
