/*
 * Paints a container's background with a Figure sized to the panel, by default a DrawingFigure
 * rectangle with a 2-pixel inner stroke and gray fill. Fill, stroke set and corner rounding go
 * through the figure only when it is a DrawingFigure; with any other figure the getters return
 * null or zero and the setters do nothing. The figure is painted with blending on, before the
 * container's own painting.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;
import raldelin.kwt.basic.CosmicStyle;

/**
 * 境界線の類を描画するためのパネルです。
 */
public class BorderPanel extends Container{
	static final int PARAM_FIGURE	=21;
	static final int PARAM_FILL		=22;
	static final int PARAM_STROKE	=25;
	static final int PARAM_ROUND	=29;

	Figure figure;
	/**
	 * Last rectangle given to setRect, kept so a figure set later is sized at once without waiting
	 * for the next setRect.
	 */
	final Rect2D frect=new Rect2D();
	static final Fill ivory3fill=new Fill(205, 205, 193, 255);

	static ParamDesc paramDescs[]={
		new ParamDesc("FIGURE", PARAM_FIGURE, 12, true, true),
		new ParamDesc("FILL", PARAM_FILL, 10, true, true),
		new ParamDesc("STROKE", PARAM_STROKE, 20, true, true),
		new ParamDesc("ROUND", PARAM_ROUND, 5, false, true),
	};

	public BorderPanel(){
		figure=new DrawingFigure(new Rectangle());
		((DrawingFigure)figure).setInnerStroke(new Stroke(2, CosmicStyle.gray2, 2, 1));
		((DrawingFigure)figure).setFill(CosmicStyle.gray2fill);
	}

	public void setBorderFigure(Figure f){
		figure=f;
		if(figure!=null)
		figure.setRect(frect.x, frect.y, frect.w, frect.h);
		repaint();
	}

	private Fill getFill(){
		if(figure!=null&&figure instanceof DrawingFigure){
			return ((DrawingFigure)figure).getFill();
		}
		return null;
	}

	private void setFill(Fill fill){
		if(figure!=null&&figure instanceof DrawingFigure){
			((DrawingFigure)figure).setFill(fill);
		}
	}

	private StrokeSet getStrokeSet(){
		if(figure!=null&&figure instanceof DrawingFigure){
			return ((DrawingFigure)figure).getStrokeSet();
		}
		return null;
	}

	private void setStrokeSet(StrokeSet strokeSet){
		if(figure!=null&&figure instanceof DrawingFigure){
			((DrawingFigure)figure).setStrokeSet(strokeSet);
		}
	}

	private float getRound(){
		if(figure!=null&&figure instanceof DrawingFigure){
			return ((DrawingFigure)figure).getRound();
		}
		return 0;
	}

	private void setRound(float round){
		if(figure!=null&&figure instanceof DrawingFigure){
			((DrawingFigure)figure).setRound(round);
		}
	}

	/**
	 * Ids 23 and 24 set only the inner or outer stroke; they have no descriptor and getParam does
	 * not return them.
	 */
	public void setParam(int id, Object arg){
		switch(id){
		case PARAM_FIGURE:
			setBorderFigure((Figure)arg);
			break;
		case PARAM_FILL:
			setFill((Fill)arg);
			break;
		case 23:
			if(figure!=null&&figure instanceof DrawingFigure){
				((DrawingFigure)figure).setInnerStroke((Stroke)arg);
			}
			break;
		case 24:
			if(figure!=null&&figure instanceof DrawingFigure){
				((DrawingFigure)figure).setOuterStroke((Stroke)arg);
			}
			break;
		case PARAM_STROKE:
			setStrokeSet((StrokeSet)arg);
			break;
		case PARAM_ROUND:
			// ROUND arrives as a one-element float array, matching the array getParam returns.
			setRound(((float[])arg)[0]);
			break;
		default:
			super.setParam(id, arg);
		}
	}

	public Object getParam(int id){
		switch(id){
		case PARAM_FIGURE:
			return figure;
		case PARAM_FILL:
			return getFill();
		case PARAM_STROKE:
			return getStrokeSet();
		case PARAM_ROUND:
			return new float[]{getRound()};
		default:
			return super.getParam(id);
		}
	}

	public int getParamDescList(ParamDesc buf[]){
		int c=super.getParamDescList(buf);
		buf[c++]=paramDescs[0];
		buf[c++]=paramDescs[1];
		buf[c++]=paramDescs[2];
		buf[c++]=paramDescs[3];
		return c;
	}

	/**
	 * The figure is placed at minus the pivot so it covers the panel in local coordinates; w 100
	 * and h 50 with pivot (50, 25) give a figure rect of (-50, -25, 100, 50).
	 */
	public void setRect(float x, float y, float w, float h, float pivx, float pivy){
		super.setRect(x, y, w, h, pivx, pivy);
		if(figure!=null){
			figure.setRect(-pivx, -pivy, w, h);
		}
		frect.set(-pivx, -pivy, w, h);
	}

	public void paint(KWTGraphics g){
		if(figure!=null){
			// draw the border figure with blending enabled
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			figure.paint(g);
			// Blending is switched off again before super.paint so it does not stay on for the
			// container's own painting.
			g.kglSetEnable(3042, false);
		}
		super.paint(g);
	}
}
