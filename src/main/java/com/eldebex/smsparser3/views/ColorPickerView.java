/*
 * Colour chooser that keeps a ColorView, a preview swatch and a hex text field in step. A colour
 * picked on the ColorView goes through setColor, which updates the swatch and writes the hex text.
 * Typing eight hex digits in the field sets the ColorView and the swatch. getColor always reads
 * the ColorView.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.views.color.ColorView;

public class ColorPickerView extends LinearLayout {

    private ColorView colorView;
    View preview;
    EditText hexField;
    private Context context;

    public ColorPickerView(Context context) {
        super(context);
        init(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        View view = LayoutInflater.from(this.context).inflate(R.layout.view_color_picker, this, true);

        colorView = (ColorView) view.findViewById(R.id.viewColor);
        preview = view.findViewById(R.id.viewResultColor);
        hexField = (EditText) view.findViewById(R.id.editTextResultColor);


        colorView.setOnColorChangedListener(new ColorChangeListener(this));

        hexField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Only a full eight-digit ARGB string is parsed. "#" is added in front because
                // Color.parseColor needs it, and shorter text such as "FF00" is left alone while
                // the user types.
                if (s.length() == 8) {
                    try {
                        colorView.setColor(Color.parseColor("#" + s.toString()));
                        preview.setBackgroundColor(colorView.getColor());
                    } catch (IllegalArgumentException e) {
                        // Not a valid hex value; ignored like partial input.
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    public int getColor() {
        return colorView.getColor();
    }

    public void setColor(int color) {
        colorView.setColor(color);
        preview.setBackgroundColor(color);
        // Integer.toHexString drops leading zeros. 0xFFFFFFFF gives "FFFFFFFF", 8 digits, which
        // the watcher then parses again, while 0x0A123456 gives "A123456", 7 digits, which the
        // watcher skips.
        hexField.setText(Integer.toHexString(color).toUpperCase());
    }

    /**
     * A colour picked on the colour view is set as by setColor: preview and hex field.
     */
    static final class ColorChangeListener implements ColorView.OnColorChangedListener {
        private final ColorPickerView picker;

        ColorChangeListener(ColorPickerView picker) {
            this.picker = picker;
        }

        @Override
        public final void onColorChanged(int color) {
            picker.setColor(color);
        }
    }
}
