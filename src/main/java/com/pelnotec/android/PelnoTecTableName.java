/*
 * Defines an annotation for types whose single string value stays readable through reflection at
 * runtime.
 */
package com.pelnotec.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface PelnoTecTableName {
	/**
	 * No default is declared, so every use must supply this string.
	 */
	public String value();
}
