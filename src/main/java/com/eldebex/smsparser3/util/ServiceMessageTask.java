/*
 * Service task that posts an empty message to a new SoundHandler carrying the parameter's value.
 * The handler is built on the service's handler-thread looper, so the message is handled there.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.model2.Parameter;

final class ServiceMessageTask implements ServiceConnector.ServiceTask {
    private final Parameter request;

    ServiceMessageTask(Parameter request) {
        this.request = request;
    }

    @Override
    public final void run(BackgroundService service) {
        String value = request.value;
        new BackgroundService.SoundHandler(service, service.handlerThread.getLooper(), value).sendEmptyMessage(0);
    }
}
