/*
 * Wraps a save of many expression operands in one Callable. The call method casts each element to
 * ExpressionOperand and inserts or updates it through the DAO returned by the manager's
 * getExpressionPartDao, then returns null. A SQLException or a bad cast stops the loop at that
 * element.
 */
package com.eldebex.smsparser3.database;

import com.eldebex.smsparser3.model2.ExpressionOperand;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

final class ExtensionBatchSave
	implements Callable
{

	private final DatabaseManager provider;
	private final Collection extensions;
	
	ExtensionBatchSave(final DatabaseManager provider, final Collection extensions)
	{
		this.provider = provider;
		this.extensions = extensions;
	}
	
	@Override
	public final Object call() throws SQLException
	{
		final DatabaseManager provider = this.provider;
		for (final Object e : this.extensions)
			provider.getExpressionPartDao().createOrUpdate((ExpressionOperand) e);
		return null;
	}
}
