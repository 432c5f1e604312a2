/*
 * Saves a collection of parameters as one Callable. The call method casts each element to
 * Parameter and passes it to createOrUpdate on the DAO from getExtensionPartDao, then returns
 * null. A failure stops the loop at that element.
 */
package com.eldebex.smsparser3.database;

import com.eldebex.smsparser3.model2.Parameter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

final class ParameterBatchSave
	implements Callable
{

	private final DatabaseManager provider;
	private final Collection parameters;
	
	ParameterBatchSave(final DatabaseManager provider, final Collection parameters)
	{
		this.provider = provider;
		this.parameters = parameters;
	}
	
	@Override
	public final Object call() throws SQLException
	{
		final DatabaseManager provider = this.provider;
		for (final Object p : this.parameters)
			provider.getExtensionPartDao().createOrUpdate((Parameter) p);
		return null;
	}
}
