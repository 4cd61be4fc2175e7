/*
 * Adapts an RxJava error callback for a single device's connection attempt during a lookup. When
 * the connection stream fails, it forwards the stored context and the throwable to
 * BLEDevices.lookupConnectError. The constructor keeps references rather than copies, so the
 * connected flag, the disposables and the devices array stay shared with whoever created the
 * consumer.
 */
package com.valrenix.lsccqa;

import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LookupConnectErrorConsumer implements Consumer<Throwable> {
    public final BLEDevices bleDevices;
    public final RxBleDevice device;
    public final CompositeDisposable disposables;
    public final AtomicBoolean connected;
    /**
     * Passed through unchanged. This consumer never invokes it.
     */
    public final BLEDevices.ConnectionStateObserver disconnectedObserver;
    public final RxBleDevice[] devices;
    /**
     * Position of this device's attempt within the lookup. It is handed back so the handler knows
     * which attempt failed.
     */
    public final int index;
    public final BLEDevices.ConnectionStateObserver connectedObserver;
    public final BLEDevices.LookupCallback callback;

    public LookupConnectErrorConsumer(BLEDevices bleDevices, RxBleDevice device, CompositeDisposable disposables, AtomicBoolean connected, BLEDevices.ConnectionStateObserver disconnectedObserver, RxBleDevice[] devices, int index, BLEDevices.ConnectionStateObserver connectedObserver, BLEDevices.LookupCallback callback) {
        this.bleDevices = bleDevices;
        this.device = device;
        this.disposables = disposables;
        this.connected = connected;
        this.disconnectedObserver = disconnectedObserver;
        this.devices = devices;
        this.index = index;
        this.connectedObserver = connectedObserver;
        this.callback = callback;
    }

    @Override
    public final void accept(Throwable err) throws Exception {
        // The arguments go out in constructor order, minus the BLEDevices instance, with the
        // throwable appended last. Any change to lookupConnectError's signature must be mirrored
        // here.
        this.bleDevices.lookupConnectError(this.device, this.disposables, this.connected, this.disconnectedObserver, this.devices, this.index, this.connectedObserver, this.callback, err);
    }
}
