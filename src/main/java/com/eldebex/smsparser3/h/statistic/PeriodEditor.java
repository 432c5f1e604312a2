/*
 * Edits a periodic statistic. newInstance parcels the entity into the fragment arguments, onCreate
 * reads it back, and onCreateView fills the caption and calculation-type fields from it. The
 * lambda given to whenLoaded builds the group and variable pick menus from parsers supplied by the
 * host through parserSource, then binds the saved expression operands to the expression view.
 * Toolbar picks arrive in onAction and append operands. validateRequiredFields rejects an empty
 * expression, and createEntity writes the field values back into the same entity object.
 */
package com.eldebex.smsparser3.h.statistic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.StatisticAdapter;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ExpressionView;
import com.eldebex.smsparser3.views.StatisticCalculationTypeView;

import java.util.ArrayList;

public final class PeriodEditor extends StatisticFragment {
    private EditText captionField;
    private StatisticCalculationTypeView calculatingTypeView;
    private ExpressionView expressionView;

    /**
     * Set by the host. When it is null, the pick menus are built empty and getEntities returns an
     * empty list. It is cleared again in onDetach.
     */
    public PeriodListener parserSource;

    /**
     * Read from the arguments in onCreate and changed in place by createEntity, so the object
     * returned there is the one that was read.
     */
    private Statistic2 entity;

    /**
     * Assigned only inside the whenLoaded block in onCreateView.
     */
    private ExpressionViewBuilder expressionAdapter;

    public static PeriodEditor newInstance(Statistic2 entity) {
        PeriodEditor fragment = new PeriodEditor();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gives the expression builder its entity lists by forwarding the requested type to
     * parserSource. Selection callbacks are ignored here.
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

    /**
     * Toolbar leaves carry an entity uuid as data. A group pick becomes a GROUP operand and a
     * variable pick becomes a VARIABLE operand, each appended to the expression view. Any other
     * action goes to the base class unchanged.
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
            default:
                super.onAction(action, data);
        }
    }

    @Override
    public boolean validateRequiredFields() {
        // The base checks run first. The expression check and its toast run only when those checks
        // pass, so this method adds at most one error toast.
        boolean valid = super.validateRequiredFields();
        if (valid) {
            if (expressionView.getExpressionOperands().size() == 0) {
                valid = false;
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
            }
        }
        return valid;
    }

    @Override
    public String getScreenTitle() {
        // Maps the four period types to their title strings. For example, a WEEK statistic gets
        // title_statistic_week.
        int stringId = 0;
        switch (entity.getType()) {
            case DAY:
                stringId = R.string.title_statistic_day;
                break;
            case WEEK:
                stringId = R.string.title_statistic_week;
                break;
            case MONTH:
                stringId = R.string.title_statistic_month;
                break;
            case YEAR:
                stringId = R.string.title_statistic_year;
                break;
        }
        return getActivity().getResources().getString(stringId);
    }

    @Override
    protected Statistic2 createEntity() {
        // Copies the current screen state into the entity: caption first, then calculation type,
        // then expression operands.
        entity.caption = captionField.getText().toString();
        entity.setCalculationType(calculatingTypeView.getType());
        // populateExpression receives the existing Expression and its result is not used, so the
        // object has to exist before the call.
        if (entity.expression == null) {
            entity.expression = new Expression();
        }
        expressionView.populateExpression(entity.expression);

        // The returned entity always has a non-null extension, even though this editor stores
        // nothing in it.
        if (entity.extension == null) {
            entity.extension = new Extension();
        }
        return entity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one used in newInstance, or the entity comes back missing.
        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chart_preview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = createContentView(inflater, container, R.layout.fragment_statistic_periodic, new BottomToolbar.State(false, false, true, null), 0, 0);
        captionField = view.findViewById(R.id.editTextCaption);
        calculatingTypeView = view.findViewById(R.id.calculatingTypeView);
        expressionView = view.findViewById(R.id.viewExpression);

        // Fields that need only the entity are filled at once. Anything that needs parser data
        // waits for the whenLoaded block.
        captionField.setText(entity.caption);
        calculatingTypeView.setType(entity.getCalculationType());

        whenLoaded(() -> {
            ArrayList<Category> group = new ArrayList<>();
            ArrayList<Category> variable = new ArrayList<>();
            if (parserSource != null) {
                // Each PARSER item is cast to Parser2. A parser adds a category to a menu only if
                // it has at least one entry of that kind. For example, a parser with two groups
                // and no variables adds one category with two SELECT_GROUP leaves, and nothing to
                // the variable menu.
                for (Entity item : parserSource.getParserItems(EntityType.PARSER)) {
                    Parser2 parser = (Parser2) item;
                    if (parser.groups != null && parser.groups.size() > 0) {
                        // Each leaf holds the group uuid as its data, which is the value onAction
                        // later wraps in an operand.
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
                }
            }
            // The order in which menus are added is the order they appear in the toolbar: groups
            // first, then variables.
            ArrayList<Menu2> items = new ArrayList<>();
            items.add(new Menu2(R.string.menu_select_group, group));
            items.add(new Menu2(R.string.menu_select_variable, variable));
            contentToolbar.setItems(items);

            // Saved operands are copied into a new list for the view. A missing expression or
            // operand list gives an empty editor.
            ArrayList<ExpressionOperand> addresses = new ArrayList<>();
            if (this.entity.expression != null && this.entity.expression.operands != null) {
                addresses.addAll(this.entity.expression.operands);
            }
            // The adapter is created only after parser data is available, and it gets its entity
            // lists through expressionListener.
            expressionAdapter = new StatisticAdapter(this);
            expressionAdapter.setSource(expressionListener);

            expressionView.bindData(expressionAdapter, addresses);
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference, so later menu builds and entity lookups fall back to empty
        // lists.
        this.parserSource = null;
    }

    /**
     * Implemented by the host to supply entities of a given type, for example all PARSER items.
     */
    public interface PeriodListener {
        ArrayList<Entity> getParserItems(EntityType type);
    }

}
