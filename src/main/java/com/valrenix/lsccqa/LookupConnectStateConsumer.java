package com.valrenix.lsccqa;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forwards each connection-state change of a device in a lookup to BLEDevices, together with the
 * device's index.
 */
public final class LookupConnectStateConsumer implements Consumer {
    public final int index;
    public final RxBleDevice device;
    public final AtomicBoolean flag;
    public final BLEDevices.ConnectionStateObserver observer;
    public final CompositeDisposable disposables;

    public LookupConnectStateConsumer(int index, RxBleDevice device, AtomicBoolean flag, BLEDevices.ConnectionStateObserver observer, CompositeDisposable disposables) {
        this.index = index;
        this.device = device;
        this.flag = flag;
        this.observer = observer;
        this.disposables = disposables;
    }

    @Override // io.reactivex.functions.Consumer
    public final void accept(Object obj) throws Exception {
        // The item must be an RxBleConnectionState; the handler is static, so no BLEDevices
        // instance is held.
        BLEDevices.lookupConnectState(this.index, this.device, this.flag, this.observer, this.disposables, (RxBleConnection.RxBleConnectionState) obj);
    }
}
