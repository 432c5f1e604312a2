package com.eldebex.smsparser3.fragments.variable;

import com.eldebex.smsparser3.dialogs.PhonePickerDialog;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.util.UssdSender;

/**
 * Runs when the picker is done. It finds the selected phone by its key and sends that phone's
 * value as a USSD request.
 */
final class PhonePickerRunnable implements Runnable {
    private final TemplateFragment listener;
    private final PhonePickerDialog phones;

    PhonePickerRunnable(TemplateFragment listener, PhonePickerDialog phones) {
        this.listener = listener;
        this.phones = phones;
    }

    // Sends the USSD request of the phone that is selected in the dialog
    @Override
    public void run() {
        TemplateFragment updateListener = this.listener;
        PhonePickerDialog dialog = this.phones;
        String selected = dialog.adapter.getSelectedKey();
        Phone2 phone = null;
        if (selected != null) {
            for (Phone2 candidate : dialog.entities) {
                // The first phone with a matching key wins. With no selection or no
                // match, nothing is sent.
                if (candidate.getUuid().equals(selected)) {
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
