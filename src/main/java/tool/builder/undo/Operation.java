/*
 * Command type that UndoBuffer collects into undo and redo lists; execute performs it.
 */
package tool.builder.undo;

public abstract interface Operation {
	abstract public void execute();
}
