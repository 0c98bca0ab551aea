/*
 * Takes a snapshot of a part's entry in a container: its name, a copy of its motion, its index and
 * a copy of the part's static parameters. execute later puts the same part back into that
 * container from this snapshot. It inserts the part at the saved index, restores the name, the
 * motion at frame fno and the parameters, then reports the part to the sheet's selection as added
 * and selected.
 */
package tool.builder.undo;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.Motion;
import raldelin.kwt.Updatable;
import raldelin.kwt.UpdatableUtil;
import raldelin.util.Inttable;

import tool.builder.BuilderUtil;
import tool.builder.LayoutingSheet;

public class OP_AddData extends AbstractOperation
{
	Updatable parts;
	Container cage;
	Inttable staticparams;
	Motion motion;
	float fno;
	/**
	 * Stays -1 only when cage.indexOf reports -1; execute then appends the part instead of
	 * inserting it.
	 */
	int pos = -1;
	Component upperComponent = null;
	Figure upperFigure = null;
	String name;

	public OP_AddData(LayoutingSheet sheet, Updatable parts, Container cage, float fno)
	{
		super(sheet);
		this.parts = parts;
		this.cage = cage;
		this.fno = fno;

		motion = null;
		name = null;
		Container.Entry e = cage.entryOf(parts);
		motion = (Motion)(((Motion)e.motion).clone());
		name = e.getName();
		pos = cage.indexOf(parts);

		final Inttable sp = UpdatableUtil.getStaticParams(parts);
		try {
			staticparams = BuilderUtil.copyInttable(sp);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void execute() {
		Container.Entry e;
		if (parts instanceof Component) {
			if( pos != -1 ) {
				e = cage.insert((Component)parts, pos);
			} else {
				e = cage.add((Component)parts);
			}
		} else {
			if( pos != -1 ) {
				e = cage.insertFigure((Figure)parts, pos);
			} else {
				e = cage.addFigure((Figure)parts);
			}
		}
		e.setName(name);
		if( motion != null ) {
			e.motion = (Motion)motion.clone();
			e.motion.setFrame(fno);
			e.motion.updateFrame(parts, fno);
		}
		if (parts instanceof Component) {
			Component comp = (Component)parts;
			if( sheet.selected.getFrameNo() != 0 ) {
				e.motion.updateFrame(parts, sheet.selected.getFrameNo());
			}
			comp.updateMatrix();
		}
		UpdatableUtil.setParams(parts, staticparams);
		sheet.selected.added(parts);
		sheet.selected.selectInternal(cage, parts);
	}
}
