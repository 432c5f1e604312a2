/*
 * Shows help text by inflating a help layout into the content area of a framed dialog with one
 * closing button.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;

public final class HelpDialog extends BaseInputDialog {
    private int layoutRes;

    public static HelpDialog newInstance() {
        HelpDialog md = new HelpDialog();
        Bundle args = new Bundle();
        // The bundle carries a layout resource id, not text; this factory always passes
        // layout_help.
        args.putInt("com.eldebex.smsparser3.extra.ENTITY", R.layout.layout_help);
        md.setArguments(args);
        return md;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_help_main;
        this.maxWidth = 400;
        this.layoutRes = getArguments().getInt("com.eldebex.smsparser3.extra.ENTITY");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        ViewGroup base = (ViewGroup)contentView.findViewById(R.id.content);
        // With a non-null root and no attach flag, inflate adds the help layout as a child of the
        // content container.
        LayoutInflater.from(getActivity()).inflate(layoutRes, base);
        contentView.findViewById(R.id.buttonDone).setOnClickListener(new HelpCloseClick(this));
    }
}
