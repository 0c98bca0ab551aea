package raldelin.ksg.tracker;

/**
 * The tracker as a program of its own, showing a TrackerCanvas in a window.
 */
public class KSGTracker{
	public static void main(String[] args){
		throw new UnsupportedOperationException("not written yet");
	}
}
