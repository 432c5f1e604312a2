/*
 * Edits one row: its caption, operation flag, back-step count, splitter and an expression made of
 * operands. The row comes from the arguments in onCreate. onCreateView fills the fields, attaches
 * the back-step listeners and builds bottom-toolbar menus from the host's groups, variables and
 * statistics. Expression setup runs at once if viewModel.loading is true, or else is left to
 * viewModel.loadListener, and onAction ignores every action until that flag is true. getEntity
 * copies the on-screen values back into the same Row2 before it is saved, previewed or given to
 * the host to add an operand.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.RowAdapter;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.viewModels.ParserViewModel;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;

public final class RowEditorFragment extends BaseEditorFragment
{
    private EditText splitterField;
    /**
     * Package-private so the back-step click and menu listeners can anchor the popup and set the
     * chosen value; its text must stay a decimal integer because getEntity parses it.
     */
    TextView backStepText;
    private CheckBox operationCheckBox;
    /**
     * Container that is visible only while the operation checkbox is checked; see updateBackStep.
     */
    private View backStepLayout;
    private EditText captionField;
    private ExpressionView expressionView;
    /**
     * The row being edited; getEntity writes into this object and returns it.
     */
    private Row2 entity;
    /**
     * Created in setupExpression, so it is null until that method has run.
     */
    private ExpressionViewBuilder expressionEditor;
    public RowEditorListener listener;

    /**
     * The expression editor's entity source. Operand lists come from the host, or an empty list
     * when there is no host. A chosen operand goes to the host together with the current row
     * state.
     */
    ExpressionViewBuilder.EntitySource expressionListener = new ExpressionViewBuilder.EntitySource()
    {
        @Override
        public ArrayList<Entity> getEntities(EntityType entityType)
        {
            if (listener != null)
            {
                return listener.loadOperands(entityType);
            }
            return new ArrayList<>();
        }


        @Override
        public void onEntitySelected(ExpressionOperand entity)
        {
            if (listener != null)
            {
                // getEntity runs first, so field edits are stored in the row before the host
                // receives it.
                listener.onAddOperand((Row2) getEntity(), entity);
            }
        }
    };

    public static RowEditorFragment newInstance(Row2 input)
    {
        // The row is stored under the same argument key that onCreate reads back.
        RowEditorFragment fragment = new RowEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", input);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onHomePressed()
    {
        // Leaving via home asks for confirmation first, and only a confirm calls the host's
        // onBack. getEntity is not called on this path, so field edits are not written into the
        // row.
        ConfirmDialog dialog = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));
        dialog.listener = new ConfirmDialog.ConfirmListener()
        {
            @Override
            public void onConfirm()
            {
                if (listener != null)
                {
                    listener.onBack();
                }
            }

            @Override
            public void onCancel()
            {
            }
        };
        dialog.showDialog(getActivity());
    }

    @Override
    public String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_new_row);
    }

    @Override
    protected Entity getEntity()
    {
        entity.caption = captionField.getText().toString();
        entity.isOperation = operationCheckBox.isChecked();
        // Integer.valueOf throws NumberFormatException on text that is not a number; in this code
        // the text is only set from backStep, the 0 to 50 popup or the 0 reset.
        entity.backStep = Integer.valueOf(backStepText.getText().toString());
        entity.splitter = splitterField.getText().toString();

        // A missing expression is created so populateExpression always gets a non-null target.
        if (entity.expression == null)
        {
            entity.expression = new Expression();
        }
        expressionView.populateExpression(entity.expression);

        return entity;
    }

    @Override
    public boolean validateRequiredFields()
    {
        // The base checks run first, and the expression checks run only when those pass.
        boolean result = super.validateRequiredFields();

        if (result)
        {
            //test if IF - [ELSE_IF] - [ELSE] - IF_END blocks are correct
            ArrayList<ExpressionOperand> list = expressionView.getExpressionOperands();
            // An expression with no operands fails with its own message before the IF-block check
            // is tried.
            if (list.size() == 0)
            {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
                return false;
            }

            FormulaEvaluator evaluator = new FormulaEvaluator();
            // The IF, ELSE_IF, ELSE and IF_END markers are checked in the order the view holds the
            // operands; a failure shows error_expression_row.
            result = evaluator.isIfBlockValid(list);

            if (!result)
            {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_row);
            }
        }

        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lifecycle order runs this before onCreateView, which reads the row's fields.
        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // onOptionsItemSelected handles the menu_prepare item.
        inflater.inflate(R.menu.menu_preview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the toolbar menus, each holding a single Category. The first four are filled from
        // listener.loadOperands once, here, so they are empty when no host is attached at this
        // point.
        ArrayList<Menu2> menuList = new ArrayList<>();
        menuList.add(new Menu2(R.string.menu_select_group, new ArrayList<Category>()
        {{
            // Double-brace initialisers: each anonymous ArrayList subclass adds its items in an
            // instance initialiser and reads the fragment's listener through the enclosing
            // instance.
            add(new Category(new ArrayList<Leaf>()
            {{
                if (listener != null)
                {
                    for (Entity group : listener.loadOperands(EntityType.GROUP))
                    {
                        Group2 item = (Group2) group;
                        // The uuid is the leaf's payload; in onAction, SELECT_GROUP builds a GROUP
                        // operand from its data string.
                        add(new Leaf(EditorAction.SELECT_GROUP, item.caption, item.getUuid()));
                    }
                }
            }}));
        }}));

        menuList.add(new Menu2(R.string.menu_select_variable, new ArrayList<Category>()
        {{
            add(new Category(new ArrayList<Leaf>()
            {{
                if (listener != null)
                {
                    for (Entity item : listener.loadOperands(EntityType.VARIABLE))
                    {
                        Variable2 variable = (Variable2) item;
                        add(new Leaf(EditorAction.SELECT_VARIABLE, variable.caption, variable.getUuid()));
                    }
                }
            }}));
        }}));

        menuList.add(new Menu2(R.string.menu_select_statistic, new ArrayList<Category>()
        {{
            add(new Category(new ArrayList<Leaf>()
            {{
                if (listener != null)
                {
                    for (Entity item : listener.loadOperands(EntityType.STATISTIC))
                    {
                        Statistic2 st = (Statistic2) item;
                        add(new Leaf(EditorAction.SELECT_STATISTIC, st.caption, st.getUuid()));
                    }
                }
            }}));
        }}));

        // Groups are listed a second time, tagged DATE_TIME_GROUP, so that onAction builds a
        // DATE_TIME_GROUP operand instead of a GROUP one.
        menuList.add(new Menu2(R.string.menu_date_time_group, new ArrayList<Category>()
        {{
            add(new Category(new ArrayList<Leaf>()
            {{
                if (listener != null)
                {
                    for (Entity group : listener.loadOperands(EntityType.GROUP))
                    {
                        Group2 item = (Group2) group;
                        add(new Leaf(EditorAction.DATE_TIME_GROUP, item.caption, item.getUuid()));
                    }
                }
            }}));
        }}));

        // Fixed leaves labelled by string resources; they need no host data.
        menuList.add(new Menu2(R.string.menu_date_time, new ArrayList<Category>()
        {{
            add(new Category(new ArrayList<Leaf>()
            {{
                add(new Leaf(EditorAction.DATE_TIME_DIFF, R.string.menu_date_time_diff));
                add(new Leaf(EditorAction.DATE_TIME_ADD, R.string.menu_date_time_add));
                add(new Leaf(EditorAction.DATE_TIME_GET_NUMBER, R.string.menu_date_time_get_number));
            }}));
        }}));

        menuList.add(new Menu2(R.string.menu_conditions, new ArrayList<Category>()
        {{
            add(new Category(new ArrayList<Leaf>()
            {{
                add(new Leaf(EditorAction.IF, R.string.menu_if));
                add(new Leaf(EditorAction.ELSE, R.string.menu_else));
                add(new Leaf(EditorAction.IF_ELSE_IF, R.string.menu_else_if));
                add(new Leaf(EditorAction.IF_END, R.string.menu_if_end));
            }}));
        }}));

        menuList.add(new Menu2(R.string.menu_other, new ArrayList<Category>()
        {{
            add(new Category(new ArrayList<Leaf>()
            {{
                add(new Leaf(EditorAction.ADD_FORMULA, R.string.menu_formula));
                add(new Leaf(EditorAction.ADD_TEXT, R.string.menu_add_text));
                add(new Leaf(EditorAction.NEW_LINE, R.string.menu_new_line));
            }}));
        }}));

        BottomToolbar.State state = new BottomToolbar.State(false, false, true, menuList);

        View view = createContentView(inflater, container, R.layout.fragment_row, state, 0, 0);

        captionField = (EditText) view.findViewById(R.id.editTextCaption);
        operationCheckBox = (CheckBox) view.findViewById(R.id.checkBoxIsOperation);
        backStepLayout = view.findViewById(R.id.layoutBackStep);
        backStepText = (TextView) view.findViewById(R.id.textViewBackStep);
        splitterField = (EditText) view.findViewById(R.id.editTextSplitter);
        expressionView = (ExpressionView) view.findViewById(R.id.viewExpression);

        // The fields are filled before the listeners are attached, so this setChecked does not
        // fire BackStepVisibilityListener, and updateBackStep is called by hand below.
        captionField.setText(entity.caption);
        operationCheckBox.setChecked(entity.isOperation);
        backStepText.setText(String.valueOf(entity.backStep));
        splitterField.setText(entity.splitter);

        operationCheckBox.setOnCheckedChangeListener(new BackStepVisibilityListener(this));
        backStepText.setOnClickListener(new BackStepClickListener(this));
        // When isOperation is false, this resets the back-step text to 0 and overwrites the value
        // set just above.
        updateBackStep(entity.isOperation);

        // Expression setup needs loaded data, so it runs now if loading is already true; otherwise
        // setupExpression is registered as the load callback.
        if (viewModel.loading)
        {
            setupExpression();
        }
        else
        {
            viewModel.loadListener = this::setupExpression;
        }

        return view;
    }

    /**
     * Hiding also sets the text to 0, so an unchecked row is saved with backStep 0. For example,
     * pick 5, uncheck and save, and the row stores 0; checking the box again shows 0, not 5.
     */
    void updateBackStep(boolean visible)
    {
        if (visible)
        {
            backStepLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            backStepLayout.setVisibility(View.GONE);
            backStepText.setText("0");
        }
    }

    void setupExpression()
    {
        // Operands are copied into a new list, and a null expression or null operands give an
        // empty list.
        ArrayList<ExpressionOperand> list = new ArrayList<>();
        if (entity.expression != null)
        {
            if (entity.expression.operands != null)
            {
                list.addAll(entity.expression.operands);
            }
        }

        // Each call makes a new RowAdapter with expressionListener as its entity source and binds
        // it to the view together with the operands.
        expressionEditor = new RowAdapter(this);
        expressionEditor.setSource(expressionListener);
        expressionView.bindData(expressionEditor, list);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After detach every host call in this class is skipped, because each one checks the
        // listener first.
        listener = null;
    }

    @Override
    public void onAction(EditorAction action, String data)
    {
        // Every action, including DONE, is ignored until viewModel.loading is true.
        if (!viewModel.loading)
        {
            return;
        }

        switch (action)
        {
            // Formula, IF, ELSE_IF and date-time operands are handed to the host with the row from
            // getEntity. ELSE, IF_END and NEW_LINE are appended to the view directly.
            case ADD_FORMULA:
                if (listener != null)
                {
                    listener.onAddOperand((Row2) getEntity(), new ExpressionOperand(ScriptToken.FORMULA));
                }

                break;
            case IF:
                if (listener != null)
                {
                    listener.onAddOperand((Row2) getEntity(), new ExpressionOperand(ScriptToken.IF));
                }

                break;
            case IF_ELSE_IF:
                if (listener != null)
                {
                    listener.onAddOperand((Row2) getEntity(), new ExpressionOperand(ScriptToken.ELSE_IF));
                }

                break;
            case ELSE:
                // ELSE and IF_END are appended as they are; validateRequiredFields checks their
                // pairing with IF later.
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.ELSE));
                break;
            case IF_END:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_END));
                break;

            case ADD_TEXT:
                // TEXT is passed to the expression editor instead of being appended to the view.
                expressionEditor.applyEntity(new ExpressionOperand(ScriptToken.TEXT), false);
                break;

            case NEW_LINE:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.NEW_LINE));
                break;

            case DONE:
                // Validation runs before the host check, so its error toast appears even with no
                // host attached.
                if (validateRequiredFields() && listener != null)
                {
                    listener.onSave((Row2) getEntity());
                }
                break;

            case SELECT_GROUP:
                // The selected entity's data string becomes the operand value, and the same
                // operand object is then passed to expressionEditor.onEntityClicked.
                ExpressionOperand group = new ExpressionOperand(ScriptToken.GROUP, data);
                expressionView.appendEntry(group);
                expressionEditor.onEntityClicked(group);
                break;

            case DATE_TIME_GROUP:
                ExpressionOperand dtGroup = new ExpressionOperand(ScriptToken.DATE_TIME_GROUP, data);
                expressionView.appendEntry(dtGroup);
                expressionEditor.onEntityClicked(dtGroup);
                break;

            case SELECT_STATISTIC:
                ExpressionOperand stats = new ExpressionOperand(ScriptToken.STATISTIC, data);
                expressionView.appendEntry(stats);
                expressionEditor.onEntityClicked(stats);
                break;

            case SELECT_VARIABLE:
                ExpressionOperand variable = new ExpressionOperand(ScriptToken.VARIABLE, data);
                expressionView.appendEntry(variable);
                expressionEditor.onEntityClicked(variable);
                break;

            case DATE_TIME_ADD:
                if (listener != null)
                {
                    listener.onAddOperand((Row2) getEntity(), new ExpressionOperand(ScriptToken.DATE_TIME_ADD));
                }
                break;

            case DATE_TIME_DIFF:
                if (listener != null)
                {
                    listener.onAddOperand((Row2) getEntity(), new ExpressionOperand(ScriptToken.DATE_TIME_DIFF));
                }
                break;

            case DATE_TIME_GET_NUMBER:
                if (listener != null)
                {
                    listener.onAddOperand((Row2) getEntity(), new ExpressionOperand(ScriptToken.DATE_TIME_GET_NUMBER));
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_prepare:
                // TextCache is emptied, then the current row state from getEntity is formatted;
                // ParserResultCallback hides the progress and shows the result.
                showProgress();
                TextCache.getInstance().clearAllTexts();
                ParserViewModel.formatItem(getEntity(), new ParserResultCallback(this));
                break;
        }
        // Also reached after menu_prepare is handled, so the base class sees that item too.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Host contract. onAddOperand receives the row with edits applied plus the new operand, and
     * loadOperands supplies the lists for the menus and for the expression source.
     */
    public interface RowEditorListener
    {
        void onSave(Row2 entity);

        void onBack();

        void onAddOperand(Row2 entity, ExpressionOperand type);

        ArrayList<Entity> loadOperands(EntityType type);
    }
}
