// Stand-in for the BLE library (cn.com.heaton.blelibrary): a scanned peripheral and its link state.
package cn.com.heaton.blelibrary.ble.model;

import java.io.Serializable;

public class BleDevice implements Serializable {
    private final String name;
    private final String address;
    /** Link state set by the library: 0 disconnected, 1 connecting, 2 connected. */
    public volatile int state;

    public BleDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String c() { return name; }

    public String a() { return address; }

    public String b() { return name; }

    public boolean e() { return state == 2; }

    public boolean f() { return state != 0; }

    public boolean g() { return state == 0; }
}
