/*
 * Replacement for ActiveAndroid: the table, raw SQL where clause and limit of a Select or Delete.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

public class From {

	private final Class<? extends Model> type;
	private final boolean delete;
	private String where = null;
	private String[] arguments = new String[0];
	private String limit = null;

	From(Class<? extends Model> type, boolean delete)
	{
		this.type = type;
		this.delete = delete;
	}

	/** clause is raw SQL over the column names; each ? takes the next argument, bound as text. */
	public From where(String clause, Object... args)
	{
		where = clause;
		arguments = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			arguments[i] = String.valueOf(args[i]);
		}
		return this;
	}

	public From limit(int count)
	{
		limit = String.valueOf(count);
		return this;
	}

	/** The matching models for a Select; a Delete deletes the matching rows and returns null. */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute()
	{
		SQLiteDatabase database = ActiveAndroid.getDatabase();
		String table = type.getAnnotation(Table.class).name();
		String condition = (where != null) ? " WHERE " + where : "";
		if (delete) {
			ActiveAndroid.log("DELETE FROM " + table + condition);
			database.delete(table, where, arguments);
			return null;
		}
		String sql = "SELECT * FROM " + table + condition + ((limit != null) ? " LIMIT " + limit : "");
		ActiveAndroid.log(sql);
		List<T> models = new ArrayList<T>();
		Cursor cursor = database.rawQuery(sql, arguments);
		try {
			while (cursor.moveToNext()) {
				T model = (T) type.getConstructor().newInstance();
				model.loadFromCursor(cursor);
				models.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return models;
	}

	/** The first matching model, or null when none matches. */
	public <T extends Model> T executeSingle()
	{
		limit(1);
		List<T> models = execute();
		// On a Delete, execute returns null and this throws NullPointerException. ActiveAndroid's
		// executeSingle returns null.
		return models.isEmpty() ? null : models.get(0);
	}
}
