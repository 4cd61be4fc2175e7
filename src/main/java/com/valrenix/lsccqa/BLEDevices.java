/*
 * Finds and connects to a Bluetooth LE device through RxAndroidBle and turns its notifications
 * into call recordings. connect stops any scan and drops the old connection, then scans for up to
 * 15 seconds and matches results against target names or MAC addresses. It hands the first match
 * to lookupConnect, which discovers services before passing the live connection to a callback.
 * That callback stores the connection and device in atomic references and streams one
 * characteristic's bytes into the current Dial. It also parses start, stop and number instructions
 * from a second characteristic, so a Dial is created, numbered and ended as the device reports.
 * Ended dials are named, reported to the bridge and queued with the uploader, and
 * autoConnectBonded retries stored targets every 15 seconds while nothing is connected.
 */
package com.valrenix.lsccqa;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.welrelix.audio.wav.WavFile;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class BLEDevices {
    /**
     * Receives scan output: (null, device) for each scan result, or (error, null) once when the
     * scan fails or times out.
     */
    @FunctionalInterface
    public interface ScanLookupCaughtHandler {
        void OnCaught(Throwable err, RxBleDevice device);
    }

    /**
     * Single RxAndroidBle client shared by scanning, bonded-device lookup and connection.
     */
    private final RxBleClient client;
    /**
     * Restricts scans to devices that advertise uuidService.
     */
    private final ScanFilter scanFilter;
    private final ScanSettings scanSettings;

    /**
     * Subscription of the running scan, or null; isScanning, scan and stopScan all coordinate
     * through it.
     */
    private final AtomicReference<Disposable> refScanner = new AtomicReference<Disposable>(null);

    /**
     * A stored subscription that has already been disposed counts as not scanning, so a null and a
     * finished scan read the same.
     */
    public boolean isScanning() {
        Disposable refDisposable = refScanner.get();
        if(refDisposable == null) {
            return false;
        }
        if(refDisposable.isDisposed()) {
            return false;
        }
        return true;
    }

    /**
     * Starts a scan only when no connection is live and no scan is running. Results go to caught
     * until stopScan disposes the subscription. A positive timeouts value ends the scan after that
     * many seconds by raising a TimeoutException through the error path.
     */
    public CallReturn scan(ScanLookupCaughtHandler caught, int timeouts) {
        if(isConnect()) {
            Log.d("设备扫描", "设备未断开连接");
            return CallReturn.ErrorDeviceConnected;
        }
        // A second call while a scan runs returns OK without starting a new one, so the earlier
        // caught handler stays in effect; callers that need their own handler must call stopScan
        // first.
        Disposable refDisposable = refScanner.get();
        if(refDisposable != null) {
            if(!refDisposable.isDisposed()) {
                Log.d("设备扫描", "已在扫描中");
                return CallReturn.OK;
            }
        }
        // The runtime permission check runs before the client state, so a missing permission is
        // reported even when the adapter is also off.
        if(!client.isScanRuntimePermissionGranted()) {
            return CallReturn.ErrorLocationPermission;
        }
        switch (client.getState()) {
            case READY: {
                Observable<ScanResult> scanObservable = client.scanBleDevices(scanSettings, scanFilter);
                // Merging a delayed error stream makes the whole scan fail after the delay. For
                // example, timeouts = 15 emits TimeoutException 15 seconds after subscription, and
                // the error handler then receives it.
                if(timeouts > 0) {
                    scanObservable = scanObservable.mergeWith(
                            Observable.<ScanResult>error(new TimeoutException()).delaySubscription(timeouts, TimeUnit.SECONDS));
                }
                // caught may be null; the scan still runs and results are dropped.
                Disposable newDisposable = scanObservable.subscribe(
                        (ScanResult scanResult) -> {
                            RxBleDevice device = scanResult.getBleDevice();
                            if (caught != null) {
                                caught.OnCaught(null, device);
                            }
                        },
                        (Throwable err) -> {
                            Log.d("设备扫描", "扫描发生错误", err);
                            if (caught != null) {
                                caught.OnCaught(err, null);
                            }
                        });
                // The subscription is stored only on the READY path; every other state returns an
                // error without touching refScanner.
                refScanner.set(newDisposable);
                return CallReturn.OK;
            }
            case BLUETOOTH_NOT_ENABLED:
                return CallReturn.ErrorBLENotEnabled;
            case BLUETOOTH_NOT_AVAILABLE:
                return CallReturn.ErrorBLEOff;
            case LOCATION_SERVICES_NOT_ENABLED:
                return CallReturn.ErrorLocationOff;
            case LOCATION_PERMISSION_NOT_GRANTED:
                return CallReturn.ErrorLocationPermission;
            default:
                return CallReturn.ErrorDeviceStateUnknown;
        }
    }

    /**
     * Always returns OK. getAndSet clears the reference before disposing, so a repeated or
     * concurrent call finds null and does nothing.
     */
    public CallReturn stopScan() {
        Disposable refDisposable = refScanner.getAndSet(null);
        if(refDisposable == null) {
            return CallReturn.OK;
        }
        if(refDisposable.isDisposed()) {
            return CallReturn.OK;
        }
        Log.d("设备扫描", "已关闭扫描");
        refDisposable.dispose();
        return CallReturn.OK;
    }

    private final static String uuidService = "000018F0-0000-1000-8000-00805F9B34FB";
    private final static String uuidAudio = "0000FF01-0000-1000-8000-00805F9B34FB";
    private final static String uuidData = "49535343-1e4d-4bd9-ba61-23c647249616";
    /**
     * CompositeDisposable of the live connection: the connection-state observer, the connection
     * itself and both notification streams. Disposing it ends the link, and isConnect treats null
     * or disposed as not connected.
     */
    private final AtomicReference<CompositeDisposable> refConnection;
    /**
     * Bound to the activity's main looper; all delayed retries and follow-up steps are posted
     * through it.
     */
    private final Handler mainHandler;
    /**
     * Event names sent through the plugin bridge for recording life-cycle and connection changes.
     */
    public final String eventDialing = "dialing";
    public final String eventDialEnd = "dial-end";
    public final String eventDialUpload = "dial-upload";
    public final String eventDialComplete = "dial-complete";
    /**
     * Exact 5-byte frames the data characteristic sends to start and stop a recording; handlers
     * compare every byte.
     */
    private final byte[] bytesInstructionRecordStart = new byte[]{0x7E, 0x03, (byte) 0xD5, (byte) 0xD8, (byte) 0xEF};
    private final byte[] bytesInstructionRecordStop = new byte[]{0x7E, 0x03, (byte) 0xD9, (byte) 0xDC, (byte) 0xEF};
    /**
     * The number frame is recognised only by its first, third and last bytes; its second byte
     * carries the frame length used to cut out the digits.
     */
    private final byte byteInstructionPhoneNoFirst = 0x7E;
    private final byte byteInstructionPhoneNoThird = (byte) 0xBC;
    private final byte byteInstructionPhoneNoTail = (byte) 0xEF;

    public final String eventConnected = "connected";
    public final String eventDisconnected = "disconnected";
    public final String eventConnectFailed = "connect-failed";
    public final String eventConnectNotFound = "connect-notfound";
    /**
     * Device of the current connection; non-null means connected, and autoConnectBonded uses that
     * to skip reconnecting.
     */
    private final AtomicReference<RxBleDevice> refDevice;
    /**
     * Last dialed number seen before or during a recording; a new Dial copies it at start, and
     * stop or disconnect resets it to an empty string.
     */
    private final AtomicReference<String> refDialNo;
    /**
     * The recording in progress, or null; swapped atomically so only one Dial receives audio at a
     * time.
     */
    private final AtomicReference<Dial> refDial;

    /**
     * One recorded call. Mutable fields are read and written under the Dial's own monitor, and
     * sealed makes end take effect at most once. Once sealed, audio writes are ignored.
     */
    public final class Dial {
        public final String id;
        public final long aid;
        public final String clueID;
        public String no;
        public final String begin;
        public long beginMs;
        public long endMs;
        public String end;
        public WavFile wav;
        public boolean sealed;
        public String filename;
        /**
         * Captures the start time in both display form and epoch milliseconds. The id is a random
         * UUID with hyphens removed, so it is 32 hex characters and safe to embed in the filename.
         */
        public Dial() {
            Calendar now = Calendar.getInstance();
            id = UUID.randomUUID().toString().replace("-", "");
            aid = LSApp.getSessionAID();
            clueID = "";
            no = "";
            begin = Utils.toJsTime(now);
            beginMs = now.getTimeInMillis();
            endMs = 0;
            end = "";
            // The audio container is set up for one channel; get() reports its sample rate,
            // channel count and samples per block to the bridge.
            wav = new WavFile(8000, 1, 2041);
            sealed = false;
            Log.d("设备录音", "已创建录音文档，id=" + id + "，begin=" +begin);
        }
        /**
         * Synchronised so a number that arrives while end is building the filename cannot be seen
         * half-applied.
         */
        public void setNo(String no) {
            synchronized (this) {
                this.no = no;
            }
        }
        /**
         * Null or empty packets are skipped before locking, so a write costs no synchronisation
         * for them.
         */
        public void write(byte[] bytes) {
            if(bytes == null) {
                return;
            }
            if(bytes.length == 0) {
                return;
            }
            synchronized (this) {
                if(wav == null) {
                    return;
                }
                // After end has sealed the Dial, late packets from the notification stream are
                // silently dropped.
                if(sealed) {
                    return;
                }
                wav.writeAudio(bytes);
            }
        }
        /**
         * Finishes the recording once: it stamps the end time, builds the upload filename and
         * flushes the audio. It then sends dial-end with get() and hands the Dial and its bytes to
         * the uploader, all while holding the lock. Calls after the first return immediately
         * because sealed is already true.
         */
        public void end(PojoPluginBridge plugin) {
            synchronized (this) {
                if (wav == null) {
                    return;
                }
                if (sealed) {
                    return;
                }
                Calendar now = Calendar.getInstance();
                endMs = now.getTimeInMillis();
                sealed = true;
                end = Utils.toJsTime(now);
                // An empty clue id becomes "0" so the filename always has the same number of
                // underscore-separated parts.
                String cid = clueID;
                if(cid == null || cid.isEmpty()) {
                    cid = "0";
                }
                // Backslash, slash and NUL in the number become underscores so the number cannot
                // add path segments. Example: aid 7, beginMs 1000, endMs 5000, no "12/3", cid "0",
                // id "ab" gives "7_1000_5000_12_3_0_ab.upload.wav".
                filename = aid +
                        "_" + beginMs +
                        "_" + endMs +
                        "_" + no.replaceAll("[\\\\/\\x00]", "_") +
                        "_" + cid +
                        "_" + id + ".upload.wav";
                // The flushed bytes are taken before the event is sent so the log and uploader see
                // the same final buffer.
                byte[] bytes = wav.getFlushAudio();
                plugin.bridgeEvent(eventDialEnd, get());
                Log.d("设备录音", "已结束录音文档，bytes=" + bytes.length + "，id=" + id + "，begin=" + begin + "，end=" + end + "，filename=" + filename);
                LSApp.uploader.put(this, bytes);
            }
        }
        /**
         * Builds a fresh object; the overload below fills and returns the object it is given.
         */
        public JSObject get() {
            return get(new JSObject());
        }
        /**
         * Reads all fields under the lock, so the snapshot never mixes values from before and
         * after a concurrent setNo or end.
         */
        public JSObject get(JSObject jsobj) {
            synchronized (this) {
                jsobj.put("id", id);
                jsobj.put("no", no);
                jsobj.put("begin", begin);
                jsobj.put("beginMs", beginMs);
                jsobj.put("end", end);
                jsobj.put("channels", wav.getChannel());
                jsobj.put("sampleRate", wav.getSampleRate());
                jsobj.put("samplesPerBlock", wav.getSamplesPerBlock());
                jsobj.put("filename", this.filename);
            }
            return jsobj;
        }
    }

    /**
     * Creates every atomic holder before the client so no method sees a null reference. The scan
     * filter and low-power settings are built once and reused by every scan.
     */
    public BLEDevices(AppCompatActivity context) {
        refConnection = new AtomicReference<>(null);
        refDevice = new AtomicReference<>(null);
        refDialNo = new AtomicReference<String>("");
        refDial = new AtomicReference<>(null);
        refBondedTargets = new AtomicReference<>(null);
        autoConnecting = new AtomicBoolean();
        client = RxBleClient.create(context);
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        scanFilterBuilder.setServiceUuid(ParcelUuid.fromString(uuidService));
        scanFilter = scanFilterBuilder.build();
        ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();
        scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        // The callback-type setting is applied only on API 23 and later; older devices use the
        // default.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        scanSettings = scanSettingBuilder.build();
        // Uses the activity's main looper so posted retries run on the UI thread.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Connection life-cycle hook that receives the device and the CompositeDisposable of that
     * attempt.
     */
    @FunctionalInterface
    interface ConnectionStateObserver {
        void OnChanged(RxBleDevice device, CompositeDisposable disposable);
    }
    /**
     * Final outcome of a lookup. All arguments are null when no candidate could be connected. On
     * success the two flags are the attempt's own connected and notified state, shared with its
     * observers.
     */
    @FunctionalInterface
    interface LookupCallback {
        void Then(RxBleDevice device,
                  RxBleConnection conn,
                  RxBleDeviceServices services,
                  CompositeDisposable disposable,
                  AtomicBoolean connected,
                  AtomicBoolean notified);
    }

    public RxBleDevice getDevice() {
        return refDevice.get();
    }

    /**
     * Compares a device against each target. A target starting with BT-, BLE- or WT- is matched by
     * name after the first hyphen, and the device name is stripped the same way. Any other target
     * is compared with the MAC address. Both comparisons ignore case. Example: target "BLE-Ab12"
     * matches a device named "BT-AB12".
     */
    public boolean matchLookupTarget(RxBleDevice device, String[] targets) {
        String deviceName = device.getName();
        // A null device name is left null, and equalsIgnoreCase(null) then returns false, so such
        // a device can match only by MAC.
        if (deviceName != null && (deviceName.startsWith("BT-") || deviceName.startsWith("BLE-") || deviceName.startsWith("WT-"))) {
            deviceName = deviceName.substring(deviceName.indexOf("-") + 1);
        }
        String deviceMac = device.getMacAddress();
        for (String matchTarget : targets) {
            if (matchTarget.startsWith("BT-") || matchTarget.startsWith("BLE-") || matchTarget.startsWith("WT-")) {
                String nameTarget = matchTarget.substring(matchTarget.indexOf("-") + 1);
                if (nameTarget.equalsIgnoreCase(deviceName)) {
                    return true;
                }
            } else if (deviceMac.equalsIgnoreCase(matchTarget)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries bonded devices whose name or MAC matches the targets, one after another, and reports
     * through callback exactly as lookupConnect does.
     */
    private void lookupBonded(String[] targets,
                              ConnectionStateObserver connectedObserver,
                              ConnectionStateObserver disconnectedObserver,
                              LookupCallback callback) {
        Set<RxBleDevice> bondedDevices = client.getBondedDevices();
        List<RxBleDevice> bondedCandidates = new ArrayList<>();
        for(RxBleDevice bondedDevice: bondedDevices) {
            if(matchLookupTarget(bondedDevice, targets)) {
                bondedCandidates.add(bondedDevice);
            }
        }
        // No matching bonded device means the callback is told nothing was found, without
        // attempting any connection.
        if(bondedCandidates.size() == 0) {
            Log.d("设备连接","没有匹配到目标地址的已绑定设备");
            callback.Then(null, null, null, null, null, null);
            return;
        }
        lookupConnect(bondedCandidates.toArray(new RxBleDevice[0]), 0, connectedObserver, disconnectedObserver, callback);
    }

    /**
     * Reports a disconnect only when the state becomes DISCONNECTED after the attempt was marked
     * connected; drops during the attempt are handled by the error paths instead.
     */
    static void lookupConnectState(int idx,
                                   RxBleDevice device,
                                   AtomicBoolean connected,
                                   ConnectionStateObserver disconnectedObserver,
                                   CompositeDisposable disposable,
                                   RxBleConnection.RxBleConnectionState conn) {
        Log.d("设备连接", "尝试连接设备时，侦测到状态变化，state=" + conn + "，candidates[" + idx + "]，name=" + device.getName() + "，mac=" + device.getMacAddress());
        if(conn == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            if (connected.get()) {
                if(disconnectedObserver != null) {
                    disconnectedObserver.OnChanged(device, disposable);
                }
            }
        }
    }

    /**
     * Handles a failure of the state-change stream. It disposes the attempt, then reports a
     * disconnect if the attempt had already succeeded, otherwise moves on to the next candidate.
     */
    void lookupConnectError(RxBleDevice device,
                            CompositeDisposable disposable,
                            AtomicBoolean connected,
                            ConnectionStateObserver disconnectedObserver,
                            RxBleDevice[] candidates,
                            int idx,
                            ConnectionStateObserver connectedObserver,
                            LookupCallback callback,
                            Throwable err) {
        Log.d("设备连接", "尝试连接设备时，侦听连接状态失败，error=" + err.getLocalizedMessage() + "，name=" + device.getName() + "，mac=" + device.getMacAddress());
        // Disposing first tears down the connection of this attempt before another device is
        // tried.
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
        if (connected.get()) {
            if(disconnectedObserver != null) {
                disconnectedObserver.OnChanged(device, disposable);
            }
            return;
        }
        lookupConnect(candidates, idx + 1, connectedObserver, disconnectedObserver, callback);
    }

    /**
     * Tries candidates in order from idx, one connection at a time, moving to idx + 1 whenever an
     * attempt fails before it is marked connected. Running past the end reports an all-null result
     * to the callback.
     */
    private void lookupConnect(RxBleDevice[] candidates,
                               int idx,
                               ConnectionStateObserver connectedObserver,
                               ConnectionStateObserver disconnectedObserver,
                               LookupCallback callback) {
        if(idx < 0 || idx >= candidates.length) {
            callback.Then(null, null, null, null, null, null);
            return;
        }
        RxBleDevice device = candidates[idx];
        // Null entries are skipped so an array with gaps still reaches later devices.
        if(device == null) {
            lookupConnect(candidates, idx + 1, connectedObserver, disconnectedObserver, callback);
            return;
        }
        // Each attempt has its own disposable and flags, so a failing attempt cannot dispose or
        // flag the next one.
        CompositeDisposable disposable = new CompositeDisposable();
        AtomicBoolean connected = new AtomicBoolean(false);
        AtomicBoolean notified = new AtomicBoolean(false);
        Log.d("设备连接", "准备尝试连接设备，candidates[" + idx + "]，" + "name=" + device.getName() + "，mac=" + device.getMacAddress());
        // The state observer is subscribed before the connection is opened so that the first state
        // transitions are seen.
        disposable.add(
                device.observeConnectionStateChanges().subscribe(
                        new LookupConnectStateConsumer(idx, device, connected, disconnectedObserver, disposable),
                        new LookupConnectErrorConsumer(this, device, disposable, connected, disconnectedObserver, candidates, idx, connectedObserver, callback)
                ));
        Log.d("设备连接", "开始尝试连接设备，candidates[" + idx + "]，" + "name=" + device.getName() + "，mac=" + device.getMacAddress());
        // Holds the connection from the map step because the downstream only carries discovered
        // services, and the callback needs both.
        final AtomicReference<RxBleConnection> refConn = new AtomicReference<>(null);
        // A connection without auto-connect, followed by service discovery; success means the
        // device is reachable and its services are known.
        disposable.add(
            device.establishConnection(false)
                    .<Single<RxBleDeviceServices>>map(rbcc -> {
                        refConn.set(rbcc);
                        return rbcc.discoverServices();
                    })
                    .flatMapSingle(rxBleDeviceServicesSingle -> rxBleDeviceServicesSingle)
                    .subscribe(
                        services -> {
                            Log.d("设备连接", "尝试连接设备成功，candidates[" + idx + "]，" + "name=" + device.getName() + "，mac=" + device.getMacAddress());
                            if(connectedObserver != null) {
                                connectedObserver.OnChanged(device, disposable);
                            }
                            // connectedObserver runs before callback, so its connected event and
                            // reset of the dial state happen before the callback stores the
                            // connection.
                            callback.Then(device, refConn.get(), services, disposable, connected, notified);
                        },
                        err -> {
                            Log.d("设备连接", "尝试连接设备时，发起连接失败，error=" + err.getLocalizedMessage() + "，name=" + device.getName() + "，mac=" + device.getMacAddress());
                            if (!disposable.isDisposed()) {
                                disposable.dispose();
                            }
                            // If the link had already been marked connected, the error is a loss
                            // of connection and is reported instead of trying another candidate.
                            if (connected.get()) {
                                if(disconnectedObserver != null) {
                                    disconnectedObserver.OnChanged(device, disposable);
                                }
                                return;
                            }
                            lookupConnect(candidates, idx + 1, connectedObserver, disconnectedObserver, callback);
                        }));
    }

    /**
     * Scans for 15 seconds and connects to the first result that matches a target. A scan error,
     * including the timeout, reports an all-null result to the callback.
     */
    private void lookupScan(String[] targets,
                            ConnectionStateObserver connectedObserver,
                            ConnectionStateObserver disconnectedObserver,
                            LookupCallback callback) {
        // Guards against several matching results arriving before the scan stops; only the first
        // one starts a connection.
        AtomicBoolean scanFlag = new AtomicBoolean(false);
        this.scan((Throwable err, RxBleDevice device) -> {
            if(err != null || device == null) {
                callback.Then(null, null, null, null, null, null);
                return;
            }
            boolean matched = matchLookupTarget(device, targets);
            Log.d("设备连接", "尝试匹配扫描设备与目标，matched="+ matched + "，deviceName=" + device.getName() + "，deviceMac=" + device.getMacAddress());
            if (matched) {
                if (scanFlag.compareAndSet(false, true)) {
                    // The scan is stopped before connecting, and the connection starts 500 ms
                    // later on the main thread.
                    this.stopScan();
                    mainHandler.postDelayed(() -> {
                        RxBleDevice[] devices = new RxBleDevice[]{device};
                        lookupConnect(devices, 0, connectedObserver, disconnectedObserver, callback);
                    }, 500);
                    return;
                }
            }
        }, 15);
    }
    /**
     * Counts down a fixed number of checks spaced 5 seconds apart and stops as soon as a device is
     * present. Example: times = 3 checks at 0, 5 and 10 seconds, then stops.
     */
    private void pipeAutoConnect(int times, PojoPluginBridge bridge) {
        if(times <= 0) {
            return;
        }
        RxBleDevice device = LSApp.getDevices().getDevice();
        if(device != null) {
            return;
        }
        mainHandler.postDelayed(() -> {
            pipeAutoConnect(times - 1, bridge);
        }, 1000 * 5);
    }
    /**
     * Targets for automatic reconnection; null means automatic connection is off.
     */
    private final AtomicReference<String[]> refBondedTargets;
    /**
     * True while an automatic attempt and its 15-second follow-up are pending, so overlapping
     * calls do not start parallel attempts.
     */
    private final AtomicBoolean autoConnecting;

    /**
     * Null or empty targets are still stored, replacing earlier ones, but never trigger a
     * connection.
     */
    public void setBondedTargets(String[] targets, boolean connectNow, PojoPluginBridge bridge) {
        refBondedTargets.set(targets);
        if(targets == null || targets.length <= 0) {
            return;
        }
        if(connectNow) {
            this.autoConnectBonded(bridge);
        }
    }

    /**
     * Returns at once when connected or when the adapter is off. Otherwise it starts connectBonded
     * and schedules itself again 15 seconds later. It keeps retrying until a device is set or the
     * adapter is disabled.
     */
    public void autoConnectBonded(PojoPluginBridge bridge) {
        RxBleDevice device = this.getDevice();
        if(device != null) {
            // 已连接，不重复设备连接
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(!adapter.isEnabled()) {
            return;
        }
        // compareAndSet lets only one caller start an attempt; the flag is cleared right before
        // the next scheduled check, or immediately when there are no targets.
        if(autoConnecting.compareAndSet(false, true)) {
            if(!connectBonded(bridge)) {
                autoConnecting.set(false);
                return;
            }
            Log.d("自动连接", "开始自动连接");
            mainHandler.postDelayed(() -> {
                autoConnecting.set(false);
                this.autoConnectBonded(bridge);
            }, 1000 * 15);
        }
    }

    /**
     * Returns false only when no targets are stored. The result of connect is ignored, so true
     * means an attempt was requested, not that it started.
     */
    public boolean connectBonded(PojoPluginBridge bridge) {
        final String[] targets = refBondedTargets.get();
        if(targets == null) {
            return false;
        }
        this.connect(targets, bridge);
        return true;
    }

    /**
     * Replaces any scan and connection with a new lookup for targets. Results arrive later as
     * bridge events: connected, disconnected or connect-notfound.
     */
    public CallReturn connect(String[] targets, PojoPluginBridge bridge) {
        if(targets == null || targets.length == 0) {
            return CallReturn.ErrorInvalidMac;
        }
        // The scan is stopped first because scan returns OK without installing a new handler while
        // another scan is running.
        this.stopScan();
        if(!client.isScanRuntimePermissionGranted()) {
            return CallReturn.ErrorLocationPermission;
        }
        // Disconnecting before the scan is required because scan refuses to start while a
        // connection is live. With a null bridge no disconnected event is sent and any open Dial
        // is not ended.
        this.disconnect(null);
        switch (client.getState()) {
            case READY:
                this.lookupScan(targets,
                        (device, disposable) -> {
                            Log.d("设备连接", "已连接，name=" + device.getName() + "，mac=" + device.getMacAddress());
                            if (bridge != null) {
                                bridge.bridgeEvent(eventConnected, new JSObject()
                                        .put("name", device.getName())
                                        .put("mac", device.getMacAddress())
                                );
                            }
                            // A fresh connection starts with no recording and no pending number.
                            refDial.set(null);
                            refDialNo.set("");
                        },
                        (device, disposable) -> {
                            Log.d("设备连接", "已断开，name=" + device.getName() + "，mac=" + device.getMacAddress());
                            if (bridge != null) {
                                // The Dial is taken and ended with the bridge before
                                // disconnect(null), which would otherwise clear it without ending
                                // it.
                                Dial dial = refDial.getAndSet(null);
                                if (dial != null) {
                                    dial.end(bridge);
                                }
                                refDialNo.set("");
                                disconnect(null);
                                bridge.bridgeEvent(eventDisconnected, new JSObject()
                                        .put("name", device.getName())
                                        .put("mac", device.getMacAddress())
                                );
                            }
                        },
                        (device, conn, services, disposable, flagConnected, flagNotified) -> {
                            // A null device means the scan failed, timed out or no candidate
                            // connected.
                            if(device == null) {
                                Log.d("设备连接", "没有可连接的设备");
                                if (bridge != null) {
                                    bridge.bridgeEvent(eventConnectNotFound, new JSObject());
                                }
                                return;
                            }
                            // Storing the disposable and device makes isConnect and getDevice
                            // report this connection. Setting the flag afterwards lets later drops
                            // reach the disconnect observer.
                            refConnection.set(disposable);
                            refDevice.set(device);
                            flagConnected.set(true);
                            Log.d("设备连接", "已成功连接到设备，name=" + device.getName() + "，mac=" + device.getMacAddress());
                            if(flagNotified.get()) {
                                bridge.bridgeEvent(eventConnected, new JSObject()
                                        .put("name", device.getName())
                                        .put("mac", device.getMacAddress())
                                );
                            }
                            // Audio stream: every notification packet is appended to the current
                            // Dial, if any.
                            UUID audioUUID = UUID.fromString(uuidAudio);
                            disposable.add(
                                    conn.setupNotification(audioUUID)
                                            .doOnNext((Observable<byte[]> observable) -> {
                                                        Log.d("设备监听", "开始监听音频数据，name=" + device.getName() + "，mac=" + device.getMacAddress());
                                            })
                                            .flatMap((Observable<byte[]> observable) -> observable)
                                            .subscribe((byte[] bytes) -> {
                                                // A packet that starts with a RIFF/WAVE "fmt "
                                                // header is skipped, so only raw audio reaches the
                                                // Dial.
                                                if (bytes.length >= 16 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                                                    && bytes[8] == 'W' && bytes[9] == 'A' && bytes[10] == 'V' && bytes[11] == 'E' && bytes[12] == 'f' && bytes[13] == 'm' && bytes[14] == 't' && bytes[15] == ' ') {
                                                    return;
                                                }
                                                Dial dial = refDial.get();
                                                if (dial != null) {
                                                    dial.write(bytes);
                                                }
                                            }, err -> {
                                                Log.d("设备监听", "发生意外错误：" + err);
                                            })
                            );
                            // The instruction characteristic is subscribed 100 ms after the audio
                            // one. Both share the connection disposable, so disconnect ends both
                            // streams.
                            mainHandler.postDelayed(() -> {
                                UUID dataUUID = UUID.fromString(uuidData);
                                disposable.add(
                                        conn.setupNotification(dataUUID)
                                                .doOnNext((Observable<byte[]> observable) -> {
                                                    Log.d("设备监听", "开始监听音频指令，name=" + device.getName() + "，mac=" + device.getMacAddress());
                                                })
                                                .flatMap((Observable<byte[]> observable) -> observable)
                                                .subscribe(bytes -> {
                                                    /*
                                                        开始录音：0x7E, 0x03, 0xD5, 0xD8, 0xEF
                                                        停止录音：0x7E, 0x03, 0xD9, 0xDC, 0xEF
                                                        拨出号码：0x7E, N, 0xBC, 号码(N-3字节), ..., 0xEF
                                                     */
                                                    if (bytes.length == 5) {
                                                        if (bytes[0] == bytesInstructionRecordStart[0] &&
                                                                bytes[1] == bytesInstructionRecordStart[1] &&
                                                                bytes[2] == bytesInstructionRecordStart[2] &&
                                                                bytes[3] == bytesInstructionRecordStart[3] &&
                                                                bytes[4] == bytesInstructionRecordStart[4]) {
                                                            Log.d("设备监听", "收到开始录音指令");
                                                            // The pending number is copied into the new Dial
                                                            // when it arrived before the start frame.
                                                            Dial newDial = new Dial();
                                                            String no = refDialNo.get();
                                                            if (no != null && !no.isEmpty()) {
                                                                newDial.setNo(no);
                                                            }
                                                            // Swapping in the new Dial and then ending the old
                                                            // one ensures at most one open recording, even when
                                                            // a stop frame was missed.
                                                            Dial oldDial = refDial.getAndSet(newDial);
                                                            if (oldDial != null) {
                                                                oldDial.end(bridge);
                                                            }
                                                            if (bridge != null) {
                                                                bridge.bridgeEvent(eventDialing, new JSObject().put("id", newDial.id));
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    if (bytes.length == 5) {
                                                        if (bytes[0] == bytesInstructionRecordStop[0] &&
                                                                bytes[1] == bytesInstructionRecordStop[1] &&
                                                                bytes[2] == bytesInstructionRecordStop[2] &&
                                                                bytes[3] == bytesInstructionRecordStop[3] &&
                                                                bytes[4] == bytesInstructionRecordStop[4]) {
                                                            Log.d("设备监听", "收到结束录音指令");
                                                            // The pending number is cleared so it cannot carry
                                                            // over into the next call.
                                                            refDialNo.set("");
                                                            Dial dial = refDial.getAndSet(null);
                                                            if (dial != null) {
                                                                dial.end(bridge);
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    // Number frame: length = bytes[1] - 3 digits
                                                    // starting at index 3. Example: 7E 06 BC '1' '2' '3'
                                                    // EF gives length 3 and number "123".
                                                    if (bytes.length > 3) {
                                                        if (bytes[0] == byteInstructionPhoneNoFirst && bytes[2] == byteInstructionPhoneNoThird && bytes[bytes.length - 1] == byteInstructionPhoneNoTail) {
                                                            int length = bytes[1] - 3;
                                                            byte[] arrNo = new byte[length];
                                                            System.arraycopy(bytes, 3, arrNo, 0, length);
                                                            // Decoded with the platform default charset.
                                                            String no = new String(arrNo);
                                                            Log.d("设备监听", "收到呼叫号码，no=" + no);
                                                            refDialNo.set(no);
                                                            Dial dial = refDial.get();
                                                            if (dial != null) {
                                                                // A number arriving mid-recording is applied to the
                                                                // current Dial as well as kept as pending.
                                                                dial.setNo(no);
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    // Frames matching none of the three layouts are only
                                                    // logged.
                                                    Log.d("设备监听", "收到其他指令");
                                                }, err -> {
                                                    Log.d("设备监听", "发生意外错误：" + err);
                                                })
                                );
                            }, 100);
                        });
                // OK only means the lookup has started; the outcome arrives later through the
                // observers and callback.
                return CallReturn.OK;
            case BLUETOOTH_NOT_ENABLED:
                return CallReturn.ErrorBLENotEnabled;
            case BLUETOOTH_NOT_AVAILABLE:
                return CallReturn.ErrorBLEOff;
            case LOCATION_SERVICES_NOT_ENABLED:
                return CallReturn.ErrorLocationOff;
            case LOCATION_PERMISSION_NOT_GRANTED:
                return CallReturn.ErrorLocationPermission;
            default:
                return CallReturn.ErrorDeviceStateUnknown;
        }
    }

    /**
     * True from a start frame until a stop frame, a newer start or a disconnect clears the Dial.
     */
    public boolean isDialing() {
        return refDial.get() != null;
    }

    /**
     * Live connection means a stored disposable that has not been disposed.
     */
    public boolean isConnect() {
        CompositeDisposable con = refConnection.get();
        if(con == null) {
            return false;
        }
        if(con.isDisposed()) {
            return false;
        }
        return true;
    }

    /**
     * Always returns OK. The disconnected event is sent only with a bridge and a live connection.
     * Device and Dial are always cleared, but the Dial is ended only when a bridge is given.
     */
    public CallReturn disconnect(PojoPluginBridge bridge) {
        // getAndSet makes repeated calls dispose the connection at most once.
        CompositeDisposable con = refConnection.getAndSet(null);
        if(con != null && !con.isDisposed()) {
            if(bridge != null) {
                RxBleDevice device = refDevice.get();
                if(device != null) {
                    bridge.bridgeEvent(eventDisconnected, new JSObject()
                            .put("name", device.getName())
                            .put("mac", device.getMacAddress())
                    );
                }
            }
            // The event is sent before disposing, while the device reference is still set.
            con.dispose();
        }
        refDevice.set(null);
        Dial dial = refDial.getAndSet(null);
        if (dial != null && bridge != null) {
            dial.end(bridge);
        }
        return CallReturn.OK;
    }
}
