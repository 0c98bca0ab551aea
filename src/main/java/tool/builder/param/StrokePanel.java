/*
 * Edits one Stroke with a type combo, a color button, a width drag field and a direction button,
 * and keeps the result in its own Stroke. setStroke loads a stroke into that object and into the
 * widgets. Each widget change rewrites that Stroke from the widgets and re-posts an action event
 * for the owning body.
 */
package tool.builder.param;

import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

import tool.ColorButton2;
import tool.DragField;

class StrokePanel extends Container {

	BasicComboBox types;
	ColorButton2 fill;
	DragField w;
	DirButton dir;

	/**
	 * getStroke returns this same instance, not a new one.
	 */
	Stroke stk=new Stroke();

	StrokePanel(){
		super();
		int i;
		types = new BasicComboBox();
		for(i=0;i<6;i++)
			types.addItem(Stroke.type_string[i]);
		types.setRect(8, 5, 88,16);
		add(types);
		fill = new ColorButton2();
		fill.setRect(104, 5, 16, 16);
		add(fill);
		w = new DragField(true);
		w.setFixParam(.2f, 1, 0, 30);
		w.setValue(1);
		w.setRect(128, 5, 40, 14);
		w.dynamicChange(true);
		add(w);
		dir = new DirButton(0);
		add(dir);
		dir.setRect(176,2,25,25);

		types.addItemListener(this);
		fill.addActionListener(this);
		w.addActionListener(this);
		dir.addActionListener(this);
	}

	public
	void setStroke(Stroke s){
		stk.set(s);
		KWTColor c = stk.getColor();
		// Packs the color as RGBA, one byte each from high to low, so opaque red (255,0,0,255)
		// gives 0xff0000ff.
		fill.setColor(((c.r&0xff)<<24)|((c.g&0xff)<<16)|((c.b&0xff)<<8)|((c.a&0xff)));
		w.setValue(stk.getWidth());
		float rotate = stk.getDir();
		dir.setValue(rotate);
		types.setSelectedIndex(s.getStrokeType());
		updateEnables();
	}

	/**
	 * Type 0 disables all three other widgets. Type 1 enables color and width but not direction,
	 * and any other type enables all three.
	 */
	void updateEnables(){
		int type = types.getSelectedIndex();
		if(type==0){
			fill.setEnabled(false);
			w.setEnabled(false);
			dir.setEnabled(false);
		}
		else{
			fill.setEnabled(true);
			w.setEnabled(true);
			dir.setEnabled(type!=1);
		}
	}

	public
	Stroke getStroke(){
		return stk;
	}

	void updateStroke(){
		int strokeType = types.getSelectedIndex();
		stk.setStrokeType(strokeType);
		stk.setColor(fill.getColor());
		stk.setWidth(w.getValue());
		float rotate = dir.getValue();
		stk.setDir(rotate);
	}

	public
	void actionPerformed(ActionEvent e){
		// A change from the color button is always forwarded as released. Other changes keep
		// "released" only if the incoming command was "released", and otherwise send an empty
		// command.
		String s = ("released".equals(e.getActionCommand()) || e.getSource()==fill) ? "released" : "";
		updateStroke();
		postActionEvent(s, e.getModifiers());
	}
	public
	void itemStateChanged(ItemEvent e){
		updateStroke();
		if(e.getSource()==types)updateEnables();
		e.consume();
		// Combo changes are always forwarded as released.
		postActionEvent("released", 0);
	}


/** end of StrokePanel */
}
