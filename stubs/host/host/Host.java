// Stand-in for the uni-app host (the io.dcloud runtime and its JavaScript pages), run under Robolectric:
// it reads package.json, calls the hook, creates each module on a page Activity and runs a calls file,
// printing returns and callbacks. It also plays the phone (permissions, radios, NFC tags, Wi-Fi) and puts
// the device stand-ins (TcpDevice, a BLE peripheral with an RtuSlave) in reach.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.Toast;

import cn.com.heaton.blelibrary.ble.Ble;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlelia.uniplugin_module.ui.NfcReaderActivity;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class Host {
    public final Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
    public final Activity page;
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<JSONObject> callbacks = new ArrayList<>();
    public final List<String> lines = new ArrayList<>();
    public RtuSlave bleSlave;
    public RtuSlave tcpSlave;
    public TcpDevice tcpDevice;
    private ShadowActivity.IntentForResult lastForResult;
    private ShadowActivity.PermissionsRequest lastPermissionRequest;
    private ActivityController<NfcReaderActivity> nfcReader;
    private Toast lastToast;
    private int startId;

    /**
     * Here invoke does the same as invokeAndKeepAlive, so a callback can fire any number of times.
     * In uni-app, invoke releases the callback after its first call.
     */
    private final UniJSCallback printingCallback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            String json = JSON.toJSONString(data);
            callbacks.add(JSON.parseObject(json));
            print("  callback " + json);
        }
    };

    public Host() throws Exception {
        //每次新建EventBus: 上次测试结束时被清掉的主线程消息会让旧实例不再投递
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        bluetooth(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JSONObject android = JSON.parseObject(Files.readString(Path.of("package.json")))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        String hooksClass = android.getString("hooksClass");
        ((UniAppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance()).onCreate(app);
        print("hook " + hooksClass + ".onCreate: BLE library "
                + (com.zenlelia.uniplugin_module.ModleAppProxy.isBleReady() ? "ready" : "not ready"));
        page = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray plugins = android.getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new AbsSDKInstance(page);
            modules.put(plugin.getString("name"), module);
            print("module " + plugin.getString("name") + " created (" + plugin.getString("class") + ")");
        }
    }

    public void run(Path callsFile) throws Exception {
        for (String line : Files.readAllLines(callsFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                exec(line);
            }
        }
    }

    //一行调用: Module.method arg… | wait N | grant [P…] | deny | result ok|cancel | nfc … | tag [json] | wifi … | location … | bluetooth … | device …
    public void exec(String line) throws Exception {
        print("> " + line);
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                for (int i = 0; i < Double.parseDouble(rest) * 10; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    pump();
                    Thread.sleep(30);
                }
                break;
            case "grant":
                if (!rest.isEmpty()) {
                    shadowOf(app).grantPermissions(rest.split(" "));
                } else {
                    answerPermissions(true);
                }
                break;
            case "deny":
                answerPermissions(false);
                break;
            case "result":
                answerActivity(rest.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "nfc":
                ShadowNfcAdapter.setNfcHardwareExists(!rest.equals("none"));
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, !rest.equals("none"));
                if (!rest.equals("none")) {
                    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(rest.equals("on"));
                }
                break;
            case "tag":
                tag(rest);
                break;
            case "wifi":
                wifi(rest);
                break;
            case "location":
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, rest.equals("on"));
                break;
            case "bluetooth":
                bluetooth(rest.equals("on"));
                break;
            case "device":
                device(rest.split(" "));
                break;
            default:
                call(words[0], rest);
        }
        pump();
    }

    private void call(String target, String rest) throws Exception {
        String[] names = target.split("\\.");
        UniModule module = modules.get(names[0]);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(names[1]) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                int count = 0;
                for (Class<?> type : types) {
                    count += type == UniJSCallback.class ? 0 : 1;
                }
                String[] given = count == 0 || rest.isEmpty() ? new String[0] : rest.split(" ", count);
                Object[] args = new Object[types.length];
                for (int i = 0, k = 0; i < types.length; i++) {
                    args[i] = types[i] == UniJSCallback.class ? printingCallback : (k < given.length ? given[k++] : null);
                }
                Object result = method.invoke(module, args);
                if (method.getReturnType() != void.class) {
                    print("  = " + result);
                }
                return;
            }
        }
        print("  no method " + target);
    }

    //界面、服务等随Android推进
    public void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
                print("  service " + type.getSimpleName() + " created");
            }
            service.withIntent(intent).startCommand(0, ++startId);
            print("  service " + type.getSimpleName() + " started");
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (service != null) {
                service.destroy();
                print("  service " + intent.getComponent().getShortClassName() + " destroyed");
            }
        }
        ShadowActivity.IntentForResult forResult = shadowOf(page).getNextStartedActivityForResult();
        if (forResult != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) {
            lastForResult = forResult;
            print("  activity for result " + forResult.requestCode + ": "
                    + (forResult.intent.getComponent() != null ? forResult.intent.getComponent().getShortClassName() : forResult.intent.getAction()));
            if (forResult.intent.getComponent() != null && forResult.intent.getComponent().getClassName().equals(NfcReaderActivity.class.getName())) {
                nfcReader = Robolectric.buildActivity(NfcReaderActivity.class, forResult.intent).setup();
                print("  NfcReaderActivity shows: " + nfcReader.get().titleView.getText() + " / " + nfcReader.get().tipsView.getText());
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request != null && request != lastPermissionRequest) {
            lastPermissionRequest = request;
            print("  permission request " + request.requestCode + ": " + String.join(",", request.requestedPermissions));
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            print("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = lastPermissionRequest;
        if (request == null) {
            print("  no permission request");
            return;
        }
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    private void answerActivity(int resultCode, Intent data) {
        if (lastForResult == null) {
            print("  no activity for result");
            return;
        }
        int requestCode = lastForResult.requestCode;
        lastForResult = null;
        nfcReader = null;
        for (UniModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void tag(String json) {
        if (nfcReader == null) {
            print("  no NFC reader open");
            return;
        }
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        if (!json.isEmpty()) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{
                    new NdefMessage(NdefRecord.createMime("application/json", json.getBytes(StandardCharsets.UTF_8)))});
        }
        nfcReader.newIntent(intent);
        NfcReaderActivity reader = nfcReader.get();
        answerActivity(shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    private void wifi(String state) {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean join = !state.equals("on") && !state.equals("off");
        wifiManager.setWifiEnabled(!state.equals("off"));
        if (state.equals("on")) {
            return;
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(join ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, join ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        DhcpInfo dhcp = new DhcpInfo();
        if (join) {
            shadowOf(info).setSSID(state);
            dhcp.serverAddress = 0x0100007F;
            dhcp.ipAddress = 0x0200007F;
        } else if (tcpDevice != null) {
            tcpDevice.dropLinks();
        }
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        if (join) {
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
        }
    }

    private void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    private void device(String[] args) throws Exception {
        if (args[0].equals("tcp")) {
            tcpSlave = new RtuSlave(1);
            tcpDevice = new TcpDevice(Integer.parseInt(args[1]), args[2], args[3].equals("encrypted"), tcpSlave);
            return;
        }
        final String name = args[1];
        final boolean silent = args.length > 2 && args[2].equals("silent");
        final RtuSlave slave = bleSlave = new RtuSlave(1);
        final String address = String.format("C0:FF:EE:00:00:%02X", Ble.AIR.size() + 1);
        Ble.AIR.add(new Ble.Peripheral() {
            public String name() {
                return name;
            }

            public String address() {
                return address;
            }

            public byte[] onWrite(byte[] data) {
                return slave.answer(data);
            }

            public boolean silent() {
                return silent;
            }
        });
    }

    //最后一个该tag的回调
    public JSONObject last(String tag) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (tag.equals(callbacks.get(i).getString("tag"))) {
                return callbacks.get(i);
            }
        }
        return null;
    }

    public void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        for (UniModule module : modules.values()) {
            if (EventBus.getDefault().isRegistered(module)) {
                EventBus.getDefault().unregister(module);
            }
        }
        if (tcpDevice != null) {
            tcpDevice.close();
        }
        Ble.AIR.clear();
    }

    private void print(String line) {
        lines.add(line);
        System.out.println(line);
    }
}
