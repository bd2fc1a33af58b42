/*
 * Replacement for ActiveAndroid: a row of the table named by the subclass's @Table. save()
 * inserts the first time and then updates; a field of a Model type is stored as that row's Id
 * and read back as the model loaded by that Id. No identity cache: every query builds new objects.
 */
package com.activeandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * There is no equals or hashCode, so two loads of one row are unequal objects. ActiveAndroid's
 * Model compares saved models by table and Id.
 */
public abstract class Model {

	private Long id = null;

	public Model()
	{
	}

	/** The row's Id, null until the first save. */
	public final Long getId()
	{
		return id;
	}

	public final Long save()
	{
		List<Field> fields = getColumnFields(getClass());
		String table = getClass().getAnnotation(Table.class).name();
		StringBuilder sql = new StringBuilder();
		if (id == null) {
			StringBuilder marks = new StringBuilder();
			sql.append("INSERT INTO ").append(table).append(" (");
			for (int i = 0; i < fields.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(fields.get(i).getAnnotation(Column.class).name());
				marks.append(i > 0 ? ", ?" : "?");
			}
			sql.append(") VALUES (").append(marks).append(")");
		} else {
			sql.append("UPDATE ").append(table).append(" SET ");
			for (int i = 0; i < fields.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(fields.get(i).getAnnotation(Column.class).name()).append(" = ?");
			}
			sql.append(" WHERE Id = ").append(id);
		}
		ActiveAndroid.log(sql.toString());
		SQLiteStatement statement = ActiveAndroid.getDatabase().compileStatement(sql.toString());
		try {
			for (int i = 0; i < fields.size(); i++) {
				Object value = fields.get(i).get(this);
				if (value instanceof Model) {
					value = ((Model) value).getId();
				}
				DatabaseUtils.bindObjectToProgram(statement, i + 1, value);
			}
			if (id == null) {
				id = statement.executeInsert();
			} else {
				statement.executeUpdateDelete();
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			statement.close();
		}
		return id;
	}

	/** Deletes the row; SQLite applies the ON DELETE actions of the rows referencing it. */
	public final void delete()
	{
		String table = getClass().getAnnotation(Table.class).name();
		ActiveAndroid.log("DELETE FROM " + table + " WHERE Id = " + id);
		ActiveAndroid.getDatabase().delete(table, "Id = " + id, null);
	}

	/** The rows of type whose foreignKey column holds this row's Id. */
	protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey)
	{
		return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
	}

	/** Fills this model from the current row of a "SELECT *" cursor on its table. */
	public final void loadFromCursor(Cursor cursor)
	{
		id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
		try {
			for (Field field : getColumnFields(getClass())) {
				int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
				Class<?> type = field.getType();
				if (type == int.class) {
					field.setInt(this, cursor.getInt(index));
				} else if (type == long.class) {
					field.setLong(this, cursor.getLong(index));
				} else if (type == double.class) {
					field.setDouble(this, cursor.getDouble(index));
				} else if (type == boolean.class) {
					field.setBoolean(this, cursor.getInt(index) != 0);
				} else if (cursor.isNull(index)) {
					field.set(this, null);
				} else if (Model.class.isAssignableFrom(type)) {
					@SuppressWarnings("unchecked")
					Class<? extends Model> modelType = (Class<? extends Model>) type;
					Model model = new Select().from(modelType).where("Id = " + cursor.getLong(index)).executeSingle();
					field.set(this, model);
				} else {
					field.set(this, cursor.getString(index));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** The @Column fields of type and its superclasses up to Model, made accessible. */
	static List<Field> getColumnFields(Class<?> type)
	{
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
