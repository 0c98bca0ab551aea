/*
 * Removes a part from its container. execute first drops the part from the sheet's selection list
 * if it is there, then removes it from cage and tells the selection it was removed.
 */
package tool.builder.undo;

import raldelin.kwt.Container;
import raldelin.kwt.Updatable;

import tool.builder.LayoutingSheet;

public class OP_DelData extends AbstractOperation  {
	Updatable parts;
	Container cage;

	public OP_DelData(LayoutingSheet sheet, Updatable parts, Container cage){
		super(sheet);
		this.parts = parts;
		this.cage = cage;
	}

	public void execute(){
		int i =sheet.selected.selectionIndexOf(parts);
		if( i>=0 )
			sheet.selected.selectionList.remove(i);
		cage.remove(parts);
		sheet.selected.removed(parts);
	}
}
