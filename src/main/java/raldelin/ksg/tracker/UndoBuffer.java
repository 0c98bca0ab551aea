/*
 * Keeps two last-in-first-out stacks of UndoOperation objects, one for undo and one for redo; each
 * push appends to the end of its list and each pop removes from that end.
 */
package raldelin.ksg.tracker;

import java.util.ArrayList;

public class UndoBuffer {
	ArrayList undoop = new ArrayList();
	ArrayList redoop = new ArrayList();

	public UndoBuffer() {
	}

	public void pushUndoOperation(UndoOperation op) {
		undoop.add(op);
	}

	public void pushRedoOperation(UndoOperation op) {
		redoop.add(op);
	}

	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	public UndoOperation popUndoOperation() {
		return undoop.size() == 0 ? null : (UndoOperation) undoop
				.remove(undoop.size() - 1);
	}

	public UndoOperation popRedoOperation() {
		return redoop.size() == 0 ? null : (UndoOperation) redoop
				.remove(redoop.size() - 1);
	}
}
