/*
 * Numbers the request kinds, with codes following declaration order from 0 up to 24.
 */
package com.eldebex.smsparser3.model.type;

public enum RequestCode {

    UNSPECIFIED(0),
    SELECT_IMAGE(1),
    SELECT_CROP_IMAGE(2),
    ADD_IF(3),
    EDIT_IF(4),
    ADD_PARSERS(5),
    EDIT_PARSER(6),
    ADD_GROUPS(7),
    EDIT_GROUP(8),
    ADD_VARIABLES(9),
    EDIT_VARIABLE(10),
    ADD_FORMULA(11),
    EDIT_FORMULA(12),
    ADD_TASKS(13),
    EDIT_TASK(14),
    ADD_TEMPLATE(15),
    EDIT_TEMPLATE(16),
    ADD_SCHEDULE(17),
    EDIT_SCHEDULE(18),
    SELECT_WIDGET(19),
    EDIT_COLOR(20),
    SELECT_CROP_ITEM_IMAGE(21),
    ITEM_CROP(22),
    REQUEST_PERMISSIONS(23),
    // the phone selection requests share one code
    ADD_PHONE_FROM_SMS(24),
    /**
     * Because three constants carry 24, a code cannot be mapped back to a single constant. A scan
     * of values() for 24 returns whichever is met first, ADD_PHONE_FROM_SMS.
     */
    ADD_PHONE_FROM_CALLS(24),
    ADD_PHONE_FROM_CONTACTS(24);

    public int code;

    RequestCode(int code) {
        this.code = code;
    }
}
