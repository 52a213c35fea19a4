// Stand-in for the OkSocket library (com.xuhao.didi) used by WifiTcpService.
package com.xuhao.didi.socket.client.sdk.client.connection;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.ISocketActionListener;

public interface IConnectionManager {
    void connect();

    void disconnect();

    boolean isConnect();

    IConnectionManager send(ISendable data);

    IConnectionManager registerReceiver(ISocketActionListener listener);

    IConnectionManager unRegisterReceiver(ISocketActionListener listener);

    OkSocketOptions getOption();

    IConnectionManager option(OkSocketOptions options);
}
