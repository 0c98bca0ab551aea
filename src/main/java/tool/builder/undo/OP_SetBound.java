/*
 * Saves a bound flag and a copy of the rectangle. execute always clears the sheet's bound, then
 * sets the copy only when the flag is true and a rectangle was given.
 */
package tool.builder.undo;

import raldelin.geom.Rect2D;

import tool.builder.LayoutingSheet;

public class OP_SetBound extends AbstractOperation  {
	boolean valid;
	Rect2D kwtbnd;
	public OP_SetBound(LayoutingSheet sheet, boolean fBounding, Rect2D bounding){
		super(sheet);
		this.valid = fBounding;
		if( bounding!=null ){
			kwtbnd = new Rect2D(bounding);
		}else{
			kwtbnd = null;
		}
	}
	public void execute(){
		sheet.clearBound();
		if( valid && kwtbnd != null )
			sheet.setBound(kwtbnd);
	}
}
