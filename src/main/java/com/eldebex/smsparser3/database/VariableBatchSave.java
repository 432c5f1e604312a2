/*
 * Bundles the saving of several variables into one Callable. The call method casts each element to
 * Variable2 and hands it to createOrUpdate on the manager's variable DAO, then returns null. The
 * loop stops at the first element that fails.
 */
package com.eldebex.smsparser3.database;

import com.eldebex.smsparser3.model2.Variable2;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

final class VariableBatchSave
	implements Callable
{

	private final DatabaseManager provider;
	private final Collection variables;
	
	VariableBatchSave(final DatabaseManager provider, final Collection variables)
	{
		this.provider = provider;
		this.variables = variables;
	}
	
	@Override
	public final Object call() throws SQLException
	{
		final DatabaseManager provider = this.provider;
		for (Object v : this.variables)
			provider.getVariableDao().createOrUpdate((Variable2) v);
		return null;
	}
	
}
