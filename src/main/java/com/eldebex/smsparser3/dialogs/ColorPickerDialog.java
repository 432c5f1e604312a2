/*
 * Dialog that edits one color int. newInstance stores the color in the arguments under the entity
 * key, and inflateLayout reads it back with the picker layout and a 400 width cap. bindViews loads
 * the color into the ColorPickerView. Done runs submit, which passes the picker's current color to
 * any listener and dismisses; Cancel only dismisses.
 */
package com.eldebex.smsparser3.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.views.ColorPickerView;

public final class ColorPickerDialog extends BaseInputDialog {
    private ColorPickerView colorPicker;
    private int color;

    public static ColorPickerDialog newInstance(int color) {
        ColorPickerDialog fragment = new ColorPickerDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("com.eldebex.smsparser3.extra.ENTITY", color);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected final void inflateLayout(LayoutInflater inflater) {
        this.layoutId = R.layout.dialog_color_picker;
        this.maxWidth = 400;
        // Set before super.inflateLayout, because the bindViews call inside it reads color.
        this.color = this.getArguments().getInt("com.eldebex.smsparser3.extra.ENTITY");
        super.inflateLayout(inflater);
    }

    @Override
    protected final void bindViews() {
        this.colorPicker = (ColorPickerView) this.contentView.findViewById(R.id.viewColorPicker);
        this.contentView.findViewById(R.id.buttonCancel).setOnClickListener(new ColorCancelListener(this));
        this.contentView.findViewById(R.id.buttonDone).setOnClickListener(new ColorDoneListener(this));
        this.colorPicker.setColor(this.color);
    }

    /**
     * A failed validate keeps the dialog open. After a pass it dismisses whether or not a listener
     * is set.
     */
    final void submit() {
        if (this.validate()) {
            if (this.listener != null) {
                BaseDialogFragment.ResultListener newTextListener = this.listener;
                newTextListener.onResult(this.colorPicker.getColor());
            }

            this.dismiss();
        }
    }
}
