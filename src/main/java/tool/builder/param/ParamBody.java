/*
 * Builds and hosts the editor row for one parameter of a selected layout element. createParamBody
 * picks a subclass from the descriptor's type ID and falls back to this plain body, which shows
 * nothing. Subclasses load a value in setParam, write widget values back through the Selected in
 * updateParam, and report edits to the owning ParamC. The body also draws a highlighted border
 * while the drag flag is set and hands drops to the dropped hook.
 */
package tool.builder.param;

import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Stroke;
import raldelin.kwt.Updatable;
import raldelin.kwt.dnd.DropTargetEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

public
class ParamBody extends Container {

	public
	static ParamBody createParamBody(ParamPanel.ParamC c, ParamDesc d){
		// IDs 4 and 5 share NumericParamBody, and 28 and 27 share SelectionParamBody; each pair
		// differs only in the boolean passed. Any unlisted ID gets a bare ParamBody.
		switch(d.getTypeID()){
		case 2:
			return new TextParamBody(c, d);
		case 3:
			return new BooleanParamBody(c, d);
		case 4:
			return new NumericParamBody(c, d, true);
		case 5:
			return new NumericParamBody(c, d, false);
		case 25:
			return new FloatArrayParamBody(c, d);
		case 22:
			return new IntArrayParamBody(c, d);
		case 19:
			return new BoolArrayParamBody(c, d);
		case 6:
			return new PlaceParamBody(c, d);
		case 8:
			return new BoundParamBody(c, d);
		case 9:
			return new ColorParamBody(c, d);
		case 11:
			return new StrokeParamBody(c, d);
		case 20:
			return new StrokeSetParamBody(c, d);
		case 10:
			return new FillParamBody(c, d);
		case 12:
			return new FigureParamBody(c, d);
		case 21:
			return new BlendParamBody(c, d);
		case 24:
			return new ResourceParamBody(c, d);
		case 13:
			return new TextStyleParamBody(c, d);
		case 23:
			return new TextAlignmentParamBody(c, d);
		case 28:
			return new SelectionParamBody(c, d, true);
		case 27:
			return new SelectionParamBody(c, d, false);
		case 26:
			return new AnimationParamBody(c, d);
		case 18:
			return new ParamListBody(c, d);
		default:
			return new ParamBody(c, d);
		}
	}

	public static Stroke dropstroke = new Stroke(1, new KWTColor(0xf5, 0xe0, 0x64), 2, 0);

	ParamPanel.ParamC paramc;
	ParamDesc desc;

	/**
	 * Set by drop target events and read by paint to decide whether to draw the dropstroke border.
	 */
	boolean dragentering=false;

	public
	ParamBody(ParamPanel.ParamC paramc, ParamDesc desc){
		this.paramc = paramc;
		this.desc = desc;
	}

	public void setParam(Updatable val){
	}

	public boolean updateParam(LayoutingSheet.Selected sel){
		return false;
	}
	public boolean updateParam(LayoutingSheet.Selected sel, boolean updatemotion){
		return false;
	}

	public int getHeight(){
		return 20;
	}


	public
	void paint(KWTGraphics g){
		// The border is drawn first, so the container's own painting in super.paint goes on top of
		// it.
		if(dragentering){
			g.setStroke(dropstroke, null);
			g.drawRect(0, 0, bnd.w, bnd.h, 0);
		}
		super.paint(g);
	}


	protected
	boolean processDropTargetEvent(DropTargetEvent e){

		// ID 3000 sets the flag and 3001 clears it, each followed by a repaint. 3003 clears the
		// flag and calls dropped, with no repaint here. The return value is whatever consumed
		// state the event holds after this.
		switch(e.getID()){
		default:
			break;
		case 3000:
			dragentering=true;
			repaint();
			break;
		case 3001:
			dragentering=false;
			repaint();
			break;
		case 3003:
			dragentering=false;
			dropped(e);
			break;
		}

		return e.isConsumed();
	}
	void dropped(DropTargetEvent e){
	}

/** end of ParamBody */
}
