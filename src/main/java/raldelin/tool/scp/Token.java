package raldelin.tool.scp;

/**
 * Token of the Kc language. kind is one of the numbers in KcConstants.
 */
public class Token {
	public int kind;

	/** Position of the first and the last character of the token. */
	public int beginLine, beginColumn, endLine, endColumn;

	/** Source text of the token; string literals keep their quotes. */
	public String image;

	/** Next token; the EOF token has none. */
	public Token next;

	public String toString() {
		return image;
	}
}
