/*
 * Packs the saving of several phones into one Callable. The call method casts each element to
 * Phone2, then inserts it, or updates it if it is already stored, through the manager's phone DAO,
 * and returns null. An error ends the loop at that phone.
 */
package com.eldebex.smsparser3.database;

import com.eldebex.smsparser3.model2.Phone2;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

final class PhoneBatchSave
	implements Callable
{

	private final DatabaseManager provider;
	private final Collection phones;
	
	PhoneBatchSave(DatabaseManager provider, final Collection phones)
	{
		this.provider = provider;
		this.phones = phones;
	}
	
	@Override
	public final Object call() throws SQLException
	{
		final DatabaseManager provider = this.provider;
		for (final Object p : this.phones)
			{
			final Phone2 phone = (Phone2) p;
			provider.getPhoneDao().createOrUpdate(phone);
		}
		return null;
	}
}
