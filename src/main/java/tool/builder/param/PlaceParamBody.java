/*
 * Edits a Place through five drag fields: position X and Y, scale X and Y, and rotation shown in
 * degrees. setParam copies the stored Place into the fields and remembers the Updatable.
 * updateParam builds a new Place from the fields and writes it to the selection; when the
 * remembered value is a Component, it also has that Component update its matrix. Field actions
 * report to the ParamC, flagging whether the drag was released.
 */
package tool.builder.param;

import raldelin.kwt.Component;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Place;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Updatable;
import raldelin.kwt.event.ActionEvent;

import tool.DragField;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class PlaceParamBody extends ParamBody {

	DragField x, y;
	DragField sx, sy, rot;
	/**
	 * Last value given to setParam. It stays null until setParam runs, so updateParam skips the
	 * matrix update before then.
	 */
	Updatable val;

	PlaceParamBody(ParamPanel.ParamC paramc, ParamDesc d){
		super(paramc, d);
		TextFigure t;
		t=new TextFigure("X:");
		t.setAlignment(3);
		t.setRect(8, 3, 24, 14);
		addFigure(t);
		x=new DragField(true);
		x.setFixParam(.5f, 1, -2000, 2000);
		x.setValue(0);
		x.setRect(22, 3, 64, 14);
		x.dynamicChange(true);
		add(x);
		t=new TextFigure("Y:");
		t.setAlignment(3);
		t.setRect(94, 3, 24, 14);
		addFigure(t);
		y=new DragField(true);
		y.setFixParam(.5f, 1, -2000, 2000);
		y.setValue(0);
		y.setRect(108, 3, 64, 14);
		y.dynamicChange(true);
		add(y);
		t=new TextFigure("SCALE X:");
		t.setAlignment(3);
		t.setRect(180, 3, 56, 14);
		addFigure(t);
		sx=new DragField();
		sx.setFixParam(.005f, 100, -100, 100);
		sx.setValue(0);
		sx.setRect(234, 3, 64, 14);
		sx.dynamicChange(true);
		add(sx);
		t=new TextFigure("Y:");
		t.setAlignment(3);
		t.setRect(306, 3, 24, 14);
		addFigure(t);
		sy=new DragField();
		sy.setFixParam(.005f, 100, -100, 100);
		sy.setValue(0);
		sy.setRect(320, 3, 64, 14);
		sy.dynamicChange(true);
		add(sy);
		t=new TextFigure("ROT:");
		t.setAlignment(3);
		t.setRect(392, 3, 24, 14);
		addFigure(t);
		rot=new DragField(true);
		rot.setFixParam(.005f, 100, -360f*100f, 360f*100f);
		rot.setValue(0);
		rot.setRect(430, 3, 64, 14);
		rot.dynamicChange(true);
		add(rot);
		x.addActionListener(this);
		y.addActionListener(this);
		sx.addActionListener(this);
		sy.addActionListener(this);
		rot.addActionListener(this);
	}

	public
	void setParam(Updatable val){
		this.val = val;
		Place p=(Place)val.getParam(desc.getParamID());
		x.setValue(p.x);
		y.setValue(p.y);
		sx.setValue(p.sx);
		sy.setValue(p.sy);
		// radians to degrees
		rot.setValue(p.rot*57.295776f);
		repaint();
	}

	public
	boolean updateParam(LayoutingSheet.Selected sel){
		return updateParam(sel, true);
	}
	public
	boolean updateParam(LayoutingSheet.Selected sel, boolean updatemotion){
		Place p=new Place();
		p.x = x.getValue();
		p.y = y.getValue();
		p.sx = sx.getValue();
		p.sy = sy.getValue();
		// degrees to radians
		p.rot = rot.getValue()*0.017453292f;
		sel.setParam(desc.getParamID(), p, updatemotion, !desc.isStatic());
		// Only a Component gets its matrix recomputed after the new place is written.
		if(val instanceof Component) ((Component)val).updateMatrix();
		return true;
	}

	public
	void actionPerformed(ActionEvent e){
		// A "released" action command passes true; any other command passes false.
		paramc.updateParam("released".equals(e.getActionCommand()));
		e.consume();
	}


/** end of PlaceParamBody */
}
