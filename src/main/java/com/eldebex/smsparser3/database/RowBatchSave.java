/*
 * Saves many Row2 objects as one Callable. The call method passes each element, cast to Row2, to
 * createOrUpdate on the manager's row DAO and returns null. A SQLException or a bad cast stops it
 * at that row.
 */
package com.eldebex.smsparser3.database;

import com.eldebex.smsparser3.model2.Row2;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

final class RowBatchSave
	implements Callable
{

	private final DatabaseManager provider;
	private final Collection rows;
	
	RowBatchSave(final DatabaseManager provider, final Collection row)
	{
		this.provider = provider;
		this.rows = row;
	}
	
	@Override
	public final Object call() throws SQLException
	{
		final DatabaseManager provider = this.provider;
		for (final Object r : this.rows)
			provider.getRowDao().createOrUpdate((Row2) r);
		return null;
	}
}
