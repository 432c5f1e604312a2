/*
 * Singleton that sends USSD commands and reports replies through UssdCallback. On API 26 and later
 * it normally uses TelephonyManager.sendUssdRequest. Below API 26, or when both the ussd-service
 * setting and the debug flag are on, it hands the command to UssdService instead, and that path's
 * availability depends on accessibility being enabled. The context field must be set before
 * sending.
 */
package com.eldebex.smsparser3.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.DebugFlags;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.services.UssdService;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class UssdSender {
    private volatile static UssdSender instance;
    public WeakReference<Context> context;

    private UssdSender() {
    }

    public static UssdSender getInstance() {
        if (instance == null) {
            synchronized (UssdSender.class) {
                if (instance == null)
                    instance = new UssdSender();
            }
        }
        return instance;
    }

    public static boolean isUssdSupported() {
        // Below API 26, support comes only through the debug flag, which routes commands to
        // UssdService.
        return Build.VERSION.SDK_INT >= 26 || DebugFlags.flag;
    }

    @SuppressLint("MissingPermission")
    public final void sendUssd(String command, UssdCallback callback) {
        // On unsupported devices the command is dropped with no callback and no toast.
        if (isUssdSupported()) {
            if (Build.VERSION.SDK_INT >= 26 && (!Settings2.getInstance().isUseUssdService() || !DebugFlags.flag)) {
                TelephonyManager auto = (TelephonyManager) this.context.get().getSystemService("phone");
                // A Handler created here binds to the calling thread's looper, so the response
                // callbacks run on that thread. Calling from a thread without a looper throws.
                Handler handler = new Handler();
                auto.sendUssdRequest(command, new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public final void onReceiveUssdResponse(TelephonyManager auto, String request, CharSequence response) {
                        super.onReceiveUssdResponse(auto, request, response);
                        // The reply is stamped with the time it arrived, not the time the request
                        // was sent.
                        callback.onUssdResponse(response.toString(), Calendar.getInstance().getTime());
                        ToastNotifier.getInstance().showResourceMessage(R.string.message_ussd_send);
                    }

                    @Override
                    public final void onReceiveUssdResponseFailed(TelephonyManager auto, String request, int code) {
                        super.onReceiveUssdResponseFailed(auto, request, code);
                        ToastNotifier.getInstance().showResourceError(R.string.error_ussd_send);
                    }
                }, handler);
            } else {
                UssdService.sendUssd(command, this.context.get(), callback);
            }

        }
    }

    public final boolean isAvailable() {
        // Mirrors sendUssd's routing: the accessibility check applies only when UssdService would
        // be used.
        if (Build.VERSION.SDK_INT < 26 || Settings2.getInstance().isUseUssdService() && DebugFlags.flag) {
            return UssdService.isAccessibilityEnabled(this.context.get());
        }
        return true;
    }

    public interface UssdCallback {
        void onUssdResponse(String message, Date origin);
    }
}
