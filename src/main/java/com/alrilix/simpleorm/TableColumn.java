/*
 * Runtime-retained annotation that maps a field or method to a named column.
 */
package com.alrilix.simpleorm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TableColumn {
	public String name();

	// Stays 0 when a use leaves it out.
	public int length() default 0;

}
