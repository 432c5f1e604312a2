/*
 * Turns a statistics popup-menu choice into a new Statistic2 of the matching period type and opens
 * the next screen with it as the entity extra. An item the switch does not match opens nothing.
 */
package com.eldebex.smsparser3.activities;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.eldebex.smsparser.api.types.StatisticType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Statistic2;

final class StatisticMenuItemListener implements PopupMenu.OnMenuItemClickListener {
	private final Intent intent;
	private final MainActivity menuActivity;

	StatisticMenuItemListener(MainActivity menuActivity, Intent intent) {
		this.menuActivity = menuActivity;
		this.intent = intent;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Statistic2 statistic = new Statistic2();
		// UNSPECIFIED marks an item that the switch did not match, so the check below can skip
		// navigation.
		statistic.setType(StatisticType.UNSPECIFIED);
		switch (item.getItemId()) {
			case R.id.menu_statistics_day:
				statistic.setType(StatisticType.DAY);
				break;
			case R.id.menu_statistics_last_days:
				statistic.setType(StatisticType.LAST_DAYS);
				break;
			case R.id.menu_statistics_week:
				statistic.setType(StatisticType.WEEK);
				break;
			case R.id.menu_statistics_month:
				statistic.setType(StatisticType.MONTH);
				break;
			case R.id.menu_statistics_year:
				statistic.setType(StatisticType.YEAR);
				break;
		}

		if (statistic.getType() != StatisticType.UNSPECIFIED) {
			// The same Intent object is reused on every click, so this key's extra is overwritten
			// each time rather than accumulated.
			intent.putExtra("com.eldebex.smsparser3.extra.ENTITY", statistic);
			menuActivity.startNextActivity(intent);
		}

		// Returns true for every item, including unmatched ones, so the click always counts as
		// handled.
		return true;
	}
}
