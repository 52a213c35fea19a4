package com.zenlelia.uniplugin_module.service;

import com.xuhao.didi.core.iocore.interfaces.ISendable;

public class ByteSendable implements ISendable {
    private final byte[] data;

    public ByteSendable(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] parse() {
        return data;
    }
}
