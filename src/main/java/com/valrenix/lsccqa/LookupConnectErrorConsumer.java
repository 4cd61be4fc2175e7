package com.valrenix.lsccqa;

import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps the connect-error handler of a device lookup so that all of the lookup's state is captured
 * in one Consumer.
 */
public final class LookupConnectErrorConsumer implements Consumer {
    public final BLEDevices bleDevices;
    public final RxBleDevice device;
    public final CompositeDisposable disposables;
    public final AtomicBoolean flag;
    public final BLEDevices.ConnectionStateObserver observer;
    public final RxBleDevice[] devices;
    public final int index;
    public final BLEDevices.ConnectionStateObserver nextObserver;
    public final BLEDevices.LookupCallback callback;

    public LookupConnectErrorConsumer(BLEDevices bleDevices, RxBleDevice device, CompositeDisposable disposables, AtomicBoolean flag, BLEDevices.ConnectionStateObserver observer, RxBleDevice[] devices, int index, BLEDevices.ConnectionStateObserver nextObserver, BLEDevices.LookupCallback callback) {
        this.bleDevices = bleDevices;
        this.device = device;
        this.disposables = disposables;
        this.flag = flag;
        this.observer = observer;
        this.devices = devices;
        this.index = index;
        this.nextObserver = nextObserver;
        this.callback = callback;
    }

    @Override // io.reactivex.functions.Consumer
    public final void accept(Object obj) throws Exception {
        // The item must be a Throwable; any other type makes this cast fail.
        this.bleDevices.lookupConnectError(this.device, this.disposables, this.flag, this.observer, this.devices, this.index, this.nextObserver, this.callback, (Throwable) obj);
    }
}
