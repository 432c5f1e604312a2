/*
 * Service task that removes the entry for the parameter's value and clears the TextCache. It then
 * queues two more service tasks in order: a widget refresh and a VariableResetNotifier for the
 * same value.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.model2.Parameter;

final class ServiceStartAction implements ServiceConnector.ServiceTask {
    private final Parameter request;

    ServiceStartAction(Parameter request) {
        this.request = request;
    }

    @Override
    public final void run(BackgroundService service) {
        String value = request.value;
        service.removeEntry(value);
        TextCache.getInstance();
        TextCache.clearAll();
        ServiceConnector.getInstance().enqueue(BackgroundService::refreshWidgets);
        ServiceConnector.getInstance().enqueue(new VariableResetNotifier(value));
    }
}
