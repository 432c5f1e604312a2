/*
 * On each USSD response, shows the message in the owner's message view with the owner's
 * highlighting, then has the owner recompute its result.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.widget.TextView;

import com.eldebex.smsparser3.util.UssdSender;

import java.util.Date;

final class TextUpdateListener implements UssdSender.UssdCallback {
    private final TemplateFragment owner;

    TextUpdateListener(final TemplateFragment owner) {
        this.owner = owner;
    }

    @Override public final void onUssdResponse(final String message, final Date date) {
        this.owner.messageView.setText(this.owner.buildHighlightedText(message), TextView.BufferType.SPANNABLE);

        this.owner.updateResult();
    }
}
