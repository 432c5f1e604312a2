/*
 * Edits how one item of a widget is laid out and drawn, using a tabbed pager whose tabs depend on
 * the item's token. onCreate decodes the token. createContentView builds the tab titles and, in
 * the same order, the page views, then loads the copy's stored columns, scale or gravity, color
 * and size into the controls. validate adds the click-action check after the base required-field
 * check. buildEntity writes the controls back into the copy and drops column settings left at "not
 * set".
 */
package com.eldebex.smsparser3.properties.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ViewPagerAdapter;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScaleType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.views.ClickActionView;
import com.eldebex.smsparser3.views.ColorPickerView;
import com.eldebex.smsparser3.views.GravityPickerView;

import java.util.ArrayList;

public final class WidgetPropertiesDialog extends PropertiesDialog {

    /**
     * Unlike the operand dialog, no entity id is passed here, only the extension and the item
     * token.
     */
    public static WidgetPropertiesDialog newInstance(Extension parameter, ScriptToken operandType) {
        WidgetPropertiesDialog dialog = new WidgetPropertiesDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", parameter);
        arguments.putInt("com.eldebex.smsparser3.extra.OPERAND_TYPE", operandType.code);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Decides the tab set: IMAGE gets a scale tab, ROW gets no middle tab, and any other token
     * gets a color tab.
     */
    private ScriptToken operandType;

    private ClickActionView clickActionView;
    private RadioButton centerRadio;
    private RadioButton fitCenterRadio;
    private RadioButton centerCropRadio;
    private RadioButton fitXyRadio;
    private ViewPager viewPager;
    private NumberPicker columnsPicker;
    private NumberPicker firstColumnPicker;
    private NumberPicker sizePicker;
    private GravityPickerView gravityPicker;
    private ColorPickerView colorPicker;

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.dialog_widget_properties, container, false);
        viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);
        // Eleven labels for picker values 0 to 10, so value 0 reads as not set and value n reads
        // as n.
        String[] numbersListForPicker = new String[]{getActivity().getResources().getString(R.string.not_set), "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        // Titles and page views are added in the same order (main, then optional scale or color,
        // then click), so index i of one list matches index i of the other.
        ArrayList<String> titlesList = new ArrayList<String>();
        titlesList.add(getResources().getString(R.string.title_widget_tab_main));
        if (operandType == ScriptToken.IMAGE) {
            titlesList.add(getResources().getString(R.string.title_widget_item_tab_scale));
        } else if (operandType != ScriptToken.ROW) {
            titlesList.add(getResources().getString(R.string.title_widget_item_tab_color));
        }
        titlesList.add(getResources().getString(R.string.title_widget_item_tab_click));
        ArrayList<View> views = new ArrayList<View>();
        View main = inflater.inflate(R.layout.tab_widget_item_properties_main, viewPager, false);
        columnsPicker = (NumberPicker) main.findViewById(R.id.numberPickerColumns);
        firstColumnPicker = (NumberPicker) main.findViewById(R.id.numberPickerFirstColumn);
        sizePicker = (NumberPicker) main.findViewById(R.id.numberPickerSize);
        gravityPicker = (GravityPickerView) main.findViewById(R.id.gravityPicker);
        // Images take neither gravity nor size here, so those controls are hidden on the main tab.
        if (operandType == ScriptToken.IMAGE) {
            main.findViewById(R.id.textViewGravity).setVisibility(View.GONE);
            gravityPicker.setVisibility(View.GONE);
            main.findViewById(R.id.textViewSize).setVisibility(View.GONE);
            sizePicker.setVisibility(View.GONE);
        }
        views.add(main);
        if (operandType == ScriptToken.IMAGE) {
            View scaleView = inflater.inflate(R.layout.tab_widget_item_properties_scale, viewPager, false);
            centerRadio = (RadioButton) scaleView.findViewById(R.id.radioButtonScaleCenter);
            fitCenterRadio = (RadioButton) scaleView.findViewById(R.id.radioButtonScaleFitCenter);
            centerCropRadio = (RadioButton) scaleView.findViewById(R.id.radioButtonScaleCenterCrop);
            fitXyRadio = (RadioButton) scaleView.findViewById(R.id.radioButtonScaleFitXY);
            views.add(scaleView);
        } else if (operandType != ScriptToken.ROW) {
            View colorView = inflater.inflate(R.layout.tab_widget_item_properties_color, viewPager, false);
            colorPicker = (ColorPickerView) colorView.findViewById(R.id.colorPickerView);
            // Black is the starting color and is kept when no stored COLOR parses.
            colorPicker.setColor(Color.BLACK);
            views.add(colorView);
        }
        View clickTab = inflater.inflate(R.layout.tab_widget_item_properties_click, viewPager, false);
        clickActionView = (ClickActionView) clickTab.findViewById(R.id.clickActionView);
        views.add(clickTab);
        // Both column pickers span 0 to 10, so each value lines up with one label above.
        columnsPicker.setMinValue(0);
        columnsPicker.setMaxValue(10);
        columnsPicker.setDisplayedValues(numbersListForPicker);
        firstColumnPicker.setMinValue(0);
        firstColumnPicker.setMaxValue(10);
        firstColumnPicker.setDisplayedValues(numbersListForPicker);
        ViewPagerAdapter adapter = new ViewPagerAdapter(views, titlesList);
        viewPager.setAdapter(adapter);
        // Without a listener, the click-action view is bound to an empty task list.
        ArrayList<Entity> tasks = new ArrayList<Entity>();
        if (listener != null) {
            tasks.addAll(listener.getEntities(EntityType.TASK));
        }
        // The view receives the same copy that buildEntity returns.
        clickActionView.bind(tasks, entity);
        Parameter parameter = entity.getParameter(ParameterKey.COLUMNS);
        // A stored value that fails to parse is ignored, and the picker stays at 0, shown as not
        // set.
        if (parameter != null) {
            try {
                columnsPicker.setValue(Integer.parseInt(parameter.value));
            } catch (Exception e) {
            }
        }
        parameter = entity.getParameter(ParameterKey.FIRST_COLUMN);
        if (parameter != null) {
            try {
                firstColumnPicker.setValue(Integer.parseInt(parameter.value));
            } catch (Exception e) {
            }
        }
        if (operandType == ScriptToken.IMAGE) {
            parameter = entity.getParameter(ParameterKey.SCALE);
            ScaleType scaleType = ScaleType.UNSPECIFIED;
            if (parameter != null) {
                // The stored SCALE is used as an index into values(), so it matches the code
                // written by buildEntity only while each code equals its ordinal.
                scaleType = ScaleType.values()[Integer.valueOf(parameter.value)];
            }
            switch (scaleType) {
                case CENTER:
                    centerRadio.setChecked(true);
                    break;
                case FIT_CENTER:
                    fitCenterRadio.setChecked(true);
                    break;
                case CENTER_CROP:
                    centerCropRadio.setChecked(true);
                    break;
                case FIT_XY:
                    fitXyRadio.setChecked(true);
                    break;
                // With no stored scale, no radio is checked, and buildEntity then stores
                // UNSPECIFIED again.
                case UNSPECIFIED:
                    break;
            }
        } else {
            gravityPicker.setData(entity);
            parameter = entity.getParameter(ParameterKey.COLOR);
            if (parameter != null) {
                try {
                    colorPicker.setColor(Integer.parseInt(parameter.value));
                } catch (Exception e) {
                }
            }
            // Line tokens allow sizes 1 to 10; every other non-image token allows 1 to 100.
            sizePicker.setMinValue(1);
            if (operandType == ScriptToken.LINE_HORIZONTAL || operandType == ScriptToken.LINE_VERTICAL)
                sizePicker.setMaxValue(10);
            else
                sizePicker.setMaxValue(100);
            // Size 14 is used when SIZE is missing or is not a number.
            int size = 14;
            parameter = entity.getParameter(ParameterKey.SIZE);
            if (parameter != null) {
                try {
                    size = Integer.parseInt(parameter.value);
                } catch (Exception e) {
                }
            }
            sizePicker.setValue(size);
        }
        return contentView;
    }

    @Override
    protected final boolean validate() {
        boolean result = super.validate();
        if (result) {
            return clickActionView.validate();
        } else {
            return result;
        }
    }

    @Override
    protected final Extension buildEntity() {
        clickActionView.getData();
        if (operandType == ScriptToken.IMAGE) {
            ScaleType scaleType = ScaleType.UNSPECIFIED;
            // The first checked radio wins, in this order; with none checked, SCALE is stored as
            // UNSPECIFIED's code.
            if (centerRadio.isChecked()) {
                scaleType = ScaleType.CENTER;
            } else if (centerCropRadio.isChecked()) {
                scaleType = ScaleType.CENTER_CROP;
            } else if (fitCenterRadio.isChecked()) {
                scaleType = ScaleType.FIT_CENTER;
            } else if (fitXyRadio.isChecked()) {
                scaleType = ScaleType.FIT_XY;
            }
            entity.addIntParameter(ParameterKey.SCALE, scaleType.code);
        } else {
            gravityPicker.getData();
            // Size is saved for ROW as well, while color is saved only for tokens that built a
            // color tab.
            entity.addIntParameter(ParameterKey.SIZE, sizePicker.getValue());
            if (operandType != ScriptToken.ROW)
                entity.addIntParameter(ParameterKey.COLOR, colorPicker.getColor());
        }
        // Columns are stored only when a value other than "not set" is picked
        entity.removeParameter(ParameterKey.COLUMNS);
        entity.removeParameter(ParameterKey.FIRST_COLUMN);
        // Example: columns at 3 and first column at 0 stores COLUMNS=3 and no FIRST_COLUMN.
        if (columnsPicker.getValue() > 0)
            entity.addIntParameter(ParameterKey.COLUMNS, columnsPicker.getValue());
        if (firstColumnPicker.getValue() > 0)
            entity.addIntParameter(ParameterKey.FIRST_COLUMN, firstColumnPicker.getValue());
        return entity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before createContentView, which branches on this token; the stored code
        // must equal the token's ordinal.
        operandType = ScriptToken.values()[getArguments().getInt("com.eldebex.smsparser3.extra.OPERAND_TYPE")];
    }

}
