/*
 * Takes a snapshot of the name, motion, form script and static parameters of a part already in a
 * container. execute writes that snapshot back onto the part's current entry without adding or
 * removing the part. The motion is reset to frame fno, a component's matrix is recomputed and the
 * part is selected again in the sheet.
 */
package tool.builder.undo;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.Motion;
import raldelin.kwt.Updatable;
import raldelin.kwt.UpdatableUtil;
import raldelin.util.Inttable;

import tool.builder.BuilderUtil;
import tool.builder.LayoutingSheet;

public class OP_SetData extends AbstractOperation  {
	Updatable parts;
	Container cage;
	Inttable staticparams;
	Motion motion;
	float fno;
	String name;
	String formScript;

	public OP_SetData(LayoutingSheet sheet, Updatable parts, Container cage, float fno){
		super(sheet);
		this.parts = parts;
		this.cage = cage;
		this.fno = fno;

		motion = null;
		name = null;
		Container.Entry e = cage.entryOf(parts);
		// A null motion is kept as null, and execute then leaves the entry's motion as it is.
		if( e.motion != null )
			motion = (Motion)(((Motion)e.motion).clone());
		name = e.getName();
		if (parts instanceof Container) {
			formScript = ((Container)parts).getFormScript();
		} else {
			formScript = null;
		}
		Inttable sp = UpdatableUtil.getStaticParams(parts);
		try{
			staticparams = BuilderUtil.copyInttable(sp);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void execute(){
		Container.Entry e = cage.entryOf(parts);
		e.setName(name);
		if( motion != null ){
			e.motion = (Motion)motion.clone();
			e.motion.setFrame(fno);
			e.motion.updateFrame(parts, fno);
		}
		if (parts instanceof Component) {
			Component comp = (Component)parts;
			// The form script is restored only for parts that are both a Component and a
			// Container.
			if (parts instanceof Container) {
				((Container)parts).setFormScript(formScript);
			}
			comp.updateMatrix();
		}
		UpdatableUtil.setParams(parts, staticparams);
		sheet.selected.selectInternal(cage, parts);
	}
}
