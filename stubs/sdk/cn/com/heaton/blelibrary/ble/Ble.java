// Stand-in for the BLE library (cn.com.heaton.blelibrary). Its air is AIR, a list of peripherals
// put in range by the host stand-in; every callback is posted on the main looper through one Handler.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.*;
import android.os.*;

import cn.com.heaton.blelibrary.ble.callback.*;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ble<T extends BleDevice> {
    public interface InitCallback {
        void failed(int code);
        void success();
    }

    public interface Peripheral {
        String name();
        String address();
        byte[] onWrite(byte[] data); // the peripheral's answer to written bytes, or null
        boolean silent(); // true: its notifications never turn on
    }

    /** The peripherals in range. */
    public static final List<Peripheral> AIR = new CopyOnWriteArrayList<>();
    private static volatile Ble<?> instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, T> links = new ConcurrentHashMap<>();
    private final Map<String, BleConnectCallback<T>> connects = new ConcurrentHashMap<>();
    private final Map<String, BleNotifyCallback<T>> notifies = new ConcurrentHashMap<>();
    private final Context context;
    private final BroadcastReceiver receiver;
    private volatile BleStatusCallback status;
    private volatile boolean scanning;
    private volatile int scanGen;
    private BleScanCallback<T> scanCb;
    private Runnable scanEnd;
    private long airFreeAt;

    public static Options q() { return new Options(); }

    public static class Options {
        boolean j, m, g, i;
        int h, k, l;
        UUID o, p, n;

        public Options j(boolean v) { j = v; return this; }
        public Options m(boolean v) { m = v; return this; }
        public Options g(boolean v) { g = v; return this; }
        public Options i(boolean v) { i = v; return this; }
        public Options h(int v) { h = v; return this; }
        public Options k(int v) { k = v; return this; }
        public Options l(int v) { l = v; return this; }
        public Options o(UUID v) { o = v; return this; }
        public Options p(UUID v) { p = v; return this; }
        public Options n(UUID v) { n = v; return this; }

        public <T extends BleDevice> Ble<T> a(Context context, InitCallback cb) {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm == null || bm.getAdapter() == null) {
                cb.failed(2005);
                return null;
            }
            Ble<?> old = instance;
            if (old != null) {
                old.handler.removeCallbacksAndMessages(null);
                try { old.context.unregisterReceiver(old.receiver); } catch (RuntimeException ignored) { }
            }
            Context app = context.getApplicationContext();
            Ble<T> ble = new Ble<>(app != null ? app : context);
            instance = ble;
            cb.success();
            return ble;
        }
    }

    private Ble(Context context) {
        this.context = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (s != BluetoothAdapter.STATE_ON && s != BluetoothAdapter.STATE_OFF) return;
                BleStatusCallback cb = status;
                if (cb != null) handler.post(() -> cb.onBluetoothStatusChanged(s == BluetoothAdapter.STATE_ON));
                if (s == BluetoothAdapter.STATE_OFF) a();
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) instance;
    }

    private static Peripheral find(String address) {
        for (Peripheral p : AIR) if (address != null && address.equals(p.address())) return p;
        return null;
    }

    @SuppressWarnings("unchecked")
    public synchronized void startScan(BleScanCallback<T> cb, long periodMs) {
        if (scanEnd != null) handler.removeCallbacks(scanEnd);
        int gen = ++scanGen;
        scanning = true;
        scanCb = cb;
        handler.postDelayed(() -> {
            for (Peripheral p : AIR) {
                if (!scanning || gen != scanGen) return;
                cb.onLeScan((T) new BleDevice(p.name(), p.address()), -50, new byte[0]);
            }
        }, 300);
        scanEnd = () -> {
            if (gen != scanGen) return;
            scanning = false;
            cb.onStop();
        };
        handler.postDelayed(scanEnd, periodMs);
    }

    public synchronized void stopScan() {
        if (!scanning) return;
        scanning = false;
        handler.removeCallbacks(scanEnd);
        BleScanCallback<T> cb = scanCb;
        handler.post(cb::onStop);
    }

    public boolean isScanning() { return scanning; }

    public void connect(T device, BleConnectCallback<T> cb) {
        String addr = device.a();
        device.state = 1;
        links.put(addr, device);
        connects.put(addr, cb);
        handler.postDelayed(() -> {
            if (links.get(addr) != device || device.state != 1) return;
            if (find(addr) == null) {
                links.remove(addr);
                connects.remove(addr);
                device.state = 0;
                cb.onConnectionChanged(device);
                return;
            }
            device.state = 2;
            cb.onConnectionChanged(device);
            if (links.get(addr) == device) cb.onServicesDiscovered(device, null);
            if (links.get(addr) == device) cb.onReady(device);
        }, 200);
    }

    public void disconnect(T device) {
        String addr = device.a();
        device.state = 0;
        notifies.remove(addr);
        T known = links.remove(addr);
        if (known != null) known.state = 0;
        BleConnectCallback<T> cb = connects.remove(addr);
        if (cb != null) handler.post(() -> cb.onConnectionChanged(device));
    }

    public synchronized void f() {
        handler.removeCallbacksAndMessages(null);
        scanning = false;
        scanGen++;
        airFreeAt = 0;
    }

    public void a() {
        for (T device : new ArrayList<>(links.values())) disconnect(device);
    }

    public void r(BleStatusCallback cb) { status = cb; }

    public void enableNotify(T device, boolean enable, BleNotifyCallback<T> cb) {
        Peripheral p = find(device.a());
        if (p == null || p.silent()) return;
        if (!enable) {
            notifies.remove(device.a());
            return;
        }
        notifies.put(device.a(), cb);
        handler.post(() -> cb.onNotifySuccess(device));
    }

    public boolean write(T device, byte[] data) {
        String addr = device.a();
        T known = addr == null ? null : links.get(addr);
        if (known == null || !known.e()) return false;
        Peripheral p = find(addr);
        byte[] answer = p == null ? null : p.onWrite(data);
        BleNotifyCallback<T> cb = notifies.get(addr);
        if (answer == null || cb == null) return true;
        synchronized (this) {
            long t = Math.max(SystemClock.uptimeMillis(), airFreeAt);
            for (int i = 0; i < answer.length; i += 20) {
                byte[] piece = Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20));
                t += 10;
                handler.postAtTime(() -> {
                    if (notifies.get(addr) == cb) cb.onChanged(device, piece);
                }, t);
            }
            airFreeAt = t;
        }
        return true;
    }
}
