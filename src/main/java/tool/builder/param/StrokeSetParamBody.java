/*
 * Edits a StrokeSet as an inner and an outer stroke, each in its own StrokePanel, labeled IN and
 * OUT and placed side by side. setParam splits the stored set into the two panels. updateParam
 * builds a new StrokeSet from both panel strokes for the selection, and an action from either
 * panel reports to the ParamC with the released flag.
 */
package tool.builder.param;

import raldelin.kwt.ParamDesc;
import raldelin.kwt.Stroke;
import raldelin.kwt.StrokeSet;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Updatable;
import raldelin.kwt.event.ActionEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class StrokeSetParamBody extends ParamBody {

	StrokePanel ipanel, opanel;

	StrokeSetParamBody(ParamPanel.ParamC paramc, ParamDesc d){
		super(paramc, d);
		TextStyle s = new TextStyle("C21small", null, null);
		TextFigure inf;
		TextFigure outf;
		inf=new TextFigure("IN :");
		inf.setTextStyle(s, null);
		inf.setAlignment(4);
		// Labels sit at x 0 and 240, and each panel starts right after its label, at x 32 and 272;
		// since a panel is 208 wide, 32+208 reaches the OUT label at 240.
		inf.setRect(0, 0, 32, 28);
		addFigure(inf);
		outf=new TextFigure("OUT:");
		outf.setTextStyle(s, null);
		outf.setAlignment(4);
		outf.setRect(240, 0, 32, 28);
		addFigure(outf);
		ipanel=new StrokePanel();
		ipanel.setRect(32,0,208,28);
		add(ipanel);
		opanel=new StrokePanel();
		opanel.setRect(272,0,208,28);
		add(opanel);

		ipanel.addActionListener(this);
		opanel.addActionListener(this);
	}

	public
	int getHeight(){
		return 28;
	}

	public
	void setParam(Updatable val){
		StrokeSet st = (StrokeSet)val.getParam(desc.getParamID());
		// A null set leaves both panels as they were and only logs to standard error.
		if(st != null){
			ipanel.setStroke(st.i);
			opanel.setStroke(st.o);
		}
		else System.err.println("StrokeSetParamBody#setParam(): stroke was null");
		repaint();
	}

	public
	boolean updateParam(LayoutingSheet.Selected sel){
		return updateParam(sel, true);
	}
	public
	boolean updateParam(LayoutingSheet.Selected sel, boolean updatemotion){
		Stroke ist = ipanel.getStroke();
		Stroke ost = opanel.getStroke();
		StrokeSet set = new StrokeSet();
		set.set(ist, ost);
		sel.setParam(desc.getParamID(), set, updatemotion, !desc.isStatic());
		return true;
	}

	public
	void actionPerformed(ActionEvent e){
		paramc.updateParam("released".equals(e.getActionCommand()));
		e.consume();
	}


/** end of StrokeSetParamBody */
}
