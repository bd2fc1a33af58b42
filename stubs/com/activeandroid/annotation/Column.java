/*
 * Replacement for ActiveAndroid: makes a Model field a column. A field of a Model type is stored
 * as the referenced row's Id, with onDelete as its foreign key action.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

	/**
	 * ActiveAndroid also offers SET_DEFAULT and RESTRICT.
	 */
	enum ForeignKeyAction {
		SET_NULL, CASCADE, NO_ACTION
	}

	String name();

	ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
