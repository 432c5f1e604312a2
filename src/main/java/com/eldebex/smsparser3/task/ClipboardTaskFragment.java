/*
 * Edits a task that copies a built expression to the clipboard. The task arrives through the
 * arguments. onCreateView fills the caption, then uses runWhenReady to build group, variable, row
 * and "other" pick menus from parsers supplied through parserSource, and binds the saved operands
 * using a ValueAdapter. Picks come back through onAction as operands. Validation requires a
 * non-empty expression whose if-blocks pass FormulaEvaluator. buildTask writes the caption and
 * operands into task.extension.expression on the same task object.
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
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.ValueAdapter;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;

public final class ClipboardTaskFragment extends BaseTaskFragment {
    private EditText captionField;
    private ExpressionView expressionView;

    /**
     * Set by the host. When it is null, every pick menu is built empty and getEntities returns an
     * empty list. It is cleared in onDetach.
     */
    public ParserSource parserSource;

    /**
     * Read from the arguments in onCreate and changed in place by buildTask.
     */
    private Task2 task;

    /**
     * Assigned only inside the runWhenReady block in onCreateView.
     */
    private ExpressionViewBuilder expressionAdapter;

    public static ClipboardTaskFragment newInstance(Task2 task) {
        ClipboardTaskFragment fragment = new ClipboardTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", task);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Group, variable and row picks carry the entity uuid as data and are appended as GROUP,
     * VARIABLE or ROW operands.
     */
    @Override
    public void onAction(EditorAction action, String data) {
        switch (action) {
            case SELECT_GROUP:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.GROUP, data));
                break;
            case SELECT_VARIABLE:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.VARIABLE, data));
                break;
            case SELECT_ROW:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.ROW, data));
                break;
            case ADD_TEXT:
                // A text entry is not appended directly. An empty TEXT operand goes to the adapter
                // instead, with false as the second argument. This depends on the runWhenReady
                // block having already set expressionAdapter.
                expressionAdapter.applyEntity(new ExpressionOperand(ScriptToken.TEXT), false);
                break;
            default:
                super.onAction(action, data);
        }
    }

    @Override
    public boolean validateRequiredFields() {
        boolean valid = super.validateRequiredFields();
        if (valid) {
            // Two checks run in order: emptiness first, then the if-block check on the same list.
            // Each failure shows its own toast and returns at once, so at most one error appears.
            ArrayList<ExpressionOperand> operands = expressionView.getExpressionOperands();
            if (operands.size() == 0) {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
                return false;
            }
            if (!new FormulaEvaluator().isIfBlockValid(operands)) {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_row);
                return false;
            }
        }
        return valid;
    }

    @Override
    public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_task_copy_clipboard);
    }

    @Override
    protected Task2 buildTask() {
        // Only the caption and the expression are taken from the screen. Other task fields stay as
        // they were read.
        task.caption = captionField.getText().toString();

        // Both levels, extension and then its expression, are created if missing, because
        // populateExpression receives the existing Expression and its result is unused.
        if (task.extension == null) {
            task.extension = new Extension();
        }
        if (task.extension.expression == null) {
            task.extension.expression = new Expression();
        }
        expressionView.populateExpression(task.extension.expression);
        return task;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one used in newInstance.
        task = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_preview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = createContentView(inflater, container, R.layout.fragment_task_copy_clipboard, new BottomToolbar.State(false, false, true, null), 0, 0);
        captionField = view.findViewById(R.id.editTextCaption);
        expressionView = view.findViewById(R.id.viewExpression);

        // The caption is filled at once. The menus and expression wait for the view model through
        // runWhenReady.
        captionField.setText(task.caption);

        runWhenReady(() -> {
            ArrayList<Category> group = new ArrayList<>();
            ArrayList<Category> variable = new ArrayList<>();
            ArrayList<Category> row = new ArrayList<>();
            if (parserSource != null) {
                // Each PARSER item is cast to Parser2, and each of its three lists adds a category
                // only when it is non-empty. For example, a parser with one row and no groups or
                // variables adds one category with a single SELECT_ROW leaf, and nothing to the
                // other two menus.
                for (Entity item : parserSource.getParserItems(EntityType.PARSER)) {
                    Parser2 parser = (Parser2) item;
                    if (parser.groups != null && parser.groups.size() > 0) {
                        group.add(new Category(parser.caption, new ArrayList<Leaf>() {{
                            for (Group2 group2 : parser.groups) {
                                add(new Leaf(EditorAction.SELECT_GROUP, group2.caption, group2.getUuid()));
                            }
                        }}));
                    }
                    if (parser.variables != null && parser.variables.size() > 0) {
                        variable.add(new Category(parser.caption, new ArrayList<Leaf>() {{
                            for (Variable2 variable2 : parser.variables) {
                                add(new Leaf(EditorAction.SELECT_VARIABLE, variable2.caption, variable2.getUuid()));
                            }
                        }}));
                    }
                    if (parser.rows != null && parser.rows.size() > 0) {
                        row.add(new Category(parser.caption, new ArrayList<Leaf>() {{
                            for (Row2 row2 : parser.rows) {
                                add(new Leaf(EditorAction.SELECT_ROW, row2.caption, row2.getUuid()));
                            }
                        }}));
                    }
                }
            }
            ArrayList<Menu2> items = new ArrayList<>();
            items.add(new Menu2(R.string.menu_select_group, group));
            items.add(new Menu2(R.string.menu_select_variable, variable));
            items.add(new Menu2(R.string.menu_select_row, row));
            // The fourth menu holds one category with a single ADD_TEXT leaf. It is the only leaf
            // not built from parser data.
            items.add(new Menu2(R.string.menu_other, new ArrayList<Category>() {{
                add(new Category(new ArrayList<Leaf>() {{
                    add(new Leaf(EditorAction.ADD_TEXT, R.string.menu_add_text));
                }}));
            }}));
            contentToolbar.setItems(items);

            // Operands are read from task.extension.expression, not from a top-level expression
            // field. A missing link anywhere in that chain gives an empty editor.
            ArrayList<ExpressionOperand> addresses = new ArrayList<>();
            if (this.task.extension != null && this.task.extension.expression != null && task.extension.expression.operands != null) {
                addresses.addAll(this.task.extension.expression.operands);
            }
            // The value adapter reaches parser entities only through expressionListener.
            expressionAdapter = new ValueAdapter(this);
            expressionAdapter.setSource(expressionListener);

            expressionView.bindData(expressionAdapter, addresses);
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference, so later menu builds and lookups fall back to empty lists.
        this.parserSource = null;
    }

    public interface ParserSource {
        ArrayList<Entity> getParserItems(EntityType type);
    }

    /**
     * Forwards entity lookups to parserSource and returns an empty list when it is absent.
     * Selection callbacks are ignored.
     */
    ExpressionViewBuilder.EntitySource expressionListener = new ExpressionViewBuilder.EntitySource() {
        @Override
        public void onEntitySelected(ExpressionOperand operand) {
        }

        @Override
        public ArrayList<Entity> getEntities(EntityType type) {
            if (parserSource != null) {
                return parserSource.getParserItems(type);
            } else {
                return new ArrayList<>();
            }
        }

    };

}
