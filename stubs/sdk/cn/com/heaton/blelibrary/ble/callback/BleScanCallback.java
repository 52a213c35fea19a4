// Stand-in for the BLE library (cn.com.heaton.blelibrary): scan results.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onStop() {}
}
