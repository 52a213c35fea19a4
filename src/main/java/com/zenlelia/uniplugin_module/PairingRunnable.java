package com.zenlelia.uniplugin_module;

import event.BusEvent;

import org.greenrobot.eventbus.EventBus;

public final class PairingRunnable implements Runnable {

    @Override
    public final void run() {
        BusEvent pairing = new BusEvent("getPairing", null);
        EventBus.getDefault().post(pairing);
    }
}
