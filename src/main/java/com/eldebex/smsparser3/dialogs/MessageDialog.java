/*
 * Shows one message, given either as text or as a string resource, with a single closing button.
 * Both factories store it under the same key, and bindViews decides which form to show.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

public final class MessageDialog extends BaseInputDialog {
    private String message;
    private int messageRes;

    public static MessageDialog newInstance(String message) {
        MessageDialog md = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("com.eldebex.smsparser3.extra.ENTITY", message);
        md.setArguments(args);
        return md;
    }

    /**
     * Always uses the message_ussd_disabled resource.
     */
    public static MessageDialog newInstanceFromRes() {
        MessageDialog md = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt("com.eldebex.smsparser3.extra.ENTITY", R.string.message_ussd_disabled);
        md.setArguments(args);
        return md;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_message;
        this.maxWidth = 400;
        // the same key holds either a text or a string resource id
        this.message = getArguments().getString("com.eldebex.smsparser3.extra.ENTITY");
        // Bundle getters return their default when the key holds another type, so a text argument
        // gives messageRes 0 and a resource argument gives a null message.
        this.messageRes = getArguments().getInt("com.eldebex.smsparser3.extra.ENTITY");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        TextView message = (TextView)contentView.findViewById(R.id.textViewMessage);
        // A non-zero resource id wins; with 0 the stored text is shown.
        if (messageRes != 0) {
            message.setText(messageRes);
        } else {
            message.setText(this.message);
        }
        message.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.findViewById(R.id.buttonDone).setOnClickListener(new MessageCloseClick(this));
    }
}
