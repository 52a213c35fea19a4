package com.zenlelia.uniplugin_module.service;

import com.xuhao.didi.core.protocol.IReaderProtocol;

import java.nio.ByteOrder;

/**
 * 帧头6字节，第4-5字节为帧体长度
 */
public class ReaderProtocol implements IReaderProtocol {
    @Override
    public int getHeaderLength() {
        return 6;
    }

    @Override
    public int getBodyLength(byte[] header, ByteOrder byteOrder) {
        return (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
    }
}
