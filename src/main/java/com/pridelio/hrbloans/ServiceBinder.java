package com.pridelio.hrbloans;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
