// Stand-in for the result type of the publisher's web sign-in library, which is not available here.
// Only the getters UserDatabaseWindy calls; the sign-in stand-in never returns one.
package kr.com.windysoft.game.getamped2.decipher.service;

public class DecipherGetamped2GameResult {
	private String bcustno;
	private String userStatus;

	private DecipherGetamped2GameResult() {
	}

	public String getBcustno() {
		return bcustno;
	}

	public String getUserStatus() {
		return userStatus;
	}
}
