/*
 * Edits a notification task: its caption, a title parameter and an expression built from operands.
 * newInstance stores the task in the arguments, and onCreate reads it back. onCreateView fills the
 * caption at once. In a deferred block it then builds the toolbar menus from the parsers the
 * listener supplies and binds the stored operands to the expression view. Toolbar actions either
 * append operands or pass the edited task to the listener. buildTask writes the fields and the
 * view's operands back into the same Task2 object that was read in onCreate.
 */
package com.eldebex.smsparser3.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.ValueAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.ExpressionView;
import com.eldebex.smsparser3.views.BottomToolbar;

import java.util.ArrayList;

public final class NotificationFragment extends BaseTaskFragment
{
    /* ====== PRIVATE ITEMS ====== */

    private Task2 task;
    private ExpressionView expressionView;
    private ExpressionViewBuilder expressionHelper;
    private EditText captionField;
    private EditText titleField;
    /**
     * Host callback that supplies entities and receives changed tasks. While it is null, the
     * group, variable and row menus are empty and operand selections are not reported. onDetach
     * clears it.
     */
    public ExpressionSource listener;

    /* ====== PUBLIC ITEMS ====== */

    public static NotificationFragment newInstance(Task2 task)
    {
        NotificationFragment fragment = new NotificationFragment();

        Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", task);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This Task2 is the object that buildTask later mutates and returns.
        task = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_preview, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = createContentView(inflater, container, R.layout.fragment_task_notification,
                new BottomToolbar.State(false, false, true, null), 0, 0);

        captionField = layout.findViewById(R.id.editTextCaption);
        titleField = layout.findViewById(R.id.editTextTitle);
        expressionView = layout.findViewById(R.id.viewExpression);

        // Only the caption is filled here; the title and expression are restored inside the
        // deferred block below.
        captionField.setText(task.caption);

        runWhenReady(() -> {

            ArrayList<Category> catGroup = new ArrayList<>();
            ArrayList<Category> catVariables = new ArrayList<>();
            ArrayList<Category> catRows = new ArrayList<>();

            // Without a listener the three category lists stay empty, but all four menus are still
            // added below.
            if (listener != null) {

                ArrayList<Entity> items = listener.getItems(EntityType.PARSER);

                for (Entity m : items) {
                    // The cast expects every PARSER entity from the host to be a Parser2; any
                    // other type would throw ClassCastException.
                    Parser2 parser = (Parser2) m;

                    // A parser with no groups gets no category here. For example, a parser with 2
                    // groups, 0 variables and 3 rows appears only under the group and row menus.
                    if (parser.groups != null && parser.groups.size() > 0) {
                        // Each Leaf carries the group's uuid, which onAction later receives as
                        // item and stores in the new operand.
                        catGroup.add(new Category(parser.caption, new ArrayList<Leaf>() {{
                            for (Group2 group : parser.groups)
                                add(new Leaf(EditorAction.SELECT_GROUP, group.caption, group.getUuid()));
                        }}));
                    }

                    if (parser.variables != null && parser.variables.size() > 0) {
                        catVariables.add(new Category(parser.caption, new ArrayList<Leaf>() {{
                            for (Variable2 variable : parser.variables)
                                add(new Leaf(EditorAction.SELECT_VARIABLE, variable.caption, variable.getUuid()));
                        }}));
                    }

                    if (parser.rows != null && parser.rows.size() > 0) {
                        catRows.add(new Category(parser.caption, new ArrayList<Leaf>() {{
                            for (Row2 row : parser.rows)
                                add(new Leaf(EditorAction.SELECT_ROW, row.caption, row.getUuid()));
                        }}));
                    }
                }
            }

            // The menu order is groups, variables, rows, then one untitled category holding the
            // add-text and add-formula actions.
            ArrayList<Menu2> menu = new ArrayList<>();
            menu.add(new Menu2(R.string.menu_select_group, catGroup));
            menu.add(new Menu2(R.string.menu_select_variable, catVariables));
            menu.add(new Menu2(R.string.menu_select_row, catRows));
            menu.add(new Menu2(R.string.menu_other, new ArrayList<Category>() {{
                add(new Category(new ArrayList<Leaf>() {{
                    add(new Leaf(EditorAction.ADD_TEXT, R.string.menu_add_text));
                    add(new Leaf(EditorAction.ADD_FORMULA, R.string.menu_formula));
                }}));
            }}));

            contentToolbar.setItems(menu);

            ArrayList<ExpressionOperand> entities = new ArrayList<>();

            if (task.extension != null) {
                // The title is kept as a TITLE parameter of the extension; buildTask writes it
                // back from titleField.
                Parameter titleParameter = task.extension.getParameter(ParameterKey.TITLE);

                if (titleParameter != null) {
                    titleField.setText(titleParameter.value);
                }

                Expression expression = task.extension.expression;

                if (expression != null && expression.operands != null) {
                    // The operands are copied into a new list, so the view is not handed
                    // expression.operands itself.
                    entities.addAll(expression.operands);
                }
            }

            // обработчики
            expressionHelper = new ValueAdapter(this);
            // entitySource forwards entity lookups and selections made through the helper to the
            // listener.
            expressionHelper.setSource(entitySource);
            expressionView.bindData(expressionHelper, entities);
        });

        return layout;
    }

    @Override
    public void onAction(EditorAction action, String item)
    {
        // For the SELECT actions, item is the uuid stored in the Leaf when the menus were built.
        switch (action) {
            case ADD_FORMULA: {
                if (listener != null) {
                    // buildTask() first writes the caption, title and current expression into
                    // task. The host therefore gets the edits made so far along with the new
                    // formula operand.
                    listener.onExpressionChanged(buildTask(), new ExpressionOperand(ScriptToken.FORMULA));
                }
                break;
            }

            case ADD_TEXT: {
                // Text operands go through the helper, while the SELECT cases append directly to
                // the view.
                expressionHelper.applyEntity(new ExpressionOperand(ScriptToken.TEXT), false);
                break;
            }

            case SELECT_GROUP: {
                // Appends a group operand that references the chosen uuid; the variable and row
                // cases below do the same with their own token.
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.GROUP, item));
                break;
            }

            case SELECT_VARIABLE: {
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.VARIABLE, item));
                break;
            }

            case SELECT_ROW: {
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.ROW, item));
                break;
            }

            // Any other action falls through to the base fragment's handling.
            default:
                super.onAction(action, item);
                break;
        }
    }

    @Override
    public boolean validateRequiredFields()
    {
        // The expression checks run only after the base checks pass.
        boolean result = super.validateRequiredFields();

        if (result) {

            ArrayList<ExpressionOperand> entities = expressionView.getExpressionOperands();

            // An empty expression is rejected before FormulaEvaluator is consulted.
            if (entities.size() == 0) {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
                return false;
            }

            FormulaEvaluator evaluator = new FormulaEvaluator();

            // The evaluator's verdict on the operand list becomes the final result, and a failure
            // shows its own error.
            result = evaluator.isIfBlockValid(entities);

            if (!result) {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_row);
            }
        }

        return result;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clearing the listener stops entitySource and ADD_FORMULA from calling the host after
        // detach.
        listener = null;
    }

    @Override
    public String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_task_notification);
    }

    @Override
    protected Task2 buildTask()
    {
        task.caption = captionField.getText().toString();

        // The extension and expression are created lazily, so a new task without them can still be
        // built.
        if (task.extension == null) {
            task.extension = new Extension();
        }

        // This overwrites the TITLE parameter from the field on every build.
        task.extension.addParameter(ParameterKey.TITLE, titleField.getText().toString(), true);

        if (task.extension.expression == null) {
            task.extension.expression = new Expression();
        }

        // The view writes its current operands into the existing Expression object rather than
        // replacing it.
        expressionView.populateExpression(task.extension.expression);

        return task;
    }

    /* ====== PRIVATE ITEMS ====== */

    ExpressionViewBuilder.EntitySource entitySource = new ExpressionViewBuilder.EntitySource()
    {
        @Override
        public ArrayList<Entity> getEntities(EntityType type)
        {
            // Returns an empty list rather than null when no host is attached.
            return listener != null ? listener.getItems(type) : new ArrayList<>();
        }

        @Override
        public void onEntitySelected(ExpressionOperand expressionOperand)
        {
            if (listener != null) {
                // Each selection first rebuilds the task, so the host receives the current edits
                // together with the chosen operand.
                listener.onExpressionChanged(buildTask(), expressionOperand);
            }
        }
    };

    /* ====== INNER ITEMS ====== */

    public interface ExpressionSource
    {
        /**
         * Supplies the entities of one type, such as the parsers used to build the menus.
         */
        ArrayList<Entity> getItems(EntityType type);

        /**
         * Receives the task as built so far and the operand that was just chosen or requested.
         */
        void onExpressionChanged(Task2 task, ExpressionOperand operand);
    }
}
