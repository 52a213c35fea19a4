// Stands in for a controller reached over its own Wi-Fi: TCP protocol (optionally AES), with RTU pass-through.
package host;

import android.os.SystemClock;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.*;
import javax.crypto.spec.*;

public class TcpDevice {
    private final ServerSocket server;
    private final String sn;
    private final boolean encrypted;
    private final RtuSlave slave;
    private final byte[] aesKey, hmacKey;
    private final List<Link> open = new CopyOnWriteArrayList<>();
    private final AtomicInteger hbReplies = new AtomicInteger(), hbAnswered = new AtomicInteger(), links = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private volatile Link current;
    private volatile boolean closed;

    public TcpDevice(int port, String sn, boolean encrypted, RtuSlave slave) throws IOException {
        this.sn = sn;
        this.encrypted = encrypted;
        this.slave = slave;
        byte[] s = sn.getBytes(StandardCharsets.US_ASCII), r = new byte[s.length];
        for (int i = 0; i < s.length; i++) r[i] = s[s.length - 1 - i];
        aesKey = key(s);
        hmacKey = key(r);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        daemon(this::accept);
        daemon(this::clock);
    }

    public boolean accredited() { Link l = current; return l != null && l.accredited; }
    public int heartbeatReplies() { return hbReplies.get(); }
    public int heartbeatsAnswered() { return hbAnswered.get(); }
    public int links() { return links.get(); }

    public void dropLinks() { for (Link l : open) l.close(); }

    public void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) { }
        dropLinks();
    }

    private static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    private void accept() {
        while (!closed) {
            try {
                Link l = new Link(server.accept());
                links.incrementAndGet();
                open.add(l);
                current = l;
                daemon(l::run);
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void clock() { // the device's own heartbeat requests
        while (!closed) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            long now = SystemClock.elapsedRealtime();
            for (Link l : open) {
                if (l.accredited && now - l.since >= 30000) {
                    l.since = now;
                    l.send(++l.txn & 0xFFFF, 1, cat(new byte[] {0x43, 1, 0}, num(secs(), 4)));
                }
            }
        }
    }

    private class Link {
        final Socket s;
        volatile boolean accredited;
        volatile long since;
        long time;
        int quality, txn;

        Link(Socket s) { this.s = s; }

        void close() { try { s.close(); } catch (IOException ignored) { } }

        synchronized void send(int id, int flag, byte[] body) { sendRaw(id, flag, encrypted ? encrypt(body) : body); }

        synchronized void sendRaw(int id, int flag, byte[] body) {
            try {
                OutputStream o = s.getOutputStream();
                o.write(cat(num(id, 2), new byte[] {0, (byte) flag}, num(body.length, 2), body));
                o.flush();
            } catch (IOException e) { close(); }
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] h = new byte[6];
                    in.readFully(h);
                    byte[] b = new byte[(h[4] & 0xFF) << 8 | h[5] & 0xFF];
                    in.readFully(b);
                    handle((h[0] & 0xFF) << 8 | h[1] & 0xFF, h[3], b);
                }
            } catch (IOException e) {
                close();
            } finally {
                open.remove(this);
            }
        }

        void handle(int id, int flag, byte[] b) {
            if (b.length == 0) return;
            if (encrypted) {
                byte[] p = decrypt(b);
                if (p == null) { sendRaw(id, 0, new byte[] {b[0], b.length > 1 ? b[1] : 0, 5}); return; }
                b = p;
            }
            if (flag == 1) { hbReplies.incrementAndGet(); return; }
            int g = b[0] & 0xFF, c = b.length > 1 ? b[1] & 0xFF : 0;
            if (g < 0x41 || g > 0x43) {
                byte[] a = slave == null ? null : slave.answer(b);
                if (a != null) send(id, 0, cat(new byte[] {b[0], (byte) c, 0}, a));
                return;
            }
            int cmd = g << 8 | c, status = 0;
            byte[] p = new byte[0];
            if (cmd == 0x4101) {
                time = secs();
                p = cat(ascii16(sn), num(time, 4));
            } else if (cmd == 0x4102) {
                byte[] info = Arrays.copyOfRange(b, 2, Math.max(2, Math.min(b.length, 34)));
                byte[] want = sha256(cat(sn.getBytes(StandardCharsets.US_ASCII), new byte[1], num(time, 4)));
                if (MessageDigest.isEqual(info, want)) {
                    since = SystemClock.elapsedRealtime();
                    accredited = true;
                    p = new byte[1];
                } else status = 3;
            } else if (cmd == 0x4301) {
                hbAnswered.incrementAndGet();
                p = num(secs(), 4);
            } else if (!accredited) {
                status = 2;
            } else if (cmd == 0x4204) {
                p = cat(ascii16(sn), num(0x0102, 2));
            } else if (cmd == 0x4205) {
                p = num(1, 2);
            } else if (cmd == 0x4302) {
                p = num(20, 2);
            } else if (cmd == 0x4303) {
                p = cat(b.length >= 4 ? Arrays.copyOfRange(b, 2, 4) : new byte[2], num(++quality, 2));
            } else status = 1;
            send(id, 0, cat(new byte[] {(byte) g, (byte) c, (byte) status}, p));
        }
    }

    // body[0] clear, then IV + AES/CBC(body[1..]) + HMAC-SHA256(IV + cipher)
    private byte[] encrypt(byte[] body) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            byte[] ivc = cat(iv, c.doFinal(body, 1, body.length - 1));
            return cat(new byte[] {body[0]}, ivc, mac(ivc));
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    private byte[] decrypt(byte[] b) {
        if (b.length < 65 || (b.length - 49) % 16 != 0) return null;
        byte[] ivc = Arrays.copyOfRange(b, 1, b.length - 32);
        if (!MessageDigest.isEqual(mac(ivc), Arrays.copyOfRange(b, b.length - 32, b.length))) return null;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(ivc, 0, 16));
            return cat(new byte[] {b[0]}, c.doFinal(ivc, 16, ivc.length - 16));
        } catch (GeneralSecurityException e) { return null; }
    }

    private byte[] mac(byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            return m.doFinal(data);
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    private static byte[] key(byte[] s) {
        int sum = 0;
        for (byte x : s) sum += x & 0xFF;
        try { return MessageDigest.getInstance("MD5").digest(cat(s, num(sum & 0xFFFF, 2))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static byte[] sha256(byte[] d) {
        try { return MessageDigest.getInstance("SHA-256").digest(d); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static long secs() { return System.currentTimeMillis() / 1000; }

    private static byte[] ascii16(String s) { return Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), 16); }

    private static byte[] num(long v, int n) {
        byte[] r = new byte[n];
        for (int i = 0; i < n; i++) r[i] = (byte) (v >> 8 * (n - 1 - i));
        return r;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }
}
