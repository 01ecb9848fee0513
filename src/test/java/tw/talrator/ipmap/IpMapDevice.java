/*
 * The constructor enables the default adapter and gets the device by address, and advertise hands
 * a scan result straight to every registered scan callback. accept, drop and notify act on the
 * newest connection the app opened, which they find through gatt. Each action then idles the main
 * looper, so the app's posted work has run when the call returns.
 */
package tw.talrator.ipmap;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import tw.talrator.ipmap.domain.UUIDList;

/**
 * Plays one BLE device through Robolectric's Bluetooth shadows: its advertisement, its GATT
 * service with the IPMAP characteristics, the link coming up or dropping, and its notifications.
 */
public class IpMapDevice {
    public final BluetoothDevice device;
    /**
     * Shared by every connection to this device; tests compare against it and read the written
     * value through the shadow.
     */
    public final BluetoothGattCharacteristic write =
            new BluetoothGattCharacteristic(UUIDList.IPMAP_CHAR_WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    public final BluetoothGattCharacteristic read =
            new BluetoothGattCharacteristic(UUIDList.IPMAP_CHAR_READ_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final boolean ipMap;

    /** ipMap: whether it advertises and serves the IPMAP service. */
    public IpMapDevice(String address, String name, boolean ipMap) {
        this.ipMap = ipMap;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The descriptor lets the app switch on notifications of the read characteristic.
        read.addDescriptor(new BluetoothGattDescriptor(UUIDList.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUIDList.IPMAP_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        // Runs for each connection the app opens, and only an IPMAP device gets the service, so
        // discovery on the other finds nothing.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (ipMap) {
                shadowOf(gatt).addDiscoverableService(service);
            }
        });
    }

    /** One advertisement, heard by every scan that runs. */
    public void advertise(int rssi) {
        // The buffer holds 21 bytes: a 3-byte entry, then for IPMAP a 2-byte header and the 16
        // UUID bytes; for other devices the remaining 18 bytes stay unwritten.
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        if (ipMap) {
            UUID uuid = UUIDList.IPMAP_SERVICE_UUID;
            // The UUID goes in little-endian with the low half first, which is how parseFromBytes
            // reads service UUIDs.
            record.put(new byte[]{17, 0x07}).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, 0);
        // The callbacks are called directly in the caller's thread, so with no scan running nobody
        // hears the advertisement.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The newest connection the app opened to this device, once the app's connect thread made it. */
    public BluetoothGatt gatt(int count) throws InterruptedException {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The app connects on its own thread, so this waits up to 5 s for count connections;
        // gatt(0) never waits.
        for (int i = 0; i < 100 && gatts.size() < count; i++) {
            Thread.sleep(50);
        }
        // Returns the newest connection even if fewer than count arrived, or null if there is
        // none.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** The link of the newest connection comes up; the app then discovers the services. */
    public void accept() throws InterruptedException {
        shadowOf(gatt(1)).notifyConnection(device.getAddress());
        idle();
    }

    /** The link drops without the app asking. */
    public void drop() throws InterruptedException {
        shadowOf(gatt(1)).notifyDisconnection(device.getAddress());
        idle();
    }

    public void notify(String text) throws InterruptedException {
        read.setValue(text.getBytes(StandardCharsets.UTF_8));
        // Calls the app's callback directly, as the stack would on a notification.
        shadowOf(gatt(1)).getGattCallback().onCharacteristicChanged(gatt(1), read);
        idle();
    }

    public String lastWritten() throws InterruptedException {
        byte[] bytes = shadowOf(gatt(1)).getLatestWrittenBytes();
        // Null until the app has written something on the newest connection.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
