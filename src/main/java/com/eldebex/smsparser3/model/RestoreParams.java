package com.eldebex.smsparser3.model;

/**
 * What a restore reads from a backup file: RestoreFragment fills it from its check boxes and
 * BackupViewModel.RestoreTask restores by it.
 */
public final class RestoreParams {

    /**
     * Path of the backup file.
     */
    public String path;

    /**
     * Scope of the backup, a SmsScope code: ALL for a full backup, PARSER for one parser.
     */
    public int type;

    public boolean restoreParsers;

    public boolean restoreParserHistories;

    /**
     * Profiles together with their tasks.
     */
    public boolean restoreProfiles;

    public boolean restoreStatistics;

    public boolean restoreWidgets;

    public boolean restoreSettings;

    /**
     * Parse the inbox again after the restore.
     */
    public boolean parseSms;

    /**
     * Restore as new copies, with new ids beside the existing rows.
     */
    public boolean restoreAsNew;
}
