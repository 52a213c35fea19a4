package com.zenlelia.uniplugin_module;

import event.BusEvent;

import f6.c_2;

public final class PairingRunnable implements Runnable {

    @Override
    public final void run() {
        BusEvent pairing = new BusEvent("getPairing", null);
        c_2.c().l(pairing);
    }
}
