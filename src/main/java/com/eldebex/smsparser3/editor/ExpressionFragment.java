/*
 * Provides the shared editor behind condition and formula screens. It edits an ExpressionOperand's
 * expression as a flat list of operand tokens shown in an ExpressionView. onCreate reads the
 * operand from the arguments, and onCreateView copies its existing operands into the view through
 * an OperandAdapter. It also installs the toolbar menu that each subclass supplies through
 * createMenu. Toolbar picks arrive in onAction, which either appends a token to the view or, for
 * nested operands, writes the view back into the entity and asks the listener to open a child
 * editor. On DONE the expression is validated, written back and handed to onExpressionDone.
 */
package com.eldebex.smsparser3.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.OperandAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.ExpressionView;
import com.eldebex.smsparser3.views.BottomToolbar.State;

import java.util.ArrayList;

public abstract class ExpressionFragment extends BaseFragment {
    /**
     * The operand being edited. buildExpressionEntity mutates it in place and returns this same
     * object to the listener.
     */
    protected ExpressionOperand entity;

    /**
     * Set from outside through setListener. Every use is null-checked, and with no listener set,
     * done, child and home events are dropped and entity lists come back empty.
     */
    protected ExpressionListener listener;
    protected ExpressionViewBuilder controller;
    protected ExpressionView expressionView;
    /**
     * Lets the adapter reach the listener without holding it directly. Each call reads the current
     * listener field, so a listener set after the view is built is still used.
     */
    ExpressionViewBuilder.EntitySource controllerCallbacks = new ExpressionViewBuilder.EntitySource() {
        @Override
        public ArrayList<Entity> getEntities(EntityType type) {
            // Returns a fresh empty list rather than null, so callers can iterate it without a
            // check.
            if (listener != null)
                return listener.getEntities(type);
            else
                return new ArrayList<>();
        }

        @Override
        public void onEntitySelected(ExpressionOperand expressionEntity) {
            // The parent is rebuilt from the view first, so operands typed so far are kept before
            // the child editor takes over.
            if (listener != null)
                listener.onEntityAdded(buildExpressionEntity(), expressionEntity);
        }
    };

    // Writes the operands shown in the view into the entity's expression and returns the entity.
    private ExpressionOperand buildExpressionEntity() {
        // Extension and Expression are created on first write, so an operand that had no
        // expression can still be saved; this reads expressionView, so it is valid only after
        // onCreateView.
        if (entity.extension == null)
            entity.extension = new Extension();
        if (entity.extension.expression == null)
            entity.extension.expression = new Expression();

        // Overwrites the stored expression with the view's current operands; the view, not the
        // entity, holds the working state while editing.
        expressionView.populateExpression(entity.extension.expression);

        return entity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass factories store the operand under this key, and a missing argument leaves
        // entity null and fails in onCreateView.
        this.entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createMenu is called here, so the subclass menu is built each time the view is created,
        // and it sees the listener and fields as they are at that point.
        View v = createContentView(
                inflater, container, R.layout.fragment_expression,
                new State(false, false, true, createMenu()),
                0, 0);

        expressionView = v.findViewById(R.id.viewExpression);

        // A new list is given to the view, so appends in the view change the entity's operand list
        // only through buildExpressionEntity.
        ArrayList<ExpressionOperand> list = new ArrayList<>();
        if (entity.extension != null && entity.extension.expression != null && entity.extension.expression.operands != null)
            list.addAll(entity.extension.expression.operands);

        controller = new OperandAdapter(this);
        // The entity source is attached before bindData, so the adapter can already reach the
        // listener while the bound data is set up.
        controller.setSource(controllerCallbacks);
        expressionView.bindData(controller, list);

        return v;
    }

    /**
     * Handles every toolbar pick. stringId carries the selected entity's id for the group,
     * variable and date-time group cases and is unused by the others. Any action without a case
     * here is ignored.
     */
    @Override
    public final void onAction(EditorAction action, String stringId) {
        switch (action) {
            case DONE:
                // Validation comes first, so an empty or malformed expression shows a toast and is
                // not saved or passed to the listener.
                if (validateRequiredFields() && listener != null)
                    listener.onExpressionDone(buildExpressionEntity());
                break;
            case SELECT_GROUP:
                // Most cases just wrap a ScriptToken of the same name in an operand and append it
                // to the end of the view's sequence.
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.GROUP, stringId));
                break;
            case SELECT_VARIABLE:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.VARIABLE, stringId));
                break;
            case BRACKET_LEFT:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.BRACKET_LEFT));
                break;
            case BRACKET_RIGHT:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.BRACKET_RIGHT));
                break;
            case PLUS:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.PLUS));
                break;
            case MINUS:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.MINUS));
                break;
            case MULTIPLY:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.MULTIPLY));
                break;
            case DIVIDE:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.DIVIDE));
                break;
            case ADD_NUMBER:
                // Number and text operands go through the adapter's applyEntity rather than being
                // appended directly.
                controller.applyEntity(new ExpressionOperand(ScriptToken.NUMBER), false);
                break;
            case ADD_TEXT:
                controller.applyEntity(new ExpressionOperand(ScriptToken.TEXT), false);
                break;
            case IF_EQUAL:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_EQUAL));
                break;
            case IF_NOT_EQUAL:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_NOT_EQUAL));
                break;
            case IF_GREATER:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_GREATER));
                break;
            case IF_GREATER_OR_EQUAL:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_GREATER_OR_EQUAL));
                break;
            case IF_LESS:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_LESS));
                break;
            case IF_LESS_OR_EQUAL:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_LESS_OR_EQUAL));
                break;
            case IF_COINCIDES:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_COINCIDES));
                break;
            case IF_NOT_COINCIDES:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_NOT_COINCIDES));
                break;
            case IF_CONTAINS:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_CONTAINS));
                break;
            case IF_NOT_CONTAINS:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_NOT_CONTAINS));
                break;
            case IF_STARTS_WITH:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_STARTS_WITH));
                break;
            case IF_ENDS_WITH:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_ENDS_WITH));
                break;
            case IF_OR:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_OR));
                break;
            case IF_AND:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_AND));
                break;
            case DATE_TIME_GROUP:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.DATE_TIME_GROUP, stringId));
                break;
            case DATE_TIME_NOW:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.DATE_TIME_NOW));
                break;
            case DATE_TODAY:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.DATE_TODAY));
                break;
            case DATE_TIME_DIFF:
                // Unlike the plain tokens, these three are handed to the listener as a child of
                // the freshly rebuilt parent and are not appended here.
                if (listener != null)
                    listener.onEntityAdded(buildExpressionEntity(), new ExpressionOperand(ScriptToken.DATE_TIME_DIFF));
                break;
            case DATE_TIME_ADD:
                if (listener != null)
                    listener.onEntityAdded(buildExpressionEntity(), new ExpressionOperand(ScriptToken.DATE_TIME_ADD));
                break;
            case DATE_TIME_GET_NUMBER:
                if (listener != null)
                    listener.onEntityAdded(buildExpressionEntity(), new ExpressionOperand(ScriptToken.DATE_TIME_GET_NUMBER));
                break;
        }

    }

    @Override
    protected final void onHomePressed() {
        // Home is only forwarded, and nothing is written back, so unsaved edits in the view are
        // not stored in entity.
        if (listener != null) listener.onHomePressed();
    }

    @Override
    public final boolean validateRequiredFields() {
        // The base class check runs first, and the expression checks apply only if it passed.
        boolean success = super.validateRequiredFields();

        if (success) {
            ArrayList<ExpressionOperand> operands = expressionView.getExpressionOperands();
            // An empty sequence fails with its own message before the evaluator is run.
            if (operands.size() == 0) {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
                return false;
            }

            // Both condition and formula screens are checked with isIfBlockValid, and a failure
            // shows one general row error.
            FormulaEvaluator formulaEvaluator = new FormulaEvaluator();
            success = formulaEvaluator.isIfBlockValid(operands);

            if (!success)
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_row);
        }

        return success;
    }

    /**
     * Should be called before onCreateView, because createMenu reads the listener at that point to
     * fill the group and variable menus.
     */
    public final void setListener(ExpressionListener listener) {
        this.listener = listener;
    }

    /**
     * Called during onCreateView, and each subclass returns the menu list for its screen.
     */
    protected abstract ArrayList<Menu2> createMenu();

    /**
     * Implemented by the host: it supplies entity lists, receives the finished operand, and opens
     * child editors through onEntityAdded with the parent already rebuilt.
     */
    public interface ExpressionListener {
        ArrayList<Entity> getEntities(EntityType type);

        void onHomePressed();

        void onExpressionDone(ExpressionOperand entity);

        void onEntityAdded(ExpressionOperand parentEntity, ExpressionOperand childEntity);
    }
}
