/*
 * Hosts the home-screen widget editor. It switches between the editor, a list of saved widgets, a
 * row color screen and an image crop screen, while WidgetViewModel holds the widget being edited
 * and the loaded parsers, tasks and statistics. initContent takes the widget from the intent or
 * builds one for the launching widget id, resets the view model lists, starts an EntityListLoader
 * for parsers, tasks and statistics, and then shows the editor. Each sub-screen returns through
 * refreshList, which rebuilds the editor from viewModel.widget, so changes must be written into
 * that field before it is called.
 */
package com.eldebex.smsparser3.activities;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;

import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.crop.CropFragment;
import com.eldebex.smsparser3.widgeteditor.RowColorFragment;
import com.eldebex.smsparser3.widgeteditor.WidgetEditorFragment;
import com.eldebex.smsparser3.widgeteditor.WidgetListFragment;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.IdGenerator;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.viewModels.WidgetViewModel;

import java.util.ArrayList;

public class WidgetActivity extends BaseActivity {
	/**
	 * Set in initContent. Every listener below reads it, so none of them may run before
	 * initContent.
	 */
	WidgetViewModel viewModel;

	private WidgetEditorFragment.EditorListener listListener = new WidgetEditorFragment.EditorListener() {
		@Override
		public void onEdit(Widget item, boolean color) {
			// Without the storage permission, this click does nothing; the crop screen opens only
			// when requestPermission returns true.
			if (PermissionHelper.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WidgetActivity.this)) {
				viewModel.widget = item;
				// This flag decides what the cropped image becomes: true stores it as the widget's
				// own image, and false adds an image operand to the expression (see
				// colorImageListener).
				viewModel.updated = color;

				CropFragment fragment = CropFragment.newInstance(0, 0, 0, 0);
				fragment.listener = colorImageListener;
				showFragment(fragment);
			}
		}

		@Override
		public void onAdd(final Widget item) {
			// Progress is shown before the static load starts, and a WidgetConfirmRunnable built
			// from this activity and the item is handed to load.
			showProgress();
			WidgetViewModel.load(item, new WidgetConfirmRunnable(WidgetActivity.this, item));
		}

		@Override
		public void onCancel() {
			Intent result = new Intent();
			// The widget id is sent back with RESULT_CANCELED, as the app widget framework expects
			// from a configuration activity.
			result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, viewModel.widget.widgetId);
			setResult(RESULT_CANCELED, result);

			// References are dropped and release is called before finish, so the view model does
			// not keep the loaded data or the callback of this screen.
			viewModel.widget = null;
			viewModel.parsers = null;
			viewModel.tasks = null;
			viewModel.statistics = null;
			viewModel.callback = null;
			viewModel.release();

			finish();
		}

		@Override
		public void onSave(Widget item) {
			// show widget list
			viewModel.widget = item;
			WidgetListFragment fragment = WidgetListFragment.newInstance();
			fragment.listener = rowEditListener;
			showFragment(fragment);
		}

		@Override
		public void onElementSelected(Widget item, ExpressionOperand operand) {
			// Only ROW operands open an editor; any other operand type is ignored.
			switch (operand.getType()) {
				case ROW: {
					viewModel.widget = item;
					RowColorFragment fragment = RowColorFragment.newInstance(operand);
					fragment.editorListener = rowListener;
					showFragment(fragment);
					break;
				}
			}
		}

		@Override
		public ArrayList<Entity> loadOperands(EntityType type) {
			switch (type) {
				case PARSER: {
					ArrayList<Entity> result = new ArrayList<>();
					result.addAll(viewModel.parsers);

					return result;
				}
				case GROUP: {
					ArrayList<Entity> result = new ArrayList<>();
					for (Parser2 message : viewModel.parsers) {
						if (message.groups != null) result.addAll(message.groups);
					}

					return result;
				}
				case VARIABLE: {
					ArrayList<Entity> result = new ArrayList<>();
					for (Parser2 message : viewModel.parsers) {
						if (message.variables != null) result.addAll(message.variables);
					}

					return result;
				}
				case ROW: {
					ArrayList<Entity> result = new ArrayList<>();
					for (Parser2 message : viewModel.parsers) {
						if (message.rows != null) result.addAll(message.rows);
					}

					return result;
				}
				case TASK: {
					ArrayList<Entity> result = new ArrayList<>();
					result.addAll(viewModel.tasks);

					return result;
				}
				default:
					return new ArrayList<>();
			}
		}
	};

	private RowColorFragment.RowColorListener rowListener = new RowColorFragment.RowColorListener() {
		@Override
		public void onSave(ExpressionOperand operand) {
			// The widget's spanned text in TextCache is cleared before its expression changes, so
			// the editor rebuilt by refreshList does not show the old rendering.
			TextCache.getInstance().clearSpannedFor(viewModel.widget.getUuid());
			FormulaEvaluator.addOrReplaceItem(viewModel.widget.expression, operand);
			refreshList();
		}

		@Override
		public void onCancel() {
			refreshList();
		}

		@Override
		public ArrayList<Entity> loadOperands(EntityType type) {
			switch (type) {
				case STATISTIC: {
					ArrayList<Entity> result = new ArrayList<>();
					result.addAll(viewModel.statistics);

					return result;
				}
				case GROUP: {
					ArrayList<Entity> result = new ArrayList<>();
					for (Parser2 message : viewModel.parsers) {
						if (message.groups != null) result.addAll(message.groups);
					}

					return result;
				}
				case VARIABLE: {
					ArrayList<Entity> result = new ArrayList<>();
					for (Parser2 message : viewModel.parsers) {
						if (message.variables != null) result.addAll(message.variables);
					}

					return result;
				}
				case ROW: {
					ArrayList<Entity> result = new ArrayList<>();
					for (Parser2 message : viewModel.parsers) {
						if (message.rows != null) result.addAll(message.rows);
					}

					return result;
				}
				default:
					return new ArrayList<>();
			}
		}
	};

	private WidgetListFragment.Listener rowEditListener = new WidgetListFragment.Listener() {
		@Override
		public void onAddWidget() {
			refreshList();
		}

		@Override
		public void onWidgetSelected(Widget item) {
			try {
				// clone widget
				Widget clone = (Widget) item.copy(true);
				clone.deleted = false;
				clone.widgetId = viewModel.widget.widgetId;

				viewModel.widget = clone;

				// clear span
				TextCache.getInstance().clearSpannedFor(viewModel.widget.getUuid());
			} catch (CloneNotSupportedException ignored) {
			}

			// This runs even when copying threw, in which case the editor reopens with the
			// previous widget unchanged.
			refreshList();
		}
	};

	private CropFragment.Listener colorImageListener = new CropFragment.Listener() {
		@Override
		public void onImageSelected(String file) {
			// updated was set by onEdit. True stores the file as the widget's IMAGE parameter, and
			// false wraps it in a new IMAGE operand added to the expression.
			if (viewModel.updated) {
				if (viewModel.widget.extension == null) {
					viewModel.widget.extension = new Extension();
				}

				// COLOR is removed so that the image is the only background source left on the
				// extension.
				viewModel.widget.extension.removeParameter(ParameterKey.COLOR);
				viewModel.widget.extension.addParameter(ParameterKey.IMAGE, file, true);
			} else {
				ExpressionOperand item = new ExpressionOperand(ScriptToken.IMAGE);
				if (item.extension == null) {
					item.extension = new Extension();
				}

				// set image
				item.extension.addParameter(ParameterKey.IMAGE, file, true);

				Bundle result = new Bundle();
				result.putParcelable("com.eldebex.smsparser3.extra.ENTITY", item);

				// A newly created widget may have no expression yet, so one is created before the
				// operand is added.
				if (viewModel.widget.expression == null) {
					viewModel.widget.expression = new Expression();
				}

				FormulaEvaluator.addOrReplaceItem(viewModel.widget.expression, item);
			}

			refreshList();
		}

		@Override
		public void onDone() {
			refreshList();
		}
	};

	/**
	 * A new editor fragment is built each time, so it always shows viewModel.widget as it is now.
	 * Its listener is set again because a new instance starts without one.
	 */
	private void refreshList() {
		// reload list
		WidgetEditorFragment fragment = WidgetEditorFragment.newInstance(viewModel.widget);
		fragment.editorListener = listListener;

		showFragment(fragment);
	}

	@Override
	protected final void initContent() {
		// check if widget is there
		Widget widget = getIntent().getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");
		// Without an entity extra, the id is read from EXTRA_APPWIDGET_ID. A missing or invalid id
		// ends the activity before the view model is touched.
		if (widget == null) {
			// not passed so create one for the widget id
			int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				// finish does not stop this method, so the return is what keeps the rest of the
				// setup from running. BaseActivity.onCreate still carries on after initContent.
				finish();
				return;
			}

			widget = new Widget();
			widget.widgetId = widgetId;
		}

		viewModel = ViewModelProviders.of(this).get(WidgetViewModel.class);
		// An existing view model keeps the widget being edited when the activity is recreated;
		// only a new one takes the widget from the intent.
		if (viewModel.widget == null) {
			viewModel.widget = widget;
		}
		// The lists are replaced with new empty ones on every start, so entity data is reloaded
		// rather than reused.
		viewModel.parsers = new ArrayList<>();
		viewModel.tasks = new ArrayList<>();
		viewModel.statistics = new ArrayList<>();
		viewModel.release();
		viewModel.parsers.clear();
		viewModel.tasks.clear();
		viewModel.loaded = false;

		// start loading all data
		Bundle args = new Bundle();
		// The loader is asked for three entity types by their codes, with PREPARE_PARSER set to
		// true.
		args.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY",
				new int[]{EntityType.PARSER.code, EntityType.TASK.code, EntityType.STATISTIC.code});
		args.putBoolean("com.eldebex.smsparser3.extra.PREPARE_PARSER", true);
		// The loader lives in the view model and is created only once. A listener is registered on
		// every start, though, under a fresh id from IdGenerator, with the view model itself as
		// the listener.
		if (viewModel.loader == null) {
			viewModel.loader = new EntityListLoader(viewModel.getApplication(), args);
		}
		viewModel.loader.registerListener(IdGenerator.getInstance().nextId(), viewModel);
		viewModel.loader.startLoading();

		// The editor is shown right after startLoading returns, without waiting for a load result
		// here.
		refreshList();
	}
}
