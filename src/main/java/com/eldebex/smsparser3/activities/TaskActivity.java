/*
 * Runs the screen that edits one task. The task comes from the intent and is kept in a
 * TaskViewModel, and a loader is started that lists parsers and statistics. showActionEditor then
 * shows the fragment for the task's type. Side screens, the formula editor and the phone picker,
 * replace that fragment. Before one opens, a copy of the task is stored in the view model,
 * together with count and phone source. When it finishes or is cancelled, the result is merged
 * into viewModel.task and showActionEditor rebuilds the task fragment from it. Cancel resets the
 * view model and closes; save passes the task to TaskViewModel.load.
 */
package com.eldebex.smsparser3.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;

import com.eldebex.smsparser.api.types.TaskType;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.editor.ExpressionFragment;
import com.eldebex.smsparser3.editor.FormulaFragment;
import com.eldebex.smsparser3.fragments.selection.PhoneSelectFragment;
import com.eldebex.smsparser3.task.BaseTaskFragment;
import com.eldebex.smsparser3.task.ClipboardTaskFragment;
import com.eldebex.smsparser3.task.NotificationFragment;
import com.eldebex.smsparser3.task.ParseSmsFragment;
import com.eldebex.smsparser3.task.PlayMelodyFragment;
import com.eldebex.smsparser3.task.TaskListFragment;
import com.eldebex.smsparser3.task.SendSmsFragment;
import com.eldebex.smsparser3.task.SmsParamsFragment;
import com.eldebex.smsparser3.task.UssdTaskFragment;
import com.eldebex.smsparser3.task.VariableTaskFragment;
import com.eldebex.smsparser3.task.VibrateTaskFragment;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.type.ContactSource;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.IdGenerator;
import com.eldebex.smsparser3.viewModels.TaskViewModel;

import java.util.ArrayList;

public class TaskActivity extends BaseActivity {

    /**
     * Carries the working state across fragment swaps: task is the copy being edited, and count
     * and phoneSource record where a picked phone or formula must be written.
     */
    TaskViewModel viewModel;

    /**
     * Attached to every fragment that showActionEditor builds, so cancel and save behave the same
     * for all task types.
     */
    BaseTaskFragment.Listener actionListener = new BaseTaskFragment.Listener() {
        @Override
        public void onCancel() {
            // Clearing task makes a later initContent take the task from the intent again; count
            // and phoneSource go back to their neutral values so a stale picker flow cannot steer
            // the next one.
            viewModel.task = null;
            viewModel.parsers = null;
            viewModel.statistics = null;
            viewModel.count = 0;
            viewModel.phoneSource = ContactSource.UNSPECIFIED;
            viewModel.callback = null;
            viewModel.release();
            finish();
        }

        @Override
        public void onSave(Task2 task) {
            showProgress();
            // The static load gets a TaskRefresher built on this activity; nothing is handled here
            // beyond showing progress.
            TaskViewModel.load(task, new TaskRefresher(TaskActivity.this));
        }
    };

    private ClipboardTaskFragment.ParserSource clipboardListener = new TaskItemsProvider(this);

    private NotificationFragment.ExpressionSource notificationListener = new NotificationFragment.ExpressionSource() {

        // Maps an entity type to a list built from the loaded parsers; STATISTIC and any unlisted
        // type get an empty list here.
        @Override
        public ArrayList<Entity> getItems(EntityType type) {
            switch (type) {
                case PARSER:
                    return getAllItems();
                case GROUP:
                    return getGroupItems();
                case VARIABLE:
                    return getVariableItems();
                case ROW:
                    return getRowItems();
            }

            return new ArrayList<>();
        }

        @Override
        public void onExpressionChanged(Task2 task, ExpressionOperand operand) {
            // Only FORMULA operands open a sub-editor; any other operand type leaves the screen
            // unchanged.
            switch (operand.getType()) {
                case FORMULA:

                    try {
                        // The copy is what onExpressionDone writes into and what showActionEditor
                        // rebuilds from once the formula editor returns. If copying throws, the
                        // previous viewModel.task stays in place.
                        viewModel.task = (Task2) task.copy(false);
                    } catch (CloneNotSupportedException e) { }

                    FormulaFragment formulaFragment = FormulaFragment.newInstance(operand);
                    formulaFragment.setListener(editorListener);
                    showFragment(formulaFragment);

                    break;
            }
        }
    };

    private SendSmsFragment.Listener sendListener = new SendSmsFragment.Listener() {
        @Override
        public ArrayList<Entity> getItems(EntityType type) {
            switch (type) {
                case PARSER:
                    return getAllItems();
                case GROUP:
                    return getGroupItems();
                case VARIABLE:
                    return getVariableItems();
                case ROW:
                    return getRowItems();
                // Only this listener offers statistics; they are wrapped in a new
                // ArrayList<Entity> built from viewModel.statistics.
                case STATISTIC:
                    ArrayList<Entity> statistics = new ArrayList<>();
                    statistics.addAll(viewModel.statistics);
                    return statistics;
            }

            return new ArrayList<>();
        }

        @Override
        public void onPhoneSourceSelected(Task2 task, ContactSource phoneSource, int count) {

            try {
                // Task, count and phone source are all stored before the picker opens, because
                // onSelected reads each of them to decide where the phone goes.
                viewModel.task = (Task2) task.copy(false);
            } catch (CloneNotSupportedException e) {}

            viewModel.count = count;
            viewModel.phoneSource = phoneSource;

            PhoneSelectFragment fragment = PhoneSelectFragment.newInstance(phoneSource);
            fragment.listener = resultListener;
            showFragment(fragment);
        }

        @Override
        public void onItemAdded(Task2 task, ExpressionOperand operand, int count) {
            switch (operand.getType()) {
                case FORMULA:

                    try {
                        viewModel.task = (Task2) task.copy(false);
                    } catch (CloneNotSupportedException e) { }

                    // count is stored because onExpressionDone uses it to choose between the main
                    // expression (count 1) and the PHONE parameter.
                    viewModel.count = count;

                    FormulaFragment formulaFragment = FormulaFragment.newInstance(operand);
                    formulaFragment.setListener(editorListener);
                    showFragment(formulaFragment);

                    break;
            }
        }
    };

    private PhoneSelectFragment.PhoneSelectListener resultListener = new PhoneSelectFragment.PhoneSelectListener() {
        @Override
        public void onCancel() {
            // Cancelling the picker returns to the task editor with viewModel.task unchanged.
            showActionEditor();
        }

        @Override
        public void onSelected(ArrayList<Phone2> items) {
            // An empty selection changes nothing, but the task editor is still shown again below.
            if (items.size() > 0) {

                ArrayList<ExpressionOperand> operands = new ArrayList<>();

                // only the first selected phone is taken over
                ExpressionOperand operand = new ExpressionOperand();
                operand.value = items.get(0).value;

                // The token records which list the phone came from; for any other source, such as
                // UNSPECIFIED, the operand keeps the type that new ExpressionOperand() gives it.
                switch (viewModel.phoneSource) {
                    case SMS_LOG:
                        operand.setType(ScriptToken.PHONE_FROM_SMS);
                        break;
                    case CALLS_LOG:
                        operand.setType(ScriptToken.PHONE_FROM_CALLS);
                        break;
                    case CONTACTS_LIST:
                        operand.setType(ScriptToken.PHONE_FROM_CONTACTS);
                        break;
                }

                operands.add(operand);

                // With count 1 the phone goes into the task's main expression. With any other
                // count, for example 3, it goes into the expression of the PHONE parameter, which
                // is created and attached on first use.
                if (viewModel.count == 1) {
                    for (ExpressionOperand item : operands) {
                        FormulaEvaluator.addOrReplaceItem(viewModel.task.extension.expression, item);
                    }
                } else {
                    Parameter parameter = viewModel.task.extension.getParameter(ParameterKey.PHONE);

                    if (parameter == null) {
                        parameter = new Parameter();
                        parameter.setType(ParameterKey.PHONE);
                        viewModel.task.extension.attachParameter(parameter);
                    }

                    // A PHONE parameter can exist without an expression, so one is created before
                    // items are added.
                    if (parameter.expression == null)
                        parameter.expression = new Expression();

                    for (ExpressionOperand item : operands) {
                        FormulaEvaluator.addOrReplaceItem(parameter.expression, item);
                    }
                }
            }

            showActionEditor();
        }
    };

    private ExpressionFragment.ExpressionListener editorListener = new ExpressionFragment.ExpressionListener() {
        @Override
        public void onHomePressed() {
            showActionEditor();
        }

        @Override
        public void onEntityAdded(ExpressionOperand o1, ExpressionOperand o2) {
        }

        @Override
        public void onExpressionDone(ExpressionOperand operand) {
            // Only the two SMS types and SHOW_NOTIFICATION store the finished operand; for any
            // other type it is not kept, but the task editor is still rebuilt. The count rule is
            // the same as in onSelected.
            if (viewModel.task.getType() == TaskType.SEND_PARAMETERIZED_SMS
                    || viewModel.task.getType() == TaskType.SEND_SMS) {
                if (viewModel.count == 1) {
                    FormulaEvaluator.addOrReplaceItem(viewModel.task.extension.expression, operand);
                } else {
                    Parameter parameter = viewModel.task.extension.getParameter(ParameterKey.PHONE);

                    if (parameter == null) {
                        parameter = new Parameter();
                        parameter.setType(ParameterKey.PHONE);
                        viewModel.task.extension.attachParameter(parameter);
                    }

                    if (parameter.expression == null)
                        parameter.expression = new Expression();

                    FormulaEvaluator.addOrReplaceItem(parameter.expression, operand);
                }
            } else if (viewModel.task.getType() == TaskType.SHOW_NOTIFICATION) {
                FormulaEvaluator.addOrReplaceItem(viewModel.task.extension.expression, operand);
            }

            showActionEditor();
        }

        @Override
        public ArrayList<Entity> getEntities(EntityType type) {
            switch (type) {
                case GROUP:
                    return getGroupItems();
                case VARIABLE:
                    return getVariableItems();
                case ROW:
                    return getRowItems();
            }

            return new ArrayList<>();
        }
    };

    /**
     * Builds a new fragment from viewModel.task on every call, so edits merged by the side screens
     * appear. Types not listed leave fragment null, and nothing is shown.
     */
    private void showActionEditor() {
        BaseTaskFragment fragment = null;

        switch (viewModel.task.getType())
        {
            case COPY_TO_CLIPBOARD:
                ClipboardTaskFragment clipboardFragment = ClipboardTaskFragment.newInstance(viewModel.task);
                fragment = clipboardFragment;
                clipboardFragment.parserSource = clipboardListener;
                break;
            case PLAY_MELODY:
                fragment = PlayMelodyFragment.newInstance(viewModel.task);
                break;
            case SHOW_NOTIFICATION:
                NotificationFragment notificationFragment = NotificationFragment.newInstance(viewModel.task);
                fragment = notificationFragment;
                notificationFragment.listener = notificationListener;
                break;
            case VIBRATE:
                fragment = VibrateTaskFragment.newInstance(viewModel.task);
                break;
            case RUN_APP:
                fragment = TaskListFragment.newInstance(viewModel.task);
                break;
            case SEND_SMS:
                SendSmsFragment sendSmsFragment = SendSmsFragment.newInstance(viewModel.task, viewModel.count);
                fragment = sendSmsFragment;
                sendSmsFragment.listener = sendListener;
                break;
            case SEND_USSD:
                fragment = UssdTaskFragment.newInstance(viewModel.task);
                break;
            case CLEAR_VARIABLE:
                fragment = VariableTaskFragment.newInstance(viewModel.task);
                break;
            case PARSE_SMS:
                fragment = ParseSmsFragment.newInstance(viewModel.task);
                break;
            case SEND_PARAMETERIZED_SMS:
                // The result of newParamsInstance is held in the SendSmsFragment variable, so the
                // parameterized variant gets the same sendListener as plain SEND_SMS.
                sendSmsFragment = SmsParamsFragment.newParamsInstance(viewModel.task, viewModel.count);
                fragment = sendSmsFragment;
                sendSmsFragment.listener = sendListener;
                break;
        }

        if (fragment != null) {
            fragment.listener = actionListener;
            showFragment(fragment);
        }
    }

    @Override
    protected void initContent() {
        Task2 task = getIntent().getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");

        // Follows the same reuse pattern as StatisticActivity: a surviving task edit is kept, and
        // the lists and loaded flag are reset.
        viewModel = ViewModelProviders.of(this).get(TaskViewModel.class);
        if (viewModel.task == null) {
            viewModel.task = task;
        }
        viewModel.parsers = new ArrayList<>();
        viewModel.statistics = new ArrayList<>();
        viewModel.release();
        viewModel.parsers.clear();
        viewModel.statistics.clear();
        viewModel.loaded = false;

        // Parsers fill viewModel.parsers and statistics fill viewModel.statistics; both lists
        // were emptied above.
        int[] entityCodes = {EntityType.PARSER.code, EntityType.STATISTIC.code};

        Bundle bundle = new Bundle();
        bundle.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY", entityCodes);
        if (viewModel.loader == null) {
            viewModel.loader = new EntityListLoader(viewModel.getApplication(), bundle);
        }
        // The listener is registered with a new id from IdGenerator on each call, and the loader
        // is reused if the view model already held one.
        viewModel.loader.registerListener(IdGenerator.getInstance().nextId(), viewModel);
        viewModel.loader.startLoading();
        // The editor is shown right away without waiting for the loader; until the loader fills
        // the lists, the item getters return empty lists.
        showActionEditor();
    }

    final ArrayList<Entity> getAllItems() {
        ArrayList<Entity> data = new ArrayList<>();

        for (Parser2 parser : viewModel.parsers) {
            data.add(parser);
        }

        return data;
    }

    /**
     * Unlike StatisticActivity, groups are not filtered by value type: every group of every parser
     * is returned, and null group lists are skipped.
     */
    final ArrayList<Entity> getGroupItems() {
        ArrayList<Entity> data = new ArrayList<>();

        for (Parser2 parser : viewModel.parsers) {
            if (parser.groups != null)
                data.addAll(parser.groups);
        }

        return data;
    }

    final ArrayList<Entity> getVariableItems() {
        ArrayList<Entity> data = new ArrayList<>();

        for (Parser2 parser : viewModel.parsers) {
            if (parser.variables != null)
                data.addAll(parser.variables);
        }

        return data;
    }

    /**
     * Rows are gathered the same way as groups and variables: in parser order, skipping parsers
     * whose rows list is null.
     */
    final ArrayList<Entity> getRowItems() {
        ArrayList<Entity> data = new ArrayList<>();

        for (Parser2 parser : viewModel.parsers) {
            if (parser.rows != null)
                data.addAll(parser.rows);
        }

        return data;
    }
}
