/*
 * Lets the user pick one of five ValueSource modes for a date, together with the value that mode
 * needs. Five toggle buttons act as a single-choice group. selectButton checks one button,
 * unchecks the others and flips the ViewFlipper to child 0 or 2, or to child 1, where a new
 * FieldAdapter lists the entities that suit the mode. setData must be called first with the entity
 * list and the saved selection; until then every click falls back to resetSelection. getData reads
 * the checked button, the adapter's selected key or the picker's Calendar back into a
 * DateSelection, and isValid tells whether that result is complete.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.FieldAdapter;
import com.eldebex.smsparser3.adapters.base.SingleChoiceAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model.type.ValueSource;

import java.util.ArrayList;
import java.util.Calendar;

public class DateSourceView extends RelativeLayout {

    private Context context;
    private ViewFlipper viewFlipper;
    /**
     * These buttons are kept so that exactly one is checked; getData tests them in this order and
     * takes the first checked one.
     */
    private ToggleButton dateNowButton, dateGroupButton, groupValueButton, variableValueButton, dateCustomButton;
    private EmptyRecyclerView recyclerView;
    /**
     * Replaced by a new FieldAdapter on every switch to a list mode, and null until the first such
     * switch.
     */
    private SingleChoiceAdapter adapter;
    /**
     * The full entity list from setData. It stays null before that call, which makes selectButton
     * ignore the requested button.
     */
    private ArrayList<Entity> items;
    private DateTimePickerView dateTimePicker;

    public DateSourceView(final Context context) {
        super(context);
        initView(context);
    }

    public DateSourceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(final Context context) {
        this.context = context;

        // Inflating with this as root attaches the layout to this view, so the findViewById calls
        // below search the inflated children.
        final View layout = LayoutInflater.from(this.context).inflate(R.layout.view_date_source, this);
        dateNowButton = (ToggleButton) layout.findViewById(R.id.buttonDateNow);
        dateGroupButton = (ToggleButton) layout.findViewById(R.id.buttonDateGroup);
        groupValueButton = (ToggleButton) layout.findViewById(R.id.buttonGroupValue);
        variableValueButton = (ToggleButton) layout.findViewById(R.id.buttonVariableValue);
        dateCustomButton = (ToggleButton) layout.findViewById(R.id.buttonDateCustom);

        viewFlipper = (ViewFlipper) layout.findViewById(R.id.viewFlipper);
        recyclerView = (EmptyRecyclerView) layout.findViewById(R.id.emptyRecyclerView);

        dateTimePicker = (DateTimePickerView) layout.findViewById(R.id.dateTimePicker);

        // clickListener is already set here although it is declared below, because Java runs field
        // initializers before the constructor body that calls initView.
        dateNowButton.setOnClickListener(this.clickListener);
        dateGroupButton.setOnClickListener(this.clickListener);
        groupValueButton.setOnClickListener(this.clickListener);
        variableValueButton.setOnClickListener(this.clickListener);
        dateCustomButton.setOnClickListener(this.clickListener);

        recyclerView.getRecyclreView().setHasFixedSize(true);
        recyclerView.getRecyclreView().setLayoutManager(new LinearLayoutManager(this.context));
        // A null animator turns off item change animations, so selecting a row redraws without a
        // fade.
        recyclerView.getRecyclreView().setItemAnimator(null);

        recyclerView.setEmptyText(R.string.list_empty_message);

        // Starts with the custom button checked and ViewFlipper child 0 shown, before any data
        // exists.
        this.resetSelection();
    }

    final private OnClickListener clickListener = view -> DateSourceView.this.selectButton((ToggleButton) view);

    /**
     * A ToggleButton flips its own state before the listener runs, so clicking the already checked
     * button unchecks it first; unchecking all five and then checking the given one keeps exactly
     * one checked.
     */
    private void selectButton(final ToggleButton button) {
        if (this.items != null) {
            this.dateNowButton.setChecked(false);
            this.dateGroupButton.setChecked(false);
            this.groupValueButton.setChecked(false);
            this.variableValueButton.setChecked(false);
            this.dateCustomButton.setChecked(false);
            button.setChecked(true);

            final ArrayList<Entity> itemsToShow;
            switch (button.getId()) {
                // Lists every Group2 whatever its value type, while the next case keeps only
                // DATETIME groups. For example, items holding a text Group2, a DATETIME Group2 and
                // a DATETIME Variable2 give two rows here, one in the group-value list and one in
                // the variable-value list.
                case R.id.buttonDateGroup:
                    itemsToShow = new ArrayList<>();
                    for (Entity entity : this.items) {
                        if (entity instanceof Group2) {
                            itemsToShow.add(entity);
                        }
                    }
                    this.showItems(itemsToShow);
                    break;
                case R.id.buttonGroupValue:
                    itemsToShow = new ArrayList<>();
                    for (Entity entity : this.items) {
                        if (entity instanceof Group2) {
                            if (((Group2) entity).getType() == ValueType.DATETIME) {
                                itemsToShow.add(entity);
                            }
                        }
                    }
                    this.showItems(itemsToShow);
                    break;
                case R.id.buttonVariableValue:
                    itemsToShow = new ArrayList<>();
                    for (Entity entity : this.items) {
                        if (entity instanceof Variable2) {
                            if (((Variable2) entity).getType() == ValueType.DATETIME) {
                                itemsToShow.add(entity);
                            }
                        }
                    }
                    this.showItems(itemsToShow);
                    break;
                // These two modes build no list and leave the previous adapter in place, which
                // getData then ignores.
                case R.id.buttonDateNow:
                    this.viewFlipper.setDisplayedChild(0);
                    break;
                case R.id.buttonDateCustom:
                    this.viewFlipper.setDisplayedChild(2);
                    break;
            }
        } else {
            // Without items the click is undone: custom is checked again and child 0 is shown.
            this.resetSelection();
        }
    }

    /**
     * Scans the current adapter's rows in order and selects the first whose UUID equals the given
     * string. With no match, or a null uuid or adapter, the row chosen by showItems stays
     * selected.
     */
    private void selectItemByName(final String uuid) {
        if (this.adapter != null && uuid != null) {
            int position = 0;
            for (Entity entity : this.adapter.getItems()) {
                if (entity.getUuid().equals(uuid)) {
                    this.adapter.selectPosition(position);
                    break;
                }
                position++;
            }
        }
    }

    /**
     * Builds a fresh adapter over the filtered list each time, so no earlier selection carries
     * over, and preselects row 0 so a non-empty list always has a choice.
     */
    private void showItems(final ArrayList<Entity> items) {
        this.viewFlipper.setDisplayedChild(1);
        this.adapter = new FieldAdapter(this.context, this.recyclerView, items);
        this.recyclerView.setAdapter(adapter);
        this.adapter.selectPosition(0);
    }

    /**
     * Checks only the custom button and shows child 0, leaving items and adapter untouched.
     */
    private void resetSelection() {
        this.dateNowButton.setChecked(false);
        this.dateGroupButton.setChecked(false);
        this.groupValueButton.setChecked(false);
        this.variableValueButton.setChecked(false);
        this.dateCustomButton.setChecked(true);
        this.viewFlipper.setDisplayedChild(0);
    }

    /**
     * Stores the list, then replays the saved selection through selectButton, so the same
     * filtering and flipping as a click apply. When recursive is false the date-now button is
     * hidden, and nothing here shows it again.
     */
    final public void setData(final ArrayList<Entity> items, final DateSelection selected, final boolean recursive) {
        this.items = items;
        if (!recursive) {
            this.dateNowButton.setVisibility(GONE);
        }
        // Switching on a null mode throws NullPointerException. Any mode not listed reaches the
        // custom branch through the default label placed above it.
        switch (selected.mode) {
            case DATE_NOW:
                this.selectButton(this.dateNowButton);
                break;
            case DATE_GROUP:
                this.selectButton(this.dateGroupButton);
                // Must follow selectButton, whose showItems creates the adapter that this
                // searches.
                this.selectItemByName(selected.value);
                break;
            case GROUP_VALUE:
                this.selectButton(this.groupValueButton);
                this.selectItemByName(selected.value);
                break;
            case VARIABLE_VALUE:
                this.selectButton(this.variableValueButton);
                this.selectItemByName(selected.value);
                break;
            default:
            case CUSTOM:
                this.selectButton(this.dateCustomButton);
                // A null date leaves the picker on whatever date it already holds.
                if (selected.date != null) {
                    this.dateTimePicker.setDate(selected.date);
                }
                break;
        }
    }

    // List-based sources are only valid once an item has been selected.
    public final boolean isValid() {
        // Because && binds tighter than ||, this is true whenever no list button is checked, and
        // otherwise only when the adapter has a selected key. The adapter is read only in the
        // second case, and only selectButton can check a list button, after showItems has created
        // an adapter.
        return !this.dateGroupButton.isChecked() && !this.groupValueButton.isChecked() && !this.variableValueButton.isChecked() || this.adapter.getSelectedKey() != null;
    }

    public DateSelection getData() {
        final DateSelection result = new DateSelection();

        // If no button were checked, mode, value and date would all stay null.
        if (this.dateNowButton.isChecked()) {
            result.mode = ValueSource.DATE_NOW;
        } else if (this.dateGroupButton.isChecked()) {
            result.mode = ValueSource.DATE_GROUP;
            // setData later passes this value to selectItemByName, which compares it with entity
            // UUIDs.
            result.value = this.adapter.getSelectedKey();
        } else if (this.groupValueButton.isChecked()) {
            result.mode = ValueSource.GROUP_VALUE;
            result.value = this.adapter.getSelectedKey();
        } else if (this.variableValueButton.isChecked()) {
            result.mode = ValueSource.VARIABLE_VALUE;
            result.value = this.adapter.getSelectedKey();
        } else if (this.dateCustomButton.isChecked()) {
            result.mode = ValueSource.CUSTOM;
            result.date = this.dateTimePicker.getDate();
        }

        return result;
    }

    /**
     * Plain holder passed into setData and out of getData. date is filled only for CUSTOM, and
     * value only for the three list modes.
     */
    public final static class DateSelection {

        public Calendar date;
        public String value;
        public ValueSource mode;

    }

}
