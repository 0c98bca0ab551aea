// Stand-in for the publisher's web sign-in library (cookie authentication of the Korean portal),
// which is not available here. Only the members UserDatabaseWindy calls. It signs nobody in:
// every request is refused with an error code, so the caller reports a sign-in error.
package kr.com.windysoft.game.getamped2.decipher.service;

public class DecipherGetamped2Game {
	private String errorCode = "";
	private String errorMessage = "";

	private DecipherGetamped2Game() {
	}

	public static DecipherGetamped2Game getInstance(String mode) {
		return new DecipherGetamped2Game();
	}

	public static String getVersion() {
		return "stand-in";
	}

	public DecipherGetamped2GameResult requestWebAuth(String cookie, String min, String cmd) throws Exception {
		errorCode = "unavailable";
		errorMessage = "web sign-in service not available";
		return null;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getResultCmd() {
		return "";
	}
}
