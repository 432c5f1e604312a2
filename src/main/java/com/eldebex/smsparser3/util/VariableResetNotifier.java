/*
 * Service task that, when run against the background service, shows a VARIABLE_RESET reason
 * notification carrying the stored variable name.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.services.BackgroundService;

final class VariableResetNotifier implements ServiceConnector.ServiceTask {
    private final String variableName;

    VariableResetNotifier(String variableName) {
        this.variableName = variableName;
    }

    @Override
    public void run(BackgroundService reference) {
        reference.showReasonNotification(ReasonType.VARIABLE_RESET, variableName);
    }
}
