/*
 * Holds shared helpers: a cached thread pool used for background work across the app, two Calendar
 * formatters, and a small promise-like wrapper. In that wrapper, Async returns a deferred action
 * that calls thenable with a JSObject, or catchable with an exception, when its then method is
 * invoked.
 */
package com.valrenix.lsccqa;

import com.getcapacitor.JSObject;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Utils {
    @FunctionalInterface
    public interface AsyncWork {
        /**
         * Receives an empty JSObject to fill in. Whatever it holds afterwards becomes the success
         * result.
         */
        public void work(JSObject reason) throws Exception;
    }

    @FunctionalInterface
    public interface Asynchronous {
        public void then(Thenable thenable, Catchable catchable);
    }

    @FunctionalInterface
    public interface Thenable {
        public void then(JSObject result);
    }

    @FunctionalInterface
    public interface Catchable {
        public void caught(Exception reason);
    }

    /**
     * Creates threads on demand with no upper limit and reuses idle ones. Uploader and
     * Async(AsyncWork) both submit work here.
     */
    public final static ExecutorService async = Executors.newCachedThreadPool();

    /**
     * Calendar months are zero-based, hence the +1. The +0800 offset is a fixed literal, so the
     * fields are printed as they are in the Calendar's own zone and the offset is not derived from
     * it.
     */
    public static String toJsTime(Calendar time) {
        final var y = time.get(Calendar.YEAR);
        final var m = time.get(Calendar.MONTH) + 1;
        final var d = time.get(Calendar.DAY_OF_MONTH);

        final var H = time.get(Calendar.HOUR_OF_DAY);
        final var M = time.get(Calendar.MINUTE);
        final var S = time.get(Calendar.SECOND);

        // yyyy-MM-ddTHH:mm:ss+0800
        return String.format("%d-%02d-%02dT%02d:%02d:%02d+0800", y, m, d, H, M, S);
    }

    public static String toYMD_HMS(Calendar time) {
        final var y = time.get(Calendar.YEAR);
        final var m = time.get(Calendar.MONTH) + 1;
        final var d = time.get(Calendar.DAY_OF_MONTH);

        final var H = time.get(Calendar.HOUR_OF_DAY);
        final var M = time.get(Calendar.MINUTE);
        final var S = time.get(Calendar.SECOND);

        // yyyyMMdd_HHmmss
        return String.format("%d%02d%02d_%02d%02d%02d", y, m, d, H, M, S);
    }

    /**
     * Resolves at once on the caller's thread with a new empty JSObject. The catchable is never
     * used.
     */
    public static Asynchronous Async() {
        return (thenable, catchable) -> {
            if (thenable != null) {
                thenable.then(new JSObject());
            }
        };
    }

    /**
     * Resolves at once on the caller's thread with the given object, the same instance on every
     * invocation.
     */
    public static Asynchronous Async(JSObject ret) {
        return (thenable, catchable) -> {
            if (thenable != null) {
                thenable.then(ret);
            }
        };
    }

    /**
     * Nothing runs until then is called, and each call runs the work again on the pool. The work
     * fills the reason object, and that same object goes to thenable. Any exception goes to
     * catchable instead. A null work resolves at once on the caller's thread with an empty object.
     */
    public static Asynchronous Async(AsyncWork work) {
        return (thenable, catchable) -> {
            var reason = new JSObject();
            if (work != null) {
                async.execute(() -> {
                    try {
                        work.work(reason);
                        if (thenable != null) {
                            thenable.then(reason);
                        }
                    } catch (Exception ex) {
                        if (catchable != null) {
                            catchable.caught(ex);
                        }
                    }
                });
            } else if (thenable != null) {
                thenable.then(reason);
            }
        };
    }
}
