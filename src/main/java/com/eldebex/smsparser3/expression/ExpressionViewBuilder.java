/*
 * Turns the operands of an expression into on-screen text and type labels, and opens the right
 * editor when an operand is added or changed. Subclasses inflate and decorate each operand's view,
 * and createEntityView tags it and wires its click handler. applyEntity sends each operand type to
 * a text, number or replace dialog, an entity picker, or the EntitySource callback; results are
 * written back through the ExpressionView. describeEntity and getTypeLabel build display strings,
 * resolving referenced groups, variables, rows, statistics and parsers by uuid through the same
 * EntitySource. setSource and setExpressionView must be called before dialogs return results or
 * captions are resolved.
 */
package com.eldebex.smsparser3.expression;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.sort.OrderNumberComparator;
import com.eldebex.smsparser3.dialogs.BaseDialogFragment;
import com.eldebex.smsparser3.dialogs.EntityPickerDialog;
import com.eldebex.smsparser3.dialogs.NumberInputDialog;
import com.eldebex.smsparser3.dialogs.ReplaceDialog;
import com.eldebex.smsparser3.dialogs.TextDialog;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.DateDiffType;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.util.DateUtils;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.views.DateSourceView;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base for builders that render and edit the operands of one ExpressionView; the abstract hooks
 * decide how each operand looks, while this class owns captions, lookups and editing dialogs.
 */
public abstract class ExpressionViewBuilder {
    /**
     * Read once from the fragment in the constructor, so the builder should be created while the
     * fragment is attached; it is used for resources and for showing dialogs.
     */
    protected FragmentActivity activity;
    protected BaseFragment fragment;
    /**
     * Supplies the entities that operands refer to; may stay null, in which case every lookup
     * finds nothing and pickers open with empty lists.
     */
    protected EntitySource source;
    /**
     * Target of all dialog results; upsertEntry and notifyChanged are called on it, so it must be
     * set before any dialog can return.
     */
    protected ExpressionView expressionView;

    public ExpressionViewBuilder(BaseFragment fragment) {
        this.fragment = fragment;
        activity = this.fragment.getActivity();
    }
    /**
     * Subclass hook that builds the raw view for one operand inside the given expression view.
     */
    protected abstract View inflateEntityView(ExpressionOperand entity, ExpressionView view);
    /**
     * Subclass hook that styles a view and returns the view that should receive clicks, which may
     * differ from the one passed in.
     */
    public abstract View decorateView(View view);
    /**
     * The steps run in a fixed order: inflate, tag the view with its operand under R.id.tagEntity,
     * then decorate and attach an ItemEditListener to whatever decorateView returns. The inflated
     * view is returned even when decorateView hands back a different one, so the click target and
     * the returned view can differ.
     */
    public final View createEntityView(ExpressionOperand entity, ExpressionView view) {
        View result = inflateEntityView(entity, view);
        result.setTag(R.id.tagEntity, entity);
        decorateView(result).setOnClickListener(new ItemEditListener(this, entity));
        return result;
    }
    /**
     * Builds a single line from a nested expression by describing each operand and joining the
     * parts with one space, for example operands "2", "+", "3" give "2 + 3". Null or empty operand
     * lists give an empty string.
     */
    private String joinEntityTexts(Expression expression) {
        StringBuilder result = new StringBuilder();
        if (expression.operands != null) {
            // Sorting a copy leaves the order of the expression's own operand list unchanged.
            ArrayList<ExpressionOperand> entities = new ArrayList<>();
            entities.addAll(expression.operands);
            Collections.sort(entities, new OrderNumberComparator());
            for (ExpressionOperand item : entities) {
                // Adds a separator only between items, so there is no leading or trailing space.
                if (result.length() > 0) {
                    result.append(" ");
                }
                // Calls describeEntity, which may call back here for FORMULA, IF and ELSE_IF
                // operands, so nested expressions are flattened into one string.
                result.append(describeEntity(item));
            }
        }
        return result.toString();
    }
    public final ExpressionView getExpressionView() {
        return expressionView;
    }
    /**
     * Empty hook that subclasses may override; nothing in this class calls it.
     */
    public void onEntityClicked(ExpressionOperand entity) {
    }
    /**
     * Opens the editor that fits the operand's type; edit is true when an existing operand is
     * being changed, and it decides whether dialogs are prefilled. Types not listed in the switch,
     * such as the operators, do nothing.
     */
    public void applyEntity(ExpressionOperand entity, boolean edit) {
        ArrayList<Entity> items = new ArrayList<>();
        // Only the text, number and replace cases assign a dialog here; picker cases show their
        // own dialog, and the last group of cases hands off to the source, so dialog stays null
        // for them.
        BaseDialogFragment dialog = null;
        switch (entity.getType()) {
            // TEXT and SMS_PARAMETER share one free-text dialog, prefilled with the current value
            // when editing and empty when adding.
            case TEXT:
            case SMS_PARAMETER:
                dialog = TextDialog
                        .newInstance(edit ? entity.value : "")
                        .setListener(new BaseDialogFragment.ResultListener() {
                            @Override
                            public void onResult(String result) {
                                // The dialog result is written into the same operand object that
                                // was passed in, then upserted so the view adds it or replaces the
                                // existing entry.
                                entity.value = result;
                                // Passes true to upsertEntry here and in every other result
                                // callback in this class.
                                getExpressionView().upsertEntry(entity, true);
                            }
                            // Only the String callback matters for a text dialog; the other
                            // overloads of the shared listener interface are left empty.
                            @Override public void onResult(int option) { }
                            @Override public void onResult(Entity item) { }
                            @Override public void onResult(ArrayList<ExpressionOperand> selected) { }
                        });
                break;
            case REPLACE:
                // ReplaceDialog gets the whole operand and returns an edited Entity, which is cast
                // back to ExpressionOperand before being upserted; the edit flag is not passed
                // here.
                dialog = ReplaceDialog
                        .newInstance(entity)
                        .setListener(new BaseDialogFragment.ResultListener() {
                            @Override
                            public void onResult(Entity item) {
                                getExpressionView().upsertEntry((ExpressionOperand) item, true);
                            }
                            @Override public void onResult(int option) { }
                            @Override public void onResult(String result) { }
                            @Override public void onResult(ArrayList<ExpressionOperand> selected) { }
                        });
                break;
            // Same flow as the text case, but uses the numeric input dialog; the value stays a
            // String in the operand.
            case NUMBER:
                dialog = NumberInputDialog
                        .newInstance(edit ? entity.value : "")
                        .setListener(new BaseDialogFragment.ResultListener() {
                            @Override
                            public void onResult(String result) {
                                entity.value = result;
                                getExpressionView().upsertEntry(entity, true);
                            }
                            @Override public void onResult(int result) { }
                            @Override public void onResult(Entity item) { }
                            @Override public void onResult(ArrayList<ExpressionOperand> selected) { }
                        });
                break;
            // The picker cases differ only in which EntityType list they fetch from the source:
            // parsers for these two, then groups, variables, tasks, rows and statistics below.
            case PARSER_PARSED:
            case ALL_GROUPS_PARSED:
                // With no source the list stays empty, but the picker is still shown.
                if (source != null) {
                    items.addAll(source.getEntities(EntityType.PARSER));
                }
                showEntityPicker(entity, items, edit);
                break;
            // Every group-based operand type, including phone and date-time ones, picks from the
            // same group list.
            case GROUP:
            case GROUP_PARSED:
            case GROUP_VALUE_CHANGED:
            case PHONE_FROM_GROUP:
            case DATE_TIME_GROUP:
                if (source != null) {
                    items.addAll(source.getEntities(EntityType.GROUP));
                }
                showEntityPicker(entity, items, edit);
                break;
            case VARIABLE_VALUE_CHANGED:
            case VARIABLE:
                if (source != null) {
                    items.addAll(source.getEntities(EntityType.VARIABLE));
                }
                showEntityPicker(entity, items, edit);
                break;
            case TASK:
                if (source != null) {
                    items.addAll(source.getEntities(EntityType.TASK));
                }
                showEntityPicker(entity, items, edit);
                break;
            case ROW:
                if (source != null) {
                    items.addAll(source.getEntities(EntityType.ROW));
                }
                showEntityPicker(entity, items, edit);
                break;
            case STATISTIC:
                if (source != null) {
                    items.addAll(source.getEntities(EntityType.STATISTIC));
                }
                showEntityPicker(entity, items, edit);
                break;
            // These types have richer editors that this class does not build; selection is handed
            // to the source, and nothing happens when no source is set.
            case TEMPLATE:
            case PHONE_FROM_SMS:
            case PHONE_FROM_CALLS:
            case PHONE_FROM_CONTACTS:
            case FORMULA:
            case IF:
            case ELSE_IF:
            case SCHEDULE_ONCE:
            case SCHEDULE_DAILY:
            case SCHEDULE_WEEKLY:
            case SCHEDULE_MONTHLY:
            case SCHEDULE_YEARLY:
            case SCHEDULE_REPEATED:
            case DATE_TIME_DIFF:
            case DATE_TIME_ADD:
            case DATE_TIME_GET_NUMBER:
                if (source != null) {
                    source.onEntitySelected(entity);
                }
                break;
        }
        // Shown once here so each dialog case only needs to build and configure its dialog.
        if (dialog != null) {
            dialog.showDialog(activity);
        }
    }
    /**
     * Shows a picker over the given entities; the operand and edit flag go to the dialog, which
     * returns a list of operands to add or update.
     */
    private void showEntityPicker(ExpressionOperand entity, ArrayList<Entity> objects, boolean edit) {
        EntityPickerDialog
                .newInstance(entity, objects, edit)
                .setListener(new BaseDialogFragment.ResultListener() {
                    @Override
                    public void onResult(ArrayList<ExpressionOperand> entities) {
                        ExpressionView view = getExpressionView();
                        // Each selected operand is upserted in turn; an empty selection upserts
                        // nothing but still triggers the change notification.
                        for (ExpressionOperand item : entities) {
                            view.upsertEntry(item, true);
                        }
                        // Fired once after all upserts rather than per item.
                        view.notifyChanged();
                    }
                    @Override public void onResult(Entity object) { }
                    @Override public void onResult(String result) { }
                    @Override public void onResult(int result) { }
                })
                .showDialog(activity);
    }
    public final void setSource(EntitySource source) {
        this.source = source;
    }
    public final void setExpressionView(ExpressionView view) {
        this.expressionView = view;
    }

    /**
     * Gives callers outside the subclass a way to style a view through decorateView.
     */
    public View prepareView(View view) {
        return decorateView(view);
    }

    // Text shown for an operand inside the expression.
    public String describeEntity(ExpressionOperand item) {
        String result = "";
        Group2 group = null;
        Variable2 variable = null;
        Statistic2 statistic = null;
        switch (item.getType()) {
            // The caption is wrapped with the short phone label whether or not the group was
            // found, so a missing group gives the label followed by empty brackets; with label
            // "Ph" and group "Home" the result is "Ph (Home)".
            case PHONE_FROM_GROUP:
                group = findGroup(item.entityId);
                if (group != null) {
                    result = group.caption;
                }
                result = String.format("%s (%s)", activity.getResources().getString(R.string.phone_short), result);
                break;

            // These types refer to a group by entityId and show only its caption.
            case GROUP:
            case GROUP_PARSED:
            case GROUP_VALUE_CHANGED:
            case DATE_TIME_GROUP:
                group = findGroup(item.entityId);
                if (group != null) {
                    result = group.caption;
                }
                break;

            case VARIABLE:
            case VARIABLE_VALUE_CHANGED:
                variable = findVariable(item.entityId);
                if (variable != null) {
                    result = variable.caption;
                }
                break;

            case ROW:
                Row2 row = findRow(item.entityId);
                if (row != null) {
                    result = row.caption;
                }
                break;

            case STATISTIC:
                statistic = findStatistic(item.entityId);
                if (statistic != null) {
                    result = statistic.caption;
                }
                break;

            // Phone operands outside groups show their stored value as-is.
            case PHONE_FROM_SMS:
            case PHONE_FROM_CALLS:
            case PHONE_FROM_CONTACTS:
                result = item.value;
                break;

            // Arithmetic operators, brackets and comparisons map to fixed symbols that are not
            // localised.
            case PLUS:
                result = "+";
                break;

            case MINUS:
                result = "-";
                break;

            case MULTIPLY:
                result = "*";
                break;

            case DIVIDE:
                result = "/";
                break;

            case BRACKET_LEFT:
                result = "(";
                break;

            case BRACKET_RIGHT:
                result = ")";
                break;

            case IF_EQUAL:
                result = "=";
                break;

            case IF_NOT_EQUAL:
                result = "!=";
                break;

            case IF_GREATER:
                result = ">";
                break;

            case IF_LESS:
                result = "<";
                break;

            case IF_GREATER_OR_EQUAL:
                result = ">=";
                break;

            case IF_LESS_OR_EQUAL:
                result = "<=";
                break;

            // Text comparisons and logical joins use localised resource strings instead of
            // symbols.
            case IF_COINCIDES:
                result = activity.getResources().getString(R.string.expression_if_coincides);
                break;

            case IF_NOT_COINCIDES:
                result = activity.getResources().getString(R.string.expression_if_not_coincides);
                break;

            case IF_CONTAINS:
                result = activity.getResources().getString(R.string.expression_if_contains);
                break;

            case IF_NOT_CONTAINS:
                result = activity.getResources().getString(R.string.expression_if_not_contains);
                break;

            case IF_STARTS_WITH:
                result = activity.getResources().getString(R.string.expression_if_starts_with);
                break;

            case IF_ENDS_WITH:
                result = activity.getResources().getString(R.string.expression_if_ends_with);
                break;

            case IF_OR:
                result = activity.getResources().getString(R.string.expression_if_or);
                break;

            case IF_AND:
                result = activity.getResources().getString(R.string.expression_if_and);
                break;

            case TEMPLATE:
                result = item.value;
                break;

            // A formula shows its nested expression, joined and sorted as in joinEntityTexts, with
            // no prefix.
            case FORMULA:
                result = joinEntityTexts(item.extension.expression);
                break;

            // IF and ELSE_IF prefix the nested condition with their localised keyword, for example
            // keyword "if" and condition "a > 1" give "if a > 1".
            case IF:
                result = String.format(
                        "%s %s",
                        activity.getResources().getString(R.string.expression_if),
                        joinEntityTexts(item.extension.expression));
                break;

            case ELSE_IF:
                result = String.format(
                        "%s %s",
                        activity.getResources().getString(R.string.expression_else_if),
                        joinEntityTexts(item.extension.expression));
                break;

            case ELSE:
                result = activity.getResources().getString(R.string.expression_else);
                break;

            case IF_END:
                result = activity.getResources().getString(R.string.expression_if_end);
                break;

            // Both parser types resolve entityId against the source's parser list; the first
            // parser with a matching uuid wins.
            case ALL_GROUPS_PARSED:
            case PARSER_PARSED:
                Parser2 parser = null;
                {
                    String id = item.entityId;
                    ArrayList<Parser2> parsers = new ArrayList<>();
                    if (source != null) {
                        for (Entity entity : source.getEntities(EntityType.PARSER)) {
                            // Assumes the source returns only Parser2 objects for
                            // EntityType.PARSER; any other type would fail this cast.
                            parsers.add((Parser2) entity);
                        }
                    }
                    for (Parser2 i : parsers) {
                        if (i.getUuid().equals(id)) {
                            parser = i;
                            break;
                        }
                    }
                }
                if (parser != null) {
                    result = parser.caption;
                }
                break;

            case SMS_PARAMETER:
                result = item.value;
                break;

            case NEW_LINE:
                result = activity.getResources().getString(R.string.expression_new_line);
                break;

            // Unlike the other cases, VIBRATE and PAUSE fetch the activity again from the fragment
            // instead of using the stored field.
            case VIBRATE:
                result = fragment.getActivity().getResources().getString(R.string.expression_vibrate);
                break;

            case PAUSE:
                result = fragment.getActivity().getResources().getString(R.string.expression_pause);
                break;

            case TEXT:
                result = item.value;
                break;

            case NUMBER:
                result = item.value;
                break;

            case DATE_TIME_NOW:
                result = activity.getResources().getString(R.string.expression_date_time_now);
                break;

            case DATE_TODAY:
                result = activity.getResources().getString(R.string.expression_date_today);
                break;

            // Resolves two date sources, indexes 0 and 1, renders each one by its mode, and joins
            // them as "first - second".
            case DATE_TIME_DIFF:
                {
                    DateSourceView.DateSelection selection1 = FormulaEvaluator.resolveDateSource(item, 0);
                    DateSourceView.DateSelection selection2 = FormulaEvaluator.resolveDateSource(item, 1);
                    String caption1 = "";
                    // A mode not matched here leaves the caption empty.
                    switch (selection1.mode) {
                        case DATE_NOW: caption1 = activity.getResources().getString(R.string.expression_date_source_now); break;
                        // Group and variable modes look up the referenced entity by the
                        // selection's value and put its caption in brackets after a localised mode
                        // label.
                        case DATE_GROUP:
                            group = findGroup(selection1.value);
                            caption1 = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_group_date),
                                    group.caption);
                            break;
                        case GROUP_VALUE:
                            group = findGroup(selection1.value);
                            caption1 = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_group_value),
                                    group.caption);
                            break;
                        case VARIABLE_VALUE:
                            variable = findVariable(selection1.value);
                            caption1 = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_variable_value),
                                    variable.caption);
                            break;
                        // Custom dates are formatted as a full date-time through DateUtils.
                        case CUSTOM:
                            caption1 = DateUtils.getInstance().formatFullDateTime(selection1.date.getTime());
                            break;
                    }
                    String caption2 = "";
                    switch (selection2.mode) {
                        case DATE_NOW: caption2 = activity.getResources().getString(R.string.expression_date_source_now); break;
                        case DATE_GROUP:
                            group = findGroup(selection2.value);
                            caption2 = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_group_date),
                                    group.caption);
                            break;
                        case GROUP_VALUE:
                            group = findGroup(selection2.value);
                            caption2 = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_group_value),
                                    group.caption);
                            break;
                        case VARIABLE_VALUE:
                            variable = findVariable(selection2.value);
                            caption2 = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_variable_value),
                                    variable.caption);
                            break;
                        case CUSTOM:
                            caption2 = DateUtils.getInstance().formatFullDateTime(selection2.date.getTime());
                            break;
                    }
                    // With a first source of "now" and a second of a group date "Paid", the result
                    // is the now label, " - ", then the group-date label followed by "(Paid)".
                    result = String.format("%s - %s", caption1, caption2);
                }
                break;

            // Renders the single date source like the diff case, then adds the amount being added.
            case DATE_TIME_ADD:
                {
                    DateSourceView.DateSelection selection = FormulaEvaluator.resolveDateSource(item, 0);
                    String caption = "";
                    switch (selection.mode) {
                        case DATE_NOW: caption = activity.getResources().getString(R.string.expression_date_source_now); break;
                        case DATE_GROUP:
                            group = findGroup(selection.value);
                            caption = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_group_date),
                                    group.caption);
                            break;
                        case GROUP_VALUE:
                            group = findGroup(selection.value);
                            caption = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_group_value),
                                    group.caption);
                            break;
                        case VARIABLE_VALUE:
                            variable = findVariable(selection.value);
                            caption = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_variable_value),
                                    variable.caption);
                            break;
                        case CUSTOM:
                            caption = DateUtils.getInstance().formatFullDateTime(selection.date.getTime());
                            break;
                    }
                    Parameter p = item.extension.getParameter(ParameterKey.VALUE);
                    // A missing VALUE parameter counts as 0; a value that is not an integer makes
                    // parseInt throw NumberFormatException.
                    int value = p != null ? Integer.parseInt(p.value) : 0;
                    // The amount is always bracketed so negative values read clearly, for example
                    // caption "Now" and value -3 give "Now + (-3)".
                    result = String.format("%s + (%s)", caption, value);
                }
                break;

            // Shows only the date source caption; the part of the date being extracted is shown by
            // getTypeLabel.
            case DATE_TIME_GET_NUMBER:
                {
                    DateSourceView.DateSelection selection = FormulaEvaluator.resolveDateSource(item, 0);
                    String caption = "";
                    switch (selection.mode) {
                        case DATE_NOW: caption = activity.getResources().getString(R.string.expression_date_source_now); break;
                        case DATE_GROUP:
                            group = findGroup(selection.value);
                            caption = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_group_date),
                                    group.caption);
                            break;
                        case GROUP_VALUE:
                            group = findGroup(selection.value);
                            caption = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_group_value),
                                    group.caption);
                            break;
                        case VARIABLE_VALUE:
                            variable = findVariable(selection.value);
                            caption = String.format(
                                    "%s (%s)",
                                    activity.getResources().getString(R.string.expression_date_source_variable_value),
                                    variable.caption);
                            break;
                        case CUSTOM:
                            caption = DateUtils.getInstance().formatFullDateTime(selection.date.getTime());
                            break;
                    }
                    result = caption;
                }
                break;
        }
        return result;
    }
    /**
     * Scans the source's groups in order and returns the first one whose uuid equals id, or null
     * when the source is null or nothing matches, including when id is null.
     */
    protected final Group2 findGroup(String id) {
        ArrayList<Group2> entity = new ArrayList<>();
        if (source != null) {
            // Copying into a typed list assumes every GROUP entity is a Group2; a wrong type fails
            // with ClassCastException.
            for (Entity o : source.getEntities(EntityType.GROUP)) {
                entity.add((Group2) o);
            }
        }
        for (Group2 e : entity) {
            if (e.getUuid().equals(id)) {
                return e;
            }
        }
        return null;
    }
    /**
     * Same linear uuid lookup as findGroup, over the VARIABLE entities.
     */
    protected final Variable2 findVariable(String id) {
        ArrayList<Variable2> variables = new ArrayList<>();
        if (source != null) {
            for (Entity o : source.getEntities(EntityType.VARIABLE)) {
                variables.add((Variable2) o);
            }
        }
        for (Variable2 v : variables) {
            if (v.getUuid().equals(id)) {
                return v;
            }
        }
        return null;
    }
    /**
     * Same linear uuid lookup as findGroup, over the TASK entities.
     */
    protected final Task2 findTask(String id) {
        ArrayList<Task2> items = new ArrayList<>();
        if (source != null) {
            for (Entity o : source.getEntities(EntityType.TASK)) {
                items.add((Task2) o);
            }
        }
        for (Task2 e : items) {
            if (e.getUuid().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Same linear uuid lookup as findGroup, over the ROW entities.
     */
    protected final Row2 findRow(String id) {
        ArrayList<Row2> items = new ArrayList<>();
        if (source != null) {
            for (Entity o : source.getEntities(EntityType.ROW)) {
                items.add((Row2) o);
            }
        }
        for (Row2 e : items) {
            if (e.getUuid().equals(id)) {
                return e;
            }
        }
        return null;
    }
    /**
     * Same linear uuid lookup as findGroup, over the STATISTIC entities; unlike the others it is
     * private.
     */
    private Statistic2 findStatistic(String id) {
        ArrayList<Statistic2> items = new ArrayList<>();
        if (source != null) {
            for (Entity o : source.getEntities(EntityType.STATISTIC)) {
                items.add((Statistic2) o);
            }
        }
        for (Statistic2 e : items) {
            if (e.getUuid().equals(id)) {
                return e;
            }
        }
        return null;
    }

    // Label naming the operand's type.
    protected String getTypeLabel(ExpressionOperand item) {
        String result = "";
        switch (item.getType()) {
            case REPLACE:
                result = activity.getResources().getString(R.string.expression_replace);
                break;
            // Starts from the diff label and, when a DATE_DIFF_TYPE parameter exists, appends the
            // unit after a space; without the parameter only the base label is returned.
            case DATE_TIME_DIFF:
                {
                    result = activity.getResources().getString(R.string.expression_date_diff_in);
                    Parameter param = item.extension.getParameter(ParameterKey.DATE_DIFF_TYPE);
                    if (param != null) {
                        // The stored value is the ordinal of a DateDiffType, for example "3"
                        // selects the fourth constant; non-numeric text throws
                        // NumberFormatException and an ordinal outside the enum throws
                        // ArrayIndexOutOfBoundsException.
                        DateDiffType type = DateDiffType.values()[Integer.parseInt(param.value)];
                        switch (type) {
                            case SECOND:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_seconds));
                                break;
                            case MINUTE:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_minutes));
                                break;
                            case HOUR:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_hours));
                                break;
                            case DAY:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_days));
                                break;
                            case WEEK:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_weeks));
                                break;
                            case MONTH:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_months));
                                break;
                            case YEAR:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_years));
                                break;
                        }
                    }
                }
                break;
            // Same unit handling as the diff case, but starting from the add label; both use the
            // same DATE_DIFF_TYPE parameter and unit strings.
            case DATE_TIME_ADD:
                {
                    result = activity.getResources().getString(R.string.expression_date_add_in);
                    Parameter param = item.extension.getParameter(ParameterKey.DATE_DIFF_TYPE);
                    if (param != null) {
                        DateDiffType type = DateDiffType.values()[Integer.parseInt(param.value)];
                        switch (type) {
                            case SECOND:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_seconds));
                                break;
                            case MINUTE:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_minutes));
                                break;
                            case HOUR:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_hours));
                                break;
                            case DAY:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_days));
                                break;
                            case WEEK:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_weeks));
                                break;
                            case MONTH:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_months));
                                break;
                            case YEAR:
                                result = String.format(
                                        "%s %s",
                                        result, activity.getResources().getString(R.string.expression_date_diff_years));
                                break;
                        }
                    }
                }
                break;
            // There is no base label here: the whole label comes from the unit, so a missing
            // DATE_DIFF_TYPE parameter leaves the result empty.
            case DATE_TIME_GET_NUMBER:
                {
                    Parameter param = item.extension.getParameter(ParameterKey.DATE_DIFF_TYPE);
                    if (param != null) {
                        DateDiffType type = DateDiffType.values()[Integer.parseInt(param.value)];
                        switch (type) {
                            case SECOND: result = activity.getResources().getString(R.string.expression_date_get_second); break;
                            case MINUTE: result = activity.getResources().getString(R.string.expression_date_get_minute); break;
                            case HOUR: result = activity.getResources().getString(R.string.expression_date_get_hour); break;
                            case DAY: result = activity.getResources().getString(R.string.expression_date_get_day); break;
                            case WEEK: result = activity.getResources().getString(R.string.expression_date_get_week); break;
                            case MONTH: result = activity.getResources().getString(R.string.expression_date_get_month); break;
                            case YEAR: result = activity.getResources().getString(R.string.expression_date_get_year); break;
                        }
                    }
                }
                break;
            case DATE_TIME_GROUP:
                result = activity.getResources().getString(R.string.expression_group_date_time);
                break;

            case TEMPLATE:
                result = activity.getResources().getString(R.string.expression_template);
                break;

            case GROUP:
                result = activity.getResources().getString(R.string.expression_group);
                break;

            case VARIABLE:
                result = activity.getResources().getString(R.string.expression_variable);
                break;

            case FORMULA:
                result = activity.getResources().getString(R.string.expression_formula);
                break;

            case NUMBER:
                result = activity.getResources().getString(R.string.expression_number);
                break;

            case TEXT:
                result = activity.getResources().getString(R.string.expression_text);
                break;

            case IMAGE:
                result = activity.getResources().getString(R.string.expression_image);
                break;

            case PHONE_FROM_SMS:
            case PHONE_FROM_CALLS:
            case PHONE_FROM_CONTACTS:
                result = activity.getResources().getString(R.string.expression_phone);
                break;

            case TASK:
                result = activity.getResources().getString(R.string.expression_task);
                break;

            case SMS_PARAMETER:
                result = activity.getResources().getString(R.string.expression_parameter);
                break;

            case PHONE_FROM_GROUP:
                result = activity.getResources().getString(R.string.expression_group_phone);
                break;

            case ROW:
                result = activity.getResources().getString(R.string.expression_row);
                break;

            // The "_2" resources are the type labels, kept apart from the captions that
            // describeEntity uses for the same types.
            case DATE_TIME_NOW:
                result = activity.getResources().getString(R.string.expression_date_time_now_2);
                break;
            case DATE_TODAY:
                result = activity.getResources().getString(R.string.expression_date_today_2);
                break;

            case STATISTIC:
                result = activity.getResources().getString(R.string.expression_statistic);
                break;

            case LINE_HORIZONTAL:
                result = activity.getResources().getString(R.string.expression_line_horizontal);
                break;
            case LINE_VERTICAL:
                result = activity.getResources().getString(R.string.expression_line_vertical);
                break;
        }
        return result;
    }

    /**
     * Supplies the entities the builder resolves and picks from, and receives operand types the
     * builder does not edit itself.
     */
    public interface EntitySource {
        /**
         * Called on every lookup and picker open, so results are never cached; callers cast the
         * returned entities to the concrete class for each type.
         */
        ArrayList<Entity> getEntities(EntityType type);
        /**
         * Receives template, phone, formula, condition, schedule and date operands from
         * applyEntity so the implementer can open its own editor.
         */
        void onEntitySelected(ExpressionOperand entity);
    }
}
