/*
 * Checks Utils' two time formats, and that Utils.Async passes either the work's result or the
 * exception it throws on to then.
 */
package com.valrenix.lsccqa;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void formatsTimes() {
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 5, 9, 7, 3);
        // The expected text fixes the offset at +0800.
        assertEquals("2024-03-05T09:07:03+0800", Utils.toJsTime(time));
        assertEquals("20240305_090703", Utils.toYMD_HMS(time));
    }

    @Test
    public void asyncWorkReachesThenableOrCatchable() throws Exception {
        CompletableFuture<JSObject> then = new CompletableFuture<>();
        Utils.Async(reason -> reason.put("done", 1)).then(then::complete, then::completeExceptionally);
        assertEquals(1, then.get(5, TimeUnit.SECONDS).getInteger("done").intValue());

        CompletableFuture<Object> failed = new CompletableFuture<>();
        Exception boom = new Exception("boom");
        Utils.Async(reason -> {
            throw boom;
        }).then(failed::complete, failed::complete);
        assertEquals(boom, failed.get(5, TimeUnit.SECONDS));
    }
}
