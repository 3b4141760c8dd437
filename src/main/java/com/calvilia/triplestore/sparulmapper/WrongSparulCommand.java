package com.calvilia.triplestore.sparulmapper;

/**
 * Exception for wrong SPARUL command
 */
public class WrongSparulCommand extends Exception {

	private static final long	serialVersionUID	= 8191263899214663302L;

	public enum SparulMapperError {
		/**
		 * There is an invalid URI
		 */
		INVALID_URI,
		/**
		 * There is no prefix found
		 */
		NO_PREFIX,
		/**
		 * The prefix is not declared
		 */
		WRONG_PREFIX,
		/**
		 * AST is wrong
		 */
		WRONG_AST,
		/**
		 * INSERT statement contains some variable
		 */
		INSERT_CONTAINS_VARIABLE,
		/**
		 * INSERT and DELETE clauses of MODIFY statement contain a different set of variables
		 */
		UNMATCHED_VARS_IN_MODIFY,
		
		/**
		 * DELETE statement in MODIFY command contains blank nodes
		 */
		DELETE_IN_MODIFY_CONTAIN_BLANKNODES,
	}

	private SparulMapperError	_ec;

	/**
	 * ec must not be null, because getMessage switches on it and would throw NullPointerException.
	 */
	public WrongSparulCommand(SparulMapperError ec, String message) {
		super(message);
		this._ec = ec;
	}

	public SparulMapperError getErrorCode() {
		return _ec;
	}

	/**
	 * Each code adds its own text before the given message. The final return is reached only by a
	 * constant that has no case here, and then the given message is dropped.
	 */
	@Override
	public String getMessage() {
		switch (_ec) {
		case INVALID_URI:
			return "Invalid URI: " + super.getMessage();
		case NO_PREFIX:
			return "No prefix found: " + super.getMessage();
		case WRONG_PREFIX:
			return "Found prefix which is not declared: " + super.getMessage();
		case WRONG_AST:
			return "Abstract syntax tree is wrong: " + super.getMessage();
		case INSERT_CONTAINS_VARIABLE:
			return "INSERT statement must not contain any variables: " + super.getMessage();
		case UNMATCHED_VARS_IN_MODIFY:
			return "INSERT and DELETE clauses of MODIFY statement contain a different set of variables: " + super.getMessage();
		case DELETE_IN_MODIFY_CONTAIN_BLANKNODES:
			return "DELETE statement in MODIFY command contains blank nodes: " + super.getMessage();
		}
		return "Unknown SparulMapper error.";
	}
}
