package com.calvilia.triplestore.sparulparser;

import java.io.StringReader;

/**
 * Entry point for parsing a SPARUL update. A new parser is made for every call, so parses may run
 * concurrently.
 */
public class SparulParser {

	public static ASTSparul parse(String sparul) throws ParseException, TokenMgrError {
		return new Sparul(new StringReader(sparul)).Start();
	}
}
