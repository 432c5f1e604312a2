/*
 * Lets the user pick one gravity value from a set of toggle buttons and stores it as the GRAVITY
 * parameter of an Extension. After inflating its layout it collects the visible toggle buttons and
 * makes them act as a single-choice group. setData checks the button whose tag matches the stored
 * number, and getData writes the checked button's tag back, so each button's tag must hold an
 * integer.
 */
package com.eldebex.smsparser3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;

import java.util.ArrayList;

public class GravityPickerView extends RelativeLayout {

    /**
     * Holds the toggle buttons that were visible when the layout was inflated, in layout order;
     * buttons hidden at that point are never handled.
     */
    private ArrayList<ToggleButton> toggleButtons;
    private Extension data;

    public GravityPickerView(Context context) {
        super(context);
        init(context);
    }

    public GravityPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * A depth-first search adds the buttons of nested groups before later siblings, which keeps
     * layout order.
     */
    private ArrayList<ToggleButton> findToggleButtons(ViewGroup viewGroup) {
        ArrayList<ToggleButton> toggleButtons = new ArrayList<>();
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                ArrayList<ToggleButton> childButtons = findToggleButtons((ViewGroup) view);
                toggleButtons.addAll(childButtons);
            } else if (view instanceof ToggleButton) {
                ToggleButton toggleButton = (ToggleButton) view;
                if (toggleButton.getVisibility() == VISIBLE) {
                    toggleButtons.add(toggleButton);
                }
            }
        }
        return toggleButtons;
    }

    private void init(Context context) {
        inflate(context, R.layout.view_gravity_picker, this);
        //Get all toggle buttons in view
        toggleButtons = findToggleButtons(this);
        for (ToggleButton button : toggleButtons) {
            button.setOnClickListener(clickListener);
        }
    }

    private OnClickListener clickListener = this::onToggleClicked;

    /**
     * Checks only the buttons that share the clicked view's id, so a click acts like a choice in a
     * radio group.
     */
    final void onToggleClicked(View view) {
        for (ToggleButton btn : toggleButtons) {
            btn.setChecked(btn.getId() == view.getId());
        }
    }

    public final void setData(Extension script) {
        this.data = script;
        Parameter gravityParam = script.getParameter(ParameterKey.GRAVITY);
        if (gravityParam != null) {
            // A non-numeric stored value or button tag throws NumberFormatException; when no tag
            // matches, nothing changes.
            int gravity = Integer.parseInt(gravityParam.value);
            for (ToggleButton button : toggleButtons) {
                if (gravity == Integer.parseInt(button.getTag().toString())) {
                    onToggleClicked(button);
                    break;
                }
            }
        }
    }

    /**
     * Needs setData first, because it writes into that Extension. With no button checked, the
     * Extension is returned unchanged.
     */
    public Extension getData() {
        for (ToggleButton button : toggleButtons) {
            if (button.isChecked()) {
                int parameter = Integer.parseInt(button.getTag().toString());
                data.addIntParameter(ParameterKey.GRAVITY, parameter);
                break;
            }
        }
        return data;
    }
}
