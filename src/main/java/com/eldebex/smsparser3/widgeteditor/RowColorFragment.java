/*
 * Edits the colour settings of one row operand from a widget: a default colour kept as the COLOR
 * parameter of the operand's extension, plus one entry per operand of the row it references.
 * onCreateView makes sure the extension and COLOR parameter exist and looks up the referenced Row2
 * through the listener. It then merges the operand's saved entries with that row's operands and
 * binds them to the ExpressionView through a ColorExpressionAdapter. Picking a colour stores it
 * and repaints the entries through applyColor. DONE writes the edited expression back into the
 * operand and hands it to onSave.
 */
package com.eldebex.smsparser3.widgeteditor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.expression.ColorExpressionAdapter;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.sort.OrderNumberComparator;
import com.eldebex.smsparser3.dialogs.BaseDialogFragment;
import com.eldebex.smsparser3.dialogs.ColorPickerDialog;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;
import java.util.Collections;

public final class RowColorFragment extends ViewModelFragment {

	// views
	private View colorView;
	private ExpressionView expressionView;

	// data
	private ExpressionOperand rowElement;

	// other
	public RowColorListener editorListener;
	private ExpressionViewBuilder elementAdapter;

	/**
	 * The operand travels in the fragment arguments under this key and is read back in onCreate,
	 * so it is also available when the framework recreates the fragment from its arguments.
	 */
	public static RowColorFragment newInstance(ExpressionOperand rowElement) {
		RowColorFragment fragment = new RowColorFragment();
		Bundle b = new Bundle();
		b.putParcelable("com.eldebex.smsparser3.extra.ENTITY", rowElement);
		fragment.setArguments(b);
		return fragment;
	}

	// ------------------------------------------------------------------------
	// Helper methods
	// ------------------------------------------------------------------------

	private View.OnClickListener colorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The picker opens on the stored colour, or on white when the extension has no COLOR
			// parameter.
			Parameter colorParam = rowElement.extension.getParameter(ParameterKey.COLOR);
			int selectedColor = colorParam != null ? Integer.parseInt(colorParam.value) : Color.WHITE;
			ColorPickerDialog.newInstance(selectedColor).setListener(new BaseDialogFragment.ResultListener() {
				@Override
				public void onResult(int selectedColor) {
					// The picked colour replaces the operand's COLOR parameter, and applyColor
					// then repaints the swatch and the entries with it.
					rowElement.extension.addIntParameter(ParameterKey.COLOR, selectedColor);
					applyColor();
				}

				@Override
				public void onResult(Entity entity) { }

				@Override
				public void onResult(String text) { }

				@Override
				public void onResult(ArrayList<ExpressionOperand> operands) { }
			}).showDialog(getActivity());
		}
	};

	/**
	 * Repaints the default-colour swatch from the COLOR parameter and does nothing when that
	 * parameter is absent.
	 */
	private void applyColor() {
		Parameter color = rowElement.extension.getParameter(ParameterKey.COLOR);
		if (color != null) {
			colorView.setBackgroundColor(Integer.valueOf(color.value));

			// apply for adapters
			if (elementAdapter != null) {
				// The cast holds because elementAdapter is only ever assigned a
				// ColorExpressionAdapter, in onCreateView.
				ColorExpressionAdapter adapter = (ColorExpressionAdapter) elementAdapter;
				adapter.defaultColor = Integer.valueOf(color.value);
				ExpressionView expressionView = adapter.getExpressionView();
				if (expressionView.operands != null) {
					// Entries are rebuilt from the operand list rather than recoloured in place,
					// so each new entry view is created with the adapter's updated defaultColor.
					expressionView.gridLayout.removeAllViews();
					for (ExpressionOperand operand : expressionView.operands) {
						expressionView.addEntryView(operand);
					}
					expressionView.updateIndents();
				}
			}
		}
	}

	@Override
	public void onAction(EditorAction action, String tag) {
		switch(action) {

		case DONE:
			if (validateRequiredFields()) {
				if (editorListener != null) {
					// The extension and expression are created on demand so populateExpression
					// always has a target to fill. Nothing is saved when no listener is attached.
					if (rowElement.extension == null) {
						rowElement.extension = new Extension();
					}
					if (rowElement.extension.expression == null) {
						rowElement.extension.expression = new Expression();
					}
					expressionView.populateExpression(rowElement.extension.expression);
					editorListener.onSave(rowElement);
				}
			}
			break;
		}
	}

	@Override
	protected void onHomePressed() {
		ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));
		confirmDialog.listener = new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				if (editorListener != null) {
					editorListener.onCancel();
				}
			}

			@Override
			public void onCancel() { }
		};
		confirmDialog.showDialog(getActivity());
	}

	// ------------------------------------------------------------------------
	// Overrides from Base Fragment
	// ------------------------------------------------------------------------

	@Override
	public String getScreenTitle() {
		return getActivity().getResources().getString(R.string.title_widget_row_color);
	}

	// ------------------------------------------------------------------------
	// Overrides from Fragment
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rowElement = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View content = createContentView(inflater, container, R.layout.fragment_widget_row_color,
				new BottomToolbar.State(false, false, true, null), 0, 0);

		// views
		expressionView = (ExpressionView) content.findViewById(R.id.viewExpression);
		// applyColor and the picker both read rowElement.extension, so the extension must exist
		// before this view can be used.
		colorView = content.findViewById(R.id.viewDefaultColor);
		colorView.setOnClickListener(colorClickListener);

		// A copy of the saved entries is taken before any defaults are added. It is used only to
		// reuse existing settings when matching against the row's operands below.
		ArrayList<ExpressionOperand> rowElements = new ArrayList<>();
		if (rowElement.extension != null && rowElement.extension.expression != null && rowElement.extension.expression.operands != null) {
			rowElements.addAll(rowElement.extension.expression.operands);
		}

		if (rowElement.extension == null) {
			rowElement.extension = new Extension();
		}

		Parameter parameter = rowElement.extension.getParameter(ParameterKey.COLOR);
		int defaultColor = Color.BLACK;
		// A missing colour is stored as black, so from here on the COLOR parameter always exists
		// while this view is shown.
		if (parameter == null) {
			rowElement.extension.addIntParameter(ParameterKey.COLOR, Color.BLACK);
		} else {
			defaultColor = Integer.valueOf(parameter.value);
		}

		// elementAdapter is assigned only further down, so on a first view creation this call sets
		// just the swatch background.
		applyColor();

		Row2 row2 = null;
		if (editorListener != null) {
			ArrayList<Entity> operands = editorListener.loadOperands(EntityType.ROW);
			for (Entity operand : operands) {
				// Every ROW entity is compared against the operand's entityId; if none matches,
				// row2 stays null and the expression is bound with no entries.
				if (operand.getUuid().equals(rowElement.entityId)) {
					row2 = (Row2) operand;
				}
			}
		}

		elementAdapter = new ColorExpressionAdapter(this, row2, defaultColor);
		elementAdapter.setSource(adapterListener);

		ArrayList<ExpressionOperand> bindElements = new ArrayList<>();
		if (row2 != null && row2.expression != null && row2.expression.operands != null) {
			bindElements.addAll(row2.expression.operands);
		}

		// The row's operands are sorted by order number so the entries appear in the row's own
		// order.
		Collections.sort(bindElements, new OrderNumberComparator());

		// Order numbers are reassigned densely from 1. For example, row operands with order
		// numbers 5, 2 and 9 are sorted to 2, 5, 9 and their entries get 1, 2 and 3. Saved entries
		// whose entity no longer belongs to the row are dropped, and if two saved entries share an
		// entityId, the first one is reused.
		int counter = 1;
		ArrayList<ExpressionOperand> elements = new ArrayList<>();
		for (ExpressionOperand bindElement : bindElements) {

			ExpressionOperand element = null;
			for (ExpressionOperand re : rowElements) {
				if (re.entityId.equals(bindElement.getUuid())) {
					element = re;
					break;
				}
			}

			// A row operand with no saved entry gets a fresh WIDGET_ITEM entry pointing at it.
			if (element == null) {
				element = new ExpressionOperand();
				element.setType(ScriptToken.WIDGET_ITEM);
				element.entityId = bindElement.getUuid();
			}

			element.orderNumber = counter++;
			if (element.extension == null) {
				element.extension = new Extension();
			}

			elements.add(element);
		}

		expressionView.bindData(elementAdapter, elements);

		return content;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener makes every later callback skip its listener call, because each
		// use above checks for null.
		editorListener = null;
	}

	/**
	 * Assigned when the fragment is constructed, so it is already set when onCreateView hands it
	 * to the adapter. Selecting an entity has no effect in this editor.
	 */
	ExpressionViewBuilder.EntitySource adapterListener = new ExpressionViewBuilder.EntitySource() {
		@Override
		public void onEntitySelected(ExpressionOperand expressionOperand) { }

		@Override
		public ArrayList<Entity> getEntities(EntityType type) {
			if (editorListener != null) {
				return editorListener.loadOperands(type);
			}
			return new ArrayList<>();
		}
	};

	public interface RowColorListener {
		void onSave(ExpressionOperand rowElement);
		void onCancel();

		ArrayList<Entity> loadOperands(EntityType type);
	}

}
