package tool.kdj;

import org.junit.Test;

public class KDJTrackMarkerTest {
	/** a file that is not there fails the open instead of leaving the editor without its data */
	@Test(expected = RuntimeException.class)
	public void openingAMissingFileFails() {
		new KDJTrackMarker().open("target/no-such-track.ogg");
	}
}
