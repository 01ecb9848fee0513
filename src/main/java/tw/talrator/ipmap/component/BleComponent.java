/*
 * The constructor takes the Bluetooth adapter from the fragment's context, and scanLeDevice starts
 * or stops a scan with one shared ScanCallback. Each result first updates the device list and the
 * two maps and only then reaches the DeviceCallback, so the callback already sees that result's
 * RSSI and type. The getters hand out the live collections, which grow for as long as scans run
 * and are never emptied here.
 */
package tw.talrator.ipmap.component;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.talrator.ipmap.domain.BLEInfo;
import tw.talrator.ipmap.domain.UUIDList;

/**
 * Scans for BLE devices and keeps what the scan saw: the devices, their RSSI and their type, by
 * address. Each scan result is handed to the DeviceCallback.
 */
public class BleComponent {
    public interface DeviceCallback {
        void call(BluetoothDevice device);
    }

    /**
     * This is null when the context has no BluetoothManager, and scanLeDevice then does nothing.
     */
    private final BluetoothAdapter bluetoothAdapter;
    private final DeviceCallback deviceCallback;
    /**
     * Devices are kept in the order first seen; contains() relies on BluetoothDevice equality, so
     * a device heard again keeps its place.
     */
    private final List<BluetoothDevice> deviceList = new ArrayList<>();
    /**
     * Keyed by address, each result overwrites the previous RSSI; for example, -70 then -50 leaves
     * -50.
     */
    private final HashMap<String, Integer> rssiMap = new HashMap<>();
    /**
     * Only IPMAP is ever stored, so an address with no entry means that device never advertised
     * the IPMAP service UUID.
     */
    private final HashMap<String, BLEInfo.BLE_TYPE> bleTypeHashMap = new HashMap<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            if (!deviceList.contains(device)) {
                deviceList.add(device);
            }
            rssiMap.put(address, result.getRssi());
            ScanRecord record = result.getScanRecord();
            // The scan record and its UUID list may each be absent, and either case skips the type
            // check.
            if (record != null && record.getServiceUuids() != null
                    && record.getServiceUuids().contains(new ParcelUuid(UUIDList.IPMAP_SERVICE_UUID))) {
                bleTypeHashMap.put(address, BLEInfo.BLE_TYPE.IPMAP);
            }
            deviceCallback.call(device);
        }
    };

    public BleComponent(Fragment fragment, DeviceCallback deviceCallback) {
        // getContext() gives null for a fragment that is not attached, so this must be built while
        // the fragment is attached.
        BluetoothManager manager = (BluetoothManager) fragment.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = manager == null ? null : manager.getAdapter();
        this.deviceCallback = deviceCallback;
    }

    public void scanLeDevice(boolean enable) {
        // The scanner is null while Bluetooth is off, so the call is skipped instead of failing.
        BluetoothLeScanner scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        if (enable) {
            // Start and stop pass the same callback object, which is what stopScan matches on.
            scanner.startScan(scanCallback);
        } else {
            scanner.stopScan(scanCallback);
        }
    }

    public List<BluetoothDevice> getDeviceList() {
        return deviceList;
    }

    public HashMap<String, Integer> getRssiMap() {
        return rssiMap;
    }

    public HashMap<String, BLEInfo.BLE_TYPE> getBleTypeHashMap() {
        return bleTypeHashMap;
    }
}
