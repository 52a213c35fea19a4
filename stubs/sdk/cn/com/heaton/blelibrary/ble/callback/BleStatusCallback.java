// Stand-in for the BLE library (cn.com.heaton.blelibrary): Bluetooth switched on/off.
package cn.com.heaton.blelibrary.ble.callback;

public interface BleStatusCallback {
    void onBluetoothStatusChanged(boolean isOn);
}
