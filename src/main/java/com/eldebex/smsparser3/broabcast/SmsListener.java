/*
 * Turns an incoming SMS broadcast into a DatedEntry and passes it to
 * BackgroundService.requestSmsReceived. The message parts are read from the intent, and the first
 * part supplies the sender fields. The bodies of all parts are joined into one text. Any exception
 * along the way is caught and its stack trace printed, so that broadcast ends without a request.
 */
package com.eldebex.smsparser3.broabcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.services.BackgroundService;

import java.util.Date;

public class SmsListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    DatedEntry sms = new DatedEntry();
                    sms.address = "";
                    // sentAt is the moment the broadcast is handled on this device, not a
                    // timestamp read from the messages.
                    sms.sentAt = new Date();

                    SmsMessage[] msgs;
                    // From KitKat the platform helper decodes the parts. Older systems read the
                    // raw "pdus" array and build each SmsMessage from its bytes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    }
                    else {
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        msgs = new SmsMessage[pdus.length];
                        for (int i = 0; i < msgs.length; i++) {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        }
                    }
                    sms.subtitle = msgs[0].getDisplayOriginatingAddress();
                    sms.title = msgs[0].getOriginatingAddress();
                    StringBuilder builder = new StringBuilder();
                    // A long SMS arrives as several parts, and appending their bodies in order
                    // rebuilds the full text. That text goes into the address field, while the
                    // sender values fill title and subtitle.
                    for(SmsMessage sms1 : msgs) {
                        builder.append(sms1.getMessageBody());
                    }
                    sms.address = builder.toString();

                    BackgroundService.requestSmsReceived(context, sms);
                }
            }
            catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }
}
