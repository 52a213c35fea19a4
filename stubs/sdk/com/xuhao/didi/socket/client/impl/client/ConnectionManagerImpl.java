// Stand-in for the OkSocket library (com.xuhao.didi) used by WifiTcpService.
package com.xuhao.didi.socket.client.impl.client;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.ISocketActionListener;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class ConnectionManagerImpl implements IConnectionManager {
    private final ConnectionInfo info;
    private final CopyOnWriteArrayList<ISocketActionListener> listeners = new CopyOnWriteArrayList<>();
    // All callbacks run in order on this one thread.
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(ConnectionManagerImpl::daemon);
    private final Object writeLock = new Object();
    private volatile OkSocketOptions options = new OkSocketOptions.Builder(null).build();
    private volatile Socket socket; // set while connecting or connected
    private volatile boolean connected;

    public ConnectionManagerImpl(ConnectionInfo info) {
        this.info = info;
    }

    @Override
    public synchronized void connect() {
        if (socket == null) {
            Socket s = socket = new Socket();
            daemon(() -> run(s)).start();
        }
    }

    private void run(Socket s) {
        try {
            s.connect(new InetSocketAddress(info.getIp(), info.getPort()), options.getConnectTimeoutSecond() * 1000);
        } catch (Exception e) {
            report(s, true, l -> l.onSocketConnectionFailed(info, "action_connection_failed", e));
            return;
        }
        synchronized (this) {
            connected = socket == s;
            if (!report(s, false, l -> l.onSocketConnectionSuccess(info, "action_connection_success"))) {
                return;
            }
            post(l -> l.onSocketIOThreadStart("read"));
        }
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                IReaderProtocol protocol = options.getReaderProtocol();
                byte[] head = new byte[protocol.getHeaderLength()];
                in.readFully(head);
                byte[] body = new byte[protocol.getBodyLength(head, ByteOrder.BIG_ENDIAN)];
                in.readFully(body);
                synchronized (writeLock) {
                    report(s, false, l -> l.onSocketReadResponse(info, "action_read_response", new OriginalData(head, body)));
                }
            }
        } catch (Exception e) {
            // After disconnect() the read fails too, but that is not reported again.
            boolean mine = report(s, true, l -> l.onSocketDisconnection(info, "action_disconnection", e));
            post(l -> l.onSocketIOThreadShutdown("read", mine ? e : null));
        }
    }

    @Override
    public void disconnect() {
        report(socket, true, l -> l.onSocketDisconnection(info, "action_disconnection", null));
    }

    @Override
    public boolean isConnect() {
        return connected;
    }

    @Override
    public IConnectionManager send(ISendable data) {
        Socket s = socket;
        if (connected && s != null) {
            try {
                synchronized (writeLock) {
                    OutputStream out = s.getOutputStream();
                    out.write(data.parse());
                    out.flush();
                    report(s, false, l -> l.onSocketWriteResponse(info, "action_write_complete", data));
                }
            } catch (Exception e) {
                report(s, true, l -> l.onSocketDisconnection(info, "action_disconnection", e));
            }
        }
        return this;
    }

    @Override
    public IConnectionManager registerReceiver(ISocketActionListener listener) {
        listeners.addIfAbsent(listener);
        return this;
    }

    @Override
    public IConnectionManager unRegisterReceiver(ISocketActionListener listener) {
        listeners.remove(listener);
        return this;
    }

    @Override
    public OkSocketOptions getOption() {
        return options;
    }

    @Override
    public IConnectionManager option(OkSocketOptions options) {
        this.options = options;
        return this;
    }

    // Queues the callback only if s is still the live socket; close also ends the link.
    private synchronized boolean report(Socket s, boolean close, Consumer<ISocketActionListener> callback) {
        if (s == null || socket != s) {
            return false;
        }
        if (close) {
            socket = null;
            connected = false;
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        post(callback);
        return true;
    }

    private void post(Consumer<ISocketActionListener> callback) {
        dispatcher.execute(() -> listeners.forEach(callback));
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "oksocket");
        t.setDaemon(true);
        return t;
    }
}
