/*
 * Adapts an RxJava consumer of connection-state changes for one device in a lookup. Each emitted
 * state is passed, along with the captured index, device, shared connected flag, observer and
 * disposables, to the static BLEDevices.lookupConnectState.
 */
package com.valrenix.lsccqa;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LookupConnectStateConsumer implements Consumer<RxBleConnection.RxBleConnectionState> {
    /**
     * Identifies which lookup attempt this state belongs to.
     */
    public final int index;
    public final RxBleDevice device;
    /**
     * Shared by reference with the other consumers of the same lookup, so a change made by the
     * handler is visible to all of them.
     */
    public final AtomicBoolean connected;
    public final BLEDevices.ConnectionStateObserver disconnectedObserver;
    public final CompositeDisposable disposables;

    public LookupConnectStateConsumer(int index, RxBleDevice device, AtomicBoolean connected, BLEDevices.ConnectionStateObserver disconnectedObserver, CompositeDisposable disposables) {
        this.index = index;
        this.device = device;
        this.connected = connected;
        this.disconnectedObserver = disconnectedObserver;
        this.disposables = disposables;
    }

    @Override
    public final void accept(RxBleConnection.RxBleConnectionState state) throws Exception {
        // The handler is static, so no BLEDevices instance is held.
        BLEDevices.lookupConnectState(this.index, this.device, this.connected, this.disconnectedObserver, this.disposables, state);
    }
}
