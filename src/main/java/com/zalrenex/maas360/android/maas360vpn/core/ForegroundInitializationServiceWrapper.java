package com.zalrenex.maas360.android.maas360vpn.core;

import unnamed.BaseService;
import unnamed.ForegroundServiceWrapper;
import unnamed.ForegroundInitializationService;

/**
 * Names ForegroundInitializationService as the service class for this wrapper.
 */
public class ForegroundInitializationServiceWrapper extends ForegroundServiceWrapper {

    @Override
    public Class<? extends BaseService> getServiceClass() {
        return ForegroundInitializationService.class;
    }
}
