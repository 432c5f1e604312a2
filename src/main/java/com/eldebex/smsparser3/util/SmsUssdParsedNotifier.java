/*
 * Service task, queued by TaskActionRunner's immediate PARSE_SMS branch, that shows an
 * SMS_USSD_PARSED reason notification with the entity parameter's value.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.services.BackgroundService;

final class SmsUssdParsedNotifier implements ServiceConnector.ServiceTask {
    private final Parameter entity;

    SmsUssdParsedNotifier(Parameter entity) {
        this.entity = entity;
    }

    @Override
    public void run(BackgroundService reference) {
        // entity is dereferenced here, so it must be non-null by the time the service runs this
        // task.
        reference.showReasonNotification(ReasonType.SMS_USSD_PARSED, entity.value);
    }
}
