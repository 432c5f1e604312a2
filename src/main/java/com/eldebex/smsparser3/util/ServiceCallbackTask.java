/*
 * Service task that, once a BackgroundService is available, removes the entry keyed by the
 * parameter's value and runs the callback only after removeEntry returns.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.model2.Parameter;

final class ServiceCallbackTask implements ServiceConnector.ServiceTask {
    private final Parameter request;
    private final Runnable callback;

    ServiceCallbackTask(Parameter request, Runnable callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run(BackgroundService service) {
        Parameter request = this.request;
        Runnable callback = this.callback;
        service.removeEntry(request.value);
        callback.run();
    }
}
