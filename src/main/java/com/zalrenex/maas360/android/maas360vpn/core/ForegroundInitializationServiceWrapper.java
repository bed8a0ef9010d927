/*
 * Supplies ForegroundInitializationService as the concrete service class that the
 * ForegroundServiceWrapper base works with.
 */
package com.zalrenex.maas360.android.maas360vpn.core;

import android.app.Service;
import unnamed.ForegroundServiceWrapper;

public class ForegroundInitializationServiceWrapper extends ForegroundServiceWrapper {

    @Override
    public Class<? extends Service> getServiceClass() {
        return ForegroundInitializationService.class;
    }
}
