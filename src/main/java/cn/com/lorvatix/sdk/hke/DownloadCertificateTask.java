/*
 * Downloads a certificate through the native layer, then returns the last entry of the certificate
 * manager's list.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.HkeErrors;

import java.util.List;

class DownloadCertificateTask extends ApiRequest<CFCACertificate> {
    DownloadCertificateTask(
            ApiListener.SuccessCallback<CFCACertificate> successCallback,
            ApiListener.ErrorCallback errorCallback) {
        super(successCallback, errorCallback);
    }

    @Override
    ApiListener<CFCACertificate> execute(NativeApiConnection nativeApiConnection)
            throws HKEException {
        JniResult<Void> result = nativeApiConnection.downloadCertificate();
        if (!result.isSuccess()) {
            throw result.getException();
        }
        List<CFCACertificate> cfcaCertificates = nativeApiConnection.getCertificatesManager().getCertificates();
        // An empty list after a successful native download is still reported as a download error
        // with its own code.
        if(cfcaCertificates.size() == 0){
            final String message = HkeErrors.formatMessage(268566537,
                    "DownloadCertificate", "Download certificate error");

            throw new HKEException(268566537, message);
        }
        // The last entry is taken as the result; for example, a list of three returns index 2.
        return ApiListener.success(cfcaCertificates.get(cfcaCertificates.size() - 1));
    }

    @Override
    void validate() throws HKEException {

    }
}
