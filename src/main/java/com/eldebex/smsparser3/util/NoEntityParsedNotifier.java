/*
 * Service task that, when run, asks the background service for an SMS_USSD_PARSED reason
 * notification with no entity value; one shared instance is reused.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.services.BackgroundService;

final class NoEntityParsedNotifier implements ServiceConnector.ServiceTask {
    static final ServiceConnector.ServiceTask instance = new NoEntityParsedNotifier();

    private NoEntityParsedNotifier() {
    }

    @Override
    public void run(BackgroundService reference) {
        reference.showReasonNotification(ReasonType.SMS_USSD_PARSED, null);
    }
}
