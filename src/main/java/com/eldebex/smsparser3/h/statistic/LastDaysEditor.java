/*
 * Edits a statistic over a number of last days: a caption, a calculation type, an expression and
 * the day count. The statistic arrives through the arguments and is read in onCreate. onCreateView
 * fills the fields and, once StatisticFragment.whenLoaded runs its callback, builds the group and
 * variable menus from the parsers returned by operandProvider and binds the existing operands to
 * the expression view. Leaves in those menus carry SELECT_GROUP or SELECT_VARIABLE, the actions
 * onAction turns into expression operands. DONE and the prepare menu item go through
 * validateRequiredFields and createEntity in StatisticFragment.
 */
package com.eldebex.smsparser3.h.statistic;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.StatisticAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.ExpressionView;
import com.eldebex.smsparser3.views.StatisticCalculationTypeView;
import com.eldebex.smsparser3.views.BottomToolbar.State;

import java.util.ArrayList;

public final class LastDaysEditor extends StatisticFragment {
    /**
     * The statistic goes into the arguments under the same key that onCreate reads.
     */
    public static LastDaysEditor newInstance(final Statistic2 statistic) {
        LastDaysEditor fragment = new LastDaysEditor();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", statistic);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Host-side source of entities; getOperands(EntityType.PARSER) must return Parser2 instances,
     * because onCreateView casts each one.
     */
    public interface LastDaysListener {
        ArrayList<Entity> getOperands(final EntityType type);
    }

    /**
     * Cleared in onDetach; while it is null, the menus are built without categories and
     * entitySource returns an empty list.
     */
    public LastDaysListener operandProvider;

    private ExpressionViewBuilder operandAdapter;

    private Statistic2 entity;
    private EditText captionEditText;
    private StatisticCalculationTypeView calculationTypeView;
    private ExpressionView expressionView;
    private EditText daysEditText;

    /**
     * Given to the StatisticAdapter so the expression view can ask for entities of a type. It
     * reads operandProvider at call time, so a provider set after onCreateView is still used.
     */
    ExpressionViewBuilder.EntitySource entitySource = new ExpressionViewBuilder.EntitySource() {
        @Override
        public final void onEntitySelected(final ExpressionOperand entity) {

        }

        @Override
        public final ArrayList<Entity> getEntities(final EntityType type) {
            if (operandProvider != null) {
                return operandProvider.getOperands(type);
            }

            return new ArrayList<>();
        }


    };

    /**
     * extra is paired with a VARIABLE or GROUP token and passed to expressionView.appendEntry;
     * every other action, DONE included, goes to StatisticFragment.
     */
    @Override
    public final void onAction(@NonNull final EditorAction action, final String extra) {
        switch (action) {
            case SELECT_VARIABLE:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.VARIABLE, extra));
                break;
            case SELECT_GROUP:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.GROUP, extra));
                break;
            default:
                super.onAction(action, extra);
                break;
        }
    }

    /**
     * Rejects an empty expression once the base checks pass, showing error_expression_empty. For
     * example, a statistic with only a caption and a day count fails here.
     */
    @Override
    public final boolean validateRequiredFields() {
        boolean result = super.validateRequiredFields();

        if (result) {
            if (expressionView.getExpressionOperands().size() == 0) {
                result = false;
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
            }
        }

        return result;
    }

    @Override
    public final String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_statistic_last_days);
    }

    /**
     * Writes the current field values into the statistic this fragment holds and returns that same
     * object, so onSaved and onPrepare both receive it. A missing expression or extension object
     * is created first.
     */
    @Override
    protected final Statistic2 createEntity() {
        entity.caption = captionEditText.getText().toString();
        entity.setCalculationType(calculationTypeView.getType());

        if (entity.expression == null) {
            entity.expression = new Expression();
        }
        expressionView.populateExpression(entity.expression);

        if (entity.extension == null) {
            entity.extension = new Extension();
        }

        // The day count is stored as the raw field text, and onCreateView puts the same text back.
        entity.extension.addParameter(ParameterKey.DAYS, daysEditText.getText().toString(), true);
        return entity;
    }

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // StatisticFragment.onOptionsItemSelected handles the R.id.menu_prepare item.
        inflater.inflate(R.menu.menu_chart_preview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View p = createContentView(inflater, container, R.layout.fragment_statistic_last_days, new State(false, false, true, null), 0, 0);
        captionEditText = p.findViewById(R.id.editTextCaption);
        calculationTypeView = p.findViewById(R.id.calculatingTypeView);
        expressionView = p.findViewById(R.id.viewExpression);
        daysEditText = p.findViewById(R.id.editTextDays);

        captionEditText.setText(entity.caption);
        calculationTypeView.setType(entity.getCalculationType());

        if (entity.extension != null) {
            final Parameter days = entity.extension.getParameter(ParameterKey.DAYS);

            if (days != null) {
                daysEditText.setText(days.value);
            }
        }

        // Menu building and expression binding wait for the view model: whenLoaded runs this block
        // at once if the data is loaded, and otherwise runs it from ResumeCallback after the
        // progress indicator is hidden.
        whenLoaded(() -> {
            ArrayList<Category> groupCategories = new ArrayList<>();
            ArrayList<Category> variableCategories = new ArrayList<>();

            if (operandProvider != null) {
                for (final Entity e : operandProvider.getOperands(EntityType.PARSER)) {
                    Parser2 parser2 = (Parser2) e;
                    // A parser gets a category only if it has at least one group (or, below, at
                    // least one variable), so parsers without them add no entries.
                    if (parser2.groups != null && parser2.groups.size() > 0) {
                        groupCategories.add(new Category(parser2.caption, new GroupItemList(LastDaysEditor.this, parser2)));
                    }

                    if (parser2.variables != null && parser2.variables.size() > 0) {
                        variableCategories.add(new Category(parser2.caption, new VariableItemList(LastDaysEditor.this, parser2)));
                    }
                }
            }

            ArrayList<Menu2> items = new ArrayList<>();
            items.add(new Menu2(R.string.menu_select_group, groupCategories));
            items.add(new Menu2(R.string.menu_select_variable, variableCategories));

            // contentToolbar comes from BaseFragment; the group menu is always first and the
            // variable menu second, even when one of them has no categories.
            contentToolbar.setItems(items);

            // The operands are copied into a new list before binding, so the view gets its own
            // list rather than the statistic's; populateExpression writes them back in
            // createEntity.
            ArrayList<ExpressionOperand> operands = new ArrayList<>();
            if (entity.expression != null && entity.expression.operands != null) {
                operands.addAll(entity.expression.operands);
            }

            // Inside this lambda, this refers to the fragment.
            operandAdapter = new StatisticAdapter(this);
            operandAdapter.setSource(entitySource);

            expressionView.bindData(operandAdapter, operands);
        });


        return p;
    }

    /**
     * After detach, getEntities returns an empty list and a later whenLoaded block builds empty
     * menus.
     */
    @Override
    public final void onDetach() {
        super.onDetach();

        operandProvider = null;
    }
}
