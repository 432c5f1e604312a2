/*
 * Edits a Widget's layout expression and shows a rendered preview of it. Setup waits for the view
 * model to load, either running setupContent at once or leaving it as the model's callback.
 * setupContent then builds the toolbar menus (rows grouped by parser, lines, text and image) and
 * binds the widget's operands to the ExpressionView through a WidgetAdapter. Expression changes,
 * line and row menu actions, and saves from the properties dialog call refreshPreview.
 * refreshPreview syncs the view into the entity through getEntity and starts a WidgetRenderTask,
 * whose result WidgetLoadCallback places into contentScroll. DONE validates and passes the widget
 * to onAdd, while the options-menu item passes it to onSave without validation.
 */
package com.eldebex.smsparser3.widgeteditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.WidgetAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.properties.dialog.PropertiesDialog;
import com.eldebex.smsparser3.properties.dialog.WidgetPropertiesDialog2;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.viewModels.WidgetViewModel;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ColumnsIndicatorView;
import com.eldebex.smsparser3.views.ExpressionView;
import com.eldebex.smsparser3.views.MenuButtonView;

import java.util.ArrayList;

public final class WidgetEditorFragment extends ViewModelFragment {

	// views
	ScrollView contentScroll;
	/**
	 * contentScroll and progressBar are package-private because WidgetLoadCallback updates them
	 * directly when a render finishes.
	 */
	View progressBar;
	private ColumnsIndicatorView columnsIndicator;
	private ExpressionView expressionView;

	// data
	private Widget entity;

	// other
	public EditorListener editorListener;
	private ExpressionViewBuilder elementAdapter;

	public static WidgetEditorFragment newInstance(Widget entity) {
		WidgetEditorFragment fragment = new WidgetEditorFragment();
		Bundle b = new Bundle();
		b.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
		fragment.setArguments(b);
		return fragment;
	}

	// ------------------------------------------------------------------------
	// Helper methods
	// ------------------------------------------------------------------------

	private void setupContent() {

		// data for row selection menu
		ArrayList<Category> parserCategories = new ArrayList<>();
		// Without a listener the row menu is built with no categories.
		if (editorListener != null) {
			ArrayList<Entity> operands = editorListener.loadOperands(EntityType.PARSER);
			for (Entity operand : operands) {
				final Parser2 parser = (Parser2) operand;
				// Parsers without rows are skipped, so the row menu never shows an empty category.
				if (parser.rows != null && parser.rows.size() > 0) {
					parserCategories.add(new Category(parser.caption, new ArrayList<Leaf>() {
						{
							for (Row2 row : parser.rows) {
								// Each row leaf is built with SELECT_ROW and the row's UUID,
								// alongside the caption shown in the menu.
								add(new Leaf(EditorAction.SELECT_ROW, row.caption, row.getUuid()));
							}
						}
					}));
				}
			}
		}

		// menu items
		ArrayList<Menu2> menuItems = new ArrayList<>();
		menuItems.add(new Menu2(R.string.menu_select_row, parserCategories));
		menuItems.add(new Menu2(R.string.menu_add_line, new ArrayList<Category>() {
			{
				add(new Category(new ArrayList<Leaf>() {
							{
									add(new Leaf(EditorAction.LINE_HORIZONTAL, R.string.menu_add_line_horizontal));
									add(new Leaf(EditorAction.LINE_VERTICAL, R.string.menu_add_line_vertical));
								}
						}));
			}
		}));

		menuItems.add(new Menu2(R.string.menu_other, new ArrayList<Category>() {
			{
				add(new Category(new ArrayList<Leaf>() {
							{
									add(new Leaf(EditorAction.ADD_TEXT, R.string.menu_add_text));
									add(new Leaf(EditorAction.SELECT_ITEM_IMAGE, R.string.menu_select_image));
								}
						}));
			}
		}));

		// assign items
		contentToolbar.setItems(menuItems);

		ArrayList<ExpressionOperand> elements = new ArrayList<>();
		if (entity.expression != null && entity.expression.operands != null) {
			elements.addAll(entity.expression.operands);
		}

		// elementAdapter is assigned only here, which is why onAction ignores input until the view
		// model has loaded.
		elementAdapter = new WidgetAdapter(WidgetEditorFragment.this);
		final ExpressionViewBuilder.EntitySource adapterListener = new ExpressionViewBuilder.EntitySource() {

			public ArrayList<Entity> getEntities(EntityType type) {
				if (editorListener != null) {
					return editorListener.loadOperands(type);
				}
				return new ArrayList<>();
			}

			@Override
			public void onEntitySelected(ExpressionOperand element) {
				if (editorListener != null) {
					// getEntity is called first so the listener receives the widget with its
					// expression synced from the view.
					editorListener.onElementSelected(getEntity(), element);
				}
			}
		};
		elementAdapter.setSource(adapterListener);
		expressionView.bindData(elementAdapter, elements);

		refreshPreview();
	}

	private void refreshPreview() {
		Widget widget = getEntity();

		// The column count defaults to 1 when the widget has no extension or no COLUMNS parameter.
		Parameter columnsParam = widget.extension != null ? widget.extension.getParameter(ParameterKey.COLUMNS) : null;
		int columns = columnsParam != null ? Integer.parseInt(columnsParam.value) : 1;
		columnsIndicator.set(columns);

		// The progress bar stays visible until WidgetLoadCallback hides it when the render
		// completes.
		progressBar.setVisibility(View.VISIBLE);
		// Each call starts a new render task with its own callback, so several refreshes in a row
		// can each replace the preview when they finish.
		WidgetViewModel model = viewModel;
		WidgetLoadCallback callback = new WidgetLoadCallback(this);
		model.widget = widget;
		// The widget is always the first element of the array passed to WidgetRenderTask, followed by
		// model.parsers.
		ArrayList<Entity> renderEntities = new ArrayList<>();
		renderEntities.add(widget);
		renderEntities.addAll(model.parsers);
		new WidgetViewModel.WidgetRenderTask(callback).execute(renderEntities.toArray(new Entity[renderEntities.size()]));
	}

	@Override
	public void onAction(EditorAction action, String tag) {
		// Actions are ignored until the view model has loaded, because the adapter and menus exist
		// only after setupContent.
		if (!viewModel.loaded) {
			return;
		}

		switch(action) {

		case DONE:
			if (validateRequiredFields()) {
				if (editorListener != null) {
					editorListener.onAdd(getEntity());
				}
			}
			break;

		case ADD_TEXT:
			ExpressionOperand textElement = new ExpressionOperand(ScriptToken.TEXT);
			// A text operand is handed to the adapter's applyEntity instead of being appended
			// directly, and no preview refresh is started here.
			elementAdapter.applyEntity(textElement, false);
			break;

		case SELECT_ROW:
			// The action's tag becomes the new ROW operand's second constructor argument. The
			// entry is appended, passed to the adapter as clicked, and the preview is re-rendered.
			ExpressionOperand rowElement = new ExpressionOperand(ScriptToken.ROW, tag);
			expressionView.appendEntry(rowElement);
			elementAdapter.onEntityClicked(rowElement);
			refreshPreview();
			break;

		case SELECT_ITEM_IMAGE:
			if (editorListener != null) {
				// The boolean passed to onEdit is false here and true when the properties dialog's
				// onAdd fires.
				editorListener.onEdit(getEntity(), false);
			}
			break;

		case LINE_HORIZONTAL:
			ExpressionOperand horizontalLineElement = new ExpressionOperand(ScriptToken.LINE_HORIZONTAL);
			expressionView.appendEntry(horizontalLineElement);
			elementAdapter.onEntityClicked(horizontalLineElement);
			refreshPreview();
			break;

		case LINE_VERTICAL:
			ExpressionOperand verticallineElement = new ExpressionOperand(ScriptToken.LINE_VERTICAL);
			expressionView.appendEntry(verticallineElement);
			elementAdapter.onEntityClicked(verticallineElement);
			refreshPreview();
			break;
		}
	}

	@Override
	public boolean validateRequiredFields() {
		// The base checks run first. The expression checks below run only if those pass, and each
		// failure shows its own error message.
		boolean valid = super.validateRequiredFields();
		if (valid) {
			ArrayList<ExpressionOperand> elements = expressionView.getExpressionOperands();
			if (elements.size() == 0) {
				ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
				return false;
			}

			new FormulaEvaluator();
			// Beyond being non-empty, the operand list must pass FormulaEvaluator's if-block check
			// before the widget counts as valid.
			if (!FormulaEvaluator.isIfBlockValid(elements)) {
				ToastNotifier.getInstance().showResourceError(R.string.error_expression_row);
				return false;
			}
		}
		return valid;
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
		return getActivity().getResources().getString(R.string.title_widget);
	}

	/**
	 * This is not a plain getter: every call first writes the ExpressionView's current operands
	 * into entity.expression (creating it if needed). Callers therefore always get the widget as
	 * currently edited, and it is the same object each time.
	 */
	protected Widget getEntity() {
		if (entity.expression == null) {
			entity.expression = new Expression();
		}
		expressionView.populateExpression(entity.expression);

		return entity;
	}

	// ------------------------------------------------------------------------
	// Overrides from Fragment
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_add, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View content = createContentView(inflater, container, R.layout.fragment_widget,
				new BottomToolbar.State(false, false, true, null), 0, 0);

		// views
		contentScroll = (ScrollView) content.findViewById(R.id.viewWidgetContent);
		progressBar = content.findViewById(R.id.progressBar);
		columnsIndicator = (ColumnsIndicatorView) content.findViewById(R.id.columnsIndicatorTop);
		expressionView = (ExpressionView) content.findViewById(R.id.viewExpression);

		contentScroll = (ScrollView) content.findViewById(R.id.viewWidgetContent);
		expressionView.changeListener = new ExpressionView.OnChangeListener() {
			@Override
			public void onChanged() {
				refreshPreview();
			}
		};

		MenuButtonView buttonSettings = (MenuButtonView) content.findViewById(R.id.buttonSettings);
		buttonSettings.setActionListener(settingsListener);

		// If the model is still loading, setupContent is left as its callback, so the menus and
		// bindings appear only once data is available.
		if (viewModel.loaded) {
			setupContent();
		} else {
			viewModel.callback = () -> setupContent();
		}

		return content;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		editorListener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			if (editorListener != null) {
				// Unlike DONE, this path passes the widget on without calling
				// validateRequiredFields.
				editorListener.onSave(getEntity());
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * getEntity returns the same object as entity, so the extension replaced in onSave is the one
	 * the preview reads in refreshPreview.
	 */
	private MenuButtonView.OnActionListener settingsListener = new MenuButtonView.OnActionListener() {
		@Override
		public void onAction() {
			final Widget widget = getEntity();
			// An empty extension is created first so the properties dialog always has one to edit.
			if (widget.extension == null) {
				widget.extension = new Extension();
			}
			WidgetPropertiesDialog2.newInstance(widget.extension).setListener(new PropertiesDialog.Listener() {
				@Override
				public void onDelete() { }

				@Override
				public void onSave(Extension extension) {
					entity.extension = extension;
					refreshPreview();
				}

				@Override
				public void onAdd(Extension extension) {
					if (editorListener != null) {
						widget.extension = extension;
						editorListener.onEdit(widget, true);
					}
				}

				@Override
				public ArrayList<Entity> getEntities(EntityType type) {
					if (editorListener != null) {
						return editorListener.loadOperands(type);
					}
					return new ArrayList<>();
				}
			}).showDialog(getActivity());
		}
	};

	public interface EditorListener {
		void onEdit(Widget entity, boolean refresh);
		void onAdd(Widget entity);
		void onSave(Widget entity);
		void onCancel();

		ArrayList<Entity> loadOperands(EntityType type);
		void onElementSelected(Widget entity, ExpressionOperand element);
	}

}
