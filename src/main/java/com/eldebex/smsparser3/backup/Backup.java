/*
 * Holds one backup: its caption, format version, scope code and creation time, plus the parser,
 * profile, task, statistic, widget, parser-history and settings content. The public constructor
 * stamps a new backup from the current app state, and the JSON annotations map each exposed field
 * to its key in the backup file. The parcel methods write and read nothing, so a parcelled backup
 * comes back empty, with default fields and a new uuid from Entity.
 */
package com.eldebex.smsparser3.backup;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldebex.smsparser3.model.type.SmsScope;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Widget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class Backup extends Entity {

    @Expose
    @SerializedName("Caption")
    public String caption;

    @Expose
    @SerializedName("Version")
    public int version;

    @Expose
    @SerializedName("Type")
    public int type;

    @Expose
    @SerializedName("Created")
    public Date created;

    public boolean encrypted;

    public boolean compressed;

    public boolean imported;

    public boolean exported;

    public String note;

    @Expose
    @SerializedName("Parsers")
    public ArrayList<Parser2> parsers;

    @Expose
    @SerializedName("Profiles")
    public ArrayList<Profile> profiles;

    @Expose
    @SerializedName("Tasks")
    public ArrayList<Task2> tasks;

    @Expose
    @SerializedName("Statistics")
    public ArrayList<Statistic2> statistics;

    @Expose
    @SerializedName("Widgets")
    public ArrayList<Widget> widgets;

    @Expose
    @SerializedName("ParserHistories")
    public ArrayList<ParserHistory> parserHistories;

    @Expose
    @SerializedName("Settings")
    public Settings2 settings;

    public boolean locked;

    public boolean deleted;

    private Backup()
    {
    }

    public Backup(String caption, SmsScope scope)
    {
        // The fully qualified name is needed because this package has its own Settings2 class; the
        // saved version comes from the app-wide settings singleton.
        this.version = com.eldebex.smsparser3.domain.Settings2.getInstance().getSavedVersion();
        Date now = Calendar.getInstance().getTime();
        this.created = now;
        this.caption = caption;
        // Stores the scope's numeric code rather than the enum, so it fits the int Type key.
        this.type = scope.code;
    }

    public static final Creator<Backup> CREATOR = new Creator<Backup>() {
        @Override
        public Backup createFromParcel(Parcel source) {
            return new Backup();
        }

        @Override
        public Backup[] newArray(int size) {
            return new Backup[size];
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
