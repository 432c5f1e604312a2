/*
 * Numbers image scale modes 0 to 4, with 0 used for UNSPECIFIED.
 */
package com.eldebex.smsparser3.model.type;

public enum ScaleType {

    UNSPECIFIED(0),
    CENTER(1),
    FIT_CENTER(2),
    CENTER_CROP(3),
    FIT_XY(4);

    public int code;

    ScaleType(int code) {
        this.code = code;
    }
}
