// Stand-in for the OkSocket library (com.xuhao.didi) used by WifiTcpService.
package com.xuhao.didi.core.iocore.interfaces;

public interface ISendable {
    byte[] parse();
}
