package com.eldebex.smsparser3.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser.api.types.ReasonType;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.util.ExtensionHelper;
import com.eldebex.smsparser3.util.ServiceConnector;
import com.eldebex.smsparser3.util.SmsGateway;
import com.eldebex.smsparser3.util.TextCache;

import java.util.ArrayList;

/**
 * Handles one received SMS. It finds the parsers whose conditions match the entry's title or
 * subtitle and applies each one.
 */
final class BackgroundService$10 extends Handler {
    final BackgroundService service;
    final DatedEntry entry;

    BackgroundService$10(BackgroundService backgroundService, Looper backgroundServiceLooper, DatedEntry datedEntry) {
        super(backgroundServiceLooper);
        service = backgroundService;
        entry = datedEntry;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Any exception is caught and logged, so a bad message does not escape handleMessage.
        try {
            SmsGateway simRepository = App.getSimRepository();
            {
                ArrayList<String> conditionPhrases = new ArrayList<>();
                conditionPhrases.add(entry.title);
                conditionPhrases.add(entry.subtitle);
                ArrayList<Parser2> parsers = DatabaseManager.getInstance().findParsersByCondition(conditionPhrases);
                boolean anyParsedSuccessfully = false;

                // Every matching parser is applied, and one success does not stop the rest. Each
                // success sends its own update with that parser's uuid.
                for (int i = 0; i < parsers.size(); i++) {
                    Parser2 p = parsers.get(i);
                    if (simRepository.parseMessage(entry, p, MessageType.SMS)) {
                        ExtensionHelper.sendDataUpdated(service.getApplicationContext(), ReasonType.SMS_USSD_PARSED, p.getUuid());
                        anyParsedSuccessfully = true;
                    }
                }

                // The cache is cleared and widgets are refreshed once, only when at least one
                // parser succeeded.
                if (anyParsedSuccessfully) {
                    TextCache.getInstance();
                    TextCache.clearAll();
                    ServiceConnector.getInstance().enqueue(BackgroundService::refreshWidgets);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
