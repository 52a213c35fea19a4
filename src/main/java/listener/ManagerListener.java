package listener;

import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;

import com.zenlelia.uniplugin_module.BleModule;

/**
 * 蓝牙开关状态监听，蓝牙关闭时断开连接
 */
public class ManagerListener implements BleStatusCallback {
    private final BleModule bleModule;

    public ManagerListener(BleModule bleModule) {
        this.bleModule = bleModule;
    }

    @Override
    public void onBluetoothStatusChanged(boolean isOn) {
        if (!isOn) {
            bleModule.disconnect();
        }
    }
}
