/*
 * Checked exception for rule parsing failures. Its constructors are protected, so only subclasses
 * or classes in this package create it, from a message, a cause or both.
 */
package com.calvilia.triplestore.rule;

public class RuleParserException extends Exception {

	private static final long serialVersionUID = 2557970660175888141L;

	protected RuleParserException() {
		super();
	}

	protected RuleParserException(String message, Throwable cause) {
		super(message, cause);
	}

	

	protected RuleParserException(String message) {
		super(message);
	}

	

	protected RuleParserException(Throwable cause) {
		super(cause);
	}

	

}
