package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.heaton.blelibrary.ble.Ble;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlelia.uniplugin_module.service.BluetoothService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
    /**
     * Five values are written by start address. 70000 needs two registers, 4105 and 4106.
     */
    private static final String BASE_INFO_WRITE = "BleModule.sendFc16Msg {\"functionTag\":\"BaseInfo\",\"list\":["
            + "{\"startaddr\":4096,\"value\":\"ZL-INV01\"},{\"startaddr\":4104,\"value\":\"7\"},{\"startaddr\":4105,\"value\":\"70000\"},"
            + "{\"startaddr\":4107,\"value\":\"23.5\"},{\"startaddr\":4108,\"value\":\"1234.56\"}]}";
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
     * Grants the permission prompt and expects init code 1.
     */
    private void initialised() throws Exception {
        host.exec("BleModule.initBleModule");
        host.exec("grant");
        assertEquals("1", host.last("initBleModule").getString("code"));
    }

    /**
     * A matching device must be announced beforehand.
     */
    private void connected(String name) throws Exception {
        initialised();
        host.exec("BleModule.connectDevice {\"sn\":\"A1\",\"mName\":\"" + name + "\",\"mTitle\":\"Inverter\"}");
        host.exec("wait 2");
        assertEquals("1", host.last("connectDevice").getString("code"));
    }

    private List<String> values(JSONObject answer) {
        List<String> values = new ArrayList<>();
        JSONArray data = answer.getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            values.add(data.getJSONObject(i).getString("value"));
        }
        return values;
    }

    @Test
    public void initAsksForPermissionsAndBluetoothAndLocation() throws Exception {
        host.exec("BleModule.initBleModule");
        // The host prints each permission request, and the exact line is asserted.
        assertTrue(host.lines.contains("  permission request 355: android.permission.BLUETOOTH_SCAN,android.permission.BLUETOOTH_CONNECT,android.permission.BLUETOOTH_ADVERTISE"));
        // Denying gives msg 17, and connecting before a successful init gives msg 14.
        host.exec("deny");
        assertEquals("17", host.last("initBleModule").getString("msg"));
        host.exec("BleModule.connectDevice {\"sn\":\"A1\",\"mName\":\"X\",\"mTitle\":\"T\"}");
        assertEquals("14", host.last("connectDevice").getString("msg"));
        // With Bluetooth off, init asks to enable it, and cancelling ends with code 98.
        host.exec("bluetooth off");
        host.exec("BleModule.initBleModule");
        host.exec("grant");
        assertTrue(host.lines.contains("  activity for result 250: android.bluetooth.adapter.action.REQUEST_ENABLE"));
        host.exec("result cancel");
        assertEquals("98", host.last("initBleModule").getString("code"));
        host.exec("BleModule.initBleModule");
        host.exec("bluetooth on");
        // Location being off is not prompted for, and init still succeeds once Bluetooth is on.
        host.exec("location off");
        host.exec("result ok");
        assertFalse(host.lines.contains("  activity for result 251: android.settings.LOCATION_SOURCE_SETTINGS"));
        assertEquals("1", host.last("initBleModule").getString("code"));
    }

    @Test
    public void connectWriteReadAndDisconnect() throws Exception {
        host.exec("device ble ZL-INV01");
        connected("ZL-INV01");
        assertTrue(host.services.containsKey(BluetoothService.class));
        host.exec(BASE_INFO_WRITE);
        host.exec("wait 1");
        assertEquals(1, host.last("BaseInfo").getIntValue("code"));
        // High word at 4105 and low word at 4106: 1 << 16 | 4464 = 70000.
        assertEquals(70000, host.bleSlave.get(4105) << 16 | host.bleSlave.get(4106));
        host.exec("BleModule.sendFc03Msg BaseInfo");
        host.exec("wait 1");
        assertEquals(List.of("ZL-INV01", "7", "70000", "23.5", "1234.56"), values(host.last("BaseInfo")));
        host.exec("BleModule.getBleEnable");
        assertEquals("  = true", host.lines.get(host.lines.size() - 1));
        host.exec("BleModule.setCallback");
        assertEquals("1", host.last("setCallback").getString("code"));
        // Disconnect must stop the service and any scan.
        host.exec("BleModule.disconnect");
        assertFalse(host.services.containsKey(BluetoothService.class));
        assertFalse(Ble.getInstance().isScanning());
    }

    @Test
    public void connectFailures() throws Exception {
        initialised();
        // No arguments give msg 12. Reading before any connection raises a toast with msg 16.
        host.exec("BleModule.connectDevice");
        assertEquals("12", host.last("connectDevice").getString("msg"));
        host.exec("BleModule.sendFc03Msg BaseInfo");
        assertEquals("16", host.last("showToast").getString("msg"));
        host.exec("BleModule.connectDevice {\"sn\":\"A1\",\"mName\":\"NOPE\",\"mTitle\":\"T\"}");
        // An unknown name fails with msg 15 after the wait.
        host.exec("wait 11");
        assertEquals("15", host.last("connectDevice").getString("msg"));
        // A silent device gives msg 15 after 29 s, then msg 13 two seconds later, and the service
        // is gone.
        host.exec("device ble QUIET silent");
        host.exec("BleModule.connectDevice {\"sn\":\"A1\",\"mName\":\"QUIET\",\"mTitle\":\"T\"}");
        host.exec("wait 29");
        assertEquals("15", host.last("connectDevice").getString("msg"));
        host.exec("wait 2");
        assertEquals("13", host.last("connectDevice").getString("msg"));
        assertFalse(host.services.containsKey(BluetoothService.class));
        host.exec("device ble GONE");
        host.exec("BleModule.connectDevice {\"sn\":\"A1\",\"mName\":\"GONE\",\"mTitle\":\"T\"}");
        host.exec("wait 0.4");
        // Removing all peripherals mid-connection makes the attempt end with msg 16.
        Ble.AIR.clear();
        host.exec("wait 1");
        assertEquals("16", host.last("connectDevice").getString("msg"));
    }

    @Test
    public void readsSplitGroupsStartAddressAndErrors() throws Exception {
        host.exec("device ble ZL-INV01");
        connected("ZL-INV01");
        // Twelve values sit ten registers apart. The read must produce one callback with all
        // values in address order.
        for (int i = 0; i < 12; i++) {
            host.bleSlave.set(8192 + i * 10, i + 100);
        }
        host.bleSlave.set(4200, 42);
        host.exec("BleModule.sendFc03MsgNew BigGroup 1");
        host.exec("wait 2");
        assertEquals(List.of("100", "101", "102", "103", "104", "105", "106", "107", "108", "109", "110", "111"), values(host.last("BigGroup")));
        assertEquals(1, host.callbacks.stream().filter(c -> "BigGroup".equals(c.getString("tag"))).count());
        host.exec("BleModule.sendFc03MsgHasStartAddr AnyAddr 1 4200");
        host.exec("wait 1");
        assertEquals(List.of("42"), values(host.last("AnyAddr")));
        // Start address 256 must fail with msg 2.
        host.exec("BleModule.sendFc03MsgHasStartAddr AnyAddr 1 256");
        host.exec("wait 1");
        assertEquals("2", host.last("AnyAddr").getString("msg"));
        // A tag without a definition fails at once with msg 12.
        host.exec("BleModule.sendFc03Msg Unknown");
        assertEquals("12", host.last("Unknown").getString("msg"));
    }

    @Test
    public void multiFrameWriteLandsEachValueAndReadAnswersPerFrame() throws Exception {
        host.exec("device ble ZL-INV01");
        connected("ZL-INV01");
        // The values sit at separate addresses with a gap between them, and 99999 spans 4360 and
        // 4361.
        host.exec("BleModule.sendFc16MutiFrame {\"functionTag\":\"GapGroup\",\"list\":[{\"startaddr\":4353,\"value\":\"5\"},{\"startaddr\":4360,\"value\":\"99999\"}]}");
        host.exec("wait 1");
        assertEquals(5, host.bleSlave.get(4353));
        assertEquals(99999, host.bleSlave.get(4360) << 16 | host.bleSlave.get(4361));
        // Multi-frame reads answer once per frame: first the first frame's values, then the
        // second's.
        host.exec("BleModule.sendFc03MutiFrame GapGroup 1");
        host.exec("wait 1");
        int last = host.callbacks.size();
        assertEquals(List.of("0", "5"), values(host.callbacks.get(last - 2)));
        assertEquals(List.of("99999"), values(host.callbacks.get(last - 1)));
        // An empty list is refused with msg 12.
        host.exec("BleModule.sendFc16Msg {\"functionTag\":\"GapGroup\",\"list\":[]}");
        assertEquals("12", host.last("GapGroup").getString("msg"));
    }

    @Test
    public void badCrcAndMissingAnswerFailTheirRequestAndTheNextGoes() throws Exception {
        // The first answer has a corrupted CRC and the third is never sent. Both must fail with
        // msg 19, while the second and fourth succeed.
        final RtuSlave slave = new RtuSlave(1);
        final int[] writes = {0};
        Ble.AIR.add(new Ble.Peripheral() {
            public String name() {
                return "FLAKY";
            }

            public String address() {
                return "C0:FF:EE:00:00:99";
            }

            public byte[] onWrite(byte[] data) {
                byte[] answer = slave.answer(data);
                writes[0]++;
                if (writes[0] == 1) {
                    // Flips the lowest bit of the last CRC byte.
                    answer[answer.length - 1] ^= 1;
                }
                // Returning null sends no notification, so only the timeout ends that request.
                return writes[0] == 3 ? null : answer;
            }

            public boolean silent() {
                return false;
            }
        });
        connected("FLAKY");
        host.exec("BleModule.sendFc03Msg BaseInfo");
        host.exec("BleModule.sendFc03Msg BaseInfo");
        host.exec("BleModule.sendFc03Msg BaseInfo");
        host.exec("BleModule.sendFc03Msg BaseInfo");
        host.exec("wait 5");
        List<String> results = new ArrayList<>();
        for (JSONObject callback : host.callbacks) {
            if ("BaseInfo".equals(callback.getString("tag"))) {
                results.add(callback.getString("code") + "/" + callback.getString("msg"));
            }
        }
        assertEquals(List.of("0/19", "1/", "0/19", "1/"), results);
    }

    @Test
    public void bluetoothOffDisconnects() throws Exception {
        host.exec("device ble ZL-INV01");
        connected("ZL-INV01");
        // Turning Bluetooth off must stop the service and report Bluetooth as disabled.
        host.exec("bluetooth off");
        assertFalse(host.services.containsKey(BluetoothService.class));
        host.exec("BleModule.getBleEnable");
        assertEquals("  = false", host.lines.get(host.lines.size() - 1));
    }
}
