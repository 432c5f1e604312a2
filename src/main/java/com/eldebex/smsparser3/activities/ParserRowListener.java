package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.fragments.variable.FinishFragment;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model.type.PeriodFilter;
import com.eldebex.smsparser3.model.type.StatisticPeriod;
import com.eldebex.smsparser3.viewModels.ParserViewModel;

/**
 * Defers the finish screen's onParse until the view model completes. The arguments are captured at construction
 * and passed on unchanged.
 */
final class ParserRowListener implements ParserViewModel.CompleteListener {
	private final FinishFragment.Listener owner;
	private final Parser2 row;
	private final StatisticPeriod type;
	private final PeriodFilter kind;
	private final boolean reload;

	ParserRowListener(FinishFragment.Listener owner, Parser2 row, StatisticPeriod type, PeriodFilter kind, boolean reload) {
		this.owner = owner;
		this.row = row;
		this.type = type;
		this.kind = kind;
		this.reload = reload;
	}

	@Override
	public void onComplete() {
		owner.onParse(row, type, kind, reload);
	}
}
