/*
 * A container that shows a 3D script model on a child canvas, with a color rectangle figure laid
 * over it. The constructor loads the model and starts it. updateLayout stretches both the canvas
 * and the overlay to the container's bounds. Parameter 22 reads and replaces the overlay's fill.
 */
package ga2.laf.amped2;

import raldelin.data.ScriptModelData;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KGLCanvasLimits;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.basic.CRectangle;
import raldelin.util.ResourceManager;

public class BackGround extends Container {

	final static int PARAM_FILL = 22;

	KGLCanvasLimits kglcanvas;
	KGLScriptModel kgl;
	DrawingFigure color;
	float pdir=135;

	public BackGround() {
		// The overlay uses blend mode 3. Its gradient fill is set at the end of the constructor.
		color = new DrawingFigure(new CRectangle());
		color.setBlend(3);

		kglcanvas = new KGLCanvasLimits();
		kgl = kglcanvas.getKGL();
		kgl.updateMatrix();
		add(kglcanvas);
		addFigure(color);

		// fall back to another model when the background model is missing
		ScriptModelData smd=(ScriptModelData)ResourceManager.getContent("/efx/back/back.scm");
		if(smd==null){
			smd=(ScriptModelData)ResourceManager.getContent("/efx/shop/etc/etc.scm");
		}
		kgl.updateMatrix();
		kglcanvas.setScriptModelData(smd);
		kglcanvas.setVisible(true);
		// Starts the script named "start" only after the model data has been attached.
		kglcanvas.getKGL().startScript("start");
		kgl.setEdge(true);
		Fill fill=new Fill();
		fill.setColor(152,108,238,0, 62,38,192,0);
		fill.setType(2);
		color.setFill(fill);
		color.setStrokeSet(null);
	}

	/**
	 * The canvas bounds are set before its model matrix is updated, so the matrix uses the new
	 * size. The parent layout runs last.
	 */
	public void updateLayout() {
		((KGLCanvasLimits)kglcanvas).bnd.set(0, 0, bnd.w, bnd.h);
		kglcanvas.updateMdlMatrix();
		color.setRect(0,0,bnd.w,bnd.h);
		super.updateLayout();
	}

	public void setFill(Fill f) {
		color.setFill(f);
	}

	public Fill getFill() {
		return color.getFill();
	}

	public void setParam(int id, Object o) {
		switch (id) {
		case PARAM_FILL:
			setFill((Fill) o);
			break;
		default:
			super.setParam(id, o);
			break;
		}
	}

	public Object getParam(int id) {
		switch (id) {
		case PARAM_FILL:
			return getFill();
		default:
			return super.getParam(id);
		}
	}

	/**
	 * Descriptor for parameter 22, appended after the parent's entries.
	 */
	static ParamDesc paramfill = new ParamDesc("FILL", PARAM_FILL, 10, false, true);

	public int getParamDescList(ParamDesc[] buf) {
		int c = super.getParamDescList(buf);
		buf[c++] = paramfill;
		return c;
	}
}
