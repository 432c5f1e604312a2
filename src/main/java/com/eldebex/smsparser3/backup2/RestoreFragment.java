/*
 * Lists the backups returned by a loader, sorted by date, and restores or deletes the selected
 * one. Selecting a row moves a ViewFlipper from panel 0 to panel 1 for ALL backups or panel 2 for
 * PARSER backups, and presets that panel's checkboxes from the entry's flags. The restore button
 * copies those checkbox choices into a RestoreParams run by a RestoreTask. The listener classes
 * read the package-private items, adapter, recyclerView and checkbox fields directly, so adapter
 * positions must keep matching indexes in items.
 */
package com.eldebex.smsparser3.backup2;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ViewFlipper;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.BaseActivity;
import com.eldebex.smsparser3.adapters.ValueAdapter;
import com.eldebex.smsparser3.model.RestoreParams;
import com.eldebex.smsparser3.backup.Backup;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.sort.BackupDateComparator;
import com.eldebex.smsparser3.loader.AppDataLoader;
import com.eldebex.smsparser3.model.type.SmsScope;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.viewModels.BackupViewModel;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The raw LoaderCallbacks type is why onLoadFinished receives an Object and casts it to a List.
 */
public final class RestoreFragment extends BaseBackupFragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * List of available backups.
	 */
	ArrayList<Backup> items;

	/**
	 * Component for viewing the list of available backups.
	 */
	EmptyRecyclerView recyclerView;

	/**
	 * Adapter with the list of available backups. 
	 */
	ValueAdapter adapter;

	/**
	 * Flipper switching between the restore panels.
	 */
	private ViewFlipper flipper;

	/**
	 * Checkboxes on first panel
	 */
	CheckBox parsersCheckBox;
	/**
	 * This box's enabled and ticked state is also set by ParserCheckListener whenever the parsers
	 * box changes.
	 */
	CheckBox parserHistoriesCheckBox;
	private CheckBox profilesCheckBox;
	private CheckBox statisticsCheckBox;
	private CheckBox widgetsCheckBox;
	private CheckBox settingsCheckBox;
	private CheckBox parseSmsCheckBox;

	/**
	 * Checkboxes on second panel
	 */
	private CheckBox parserHistoryCheckBox;
	private CheckBox asNewCheckBox;
	private CheckBox parseSms2CheckBox;

	/**
	 * These are built at field initialisation, so they exist before onCreateView attaches them to
	 * the buttons.
	 */
	private View.OnClickListener restoreClickListener = new RestoreClickListener(this);
	private View.OnClickListener deleteClickListener = new DeleteClickListener(this);
	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// position indexes items, which matches the adapter rows because both are built from
			// the same sorted list in onLoadFinished.
			final Backup entry = items.get(position);

			// A type other than ALL or PARSER leaves the flipper and the checkboxes as they were.
			if (entry.type == SmsScope.ALL.code)
			{
				flipper.setDisplayedChild(1);

				// parseSmsCheckBox is only cleared here and never set from the entry, so it starts
				// unticked for each new selection.
				parsersCheckBox.setChecked(false);
				parserHistoriesCheckBox.setChecked(false);
				profilesCheckBox.setChecked(false);
				statisticsCheckBox.setChecked(false);
				widgetsCheckBox.setChecked(false);
				settingsCheckBox.setChecked(false);
				parseSmsCheckBox.setChecked(false);

				// The listener is attached before the boxes are set below, so ticking parsers runs
				// it. For example, with compressed true and encrypted false, the listener disables
				// and unticks histories, and the lines after it keep that state.
				parsersCheckBox.setOnCheckedChangeListener(new ParserCheckListener(RestoreFragment.this, entry));
				parsersCheckBox.setEnabled(entry.compressed);
				parserHistoriesCheckBox.setEnabled(entry.encrypted);
				profilesCheckBox.setEnabled(entry.deleted);
				statisticsCheckBox.setEnabled(entry.exported);
				widgetsCheckBox.setEnabled(entry.locked);
				settingsCheckBox.setEnabled(entry.imported);

				parsersCheckBox.setChecked(entry.compressed);
				parserHistoriesCheckBox.setChecked(entry.encrypted);
				profilesCheckBox.setChecked(entry.deleted);
				statisticsCheckBox.setChecked(entry.exported);
				widgetsCheckBox.setChecked(entry.locked);
				settingsCheckBox.setChecked(entry.imported);
			}
			else if (entry.type == SmsScope.PARSER.code)
			{
				// The parser-history box is ticked and enabled only when the entry's encrypted
				// flag is set.
				flipper.setDisplayedChild(2);

				asNewCheckBox.setChecked(false);
				parseSms2CheckBox.setChecked(false);

				parserHistoryCheckBox.setChecked(entry.encrypted);
				parserHistoryCheckBox.setEnabled(entry.encrypted);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	/**
	 * A new AppDataLoader is created whenever reload() restarts loader id 0.
	 */
	@Override
	public final Loader<List<Backup>> onCreateLoader(int id, Bundle args)
	{
		return new AppDataLoader(getActivity());
	}

	/**
	 * Reload the backup list.
	 */
	final void reload()
	{
		// Returns the flipper to panel 0 during the reload, hiding the options of the previous
		// selection.
		flipper.setDisplayedChild(0);
		// restartLoader discards any earlier loader with id 0 and its data, so the backups are
		// read again instead of reusing the last result.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public final void onLoaderReset(Loader loader)
	{
		loader.reset();
	}

	@Override
	public final void onLoadFinished(Loader loader, Object result)
	{
		// The result is expected to be the list of Backup entries from AppDataLoader.
		List data = (List) result;
		// A fresh list on every load means the selection and delete listeners index the latest
		// data.
		items = new ArrayList<Backup>();
		items.addAll(data);
		// Sorting happens before the adapter is built so that adapter positions and items indexes
		// agree.
		Collections.sort(items, new BackupDateComparator());

		ArrayList<Entity> entities = new ArrayList<Entity>();
		entities.addAll(items);
		// A new adapter is created on each load, and the selection listener is set on it after
		// setAdapter.
		adapter = new ValueAdapter(getActivity(), recyclerView, entities);
		recyclerView.setAdapter(adapter);
		adapter.selectionListener = itemSelectedListener;
	}

	final void restoreSelected()
	{
		// With no adapter yet or no row chosen the value is -1, which leads to the not-selected
		// toast.
		int selection = adapter == null ? -1 : adapter.selectedPosition;

		if (selection >= 0)
		{
			final Backup backup = items.get(selection);
			RestoreParams restoreParams = new RestoreParams();
			restoreParams.path = backup.note;
			restoreParams.type = backup.type;

			// For ALL backups every option comes from the first panel. For types other than ALL or
			// PARSER, only the path and type are sent.
			if (backup.type == SmsScope.ALL.code)
			{
				restoreParams.restoreParsers = parsersCheckBox.isChecked();
				restoreParams.restoreParserHistories = parserHistoriesCheckBox.isChecked();
				restoreParams.restoreProfiles = profilesCheckBox.isChecked();
				restoreParams.restoreStatistics = statisticsCheckBox.isChecked();
				restoreParams.restoreWidgets = widgetsCheckBox.isChecked();
				restoreParams.restoreSettings = settingsCheckBox.isChecked();
				restoreParams.parseSms = parseSmsCheckBox.isChecked();
			}
			else if (backup.type == SmsScope.PARSER.code)
			{
				// PARSER backups always restore parsers, and their other options come from the
				// second panel.
				restoreParams.restoreParsers = true;
				restoreParams.restoreParserHistories = parserHistoryCheckBox.isChecked();
				restoreParams.restoreAsNew = asNewCheckBox.isChecked();
				restoreParams.parseSms = parseSms2CheckBox.isChecked();
			}

			// Progress is shown here and hidden only in onComplete.
			showProgress();
			BackupViewModel.BackupCallback callback = new BackupViewModel.BackupCallback()
			{
				@Override
				public void onComplete()
				{
					hideProgress();
					// All cached texts are dropped once the restore completes.
					TextCache.getInstance().clearAll();
				}

				@Override
				public void onProgress(String message)
				{
					// Progress can arrive after the fragment is detached, when getActivity() is
					// null, and the message is then dropped.
					if (getActivity() != null)
					{
						((BaseActivity) getActivity()).setProgressMessage(message);
					}
				}
			};
			// The task gets the application from the view model rather than the activity.
			new BackupViewModel.RestoreTask(viewModel.getApplication(), callback).execute(new RestoreParams[]{restoreParams});
		}
		else
		{
			ToastNotifier.getInstance().showResourceMessage(R.string.message_backup_not_selected);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tab_restore, container, false);
		flipper = (ViewFlipper) view.findViewById(R.id.viewFlipperRestore);
		parsersCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreParsers);
		parserHistoriesCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreParserHistories);
		profilesCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreProfiles);
		statisticsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreStatistics);
		widgetsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreWidgets);
		settingsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreSettings);
		parseSmsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreParseSms);
		parserHistoryCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreParserHistory);
		asNewCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreAsNew);
		parseSms2CheckBox = (CheckBox) view.findViewById(R.id.checkBoxRestoreParseSms2);

		recyclerView = setupRecyclerView(view);

		view.findViewById(R.id.buttonRestoreData).setOnClickListener(restoreClickListener);

		view.findViewById(R.id.buttonDeleteData).setOnClickListener(deleteClickListener);

		// Load the data for display.
		if (PermissionHelper.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this))
		{
			// This runs only when requestPermission reports the permission as held. Otherwise
			// onRequestPermissionsResult sets up the same refresh after the user answers.
			recyclerView.startRefresh(() -> reload());
			// Pull-to-refresh runs the same reload.
			recyclerView.setOnRefresh(() -> reload());
		}

		return view;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Either way reload with refreshing. Even if no backups will be listed.
		recyclerView.startRefresh(() -> reload());
		recyclerView.setOnRefresh(() -> reload());
	}

}
