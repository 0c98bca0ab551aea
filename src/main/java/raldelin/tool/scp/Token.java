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

	/** Next regular token, or null. */
	public Token next;

	/** Comment or other special token just before this one, or null. */
	public Token specialToken;

	public Token() {
	}

	public Token(int kind, String image) {
		this.kind = kind;
		this.image = image;
	}

	public String toString() {
		return image;
	}
}
