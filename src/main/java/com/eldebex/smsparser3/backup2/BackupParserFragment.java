/*
 * Shows the single-parser backup tab: parser entities are loaded through the loader framework into
 * a recycler list, and choosing one fills the caption field with its caption. loadParsers runs
 * when the view is created and on each refresh. Every finished load replaces both parsers and
 * parserAdapter, which BackupParserClickListener reads on click.
 */
package com.eldebex.smsparser3.backup2;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ListTextAdapter;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.views.EmptyRecyclerView;
import com.eldebex.smsparser3.views.RequiredEditTextView;

import java.util.ArrayList;
import java.util.List;

public final class BackupParserFragment extends BaseBackupFragment implements LoaderManager.LoaderCallbacks {

	@Override
	public final Loader<List<Entity>> onCreateLoader(int id, Bundle args) {
		return new EntityListLoader(getActivity(), args);
	}

	protected final void loadParsers() {
		// The old caption is dropped because the reload replaces the list and its selection.
		captionField.setText(null);
		Bundle args = new Bundle();
		int l[] = new int[]{EntityType.PARSER.code};
		args.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY", l);
		// restartLoader starts a fresh load even if loader 0 already has data, and this fragment
		// receives the callbacks.
		getLoaderManager().restartLoader(0, args, this);
	}

	/**
	 * Both stay null until the first load finishes.
	 */
	ArrayList<Entity> parsers;
	ListTextAdapter parserAdapter;

	CheckBox historiesCheckBox;

	RequiredEditTextView captionField;

	private EmptyRecyclerView recyclerView;

	public BackupParserFragment() {
		backupClickListener = new BackupParserClickListener(this);
	}

	@Override
	public final void onLoaderReset(Loader loader) {
		loader.reset();
	}

	@Override
	public final void onLoadFinished(Loader loader, Object ol) {
		List<Entity> entities = (List<Entity>) ol;

		// The adapter is built over this copy, so a selected position indexes parsers directly.
		parsers = new ArrayList<>();
		parsers.addAll(entities);
		parserAdapter = new ListTextAdapter(getActivity(), null, recyclerView, parsers);
		recyclerView.setAdapter(parserAdapter);

		parserAdapter.selectionListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				captionField.setError(null);
				// The cast assumes every loaded entity is a Parser2; the earlier error on the
				// required field is cleared first.
				captionField.setText(((Parser2) parsers.get(position)).caption);
            }

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}

	private View.OnClickListener backupClickListener;

	@Override
	public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_backup_parser, container, false);

		historiesCheckBox = (CheckBox)view.findViewById(R.id.checkBoxBackupParserHistories);

		recyclerView = setupRecyclerView(view);

		captionField = (RequiredEditTextView) view.findViewById(R.id.editTextCaption);

		view.findViewById(R.id.buttonBackupData).setOnClickListener(backupClickListener);

		recyclerView.startRefresh(this::loadParsers);
		// Refresh reuses loadParsers, so a pull also clears the caption.
		recyclerView.setOnRefresh(this::loadParsers);
		
		return view;
	}
}
