/*
 * Runtime-retained annotation for a field or method that describes a one-to-many relation through
 * a named table.
 */
package com.alrilix.simpleorm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {
	// None of the four elements has a default, so every use must set all of them.
	public String table();
	public String one();
	public String many();
	boolean cascade();
}
