package raldelin.tool.scp;

/**
 * Syntax or lexical error found by Kc. The message names the line and column.
 */
public class ParseException extends Exception {
	public static final long serialVersionUID = 1L;

	/** Token at which the error was found. */
	public Token currentToken;

	public ParseException(String message, Token t) {
		super(message);
		currentToken = t;
	}
}
