package com.calvilia.triplestore.util;

/**
 * Constants shared in the project.
 *
 */
public class Constant {
	/**
	 * Static final primitives and strings are inlined, so changing one means recompiling every
	 * class that reads it.
	 */
	public static final int MYSQL_DEFAULT_PORT = 3306; // Default port for mysql.
	public static final int LOAD_ROW_DEFAULT_LIMIT = 1000; // 1K rows
	public static final String DEFAULT_ROOT_CATEGORY = "DefaultRootCategory";
	
	/** SMW namespace index. */
	public static final int SMW_NS_INDEX= 100;
}
