/*
 * Owns the priority queue of pending requests and one dispatcher thread that drains it. It also
 * tracks in-flight requests so they can be canceled by tag or all at once. add stamps each request
 * with this client and an increasing sequence number before queuing it, so requests of equal
 * priority run in insertion order. Nothing runs until start is called. Requests leave the tracked
 * set through finish, which ApiRequest.finish calls after delivery or discard.
 */
package cn.com.lorvatix.sdk.hke;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

class ApiClient {

    private final PriorityBlockingQueue<ApiRequest<?>> requestQueue;

    private NetworkDispatcher dispatcher;

    private AtomicInteger sequenceGenerator = new AtomicInteger();

    private final Set<ApiRequest<?>> currentRequests = new HashSet<>();

    private final NativeConnector networkPerformer;

    private final ResponseDeliverer responseDeliverer;

    ApiClient(NativeConnector networkPerformer) {
        // By default callbacks are posted to the main thread's looper.
        this(networkPerformer, new ResponseDelivery(new Handler(Looper.getMainLooper())));
    }

    ApiClient(NativeConnector networkPerformer, ResponseDeliverer responseDeliverer) {
        requestQueue = new PriorityBlockingQueue<>();
        this.responseDeliverer = responseDeliverer;
        this.networkPerformer = networkPerformer;

    }


    /**
     * Gets a sequence number.
     */
    private int nextSequenceNumber() {
        return sequenceGenerator.incrementAndGet();
    }

    <T> ApiRequest<T> add(ApiRequest<T> request) {
        request.setRequestQueue(this);
        // Guarded because cancel, cancelAll and finish use the same set from other threads.
        synchronized (currentRequests) {
            currentRequests.add(request);
        }

        request.setSequence(nextSequenceNumber());
        request.addMarker("add-to-queue");
        requestQueue.add(request);
        return request;
    }

    public void start() {
        // Stops any earlier dispatcher before a new thread drains the same queue, so requests
        // already queued survive the restart.
        stop();
        dispatcher = new NetworkDispatcher(requestQueue, networkPerformer, responseDeliverer);
        dispatcher.start();
    }

    void cancel(String tag) {
        synchronized (currentRequests) {
            for (ApiRequest<?> request : currentRequests) {
                // A null tag matches no request. Cancelling only sets a flag, which the dispatcher
                // checks before execution and the delivery runnable checks again.
                if (tag != null && tag.equals(request.getTag())) {
                    request.setCanceled(true);
                }
            }
        }
    }

    void stop() {
        if (dispatcher != null) {
            dispatcher.quit();
        }
    }

    <T> void finish(ApiRequest<T> request) {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
    }

    void cancelAll() {
        synchronized (currentRequests) {
            for (ApiRequest<?> request : this.currentRequests) {
                request.setCanceled(true);
            }
        }
    }
}
