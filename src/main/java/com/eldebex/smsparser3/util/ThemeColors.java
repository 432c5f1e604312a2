/*
 * Resolves the textColorButton attribute from the context's current theme and returns 0 when it is
 * unset. The TypedArray is recycled in finally, so it is released even if getColor throws.
 */
package com.eldebex.smsparser3.util;

import android.content.Context;
import android.content.res.TypedArray;

import com.eldebex.smsparser3.R;

public final class ThemeColors {

    public static int getTextColorButton(Context context) {
        TypedArray coloredFilter = context.obtainStyledAttributes(null, new int[] {R.attr.textColorButton});
        int result;
        try {
            result = coloredFilter.getColor(0, 0);
        } finally {
            coloredFilter.recycle();
        }
        return result;
    }
}
