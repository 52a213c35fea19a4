package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.zenlelia.uniplugin_module.service.WifiCollectorService;
import com.zenlelia.uniplugin_module.service.WifiTcpService;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiModuleTest {
    private Host host;
    private int port;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the system choose a free port. The socket is closed at once so the same
        // number can be handed to TcpDevice and connectDevice.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host.exec("WifiModule.initWifiModule");
        assertEquals(1, host.last("initWifiModule").getIntValue("code"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The ssid and sn must match the "wifi ZL_SN0001" and "device tcp … SN0001" lines. deviceType
     * 1 is the case that leads to WifiCollectorService.
     */
    private void connect(String pwd, int deviceType) throws Exception {
        host.exec("WifiModule.connectDevice {\"ssid\":\"ZL_SN0001\",\"pwd\":\"" + pwd + "\",\"port\":" + port
                + ",\"sn\":\"SN0001\",\"deviceType\":" + deviceType + ",\"mTitle\":\"Collector\"}");
    }

    /**
     * Order matters: the device listens first, then the phone joins its Wi-Fi, then connects. Each
     * "wait" second is ten 100 ms looper steps plus 30 ms of real sleep, so "wait 5" gives the
     * socket threads about 1.5 s of wall time.
     */
    private void accredited(String mode, String pwd) throws Exception {
        host.exec("device tcp " + port + " SN0001 " + mode);
        host.exec("wifi ZL_SN0001");
        connect(pwd, 0);
        host.exec("wait 5");
        assertEquals(1, host.last("Accredit").getIntValue("code"));
        assertTrue(host.tcpDevice.accredited());
    }

    private String value(JSONObject answer, int index) {
        return answer.getJSONArray("data").getJSONObject(index).getString("value");
    }

    @Test
    public void plainLinkAccreditsAndAnswersCommandsAndHeartbeats() throws Exception {
        accredited("plain", "12345678");
        host.exec("WifiModule.sendTcpFrame {\"functionTag\":\"DeviceInfo\",\"list\":[]}");
        host.exec("wait 1");
        assertEquals("SN0001", value(host.last("DeviceInfo"), 0));
        host.exec("WifiModule.sendTcpFrame {\"functionTag\":\"GetHeartbeatTime\",\"list\":[]}");
        host.exec("wait 1");
        assertEquals(20, ((WifiTcpService) host.services.get(WifiTcpService.class).get()).heartbeatInterval);
        // 32 seconds exceeds the 20 read back above, so at least one heartbeat has gone each way,
        // still over the first and only link.
        host.exec("wait 32");
        assertTrue(host.tcpDevice.heartbeatsAnswered() >= 1);
        assertTrue(host.tcpDevice.heartbeatReplies() >= 1);
        assertEquals(1, host.tcpDevice.links());
    }

    @Test
    public void encryptedLinkAccreditsAndAnswers() throws Exception {
        accredited("encrypted", "secret99");
        host.exec("WifiModule.sendTcpFrame {\"functionTag\":\"DeviceInfo\",\"list\":[]}");
        host.exec("wait 1");
        assertEquals("258", value(host.last("DeviceInfo"), 1));
    }

    @Test
    public void joinsTheDevicesWifiAndRunsTheCollectorService() throws Exception {
        host.exec("device tcp " + port + " SN0001 encrypted");
        // While joined to another network, connectDevice must not start any service. Joining
        // ZL_SN0001 afterwards is what produces code 405.
        host.exec("wifi Home");
        connect("secret99", 1);
        assertTrue(host.services.isEmpty());
        host.exec("wifi ZL_SN0001");
        assertEquals(405, host.last("connectDevice").getIntValue("code"));
        host.exec("WifiModule.sendFc03MutiFrame {\"functionTag\":\"BaseInfo\",\"modbus_id\":\"1\"}");
        host.exec("wait 5");
        assertTrue(host.services.containsKey(WifiCollectorService.class));
        assertEquals(1, host.last("Accredit").getIntValue("code"));
        assertEquals(1, host.last("BaseInfo").getIntValue("code"));
        host.exec("WifiModule.getWiFiPWD ZL_SN0001");
        assertEquals("  = secret99", host.lines.get(host.lines.size() - 1));
    }

    @Test
    public void connectFailures() throws Exception {
        host.exec("WifiModule.connectDevice {}");
        assertEquals("12", host.last("connectDevice").getString("msg"));
        host.exec("WifiModule.connectDevice {\"ssid\":\"ZL_SN0001\",\"port\":0}");
        assertEquals("12", host.last("connectDevice").getString("msg"));
        host.exec("wifi ZL_SN0001");
        // No "device tcp" line here, so nothing listens on the port. Frames sent before the link
        // exists are refused with "16", and after 4 seconds the connect gives up with 403.
        connect("12345678", 0);
        host.exec("WifiModule.sendTcpFrame {\"functionTag\":\"DeviceInfo\",\"list\":[]}");
        assertEquals("16", host.last("showToast").getString("msg"));
        assertEquals("16", host.last("DeviceInfo").getString("msg"));
        host.exec("wait 4");
        JSONObject failed = host.last("connectDevice");
        assertEquals(403, failed.getIntValue("code"));
        assertEquals("11", failed.getString("msg"));
    }

    @Test
    public void rawFramesRtuThroughTcpAndCommunicationQuality() throws Exception {
        accredited("plain", "12345678");
        host.exec("WifiModule.sendTcpJsonFrame {\"functionTag\":\"Raw\",\"params\":\"4205\"}");
        host.exec("WifiModule.sendTcpJsonFrame {\"functionTag\":\"Bad\",\"params\":\"4299\"}");
        host.exec("WifiModule.sendTcpFrame {\"functionTag\":\"Accredit\",\"list\":[{\"name\":\"info\",\"value\":\"00\"}]}");
        // The write is queued before the read, so the read must return the new 7 and 23.5 at data
        // indexes 1 and 3.
        host.exec("WifiModule.send16RtuFrame {\"functionTag\":\"BaseInfo\",\"list\":[{\"startaddr\":4104,\"value\":\"7\"},{\"startaddr\":4107,\"value\":\"23.5\"}],\"modbus_id\":\"1\"}");
        host.exec("WifiModule.send03RtuFrame {\"functionTag\":\"BaseInfo\",\"modbus_id\":\"1\"}");
        host.exec("wait 5");
        assertEquals(1, host.last("Raw").getIntValue("code"));
        assertEquals("1", host.last("Bad").getString("msg"));
        assertEquals("3", host.last("Accredit").getString("msg"));
        JSONObject read = host.last("BaseInfo");
        assertEquals("7", value(read, 1));
        assertEquals("23.5", value(read, 3));
        host.exec("WifiModule.sendFc16MutiFrame {\"functionTag\":\"GapGroup\",\"list\":[{\"startaddr\":4360,\"value\":\"99999\"}],\"modbus_id\":\"1\"}");
        host.exec("WifiModule.sendFc03MutiFrame {\"functionTag\":\"GapGroup\",\"modbus_id\":\"1\"}");
        host.exec("WifiModule.sendCommunicationQualityFrame {\"functionTag\":\"CommunicationQuality\",\"list\":[{},{},{}]}");
        host.exec("wait 6");
        // 99999 needs 32 bits: 0x0001869F is split high word first, so 4360 holds 1 and 4361 holds
        // 0x869F (34463).
        assertEquals(99999, host.tcpSlave.get(4360) << 16 | host.tcpSlave.get(4361));
        assertEquals("99999", value(host.last("GapGroup"), 0));
        JSONObject quality = host.last("CommunicationQuality");
        // Three requests yield a single callback with six entries.
        assertEquals(6, quality.getJSONArray("data").size());
        assertEquals("3", value(quality, 5));
        assertEquals(1, host.callbacks.stream().filter(c -> "CommunicationQuality".equals(c.getString("tag"))).count());
    }

    @Test
    public void unansweredRequestTimesOutAndDroppedLinkReconnects() throws Exception {
        accredited("plain", "12345678");
        // The slave was created with id 1, so modbus_id 9 is never answered. DeviceInfo queued
        // behind it must wait until BaseInfo times out: nothing after 2 s, both settled by 5 s.
        host.exec("WifiModule.send03RtuFrame {\"functionTag\":\"BaseInfo\",\"modbus_id\":\"9\"}");
        host.exec("WifiModule.sendTcpFrame {\"functionTag\":\"DeviceInfo\",\"list\":[]}");
        host.exec("wait 2");
        assertNull(host.last("DeviceInfo"));
        host.exec("wait 3");
        assertEquals("19", host.last("BaseInfo").getString("msg"));
        assertEquals(1, host.last("DeviceInfo").getIntValue("code"));
        host.tcpDevice.dropLinks();
        // After the drop, the module has to open a second link and accredit again within 8
        // seconds.
        host.exec("wait 8");
        assertEquals(2, host.tcpDevice.links());
        assertTrue(host.tcpDevice.accredited());
    }

    @Test
    public void disconnectAndWifiLoss() throws Exception {
        accredited("plain", "12345678");
        // Host drops the device links when Wi-Fi goes off, and the module must report 402 at once.
        host.exec("wifi off");
        assertEquals(402, host.last("connectDevice").getIntValue("code"));
        assertEquals("16", host.last("connectDevice").getString("msg"));
        host.exec("WifiModule.disconnect");
        assertFalse(host.services.containsKey(WifiTcpService.class));
        host.exec("WifiModule.getWifiEnable");
        assertEquals("  = false", host.lines.get(host.lines.size() - 1));
        host.exec("WifiModule.openWifi");
        assertTrue(host.lines.contains("  activity for result 280: android.settings.panel.action.WIFI"));
        host.exec("result cancel");
        assertEquals(0, host.last("openWifi").getIntValue("code"));
        host.exec("WifiModule.openWifi");
        // Wi-Fi is back on before the panel returns OK, which is what turns the result code into
        // 1.
        host.exec("wifi on");
        host.exec("result ok");
        assertEquals(1, host.last("openWifi").getIntValue("code"));
    }
}
