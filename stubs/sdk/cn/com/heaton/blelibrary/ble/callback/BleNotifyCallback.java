// Stand-in for the BLE library (cn.com.heaton.blelibrary): notified data.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleNotifyCallback<T> {
    public abstract void onChanged(T device, byte[] data);

    public void onNotifySuccess(T device) {}
}
