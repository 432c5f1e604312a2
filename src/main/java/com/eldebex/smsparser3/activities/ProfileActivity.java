/*
 * Edits a Profile passed in the intent through a chain of fragments that all read and write one
 * ProfileViewModel. initContent seeds the view model once, starts an EntityListLoader for parsers
 * and tasks, and shows the ProfileFragment2 editor. Choosing an operand stores a copy of the
 * profile and a count, then opens a condition or schedule editor. A condition editor can open a
 * date-function editor, whose result goes into the condition's extension before the condition
 * editor reopens. Finished operands are passed to FormulaEvaluator.addOrReplaceItem with the task
 * or schedule expression, and every editor returns through openEditor, which rebuilds the main
 * editor from the view model.
 */
package com.eldebex.smsparser3.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;

import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.date.DateAddFragment;
import com.eldebex.smsparser3.date.DateDiffFragment;
import com.eldebex.smsparser3.date.DateGetNumberFragment;
import com.eldebex.smsparser3.editor.ConditionFragment;
import com.eldebex.smsparser3.editor.ExpressionFragment;
import com.eldebex.smsparser3.fragments.profile.ProfileFragment;
import com.eldebex.smsparser3.fragments.profile.ProfileFragment2;
import com.eldebex.smsparser3.fragments.profile.ScheduleFragment;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.IdGenerator;
import com.eldebex.smsparser3.viewModels.ProfileViewModel;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity {

    /**
     * Holds all editing state: profile, count, condition, parsers, tasks and loader. The view
     * model outlives the activity across configuration changes, so fragments rebuilt afterwards
     * see the same state.
     */
    ProfileViewModel viewModel;

    @Override
    protected void initContent() {
        // Read on every call but used only when the view model has no profile yet; after a
        // recreation the view model's own profile, possibly already edited, is used instead of the
        // intent extra.
        Profile profile = getIntent().getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        // A null profile marks the first start of this view model, or a start after onCancel
        // nulled it, so the setup and the load run once per editing session rather than on each
        // recreation.
        if (viewModel.profile == null) {
            viewModel.profile = profile;
            viewModel.parsers = new ArrayList<>();
            viewModel.tasks = new ArrayList<>();
            // A fresh start clears the shared lists and resets loaded before loading starts, so
            // nothing left in the view model from an earlier run reaches the editor.
            viewModel.release();
            viewModel.parsers.clear();
            viewModel.tasks.clear();
            viewModel.loaded = false;

            // load parsers and tasks
            Bundle data = new Bundle();
            // Parsers and tasks come from one load. The lookups below read parsers and tasks from
            // the view model's lists.
            data.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY",
                    new int[]{EntityType.PARSER.code, EntityType.TASK.code});
            // A loader already stored in the view model is reused rather than rebuilt, and the
            // view model is registered on it again under a new id from IdGenerator.
            if (viewModel.loader == null) {
                viewModel.loader = new EntityListLoader(viewModel.getApplication(), data);
            }
            viewModel.loader.registerListener(IdGenerator.getInstance().nextId(), viewModel);
            viewModel.loader.startLoading();
        }

        // Runs on every initContent call, whether or not this call started a load, so the editor
        // is shown at once from whatever the view model holds.
        openEditor();
    }

    /**
     * Builds a new ProfileFragment2 each time instead of returning to an earlier one. It gets the
     * profile copy and count stored by the last onItemSelected, plus any operands merged into that
     * profile since.
     */
    private void openEditor() {
        ProfileFragment2 fragment = ProfileFragment2.newInstance(viewModel.profile, viewModel.count);
        fragment.listener = entityListener;
        fragment.callback = itemProvider;
        showFragment(fragment);
    }

    /**
     * Callbacks of the main editor for choosing a profile or leaving the activity.
     */
    ProfileFragment.ProfileListener entityListener = new ProfileFragment.ProfileListener() {
        @Override
        public void onSelected(Profile profile) {
            // The progress view is shown first. load is called on the ProfileViewModel class, not
            // on viewModel, and its result goes to a new ProfileRefresher bound to this activity.
            showProgress();
            ProfileViewModel.load(profile, new ProfileRefresher(ProfileActivity.this));
        }

        @Override
        public void onCancel() {
            // Clears the shared state before finish(). The lookup callbacks below dereference
            // parsers and tasks, so they must not run after this.
            viewModel.profile = null;
            viewModel.parsers = null;
            viewModel.tasks = null;
            viewModel.callback = null;

            viewModel.release();

            finish();
        }
    };

    /**
     * Supplies entity lists to the main editor and sends a selected operand to the editor for its
     * type.
     */
    private ProfileFragment2.ExpressionCallback itemProvider = new ProfileFragment2.ExpressionCallback() {
        @Override
        public ArrayList<Entity> loadItems(EntityType type) {
            switch (type) {
                case PARSER:
                    ArrayList<Entity> parsers = new ArrayList<>();
                    parsers.addAll(viewModel.parsers);
                    return parsers;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.groups != null) {
                            groups.addAll(item.groups);
                        }
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> fields = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.variables != null) {
                            fields.addAll(item.variables);
                        }
                    }
                    return fields;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.rows != null) {
                            rows.addAll(item.rows);
                        }
                    }
                    return rows;
                case TASK:
                    ArrayList<Entity> tasks = new ArrayList<>();
                    tasks.addAll(viewModel.tasks);
                    return tasks;
                default:
                    return new ArrayList<>();
            }
        }

        @Override
        public void onItemSelected(Profile profile, ExpressionOperand operand, int count) {
            try {
                // The operand editors work on a copy. If copying throws, the previous profile stays in
                // place.
                viewModel.profile = (Profile) profile.copy(false);
            } catch (CloneNotSupportedException exc) {
            }
            // count later picks where a finished condition goes in onExpressionDone: 1 means
            // taskExpression, any other value means scheduleExpression.
            viewModel.count = count;

            // Operand types other than IF, ELSE_IF and the six SCHEDULE_ types open nothing, so
            // the main editor stays shown.
            switch (operand.getType()) {
                case IF:
                case ELSE_IF:
                    ConditionFragment conditionFragment = ConditionFragment.newInstance(operand, true);
                    conditionFragment.setListener(conditionListener);
                    showFragment(conditionFragment);
                    break;
                case SCHEDULE_ONCE:
                case SCHEDULE_DAILY:
                case SCHEDULE_WEEKLY:
                case SCHEDULE_MONTHLY:
                case SCHEDULE_YEARLY:
                case SCHEDULE_REPEATED:
                    // Schedule operands skip the condition editor, and their result comes back
                    // through scheduleListener.
                    ScheduleFragment fragment = ScheduleFragment.newInstance(operand);
                    fragment.listener = scheduleListener;
                    showFragment(fragment);
                    break;
            }
        }
    };

    /**
     * Callbacks of the condition editor: entity lookup, opening date-function editors and storing
     * the finished condition.
     */
    private ExpressionFragment.ExpressionListener conditionListener = new ExpressionFragment.ExpressionListener() {
        @Override
        public ArrayList<Entity> getEntities(EntityType type) {
            switch (type) {
                case PARSER:
                    ArrayList<Entity> parsers = new ArrayList<>();
                    parsers.addAll(viewModel.parsers);
                    return parsers;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.groups != null) {
                            groups.addAll(item.groups);
                        }
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> fields = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.variables != null) {
                            fields.addAll(item.variables);
                        }
                    }
                    return fields;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.rows != null) {
                            rows.addAll(item.rows);
                        }
                    }
                    return rows;
                case TASK:
                    ArrayList<Entity> tasks = new ArrayList<>();
                    tasks.addAll(viewModel.tasks);
                    return tasks;
                default:
                    return new ArrayList<>();
            }
        }

        @Override
        public void onEntityAdded(ExpressionOperand condition, ExpressionOperand function) {
            BaseFragment fragment;
            try {
                // The copy stored here is the condition that the date editors later extend and
                // return to. If copying throws, whatever condition was stored before stays in
                // place.
                viewModel.condition = (ExpressionOperand) condition.copy(false);
            } catch (CloneNotSupportedException exc) {
            }

            // Each date-function type opens its own editor wired to its own listener. Any other
            // function type returns before showFragment, so the condition editor stays shown.
            switch (function.getType()) {
                case DATE_TIME_DIFF: {
                    DateDiffFragment dateDiffFragment = DateDiffFragment.newInstance(function, true);
                    dateDiffFragment.listener = dateDiffListener;
                    fragment = dateDiffFragment;
                    break;
                }
                case DATE_TIME_ADD: {
                    DateAddFragment dateDiffFragment = DateAddFragment.newInstance(function, true);
                    dateDiffFragment.listener = dateAddListener;
                    fragment = dateDiffFragment;
                    break;
                }
                case DATE_TIME_GET_NUMBER: {
                    DateGetNumberFragment dateNumberFragment = DateGetNumberFragment.newInstance(function, true);
                    dateNumberFragment.listener = dateNumberListener;
                    fragment = dateNumberFragment;
                    break;
                }
                default:
                    return;
            }
            showFragment(fragment);
        }

        @Override
        public void onExpressionDone(ExpressionOperand operand) {
            Expression condition;
            // Example: after onItemSelected with count 1 the operand goes with
            // profile.taskExpression to addOrReplaceItem, and with count 2 it goes with
            // profile.scheduleExpression. Either way it is the profile copy held by the view
            // model.
            if (viewModel.count == 1) {
                condition = viewModel.profile.taskExpression;
            } else {
                condition = viewModel.profile.scheduleExpression;
            }
            FormulaEvaluator.addOrReplaceItem(condition, operand);
            openEditor();
        }

        @Override
        public void onHomePressed() {
            // Rebuilds the main editor from the view model's profile without calling
            // addOrReplaceItem.
            openEditor();
        }
    };

    /**
     * Schedule editor callbacks. onSaved always writes to scheduleExpression, whatever count was
     * stored.
     */
    private ScheduleFragment.Listener scheduleListener = new ScheduleFragment.Listener() {
        @Override
        public void onCancelled() {
            // Leaves the profile as it was and rebuilds the main editor.
            openEditor();
        }

        @Override
        public void onSaved(ExpressionOperand item) {
            FormulaEvaluator.addOrReplaceItem(viewModel.profile.scheduleExpression, item);
            openEditor();
        }
    };

    /**
     * Callbacks of the date-difference editor. Its lookup matches the one above except that TASK
     * has no case and falls through to an empty list.
     */
    private DateDiffFragment.Listener dateDiffListener = new DateDiffFragment.Listener() {
        @Override
        public ArrayList<Entity> getEntities(EntityType type) {
            switch (type) {
                case PARSER:
                    ArrayList<Entity> parsers = new ArrayList<>();
                    parsers.addAll(viewModel.parsers);
                    return parsers;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.groups != null) {
                            groups.addAll(item.groups);
                        }
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> fields = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.variables != null) {
                            fields.addAll(item.variables);
                        }
                    }
                    return fields;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.rows != null) {
                            rows.addAll(item.rows);
                        }
                    }
                    return rows;
                default:
                    return new ArrayList<>();
            }
        }

        @Override
        public void onBack() {
            // Rebuilds the condition editor from viewModel.condition, the copy stored in
            // onEntityAdded, without adding the date function.
            ConditionFragment fragment = ConditionFragment.newInstance(viewModel.condition, true);
            fragment.setListener(conditionListener);
            showFragment(fragment);
        }

        @Override
        public void onSubmit(ExpressionOperand operand) {
            // The function goes into the stored condition's own expression. The Extension and
            // Expression are created on first use so that addOrReplaceItem gets a non-null target.
            ExpressionOperand condition;
            condition = viewModel.condition;
            if (condition.extension == null) {
                condition.extension = new Extension();
            }

            if (condition.extension.expression == null) {
                condition.extension.expression = new Expression();
            }

            FormulaEvaluator.addOrReplaceItem(condition.extension.expression, operand);
            // Only an IF or ELSE_IF condition reopens its editor. For other types the current
            // fragment stays shown.
            switch (condition.getType()) {
                case IF:
                case ELSE_IF:
                    ConditionFragment conditionFragment = ConditionFragment.newInstance(condition, true);
                    conditionFragment.setListener(conditionListener);
                    showFragment(conditionFragment);
                    break;
            }
        }
    };

    /**
     * Date-add editor callbacks, which behave as dateDiffListener does for lookup, back and
     * submit.
     */
    private DateAddFragment.Listener dateAddListener = new DateAddFragment.Listener() {
        @Override
        public ArrayList<Entity> getEntities(EntityType type) {
            switch (type) {
                case PARSER:
                    ArrayList<Entity> parsers = new ArrayList<>();
                    parsers.addAll(viewModel.parsers);
                    return parsers;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.groups != null) {
                            groups.addAll(item.groups);
                        }
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> fields = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.variables != null) {
                            fields.addAll(item.variables);
                        }
                    }
                    return fields;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.rows != null) {
                            rows.addAll(item.rows);
                        }
                    }
                    return rows;
                default:
                    return new ArrayList<>();
            }
        }

        @Override
        public void onBack() {
            // Same return path as dateDiffListener.onBack.
            ConditionFragment fragment = ConditionFragment.newInstance(viewModel.condition, true);
            fragment.setListener(conditionListener);
            showFragment(fragment);
        }

        @Override
        public void onSubmit(ExpressionOperand operand) {
            ExpressionOperand condition;
            condition = viewModel.condition;
            if (condition.extension == null) {
                condition.extension = new Extension();
            }

            if (condition.extension.expression == null) {
                condition.extension.expression = new Expression();
            }

            // As in dateDiffListener.onSubmit, the operand goes into the condition's extension
            // expression, created above if needed.
            FormulaEvaluator.addOrReplaceItem(condition.extension.expression, operand);
            switch (condition.getType()) {
                case IF:
                case ELSE_IF:
                    ConditionFragment conditionFragment = ConditionFragment.newInstance(condition, true);
                    conditionFragment.setListener(conditionListener);
                    showFragment(conditionFragment);
                    break;
            }
        }
    };

    /**
     * Callbacks of the date-number editor, matching dateDiffListener in lookup, back navigation
     * and submit.
     */
    private DateGetNumberFragment.Listener dateNumberListener = new DateGetNumberFragment.Listener() {
        @Override
        public ArrayList<Entity> getEntities(EntityType type) {
            switch (type) {
                case PARSER:
                    ArrayList<Entity> parsers = new ArrayList<>();
                    parsers.addAll(viewModel.parsers);
                    return parsers;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.groups != null) {
                            groups.addAll(item.groups);
                        }
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> fields = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.variables != null) {
                            fields.addAll(item.variables);
                        }
                    }
                    return fields;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    for (Parser2 item : viewModel.parsers) {
                        if (item.rows != null) {
                            rows.addAll(item.rows);
                        }
                    }
                    return rows;
                default:
                    return new ArrayList<>();
            }
        }

        @Override
        public void onBack() {
            // Returns to the condition editor built from the condition stored in onEntityAdded.
            ConditionFragment fragment = ConditionFragment.newInstance(viewModel.condition, true);
            fragment.setListener(conditionListener);
            showFragment(fragment);
        }

        @Override
        public void onSubmit(ExpressionOperand operand) {
            ExpressionOperand condition;
            condition = viewModel.condition;
            if (condition.extension == null) {
                condition.extension = new Extension();
            }

            if (condition.extension.expression == null) {
                condition.extension.expression = new Expression();
            }

            // The operand is stored in the condition's extension expression, which the two checks
            // above ensure exists.
            FormulaEvaluator.addOrReplaceItem(condition.extension.expression, operand);
            switch (condition.getType()) {
                case IF:
                case ELSE_IF:
                    ConditionFragment conditionFragment = ConditionFragment.newInstance(condition, true);
                    conditionFragment.setListener(conditionListener);
                    showFragment(conditionFragment);
                    break;
            }
        }
    };

}
