// Stand-in for the BLE library (cn.com.heaton.blelibrary): connection events.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

public abstract class BleConnectCallback<T> {
    public abstract void onConnectionChanged(T device);

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {}

    public void onReady(T device) {}
}
