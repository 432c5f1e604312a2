/*
 * Opens the app's SQLite file through ORMLite and keeps its schema in step with the model classes.
 * On a new file the helper creates one table per model class. On an older file it walks the schema
 * forward one version at a time, mostly by renaming a table, creating its new form from the class,
 * copying rows across and dropping the renamed copy. TableUtils builds tables from the class
 * mappings while raw SQL does the renames and copies, so the table and column names in the SQL
 * must match what those mappings produce.
 */
package com.eldebex.smsparser3.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Schedule;
import com.eldebex.smsparser3.model2.ScheduleItem;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.model2.Widget;

import java.sql.SQLException;

public class DatabaseHelper
	extends OrmLiteSqliteOpenHelper
{

	public DatabaseHelper(Context context)
	{
		// Schema version 23 drives the helper callbacks: a new file goes to onCreate, and a file
		// stored at a lower version goes to onUpgrade with from set to the stored version and to
		// set to 23. The null argument selects the default cursor factory.
		super(context, "SMSParser3.db", null, 23);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connSource)
	{
		// A SQLException ends the run at the failing table, so no table listed after it is
		// created; the error is only printed and onCreate returns normally.
		try
		{
			TableUtils.createTable(connSource, Parser2.class);
			TableUtils.createTable(connSource, Phone2.class);
			TableUtils.createTable(connSource, Group2.class);
			TableUtils.createTable(connSource, Expression.class);
			TableUtils.createTable(connSource, ExpressionOperand.class);
			TableUtils.createTable(connSource, Extension.class);
			TableUtils.createTable(connSource, Parameter.class);
			TableUtils.createTable(connSource, Variable2.class);
			TableUtils.createTable(connSource, Row2.class);
			TableUtils.createTable(connSource, ParserHistory.class);
			TableUtils.createTable(connSource, GroupHistory.class);
			TableUtils.createTable(connSource, VariableHistory.class);
			TableUtils.createTable(connSource, Period.class);
			TableUtils.createTable(connSource, Profile.class);
			TableUtils.createTable(connSource, Task2.class);
			TableUtils.createTable(connSource, Widget.class);
			TableUtils.createTable(connSource, Schedule.class);
			TableUtils.createTable(connSource, ScheduleItem.class);
			TableUtils.createTable(connSource, Statistic2.class);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	// Applies each schema step in turn; a failed step is reported and the next one still runs.
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connSource, int from, int to)
	{
		// Step i moves the schema from version i to i + 1, so steps run in ascending order and
		// each may rely on columns an earlier step made. For example, going from 20 to 23 runs
		// steps 20, 21 and 22. A number with no case, such as 15, changes nothing.
		for (int i = from; i < to; i++)
			try
			{
				switch (i)
				{
					case 1:
						// Only adds the Schedule table; no rows are copied.
						TableUtils.createTable(connSource, Schedule.class);
						break;

					case 2:
						// Passing true lets the drop go on when the table is absent. Widget rows
						// are discarded, not copied, and step 3 repeats the same rebuild.
						TableUtils.dropTable(connSource, Widget.class, true);
						TableUtils.createTable(connSource, Widget.class);
						break;

					case 3:
						TableUtils.dropTable(connSource, Widget.class, true);
						TableUtils.createTable(connSource, Widget.class);
						break;

					case 4:
						// History rows are discarded rather than copied.
						TableUtils.dropTable(connSource, VariableHistory.class, true);
						TableUtils.createTable(connSource, VariableHistory.class);
						break;

					case 5:
						// Both tables are renamed first so the new ones can take their names. The
						// copies put the constant 0 into Type and OrderNumber for groups and into
						// Type for variables.
						sqLiteDatabase.execSQL("ALTER TABLE Groups RENAME TO Groups_old;");
						sqLiteDatabase.execSQL("ALTER TABLE Variables RENAME TO Variables_old;");
						TableUtils.createTable(connSource, Group2.class);
						TableUtils.createTable(connSource, Variable2.class);
						sqLiteDatabase.execSQL("INSERT INTO Groups (id, idParser, idExpression, Caption, Alias, DefaultValue, Type, OrderNumber) SELECT id, idParser, idExpression, Caption, Alias, DefaultValue, 0, 0 FROM Groups_old;");
						sqLiteDatabase.execSQL("INSERT INTO Variables (id, idParser, idExpression, Caption, Alias, DefaultValue, IsCumulative, OrderNumber, Type) SELECT id, idParser, idExpression, Caption, Alias, DefaultValue, IsCumulative, OrderNumber, 0 FROM Variables_old;");
						sqLiteDatabase.execSQL("DROP TABLE Groups_old;");
						sqLiteDatabase.execSQL("DROP TABLE Variables_old;");
						break;

					case 6:
						// Only rows still at Type 0, such as those step 5 filled, are changed; a
						// row with any other type keeps it.
						sqLiteDatabase.execSQL("UPDATE Groups SET Type = 1 WHERE Type = 0;");
						sqLiteDatabase.execSQL("UPDATE Variables SET Type = 1 WHERE Type = 0;");
						break;

					case 7:
						// Same rebuild as step 5, but Type is now copied from the old rows. Group
						// OrderNumber is reset to 0 again while variables keep theirs, and step 8
						// repeats the group rebuild in the same way.
						sqLiteDatabase.execSQL("ALTER TABLE Groups RENAME TO Groups_old;");
						sqLiteDatabase.execSQL("ALTER TABLE Variables RENAME TO Variables_old;");
						TableUtils.createTable(connSource, Group2.class);
						TableUtils.createTable(connSource, Variable2.class);
						sqLiteDatabase.execSQL("INSERT INTO Groups (id, idParser, idExpression, Caption, Alias, DefaultValue, Type, OrderNumber) SELECT id, idParser, idExpression, Caption, Alias, DefaultValue, Type, 0 FROM Groups_old;");
						sqLiteDatabase.execSQL("INSERT INTO Variables (id, idParser, idExpression, Caption, Alias, DefaultValue, IsCumulative, OrderNumber, Type) SELECT id, idParser, idExpression, Caption, Alias, DefaultValue, IsCumulative, OrderNumber, Type FROM Variables_old;");
						sqLiteDatabase.execSQL("DROP TABLE Groups_old;");
						sqLiteDatabase.execSQL("DROP TABLE Variables_old;");
						break;

					case 8:
						sqLiteDatabase.execSQL("ALTER TABLE Groups RENAME TO Groups_old;");
						TableUtils.createTable(connSource, Group2.class);
						sqLiteDatabase.execSQL("INSERT INTO Groups (id, idParser, idExpression, Caption, Alias, DefaultValue, Type, OrderNumber) SELECT id, idParser, idExpression, Caption, Alias, DefaultValue, Type, 0 FROM Groups_old;");
						sqLiteDatabase.execSQL("DROP TABLE Groups_old;");
						break;

					case 9:
						// The old table is named Profile and the rebuilt one Profiles, so this
						// copy carries rows across that change of name.
						sqLiteDatabase.execSQL("ALTER TABLE Profile RENAME TO Profiles_old;");
						TableUtils.createTable(connSource, Profile.class);
						sqLiteDatabase.execSQL("INSERT INTO Profiles (id, Caption, idScheduleExpression, idTaskExpression, IsActive) SELECT id, Caption, idScheduleExpression, idTaskExpression, IsActive FROM Profiles_old;");
						sqLiteDatabase.execSQL("DROP TABLE Profiles_old;");
						break;

					case 10:
						TableUtils.createTable(connSource, Statistic2.class);
						break;

					case 11:
						// Drops the table that step 10 created without copying it, so any
						// statistic rows are discarded before the table is remade.
						sqLiteDatabase.execSQL("DROP TABLE Statistics;");
						TableUtils.createTable(connSource, Statistic2.class);
						break;

					case 12:
						sqLiteDatabase.execSQL("ALTER TABLE Phones RENAME TO Phones_old;");
						TableUtils.createTable(connSource, Phone2.class);
						// IsExpression is set to 0 for every copied phone.
						sqLiteDatabase.execSQL("INSERT INTO Phones (id, Type, Value, idParser, IsExpression) SELECT id, Type, Value, idParser, 0 FROM Phones_old;");
						sqLiteDatabase.execSQL("DROP TABLE Phones_old;");
						break;

					case 13:
						sqLiteDatabase.execSQL("ALTER TABLE Statistics RENAME TO Statistics_old;");
						TableUtils.createTable(connSource, Statistic2.class);
						// Alias is filled with an empty string for each copied statistic.
						sqLiteDatabase.execSQL("INSERT INTO Statistics (id, Type, CalculationType, Caption, idExtension, idExpression, Alias) SELECT id, Type, CalculationType, Caption, idExtension, idExpression, '' FROM Statistics_old;");
						sqLiteDatabase.execSQL("DROP TABLE Statistics_old;");
						break;

					case 14:
						// Rebuilds four tables one after another. The copy lists for Groups,
						// Variables and Statistics no longer name Alias, so no Alias values reach
						// the new tables.
						sqLiteDatabase.execSQL("ALTER TABLE Groups RENAME TO Groups_old;");
						TableUtils.createTable(connSource, Group2.class);
						sqLiteDatabase.execSQL("INSERT INTO Groups (id, idParser, idExpression, Caption, DefaultValue, Type, OrderNumber) SELECT id, idParser, idExpression, Caption, DefaultValue, Type, OrderNumber FROM Groups_old;");
						sqLiteDatabase.execSQL("DROP TABLE Groups_old;");
						sqLiteDatabase.execSQL("ALTER TABLE Variables RENAME TO Variables_old;");
						TableUtils.createTable(connSource, Variable2.class);
						sqLiteDatabase.execSQL("INSERT INTO Variables (id, idParser, idExpression, Caption, DefaultValue, IsCumulative, OrderNumber, Type) SELECT id, idParser, idExpression, Caption, DefaultValue, IsCumulative, OrderNumber, Type FROM Variables_old;");
						sqLiteDatabase.execSQL("DROP TABLE Variables_old;");
						sqLiteDatabase.execSQL("ALTER TABLE Rows RENAME TO Rows_old;");
						TableUtils.createTable(connSource, Row2.class);
						sqLiteDatabase.execSQL("INSERT INTO Rows (id, Caption, IsOperation, BackStep, OrderNumber, idParser, idExpression) SELECT id, Caption, IsOperation, BackStep, OrderNumber, idParser, idExpression FROM Rows_old;");
						sqLiteDatabase.execSQL("DROP TABLE Rows_old;");
						sqLiteDatabase.execSQL("ALTER TABLE Statistics RENAME TO Statistics_old;");
						TableUtils.createTable(connSource, Statistic2.class);
						sqLiteDatabase.execSQL("INSERT INTO Statistics (id, Type, CalculationType, Caption, idExtension, idExpression) SELECT id, Type, CalculationType, Caption, idExtension, idExpression FROM Statistics_old;");
						sqLiteDatabase.execSQL("DROP TABLE Statistics_old;");
						break;

					case 16:
						sqLiteDatabase.execSQL("ALTER TABLE Parsers RENAME TO Parsers_old;");
						TableUtils.createTable(connSource, Parser2.class);
						// Only these five columns are copied; any other column of the new Parsers
						// table gets its column default, or NULL where it has none.
						sqLiteDatabase.execSQL("INSERT INTO Parsers (id, Caption, Identifier, IsExpression, Image) SELECT id, Caption, Identifier, IsExpression, Image FROM Parsers_old;");
						sqLiteDatabase.execSQL("DROP TABLE Parsers_old;");
						break;

					case 17:
						sqLiteDatabase.execSQL("ALTER TABLE ParserHistories RENAME TO ParserHistories_old;");
						TableUtils.createTable(connSource, ParserHistory.class);
						sqLiteDatabase.execSQL("INSERT INTO ParserHistories (id, idParser, Date, Message, Type) SELECT id, idParser, Date, Message, Type FROM ParserHistories_old;");
						sqLiteDatabase.execSQL("DROP TABLE ParserHistories_old;");
						break;

					case 18:
						sqLiteDatabase.execSQL("ALTER TABLE Rows RENAME TO Rows_old;");
						TableUtils.createTable(connSource, Row2.class);
						// Splitter starts as a single space for every copied row, and the same is
						// done for variables below.
						sqLiteDatabase.execSQL("INSERT INTO Rows (id, idParser, Caption, IsOperation, BackStep, OrderNumber, idExpression, Splitter) SELECT id, idParser, Caption, IsOperation, BackStep, OrderNumber, idExpression, ' ' FROM Rows_old;");
						sqLiteDatabase.execSQL("DROP TABLE Rows_old;");
						sqLiteDatabase.execSQL("ALTER TABLE Variables RENAME TO Variables_old;");
						TableUtils.createTable(connSource, Variable2.class);
						sqLiteDatabase.execSQL("INSERT INTO Variables (id, idParser, IsCumulative, Caption, DefaultValue, OrderNumber, Type, DateTimeFormat, idExpression, Splitter) SELECT id, idParser, IsCumulative, Caption, DefaultValue, OrderNumber, Type, DateTimeFormat, idExpression, ' ' FROM Variables_old;");
						sqLiteDatabase.execSQL("DROP TABLE Variables_old;");
						break;

					case 19:
						// Schedules is dropped and remade empty, so existing schedules are not
						// carried over. The copied profiles all get isExact 0.
						sqLiteDatabase.execSQL("DROP TABLE Schedules;");
						TableUtils.createTable(connSource, Schedule.class);
						TableUtils.createTable(connSource, ScheduleItem.class);
						sqLiteDatabase.execSQL("ALTER TABLE Profiles RENAME TO Profiles_old;");
						TableUtils.createTable(connSource, Profile.class);
						sqLiteDatabase.execSQL("INSERT INTO Profiles (id, Caption, IsActive, Executed, idScheduleExpression, idTaskExpression, isExact) SELECT id, Caption, IsActive, Executed, idScheduleExpression, idTaskExpression, 0 FROM Profiles_old;");
						sqLiteDatabase.execSQL("DROP TABLE Profiles_old;");
						break;

					case 20:
						// Creates the ScheduleItems table only when querying it fails.
						try
						{
							sqLiteDatabase.rawQuery("SELECT * FROM ScheduleItems", null);
						} catch (Exception e)
						{
							TableUtils.createTable(connSource, ScheduleItem.class);
						}
						break;
					
					case 21:
						sqLiteDatabase.execSQL("ALTER TABLE ParserHistories RENAME TO ParserHistories_old;");
						// The renamed table keeps its indexes under their old names, and SQLite
						// index names are shared across the whole database, so they are dropped
						// first; otherwise creating indexes of those names on the new table would
						// fail.
						sqLiteDatabase.execSQL("DROP INDEX ParserHistories_idParser_idx;");
						sqLiteDatabase.execSQL("DROP INDEX ParserHistories_Date_idx;");
						TableUtils.createTable(connSource, ParserHistory.class);
						// PhoneNumber is NULL for every copied history row.
						sqLiteDatabase.execSQL("INSERT INTO ParserHistories (id, idParser, Date, Message, Type, PhoneNumber) SELECT id, idParser, Date, Message, Type, NULL FROM ParserHistories_old;");
						sqLiteDatabase.execSQL("DROP TABLE ParserHistories_old;");
						break;
						
					case 22:
						sqLiteDatabase.execSQL("ALTER TABLE Parameters RENAME TO Parameters_old;");
						TableUtils.createTable(connSource, Parameter.class);
						// idExpression is NULL for every copied parameter.
						sqLiteDatabase.execSQL("INSERT INTO Parameters (id, idExtension, Value, Type, idExpression) SELECT id, idExtension, Value, Type, NULL FROM Parameters_old;");
						sqLiteDatabase.execSQL("DROP TABLE Parameters_old;");
						break;
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
	}
}
