/*
 * Shows loaded tasks in a list with a done button. onCreate sets up the list, then asks the
 * activity's LoaderManager for an EntityListLoader of tasks. onLoadFinished fills a FieldAdapter
 * and hides the progress view.
 */
package com.eldebex.smsparser3.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageButton;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.FieldAdapter;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists task entities from EntityListLoader through the activity's loader manager.
 */
public class ShortcutActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<Entity>> {

    private View progressView;
    private EmptyRecyclerView recyclerView;
    private ImageButton doneButton;
    /**
     * Replaced with a new list on each finished load and null until the first one.
     */
    ArrayList<Entity> entities;
    FieldAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // theme
        if (Settings2.getInstance().getTheme().equals("dark")) {
            setTheme(R.style.DarkTheme);
        }

        // set content view
        setContentView(R.layout.activity_shortcut);

        // cancel is default result
        setResult(RESULT_CANCELED);

        progressView = findViewById(R.id.viewProgress);

        recyclerView = findViewById(R.id.viewEntities);
        // user list view
        recyclerView.getRecyclreView().setHasFixedSize(true);
        recyclerView.getRecyclreView().setLayoutManager(new LinearLayoutManager(this));
        // no animation
        recyclerView.getRecyclreView().setItemAnimator(null);

        // done button
        doneButton = findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(new ShortcutClickListener(this));

        // load items
        progressView.setVisibility(View.VISIBLE);
        // This bundle reaches the loader as args in onCreateLoader, and only TASK is requested.
        Bundle data = new Bundle();
        data.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY", new int[] { EntityType.TASK.code });
        // the activity's own loader manager
        LoaderManager.getInstance(this).initLoader(0, data, this);
    }

    @Override
    public Loader<List<Entity>> onCreateLoader(int id, Bundle args) {
        // called when the loader is first initialized
        return new EntityListLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<List<Entity>> loader, List<Entity> data) {
        entities = new ArrayList<>();
        entities.addAll(data);
        adapter = new FieldAdapter(this, recyclerView, entities);
        recyclerView.setAdapter(adapter);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<Entity>> loader) {
        // The adapter keeps showing the last list after the reset.
        loader.reset();
    }

}
