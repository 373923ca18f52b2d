/*
 * Base class for each queued SDK operation: subclasses supply validate and execute, and this class
 * holds the callbacks, cancel flag, tag, queue ordering and optional debug timing. ApiClient.add
 * sets the owning client and the sequence, and the queue orders requests through compareTo.
 * Delivery calls deliverResponse or deliverError and then finish, which removes the request from
 * its client. MarkerLog records named timestamps only when debug logging was enabled when the
 * class loaded.
 */
package cn.com.lorvatix.sdk.hke;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.com.lorvatix.sdk.hke.util.Log2;

import java.util.ArrayList;
import java.util.List;

abstract class ApiRequest<T> implements Comparable {

    enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    private Integer sequence;

    private ApiClient requestQueue;


    private String tag;

    /**
     * Set through ApiClient.cancel or cancelAll; read before execution and again at delivery.
     */
    private boolean canceled = false;

    private boolean delivered = false;

    /**
     * Null when debug logging is off; every use first checks MarkerLog.enabled.
     */
    private final MarkerLog markerLog = MarkerLog.enabled ? new MarkerLog() : null;


    private ApiListener.SuccessCallback<T> listener;

    private ApiListener.ErrorCallback errorListener;

    ApiRequest(ApiListener.SuccessCallback<T> successCallback,
               ApiListener.ErrorCallback errorCallback) {
        this.listener = successCallback;
        this.errorListener = errorCallback;
    }

    public int compareRequest(ApiRequest<T> other) {
        final Priority left = this.getPriority();
        final Priority right = other.getPriority();
        // Higher priority sorts first: this HIGH (ordinal 2) against NORMAL (ordinal 1) gives 1 -
        // 2 = -1. At equal priority the lower sequence sorts first, so the queue is first in,
        // first out. Both requests need a sequence set, which ApiClient.add does.
        return left == right ? sequence - other.sequence : right.ordinal() - left.ordinal();
    }

    abstract ApiListener<T> execute(NativeApiConnection nativeApiConnection) throws HKEException;

    abstract void validate() throws HKEException;

    final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @SuppressWarnings("unchecked")
    void deliverError(HKEException error) {
        // Read once into a local so the null check and the call use the same listener.
        ApiListener.ErrorCallback errorListener = this.errorListener;
        if (errorListener != null) {
            errorListener.onError(error);
        }
    }

    void setRequestQueue(ApiClient queue) {
        this.requestQueue = queue;
    }

    @SuppressWarnings("unchecked")
    void deliverResponse(T response) {
        ApiListener.SuccessCallback<T> listener = this.listener;
        if (listener != null) {
            listener.onSuccess(response);
        }
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    String getTag() {
        return tag;
    }

    void setCanceled(boolean canceled) {
        Log2.Logger.d("CFCA-HKE", this.toString() + " setCancel");
        this.canceled = canceled;
    }

    @Override
    public int compareTo(Object o) {
        @SuppressWarnings("unchecked") ApiRequest<T> request = (ApiRequest<T>) o;
        return compareRequest(request);
    }

    Priority getPriority() {
        return Priority.NORMAL;
    }

    void addMarker(String tag) {
        if (MarkerLog.enabled) {
            markerLog.add(tag, Thread.currentThread().getId());
        }
    }

    boolean isCanceled() {
        return canceled;
    }

    void markDelivered() {
        delivered = true;
    }

    void finish(final String tag) {
        // The request leaves its client's tracked set first, even when timing is off.
        if (requestQueue != null) {
            requestQueue.finish(this);
        }
        if (MarkerLog.enabled) {
            final long threadId = Thread.currentThread().getId();
            // Off the main thread, the last marker and the log output are posted to the main
            // looper. The thread id is captured here so the marker still records the calling
            // thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        markerLog.add(tag, threadId);
                        markerLog.finish(ApiRequest.this.toString());
                    }
                });
                return;
            }

            markerLog.add(tag, threadId);
            markerLog.finish(this.toString());
        }
    }

    @Override
    public String toString() {
        // For example, a canceled request with sequence 5 prints as "[X] NORMAL 5".
        return (canceled ? "[X] " : "[ ] ")
                + getPriority() + " "
                + sequence;
    }

    @SuppressWarnings("unused")
    static class MarkerLog {
        static final boolean enabled = Log2.Logger.isDebugEnabled();

        private static class Marker {
            final String name;
            final long threadId;
            final long timeMillis;

            Marker(String name, long threadId, long timeMillis) {
                this.name = name;
                this.threadId = threadId;
                this.timeMillis = timeMillis;
            }
        }

        private final List<Marker> markers = new ArrayList<>();
        private boolean finished = false;

        /**
         * Gets the total duration in ms between the first marker and the last.
         */
        private long getTotalDuration() {
            if (markers.size() == 0) {
                return 0;
            }

            long first = markers.get(0).timeMillis;
            long last = markers.get(markers.size() - 1).timeMillis;
            return last - first;
        }

        void finish(String header) {
            synchronized (this) {
                // Set before the duration check, so any later add throws even when nothing is
                // logged.
                finished = true;
                long duration = getTotalDuration();
                // Only logs when the first and last markers differ in time. Markers at 100, 130
                // and 180 ms print an 80 ms header, then +0, +30 and +50.
                if (duration <= 0) {
                    return;
                }
                long prevTime = markers.get(0).timeMillis;
                Log2.Logger.d("CFCA-HKE", "(%-4d ms) %s", duration, header);
                for (Marker marker : markers) {
                    long thisTime = marker.timeMillis;
                    Log2.Logger.d("CFCA-HKE", "(+%-4d) [%2d] %s",
                            (thisTime - prevTime), marker.threadId, marker.name);
                    prevTime = thisTime;
                }
            }
        }

        synchronized void add(String name, long threadId) {
            // Adding after finish throws, so each request's log is closed only once.
            if (finished) {
                throw new IllegalStateException("Marker added to finished log");
            }
            markers.add(new Marker(name, threadId, SystemClock.elapsedRealtime()));
        }

        @Override
        protected void finalize() throws Throwable {
            // Catch requests that have been collected (and implicitly canceled)
            // without calling finish().
            if (!finished) {
                finish("Request on the loose");
                Log2.Logger.e("CFCA-HKE", "Marker log finalized without finish() - " +
                        "uncaught exit point for request");
            }
        }
    }
}
