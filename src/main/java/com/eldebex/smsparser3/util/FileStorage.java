/*
 * Reads and writes the app's files in SmsParser subfolders of external storage: Images for
 * bitmaps, Backup for JSON backups and Export for CSV exports. JSON goes through Gson set to
 * @Expose fields only and the date format "dd-MM-yyyy HH:mm:ss". toJson, listBackups, saveBackup
 * and readBackup all repeat these settings, so written dates parse back. readFile supplies the
 * text for both listBackups and readBackup. Write paths require the "mounted" storage state. Some
 * also check the write permission through PermissionHelper, and failures surface as toasts,
 * ErrorReporter calls or logged stack traces.
 */
package com.eldebex.smsparser3.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.domain.ErrorReporter;
import com.eldebex.smsparser3.model.type.SmsScope;
import com.eldebex.smsparser3.backup.Backup;
import com.eldebex.smsparser3.model2.Parser2;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class FileStorage {
    /**
     * Used for resource strings, toasts and the FileProvider authority in getImageUri.
     */
    public Context context;

    public FileStorage(Context context) {
        this.context = context;
    }

    /**
     * Returns null for a null or empty name, a missing folder or file, or a decode exception.
     * Decoding uses RGB_565, two bytes per pixel, with dithering.
     */
    public static Bitmap loadImage(String imageName) {
        if (imageName != null && !imageName.isEmpty()) {
            File externalDir = Environment.getExternalStorageDirectory();
            File dir = new File(externalDir.getAbsolutePath() + "/SmsParser/Images");
            if (dir.exists()) {
                File file = new File(dir, imageName);
                if (file.exists()) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inDither = true;
                        return BitmapFactory.decodeFile(file.getPath(), options);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null only when external storage is not mounted. The catch branch also returns the
     * generated name, so a returned name does not by itself show that the file was written.
     */
    public static String saveImage(Bitmap bitmap) {
        String extStorageState = Environment.getExternalStorageState();
        if (!extStorageState.equals("mounted")) {
            return null;
        }
        File externalDir = Environment.getExternalStorageDirectory();
        File dir = new File(externalDir.getAbsolutePath() + "/SmsParser/Images");
        if (!dir.exists()) {
            // The .nomedia file is added only when the folder is first created. The media scanner
            // skips folders that contain one, so these images stay out of gallery apps. A failure
            // to create it is only logged.
            dir.mkdirs();
            try {
                new File(dir, ".nomedia").createNewFile();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // A random UUID name makes a clash with an earlier image practically impossible, so saves
        // do not overwrite each other.
        UUID uuid = UUID.randomUUID();
        String imageName = uuid.toString() + ".png";
        File file = new File(dir, imageName);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            fileOutputStream.close();
            // Recycling frees the caller's bitmap after a successful write, so the caller must not
            // draw it afterwards.
            bitmap.recycle();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return imageName;
        }
        return imageName;
    }

    /**
     * Uses the same Gson settings as the backup methods, so its output matches what readBackup and
     * listBackups can parse.
     */
    public static String toJson(Parser2 parser) {
        GsonBuilder gsonBuilder = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.setDateFormat("dd-MM-yyyy HH:mm:ss");
        return gsonBuilder.create().toJson(parser);
    }

    // Reads the whole text file line by line; returns null if it is missing or cannot be read.
    private static String readFile(String filePath) {
        BufferedReader bufferedReader = null;

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            bufferedReader = new BufferedReader(new FileReader(file));

            // readLine strips line terminators and each line gets '\n' back, so "\r\n" endings
            // become "\n" and non-empty output ends with a newline.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }

            bufferedReader.close();
            return stringBuilder.toString();
        } catch (IOException e) {
            // Both catch branches report the error and fall through to return null.
            ErrorReporter.reportError(e, R.string.error_file_open);
        } catch (Exception e) {
            ErrorReporter.reportError(e, R.string.error_file_open);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return null;
    }

    public final ArrayList<Backup> listBackups() {
        ArrayList<Backup> results = new ArrayList<>();

        // Without the write permission, checkPermission shows a toast and an empty list is
        // returned.
        if (PermissionHelper.getInstance().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", R.string.message_permissions_write_storage)) {
            try {
                File externalDir = Environment.getExternalStorageDirectory();
                File dir = new File(externalDir.getAbsolutePath() + "/SmsParser/Backup");
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null && files.length > 0) {
                        // Each file is parsed into a generic map rather than a Backup, and only
                        // its keys are inspected to build a summary entry.
                        Type type = (new TypeToken<Map<String, Object>>() {
                        }).getType();
                        GsonBuilder gsonBuilder = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation();
                        gsonBuilder.setDateFormat("dd-MM-yyyy HH:mm:ss");
                        Gson gson = gsonBuilder.create();
                        File[] fileList = files;
                        int count = files.length;

                        for (int index = 0; index < count; ++index) {
                            File file = fileList[index];
                            try {
                                // For a missing or unreadable file readFile gives null and Gson
                                // returns null. The containsKey call below then throws, and the
                                // catch skips that file.
                                Map<String, Object> data = gson.fromJson(readFile(file.getAbsolutePath()), type);
                                String caption = data.containsKey("Caption") ? data.get("Caption").toString() : "";
                                Date created;
                                if (data.containsKey("Created")) {
                                    // A backup without "Created" is shown with the current time.
                                    created = DateUtils.getInstance().parseDate(data.get("Created").toString(), "dd-MM-yyyy HH:mm:ss");
                                } else {
                                    created = Calendar.getInstance().getTime();
                                }

                                // Gson reads untyped JSON numbers as Double, so a stored 2 arrives
                                // as 2.0 and becomes index 2 into SmsScope.values(). An index
                                // outside that array throws, and the file is skipped.
                                int typeValue = data.containsKey("Type") ? ((Double) data.get("Type")).intValue() : 0;
                                Backup backup = new Backup(caption, SmsScope.values()[typeValue]);
                                backup.created = created;
                                // The absolute path is kept in note, which is the form readBackup
                                // takes.
                                backup.note = file.getAbsolutePath();
                                // Each flag is set from which sections are present and non-empty:
                                // Parsers sets compressed, ParserHistories sets encrypted,
                                // Profiles or Tasks sets deleted, Statistics sets exported and
                                // Widgets sets locked. Settings only needs to be present to set
                                // imported. Gson gives JSON arrays as ArrayList; any other value
                                // type throws a ClassCastException and the file is skipped.
                                backup.compressed = data.containsKey("Parsers") && ((ArrayList) data.get("Parsers")).size() > 0;
                                backup.encrypted = data.containsKey("ParserHistories") && ((ArrayList) data.get("ParserHistories")).size() > 0;
                                backup.deleted = data.containsKey("Profiles") && ((ArrayList) data.get("Profiles")).size() > 0 || data.containsKey("Tasks") && ((ArrayList) data.get("Tasks")).size() > 0;
                                backup.exported = data.containsKey("Statistics") && ((ArrayList) data.get("Statistics")).size() > 0;
                                backup.locked = data.containsKey("Widgets") && ((ArrayList) data.get("Widgets")).size() > 0;
                                backup.imported = data.containsKey("Settings");
                                results.add(backup);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return results;
    }

    /**
     * Does nothing unless storage is mounted. The Backup folder is created before the permission
     * check, so it may exist even when no file is written.
     */
    public final void saveBackup(Backup backup) {
        String extStorageState = Environment.getExternalStorageState();
        if (extStorageState.equals("mounted")) {
            GsonBuilder gsonBuilder = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation();
            gsonBuilder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            String json = gsonBuilder.create().toJson(backup);
            File externalDir = Environment.getExternalStorageDirectory();
            File dir = new File(externalDir.getAbsolutePath() + "/SmsParser/Backup");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Name pattern "<caption>_dd_MM_yyyy_HH_mm_ss.txt". backup.created must be non-null.
            // Two saves with the same caption within one second target the same file, and
            // FileOutputStream overwrites it.
            String fileName = backup.caption + "_" + DateUtils.getInstance().formatTimestamp(backup.created.getTime(), "dd_MM_yyyy_HH_mm_ss") + ".txt";
            if (PermissionHelper.getInstance().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", R.string.message_permissions_write_storage)) {
                File newFile = new File(dir, fileName);

                try {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), "UTF8"));
                    writer.write(json);
                    writer.flush();
                    writer.close();
                    // On success the toast shows the full path of the written file.
                    ToastNotifier.getInstance().showToast(this.context.getResources().getString(R.string.message_save_file) + " " + dir.getAbsolutePath() + "/" + fileName);
                } catch (Exception e) {
                    ErrorReporter.reportError(e, this.context.getResources().getString(R.string.error_save_file));
                }
            }
        }
    }

    /**
     * The fileName argument is the caption. It is replaced below by
     * "export_<caption>_<timestamp>.txt", so separate exports get separate files unless they fall
     * within the same second.
     */
    public final void exportCsv(String fileName, ArrayList<String[]> data) {
        String extStorageState = Environment.getExternalStorageState();
        if (extStorageState.equals("mounted")) {
            File externalDir = Environment.getExternalStorageDirectory();
            File dir = new File(externalDir.getAbsolutePath() + "/SmsParser/Export");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String template = "export_%s_%s.txt";
            Object[] values = new Object[]{fileName, DateUtils.getInstance().formatTimestamp(Calendar.getInstance().getTimeInMillis(), "dd_MM_yyyy_HH_mm_ss")};
            fileName = String.format(template, values);
            File file = new File(dir, fileName);

            try {
                // CSVWriter uses its default comma separator and double-quote quoting; the file is
                // written as UTF-8.
                CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));

                String[] cols;
                // The update clause runs writeNext only after the body has assigned cols, so each
                // row is written once, in list order.
                for (Iterator iterator = data.iterator(); iterator.hasNext(); writer.writeNext(cols)) {
                    cols = (String[]) iterator.next();
                }

                writer.close();
                ToastNotifier.getInstance().showToast(this.context.getResources().getString(R.string.message_save_file) + " " + dir.getAbsolutePath() + "/" + fileName);
            } catch (IOException e) {
                ErrorReporter.reportError(e, this.context.getResources().getString(R.string.error_save_file));
            }
        }
    }

    public final Uri getImageUri(String imageName) {
        if (imageName != null && !imageName.isEmpty()) {
            File externalDir = Environment.getExternalStorageDirectory();
            File dir = new File(externalDir.getAbsolutePath() + "/SmsParser/Images");
            if (dir.exists()) {
                File file = new File(dir, imageName);
                if (file.exists()) {
                    return Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", file) : Uri.fromFile(file);
                }
            }
        }

        return null;
    }

    /**
     * Returns null when the file is missing or unreadable (Gson yields null for null input) and
     * when parsing throws.
     */
    public final Map<String, Object> readBackup(String filePath) {
        try {
            Type type = (new TypeToken<Map<String, Object>>() {
            }).getType();
            GsonBuilder gsonBuilder = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation();
            gsonBuilder.setDateFormat("dd-MM-yyyy HH:mm:ss");
            return gsonBuilder.create().fromJson(readFile(filePath), type);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }
}
