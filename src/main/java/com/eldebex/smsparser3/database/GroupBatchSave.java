/*
 * Bundles the saving of several Group2 objects into one Callable. The call method inserts or
 * updates each one, in iteration order, through the manager's group DAO and returns null. A
 * failing element ends the loop there.
 */
package com.eldebex.smsparser3.database;

import com.eldebex.smsparser3.model2.Group2;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

final class GroupBatchSave
	implements Callable
{

	private final DatabaseManager provider;
	private final Collection groups;
	
	GroupBatchSave(final DatabaseManager provider, final Collection groups)
	{
		this.provider = provider;
		this.groups = groups;
	}
	
	@Override
	public final Object call() throws SQLException
	{
		final DatabaseManager provider = this.provider;
		for (Object o : this.groups)
			provider.getGroupDao().createOrUpdate((Group2) o);
		return null;
	}
}
