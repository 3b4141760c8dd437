package com.calvilia.triplestore.sparulmapper;

/**
 * Exception if it is something wrong with a triple
 */
public class WrongTripleException extends Exception {
	private static final long	serialVersionUID	= -2222580280473448912L;

	public static enum TripleParserError {

		/**
		 * Triple is not ground as expected (contains a variable)
		 */
		MUST_BE_GROUND,
		/**
		 * Not a triple
		 */
		NO_TRIPLE
	}

	private TripleParserError	_error;

	/**
	 * Protected, so only this package and subclasses create it. _error must not be null, since
	 * getMessage switches on it.
	 */
	protected WrongTripleException(TripleParserError _error, String message) {
		super(message);
		this._error = _error;
	}

	/**
	 * A constant without a case falls through to "Unknown error", which still keeps the message.
	 */
	@Override
	public String getMessage() {
		switch (_error) {
		case MUST_BE_GROUND:
			return "Triple must be ground: " + super.getMessage();
		case NO_TRIPLE:
			return "This is no triple: " + super.getMessage();
		}
		return "Unknown error: " + super.getMessage();
	}

}
