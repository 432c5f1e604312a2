/*
 * Runs the screen that edits one statistic. The statistic comes from the intent and is kept in a
 * StatisticViewModel that can outlive recreation. A loader is started that lists parser entities,
 * and then a PeriodEditor or LastDaysEditor is shown, depending on the statistic's type. The
 * editor reports back through editorListener: cancel clears the view model and closes, save hands
 * the statistic to StatisticViewModel.load, and prepare opens BarChartActivity. The get methods
 * flatten the loaded parsers into entity lists for the editors, so viewModel.parsers must be reset
 * before the loader starts.
 */
package com.eldebex.smsparser3.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.h.statistic.LastDaysEditor;
import com.eldebex.smsparser3.h.statistic.PeriodEditor;
import com.eldebex.smsparser3.h.statistic.StatisticFragment;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.util.IdGenerator;
import com.eldebex.smsparser3.viewModels.StatisticViewModel;

import java.util.ArrayList;

public class StatisticActivity extends BaseActivity {

    /**
     * Assigned only in initContent, and every listener below dereferences it, so none of them may
     * fire before initContent has run.
     */
    StatisticViewModel viewModel;

    StatisticFragment.StatisticEditorListener editorListener = new StatisticFragment.StatisticEditorListener() {
        @Override
        public void onCancelled() {
            // With statistic cleared, a later initContent on a reused view model takes the
            // statistic from the intent again instead of the abandoned edit.
            viewModel.statistic = null;
            viewModel.parsers = null;
            viewModel.callback = null;
            viewModel.release();
            finish();
        }

        @Override
        public void onSaved(Statistic2 statistic) {
            showProgress();
            // No result is handled here; the static load gets a StatisticRefresher built on this
            // activity, and progress is shown first.
            StatisticViewModel.load(statistic, new StatisticRefresher(StatisticActivity.this));
        }

        @Override
        public void onPrepare(Statistic2 statistic) {
            Intent intent = new Intent(StatisticActivity.this, BarChartActivity.class);
            // Uses the same extra key that initContent reads, so the next activity receives the
            // statistic the same way.
            intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", statistic);
            startNextActivity(intent);
        }
    };
    /**
     * Both helpers are built with this activity and reach the editors only through the fields
     * assigned in initContent's switch.
     */
    private LastDaysEditor.LastDaysListener lastDaysListener = new StatisticParserItems(this);
    private PeriodEditor.PeriodListener periodListener = new StatisticGroupItems(this);

    @Override
    protected void initContent() {
        Statistic2 statistic = getIntent().getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");

        // The provider can return an instance that survived recreation: its statistic, edited so
        // far, is kept, and the other fields are reset here rather than trusted.
        viewModel = ViewModelProviders.of(this).get(StatisticViewModel.class);
        if (viewModel.statistic == null) {
            viewModel.statistic = statistic;
        }
        // A fresh list replaces any earlier one, so the getters can iterate right away, even after
        // onCancelled set parsers to null.
        viewModel.parsers = new ArrayList<>();
        viewModel.release();
        viewModel.parsers.clear();
        viewModel.loaded = false;

        // Only parser entities are requested; the lists built below read viewModel.parsers as
        // Parser2 items.
        int[] entityCodes = {EntityType.PARSER.code};

        Bundle bundle = new Bundle();
        bundle.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY", entityCodes);
        // The loader is created once per view model and reused after recreation; a listener with a
        // new id from IdGenerator is registered on every call.
        if (viewModel.loader == null) {
            viewModel.loader = new EntityListLoader(viewModel.getApplication(), bundle);
        }
        viewModel.loader.registerListener(IdGenerator.getInstance().nextId(), viewModel);
        viewModel.loader.startLoading();

        // The four calendar periods share PeriodEditor and LAST_DAYS gets LastDaysEditor; any
        // other type shows no fragment at all.
        switch (viewModel.statistic.getType()) {
            case DAY:
            case WEEK:
            case MONTH:
            case YEAR:
                PeriodEditor periodEditor = PeriodEditor.newInstance(viewModel.statistic);
                periodEditor.listener = editorListener;
                periodEditor.parserSource = periodListener;
                showFragment(periodEditor);
                break;
            case LAST_DAYS:
                LastDaysEditor lastDaysEditor = LastDaysEditor.newInstance(viewModel.statistic);
                lastDaysEditor.listener = editorListener;
                lastDaysEditor.operandProvider = lastDaysListener;
                showFragment(lastDaysEditor);
                break;
        }
    }

    /**
     * Returns a new list on each call. It stays empty until the loader has filled
     * viewModel.parsers.
     */
    final ArrayList<Entity> getAllItems() {
        ArrayList<Entity> data = new ArrayList<>();

        for (Parser2 parser : viewModel.parsers) {
            data.add(parser);
        }

        return data;
    }

    /**
     * Collects every NUMBER-typed group across all parsers in parser order and skips parsers whose
     * groups list is null; for example, parsers with groups [number, non-number] and [number] give
     * two entries.
     */
    final ArrayList<Entity> getNumericParams() {
        ArrayList<Entity> data = new ArrayList<>();

        for (Parser2 parser : viewModel.parsers) {
            if (parser.groups != null) {
                for (Group2 group2 : parser.groups) {
                    if (group2.getType() == ValueType.NUMBER) {
                        data.add(group2);
                    }
                }
            }
        }

        return data;
    }

    /**
     * Same walk as getNumericParams, over each parser's variables: only NUMBER-typed ones are
     * kept, and null variable lists are skipped.
     */
    final ArrayList<Entity> getNumericVariables() {
        ArrayList<Entity> data = new ArrayList<>();

        for (Parser2 parser : viewModel.parsers) {
            if (parser.variables != null) {
                for (Variable2 variable2 : parser.variables) {
                    if (variable2.getType() == ValueType.NUMBER) {
                        data.add(variable2);
                    }
                }
            }
        }

        return data;
    }
}
