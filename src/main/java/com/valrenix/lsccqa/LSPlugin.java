/*
 * Turns each plugin call from the page into a call on the shared BLEDevices or Uploader, then maps
 * the result back: OK resolves, and any other CallReturn rejects with its name as both message and
 * code. load hands this plugin to the uploader. The plugin is also passed as the event bridge to
 * connect, disconnect and setBondedTargets, so their later events reach the page's listeners
 * through notifyListeners. scan keeps its call alive so that each device found resolves it again.
 */
package com.valrenix.lsccqa;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.polidea.rxandroidble2.RxBleDevice;

import org.json.JSONException;

/**
 * The web side's way to the recorder and the upload queue; events reach it through bridgeEvent.
 */
@CapacitorPlugin(name = "LSPlugin")
public class LSPlugin extends Plugin implements PojoPluginBridge {
    @Override
    public void load() {
        LSApp.uploader.setPlugin(this);
    }

    @Override
    public void bridgeEvent(String name, JSObject data) {
        notifyListeners(name, data);
    }

    /**
     * Rejecting also turns keep-alive off, so a scan call that was kept alive is not left waiting
     * for more results.
     */
    private static void reply(PluginCall call, CallReturn ret) {
        if (ret == CallReturn.OK) {
            call.resolve();
        } else {
            call.setKeepAlive(false);
            call.reject(ret.name(), ret.name());
        }
    }

    private static void replyValue(PluginCall call, boolean value) {
        call.resolve(new JSObject().put("value", value));
    }

    /**
     * A missing targets key gives an empty array, and so does any element that fails to read,
     * which makes the whole list empty; connect answers an empty list with ErrorInvalidMac.
     */
    private static String[] targets(PluginCall call) {
        try {
            return call.getArray("targets", new JSArray()).<String>toList().toArray(new String[0]);
        } catch (JSONException ex) {
            return new String[0];
        }
    }

    private static JSObject device(RxBleDevice device) {
        return new JSObject().put("name", device.getName()).put("mac", device.getMacAddress());
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void scan(PluginCall call) {
        call.setKeepAlive(true);
        // Each device found resolves the same call again with its name and mac; an error ends
        // keep-alive and rejects the call.
        CallReturn ret = LSApp.getDevices().scan((err, device) -> {
            if (err != null) {
                call.setKeepAlive(false);
                call.reject(err.toString());
            } else {
                call.resolve(device(device));
            }
        }, call.getInt("timeouts", 0));
        // When the scan cannot start, the call is rejected at once with the CallReturn's name,
        // e.g. ErrorDeviceConnected while a recorder is linked.
        if (ret != CallReturn.OK) {
            reply(call, ret);
        }
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        reply(call, LSApp.getDevices().stopScan());
    }

    @PluginMethod
    public void isScanning(PluginCall call) {
        replyValue(call, LSApp.getDevices().isScanning());
    }

    @PluginMethod
    public void connect(PluginCall call) {
        reply(call, LSApp.getDevices().connect(targets(call), this));
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        reply(call, LSApp.getDevices().disconnect(this));
    }

    @PluginMethod
    public void isConnect(PluginCall call) {
        replyValue(call, LSApp.getDevices().isConnect());
    }

    @PluginMethod
    public void isDialing(PluginCall call) {
        replyValue(call, LSApp.getDevices().isDialing());
    }

    @PluginMethod
    public void getDevice(PluginCall call) {
        RxBleDevice device = LSApp.getDevices().getDevice();
        call.resolve(device == null ? new JSObject() : device(device));
    }

    @PluginMethod
    public void setBondedTargets(PluginCall call) {
        LSApp.getDevices().setBondedTargets(targets(call), call.getBoolean("connectNow", false), this);
        call.resolve();
    }

    @PluginMethod
    public void getUploads(PluginCall call) {
        call.resolve(new JSObject().put("uploads", LSApp.uploader.get()));
    }

    @PluginMethod
    public void setSession(PluginCall call) {
        // An absent aid becomes 0 and an absent hatp becomes null; UploadTest relies on this to
        // set an aid with no token.
        LSApp.setSession(call.getData().optLong("aid", 0), call.getString("hatp"));
        call.resolve();
    }
}
