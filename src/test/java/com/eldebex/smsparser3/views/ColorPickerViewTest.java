/*
 * Types hex text into the picker's field, then checks the picked colour and the preview swatch.
 */
package com.eldebex.smsparser3.views;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerViewTest {

    @Test
    public void typedHexColourIsAppliedAndATypoLeavesTheColour() {
        ColorPickerView picker = new ColorPickerView(RuntimeEnvironment.getApplication());

        // Eight digits read as ARGB, here opaque green, which is the value of Color.GREEN.
        picker.hexField.setText("FF00FF00");
        assertEquals(Color.GREEN, picker.getColor());
        assertEquals(Color.GREEN, ((ColorDrawable) picker.preview.getBackground()).getColor());

        // a letter that is no hex digit
        picker.hexField.setText("FF00FG00");
        // The bad digit leaves the last good colour in place.
        assertEquals(Color.GREEN, picker.getColor());
    }
}
