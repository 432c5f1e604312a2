/*
 * Base RecyclerView holder that looks up, once per row view, the controls rows can share: the main
 * content container, a selection check box and radio button, a drag view and a menu button.
 * Subclasses call this constructor first and then add their own fields. Any control missing from a
 * row's layout is left null.
 */
package com.eldebex.smsparser3.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.eldebex.smsparser3.R;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public ViewGroup mainContent;
    public CheckBox selectedCheckBox;
    public RadioButton selectedRadioButton;
    public View dragView;
    public Button menuButton;

    public BaseViewHolder(View ctx)
    {
        super(ctx);

        mainContent = (ViewGroup)ctx.findViewById(R.id.main_content);
        selectedCheckBox = (CheckBox)ctx.findViewById(R.id.checkBoxSelected);
        selectedRadioButton = (RadioButton)ctx.findViewById(R.id.radioButtonSelected);
        dragView = ctx.findViewById(R.id.viewDrag);
        menuButton = (Button)ctx.findViewById(R.id.buttonItemMenu);
    }
}
