/*
 * Provides a stage editor panel: a toolbar row of view, collision, selection-filter,
 * script-preview and test-play controls above an inner 3D canvas. The canvas renders the editor's
 * scene with a perspective matrix and a camera matrix built from its own fields, then overlays
 * layer bounds, object bounds, selection bounds and, when COLLISION is on, collision polygons. A
 * mouse press unprojects the cursor into a ray that picks a scene model or stage part and selects
 * its entry; a drag then drops the selection onto the nearest polygon the ray hits. Alt-drag pans
 * and the wheel zooms or rotates. The projection matrix must be rebuilt before updateCamera,
 * because updateCamera inverts their product into the matrix that unproject reads.
 */
package tool.stage;

import ga2.data.AmpedStageData;
import ga2.data.AmpedStageData.DynamicParts;
import ga2.data.AmpedStageData.Entry;
import ga2.data.AmpedStageData.Layer;
import ga2.data.AmpedStageData.LayerBounds;
import ga2.data.AmpedStageData.StageParts;
import ga2.data.AmpedStageData.StaticCollision;
import ga2.gfx.AmpedScene;
import ga2.gfx.AmpedStageView;
import ga2.stage.StageClient;
import ga2.stage.StagePartsModel;

import java.util.ArrayList;

import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.MatrixUtil;
import raldelin.geom.Polygon;
import raldelin.geom.Quadrangle;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Region3D;
import raldelin.geom.Triangle;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.KGLUtil;

import tool.Canvas3D;

public class StageCanvas extends Container{
	AmpedStageEditor editor;
	Canvas canvas;

	BasicButton frontview;
	BasicButton topview;
	ToggleButton collision;
	ToggleButton selplayer;
	ToggleButton selobject;
	ToggleButton selstage;
	BasicTextField scpinput;
	BasicButton scppreview;
	BasicButton testplay;

	/**
	 * Buttons sit at fixed x positions in an 18-pixel-high row. Only the script field, the SCP
	 * button and TESTPLAY get this panel as listener. All three selection toggles start on, so
	 * pick accepts every entry type it allows.
	 */
	StageCanvas(AmpedStageEditor ed){
		editor = ed;

		canvas = new Canvas();
		add(canvas);

		frontview = new BasicButton("FRONT");
		frontview.setRect(0, 0, 56, 18);
		add(frontview);
		topview = new BasicButton("TOP");
		topview.setRect(56+4, 0, 56, 18);
		add(topview);

		collision = new ToggleButton("COLLISION");
		collision.setRect(136, 0, 76, 18);
		add(collision);
		selplayer = new ToggleButton("PLAYER");
		selplayer.setRect(240, 0, 64, 18);
		add(selplayer);
		selobject = new ToggleButton("OBJECT");
		selobject.setRect(240+68, 0, 64, 18);
		add(selobject);
		selstage = new ToggleButton("STAGE");
		selstage.setRect(240+68*2, 0, 64, 18);
		add(selstage);
		scpinput = new BasicTextField();
		scpinput.setRect(460, 1, 80, 16);
		add(scpinput);
		scppreview = new BasicButton("SCP");
		scppreview.setRect(544, 0, 48, 18);
		add(scppreview);

		testplay = new BasicButton("TESTPLAY");
		testplay.setRect(600, 0, 84, 18);
		add(testplay);

		scpinput.addActionListener(this);
		scppreview.addActionListener(this);
		testplay.addActionListener(this);

		selplayer.setSelected(true);
		selobject.setSelected(true);
		selstage.setSelected(true);
	}

//====================================================
//レイアウト
//====================================================
	@Override
	public void updateLayout() {
		super.updateLayout();
		// The canvas fills the area below the 32-pixel toolbar; previewScript gives its preview
		// canvas the same rectangle so it covers the canvas exactly.
		canvas.setRect(0, 32, bnd.w, bnd.h-32);
	}

//====================================================
//イベント
//====================================================
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Pressing the field's action or the SCP button both preview the typed method name; an
		// empty field does nothing.
		if((src == scpinput || src == scppreview) && scpinput.getText().length() > 0){
			previewScript(scpinput.getText());
		} else if(src == testplay){
			testPlay();
		}
	}

	/**
	 * Uses only the first selected entry. A fresh StageClient is built from the editor data, its
	 * parts are looked up by the entry's name, and the preview returns silently if those parts
	 * have no data or their script class has no method named s.
	 */
	void previewScript(String s){
		if(editor.selections.size() == 0){
			return;
		}
		AmpedStageData.Entry e = (AmpedStageData.Entry)editor.selections.get(0);

		ScriptPreviewCanvas spc;
		synchronized(KWTManager.PAINT_LOCK){
			StageClient sc = new StageClient();
			sc.setStageData(editor.data);
			sc.generateStagePartsModels();
			StagePartsModel spm = sc.getStageParts(e.name);
			if(spm.data == null){
				return;
			}
			if(spm.data.getScript().getKClass().getKMethod(s) == null){
				return;
			}

			// The preview shares the canvas camera and camera matrix, so it opens from the same
			// viewpoint as the editor view.
			spc = new ScriptPreviewCanvas(
				sc,
				canvas.camera,
				canvas.cmat
			);
			spc.setRect(0, 32, bnd.w, bnd.h-32);
			// The main canvas is hidden only after both checks pass, so an early return leaves it
			// visible; it is shown again once show returns.
			canvas.setVisible(false);

			sc.update();
			spm.startScript(s);
		}
		spc.show(this, null);
		canvas.setVisible(true);
	}

	/**
	 * The test panel covers the whole editor and is started and added while the paint lock is
	 * held, like the other scene changes in this class.
	 */
	void testPlay(){
		synchronized(KWTManager.PAINT_LOCK){
			TestPlayPanel tpp = new TestPlayPanel(editor.data);
			tpp.setRect(0, 0, editor.bnd.w, editor.bnd.h);
			tpp.start();
			editor.add(tpp);
		}
	}

//====================================================
//Canvas3D
//====================================================
	class Canvas extends Component implements GLConstants{
		Camera camera;

		/**
		 * invmat holds the inverse of prjmat combined with cmat and is what unproject uses to turn
		 * screen points back into world points.
		 */
		Matrix prjmat = new Matrix();
		Matrix invmat = new Matrix();
		MatrixUtil mutil = new MatrixUtil();

		final Vector3D ctrns = new Vector3D();
		final Quaternion crot = new Quaternion();
		/**
		 * Camera distance; the Alt-wheel changes it within -30..100 and moveCanvas scales panning
		 * by it.
		 */
		float clen = 25;
		final Matrix cmat = new Matrix();
		final Vector3D v3_1 = new Vector3D();

		/**
		 * 1 after a press picked a scene entry, so dragging moves the selection; 2 after an
		 * Alt-press, so dragging pans; 0 otherwise, including after a stage part is picked.
		 */
		int movemode;
		float prsx, prsy;

		/**
		 * pick skips hits on this entry, so clicking the same spot again selects the next-nearest
		 * overlapping object instead of the same one.
		 */
		public AmpedStageData.Entry beforSelect = null;

		Canvas(){
			crot.getRotateQuaternion(-0.4f, 1, 0, 0, crot);

			camera = new Camera();
			camera.set((float)(0.5), 30, 30, (float)(1.5));
		}

		public void updateLayout(){
			super.updateLayout();
			// updatePrjMatrix has to run before updateCamera, since updateCamera bakes prjmat into
			// invmat.
			camera.set(0.5f, 100, 30, bnd.w/bnd.h);
			updatePrjMatrix();

			updateCamera();
		}

//====================================================
//描画
//====================================================
		public void paint(KWTGraphics g){
			AmpedScene s = editor.scene;
			// Nothing is drawn until the editor has a scene.
			if(s == null){
				return;
			}

			updateLayerVisible(editor.lp.layer.layer);

			g.kglPushMatrix();
			// The inner push/pop brackets the predraw pass in its own viewport; kglClear(256)
			// clears only the depth buffer (the GL depth-buffer bit), so predraw output stays
			// visible without occluding the main pass.
			g.kglPushMatrix();
			{
				g.pushViewPort();
				s.update();
				s.predraw(g);
				g.popViewPort();
				g.kglClear(256);
			}
			g.kglPopMatrix();

			{
				// Main pass in perspective with the camera matrix loaded; the bounds overlays come
				// after finish so they are drawn over the finished scene.
				setPerspective(camera, g);
				g.kglLoadMatrix(cmat.e);
				editor.view.layerbg[0].paint(g);
				s.draw(g);
				s.drawRain(g);
				if(collision.isSelected()){
					drawCollision(g);
				}
				s.finish(g);

				drawLayerBounds(editor.lp.layer.layer, g);
				drawObjectBounds(g);
				drawSelectionBounds(g);
			}
			setOrtho(g);

			g.kglPopMatrix();
		}
	//表示レイヤーの更新
		long befor_m;
		/**
		 * Bit l of the layer's vismask shows or hides view part l, and every part is hidden while
		 * the collision view is on. When bit l differs from the previous call, in either
		 * direction, that part's entry is found or created in stageobjs, tagged on its model as
		 * "stageentry" and selected. Example: a mask going from 0b01 to 0b11 selects part 1 and
		 * shows it.
		 */
		void updateLayerVisible(Layer lyr){
			if(lyr == null){
				return;
			}
			AmpedStageView v = editor.view;
			long m = lyr.vismask;
			boolean vview = !collision.isSelected();
			for(int l = 0; (l < v.parts.length); l++){
				// A stage on a single model has one part and no stage parts.
				if(v.parts[l].sparts == null){
					continue;
				}
				if((m&(1L<<l)) != (befor_m&(1L<<l))){ //変化した
					StageParts pickedp = v.parts[l].sparts;
					AmpedStageData.Entry pickede = editor.getStagePartsEntry(pickedp);
					if(pickede == null){
						pickede = new AmpedStageData.Entry();
						pickede.name = pickedp.getName();
						editor.data.stageobjs.add(pickede);
					}
					v.parts[l].kgl.putParam("stageentry", pickede);
					editor.select(pickede);
				}
				v.parts[l].sparts.setVisible(((m&(1L<<l)) != 0) && vview);
			}

			befor_m = m;
		}
	//レイヤー境界の表示
		void drawLayerBounds(Layer lyr, KWTGraphics g){
			if(lyr == null){
				return;
			}
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);

			Region3D reg = new Region3D();

			for(int l = 0; l < lyr.bounds.size(); l++){
				LayerBounds b = (LayerBounds)lyr.bounds.get(l);
				// Each set bit among the low 8 flags ORs in one bndcol entry; flags 0b11 give
				// 0xff00|0x990000 = 0x99ff00, and the low byte then takes the alpha (0x90 or
				// 0x20).
				int col = 0;
				for(int j = 0; j < 8; j++){
					if((b.flags&(1<<j)) != 0){
						col |= bndcol[j];
					}
				}
				// Drawn twice with depth writes off: depth-tested at alpha 0x90 so unobscured
				// parts are strong, then untested at 0x20 so hidden parts still show faintly.
				g.kglSetEnable(2929, true);
				g.kglDepthMask(false);
				g.kglColor1ui(col|0x90);
				if(b.dirH != 0){
					// The region is set to the origin before the heading is applied and moved back
					// to the bounds' position after, so the heading turns it about that position.
					reg.set(b);
					reg.set(0, 0, 0);
					reg.setHead(b.dirH);
					reg.set(b.x, b.y, b.z);
					KGLUtil.drawRegion3D(reg, g);
				} else{
					KGLUtil.drawBounds(b, g);
				}
				g.kglSetEnable(2929, false);
				g.kglColor1ui(col|0x20);
				if(b.dirH != 0){
					KGLUtil.drawRegion3D(reg, g);
				} else{
					KGLUtil.drawBounds(b, g);
				}
				g.kglDepthMask(true);
			}
			g.kglSetEnable(3042, false);
		}
		void drawSelectionBounds(KWTGraphics g){
			ArrayList a = editor.selections;
			// Selections use 2-pixel lines; the width is set back to 1 afterwards.
			g.kglLineWidth(2);
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			for(int l = 0; l < a.size(); l++){
				AmpedStageData.Entry e = (AmpedStageData.Entry)a.get(l);
				KGLScriptModel kgl = editor.getKGL(e);
				if(kgl != null){
					drawBounds(kgl, e, g);
				}
			}
			g.kglSetEnable(3042, false);
			g.kglLineWidth(1);
		}
		/**
		 * Draws boxes only for scene models without geometry (KGL_NULL) whose entry type is 1 or
		 * 3, so such entries can still be seen.
		 */
		void drawObjectBounds(KWTGraphics g){
			Scene s = editor.scene;
			g.kglLineWidth(1);
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			for(int l = 0; l < s.size(); l++){
				KGLScriptModel kgl = (KGLScriptModel)s.getModelAt(l);
				AmpedStageData.Entry e = (AmpedStageData.Entry)kgl.getParam("stageentry");
				int type = editor.getEntryType(e);
				if((e != null)
					&& (kgl.getModel() == KGLModel.KGL_NULL)
					&& ((type == 1) || (type == 3))
					){
					drawBounds(kgl, e, g);
				}
			}
			g.kglSetEnable(3042, false);
			g.kglLineWidth(1);
		}
		private int[] bndcol = new int[]{
			0xff00,
			0x990000,
			0xaa000000,
			0x33553300,
			0,
			0,
			0,
			0,
			0,
		};
		/**
		 * Indexed by entry type plus one, so type -1 takes the first, grey entry and types 0 to 3
		 * the next four.
		 */
		int[] typecol = new int[]{
			0x44444400,
			0xe0c03000,
			0x2030e000,
			0x30e04000,
			0xe0104000,
		};
		/**
		 * Drawn in the model's own matrix, using the same two-pass depth scheme as the layer
		 * bounds, at alphas 0x70 and 0x10.
		 */
		void drawBounds(KGLScriptModel kgl, AmpedStageData.Entry e, KWTGraphics g){
			int col = typecol[editor.getEntryType(e)+1];
			g.kglPushMatrix();
			{
				g.kglMultMatrix(kgl.mat.e);
				g.kglSetEnable(2929, true);
				g.kglDepthMask(false);
				g.kglColor1ui(col|0x70);
				KGLUtil.drawBounds(kgl.getBoundBody(), g);
				g.kglSetEnable(2929, false);
				g.kglColor1ui(col|0x10);
				KGLUtil.drawBounds(kgl.getBoundBody(), g);
				g.kglDepthMask(true);
			}
			g.kglPopMatrix();
		}
	//当たり判定の表示
		void drawCollision(KWTGraphics g){
			AmpedStageData d = editor.data;
			StaticCollision sc = d.scol;

			g.kglSetEnable(2884, true);
			g.kglSetEnable(2929, true);
			g.kglDepthMask(true);

			g.kglBindTexture(0);
			{
				int count = sc.getNumPolygon();
				// Polygons are sent in batches of 1500 triangles-begin blocks; a batch that would
				// leave fewer than 500 takes the rest. With 3300 polygons: 0..1500, then c=3000
				// but 3500 ≥ 3300, so the second batch runs to 3300.
				for(int l = 0; l < count; ){
					g.kglBegin(4);
					{
						int c = l+1500;
						if(c+500 >= count){
							c = count;
						}
						for(; l < c; l++){
							Polygon p = sc.polygonAt(l);
							drawPolygon(p, 0.3f, 0.3f, 0.9f, g);
						}
					}
					g.kglEnd();
				}
			}
			for(int l = 0; l < d.partsnum; l++){
				if(d.parts[l] instanceof DynamicParts){
					DynamicParts dp = (DynamicParts)d.parts[l];
					g.kglBegin(4);
					{
						// Dynamic parts recompute their polygons before being drawn, so the red
						// geometry follows their current state.
						dp.updateCollision();
						for(int j = 0; j < dp.getNumPolygon(); j++){
							Polygon p = dp.polygonAt(j);
							drawPolygon(p, 0.9f, 0.2f, 0.2f, g);
						}
					}
					g.kglEnd();
				}
			}
			g.kglSetEnable(2884, false);
			g.kglSetEnable(2929, false);
		}
		private void drawPolygon(Polygon p, float R, float G, float B, KWTGraphics g){
			// Maps vy from -1..1 to a 0..1 brightness: vy 1 gives full colour, 0 half, -1 black.
			float v = (p.vy*0.5f)+0.5f;
			g.kglColor3f(R*v, G*v, B*v);
			if(p instanceof Triangle){
				Triangle t = (Triangle)p;
				g.kglVertex3f(t.p1x, t.p1y, t.p1z);
				g.kglVertex3f(t.p2x, t.p2y, t.p2z);
				g.kglVertex3f(t.p3x, t.p3y, t.p3z);
			} else if(p instanceof Quadrangle){
				Quadrangle q = (Quadrangle)p;
				g.kglVertex3f(q.p1x, q.p1y, q.p1z);
				g.kglVertex3f(q.p2x, q.p2y, q.p2z);
				g.kglVertex3f(q.p3x, q.p3y, q.p3z);
				// A quadrangle is split into triangles p1-p2-p3 and p1-p3-p4 to fit the triangle
				// list.
				g.kglVertex3f(q.p1x, q.p1y, q.p1z);
				g.kglVertex3f(q.p3x, q.p3y, q.p3z);
				g.kglVertex3f(q.p4x, q.p4y, q.p4z);
			}
		}

//====================================================
//カメラ
//====================================================
		public void updateCamera(){
			// Builds the view from scratch each call: flip z, push back by clen, pan by ctrns,
			// then rotate by crot, and refreshes invmat from the new matrix.
			cmat.init();

			cmat.scale(1, 1, -1);
			cmat.translate(0, 0, clen);
			cmat.translate(ctrns);
			cmat.rotate(crot);

			mutil.invert(prjmat.mult44(cmat, invmat), invmat);
		}

		public void updatePrjMatrix(){
			prjmat.init();
			float[] f = prjmat.e;

			// Standard perspective terms with fovy in degrees, halved; fovy 90 gives fv = 1.
			float fv = (float)(1/Math.tan(camera.fovy*0.5/180.0*Math.PI));
				// The aspect ratio comes from the current bounds, not from the camera settings.
				float a = bnd.w/bnd.h;
				float zn = camera.znear;
				float zf = camera.zfar;

			f[ 0] = fv/a;
			f[ 5] = fv;
			f[10] = (zf+zn) / (zn-zf);
			f[11] = -1;
			f[14] = (2*zf*zn) / (zn-zf);
			f[15] = 0;
		}

//====================================================
//イベント
//====================================================
		protected boolean processMouseEvent(MouseEvent e){
			switch(e.getID()){
				case 501:{
					if(e.isAltDown()){
						movemode = 2;
						prsx = e.getX();
						prsy = e.getY();
					} else{
						movemode = 0;
						Vector3D v1 = unproject(e.getX(), e.getY(), camera.znear, new Vector3D());
						// The ray runs from the near-plane point to the far-plane point, so a hit
						// parameter of 0 is at the near plane and 1 at the far plane; 10000 in
						// pick and move marks no hit yet.
						Vector3D v2 = unproject(e.getX(), e.getY(), camera.zfar, new Vector3D()).sub(v1);
						pick(v1, v2);
					}
				}break;
				case 503:{
					Vector3D v1 = unproject(e.getX(), e.getY(), camera.znear, new Vector3D());
					unproject(e.getX(), e.getY(), camera.zfar, new Vector3D()).sub(v1);
				}break;
				case 504:{
					if(movemode == 1){
						Vector3D v1 = unproject(e.getX(), e.getY(), camera.znear, new Vector3D());
						Vector3D v2 = unproject(e.getX(), e.getY(), camera.zfar, new Vector3D()).sub(v1);
						move(v1, v2);
					} else if(movemode == 2){
						moveCanvas(e.getX(), e.getY());
					}
				}break;
				case 505:{
					synchronized(KWTManager.PAINT_LOCK){
						if(e.isAltDown()){
							// Each wheel notch changes clen by 2: three notches at clen 25 give
							// 19, then the value is clamped to -30..100.
							clen -= (e.getWheelRotation())*2;
							clen = KMath.clamp(clen, -30, 100);
							updateCamera();
							repaint();
						} else if(e.isShiftDown()){
							// Shift rotates about the Y axis, otherwise about X, 0.1 per notch;
							// normalizing keeps crot a unit rotation as steps accumulate.
							crot.synthesize(
								Quaternion.getRotateQuaternion(
									(e.getWheelRotation()*0.1f), 0, 1, 0, new Quaternion()
								));
							crot.normalize();
							updateCamera();
							repaint();
						} else{
							crot.synthesize(
								Quaternion.getRotateQuaternion(
									(e.getWheelRotation()*0.1f), 1, 0, 0, new Quaternion()
								));
							crot.normalize();
							updateCamera();
							repaint();
						}
					}
				}break;
			}

			e.consume();
			return super.processMouseEvent(e);
		}

	//カメラ移動
		void moveCanvas(float x, float y){
			synchronized(KWTManager.PAINT_LOCK){
				float dx = x-prsx;
				float dy = y-prsy;
				// Pan speed grows with distance: at clen 25 a 100-pixel drag moves 3.75 units.
				// Screen y grows downward, hence the negated dy.
				float sc = clen*0.0015f;
				ctrns.add(dx*sc, -dy*sc, 0);
				updateCamera();
				repaint();
				// The anchor advances with each event, so every drag event applies only its own
				// delta.
				prsx = x;
				prsy = y;
			}
		}
	//3D → 2D
		public Vector3D project(Vector3D io){
			return project(io.x, io.y, io.z, io);
		}
		/**
		 * After the view and projection transforms and the divide by w, x and y go from -1..1 to
		 * pixels with y flipped, and z is mapped linearly to znear..zfar; x = 0 lands at bnd.w/2.
		 */
		public Vector3D project(float x, float y, float z, Vector3D out){
			out.set(x, y, z);
			out.transform(cmat);
			float w = Canvas3D.prjTransform(out, prjmat);
			out.scale(1/w);

			out.x = (1+out.x)*(0.5f)*bnd.w;
			out.y = (1 - (1+out.y)*(0.5f))*bnd.h;
			out.z = camera.znear + (out.z*0.5f+0.5f) * (camera.zfar-camera.znear);
			return out;
		}
	//2D → 3D
		public Vector3D unproject(float x, float y, float z, Vector3D out){
			// Reverses project's mapping: znear gives depth -1 and zfar gives +1 before invmat and
			// the divide by w.
			out.x =               (x*2/bnd.w-1);
			out.y =         ((bnd.h-y)*2/bnd.h-1);
			out.z = (z-camera.znear) / (camera.zfar-camera.znear)*2-1;
			float w = Canvas3D.prjTransform(out, invmat);
			return out.scale(1/w);
		}
	//選択
		void pick(Vector3D q, Vector3D w){
			float t = 10000;
			KGLScriptModel picked = null;
			AmpedStageData.Entry pickede = null;

			AmpedScene sc = editor.scene;
			for(int l = 0; l < sc.size(); l++){
				KGLScriptModel kgl = (KGLScriptModel)sc.getModelAt(l);
				AmpedStageData.Entry e = (AmpedStageData.Entry)kgl.getParam("stageentry");
				int type = editor.getEntryType(e);
				// Type 2 is never picked, type 0 only while PLAYER is on, and type 1 only while
				// OBJECT is on.
				if(kgl.isVisible()
					&& (e != null)
					&& (type != 2)
					&& !((type == 0) && !selplayer.isSelected())
					&& !((type == 1) && !selobject.isSelected())
				){
					float r = kgl.bounds.check0(q, w);
					if(r >= 0){
						if(r < t){
							if(beforSelect == null || beforSelect != e){ //同じを避ける
								picked = kgl;
								pickede = e;
								t = r;
							}
						}
					}
				}
			}

			if(pickede != null){ //オブジェクトを選んだ
				editor.select(pickede);
				beforSelect = pickede;
				// Only a picked scene entry enables dragging; a picked stage part leaves movemode
				// at 0.
				movemode = 1;
				return;
			}
			if(!selstage.isSelected()){
				return;
			}
	//ステージオブジェクトを選ぶ
			AmpedStageView s = editor.view;
			StageParts pickedp = null;
			for(int l = 0; l < s.parts.length; l++){
				AmpedStageView.Parts p = s.parts[l];
				KGLScriptModel kgl =  p.kgl;
				if(kgl.isVisible()){
					float r = kgl.bounds.check0(q, w);
					if(r >= 0){
						if(r < t){
							if(beforSelect == null || beforSelect != editor.getStagePartsEntry(p.sparts)){ //同じを避ける
								picked = kgl;
								pickedp = p.sparts;
								t = r;
							}
						}
					}
				}
			}
			if(pickedp != null){
				pickede = editor.getStagePartsEntry(pickedp);
				// A stage part without an entry gets a new one named after it, which is added to
				// the stage objects and tagged on the model.
				if(pickede == null){
					pickede = new AmpedStageData.Entry();
					pickede.name = pickedp.getName();
					editor.data.stageobjs.add(pickede);
				}
				picked.putParam("stageentry", pickede);
				editor.select(pickede);
				beforSelect = pickede;
			}
		}
	//移動
	private final Polygon[] pbuf = new Polygon[2000];
		void move(Vector3D q, Vector3D w){
			synchronized(KWTManager.PAINT_LOCK){
				AmpedStageData d = editor.data;
				// The nearest polygon hit gives the drop point q + w*r, written into the reused
				// v3_1.
				int c = d.getPolygons(new Rect3D(q.x, q.y, q.z, 0, 0, 0), w, pbuf);
				float t = 10000;
				Vector3D res = v3_1;
				for(int l = 0; l < c; l++){
					Polygon p = pbuf[l];
					float r = p.check(q, w);
					if(r >= 0){
						if(r < t){
							t = r;
							res.set(w).scale(r).add(q);
						}
					}
				}
				// Nothing moves when no polygon is hit. Each selected entry and its model go to
				// that point raised by ey, the gap between the model's bounds and its bound body,
				// and the property panel is reloaded if it shows a moved entry.
				if(t < 10000){
					ArrayList a = editor.selections;
					for(int l = 0; l < a.size(); l++){
						AmpedStageData.Entry e = (AmpedStageData.Entry)a.get(l);
						KGLScriptModel kgl = editor.getKGL(e);
						float ey = kgl.bounds.s - kgl.getBoundBody().y;
						e.loc.set(res).add(0, ey, 0);
						kgl.pos.set(res).add(0, ey, 0);
						kgl.updateMatrix();
						kgl.updateBounds();
						if(e == editor.lp.prop.entry){
							editor.lp.prop.setEntry(e);
						}
					}
					repaint();
				}
			}
		}
	}
}
