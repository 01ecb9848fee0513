/*
 * Pairs a BluetoothGatt connection with a device type tag and maps that type to a short string
 * code.
 */
package tw.talrator.ipmap.domain;

import android.bluetooth.BluetoothGatt;

public class BLEInfo {
    public enum BLE_TYPE {
        IPMAP
    }

    private BLE_TYPE type;
    private BluetoothGatt gatt;

    public BLEInfo(BLE_TYPE type, BluetoothGatt gatt) {
        this.type = type;
        this.gatt = gatt;
    }

    public BLE_TYPE getType() {
        return type;
    }

    public void setType(BLE_TYPE type) {
        this.type = type;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Maps IPMAP to "i"; null and any type the switch does not handle give an empty string, so the
     * result is never null.
     */
    public static String convertInfoStr(BLE_TYPE type) {
        if(type == null) return "";
        switch (type) {
            case IPMAP:
                return "i";
        }
        return "";
    }
}
