/*
 * An undoable step that a subclass applies to a TrackerCanvas through execute; the nested kinds
 * differ only in the integer and string fields they carry.
 */
package raldelin.ksg.tracker;

public abstract class UndoOperation {
	public abstract void execute(TrackerCanvas tc);

	public static class PatternEdit extends UndoOperation {
		int ptnid;
		int trid;
		int rowidx;
		int data;

		public void execute(TrackerCanvas tc) {
		}
	}

	public static class PatternRegionPaste extends UndoOperation {
		int ptnid;
		int trid;
		int rowidx;
		String regstr;

		public void execute(TrackerCanvas tc) {
		}
	}

	public static class PatternPaste extends UndoOperation {
		int ptnid;
		String ptnstr;

		public void execute(TrackerCanvas tc) {
		}
	}
}
