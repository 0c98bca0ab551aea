package ga2.ganl;

/**
 * Analytics of developer client runs.
 */
public class DebugClientTracker
{
	public static void startTracking() {
		throw new UnsupportedOperationException("not written yet");
	}
}
