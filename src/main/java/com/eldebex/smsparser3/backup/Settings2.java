/*
 * Carries the app settings inside a backup: the fields map to the backup's JSON keys, one
 * constructor copies given values, and fillFrom loads them from a map parsed from a backup file.
 * For each setting, fillFrom takes the map's value when the key is present and otherwise the
 * current value from the app-wide settings singleton of the same simple name, so a backup that
 * lacks a key keeps the device's current setting. The parcel methods carry no data, so an
 * unparcelled instance has default fields.
 */
package com.eldebex.smsparser3.backup;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldebex.smsparser3.model2.Entity;

import java.util.HashMap;
import java.util.Map;

public final class Settings2 extends Entity {
    @Expose
    @SerializedName("HideValues")
    public boolean hideValues;

    @Expose
    @SerializedName("HideImages")
    public boolean hideImages;

    @Expose
    @SerializedName("ShowSmsNotification")
    public boolean showSmsNotification;

    @Expose
    @SerializedName("Language")
    public String language;

    @Expose
    @SerializedName("Theme")
    public String theme;

    @Expose
    @SerializedName("HistorySize")
    public int historySize;

    @Expose
    @SerializedName("ShowNotification")
    public boolean showNotification;

    @Expose
    @SerializedName("HideNotificationIcon")
    public boolean hideNotificationIcon;

    public Settings2()
    {
    }

    /**
     * Copies each argument into the field of the same name; no value is checked, so a null
     * language or theme and any historySize are kept as given.
     */
    public Settings2(
        boolean _hideValues,
        boolean _hideImages,
        boolean _showSmsNotification,
        String _language,
        String _theme,
        int _historySize,
        boolean _showNotification,
        boolean _hideNotificationIcon
    )
    {
        this.hideValues = _hideValues;
        this.hideImages = _hideImages;
        this.showSmsNotification = _showSmsNotification;
        this.language = _language;
        this.theme = _theme;
        this.historySize = _historySize;
        this.showNotification = _showNotification;
        this.hideNotificationIcon = _hideNotificationIcon;
    }

    //Создать по данным из Бекап-файла
    public final HashMap<String, String> fillFrom(Map<String, Object> map, HashMap<String, String> map1)
    {
        // Each key found in the map overrides the setting. A missing key falls back to the current
        // preference value. A present key whose value is not a Boolean throws
        // ClassCastException.
        this.hideValues = map.containsKey("HideValues")
                ? ((Boolean)map.get("HideValues")).booleanValue()
                : com.eldebex.smsparser3.domain.Settings2.getInstance().isHideValues();
        this.hideImages = map.containsKey("HideImages")
                ? ((Boolean)map.get("HideImages")).booleanValue()
                : com.eldebex.smsparser3.domain.Settings2.getInstance().isHideImages();
        this.showSmsNotification = map.containsKey("ShowSmsNotification")
                ? ((Boolean)map.get("ShowSmsNotification")).booleanValue()
                : com.eldebex.smsparser3.domain.Settings2.getInstance().isShowSmsNotification();
        // The value is converted with toString, so a non-string such as a number is stored as its
        // text; a key present with a null value throws NullPointerException.
        this.language = map.containsKey("Language")
                ? map.get("Language").toString()
                : com.eldebex.smsparser3.domain.Settings2.getInstance().getLanguage();
        this.theme = map.containsKey("Theme")
                ? map.get("Theme").toString()
                : com.eldebex.smsparser3.domain.Settings2.getInstance().getTheme();
        // A key that is present but can't be parsed is not replaced by the preference. For
        // example, "15" sets 15 and a number read back from JSON as 1000.0 sets 1000, while "abc"
        // leaves historySize at its previous value, which is 0 on a new instance.
        if (map.containsKey("HistorySize")) {
            // Parsing as a double and then casting accepts both integer text and decimal numbers,
            // truncating toward zero, so 7.9 becomes 7.
            try {
                this.historySize = (int) Double.parseDouble(map.get("HistorySize").toString());
            } catch (Exception ex) {
                //Некорректное значение игнорируется
            }
        } else {
            this.historySize = com.eldebex.smsparser3.domain.Settings2.getInstance().getHistorySize();
        }
        this.showNotification = map.containsKey("ShowNotification")
                ? ((Boolean)map.get("ShowNotification")).booleanValue()
                : com.eldebex.smsparser3.domain.Settings2.getInstance().isShowNotification();
        this.hideNotificationIcon = map.containsKey("HideNotificationIcon")
                ? ((Boolean)map.get("HideNotificationIcon")).booleanValue()
                : com.eldebex.smsparser3.domain.Settings2.getInstance().isHideNotificationIcon();
        // The second map is returned untouched; nothing is recorded in it here, unlike the fromMap
        // methods of the model classes that fill their id map.
        return map1;
    }

    /**
     * Reads nothing from the parcel and returns settings with default fields (false, null and
     * zero) plus a new uuid.
     */
    public static final Creator<Settings2> CREATOR = new Creator<Settings2>() {
        @Override
        public Settings2 createFromParcel(Parcel source) {
            return new Settings2();
        }

        @Override
        public Settings2[] newArray(int size) {
            return new Settings2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
