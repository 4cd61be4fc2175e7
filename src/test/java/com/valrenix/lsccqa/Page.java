package com.valrenix.lsccqa;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The web page's side of the app in tests: starts the launcher activity as a phone would, posts
 * plugin calls through the bridge as the page does, and reads back what the page is sent.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    private static final List<JSObject> received = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> listeners = new HashMap<>();
    private static MessageHandler handler;
    private static int nextCallback;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        try {
            received.add(new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
        } catch (JSONException ex) {
            throw new IllegalStateException(script, ex);
        }
        super.evaluateJavascript(script, callback);
    }

    /** Bluetooth on and permissions granted, then the launcher activity started. */
    public static MainActivity start() {
        received.clear();
        listeners.clear();
        LSApp.setSession(0, null);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        assertNotNull(handler);
        return activity;
    }

    /** Posts a call to the app's plugin as the page does; the answer's callbackId is returned. */
    public static String post(String method, JSObject options) {
        String callbackId = "cb" + (++nextCallback);
        handler.postMessage(new JSObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", "LSPlugin").put("methodName", method).put("options", options).toString());
        return callbackId;
    }

    /** A call's answer: success with data, or error. */
    public static JSObject call(String method, JSObject options) {
        return answer(post(method, options));
    }

    /** The next answer to the call of that callbackId. */
    public static JSObject answer(String callbackId) {
        return next(m -> callbackId.equals(m.getString("callbackId")));
    }

    public static JSObject call(String method) {
        return call(method, new JSObject());
    }

    public static void listen(String... events) {
        for (String event : events) {
            listeners.put(event, post("addListener", new JSObject().put("eventName", event)));
        }
    }

    /** The data of the next event of that name that the page gets. */
    public static JSObject event(String event) {
        String callbackId = listeners.get(event);
        return next(m -> m.getString("callbackId").equals(callbackId)).getJSObject("data");
    }

    /** Runs the main looper, with its clock, until the page gets a message that matches. */
    public static JSObject next(Predicate<JSObject> match) {
        long deadline = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (received) {
                for (JSObject message : received) {
                    if (match.test(message)) {
                        received.remove(message);
                        return message;
                    }
                }
            }
            idle(50);
        }
        throw new AssertionError("the page got no such message; it got " + received);
    }

    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle(50);
        }
    }

    /** Lets the app's threads run while the main looper's clock moves on. */
    public static void idle(long millis) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
