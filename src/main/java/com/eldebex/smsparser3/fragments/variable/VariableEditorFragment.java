/*
 * Edits one Variable2. The variable is read from the fragment arguments in onCreate, its values
 * fill the form fields and an ExpressionView in onCreateView, and getEntity writes the edited
 * values back into that same object. The bottom toolbar menu built in onCreateView sends
 * EditorActions to onAction. onAction appends simple operands to the ExpressionView itself and
 * hands operands that need further editing to VariableEditorListener.onAddOperand. Saving requires
 * a non-empty expression with valid if blocks and a valid value type. The preview menu item
 * formats the current state through the view model and shows the result via ErrorMessageListener.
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

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.ReadOnlyRowAdapter;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ExpressionView;
import com.eldebex.smsparser3.views.ValueTypeView;

import java.util.ArrayList;

public final class VariableEditorFragment extends BaseEditorFragment {
    /**
     * The variable goes into the arguments under the key that onCreate reads back. onCreate must
     * therefore run before onCreateView touches entity.
     */
    public static VariableEditorFragment newInstance(final Variable2 entity) {
        final VariableEditorFragment fragment = new VariableEditorFragment();

        final Bundle arguments = new Bundle();
        arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The one instance getEntity updates and hands to the listener on save, add-operand and the
     * drawer actions.
     */
    private Variable2 entity;

    private ValueTypeView valueTypeView;
    private ExpressionView expressionView;
    private EditText splitterField;
    private EditText defaultValueField;
    private CheckBox cumulativeCheckBox;
    private EditText captionField;
    private ExpressionViewBuilder expressionAdapter;

    /**
     * Null before the host sets it and after onDetach. Every use checks it.
     */
    public VariableEditorListener listener;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu is built once per view creation, so the group and variable leaves reflect the
        // listener's entities at that moment. If listener is still null here, those submenus come
        // out empty.
        final ArrayList<Menu2> menu = new ArrayList<>();

        menu.add(new Menu2(R.string.menu_select_group, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                if (VariableEditorFragment.this.listener != null) {
                    for (Entity entity : VariableEditorFragment.this.listener.listEntities(EntityType.GROUP)) {
                        Group2 group = (Group2) entity;
                        add(new Leaf(EditorAction.SELECT_GROUP, group.caption, group.getUuid()));
                    }
                }
            }}));
        }}));
        // Leaves come from expressionListener rather than straight from listener, so the edited
        // variable is listed first under the current_variable caption and not a second time.
        menu.add(new Menu2(R.string.menu_select_variable, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                if (VariableEditorFragment.this.listener != null) {
                    for(Entity entity : VariableEditorFragment.this.expressionListener.getEntities(EntityType.VARIABLE)) {
                        Variable2 variable = (Variable2) entity;
                        add(new Leaf(EditorAction.SELECT_VARIABLE, variable.caption, variable.getUuid()));
                    }
                }
            }}));
        }}));
        menu.add(new Menu2(R.string.menu_conditions, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.IF, R.string.menu_if));
                add(new Leaf(EditorAction.ELSE, R.string.menu_else));
                add(new Leaf(EditorAction.IF_ELSE_IF, R.string.menu_else_if));
                add(new Leaf(EditorAction.IF_END, R.string.menu_if_end));
            }}));
        }}));
        // The same groups as the select-group submenu, but these leaves carry DATE_TIME_GROUP, so
        // onAction appends a date-time group operand instead.
        menu.add(new Menu2(R.string.menu_date_time_group, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                if(VariableEditorFragment.this.listener != null) {
                    for (Entity entity : VariableEditorFragment.this.listener.listEntities(EntityType.GROUP)) {
                        Group2 group = (Group2) entity;
                        add(new Leaf(EditorAction.DATE_TIME_GROUP, group.caption, group.getUuid()));
                    }
                }
            }}));
        }}));
        menu.add(new Menu2(R.string.menu_date_time, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.DATE_TIME_DIFF, R.string.menu_date_time_diff));
                add(new Leaf(EditorAction.DATE_TIME_ADD, R.string.menu_date_time_add));
                add(new Leaf(EditorAction.DATE_TIME_GET_NUMBER, R.string.menu_date_time_get_number));
            }}));
        }}));
        menu.add(new Menu2(R.string.menu_other, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.ADD_FORMULA, R.string.menu_formula));
                add(new Leaf(EditorAction.ADD_TEXT, R.string.menu_add_text));
            }}));
        }}));

        final View result = createContentView(inflater, container, R.layout.fragment_variable,
                new BottomToolbar.State(false, false, true, menu), 0, 0);

        this.captionField = result.findViewById(R.id.editTextCaption); /** {@link Variable2#caption} */
        this.cumulativeCheckBox = result.findViewById(R.id.checkBoxIsCumulative); /** {@link Variable2#cumulative} */
        this.defaultValueField = result.findViewById(R.id.editTextDefaultValue); /** {@link Variable2#defaultValue} */
        this.splitterField = result.findViewById(R.id.editTextSplitter);
        this.expressionView = result.findViewById(R.id.viewExpression);
        this.valueTypeView = result.findViewById(R.id.valueTypeView);

        this.captionField.setText(this.entity.caption);
        this.cumulativeCheckBox.setChecked(this.entity.cumulative);
        this.defaultValueField.setText(this.entity.defaultValue);
        this.splitterField.setText(this.entity.splitter);

        final String[] dateTimeFormats = getActivity().getResources().getStringArray(R.array.dateTimeFormat);
        this.valueTypeView.setDateFormat(dateTimeFormats);
        // The stored dateTimeFormat is applied only for DATETIME variables. Other types leave the
        // view's format as it was.
        this.valueTypeView.setValueType(this.entity.getType());
        if (this.entity.getType() == ValueType.DATETIME) {
            this.valueTypeView.setDateTimeFormat(this.entity.dateTimeFormat);
        }

        // The operands go into a new list, and a missing expression or operand list gives an empty
        // view instead of a null.
        final ArrayList<ExpressionOperand> expressionOperands = new ArrayList<>();
        if ((this.entity.expression != null) && (this.entity.expression.operands != null)) {
            expressionOperands.addAll(this.entity.expression.operands);
        }

        // The adapter gets its entities from expressionListener, so variable operands resolve
        // against the same list the menu uses.
        this.expressionAdapter = new ReadOnlyRowAdapter(this);
        this.expressionAdapter.setSource(this.expressionListener);
        this.expressionView.bindData(this.expressionAdapter, expressionOperands);

        return result;
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_preview, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Preview clears all cached texts, then formats the entity built from the current form values.
     * ErrorMessageListener hides the progress indicator when the text arrives. The item is still
     * passed on to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_prepare) {
            showProgress();

            TextCache.getInstance().clearAllTexts();
            viewModel.formatItem(getEntity(), new ErrorMessageListener(this));
        }

        return super.onOptionsItemSelected(item);
    }

    ExpressionViewBuilder.EntitySource expressionListener = new ExpressionViewBuilder.EntitySource() {
        @Override
        public ArrayList<Entity> getEntities(final EntityType type) {
            if (VariableEditorFragment.this.listener != null) {
                switch (type) {
                    case VARIABLE:
                        final ArrayList<Entity> result = new ArrayList<>();

                        if (VariableEditorFragment.this.listener != null) {
                            // the edited variable itself comes first, under a placeholder caption
                            Variable2 currentVariable = new Variable2();
                            currentVariable.caption = getResources().getString(R.string.current_variable);
                            currentVariable.setUuid(VariableEditorFragment.this.entity.getUuid());
                            result.add(currentVariable);

                            for (Entity entity : VariableEditorFragment.this.listener.listEntities(EntityType.VARIABLE)) {
                                if (!entity.getUuid().equals(VariableEditorFragment.this.entity.getUuid())) {
                                    result.add(entity);
                                }
                            }
                        }

                        return result;
                }

                return VariableEditorFragment.this.listener.listEntities(type);
            }

            return new ArrayList<>();
        }

        // Passes the selected operand to the listener together with the variable as getEntity has
        // just updated it from the form.
        @Override public void onEntitySelected(final ExpressionOperand entity) {
            if(VariableEditorFragment.this.listener != null) {
                VariableEditorFragment.this.listener.onAddOperand((Variable2) VariableEditorFragment.this.getEntity(), entity);
            }
        }
    };

    /**
     * Group, variable, date-time group, ELSE and IF_END operands are appended to the view
     * directly. Formula, IF, ELSE_IF and the three date-time operations go to the listener for
     * further editing. Text goes through the expression adapter. DONE saves only after validation.
     * Actions not listed do nothing.
     */
    @Override public void onAction(final EditorAction action, final String uuid) {
        switch (action) {
            case SELECT_GROUP:
                this.expressionView.appendEntry(new ExpressionOperand(ScriptToken.GROUP, uuid));
                break;
            case SELECT_VARIABLE:
                this.expressionView.appendEntry(new ExpressionOperand(ScriptToken.VARIABLE, uuid));
                break;
            case ADD_TEXT:
                this.expressionAdapter.applyEntity(new ExpressionOperand(ScriptToken.TEXT), false);
                break;
            case DATE_TIME_GROUP:
                this.expressionView.appendEntry(new ExpressionOperand(ScriptToken.DATE_TIME_GROUP, uuid));
                break;
            case ADD_FORMULA:
                if (this.listener != null) {
                    this.listener.onAddOperand((Variable2) getEntity(), new ExpressionOperand(ScriptToken.FORMULA));
                }
                break;
            case IF:
                if(this.listener != null) {
                    this.listener.onAddOperand((Variable2) getEntity(), new ExpressionOperand(ScriptToken.IF));
                }
                break;
            case IF_ELSE_IF:
                if(this.listener != null) {
                    this.listener.onAddOperand((Variable2) getEntity(), new ExpressionOperand(ScriptToken.ELSE_IF));
                }
                break;
            case ELSE:
                this.expressionView.appendEntry(new ExpressionOperand(ScriptToken.ELSE));
                break;
            case IF_END:
                this.expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_END));
                break;
            case DATE_TIME_ADD:
                if(this.listener != null) {
                    this.listener.onAddOperand((Variable2) getEntity(), new ExpressionOperand(ScriptToken.DATE_TIME_ADD));
                }
                break;
            case DATE_TIME_DIFF:
                if(this.listener != null) {
                    this.listener.onAddOperand((Variable2) getEntity(), new ExpressionOperand(ScriptToken.DATE_TIME_DIFF));
                }
                break;
            case DATE_TIME_GET_NUMBER:
                if(this.listener != null) {
                    this.listener.onAddOperand((Variable2) getEntity(), new ExpressionOperand(ScriptToken.DATE_TIME_GET_NUMBER));
                }
                break;
            // Validation runs first, and onSave receives the variable filled in from the form.
            case DONE:
                if (validateRequiredFields()) {
                    if (this.listener != null) {
                        this.listener.onSave((Variable2) getEntity());
                    }
                }
        }
    }

    /**
     * The superclass checks come first. If they pass, the expression must be non-empty and its if
     * blocks must pass FormulaEvaluator.isIfBlockValid, and each failure shows its own toast and
     * returns false. The value type view is validated last. If the superclass check fails, nothing
     * further is checked.
     */
    @Override public boolean validateRequiredFields() {
        boolean result = super.validateRequiredFields();
        if(result) {
            final ArrayList<ExpressionOperand> expression = this.expressionView.getExpressionOperands();
            if(expression.size() == 0) {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
                return false;
            }
            if(!new FormulaEvaluator().isIfBlockValid(expression)) {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_row);
                return false;
            }
        }

        return result ? this.valueTypeView.validate() : false;
    }

    /**
     * Leaving needs confirmation. onBack is called only on confirm, and cancel keeps the editor
     * open.
     */
    @Override protected void onHomePressed() {
        final ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));

        confirmDialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if(VariableEditorFragment.this.listener != null) {
                    VariableEditorFragment.this.listener.onBack();
                }
            }

            @Override
            public void onCancel() {

            }
        };
        confirmDialog.showDialog(getActivity());
    }

    /**
     * The same title string is returned whatever variable is being edited.
     */
    @Override public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_new_variable);
    }

    /**
     * The base class clears editorListener, and this clears the variable-specific listener as
     * well.
     */
    @Override public void onDetach() {
        super.onDetach();

        this.listener = null;
    }

    /**
     * Writes every form field into entity in place and returns the same object, so each call
     * commits the current form state. It needs the views from onCreateView. A missing Expression
     * is created before the view fills it. dateTimeFormat is overwritten only for DATETIME, and
     * other types keep whatever value was stored before.
     */
    @Override protected Entity getEntity() {
        this.entity.caption = this.captionField.getText().toString();
        this.entity.cumulative = this.cumulativeCheckBox.isChecked();
        this.entity.defaultValue = this.defaultValueField.getText().toString();
        this.entity.splitter = this.splitterField.getText().toString();
        if (this.entity.expression == null) {
            this.entity.expression = new Expression();
        }
        this.expressionView.populateExpression(this.entity.expression);
        this.entity.type = this.valueTypeView.getValueType().getValue();
        if (this.entity.getType() == ValueType.DATETIME) {
            this.entity.dateTimeFormat = this.valueTypeView.getDateTimeFormat();
        }

        return this.entity;
    }

    /**
     * Implemented by the host. listEntities supplies the groups and variables for the menu and
     * operand lookup.
     */
    public interface VariableEditorListener {
        void onBack();
        void onSave(Variable2 variable);
        /**
         * Receives the variable with the current form values and the operand to add.
         */
        void onAddOperand(Variable2 variable, ExpressionOperand groupEntity);

        ArrayList<Entity> listEntities(EntityType type);
    }
}
