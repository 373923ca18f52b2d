/*
 * Delivers outcomes by posting a runnable to the given handler, so callbacks run on that handler's
 * thread, the main thread under ApiClient's default. Each runnable checks cancellation again at
 * delivery time. It calls one of the request's success or error callbacks, then finishes the
 * request so its client stops tracking it, and then runs an optional follow-up.
 */
package cn.com.lorvatix.sdk.hke;

import android.os.Handler;

import java.util.concurrent.Executor;

class ResponseDelivery implements ResponseDeliverer {

    private final Executor executor;


    ResponseDelivery(final Handler handler) {
        this.executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    @Override
    public void postError(ApiRequest request, HKEException error) {
        request.addMarker("post-error");
        // The error is wrapped in an ApiListener so one runnable type serves both paths.
        ApiListener response = ApiListener.error(error);
        executor.execute(new DeliveryRunnable(request, response, null));
    }


    @Override
    public void postResponse(ApiRequest request, ApiListener response) {
        postResponseThen(request, response, null);
    }

    public void postResponseThen(ApiRequest<?> request, ApiListener<?> response, Runnable runnable) {
        request.markDelivered();
        request.addMarker("post-response");
        executor.execute(new DeliveryRunnable(request, response, runnable));
    }

    /**
     * A Runnable used for delivering responses to a listener on the
     * handler's thread.
     */
    @SuppressWarnings("rawtypes")
    private static class DeliveryRunnable implements Runnable {
        private final ApiRequest request;
        private final ApiListener response;
        private final Runnable afterDelivery;

        DeliveryRunnable(ApiRequest request, ApiListener response, Runnable runnable) {
            this.request = request;
            this.response = response;
            afterDelivery = runnable;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            // If this request has canceled, finish it and don't deliver.
            if (request.isCanceled()) {
                // A request canceled after execution still finishes and leaves the client's
                // tracked set, but neither callback fires.
                request.finish("canceled-at-delivery");
                return;
            }

            // Deliver a normal response or error, depending.
            if (response.isSuccess()) {
                request.deliverResponse(response.result);
            } else {
                request.deliverError(response.error);
            }

            // Called after the callback returns, so the time of the done marker includes the
            // callback's run time.
            request.finish("done");

            // If we have been provided a post-delivery runnable, run it.
            if (afterDelivery != null) {
                afterDelivery.run();
            }
        }
    }
}
