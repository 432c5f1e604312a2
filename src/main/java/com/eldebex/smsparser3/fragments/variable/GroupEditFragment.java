/*
 * Editor screen for one group, laid out as two pager tabs. The first tab holds the caption,
 * default value, value type and main expression; the second holds the replace expression. The
 * group comes in through the fragment arguments in onCreate, onCreateView fills the views from it,
 * and getEntity copies the views back into that same object. Saving, discarding, picking an
 * operand and adding a template are handed to GroupEditListener, and the DONE action saves only
 * after validateRequiredFields passes.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ViewPagerAdapter;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.ReplaceAdapter;
import com.eldebex.smsparser3.expression.TemplateAdapter;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ExpressionView;
import com.eldebex.smsparser3.views.MenuButtonView;
import com.eldebex.smsparser3.views.ValueTypeView;

import java.util.ArrayList;

public final class GroupEditFragment extends BaseEditorFragment {
    /**
     * Host callbacks; each method that takes a group receives it after getEntity has written the
     * current view values into it.
     */
    public interface GroupEditListener {
        void onDiscard();

        void onSave(Group2 entity);

        void onAddOperand(Group2 entity, ExpressionOperand expressionOperand);

        void onAddTemplate(Group2 entity);
    }

    private ValueTypeView valueTypeView;
    private EditText captionEdit;
    private EditText defaultValueEdit;

    /**
     * Set by the host and cleared in onDetach, so every use checks it for null first.
     */
    public GroupEditListener listener;
    /**
     * Created in onCreateView, as a TemplateAdapter for the main expression and a ReplaceAdapter
     * for the replace expression.
     */
    private ExpressionViewBuilder mainExpressionAdapter;
    private ExpressionViewBuilder replaceExpressionAdapter;

    private ExpressionView mainExpression;
    private ExpressionView replaceExpression;
    private MenuButtonView addTemplateButton;

    private MenuButtonView addReplaceButton;

    private ViewPager viewPager;

    /**
     * The group read from the arguments in onCreate; getEntity writes the edited values into it
     * and returns it.
     */
    private Group2 entity;

    /**
     * Entity source for the main expression: it offers no entities of any type and forwards a
     * chosen operand to the listener together with the group as currently edited.
     */
    private ExpressionViewBuilder.EntitySource mainExpressionCallback = new ExpressionViewBuilder.EntitySource() {
        @Override
        public ArrayList<Entity> getEntities(EntityType type) {
            // A new empty list on each call, whatever type is asked for.
            return new ArrayList<Entity>();
        }

        @Override
        public void onEntitySelected(ExpressionOperand expressionOperand) {
            if (listener != null) {
                listener.onAddOperand((Group2) getEntity(), expressionOperand);
            }
        }
    };

    private MenuButtonView.OnActionListener addTemplateListener = new MenuButtonView.OnActionListener() {
        @Override
        public void onAction() {
            if (listener != null) {
                listener.onAddTemplate((Group2) getEntity());
            }
        }
    };

    private MenuButtonView.OnActionListener addReplaceListener = new MenuButtonView.OnActionListener() {
        @Override
        public void onAction() {
            // Inserts a new REPLACE token operand into the replace expression through its adapter.
            replaceExpressionAdapter.applyEntity(new ExpressionOperand(ScriptToken.REPLACE), false);
        }
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so state travels in
     * the arguments set by newInstance.
     */
    public GroupEditFragment() {
    }

    public static GroupEditFragment newInstance(Group2 entity) {
        GroupEditFragment fragment = new GroupEditFragment();
        Bundle args = new Bundle();
        // Stored under the same key that onCreate reads back, so the group is available again
        // after the fragment is recreated.
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAction(EditorAction action, String param) {
        // Only DONE is handled; the listener gets the group only when validation passes, and other
        // actions are ignored.
        switch (action) {
            case DONE:
                if (validateRequiredFields() && listener != null) {
                    listener.onSave((Group2) getEntity());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean validateRequiredFields() {
        boolean valid = super.validateRequiredFields();
        if (valid) {
            ArrayList<ExpressionOperand> operands = mainExpression.getExpressionOperands();
            if (operands.size() == 0) {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
                return false;
            }
            FormulaEvaluator parser = new FormulaEvaluator();
            valid = parser.isIfBlockValid(operands);
            if (!valid) {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_row);
            }
        }

        if (valid) {
            valid = valueTypeView.validate();
        }
        return valid;
    }

    @Override
    protected void onHomePressed() {
        // Asks before discarding; only onConfirm reaches the listener, and cancelling keeps the
        // editor open.
        ConfirmDialog dialog = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));
        dialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onDiscard();
                }
            }

            @Override
            public void onCancel() {
            }
        };
        dialog.showDialog(getActivity());
    }

    @Override
    public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_new_group);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView and getEntity both read this field and rely on it being set here.
        entity = (Group2) getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    protected Entity getEntity() {
        // Reads the views directly, so it must not be called before onCreateView has bound them.
        entity.caption = captionEdit.getText().toString();
        entity.defaultValue = defaultValueEdit.getText().toString();
        // An Expression is created when none exists, so populateExpression always has a target to
        // fill.
        if (entity.expression == null) {
            entity.expression = new Expression();
        }
        mainExpression.populateExpression(entity.expression);

        // The date-time format is written only for DATETIME, so other types keep whatever format
        // the group already had.
        entity.type = valueTypeView.getValueType().getValue();
        if (entity.getType() == ValueType.DATETIME) {
            entity.dateTimeFormat = valueTypeView.getDateTimeFormat();
        }

        if (entity.replaceExpression == null) {
            entity.replaceExpression = new Expression();
        }
        replaceExpression.populateExpression(entity.replaceExpression);
        return entity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.fragment_tabs,
                new BottomToolbar.State(false, false, true, null),
                0,
                0);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getResources().getString(R.string.title_group_tab_main));
        titles.add(getResources().getString(R.string.title_group_tab_replaces));
        ArrayList<View> views = new ArrayList<>();
        // Each page is inflated with the pager as parent but not attached; the ViewPagerAdapter
        // takes the pages together with titles in the same order.
        View page = inflater.inflate(R.layout.tab_group_main, viewPager, false);

        captionEdit = (EditText) page.findViewById(R.id.editTextCaption);
        defaultValueEdit = (EditText) page.findViewById(R.id.editTextDefaultValue);

        mainExpression = (ExpressionView) page.findViewById(R.id.viewExpression);
        valueTypeView = (ValueTypeView) page.findViewById(R.id.valueTypeView);
        addTemplateButton = (MenuButtonView) page.findViewById(R.id.buttonAddTemplate);
        views.add(page);

        page = inflater.inflate(R.layout.tab_group_replace, viewPager, false);
        replaceExpression = (ExpressionView) page.findViewById(R.id.viewExpression);
        addReplaceButton = (MenuButtonView) page.findViewById(R.id.buttonAddReplace);
        views.add(page);

        ViewPagerAdapter adapter = new ViewPagerAdapter(views, titles);
        viewPager.setAdapter(adapter);

        captionEdit.setText(entity.caption);
        defaultValueEdit.setText(entity.defaultValue);

        // The list of date formats is given to the view before the type and the stored format are
        // applied.
        String[] dateFormatValues = getActivity().getResources().getStringArray(R.array.dateTimeFormat);
        valueTypeView.setDateFormat(dateFormatValues);
        valueTypeView.setValueType(entity.getType());
        if (entity.getType() == ValueType.DATETIME) {
            valueTypeView.setDateTimeFormat(entity.dateTimeFormat);
        }

        // The operands go into a new list, so the view gets its own list rather than the group's.
        // A missing expression or operand list gives an empty list.
        ArrayList<ExpressionOperand> operands = new ArrayList<>();
        if (entity.expression != null && entity.expression.operands != null) {
            operands.addAll(entity.expression.operands);
        }
        mainExpressionAdapter = new TemplateAdapter(this);
        // Only the main expression gets an entity source; the replace adapter is bound without
        // one.
        mainExpressionAdapter.setSource(mainExpressionCallback);
        mainExpression.bindData(mainExpressionAdapter, operands);
        addTemplateButton.setActionListener(addTemplateListener);

        operands = new ArrayList<>();
        if (entity.replaceExpression != null && entity.replaceExpression.operands != null) {
            operands.addAll(entity.replaceExpression.operands);
        }
        replaceExpressionAdapter = new ReplaceAdapter(this);
        replaceExpression.bindData(replaceExpressionAdapter, operands);
        addReplaceButton.setActionListener(addReplaceListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops callbacks to a host the fragment is no longer attached to.
        listener = null;
    }
}
