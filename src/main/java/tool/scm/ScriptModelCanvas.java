/*
 * Extends the model canvas to draw a scene with an optional grid, then overlays drawn without
 * depth testing: bounds, the current param shape and an arrow at the selected joint. Its inner
 * Canvas replaces the inherited one and paints a red text figure with the scene's size and model
 * count. setRotation picks a preset view rotation and, for the perspective preset, keeps the
 * panel's checkbox in step.
 */
package tool.scm;

import java.io.Externalizable;

import raldelin.data.BladeData;
import raldelin.data.KGLGenerationData;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLConstants;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.ItemListener;

import tool.KGLModelCanvas;

//--------------------------------------------------------------------------------------------
//  3D Canvas
//--------------------------------------------------------------------------------------------
public class ScriptModelCanvas extends KGLModelCanvas implements GLConstants,ItemListener,Externalizable
{
	ScriptModelEditor.Panel panel;
	
	protected TextFigure scriptdata;
	public ScriptModelCanvas()
	{
		// Removing first keeps only the inner Canvas attached.
		remove(canvas);
		canvas = new Canvas();
		add(canvas);
		
		scriptdata = new TextFigure();
		scriptdata.setTextStyle(new TextStyle("gothic", null, new Vector2D(1,1)), null);
		
		KWTColor DataTextColor = new KWTColor();
		DataTextColor.set(255,0,0,255);
		scriptdata.setColor(DataTextColor);  
		scriptdata.setRect(330,400,120,12);
		scriptdata.setText("");
	}

	public void setRoot(ScriptModelEditor.Panel p)
	{
		panel = p;
	}
	
	@Override
	protected void drawModel(KWTGraphics g)
	{
		g.kglLoadIdentity();
		g.kglLoadMatrix(camera.getMatrix().e);
		// Camera rotation first, then the eye translation, so points are placed relative to the
		// eye.
		g.kglTranslate(- camera.eye.x, - camera.eye.y, - camera.eye.z);
		g.kglPushMatrix();

		if (isGrid){
			g.kglPushMatrix();
			g.kglMultMatrix(model.getMatrix().e);
			drawPersGrild(g);
			g.kglPopMatrix();
			// Reset to opaque white so the grid colour does not tint the scene.
			g.kglColor4f(1,1,1,1);
		}

		scene.draw(g);
		g.kglPopMatrix();

		//境界ボックス
		{
			g.kglBindTexture(0);
			// Overlays below draw over the scene because depth testing is off, with texturing
			// unbound.
			g.kglSetEnable(GL_DEPTH_TEST,false);
			if (bounds!=null){
				g.kglPushMatrix();
				g.kglMultMatrix(model.getMatrix().e);
				drawBounds(bounds,g);
				g.kglPopMatrix();

				if (bounds.r > 0 && bounds.s > 0 && bounds.t > 0){
					g.kglPushMatrix();
					g.kglMultMatrix(model.getMatrix().e);
					g.kglPopMatrix();
				}
			}

			if (param instanceof KGLGenerationData){
				drawGeneration((KGLGenerationData)param,g);
			}else if (param instanceof Rect3D){
				g.kglColor4f(1,1,1,0.5f);
				g.kglPushMatrix();
				g.kglMultMatrix(model.getMatrix().e);
				drawBounds((Rect3D)param,g);
				g.kglPopMatrix();
			}else if (param instanceof Vector3D){
				g.kglColor4f(1,1,1,0.5f);
				g.kglPushMatrix();
				g.kglMultMatrix(model.getMatrix().e);
				Vector3D v = (Vector3D)param;
				drawBounds(r_1.set(v.x,v.y,v.z, 0.01f,0.01f,0.01f),g);
				g.kglPopMatrix();
			}else if (param instanceof BladeData){
				drawBlade((BladeData)param,g);
			}

			//選択ジョイント表示
			if (selected >= 0){
				g.kglPushMatrix();
				try{
					// The joint matrix is offset by the negated pivot before the arrow is drawn.
					model.getMatrix(selected, tmpm1);
					Vector3D v = model.getJoint(selected).parts.pivot;
					tmpm1.translate(-v.x,-v.y,-v.z);
					g.kglMultMatrix(tmpm1.e);
					drawArrow(g);
				}catch(Exception e){
					e.printStackTrace();
				}
				// The pop sits outside the try so a failure still leaves the matrix stack
				// balanced.
				g.kglPopMatrix();
			}
		}

	}

	@Override
	public void setRotation(int i)
	{
		viewselect.setSelectedIndex(i);
		rot.set(viewrot[i]);
		// Only index 6 sets isParsView; other indices leave it as it was.
		if (i==6){
			isParsView = true;
			if (panel!=null) panel.toolpanel.etcpanel.pars.setSelected(true);
		};
		updateMatrix();
		repaint();
	}
	
	class Canvas extends KGLModelCanvas.Canvas
	{
		protected void paintScriptData(KWTGraphics g)
		{
			// Nothing is drawn until setRoot supplies a panel.
			if(panel!=null)
			{
				KWTColor c = new KWTColor(255,0,0,255);
		    	scriptdata.setColor(c);
		    	// Text is the scene size, then the model count, e.g. "3 / 5".
		    	String str = scene.size() + " / " + scene.countModels();
		    	scriptdata.setText(str);
		    	
		    	if(isParsView)
		    		scriptdata.setRect(bnd.w - 42 + 2, bnd.h + 79, 300, 20);
		    	else
		    		scriptdata.setRect(bnd.w - 48, bnd.h - 15, 300, 20);
		    	scriptdata.paint(g);
			}
	    }
	}
}
