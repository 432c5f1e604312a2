/*
 * Defers a ranged parse request until the parser view model completes. The row, date range,
 * period, filter and flag are captured when the listener is built and passed unchanged to
 * onParseRange.
 */
package com.eldebex.smsparser3.activities;

import com.eldebex.smsparser3.fragments.variable.FinishFragment;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model.type.PeriodFilter;
import com.eldebex.smsparser3.model.type.StatisticPeriod;
import com.eldebex.smsparser3.viewModels.ParserViewModel;

import java.util.Calendar;

final class ParserRowStatsListener implements ParserViewModel.CompleteListener {
	private final FinishFragment.Listener owner;
	private final Parser2 row;
	/**
	 * The Calendar objects are held by reference, so any change the caller makes to them before
	 * completion shows up in the forwarded range.
	 */
	private final Calendar from;
	private final Calendar to;
	private final StatisticPeriod type;
	private final PeriodFilter kind;
	private final boolean flag;

	ParserRowStatsListener(FinishFragment.Listener owner, Parser2 row, Calendar from, Calendar to, StatisticPeriod type, PeriodFilter kind, boolean flag) {
		this.owner = owner;
		this.row = row;
		this.from = from;
		this.to = to;
		this.type = type;
		this.kind = kind;
		this.flag = flag;
	}

	@Override
	public void onComplete() {
		owner.onParseRange(row, from, to, type, kind, flag);
	}
}
