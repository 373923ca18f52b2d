/*
 * Immutable outcome of one request, holding either a result or an HKEException. A success built
 * with a null result still counts as success, because isSuccess only checks that error is null.
 */
package cn.com.lorvatix.sdk.hke;

class ApiListener<T> {

    public final T result;

    public final HKEException error;

    private ApiListener(T result) {
        this.result = result;
        this.error = null;
    }

    private ApiListener(HKEException error) {
        this.result = null;
        this.error = error;
    }

    public static <T> ApiListener<T> error(HKEException error) {
        return new ApiListener<>(error);
    }

    public static <T> ApiListener<T> success(T result) {
        return new ApiListener<>(result);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public interface SuccessCallback<T> {
        void onSuccess(T response);
    }

    public interface ErrorCallback {
        void onError(HKEException error);
    }
}
