/*
 * Builds the formula editor: an ExpressionFragment with a smaller menu than the condition screen,
 * offering groups, variables, arithmetic and brackets, date-time diff and get-number, and number
 * input. It has no comparison, logic or text leaves, and no dates flag. Token handling, saving and
 * validation all come from ExpressionFragment.
 */
package com.eldebex.smsparser3.editor;

import android.os.Bundle;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;

import java.util.ArrayList;

public final class FormulaFragment extends ExpressionFragment {

    /**
     * Stores only the operand, under the key ExpressionFragment.onCreate reads; no dates flag is
     * passed.
     */
    public static FormulaFragment newInstance(ExpressionOperand entity) {
        FormulaFragment formulaFragment = new FormulaFragment();

        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        formulaFragment.setArguments(args);

        return formulaFragment;
    }

    /**
     * Built once per view creation, and the group and variable lists are read from the listener as
     * it is at that time.
     */
    @Override
    protected ArrayList<Menu2> createMenu() {
        final ArrayList<Menu2> list = new ArrayList<>();

        list.add(new Menu2(R.string.menu_select_group, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                // Without a listener, the group category is empty.
                if (listener != null) {
                    for (Entity e : listener.getEntities(EntityType.GROUP)) {
                        Group2 group = (Group2) e;
                        add(new Leaf(EditorAction.SELECT_GROUP, group.caption, group.getUuid()));
                    }
                }
            }}));
        }}));

        list.add(new Menu2(R.string.menu_select_variable, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                if (listener != null) {
                    for (Entity e : listener.getEntities(EntityType.VARIABLE)) {
                        Variable2 variable = (Variable2) e;
                        add(new Leaf(EditorAction.SELECT_VARIABLE, variable.caption, variable.getUuid()));
                    }
                }
            }}));
        }}));

        list.add(new Menu2(R.string.menu_math, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.PLUS, R.string.menu_plus));
                add(new Leaf(EditorAction.MINUS, R.string.menu_minus));
                add(new Leaf(EditorAction.MULTIPLY, R.string.menu_multiply));
                add(new Leaf(EditorAction.DIVIDE, R.string.menu_divide));
                add(new Leaf(EditorAction.BRACKET_LEFT, R.string.menu_bracket_left));
                add(new Leaf(EditorAction.BRACKET_RIGHT, R.string.menu_bracket_right));
            }}));
        }}));

        // Only diff and get-number are offered; both pass a child operand to the listener instead
        // of appending a token.
        list.add(new Menu2(R.string.menu_date_time, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.DATE_TIME_DIFF, R.string.menu_date_time_diff));
                add(new Leaf(EditorAction.DATE_TIME_GET_NUMBER, R.string.menu_date_time_get_number));
            }}));
        }}));

        // Adds numbers only; the condition screen's text option is not offered here.
        list.add(new Menu2(R.string.menu_other, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.ADD_NUMBER, R.string.menu_add_number));
            }}));
        }}));

        return list;
    }

    @Override
    public final String getScreenTitle() {
        // Requires an attached activity, since getActivity() is dereferenced without a check.
        return getActivity().getResources().getString(R.string.title_formula);
    }
}
