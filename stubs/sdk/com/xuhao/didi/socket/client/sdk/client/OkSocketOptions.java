// Stand-in for the OkSocket library (com.xuhao.didi) used by WifiTcpService.
// Defaults: 3 s connect timeout; 4-byte header holding the body length as an int.
package com.xuhao.didi.socket.client.sdk.client;

import com.xuhao.didi.core.protocol.IReaderProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OkSocketOptions {
    private int connectTimeoutSecond = 3;
    private IReaderProtocol readerProtocol = new IReaderProtocol() {
        @Override
        public int getHeaderLength() {
            return 4;
        }

        @Override
        public int getBodyLength(byte[] header, ByteOrder byteOrder) {
            // A header shorter than four bytes throws here, whereas OkSocket's default protocol
            // returns 0 instead.
            return ByteBuffer.wrap(header).order(byteOrder).getInt();
        }
    };

    private OkSocketOptions() {
    }

    public int getConnectTimeoutSecond() {
        return connectTimeoutSecond;
    }

    public IReaderProtocol getReaderProtocol() {
        return readerProtocol;
    }

    public static class Builder {
        private final OkSocketOptions options = new OkSocketOptions();

        // A null base starts from the defaults.
        public Builder(OkSocketOptions base) {
            if (base != null) {
                options.connectTimeoutSecond = base.connectTimeoutSecond;
                options.readerProtocol = base.readerProtocol;
            }
        }

        public Builder setConnectTimeoutSecond(int seconds) {
            options.connectTimeoutSecond = seconds;
            return this;
        }

        public Builder setReaderProtocol(IReaderProtocol protocol) {
            options.readerProtocol = protocol;
            return this;
        }

        public OkSocketOptions build() {
            return new Builder(options).options;
        }
    }
}
