/*
 * Runtime-retained annotation that names the key column; unlike TableColumn, it fits only fields.
 */
package com.alrilix.simpleorm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableKeyColumn {
	String name();
}
