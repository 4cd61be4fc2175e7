package com.valrenix.lsccqa.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the BLE call-recorder device, played on Robolectric's Bluetooth shadows. It
 * advertises its name with the recorder's service, accepts a GATT connection with the audio and
 * instruction characteristics, and sends what a recorder sends during a call: the start and stop
 * instructions, the dialled number and IMA ADPCM audio blocks. It can also drop the link. A device
 * made with no name advertises none.
 */
public class RecorderDevice {
    public static final UUID SERVICE = UUID.fromString("000018F0-0000-1000-8000-00805F9B34FB");
    public static final UUID AUDIO = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    public static final UUID INSTRUCTION = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String mac;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic audio = characteristic(AUDIO);
    private final BluetoothGattCharacteristic instruction = characteristic(INSTRUCTION);
    private volatile BluetoothGatt gatt;

    public RecorderDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(audio);
        service.addCharacteristic(instruction);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(audio);
        shadowOf(newGatt).allowCharacteristicNotification(instruction);
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        gatt = newGatt;
        shadowOf(newGatt).notifyConnection(mac);
    }

    /** The device's advertisement: flags, the service and, if it has one, the name. */
    private ScanResult scanResult() {
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        advertisement.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, 0x18});
        if (name != null) {
            advertisement.writeBytes(new byte[]{(byte) (name.length() + 1), 0x09});
            advertisement.writeBytes(name.getBytes());
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
    }

    /** Makes the device's advertisement reach the scans that start. */
    public void advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(scanResult());
    }

    /** Sends the advertisement to the scans running now; false if none runs. */
    public boolean advertiseAgain() {
        Set<ScanCallback> scans;
        try {
            scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
        } catch (ConcurrentModificationException ex) {
            return false; // a scan started or stopped on the library's thread meanwhile
        }
        for (ScanCallback scan : scans) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult());
        }
        return !scans.isEmpty();
    }

    /** Advertises again every half second of the main looper's clock, as a device in range does. */
    public void keepAdvertising() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                advertiseAgain();
                handler.postDelayed(this, 500);
            }
        });
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        characteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, bytes);
    }

    public void startCall() {
        notify(instruction, new byte[]{0x7E, 0x03, (byte) 0xD5, (byte) 0xD8, (byte) 0xEF});
    }

    /** 0x7E, N, 0xBC, the number's N - 3 bytes, 0xEF. */
    public void dial(String no) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(new byte[]{0x7E, (byte) (no.length() + 3), (byte) 0xBC});
        bytes.writeBytes(no.getBytes());
        bytes.write(0xEF);
        notify(instruction, bytes.toByteArray());
    }

    public void sendAudio(byte[] adpcmBlock) {
        notify(audio, adpcmBlock);
    }

    public void stopCall() {
        notify(instruction, new byte[]{0x7E, 0x03, (byte) 0xD9, (byte) 0xDC, (byte) 0xEF});
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }
}
