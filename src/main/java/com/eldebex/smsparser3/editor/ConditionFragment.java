/*
 * Builds the condition editor: a screen where the user assembles an if-expression from operand
 * tokens picked in a bottom-toolbar menu, with dates optionally allowed. newInstance packs the
 * operand being edited and the dates flag into the fragment arguments, and onCreate reads the flag
 * back after the parent class has read the operand. createMenu runs when the parent builds its
 * view. It reads the entity lists from the listener at that moment, so groups and variables added
 * later do not appear until the view is built again. Every leaf it offers is turned into an
 * operand by the parent's onAction.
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

public final class ConditionFragment extends ExpressionFragment {
    /**
     * Read from the arguments in onCreate; decides whether the menu offers the current date-time
     * and today's date leaves.
     */
    private boolean datesEnabled;

    /**
     * The entity is stored under the same key that ExpressionFragment.onCreate reads, so both keys
     * must stay in step with the parent class.
     */
    public static ConditionFragment newInstance(ExpressionOperand entity, boolean datesEnabled) {
        ConditionFragment fragment = new ConditionFragment();

        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        args.putBoolean("com.eldebex.smsparser3.extra.DATES_ENABLED", datesEnabled);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, and before onCreateView per the fragment lifecycle, so the
        // flag is set before createMenu reads it.
        this.datesEnabled = getArguments().getBoolean("com.eldebex.smsparser3.extra.DATES_ENABLED");
    }

    @Override
    protected ArrayList<Menu2> createMenu() {
        final ArrayList<Menu2> list = new ArrayList<>();

        list.add(new Menu2(R.string.menu_select_group, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                // With no listener set yet, this category stays empty, and the menu shows no
                // groups.
                if (listener != null) {
                    for (Entity e : listener.getEntities(EntityType.GROUP)) {
                        Group2 group = (Group2) e;
                        // The group's caption is the label and its uuid goes with the leaf;
                        // onAction turns SELECT_GROUP into a GROUP operand that holds that id.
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

        list.add(new Menu2(R.string.menu_other, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.ADD_NUMBER, R.string.menu_add_number));
                add(new Leaf(EditorAction.ADD_TEXT, R.string.menu_add_text));
            }}));
        }}));

        // Lists the same groups as the first menu but tags them DATE_TIME_GROUP, so picking one
        // appends a date-time group operand instead of a plain group operand.
        list.add(new Menu2(R.string.menu_date_time_group, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                if (listener != null) {
                    for (Entity e : listener.getEntities(EntityType.GROUP)) {
                        Group2 group = (Group2) e;
                        add(new Leaf(EditorAction.DATE_TIME_GROUP, group.caption, group.getUuid()));
                    }
                }
            }}));
        }}));

        list.add(new Menu2(R.string.menu_date_time, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                // When dates are disabled, only these two leaves are dropped; diff, add and
                // get-number stay in the menu.
                if (datesEnabled) {
                    add(new Leaf(EditorAction.DATE_TIME_NOW, R.string.menu_date_time_now));
                    add(new Leaf(EditorAction.DATE_TODAY, R.string.menu_date_today));
                }

                // These three actions do not append directly. onAction saves the current
                // expression and passes a new child operand to the listener's onEntityAdded.
                add(new Leaf(EditorAction.DATE_TIME_DIFF, R.string.menu_date_time_diff));
                add(new Leaf(EditorAction.DATE_TIME_ADD, R.string.menu_date_time_add));
                add(new Leaf(EditorAction.DATE_TIME_GET_NUMBER, R.string.menu_date_time_get_number));
            }}));
        }}));

        // IF_OR and IF_AND join comparisons, and validateRequiredFields checks the finished
        // sequence with isIfBlockValid.
        list.add(new Menu2(R.string.menu_conditions, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.IF_OR, R.string.menu_if_or));
                add(new Leaf(EditorAction.IF_AND, R.string.menu_if_and));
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

        // Numeric comparison operators, each appended as a token of the same name by onAction.
        list.add(new Menu2(R.string.menu_equal_number, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.IF_EQUAL, R.string.menu_equal));
                add(new Leaf(EditorAction.IF_NOT_EQUAL, R.string.menu_non_equal));
                add(new Leaf(EditorAction.IF_GREATER, R.string.menu_greater));
                add(new Leaf(EditorAction.IF_LESS, R.string.menu_less));
                add(new Leaf(EditorAction.IF_GREATER_OR_EQUAL, R.string.menu_greater_equal));
                add(new Leaf(EditorAction.IF_LESS_OR_EQUAL, R.string.menu_less_equal));
            }}));
        }}));

        // Text comparison operators, kept in a menu separate from the numeric ones.
        list.add(new Menu2(R.string.menu_equal_string, new ArrayList<Category>() {{
            add(new Category(new ArrayList<Leaf>() {{
                add(new Leaf(EditorAction.IF_COINCIDES, R.string.menu_coincides));
                add(new Leaf(EditorAction.IF_NOT_COINCIDES, R.string.menu_non_coincides));
                add(new Leaf(EditorAction.IF_CONTAINS, R.string.menu_contains));
                add(new Leaf(EditorAction.IF_NOT_CONTAINS, R.string.menu_non_contains));
                add(new Leaf(EditorAction.IF_STARTS_WITH, R.string.menu_starts));
                add(new Leaf(EditorAction.IF_ENDS_WITH, R.string.menu_ends));
            }}));
        }}));

        return list;
    }

    @Override
    public final String getScreenTitle() {
        // Needs the fragment to be attached to an activity, because getActivity() is dereferenced
        // directly.
        return getActivity().getResources().getString(R.string.title_if);
    }
}
