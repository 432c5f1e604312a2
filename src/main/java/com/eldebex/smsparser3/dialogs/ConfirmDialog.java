/*
 * Shows a message with two buttons and reports which one was pressed. A factory stores the
 * message, and optionally both button labels, in the arguments bundle. inflateLayout sets the
 * layout and width, and bindViews reads the bundle back and fills the views. It also wires
 * ConfirmDoneClick and ConfirmCancelClick, which call listener and then dismiss.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

/**
 * Yes/no dialog. The outcome goes to listener, which the caller sets on the instance rather than
 * passing it through the arguments bundle.
 */
public final class ConfirmDialog extends BaseInputDialog {
    private TextView messageView;
    private Button okButton;
    private Button cancelButton;
    /**
     * Declared here, this field hides the listener inherited from BaseInputDialog, so callers must
     * assign this ConfirmListener one; when it is null, either button just closes the dialog.
     */
    public ConfirmDialog.ConfirmListener listener;

    public static ConfirmDialog newInstance(String message) {
        ConfirmDialog cd = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("com.eldebex.smsparser3.extra.ENTITY", message);
        cd.setArguments(args);
        return cd;
    }

    /**
     * Labels passed as null fall back to the layout's own button text, because bindViews skips
     * null labels.
     */
    public static ConfirmDialog newInstanceWithButtons(String message, String okButton, String cancelButton) {
        ConfirmDialog cd = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("com.eldebex.smsparser3.extra.ENTITY", message);
        args.putString("com.eldebex.smsparser3.extra.TEXT_OK", okButton);
        args.putString("com.eldebex.smsparser3.extra.TEXT_CANCEL", cancelButton);
        cd.setArguments(args);
        return cd;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_confirm;
        this.maxWidth = 350;
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        this.messageView = (TextView)contentView.findViewById(R.id.textViewMessage);
        String message = getArguments().getString("com.eldebex.smsparser3.extra.ENTITY");
        // A null or empty message leaves whatever text the layout defines.
        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
        }
        this.okButton = (Button)contentView.findViewById(R.id.buttonDone);
        this.cancelButton = (Button)contentView.findViewById(R.id.buttonCancel);
        String okText = getArguments().getString("com.eldebex.smsparser3.extra.TEXT_OK");
        String cancelText = getArguments().getString("com.eldebex.smsparser3.extra.TEXT_CANCEL");
        // With newInstance no label keys exist, so both reads return null and the layout's default
        // labels stay.
        if (okText != null)
            okButton.setText(okText);
        if (cancelText != null)
            cancelButton.setText(cancelText);
        this.okButton.setOnClickListener(new ConfirmDoneClick(this));
        this.cancelButton.setOnClickListener(new ConfirmCancelClick(this));
    }

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }
}
