/*
 * Handles the reply to a USSD request: a non-null reply is parsed against the sent code, cached
 * text is cleared, and the service refreshes widgets and notifies.
 */
package com.eldebex.smsparser3.util;

import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.services.BackgroundService;

import java.util.Date;

final class UssdResultCallback implements UssdSender.UssdCallback {
    private final String ussdCode;

    UssdResultCallback(String ussdCode) {
        this.ussdCode = ussdCode;
    }

    @Override
    public void onUssdResponse(String msg, Date receiveTime) {
        String code = ussdCode;
        // A null reply ends here with no parsing, refresh or notification.
        if (msg != null) {
            App.getSmsGateway().parseUssdReply(code, msg, receiveTime);
            TextCache.getInstance().clearAll();
            ServiceConnector.getInstance().enqueue(BackgroundService::refreshWidgets);
            ServiceConnector.getInstance().enqueue(NoEntityParsedNotifier.instance);
        }
    }
}
