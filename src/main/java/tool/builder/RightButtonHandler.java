/*
 * Abstract callback that receives a mouse event; ToolPanel attaches subclasses of it to its tool
 * buttons.
 */
package tool.builder;

import raldelin.kwt.event.MouseEvent;

public abstract class RightButtonHandler {
	public abstract void doProc(MouseEvent e);
}
