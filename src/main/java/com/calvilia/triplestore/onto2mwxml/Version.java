/*
 * Runtime-retained annotation holding version numbers; major, minor and year default to -1,
 * patchlevel to 0.
 */
package com.calvilia.triplestore.onto2mwxml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Version information, available at runtime
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Version {
	int major() default -1;
	int minor() default -1;
	int patchlevel() default 0;
	int year() default -1;
}
