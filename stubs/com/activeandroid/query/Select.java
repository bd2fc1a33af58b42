/*
 * Replacement for ActiveAndroid: starts a query that loads models.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

	public From from(Class<? extends Model> type)
	{
		return new From(type, false);
	}
}
