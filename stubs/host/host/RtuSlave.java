// Stands in for a controller's Modbus RTU slave (behind a BLE peripheral or the TCP device's pass-through).
package host;

public class RtuSlave {
    private final int address;
    private final int[] regs = new int[0x2000]; // registers 0x1000..0x2FFF

    public RtuSlave(int address) { this.address = address; }

    public synchronized void set(int register, int value) { regs[register - 0x1000] = value & 0xFFFF; }

    public synchronized int get(int register) { return regs[register - 0x1000]; }

    static int crc(byte[] b, int len) {
        int c = 0xFFFF;
        for (int i = 0; i < len; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
        }
        return c;
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF; }

    private byte[] out(int... v) {
        byte[] r = new byte[v.length + 2];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        int c = crc(r, v.length);
        r[v.length] = (byte) c;
        r[v.length + 1] = (byte) (c >>> 8);
        return r;
    }

    public synchronized byte[] answer(byte[] f) {
        int n = f == null ? 0 : f.length;
        if (n < 4 || (f[0] & 0xFF) != address) return null;
        int c = crc(f, n - 2);
        if ((f[n - 2] & 0xFF) != (c & 0xFF) || (f[n - 1] & 0xFF) != c >>> 8) return null;
        int fc = f[1] & 0xFF;
        if (fc != 3 && fc != 16) return out(address, fc | 0x80, 1);
        if (n < 8) return out(address, fc | 0x80, 3);
        int start = u16(f, 2), cnt = u16(f, 4);
        if (cnt == 0 || cnt > (fc == 3 ? 125 : 123) || fc == 16 && n < 9 + 2 * cnt)
            return out(address, fc | 0x80, 3);
        if (start < 0x1000 || start + cnt > 0x3000) return out(address, fc | 0x80, 2);
        if (fc == 16) {
            for (int i = 0; i < cnt; i++) regs[start - 0x1000 + i] = u16(f, 7 + 2 * i);
            return out(address, 16, start >> 8, start, cnt >> 8, cnt);
        }
        int[] v = new int[3 + 2 * cnt];
        v[0] = address; v[1] = 3; v[2] = 2 * cnt;
        for (int i = 0; i < cnt; i++) {
            v[3 + 2 * i] = regs[start - 0x1000 + i] >> 8;
            v[4 + 2 * i] = regs[start - 0x1000 + i];
        }
        return out(v);
    }
}
