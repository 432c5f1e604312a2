/*
 * Shows either a welcome or an update note, chosen by one boolean argument, with one button to
 * rate the app and one to close. inflateLayout reads the flag, and bindViews sets the title and
 * message from it. bindViews also wires RateClick and InfoCloseClick, each of which ends by
 * dismissing the dialog.
 */
package com.eldebex.smsparser3.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldebex.smsparser3.R;

public final class InfoDialog extends BaseInputDialog {
    /**
     * true selects the update title and message, false the welcome ones.
     */
    private boolean isUpdate;

    public static InfoDialog newInstance(boolean isUpdate) {
        InfoDialog id = new InfoDialog();
        Bundle args = new Bundle();
        args.putBoolean("com.eldebex.smsparser3.extra.ENTITY", isUpdate);
        id.setArguments(args);
        return id;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_info;
        this.maxWidth = 400;
        this.isUpdate = getArguments().getBoolean("com.eldebex.smsparser3.extra.ENTITY");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        TextView title = (TextView)contentView.findViewById(R.id.textViewTitle);
        title.setText(isUpdate ? R.string.update_title : R.string.welcome_title);
        TextView message = (TextView)contentView.findViewById(R.id.textViewMessage);
        message.setText(isUpdate ? R.string.update_message : R.string.welcome_message);
        // Makes links inside the message text respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.findViewById(R.id.buttonRate).setOnClickListener(new RateClick(this));
        contentView.findViewById(R.id.buttonDone).setOnClickListener(new InfoCloseClick(this));
    }

    /**
     * Opens the app's page in the store (in the browser when no store app is there) and closes the
     * dialog.
     */
    static final class RateClick implements View.OnClickListener {
        private final InfoDialog dialog;

        RateClick(InfoDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View v) {
            Context context = v.getContext();
            String packageName = context.getPackageName();
            try {
                // The market scheme needs an app that handles it; without one startActivity throws
                // ActivityNotFoundException and the web page is opened instead.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            // Reached after either branch, so the dialog closes once the store or web page has
            // been started.
            dialog.dismiss();
        }
    }
}
