/*
 * Posts a "getPairing" BusEvent with no payload to the default EventBus whenever run is called.
 */
package com.zenlelia.uniplugin_module;

import event.BusEvent;

import org.greenrobot.eventbus.EventBus;

public final class PairingRunnable implements Runnable {

    @Override
    public final void run() {
        EventBus.getDefault().post(new BusEvent<>("getPairing", null));
    }
}
