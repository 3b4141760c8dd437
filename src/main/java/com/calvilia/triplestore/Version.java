package com.calvilia.triplestore;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Define Version for Annotation of TripleStoreConnector class
 * 
 * example:
 * 
 * @Version(major = 1, minor = 0 , year = 2011)
 * public class TripleStoreConnector {
 * ...
 * 	  }
 *
 * from within your class you can get these values by: MyClass.class.getAnnotation(Version.class).major();
 */


@Retention(RetentionPolicy.RUNTIME)
public @interface Version {
	/**
	 * Runtime retention lets getAnnotation read these at startup. -1 marks an unset value, and
	 * patchlevel defaults to 0.
	 */
	int major() default -1;
	int minor() default -1;
	int patchlevel() default 0;
	int year() default -1;

}
