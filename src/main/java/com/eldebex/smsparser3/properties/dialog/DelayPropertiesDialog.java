/*
 * Edits a delay extension. The factory stores the extension in the arguments, and the base class
 * copies it in onCreate. createContentView then fills the delay view from that copy's DELAY
 * parameter, or resets the view when the parameter is absent. The view then gets a reference to
 * the same copy, and buildEntity hands that copy back as it is, without reading the view.
 */
package com.eldebex.smsparser3.properties.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.views.DelayView;

public final class DelayPropertiesDialog extends PropertiesDialog {

	/**
	 * The argument key must match the one PropertiesDialog.onCreate reads and copies.
	 */
	public static DelayPropertiesDialog newInstance(Extension parameter) {
		DelayPropertiesDialog dialog = new DelayPropertiesDialog();
		Bundle arguments = new Bundle();
		arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", parameter);
		dialog.setArguments(arguments);
		return dialog;
	}

    private DelayView delayView;

	@Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.dialog_profile_task_item_propreties, container, false);
        delayView = (DelayView) contentView.findViewById(R.id.viewDelay);
        Parameter parameter = entity.getParameter(ParameterKey.DELAY);
        if (parameter != null)
            delayView.delayEdit.setText(parameter.value);
        else
            delayView.resetDelay();
        delayView.parameter = entity;
        return contentView;
	}

	@Override
	protected final Extension buildEntity() {
        return entity;
	}

}
