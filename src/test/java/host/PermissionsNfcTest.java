package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsNfcTest {
    /**
     * The JSON argument contains spaces. It reaches startReadNfc whole because Host splits the
     * rest of a line into only as many pieces as the method has non-callback parameters.
     */
    private static final String READ = "NFCModule.startReadNfc {\"title\":\"Read tag\",\"tips\":\"Hold the phone near the tag\"}";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Never empty after setUp, since constructing Host already prints the hook and module lines.
     */
    private String lastLine() {
        return host.lines.get(host.lines.size() - 1);
    }

    @Test
    public void checkPermissionsAsksAndAnswers() throws Exception {
        host.exec("PermissionsModule.checkPermissions android.permission.CAMERA,android.permission.RECORD_AUDIO");
        assertEquals("  permission request 253: android.permission.CAMERA,android.permission.RECORD_AUDIO", lastLine());
        // deny and the bare grant below both answer the same last permission request, because Host
        // keeps it after answering.
        host.exec("deny");
        assertEquals(0, host.callbacks.get(host.callbacks.size() - 1).getIntValue("code"));
        host.exec("grant");
        assertEquals(1, host.callbacks.get(host.callbacks.size() - 1).getIntValue("code"));
        // CAMERA is held by now, so the newest callback must still report code 1.
        host.exec("PermissionsModule.checkPermissions android.permission.CAMERA");
        assertEquals(1, host.callbacks.get(host.callbacks.size() - 1).getIntValue("code"));
        // The older BLUETOOTH and BLUETOOTH_ADMIN must turn into the three runtime Bluetooth
        // permissions, in this order, with CAMERA kept last. This holds on SDK 35, which
        // getAndroidVersion reports below.
        host.exec("PermissionsModule.checkPermissions android.permission.BLUETOOTH,android.permission.BLUETOOTH_ADMIN,android.permission.CAMERA");
        assertEquals("  permission request 253: android.permission.BLUETOOTH_SCAN,android.permission.BLUETOOTH_ADVERTISE,"
                + "android.permission.BLUETOOTH_CONNECT,android.permission.CAMERA", lastLine());
    }

    @Test
    public void checkPermissionsHasResultGivesEachPermissionsResult() throws Exception {
        // Grants directly without a request, so CAMERA is already held before the check starts.
        host.exec("grant android.permission.CAMERA");
        host.exec("PermissionsModule.checkPermissionsHasResult android.permission.CAMERA,android.permission.RECORD_AUDIO");
        // Host fills the results from checkSelfPermission, so the CAMERA granted beforehand still
        // reads true after a deny.
        host.exec("deny");
        JSONArray data = host.last("onRequestPermissionsResult").getJSONArray("data");
        assertTrue(data.getJSONObject(0).getBooleanValue("result"));
        assertEquals("android.permission.RECORD_AUDIO", data.getJSONObject(1).getString("permissions"));
        assertTrue(!data.getJSONObject(1).getBooleanValue("result"));
        host.exec("PermissionsModule.checkPermissionsHasResult android.permission.RECORD_AUDIO");
        // Empty arrays under code 254 must give empty data. The result list comes from the arrays
        // passed in, not from the earlier request.
        host.modules.get("PermissionsModule").onRequestPermissionsResult(254, new String[0], new int[0]);
        assertEquals(0, host.last("onRequestPermissionsResult").getJSONArray("data").size());
    }

    @Test
    public void versionShopAndSettings() throws Exception {
        host.exec("PermissionsModule.getAndroidVersion");
        assertEquals("  = 35", lastLine());
        host.exec("PermissionsModule.skipToSet");
        assertEquals("  activity for result 330: android.settings.APPLICATION_DETAILS_SETTINGS", lastLine());
    }

    @Test
    public void nfcStatusFollowsThePhone() throws Exception {
        // Host starts with no NFC hardware, so the status is 0. After "nfc off" the hardware
        // exists but is disabled (1), and after "nfc on" it is enabled (2).
        host.exec("NFCModule.initNFCModule");
        host.exec("NFCModule.checkNfcStatus");
        assertEquals("  = 0", lastLine());
        host.exec(READ);
        assertEquals("0", host.last("startReadNfc").getString("msg"));
        host.exec("nfc off");
        host.exec("NFCModule.checkNfcStatus");
        assertEquals("  = 1", lastLine());
        host.exec(READ);
        assertEquals("1", host.last("startReadNfc").getString("msg"));
        host.exec("nfc on");
        host.exec("NFCModule.checkNfcStatus");
        assertEquals("  = 2", lastLine());
        host.exec("NFCModule.setCallback");
        assertEquals("1", host.last("setCallback").getString("code"));
    }

    @Test
    public void readsATagThroughTheReaderActivity() throws Exception {
        host.exec("nfc on");
        host.exec("NFCModule.initNFCModule");
        // Host passes null for the missing argument.
        host.exec("NFCModule.startReadNfc");
        assertEquals("12", host.last("startReadNfc").getString("msg"));
        host.exec(READ);
        assertEquals("  NfcReaderActivity shows: Read tag / Hold the phone near the tag", lastLine());
        // Delivered as an application/json NDEF record to the open reader. The reader's result
        // goes back through onActivityResult.
        host.exec("tag {\"sn\":\"A1\",\"ssid\":\"ZL_A1\"}");
        assertEquals("1", host.last("startReadNfc").getString("code"));
        assertEquals("{\"sn\":\"A1\",\"ssid\":\"ZL_A1\"}", host.last("startReadNfc").getString("data"));
        host.exec(READ);
        // This intent carries no NDEF messages at all.
        host.exec("tag");
        assertEquals("12", host.last("startReadNfc").getString("msg"));
        host.exec(READ);
        host.exec("result cancel");
        assertEquals("18", host.last("startReadNfc").getString("msg"));
    }

    @Test
    public void toastsAndNotificationPermission() throws Exception {
        host.exec("BleModule.ToastUtils hello ble");
        assertEquals("  toast: hello ble", lastLine());
        host.exec("WifiModule.ToastUtils hello wifi");
        assertEquals("  toast: hello wifi", lastLine());
        host.exec("WifiModule.requestNotifiPermission");
        assertEquals("  permission request 356: android.permission.POST_NOTIFICATIONS", lastLine());
    }
}
