/*
 * Replacement for ActiveAndroid: opens the app's SQLite database, creates a table per registered
 * Model from its @Table/@Column annotations, and runs transactions (bound to the calling thread,
 * as SQLiteDatabase binds them).
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;

public final class ActiveAndroid {

	private static final String DATABASE_NAME = "activeandroid.db";

	private static SQLiteDatabase database;
	private static boolean loggingEnabled = false;

	private ActiveAndroid()
	{
	}

	/**
	 * Opens the database with foreign keys enforced and creates the missing tables of the given
	 * models. Must run before any model is used; calling it again reopens the database.
	 */
	@SafeVarargs
	public static synchronized void initialize(Context context, Class<? extends Model>... models)
	{
		if (database != null) {
			database.close();
		}
		database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		database.setForeignKeyConstraintsEnabled(true);
		for (Class<? extends Model> model : models) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			sql.append(model.getAnnotation(Table.class).name()).append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : Model.getColumnFields(model)) {
				Column column = field.getAnnotation(Column.class);
				Class<?> type = field.getType();
				sql.append(", ").append(column.name());
				if (Model.class.isAssignableFrom(type)) {
					sql.append(" INTEGER REFERENCES ").append(type.getAnnotation(Table.class).name())
							.append("(Id) ON DELETE ").append(column.onDelete().name().replace('_', ' '));
				} else if (type == int.class || type == long.class || type == boolean.class) {
					sql.append(" INTEGER");
				} else if (type == double.class) {
					sql.append(" REAL");
				} else {
					sql.append(" TEXT");
				}
			}
			sql.append(")");
			log(sql.toString());
			database.execSQL(sql.toString());
		}
	}

	public static SQLiteDatabase getDatabase()
	{
		return database;
	}

	/** Logs each SQL statement run (tag ActiveAndroid) while enabled. */
	public static void setLoggingEnabled(boolean enabled)
	{
		loggingEnabled = enabled;
	}

	public static void log(String sql)
	{
		if (loggingEnabled) {
			Log.v("ActiveAndroid", sql);
		}
	}

	public static void beginTransaction()
	{
		database.beginTransaction();
	}

	public static void setTransactionSuccessful()
	{
		database.setTransactionSuccessful();
	}

	public static void endTransaction()
	{
		database.endTransaction();
	}
}
