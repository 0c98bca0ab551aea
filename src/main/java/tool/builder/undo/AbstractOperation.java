/*
 * Base class giving each sheet-bound Operation a final reference to its LayoutingSheet.
 */
package tool.builder.undo;

import tool.builder.LayoutingSheet;

public abstract class AbstractOperation implements Operation {
	protected final LayoutingSheet sheet;
	AbstractOperation(LayoutingSheet sheet) {
		this.sheet = sheet;
	}
}
