package com.eldebex.smsparser3.fragments.variable;

import com.eldebex.smsparser3.dialogs.PhonePickerDialog;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.util.UssdSender;
import com.eldebex.smsparser3.views.MenuButtonView;

/**
 * Runs when the picker is done. It finds the selected phone by display name and sends that phone's
 * value as a USSD request.
 */
final class PhonePickerRunnable implements Runnable {
    private final MenuButtonView.OnActionListener listener;
    private final PhonePickerDialog phones;

    PhonePickerRunnable(MenuButtonView.OnActionListener listener, PhonePickerDialog phones) {
        this.listener = listener;
        this.phones = phones;
    }

    // Sends the USSD request of the phone whose label is selected in the dialog
    @Override
    public void run() {
        MenuButtonView.OnActionListener updateListener = this.listener;
        PhonePickerDialog dialog = this.phones;
        String selected = dialog.selector.getSelectedText();
        Phone2 phone = null;
        if (selected != null) {
            for (Phone2 candidate : dialog.items) {
                // The first phone with a matching display name wins. With no selection or no
                // match, nothing is sent.
                if (candidate.getDisplayName().equals(selected)) {
                    phone = candidate;
                    break;
                }
            }
        }
        if (phone != null) {
            UssdSender.getInstance().sendUssd(phone.value, new TextUpdateListener(updateListener));
        }

    }
}
