/*
 * Service task that shows an SMS_USSD_PARSED reason notification carrying the value of the given
 * entity parameter; ParseSmsDoneCallback queues it after a re-parse.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.services.BackgroundService;

final class SmsParsedEntityNotifier implements ServiceConnector.ServiceTask {
    private final Parameter entity;

    SmsParsedEntityNotifier(Parameter entity) {
        this.entity = entity;
    }

    @Override
    public void run(BackgroundService reference) {
        reference.showReasonNotification(ReasonType.SMS_USSD_PARSED, entity.value);
    }
}
