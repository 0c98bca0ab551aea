/*
 * Wraps a single StrokePanel as a 28-pixel row. setParam loads the stored Stroke into the panel,
 * updateParam writes the panel's Stroke to the selection, and panel actions report to the ParamC
 * with the released flag.
 */
package tool.builder.param;

import raldelin.kwt.ParamDesc;
import raldelin.kwt.Stroke;
import raldelin.kwt.Updatable;
import raldelin.kwt.event.ActionEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class StrokeParamBody extends ParamBody {

	StrokePanel panel;

	StrokeParamBody(ParamPanel.ParamC paramc, ParamDesc d){
		super(paramc, d);
		panel=new StrokePanel();
		panel.setRect(0,0,208,28);
		add(panel);
		panel.addActionListener(this);
	}

	public
	int getHeight(){
		return 28;
	}

	public
	void setParam(Updatable val){
		Stroke st = (Stroke)val.getParam(desc.getParamID());
		panel.setStroke(st);
		repaint();
	}

	public
	boolean updateParam(LayoutingSheet.Selected sel){
		return updateParam(sel, true);
	}
	public
	boolean updateParam(LayoutingSheet.Selected sel, boolean updatemotion){
		Stroke st = panel.getStroke();
		// Hands over the panel's own Stroke object rather than a fresh one.
		sel.setParam(desc.getParamID(), st, updatemotion, !desc.isStatic());
		return true;
	}

	public
	void actionPerformed(ActionEvent e){
		paramc.updateParam("released".equals(e.getActionCommand()));
		e.consume();
	}


/** end of StrokeParamBody */
}
