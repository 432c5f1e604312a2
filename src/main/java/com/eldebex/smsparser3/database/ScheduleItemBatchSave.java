/*
 * Wraps a save of many schedule items in one Callable. The call method casts each element to
 * ScheduleItem and inserts or updates it through the manager's schedule item DAO, one by one, and
 * returns null. A failing item leaves the items after it unsaved.
 */
package com.eldebex.smsparser3.database;

import com.eldebex.smsparser3.model2.ScheduleItem;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

final class ScheduleItemBatchSave
	implements Callable
{

	private final DatabaseManager provider;
	private final Collection scheduleItems;
	
	ScheduleItemBatchSave(final DatabaseManager provider, final Collection scheduleItems)
	{
		this.provider = provider;
		this.scheduleItems = scheduleItems;
	}
	
	@Override
	public final Object call() throws SQLException
	{
		final DatabaseManager provider = this.provider;
		for (final Object si : this.scheduleItems)
			provider.getScheduleItemDao().createOrUpdate((ScheduleItem) si);
		return null;
	}
}
