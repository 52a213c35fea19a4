package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLoadTest {
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void hostLoadsEveryRegisteredModuleThroughTheHookAndEachAnswers() throws Exception {
        host = new Host();
        // The hook runs before any module exists, and its line is always printed first.
        assertTrue(host.lines.get(0), host.lines.get(0).endsWith("BLE library ready"));
        // The order follows the plugins array in package.json, because modules is a LinkedHashMap.
        assertEquals(List.of("PermissionsModule", "NFCModule", "BleModule", "WifiModule"), List.copyOf(host.modules.keySet()));
        host.exec("PermissionsModule.getShopName");
        assertEquals("  = google", host.lines.get(host.lines.size() - 1));
        host.exec("NFCModule.initNFCModule");
        assertEquals("1", host.last("initNFCModule").getString("code"));
        // The three runtime Bluetooth permissions are granted up front, ahead of initBleModule.
        host.exec("grant android.permission.BLUETOOTH_SCAN android.permission.BLUETOOTH_CONNECT android.permission.BLUETOOTH_ADVERTISE");
        host.exec("BleModule.initBleModule");
        assertEquals("1", host.last("initBleModule").getString("code"));
        host.exec("WifiModule.initWifiModule");
        assertEquals(1, host.last("initWifiModule").getIntValue("code"));
    }
}
