/*
 * Background thread that takes requests from the shared priority queue one at a time. It validates
 * and executes each through the native connector and hands the outcome to the response deliverer.
 * Canceled requests are finished without running. An HKEException from validate or execute goes to
 * postError with elapsed time attached, and any other exception is wrapped as an HKEException with
 * code -1. The loop ends only when quit has been called and a take is interrupted.
 */
package cn.com.lorvatix.sdk.hke;

import android.os.Process;
import android.os.SystemClock;

import cn.com.lorvatix.sdk.hke.util.HkeErrors;
import cn.com.lorvatix.sdk.hke.util.Log2;

import java.util.concurrent.PriorityBlockingQueue;

class NetworkDispatcher extends Thread {

    private static final boolean enabled = Log2.Logger.isDebugEnabled();

    private final PriorityBlockingQueue<ApiRequest<?>> requestQueue;

    private final NativeConnector networkPerformer;

    private final ResponseDeliverer responseDeliverer;
    /**
     * Volatile so the loop sees a flag that quit sets from another thread.
     */
    private volatile boolean quit = false;

    public NetworkDispatcher(
            PriorityBlockingQueue<ApiRequest<?>> requestQueue,
            NativeConnector networkPerformer,
            ResponseDeliverer responseDeliverer
    ) {
        this.requestQueue = requestQueue;
        this.networkPerformer = networkPerformer;
        this.responseDeliverer = responseDeliverer;
    }


    public void quit() {
        this.quit = true;
        // The interrupt wakes a blocked take. If the thread is busy executing, the interrupt
        // status stays set and the next take throws, which ends the loop.
        interrupt();
    }


    @Override
    public void run() {
        if (enabled) {
            Log2.Logger.d("HKE-SDK", "start new dispatcher");
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            // Taken before take(), so the reported network time includes the wait in the queue.
            long startTimeMs = SystemClock.elapsedRealtime();
            ApiRequest<?> request;
            try {
                // Take a request from the queue.
                request = requestQueue.take();
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (quit) {
                    return;
                }
                // An interrupt without quit is ignored, and the loop waits again.
                continue;
            }

            try {
                request.addMarker("queue-take");

                // If the request was cancelled already, do not perform the
                // network request.
                if (request.isCanceled()) {
                    request.finish("discard-canceled");
                    continue;
                }

                // validate runs here and not at add time, so bad arguments are reported through
                // the error callback like any other failure.
                request.validate();
                request.addMarker("check-argument");

                // Perform the network request.
                ApiListener response = networkPerformer.execute(request);
                request.addMarker("network-complete");

                // Post the response back.
                request.markDelivered();
                responseDeliverer.postResponse(request, response);

            } catch (HKEException hkeException) {
                Log2.Logger.d("HKE-SDK", hkeException,
                        "HKEException %s", hkeException.toString());

                hkeException.setNetworkTimeMs(SystemClock.elapsedRealtime() - startTimeMs);
                responseDeliverer.postError(request, hkeException);
            } catch (Exception e) {
                Log2.Logger.d("HKE-SDK", e, "Unhandled exception %s", e.toString());


                // The exception's localized message becomes the detail text under code -1.
                final String message = HkeErrors.formatMessage(
                        -1,
                        "responseDelivery", e.getLocalizedMessage());

                HKEException ex = new HKEException(-1, message);
                ex.setNetworkTimeMs(SystemClock.elapsedRealtime() - startTimeMs);
                responseDeliverer.postError(request, ex);
            }
        }
    }

}
