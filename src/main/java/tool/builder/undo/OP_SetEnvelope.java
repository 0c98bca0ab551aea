/*
 * Sets the class name in a component's creator info and has the parent's entry at the saved index
 * take the component again through changeComponent. execute clears the selection first, then
 * selects c and reports it as added, asks for a repaint and marks the sheet dirty.
 */
package tool.builder.undo;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerAccessorForBuilder;

import tool.builder.LayoutingSheet;

public class OP_SetEnvelope extends AbstractOperation  {
	Container cage;
	Component c;
	String envelope;
	int pos;

	public OP_SetEnvelope(LayoutingSheet sheet, Component comp, String envelope){
		super(sheet);
		cage = comp.getParent();
		pos = cage.indexOf(comp.getEntry());
		c = comp;
		this.envelope = envelope;
	}

	public void execute(){
		sheet.selected.deselectInternal();
		Component.CreatorInfo cinfo = c.getCreatorInfo();
		cinfo.setClassName(envelope);
		Container.ComponentEntry e = (Container.ComponentEntry)ContainerAccessorForBuilder.getEntry(cage, pos);
		e.changeComponent(c);
		sheet.selected.selectInternal(cage, c);
		sheet.selected.added(c);
		sheet.want_repaint();
		sheet.setDirty();
	}
}
