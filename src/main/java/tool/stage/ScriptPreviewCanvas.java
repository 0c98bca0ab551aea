/*
 * Modal window that draws a StageClient scene from a given camera and matrix each frame, and
 * closes on a key press or the handled mouse events.
 */
package tool.stage;

import ga2.stage.StageClient;

import raldelin.geom.Camera;
import raldelin.geom.Matrix;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Window;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

public class ScriptPreviewCanvas extends Window{
	StageClient sc;
	Camera camera;
	Matrix cmat;
	

	ScriptPreviewCanvas( StageClient s, Camera c, Matrix m){
		sc = s;
		camera = c;
		cmat = m;
		setModal(true);
	}


	@Override
	public void paint(KWTGraphics g) {
		sc.update();
		sc.scene.predraw(g);
		g.kglPushMatrix();
		g.kglClear(1280);
		setPerspective(camera, g); //view setup
		g.kglLoadMatrix(cmat.e);

		g.kglSetEnable(2884, true);
		{
			g.kglPushMatrix();
			g.kglTranslate(0,-camera.eye.y* 0.5f ,0);
			sc.scene.drawBackGround(g);
			g.kglPopMatrix();
			g.kglTranslate(-camera.eye.x,-camera.eye.y,-camera.eye.z);
			sc.scene.draw(g);
			sc.scene.drawRain(g);
			sc.scene.finish(g);
		}
		// Switching to orthographic projection lets super.paint draw child widgets in 2D.
		setOrtho(g);
		g.kglPopMatrix();

		g.kglSetEnable(2884, false);

		
		super.paint(g);

		// Requesting a repaint from paint keeps the preview animating every frame.
		repaint();
	}

	@Override
	protected boolean processKeyEvent(KeyEvent e) {
		switch(e.getID()){
		case 401:
			e.consume();
			disappear();
			break;
		}
		return super.processKeyEvent(e);
	}

	@Override
	protected boolean processMouseEvent(MouseEvent e) {
		switch(e.getID()){
		case 501:
		case 16385:
			e.consume();
			disappear();
			break;
		}
		return super.processMouseEvent(e);
	}




}
