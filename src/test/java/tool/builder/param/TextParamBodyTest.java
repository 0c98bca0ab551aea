package tool.builder.param;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The escaped form a text parameter is edited in, and how typed text is stored back.
 */
public class TextParamBodyTest {
	@Test
	public void controlCharacterIsShownAsAnEscape() {
		assertEquals("a\\u0015b", TextParamBody.escape("a\u0015b"));
	}

	@Test
	public void brokenUnicodeEscapeKeepsTheTextAfterIt() {
		assertEquals("\\u0G12", TextParamBody.unescapePossibly("\\u0G12"));
	}
}
