package ga2.ganl;

/**
 * Analytics of developer client runs. No setting names an account for them, so nothing is
 * sent.
 */
public class DebugClientTracker {
	public static void startTracking() {
	}
}
