package com.valrenix.lsccqa;

import com.getcapacitor.JSObject;

/**
 * The way events reach the web side.
 */
public interface PojoPluginBridge {
    void bridgeEvent(String name, JSObject data);
}
