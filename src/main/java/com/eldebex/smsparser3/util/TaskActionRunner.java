/*
 * Carries out the action a Task2 describes: playing a melody, vibrating, posting a notification,
 * copying text, sending SMS or USSD, launching an app, clearing variables, or re-parsing inbox SMS
 * for a parser. Three execute overloads share the private helpers: one dispatches on the action
 * type's ordinal for an activity, one runs without a completion hook, and one reports through
 * onDone. PhoneMessageTask renders [phone, text] off the main thread for a ResultCallback, and
 * DeleteSmsTask re-parses and counts for an IntResultCallback. The mediaPlayer field is shared
 * state that lets a second melody request stop the first.
 */
package com.eldebex.smsparser3.util;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.SmsParamsActivity;
import com.eldebex.smsparser3.async.ItemExtras;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.PeriodFilter;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.sort.DatedEntryDateComparator;

import java.util.ArrayList;
import java.util.Collections;

public final class TaskActionRunner {
    /**
     * Non-null while a player started by playRingtone is held. The next melody request stops and
     * releases it instead of starting another.
     */
    MediaPlayer mediaPlayer;

    /**
     * Used for resources, system services, the package manager and starting activities; the
     * callbacks in this package read it directly.
     */
    Context context;

    public TaskActionRunner(Context context) {
        this.context = context;
    }

    /**
     * Ordinal 4 plays a melody and 6 posts a notification. Ordinals 1, 2 and 8 render the task and
     * pass [phone, text] to ShowSmsDialogCallback, ConfirmSmsDialogCallback or
     * ResultDialogCallback. Ordinal 5 vibrates and 10 launches an app. Any other ordinal does
     * nothing, and onDone is then never run.
     */
    public void execute(final FragmentActivity activity, final Task2 task, final Runnable onDone) {
        final ResultCallback callback;

        // cases are the ordinals of the task's action type
        switch (task.getType().ordinal()) {
            case 4:
                playRingtone(task, onDone);
                break;

            case 6:
                showNotification(task, onDone);
                break;

            case 1:
                callback = new ShowSmsDialogCallback(this, onDone, activity);
                // The single-element Task2 array matches the cast in
                // PhoneMessageTask.doInBackground, which reads element 0 only.
                new PhoneMessageTask(callback).execute(new Task2[]{task});
                break;

            case 2:
                callback = new ConfirmSmsDialogCallback(this, onDone, activity);
                new PhoneMessageTask(callback).execute(new Task2[]{task});
                break;

            case 8:
                callback = new ResultDialogCallback(this, onDone, activity);
                new PhoneMessageTask(callback).execute(new Task2[]{task});
                break;

            case 5:
                vibrate(task, onDone);
                break;

            case 10:
                launchApp(task, onDone);
                break;
        }
    }

    /**
     * Runs the action at once with no completion hook, rendering text on the calling thread rather
     * than through PhoneMessageTask. Types without a case here fall through with no effect.
     */
    public void execute(Task2 task) {
        switch (task.getType()) {
            case PLAY_MELODY:
                Parameter param = task.extension.getParameter(ParameterKey.RINGTONE_URI);
                // Without a RINGTONE_URI nothing is queued. The parameter goes to a
                // ServiceMessageTask on the service rather than to playRingtone and this runner's
                // mediaPlayer.
                if (param != null) {
                    ServiceConnector.getInstance().enqueue(new ServiceMessageTask(param));
                }
                break;

            case SHOW_NOTIFICATION:
                Parameter param1 = task.extension.getParameter(ParameterKey.TITLE);
                String title = param1 != null ? param1.value : "";

                SpannedRenderer spanRenderer = new SpannedRenderer();
                // The task's expression is rendered and trimmed to form the body, and the title
                // defaults to empty when TITLE is absent.
                String text = spanRenderer.render(task.extension.expression).toString().trim();

                NotificationHelper nh = new NotificationHelper(context);
                Notification notification = nh.buildNotification(title, text,
                        "com.eldebex.smsparser3.TASK");
                nh.getNotificationManager().notify(IdGenerator.getInstance().nextPersistentId(),
                        notification);
                break;

            case COPY_TO_CLIPBOARD:
                String buffer = new SpannedRenderer().render(task.extension.expression).toString().trim();
                ClipboardUtils.copyToClipboard(context, buffer);
                break;

            case SEND_USSD:
                // Passing null makes sendUssd skip the completion hook.
                sendUssd(task, null);
                break;

            case SEND_SMS:
                SpannedRenderer renderer = new SpannedRenderer();

                // param is reused for each lookup. The phone is rendered with an empty separator
                // so its pieces join directly, and it is empty when PHONE or its expression is
                // missing.
                param = task.extension.getParameter(ParameterKey.PHONE);
                String phone = param != null && param.expression != null ?
                        renderer.renderWithSeparator(param.expression, "").toString().trim() : "";

                param = task.extension.getParameter(ParameterKey.SIM_ID);
                // A missing SIM_ID means SIM 0.
                int id = param != null ? Integer.valueOf(param.value) : 0;

                param = task.extension.getParameter(ParameterKey.SPLITTER);
                // splitter is null when SPLITTER is absent and is handed as is to
                // renderWithSeparator.
                String splitter = param != null ? param.value : null;

                String text1 = renderer.renderWithSeparator(task.extension.expression, splitter)
                        .toString().trim();
                App.getSmsGateway().sendSms(phone, text1, id);
                break;

            case SEND_PARAMETERIZED_SMS:
                // With a null hook, the parameters screen simply opens.
                openSmsParams(task, null);
                break;

            case PARSE_SMS:
                try {
                    final Parameter entityIdParam = task.extension.getParameter(ParameterKey.ID_ENTITY);
                    final Parameter smsCountParam = task.extension
                            .getParameter(ParameterKey.SMS_COUNT);
                    final Parameter deleteSmsTypeParam = task.extension
                            .getParameter(ParameterKey.DELETE_SMS_TYPE);

                    // ID_ENTITY and SMS_COUNT are required. A missing one or a non-numeric count
                    // throws, and the catch below abandons the whole action before anything is
                    // deleted.
                    int count = Integer.valueOf(smsCountParam.value);
                    Parser2 parser = DatabaseManager.getInstance().findParser(entityIdParam.value);

                    // DELETE_SMS_TYPE holds a PeriodFilter ordinal. ALL calls deleteLogsByParser
                    // and PERIOD calls deleteLogsByCount with count; other values delete nothing.
                    // With no parameter, deleteLogsByParser is called.
                    if (deleteSmsTypeParam != null) {
                        PeriodFilter type = PeriodFilter.values()[Integer
                                .valueOf(deleteSmsTypeParam.value)];
                        switch (type) {
                            case ALL:
                                DatabaseManager.getInstance().deleteLogsByParser(parser.getUuid());
                                break;
                            case PERIOD:
                                DatabaseManager.getInstance().deleteLogsByCount(parser.getUuid(),
                                        (long) count);
                                break;
                        }
                    } else {
                        DatabaseManager.getInstance().deleteLogsByParser(parser.getUuid());
                    }

                    ArrayList<String> phones = new ArrayList<>();
                    // With no phones on the parser nothing is queried or parsed, the cache and
                    // widgets are left alone, and no notification is queued.
                    if (parser.phones != null) {
                        for (Phone2 phone2 : parser.phones) {
                            phones.add(phone2.value);
                        }

                        SmsGateway simRepository = App.getSmsGateway();
                        // count is passed to queryInboxLimited along with the phone values
                        // collected above.
                        final ArrayList<DatedEntry> datedEntries = simRepository
                                .queryInboxLimited(phones, count);
                        // Sorted with DatedEntryDateComparator so messages are parsed in date
                        // order.
                        Collections.sort(datedEntries, new DatedEntryDateComparator());
                        if (datedEntries.size() > 0) {
                            for (DatedEntry dated : datedEntries) {
                                simRepository.parseMessage(dated, parser, MessageType.SMS);
                            }
                        }

                        // Clearing and refreshing come after the loop, so widgets are refreshed
                        // only once every fetched message has been parsed.
                        TextCache.getInstance().clearAll();
                        ServiceConnector.getInstance().enqueue(
                                BackgroundService::refreshWidgets);
                        ServiceConnector.getInstance().enqueue(
                                new SmsUssdParsedNotifier(entityIdParam));
                    }
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
                break;

            case VIBRATE:
                vibrate(task, null);
                break;

            case CLEAR_VARIABLE:
                // One ServiceStartAction is queued per VARIABLE parameter, so a task naming three
                // variables queues three.
                for (Parameter p : task.extension.getParameters(ParameterKey.VARIABLE)) {
                    ServiceConnector.getInstance().enqueue(new ServiceStartAction(p));
                }
                break;

            case RUN_APP:
                launchApp(task, null);
                break;
        }
    }

    /**
     * Runs the action and reports completion through onDone. Where rendering or re-parsing is
     * needed, it runs in PhoneMessageTask or DeleteSmsTask, and the callback runs onDone. Types
     * without a case never run onDone.
     */
    public void execute(final Task2 task, final Runnable onDone) {
        switch (task.getType()) {
            case PLAY_MELODY:
                playRingtone(task, onDone);
                break;

            case SHOW_NOTIFICATION:
                showNotification(task, onDone);
                break;

            case SEND_SMS:
                // When checkPermission returns false the task is dropped and onDone is not run.
                if (PermissionHelper.getInstance().checkPermission(
                        Manifest.permission.SEND_SMS, R.string.message_permissions_send_sms)) {
                    // SendSmsCallback reads the phone and text rendered by PhoneMessageTask, so
                    // rendering stays off the main thread.
                    new PhoneMessageTask(new SendSmsCallback(task, onDone)).execute(new Task2[]{task});
                }
                break;

            case SEND_PARAMETERIZED_SMS:
                openSmsParams(task, onDone);
                break;

            case COPY_TO_CLIPBOARD:
                new PhoneMessageTask(new CopyToClipboardCallback(this, onDone)).execute(new Task2[]{task});
                break;

            case SEND_USSD:
                sendUssd(task, onDone);
                break;

            case PARSE_SMS:
                try {
                    final Parameter entityIdParam = task.extension.getParameter(ParameterKey.ID_ENTITY);
                    final Parameter smsCountParam = task.extension
                            .getParameter(ParameterKey.SMS_COUNT);
                    final Parameter deleteSmsTypeParam = task.extension
                            .getParameter(ParameterKey.DELETE_SMS_TYPE);

                    // A missing DELETE_SMS_TYPE becomes UNSPECIFIED, which deleteAndCount handles
                    // like ALL. The enum's code is what travels in ItemExtras.
                    PeriodFilter deleteSmsType = deleteSmsTypeParam == null ? PeriodFilter.UNSPECIFIED
                            : PeriodFilter.values()[Integer.valueOf(deleteSmsTypeParam.value)];

                    final ItemExtras values = new ItemExtras();
                    // Values are stored under R.id tags that deleteAndCount reads back, so tags
                    // and keys must stay matched between the two.
                    values.setValue(R.id.tagEntityId, entityIdParam.value);
                    values.setValue(R.id.tagCount, smsCountParam.value);
                    values.setValue(R.id.tagDeleteType, deleteSmsType.code);

                    // ParseSmsDoneCallback keeps the entity parameter for its notification and
                    // runs onDone once the count arrives.
                    new DeleteSmsTask(new ParseSmsDoneCallback(this, entityIdParam, onDone))
                            .execute(new ItemExtras[]{values});
                } catch (Exception ex) {
                    // A missing ID_ENTITY or SMS_COUNT, or an out-of-range DELETE_SMS_TYPE, lands
                    // here before any background work starts, and onDone is not run.
                    ThrowableExtension.printStackTrace(ex);
                }
                break;

            case VIBRATE:
                vibrate(task, onDone);
                break;

            case CLEAR_VARIABLE:
                for (Parameter p : task.extension.getParameters(ParameterKey.VARIABLE)) {
                    // onDone goes to each queued ServiceCallbackTask. With several VARIABLE
                    // parameters it is handed over more than once; with none it is not handed over
                    // at all.
                    ServiceConnector.getInstance().enqueue(new ServiceCallbackTask(p, onDone));
                }
                final ToastNotifier toastNotifier = ToastNotifier.getInstance();
                // The toast is shown as soon as the tasks are queued.
                toastNotifier.showResourceMessage(R.string.message_variable_clear);
                break;

            case RUN_APP:
                launchApp(task, onDone);
                break;
        }
    }

    /**
     * Toggles playback when RINGTONE_URI is present: a held player is stopped and released,
     * otherwise a new one plays the URI on the notification stream. onDone runs after either
     * branch or when the parameter is missing, but not when setup fails.
     */
    private void playRingtone(final Task2 task, final Runnable onDone) {
        try {
            Parameter param = task.extension.getParameter(ParameterKey.RINGTONE_URI);
            if (param != null) {
                // a second call stops the melody that is playing
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                } else {
                    mediaPlayer = new MediaPlayer();
                    try {
                        // The listener receives this runner, which owns the mediaPlayer field.
                        mediaPlayer.setOnCompletionListener(new MediaCompletionListener(this));
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        mediaPlayer.setDataSource(context, Uri.parse(param.value));
                        // prepare() is synchronous, so start() follows only once the data source
                        // is loaded.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception ex) {
                        // A failed setup releases the half-built player and clears the field, so
                        // the next call starts fresh instead of stopping it. The rethrow sends the
                        // failure to the outer catch.
                        mediaPlayer.release();
                        mediaPlayer = null;
                        throw ex;
                    }
                }
            }
            onDone.run();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Sends the QUERY code only when USSD is supported and available and CALL_PHONE is granted. A
     * given onDone runs even when nothing is sent.
     */
    private static void sendUssd(Task2 task, final Runnable onDone) {
        if (UssdSender.getInstance().isUssdSupported() &&
                UssdSender.getInstance().isAvailable() &&
                PermissionHelper.getInstance().checkPermission(
                        Manifest.permission.CALL_PHONE,
                        R.string.message_permissions_send_ussd)) {
            Parameter codeString = task.extension.getParameter(ParameterKey.QUERY);
            // A missing QUERY defaults to an empty string.
            String code = codeString != null ? codeString.value : "";

            // UssdResultCallback keeps the code so the reply can be parsed against it later.
            UssdSender.getInstance().sendUssd(code, new UssdResultCallback(code));
        }

        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Starts the launch activity of the package named in APP_PACKAGE_NAME. Any exception is
     * printed, and the finally block still runs a given onDone.
     */
    private void launchApp(Task2 task, final Runnable onDone) {
        try {
            Parameter param = task.extension.getParameter(ParameterKey.APP_PACKAGE_NAME);
            if (param != null) {
                PackageManager manager = context.getPackageManager();
                Intent intent = manager.getLaunchIntentForPackage(param.value);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        } finally {
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Turns the expression's operands into a vibration pattern. Operand types A, A, B give
     * durations [0, 1000, 500]: wait 0 ms, vibrate 1000 ms, pause 500 ms. With no operands the
     * pattern is [0].
     */
    private void vibrate(Task2 task, final Runnable onDone) {
        ArrayList<ExpressionOperand> operands = new ArrayList<>();
        operands.addAll(task.extension.expression.operands);

        // each run of operands of the same type extends the current pulse by 500 ms
        ArrayList<Integer> durations = new ArrayList<>();
        durations.add(0);
        for (int i = 0; i < operands.size(); i++) {
            if (i == 0 || operands.get(i).getType() != operands.get(i-1).getType()) {
                durations.add(500);
            } else {
                durations.set(durations.size()-1, durations.get(durations.size()-1) + 500);
            }
        }

        long[] pulses = new long[durations.size()];
        for (int i = 0; i < durations.size(); i++) {
            pulses[i] = durations.get(i);
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once.
        vibrator.vibrate(pulses, -1);

        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Opens SmsParamsActivity with the task as an extra. FLAG_ACTIVITY_NEW_TASK is required when
     * context is not an activity. onDone runs before the activity is started.
     */
    private void openSmsParams(Task2 task, Runnable onDone) {
        Intent intent = new Intent(context, SmsParamsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", task);

        if (onDone != null) {
            onDone.run();
        }

        context.startActivity(intent);
    }

    /**
     * PhoneMessageTask renders the task, and ShowNotificationCallback posts the result and runs
     * onDone.
     */
    private void showNotification(Task2 task, final Runnable onDone) {
        ResultCallback callback = new ShowNotificationCallback(this, task, onDone);
        new PhoneMessageTask(callback).execute(new Task2[]{task});
    }

    /**
     * Renders a task's PHONE parameter and expression on a worker thread and hands [phone, text]
     * to the callback in onPostExecute on the main thread. As a raw AsyncTask, params arrive as
     * Object[] and must really be a Task2[]; only element 0 is used.
     */
    public static final class PhoneMessageTask extends AsyncTask {
        private ResultCallback callback;

        PhoneMessageTask(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Task2[] tasks = (Task2[]) params;

            ArrayList<String> res = new ArrayList<>();

            Task2 task = tasks[0];

            SpannedRenderer renderer = new SpannedRenderer();
            Parameter param = task.extension.getParameter(ParameterKey.PHONE);
            // The phone is rendered with render() here, unlike the empty-separator rendering in
            // execute(Task2).
            String phone = param != null && param.expression != null ?
                    renderer.render(param.expression).toString().trim() : "";
            // The phone goes in first and the text second; the callbacks read them by index.
            res.add(phone);

            param = task.extension.getParameter(ParameterKey.SPLITTER);
            String splitter = param != null ? param.value : null;
            String text = renderer.renderWithSeparator(task.extension.expression, splitter)
                    .toString().trim();
            res.add(text);

            if (res.size() == 0) {
                res.add("");
            }
            return res;
        }

        @Override
        protected void onPostExecute(Object o) {
            ArrayList<String> res = (ArrayList<String>) o;

            // With a null callback the result is dropped.
            if (callback != null) {
                callback.onResult(res);
            }
        }
    }

    /**
     * Deletes a parser's stored logs and re-parses its inbox SMS on a worker thread, then delivers
     * the count of parsed messages to an IntResultCallback on the main thread.
     */
    public static final class DeleteSmsTask extends AsyncTask {
        private IntResultCallback callback;

        public DeleteSmsTask(IntResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteAndCount((ItemExtras[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Integer is unboxed for IntResultCallback.onResult(int).
            Integer res = (Integer) o;

            if (callback != null) {
                callback.onResult(res);
            }
        }

        /**
         * Reads the entity id, count and delete type from the first ItemExtras under the tags set
         * by execute(Task2, Runnable). It then deletes and re-parses as in execute(Task2)'s
         * PARSE_SMS branch, counting messages whose parseMessage returned true. A parser with no
         * phones gives 0.
         */
        private static Integer deleteAndCount(final ItemExtras... params) {
            Integer smsCountUpd = 0;

            String entityIdFromDialog = (String) params[0].getValue(R.id.tagEntityId);
            int smsCountFromDialog = Integer
                    .valueOf((String) params[0].getValue(R.id.tagCount));
            Parser2 parser = DatabaseManager.getInstance().findParser(entityIdFromDialog);
            // The stored code is turned into a string, parsed, and used as an index into
            // PeriodFilter.values().
            PeriodFilter deleteSmsType = PeriodFilter.values()[Integer.valueOf(params[0]
                    .getValue(R.id.tagDeleteType).toString())];

            // UNSPECIFIED shares the ALL branch, matching execute(Task2), where a missing delete
            // type also calls deleteLogsByParser.
            switch (deleteSmsType) {
                case ALL:
                case UNSPECIFIED:
                    DatabaseManager.getInstance().deleteLogsByParser(parser.getUuid());
                    break;
                case PERIOD:
                    DatabaseManager.getInstance().deleteLogsByCount(parser.getUuid(),
                            (long) smsCountFromDialog);
                    break;
            }

            ArrayList<String> phones = new ArrayList<>();
            if (parser.phones != null) {
                for (Phone2 phone : parser.phones) {
                    phones.add(phone.value);
                }

                SmsGateway simRepository = App.getSmsGateway();
                final ArrayList<DatedEntry> datedEntries = simRepository
                        .queryInboxLimited(phones, smsCountFromDialog);
                Collections.sort(datedEntries, new DatedEntryDateComparator());
                if (datedEntries.size() > 0) {
                    for (DatedEntry dated : datedEntries) {
                        if (simRepository.parseMessage(dated, parser, MessageType.SMS)) {
                            smsCountUpd++;
                        }
                    }
                }
            }
            return smsCountUpd;
        }
    }

    /**
     * PhoneMessageTask calls this on the main thread with [phone, text].
     */
    public interface ResultCallback {
        void onResult(ArrayList<String> res);
    }

    /**
     * DeleteSmsTask calls this with its parsed-message count.
     */
    public interface IntResultCallback {
        void onResult(int value);
    }
}
