/*
 * Edits the vertex positions of a working copy of a static model in a 3D canvas, with point
 * selection, dragging, view control and a bounded undo history. setContainer must run first: it
 * looks up named child components, builds the canvas and attaches listeners. setKGL then
 * byte-clones the source model, builds a preview model, optionally overwrites positions from a
 * flat float array, and seeds the undo history. Canvas mouse events go to the current tool, which
 * updates the shared hilight index and selection list and moves points; every position change goes
 * through updateGLArrays, which queues a GL-thread job to refresh vertex buffers and the avatar
 * head preview. Finished edits push a byte-cloned snapshot onto undobuf, and undo and redo restore
 * points and selection from it.
 */
package ga2.client.ui;

import ga2.gfx.PlayerAvatorView;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;

import java.util.Vector;

import raldelin.data.ModelData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.MatrixUtil;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLArray;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.KGLModel;
import raldelin.gfx.Scene;
import raldelin.gfx.StaticModel;
import raldelin.kwt.Checkbox;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.KGLUtil;
import raldelin.util.RaldelinUtil;

public class PolygonEditor implements ActionListener{
	/**
	 * pushUndoBuffer starts dropping the oldest snapshot once the cursor reaches this value, so
	 * the buffer holds at most UNDO_NUM + 1 snapshots.
	 */
	static final int UNDO_NUM = 20;
	/**
	 * Indexed by the view combo box's selected index, so the order here must match the addItem
	 * order in setContainer; entry 0 equals the canvas's initial base rotation.
	 */
	Quaternion[] rotpreset = {
			//front
			Quaternion.getHPBQuaternion((float)Math.PI, 0.0f, 0.0f, new Quaternion()),
			//back
			Quaternion.getHPBQuaternion(0.0f, 0.0f, -(float)Math.PI * 2.0f, new Quaternion()),
			//left
			Quaternion.getHPBQuaternion((float)Math.PI * 0.5f, 0.0f, 0.0f, new Quaternion()),
			//right
			Quaternion.getHPBQuaternion(-(float)Math.PI * 0.5f, 0.0f, 0.0f, new Quaternion()),
			//top
			Quaternion.getHPBQuaternion(0.0f, -(float)Math.PI * 0.5f, 0.0f, new Quaternion()),
			//under
			Quaternion.getHPBQuaternion(0.0f, (float)Math.PI * 0.5f, 0.0f, new Quaternion()),
	};

	//ファサードクラス
	SkinEditScene edit;

	//親コンテナ
	Container cnt;

	//UIコンポーネント
	Container undo;
	Container redo;
	Container reset;
	ComboBox view;
	Container movetoolc;
	Container roupetoolc;
	Container rottoolc;
	MoveTool movetool;
	SizeTool roupetool;
	RotTool rottool;
	Checkbox ortho;
	Checkbox pers;
	PolygonCanvas canvas;
	/**
	 * Model passed to setKGL, kept as the baseline for isOriginal and reset; md is the byte-cloned
	 * working copy that edits change, and sm renders md.
	 */
	ModelData orgmd;
	StaticModel sm;
	ModelData md;
	/**
	 * paint keeps the upper three bytes of these colors and replaces the low byte with 0x20 or
	 * 0x50 to draw faint and stronger lines.
	 */
	int uvcurrentcolor = 0xFFFF00FF;
	int gridcurrentcolor = 0x787878FF;
	/**
	 * Turned off when the matching color index in UVGridColor cycles to 0, and on for any other
	 * index.
	 */
	boolean drawuv = true;
	boolean drawgrid = true;
	UVGridColor uvcolor;
	UVGridColor gridcolor;
	/**
	 * Only the first selnum entries of sellist are valid; addSelection keeps them free of
	 * duplicates, and the array has room for 1000.
	 */
	int selnum;
	int[] sellist = new int[1000];
	/**
	 * Index of the point found under the cursor by getPoint on the last mouse move, or -1 when
	 * none is within reach.
	 */
	int hilight = -1;
	/**
	 * Index in undobuf of the snapshot that matches the current state; entries after it are redo
	 * steps.
	 */
	int undocurs;
	Vector undobuf = new Vector<>();
	VertexTool vt = new VertexTool();
	FaceTool ft = new FaceTool();
	Tool tool = vt;
	/**
	 * mx and my hold the last canvas mouse position; mz holds the projected depth of the last
	 * point getPoint hit, so drags are unprojected onto that point's depth.
	 */
	float mx,my,mz;
	/**
	 * World position under the cursor at the previous drag step; move() subtracts it to get an
	 * incremental offset.
	 */
	Vector3D mpos = new Vector3D();
	/**
	 * Shared scratch vectors reused by project calls; their values do not survive across calls.
	 */
	Vector3D v3_1 = new Vector3D();
	Vector3D v3_2 = new Vector3D();
	Vector3D v3_3 = new Vector3D();

	ImageEditor editor;
	boolean poltab = false;

	//インフォ表示データ
	TextFigure info;
	int selp;
	boolean coordinateb = false;

	/**
	 * When this holds a float[] of x,y,z triples, reset restores from it instead of from orgmd.
	 */
	Object rsthpts;//リセット頂点情報

	/**
	 * Set to true each time a confirmed reset runs, from the button or the Delete key.
	 */
	boolean conreset = false;

	//コンストラクタ
	public PolygonEditor(SkinEditScene s){
		edit = s;
	}

	/**
	 * Must be called before setKGL, because setKGL calls updateEnables, which uses the undo, redo
	 * and reset buttons found here.
	 */
	public void setContainer(Container c,TextFigure text){
		cnt = c;
		// The canvas is sized to the whole named "canvas" child as it is laid out at this moment.
		Container cc = (Container)Container.findNamedComponent("canvas",c);
		canvas = new PolygonCanvas();
		canvas.setRect(0,0,cc.bnd.w,cc.bnd.h);
		cc.add(canvas);

		//キーイベントリスナー設定
		canvas.addKeyListener(new ShortcutKeyListener());

		//undoボタン
		undo = _find("undo");
		undo.addActionListener(this);
		undo.setHelpValue("$skin.ex.operate.undo");

		//redoボタン
		redo = _find("redo");
		redo.addActionListener(this);
		redo.setHelpValue("$skin.ex.operate.redo");

		//resetボタン
		reset = _find("reset");
		reset.addActionListener(this);
		reset.setHelpValue("$skin.ex.operate.reset");

		//ビューコンボボックス
		GameSetting set = GameSetting.getSetting();
		view = (ComboBox)_find("view");
		view.addActionListener(this);
		view.addItem(set.getLocalText("$skin.label.view.front"));
		view.addItem(set.getLocalText("$skin.label.view.back"));
		view.addItem(set.getLocalText("$skin.label.view.left"));
		view.addItem(set.getLocalText("$skin.label.view.right"));
		view.addItem(set.getLocalText("$skin.label.view.top"));
		view.addItem(set.getLocalText("$skin.label.view.under"));
		view.setHelpValue("$skin.ex.pol.view");

		//移動ツール
		movetool = new MoveTool();
		movetool.setContainer(_find("movetool"));
		movetool.cnt.setHelpValue("$skin.ex.pol.move");

		//サイズツール
		roupetool = new SizeTool();
		roupetool.setContainer(_find("roupetool"));
		roupetool.cnt.setHelpValue("$skin.ex.pol.roupe");

		//回転ツール
		rottool = new RotTool();
		rottool.setContainer(_find("rottool"));
		rottool.cnt.setHelpValue("$skin.ex.pol.rot");

		//uvカラー
		uvcolor = new UVGridColor();
		uvcolor.setContainer( _find("uvCol"),true);
		uvcolor.cnt.setHelpValue("$skin.ex.uvcol");
		//グリッドカラー
		gridcolor = new UVGridColor();
		gridcolor.setContainer( _find("gridCol"),false);
		gridcolor.cnt.setHelpValue("$skin.ex.gridcol");
		//基準軸回転
		PolygonRot polrot = new PolygonRot();
		// This PolygonRot is reached only through the mouse listener registered on its container.
		polrot.setContainer( _find("polrot"));
		polrot.cnt.setHelpValue("$skin.ex.pol.polrot");


		// info may be null; updateInfo checks for that before writing.
		info = text;
	}

	Container _find(String s){
		return (Container)Container.findNamedComponent(s,cnt);
	}

	void setVisible(boolean b) {
		cnt.setVisible(b);
	}

	/**
	 * Before setKGL there is no baseline, so this returns true; after it, coordinates are compared
	 * exactly as floats, point by point, over orgmd.pointnum points.
	 */
	public boolean isOriginal(){
		if(orgmd == null){
			return true;
		}
		for(int k=0;k<orgmd.pointnum;k++){
			ModelData.Point orgp = orgmd.pts[k];
			ModelData.Point p = md.pts[k];
			if(orgp.x != p.x || orgp.y != p.y || orgp.z != p.z){
				return false;
			}
		}
		return true;
	}

	/**
	 * Flattens positions into x,y,z triples; for example, point 2 fills f[6], f[7] and f[8].
	 */
	public float[] getPointArray(){
		float[] f = new float[md.pts.length * 3];
		for(int k=0;k<md.pointnum;k++){
			f[k * 3    ] = md.pts[k].x;
			f[k * 3 + 1] = md.pts[k].y;
			f[k * 3 + 2] = md.pts[k].z;
		}
		return f;
	}


	/**
	 * For example, with three snapshots and the cursor at 2, undo is enabled and redo is disabled.
	 */
	void updateEnables() {
		undo.setEnabled(undocurs > 0);
		redo.setEnabled(undocurs + 1 < undobuf.size());
		reset.setEnabled(!isOriginal());
	}

	/**
	 * Shows the hovered point's coordinates, not those of the selection.
	 */
	public void updateInfo(){
		if(info == null) return;
		String s;
		if(hilight != -1){
			s = String.format("X:%5.2f Y:%5.2f Z:%5.2f",md.pts[hilight].x,md.pts[hilight].y,md.pts[hilight].z);
		} else {
			s = String.format("X: -.-- Y: -.-- Z: -.--");
		}
		info.setText(s);
	}

	/**
	 * Only a StaticModel is accepted; any other KGLModel throws, with no state changed beyond what
	 * the checks read.
	 */
	public void setKGL(KGLModel kgl,ModelData org,Object pts){
		if(kgl instanceof StaticModel){
			StaticModel m = (StaticModel)kgl;
			orgmd = org;
			// Cloning keeps org untouched, so it stays valid as the reset baseline.
			md = (ModelData)RaldelinUtil.byteClone(org);//新しいものを持ってくるときはmdを初期化する
			sm = new StaticModel(md);
			// The preview model takes the source's attributes and textures, so it looks the same
			// while drawing md's positions.
			sm.attr.set(m.attr);
			sm.getModel(0).setTextures(m.getModel(0).getTextures());
			if(pts instanceof float[]){
				float[] f = (float[])pts;
				for(int k=0;k<md.pointnum;k++){
					md.pts[k].x = f[k*3  ];
					md.pts[k].y = f[k*3+1];
					md.pts[k].z = f[k*3+2];
				}
				// GL buffers need refreshing only when positions differ from the clone, which
				// happens only when a float[] is supplied.
				updateGLArrays();
			}
			updateEnables();
			// The history restarts with a single snapshot of the loaded state; pushUndoBuffer
			// calls updateEnables again, so the enable state from the earlier call is corrected
			// here.
			resetUndoBuffer();
			pushUndoBuffer();

			return;
		}
		throw new RuntimeException();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();

		if(src == undo){
			processUndo();
		} else if(src == redo){
			processRedo();
		} else if(src == view){
			// Changing the view under the paint lock keeps paint from seeing half-rebuilt canvas
			// matrices.
			synchronized(KWTManager.PAINT_LOCK){
				canvas.setView(rotpreset[view.getSelectedIndex()]);
			}
		} else if(src == reset){
			if(confirm("$skin.confirm.reset")){
				conreset = true;
				reset();
			}
		}
		updateInfo();
	}
	/**
	 * Returns true only when the popup result is exactly "yes".
	 */
	protected boolean confirm(String s){
		return ("yes".equals(AmpedPopupWindow.confiemPopup(s, canvas.getKWTManager())));
	}

	/**
	 * Restores every point and then pushes a snapshot, so a reset can itself be undone.
	 */
	void reset(){
		for(int k=0;k<md.pointnum;k++){
			ModelData.Point p = md.pts[k];
			ModelData.Point op = orgmd.pts[k];

			if(rsthpts == null){
				p.x = op.x;
				p.y = op.y;
				p.z = op.z;
			} else {
				float[] f = (float[]) rsthpts;
				p.x = f[k*3  ];
				p.y = f[k*3+1];
				p.z = f[k*3+2];
			}
		}
		updateGLArrays();
		pushUndoBuffer();
		cnt.repaint();
	}

	void clearSelection(){
		selnum = 0;
		updateInfo();
	}

	/**
	 * Removes the first matching entry and shifts the tail left to keep sellist packed, e.g.
	 * [4,7,9] without 7 becomes [4,9] with selnum 2; an id not present changes nothing.
	 */
	void canselSelection(int id){
		for(int k=0;k<selnum;k++){
			if(sellist[k] == id){
				--selnum;
				if(k < sellist.length-1){
					for(int j=k;j<selnum;j++){
						sellist[j] = sellist[j+1];
					}
				}
				break;
			}
		}
		updateInfo();
	}

	/**
	 * A linear scan skips ids already selected, so each point appears at most once.
	 */
	void addSelection(int id){
		for(int k=0;k<selnum;k++){
			if(sellist[k] == id) return;
		}
		sellist[selnum++] = id;
		updateInfo();
	}

	/**
	 * The work runs later on the GL thread and reads md at that moment, so a queued job always
	 * uploads the latest positions rather than those at queue time.
	 */
	void updateGLArrays(){
		GLRegistry.registerProc(new GLRunnable(){
			@Override
			public void run(GLGraphics g) {
				GLArray pt = md.getPointArray();
				GLArray spt = md.getSilhouetteArray();
				float[] _p = new float[md.pointnum * 3];
				for(int k=0;k<md.pointnum;k++){
					ModelData.Point p = md.pts[k];
					_p[k*3  ] = p.x;
					_p[k*3+1] = p.y;
					_p[k*3+2] = p.z;
				}
				// Byte count for the update is the float count times 4.
				pt.update(_p,0,0,_p.length*4,g);
				// The silhouette cache is cleared first so the silhouette points are recomputed
				// from the moved vertices.
				md.clearSilhouettePointsCache();
				_p = md.getSilhouettePoints(true);
				spt.update(_p,0,0,_p.length*4,g);

				// The preview head is replaced with sm only while the view reports that its head
				// has not been changed.
				PlayerAvatorView v = edit.preview.view;
				if(v.isChangedHead() == false){
					v.setHead(edit.ui.head,sm);
				}
			}
		});
	}


	/**
	 * Multiplies a column-major 4x4 matrix, with translation in e[12..14], by (x,y,z,1), writes
	 * x,y,z back in place and returns w for the caller to divide by; an identity matrix returns w
	 * = 1.
	 */
	public static final float prjTransform(Vector3D v,Matrix m){
		float[] f = m.e;
		float newx = f[0] * v.x + f[4] * v.y + f[ 8] * v.z + f[12];
		float newy = f[1] * v.x + f[5] * v.y + f[ 9] * v.z + f[13];
		float newz = f[2] * v.x + f[6] * v.y + f[10] * v.z + f[14];
		float neww = f[3] * v.x + f[7] * v.y + f[11] * v.z + f[15];
		v.x = newx;
		v.y = newy;
		v.z = newz;
		return neww;
	}

	void resetUndoBuffer(){
		undobuf.clear();
		undocurs = 0;
	}

	/**
	 * Trims the oldest snapshot at the limit, then drops every redo entry after the cursor, then
	 * appends; for example, with five snapshots and the cursor at 2, entries 3 and 4 are removed
	 * and the new one becomes entry 3.
	 */
	void pushUndoBuffer(){
		if(undocurs >= UNDO_NUM){
			--undocurs;
			undobuf.remove(0);
		}
		while(undocurs + 1 < undobuf.size()) {
			undobuf.remove(undocurs + 1);
		}

		ModelData m = (ModelData)RaldelinUtil.byteClone(md);
		UndoData ud = new UndoData();
		ud.md = m;
		// The selection is stored only when non-empty; a null list makes _setUndoData leave the
		// current selection as it is.
		if(selnum > 0){
			ud.sellist = new int[selnum];
			System.arraycopy(sellist, 0, ud.sellist, 0, selnum);
		}
		undobuf.add(ud);
		undocurs = undobuf.size() - 1;

		updateEnables();
		// Notifies the owning scene after every new snapshot.
		edit.checkCount();
	}

	void processUndo(){
		if(undocurs <= 0) {
			updateEnables();
			return;
		}

		// The cursor moves before the read, so the snapshot taken before the current one is
		// restored.
		UndoData ud = (UndoData)undobuf.get(--undocurs);
		_setUndoData(ud);
		updateEnables();
	}

	void processRedo(){
		if(undocurs + 1 >= undobuf.size()){
			updateEnables();
			return;
		}

		UndoData ud = (UndoData)undobuf.get(++undocurs);
		_setUndoData(ud);
		updateEnables();
	}

	/**
	 * The points are cloned again from the snapshot so that later edits to md do not change the
	 * stored snapshot.
	 */
	private void _setUndoData(UndoData ud){
		md.pts = ((ModelData)RaldelinUtil.byteClone(ud.md)).pts;
		if(ud.sellist != null) {
			System.arraycopy(ud.sellist, 0, sellist, 0, ud.sellist.length);
			selnum = ud.sellist.length;
		}
		updateGLArrays();
		cnt.repaint();
	}

	/**
	 * One undo entry: a full copy of the model data plus the selection at the moment it was
	 * pushed.
	 */
	static class UndoData {
		ModelData md;
		int[] sellist;
	}

	/**
	 * Ctrl+N and Ctrl+M step the UV and grid colors backward, plain N and M step them forward, and
	 * Delete without Ctrl runs a confirmed reset; in every case index 0 hides the overlay.
	 */
	class ShortcutKeyListener implements KeyListener {
		public void keyTyped(KeyEvent e) {
		}

		public void keyPressed(KeyEvent e) {
			if (e.isControlDown()) {
			//ショートカットキー
				//Ctrl+Shift+Z / Ctrl+Y: redo, Ctrl+Z: undo
				if ((e.getKeyCode() == 90 && e.isShiftDown()) || e.getKeyCode() == 89) {
					processRedo();
				}else if (e.getKeyCode() == 90) {
					processUndo();
				}else if (e.getKeyCode() == 78){//Ctrl+N: UVカラーを逆順に切り替え
					// With six colors, index 0 wraps to 5 and turns drawing on, while index 1
					// steps to 0 and turns drawing off.
					if(uvcolor.uvpresscnt <= 0){
						uvcolor.uvpresscnt = uvcolor.uvcolor.length - 1;
						drawuv = true;
					} else {
						uvcolor.uvpresscnt --;
						if(uvcolor.uvpresscnt == 0){
							drawuv = false;
						} else {
							drawuv = true;
						}
					}
					uvcurrentcolor = uvcolor.uvcolor[uvcolor.uvpresscnt];

					// Jumps the color icon to frame 10 while the key is held; keyReleased then
					// moves it to the frame numbered by the color index, or back to 10 when
					// hidden.
					uvcolor.cnt.skipFrameTo(10.0f);

				}else if (e.getKeyCode() == 77){//Ctrl+M: グリッドカラーを逆順に切り替え
					if(gridcolor.gridpresscnt <= 0){
						gridcolor.gridpresscnt = gridcolor.gridcolor.length - 1;
						drawgrid = true;
					} else {
						gridcolor.gridpresscnt --;
						if(gridcolor.gridpresscnt == 0){
							drawgrid = false;
						} else {
							drawgrid = true;
						}
					}
					gridcurrentcolor = gridcolor.gridcolor[gridcolor.gridpresscnt];

					gridcolor.cnt.skipFrameTo(10.0f);

				}

			} else if (e.getKeyCode() == 127) {//Delete、コントロールなし
				// Delete follows the reset button's enabled state, so it does nothing while the
				// model is unmodified.
				if(reset.isEnabled()){
					if(confirm("$skin.confirm.reset")) {
						conreset = true;
						reset();
					}
				}

			} else {
			//一文字キャラ

				if(e.getKeyCode() == 78){//N: UVカラーを切り替え
					// Stepping forward from the last index wraps to 0, which hides the overlay.
					if(uvcolor.uvpresscnt >= uvcolor.uvcolor.length - 1 ){
						uvcolor.uvpresscnt = 0;
						drawuv = false;
					} else {
						uvcolor.uvpresscnt ++;
						drawuv = true;
					}
					uvcurrentcolor = uvcolor.uvcolor[uvcolor.uvpresscnt];

					uvcolor.cnt.skipFrameTo(10.0f);

				}else if(e.getKeyCode() == 77){//M: グリッドカラーを切り替え
					if(gridcolor.gridpresscnt >= gridcolor.gridcolor.length - 1 ){
						gridcolor.gridpresscnt = 0;
						drawgrid = false;
					} else {
						gridcolor.gridpresscnt ++;
						drawgrid = true;
					}
					gridcurrentcolor = gridcolor.gridcolor[gridcolor.gridpresscnt];

					gridcolor.cnt.skipFrameTo(10.0f);

				}
			}
		}

		/**
		 * Mirrors UVGridColor.mouseReleased so the icon frame reflects the new color index.
		 */
		public void keyReleased(KeyEvent e) {
			if(e.getKeyCode() == 78){
				if(!drawuv){
					uvcolor.cnt.skipFrameTo(10.0f);
				}else{
					uvcolor.cnt.skipFrameTo(uvcolor.uvpresscnt);
				}
			}else if(e.getKeyCode() == 77){
				if(!drawgrid){
					gridcolor.cnt.skipFrameTo(10.0f);
				}else{
					gridcolor.cnt.skipFrameTo(gridcolor.gridpresscnt);
				}
			}

		}

	}

	/**
	 * viewmat is built from pos, rot and size, and invmat is the inverse of prjmat times viewmat,
	 * used by unproject; any change to pos, rot or size must be followed by updateMatrix.
	 */
	class PolygonCanvas extends Component{
		Matrix prjmat = new Matrix();
		Matrix viewmat = new Matrix();
		Matrix invmat = new Matrix();

		Vector3D pos = new Vector3D();
		Vector3D size = new Vector3D(1.0f, 1.0f, 1.0f);

		Quaternion baserot = Quaternion.getHPBQuaternion((float)Math.PI, 0.0f, 0.0f, new Quaternion());
		Quaternion rot = Quaternion.getHPBQuaternion((float)Math.PI, 0.0f, 0.0f, new Quaternion());
		Scene dummyscene = new Scene(0,0);
		Rect3D movebnd = new Rect3D();

		float znear = 0.1f;
		float zfar = 10.0f;

		Matrix m_1 = new Matrix();
		Rect2D r_1 = new Rect2D();
		MatrixUtil mutil = new MatrixUtil();

		PolygonCanvas(){
			// This projection is replaced by updateLayout once the canvas is laid out; project and
			// unproject map depth with znear and zfar in both directions, so they stay inverse to
			// each other.
			Matrix.ortho(-1.0,1.0,-1.0,1.0,znear,zfar,prjmat);
			viewmat
				.scale(1.0f, 1.0f, -1.0f)
				.scale(1.5f)
				.translate(0.0f, -0.3f, 0.0f);
				// Point moves clamp to x±r, y±s and z±t of this box, and paint draws its bounds.
				movebnd.set(0.0f, 0.1f, 0.0f, 0.6f, 0.7f, 0.6f);
			mutil.invert(prjmat.mult44(viewmat, invmat), invmat);
		}

		@Override
		public void updateLayout() {
			// The aspect ratio keeps pixels square, e.g. a 400x300 canvas gets a y range of ±0.75.
			float a = bnd.h / bnd.w;
			Matrix.ortho(-1.0,1.0,-a,a,-40.0,40.0,prjmat);
			updateMatrix();
		}

		/**
		 * Both the base and the current rotation are set, so clicking RotTool returns to this
		 * preset.
		 */
		public void setView(Quaternion q){
			baserot.set(q);
			rot.set(q);

			updateMatrix();
			repaint();
		}

		@Override
		public void updateMatrix(){
			super.updateMatrix();

			// Matrix order: flip z, scale 1.5, pan by pos, rotate, zoom by size, then offset the
			// model down by 0.3.
			viewmat
				.init()
				.scale(1.0f, 1.0f, -1.0f)
				.scale(1.5f)
				.translate(pos)
				.rotate(rot)
				.scale(size)
				.translate(0.0f,  -0.3f, 0.0f);

			mutil.invert(prjmat.mult44(viewmat, invmat), invmat);
		}

		@Override
		public void paint(KWTGraphics g){
			// Nothing is drawn until setKGL has built the preview model.
			if(sm == null) return;

			// The grid is centered on the screen position of the model origin.
			Vector3D c = project(new Vector3D(0.0f,0.0f,0.0f));
			float w = size.x * 10.0f;
			g.kglBegin(1);//GL_LINES
			g.kglSetEnable(3042, true);//GL_BLEND
			//グリッド線描画
			if(drawgrid){
				for(int k=0;k<100;k++){
					g.kglColor1ui(k == 50 ? 0xCC4466FF : k % 5 == 0 ? gridcurrentcolor & 0xFFFFFF00 | 0x50 : gridcurrentcolor & 0xFFFFFF00 | 0x20);
					float x = c.x + (k - 50) * w;
					if(x >= 0.0f && x <= bnd.w){
						g.kglVertex2f(x, 0.0f);
						g.kglVertex2f(x, bnd.h);
					}
					float y = c.y + (k - 50) * w;
					if(y >= 0.0f && y <= bnd.h){
						g.kglVertex2f(0.0f, y);
						g.kglVertex2f(bnd.w, y);
					}
				}
			}
			g.kglEnd();

			// Depth is cleared over the canvas so the 3D pass is not hidden by depth left from
			// earlier UI drawing.
			g.clearDepth(0,0, bnd.w, bnd.h);

			KWTManager m = getKWTManager();
			if(m == null) return;
			g.kglGetMatrix(0xBA6, m_1.e);//GL_MODELVIEW_MATRIX
			// The canvas rectangle is mapped through the current modelview to window coordinates;
			// the viewport y is flipped from a top-left to a bottom-left origin using the
			// manager's height.
			r_1.set(0.0f, 0.0f, bnd.w, bnd.h).transform(m_1);
			g.pushViewPort();
			g.kglViewport((int)r_1.x, m.getHeight() - (int)(r_1.y + r_1.h), (int)r_1.w, (int)r_1.h);
			g.kglMatrixMode(5889);//GL_PROJECTION
			g.kglLoadMatrix(prjmat.e);
			g.kglMatrixMode(5888);//GL_MODELVIEW
			g.kglPushMatrix();
			g.kglLoadMatrix(viewmat.e);
			g.kglPushAttrib(8192);//GL_ENABLE_BIT

			//BOUND
			g.kglSetEnable(3042, false);//GL_BLEND
			g.kglSetEnable(2884, true);//GL_CULL_FACE
			g.kglSetEnable(2929, true);//GL_DEPTH_TEST
			g.kglDepthFunc(513);//GL_LESS
			g.kglDepthMask(true);
			g.kglColor1ui(0x999999FF);
			KGLUtil.drawBounds(movebnd, g);

			//面の描画
			g.kglColor1ui(0xFFFFFFFF);
			// Edge drawing is switched off for this draw only and restored afterwards.
			boolean b = sm.attr.drawedge;
			sm.attr.drawedge = false;
			sm.draw(dummyscene, g);
			sm.attr.drawedge = b;


			g.kglSetEnable(2929, false);//GL_DEPTH_TEST
			g.kglSetEnable(3042, true);//GL_BLEND
			g.kglSetBlend(1);
			g.kglBindTexture(0);

			//面描画
			g.kglFillMode(0x1B01);//GL_LINEにする


			//裏画用
			g.kglCullFace(0x404);
			// Two wireframe passes: the first culls with 0x404 and draws at low byte 0x20, the
			// second culls with 0x405 at 0x50, so the two sides of the mesh get different
			// strengths.
			g.kglColor1ui(uvcurrentcolor&0xFFFFFF00 | 0x20);
			if(drawuv) drawFaces(g);
			//表画用
			g.kglCullFace(0x405);
			g.kglColor1ui(uvcurrentcolor&0xFFFFFF00 | 0x50);
			if(drawuv) drawFaces(g);

			if(hilight >= 0){
				tool.drawHilightMV(hilight, g);
			}
			g.kglFillMode(0x1B02);//GL_FILLにする

			g.kglPopMatrix();
			g.kglPopAttrib();
			g.kglPopMatrix();

			setOrtho(g);
			g.kglSetEnable(3042, true);//GL_BLEND
			g.kglSetBlend(1);

			//頂点表示
			g.setFill(0xFFFFFF30);

			// Back in 2D canvas pixels, every point is drawn as a small square, skipping those
			// projected outside the canvas.
			for(int k=0;k<md.pts.length;k++){
				canvas.project(v3_1.set(md.pts[k].x, md.pts[k].y, md.pts[k].z));
				if(v3_1.x >= 0 && v3_1.x < bnd.w){if(v3_1.y >= 0 && v3_1.y < bnd.h){
					g.fillRect(v3_1.x - 2,v3_1.y - 2, 3,3, 0.0f);
				}}
			}

			tool.drawHilightC(hilight, g);

			//選択点描画
			g.setFill(0xFFFF66FF);
			for(int k=0;k<selnum;k++){
				canvas.project(v3_1.set(md.pts[sellist[k]].x, md.pts[sellist[k]].y, md.pts[sellist[k]].z));
				if(v3_1.x >= 0 && v3_1.x < bnd.w){if(v3_1.y >= 0 && v3_1.y < bnd.h){
					g.fillRect(v3_1.x - 3 ,v3_1.y - 3, 5,5, 0.0f);
				}}
			}

			g.kglSetEnable(3042, false);//GL_BLEND

		}

		/**
		 * Draws only face group 0, with three indices per triangle in idx.
		 */
		void drawFaces(KWTGraphics g){
			//UV描画
			g.kglBegin(4);//GL_TRIANGLES
			ModelData.Face f = md.face[0];
			for(int k=0;k<f.num;k++){
				ModelData.Point p = md.pts[f.idx[k * 3]];
				g.kglVertex3f(p.x, p.y, p.z);
				p = md.pts[f.idx[k * 3 + 1]];
				g.kglVertex3f(p.x, p.y, p.z);
				p = md.pts[f.idx[k * 3 + 2]];
				g.kglVertex3f(p.x, p.y, p.z);
			}
			g.kglEnd();
		}

		@Override
		protected boolean processMouseEvent(MouseEvent e) {
			synchronized(KWTManager.PAINT_LOCK){
				tool.processMouseEvent(e);
			}
			e.consume();
			return super.processMouseEvent(e);
		}

		/**
		 * Applies viewmat, then prjmat, divides by w, and maps normalized coordinates to pixels
		 * with y flipped; for example, x = 0 maps to bnd.w/2 and y = 1 maps to 0, the top edge.
		 * Depth is mapped into [znear, zfar].
		 */
		Vector3D project(Vector3D v){
			float w;
			v.transform(viewmat);
			w = prjTransform(v,prjmat);
			v.scale(1.0f/w);
			v.x = (1.0f + v.x) * 0.5f * bnd.w;
			v.y =   ( 1.0f - (1.0f + v.y) * 0.5f     ) * bnd.h;
			v.z = znear + (v.z * 0.5f + 0.5f) * (zfar - znear);
			return v;
		}

		/**
		 * Undoes project step by step: pixels to normalized coordinates, depth back to [-1,1],
		 * then invmat and the divide by w; x = bnd.w gives 1.
		 */
		public Vector3D unproject(float x, float y, float z, Vector3D out){
			float w;
			out.x = x * 2.0f / bnd.w - 1.0f;
			out.y = (bnd.h - y) * 2.0f / bnd.h - 1.0f;

			out.z = (z - znear) / (zfar - znear) * 2.0f - 1.0f;
			w = prjTransform(out,invmat);
			return out.scale(1.0f/w);
		}
	}



	//<<<<<<<<<<<< UV GRID COLOR >>>>>>>>>>>>
	public class UVGridColor extends MouseAdaptor{
		//UVカラー処理
		final static boolean BUTTON_UV = true;
		final static boolean BUTTON_GRID = false;

		Container cnt;

		int uvdefaltcolor = 0xFFFF00FF;
		int griddefaltcolor = 0x787878FF;

		/**
		 * Entries 0 and 1 are equal; index 0 is used while the overlay is hidden, and the counter
		 * starts at 1.
		 */
		int[] uvcolor
		= {
				0xFFFF00FF,
				0xFFFF00FF,
				0x000000FF,
				0xFFFFFFFF,	/* 白 */
				0x45FF43FF,	/* 緑	*/
				0xF35533FF	/* 赤	*/
		};

		int[] gridcolor
		= {
				0xAAAAAAFF,
				0xAAAAAAFF,
				0x000000FF,
				0xFFFFFFFF,	/* 白 */
				0x45FF43FF,	/* 緑	*/
				0xF35533FF	/* 赤	*/
		};

		/**
		 * Current index into uvcolor and gridcolor; 0 means the overlay is hidden.
		 */
		int uvpresscnt = 1;
		int gridpresscnt = 1;

		boolean uvorgrid;
		boolean ug = false;


		void setContainer(Container c,boolean f){
			cnt = c;
			c.addMouseListener(this);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
			uvorgrid = f;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// The 0x40 bit steps forward and the 0x80 bit steps back, with the same wrap rules as
			// the N and M keys; if both bits are set, both steps run and cancel out.
			if((e.getModifiers() & 0x40) != 0){//次の色へ
				if(uvorgrid){
					if(uvpresscnt >= uvcolor.length - 1 ){
						uvpresscnt = 0;
						drawuv = false;
					} else {
						uvpresscnt ++;
						drawuv = true;
					}
					uvcurrentcolor = uvcolor[uvpresscnt];
				} else {
					if(gridpresscnt >= gridcolor.length - 1 ){
						gridpresscnt = 0;
						drawgrid = false;
					} else {
						gridpresscnt ++;
						drawgrid = true;
					}
					gridcurrentcolor = gridcolor[gridpresscnt];
				}
			}
			if((e.getModifiers() & 0x80) != 0){//前の色へ
				if(uvorgrid){
					if(uvpresscnt <= 0){
						uvpresscnt = uvcolor.length - 1;
						drawuv = true;
					} else {
						uvpresscnt --;
						if(uvpresscnt == 0){
							drawuv = false;
						} else {
							drawuv = true;
						}
					}
					uvcurrentcolor = uvcolor[uvpresscnt];
				} else {
					if(gridpresscnt <= 0){
						gridpresscnt = gridcolor.length - 1;
						drawgrid = true;
					} else {
						gridpresscnt --;
						if(gridpresscnt == 0){
							drawgrid = false;
						} else {
							drawgrid = true;
						}
					}
					gridcurrentcolor = gridcolor[gridpresscnt];
				}
			}
			cnt.skipFrameTo(10.0f);
		}

		/**
		 * Moves the icon to the frame numbered by the color index, or to frame 10 when hidden.
		 */
		public void mouseReleased(MouseEvent e){
			if(uvorgrid){
				if(!drawuv){
					cnt.skipFrameTo(10.0f);
				}else{
					cnt.skipFrameTo(uvpresscnt);
				}
			}else{
				if(!drawgrid){
					cnt.skipFrameTo(10.0f);
				}else{
					cnt.skipFrameTo(gridpresscnt);
				}
			}
		}

	}



	//<<<<<<<<<<<< 中心軸回転パネル >>>>>>>>>>>>
	public class PolygonRot extends MouseAdaptor{
		int oldx, oldy;
		/**
		 * Positions of the selected points copied at press; each drag rotates these copies rather
		 * than the current points, so repeated drags do not build up rounding error. The array
		 * holds up to 1000 points.
		 */
		Vector3D[] point = new Vector3D[1000];
		Container cnt;

		int clicked = 0;

		Quaternion rot = Quaternion.getHPBQuaternion((float)Math.PI, 0.0f, 0.0f, new Quaternion());

		void setContainer(Container c){
			cnt = c;
			c.addMouseListener(this);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// The press modifiers are kept so that drag and release act only when they share one
			// of the 0x1c0 bits with the press.
			clicked = e.getModifiers();
			//いずれかのマウスボタン
			if((clicked & e.getModifiers() & 0x1c0) != 0){
					oldx = e.getX();
					oldy = e.getY();
					for(int k=0;k<selnum;k++){
						ModelData.Point p = md.pts[sellist[k]];
						point[k] = new Vector3D(p.x,p.y,p.z);
					}
					cnt.skipFrameTo(1.0f);
				} else {
					return;
				}
		}

		public void mouseDragged(MouseEvent e){
			if((clicked & e.getModifiers() & 0x1c0) != 0){
				// oldx and oldy are not updated during a drag, so the rotation is measured from
				// the press point; for example, dx = 50 gives -1 radian about Y.
				int dx = e.getX() - oldx;
				int dy = e.getY() - oldy;
				Vector3D v = new Vector3D();
				Rect3D b = canvas.movebnd;
				if(e.isControlDown()) {
					dx = 0;
				}
				if(e.isShiftDown()) {
					dy = 0;
				}

				// Ctrl zeroes dx and Shift zeroes dy above, locking the rotation to one axis; the
				// rotation is about the model origin.
				Quaternion qx = Quaternion.getRotateQuaternion(dy * 0.02f, new Vector3D(1.0f, 0.0f, 0.0f));
				Quaternion qy = Quaternion.getRotateQuaternion(-dx * 0.02f, new Vector3D(0.0f, 1.0f, 0.0f));
				qy.synthesize(qx);

				synchronized(KWTManager.PAINT_LOCK){
					for(int k=0;k<selnum;k++){

							v.set(point[k]);
							qy.transform(v);

							// Each rotated point is clamped into the canvas move box on every
							// axis.
							md.pts[sellist[k]].x = KMath.clamp(v.x, b.x - b.r, b.x + b.r);
							md.pts[sellist[k]].y = KMath.clamp(v.y, b.y - b.s, b.y + b.s);
							md.pts[sellist[k]].z = KMath.clamp(v.z, b.z - b.t, b.z + b.t);

					}
				}
				updateGLArrays();
			}
			updateInfo();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Releasing clears the snapshots and records one undo step, but only when something
			// was selected.
			if((clicked & e.getModifiers() & 0x1c0) != 0){
				for(int k=0;k<selnum;k++){
						point[k].clear();
				}
				cnt.skipFrameTo(0.0f);
				if(selnum != 0){
					pushUndoBuffer();
				}
				clicked = 0;
			} else {
				return;
			}
		}

	}

//--------------------------------------
	class Tool extends MouseAdaptor{
		/**
		 * Base tool with empty hooks; the canvas forwards events to whichever Tool the tool field
		 * holds.
		 */
		void processMouseEvent(MouseEvent e){
		}

		void drawHilightMV(int h,KWTGraphics g){
		}
		void drawHilightC(int h,KWTGraphics g){
		}
	}



//--------------------------------------
	class VertexTool extends Tool{
		/**
		 * 0 means a press on empty space started a rubber-band selection; 1 means a press on a
		 * point started moving the selection.
		 */
		int mode;
		boolean addsel;
		/**
		 * Start corner of the rubber band, or -1 when no band is active.
		 */
		float msx = -1;
		float msy = -1;
		boolean moved;

		/**
		 * Selection saved at an additive press; each drag frame rebuilds from this copy plus the
		 * current band.
		 */
		int _selnum;
		int[] _sellist;

		int oldx,oldy;

		/**
		 * Counts Alt+Ctrl clicks, to cycle through points that share one position.
		 */
		int clicknum = 0;
		Stroke st = new Stroke(new KWTColor(0x33CCFFFF), 1.0f);

		VertexTool(){
		}

		@Override
		void processMouseEvent(MouseEvent e){
			boolean shift = e.isShiftDown();
			boolean alt = e.isAltDown();
			boolean ctrl = e.isControlDown();

			int num = -1;
			int selpoint = -1;
			switch(e.getID()){
			//--------------------
			case 501://押下
				oldx = e.getX();
				oldy = e.getY();
				// On a hovered point without Shift, the selection is cleared unless the point is
				// already selected. Then Alt+Ctrl cycles coincident points, Ctrl adds connected
				// islands, Alt deselects coincident points, and no modifier adds every point at
				// that position.
				if((e.getModifiers() & 0x40) != 0){
					if(hilight >= 0){
						if(!shift){
							boolean b = false;
							for(int k=0;k<selnum;k++){
								if(sellist[k] == hilight){
									b = true;
									break;
								}
							}
							if(!b) clearSelection();
						}

						if(alt && ctrl) {
							//同じ位置の頂点をクリックごとに順番に選択
							clearSelection();
							ModelData.Point p = md.pts[hilight];
							for(int k=0;k<md.pts.length;k++){
								if(p.isSamePos(md.pts[k])){
									addSelection(k);
								}
							}

							// Coincident points are collected in ascending index order, so with
							// three of them and clicknum 4, 4 % 3 = 1 selects the second.
							num = selnum;
							for(int k=0;k<num;k++){
								if(clicknum % num == k) {
									selpoint = sellist[k];
									break;
								}
							}
							clearSelection();
							addSelection(selpoint);
							 clicknum = (clicknum + 1) % (num);
						}else if(ctrl){
							ModelData.Point p = md.pts[hilight];
							for(int k=0;k<md.pts.length;k++){
								if(p.isSamePos(md.pts[k])){
									islandselect(k);
								}
							}
						}else if(alt){
							ModelData.Point p = md.pts[hilight];
							for(int k=0;k<md.pts.length;k++){
								if(p.isSamePos(md.pts[k])){
									canselSelection(k);
								}
							}
						}else{
							ModelData.Point p = md.pts[hilight];
							for(int k=0;k<md.pts.length;k++){
								if(p.isSamePos(md.pts[k])){
									addSelection(k);
								}
							}
						}
						updateInfo();
						mode = 1;
						canvas.repaint();
					} else {
						// A press on empty space starts a band; Shift or Alt keep the existing
						// selection, and add to it or remove from it.
						if(!shift && !alt) {
							clearSelection();
							clicknum = 0;
						}
						mode = 0;
						msx = mx;
						msy = my;
						addsel = shift || alt;
						if(addsel){
							_selnum = selnum;
							_sellist = sellist.clone();
						}
					}
					moved = false;
					// Stores the world position under the cursor at the hovered point's depth as
					// the drag origin for move().
					canvas.unproject(mx, my, mz, mpos);
				}
				break;
			//--------------------
			case 502://解放
				if((e.getModifiers() & 0x40) != 0){
					msx = -1;
					msy = -1;
					// Only a drag that actually moved points records an undo step.
					if(moved) pushUndoBuffer();
				}
				break;
			//--------------------
			case 503://移動
				mx = e.getX();
				my = e.getY();
				// Every plain mouse move re-runs the hit test, which also updates mz.
				hilight = getPoint(mx, my);
				break;
			//--------------------
			case 504://ドラッグ
				int dx = e.getX() - oldx;
				int dy = e.getY() - oldy;
				if((e.getModifiers() & 0x40) != 0){
					clicknum = 0;
					mx = e.getX();
					my = e.getY();
					switch(mode){
					case 0:
						//領域選択
						if(!addsel){
							clearSelection();
						}else{
							selnum = _selnum;
							System.arraycopy(_sellist, 0, sellist, 0, selnum);
						}
						if(alt){
							regcansel(msx, msy, mx, my);
						}else{
							regselect(msx, msy, mx, my);
						}
						// Ctrl grows each point of the band result into its whole island; the loop
						// starts from the band result only, so points appended by islandselect are
						// not revisited.
						if(ctrl) {
							for(int k=selnum-1;k>=0;k--){
								islandselect(sellist[k]);
							}
						}
						break;
					case 1:
						move();
						break;
					}
				} else if((e.getModifiers() & 0x80) != 0){
					// A drag with the 0x80 bit pans with Shift, 0.0025 per pixel and clamped to
					// ±1.5, and rotates otherwise, 0.01 radian per pixel; for example, 100 px pans
					// by 0.25.
					if(shift){
						Vector3D v = new Vector3D(dx * 0.0025f,-dy * 0.0025f,0.0f);
						Vector3D mv = canvas.pos;
						mv.add(v);
						mv.x = Math.min(1.5f, Math.max(-1.5f, mv.x));
						mv.y = Math.min(1.5f, Math.max(-1.5f, mv.y));
						mv.z = Math.min(1.5f, Math.max(-1.5f, mv.z));
						canvas.updateMatrix();
					} else {
						Quaternion qx = Quaternion.getRotateQuaternion(-dy * 0.01f, new Vector3D(1.0f, 0.0f, 0.0f));
						Quaternion qy = Quaternion.getRotateQuaternion(-dx * 0.01f, new Vector3D(0.0f, 1.0f, 0.0f));
						Quaternion q = canvas.rot;
						qy.synthesize(qx);
						// The combined increment is composed with canvas.rot and the result is
						// written back into canvas.rot.
						qy.synthesize(q, q);
						canvas.updateMatrix();
					}
				}
				oldx = e.getX();
				oldy = e.getY();
				break;
			//--------------------
			case 505://ホイール
				// Each wheel notch changes the zoom by 0.1, clamped to [0.1, 100]; for example,
				// size 1 with three notches becomes 1.3.
				float f = (float)e.getWheelRotation() * 0.1f + canvas.size.x;
				f = Math.min(100.0f, Math.max(0.1f, f));
				canvas.size.set(f, f, f);
				canvas.updateMatrix();
				break;
			}
		}

		//つながっている面の頂点をすべて選択
		void islandselect(int c){
			// Collects every face reachable from c through shared vertex indices, then selects all
			// three corners of each; the masks and face list have room for 2000 entries each.
			boolean[] pmask = new boolean[2000];
			boolean[] fmask = new boolean[2000];
			int[] faces = new int[2000];
			int num = _isel(c,faces,0,pmask,fmask);
			short[] s = md.face[0].idx;
			for(int k=0;k<num;k++){
				addSelection(s[faces[k]*3+0]);
				addSelection(s[faces[k]*3+1]);
				addSelection(s[faces[k]*3+2]);
			}
		}

		/**
		 * Depth-first walk: marks c visited, and for each unvisited face with a corner equal to c
		 * records the face and recurses into its unvisited corners, returning the new face count.
		 * Connectivity follows shared indices only, so callers loop over coincident points to
		 * bridge split vertices.
		 */
		int _isel(int c,int[] faces,int num,boolean[] pmask,boolean[] fmask){
			short[] s = md.face[0].idx;
			pmask[c] = true;

			for(int k=0;k<s.length;k++){
				if(fmask[k/3]) continue;
				if(pmask[s[k]]){
					if(s[k] != c) continue;
				}
				if(c != s[k]) continue;
				fmask[k/3] = true;

				faces[num++] = k / 3;
				int fidx = (k/3) * 3;


				if(!pmask[s[fidx+0]]){
					num = _isel(s[fidx+0],faces,num,pmask,fmask);
				}
				if(!pmask[s[fidx+1]]){
					num = _isel(s[fidx+1],faces,num,pmask,fmask);
				}
				if(!pmask[s[fidx+2]]){
					num = _isel(s[fidx+2],faces,num,pmask,fmask);
				}
			}
			return num;
		}

		/**
		 * Swaps corners so a band dragged in any direction works; bounds are inclusive, and points
		 * are tested by projected position only, so points hidden behind faces are selected too.
		 */
		void regselect(float x0,float y0,float x1,float y1){
			if(x1 < x0) {
				float tmp = x0;
				x0 = x1;
				x1 = tmp;
			}
			if(y1 < y0) {
				float tmp = y0;
				y0 = y1;
				y1 = tmp;
			}

			for(int k=0;k<md.pts.length;k++){
				canvas.project(v3_1.set(md.pts[k].x, md.pts[k].y, md.pts[k].z));
				if(v3_1.x >= x0 && v3_1.x <= x1 && v3_1.y >= y0 && v3_1.y <= y1){
					addSelection(k);
				}
			}
		}

		void regcansel(float x0,float y0,float x1,float y1){
			if(x1 < x0) {
				float tmp = x0;
				x0 = x1;
				x1 = tmp;
			}
			if(y1 < y0) {
				float tmp = y0;
				y0 = y1;
				y1 = tmp;
			}

			for(int k=0;k<md.pts.length;k++){
				canvas.project(v3_1.set(md.pts[k].x, md.pts[k].y, md.pts[k].z));
				if(v3_1.x >= x0 && v3_1.x <= x1 && v3_1.y >= y0 && v3_1.y <= y1){
					canselSelection(k);
				}
			}
		}



		/**
		 * Tests every point within 4 pixels; the highest matching index wins, and mz comes from
		 * that same point.
		 */
		int getPoint(float x,float y){
			int hl = -1;
			for(int k=0;k<md.pts.length;k++){
				canvas.project(v3_1.set(md.pts[k].x, md.pts[k].y, md.pts[k].z));
				if(Math.abs(x - v3_1.x) < 4 && Math.abs(y - v3_1.y) < 4){
					hl = k;
					mz = v3_1.z;
				}
			}
			return hl;
		}

		/**
		 * Unprojects the cursor at the stored depth mz, adds the change since mpos to each
		 * selected point clamped to movebnd, and advances mpos, so each call applies only the step
		 * since the last one.
		 */
		void move(){
			canvas.unproject(mx, my, mz, v3_1);
			v3_2.set(v3_1).sub(mpos);

			Rect3D b = canvas.movebnd;
			for(int k=0;k<selnum;k++){
				ModelData.Point p = md.pts[sellist[k]];
				p.x = KMath.clamp(p.x + v3_2.x, b.x - b.r, b.x + b.r);
				p.y = KMath.clamp(p.y + v3_2.y, b.y - b.s, b.y + b.s);
				p.z = KMath.clamp(p.z + v3_2.z, b.z - b.t, b.z + b.t);
			}
			mpos.set(v3_1);
			updateGLArrays();

			moved = true;
			updateInfo();
		}

		/**
		 * Draws the hovered point and the band rectangle, normalized so its width and height are
		 * positive.
		 */
		void drawHilightC(int h,KWTGraphics g){
			if(h >= 0){
				canvas.project(v3_1.set(md.pts[h].x, md.pts[h].y, md.pts[h].z));
				g.setFill(0x0099FFFF);
				g.fillRect(v3_1.x - 3,v3_1.y - 3, 5,5, 0.0f);
			}

			if(msx >= 0 && msy >= 0){
				g.setStroke(st, null);
				float dx = mx - msx;
				float dy = my - msy;
				g.drawRect(msx + (dx >= 0.0f ? 0.0f : dx),
						   msy + (dy >= 0.0f ? 0.0f : dy),
						   Math.abs(dx), Math.abs(dy), 0.0f);
			}
		}

	}

//--------------------------------------
	class FaceTool extends Tool{
		FaceTool(){
		}
	}

//--------------------------------------
	class DragIcon extends MouseAdaptor{
		/**
		 * Base for drag icons; subclasses override the empty pressed, dragged, released and
		 * clicked hooks.
		 */
		Container cnt;
		int oldx;
		int oldy;

		boolean mousein = false;
		boolean mousedown = false;
		boolean shiftdown = false;

		void setContainer(Container c){
			cnt = c;
			c.addMouseListener(this);
		}

		@Override
		public void mouseDragged(MouseEvent e){
			// The cursor is moved back to the press point after each drag event, so dx and dy are
			// per-event deltas and the drag never runs out of room.
			dragged(e.getX() - oldx, e.getY() - oldy);
			cnt.setCursorPos(oldx, oldy);
			cnt.repaint();
			e.consume();
		}

		@Override
		public void mousePressed(MouseEvent e){
			pressed();
			oldx = e.getX();
			oldy = e.getY();
			mousedown = true;
			cnt.repaint();

			shiftdown = e.isShiftDown();
			e.consume();
			// Frame 10 shows the icon as pressed, and mouseReleased returns it to frame 0.
			synchronized(KWTManager.PAINT_LOCK){
				cnt.skipFrameTo(10.0f);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e){
			released();
			mousedown = false;
			cnt.repaint();
			synchronized(KWTManager.PAINT_LOCK){
				cnt.skipFrameTo(0.0f);
			}
		}
		//--------------------
		@Override
		public void mouseEntered(MouseEvent e){
			mousein = true;
			cnt.repaint();
		}

		@Override
		public void mouseExited(MouseEvent e){
			mousein = false;
			cnt.repaint();
		}

		@Override
		public void mouseClicked(MouseEvent e){
			clicked();
			cnt.repaint();
			e.consume();
		}
		//--------------------
		protected void pressed(){
		}

		protected void dragged(int dx, int dy){
		}

		protected void released(){
		}

		protected void clicked(){
		}
	}

//--------------------------------------
	class MoveTool extends DragIcon{

		MoveTool(){
		}

		@Override
		protected void dragged(int dx, int dy){
			// Pans 0.008 per pixel with each axis clamped to ±1.5; for example, 100 px to the
			// right adds 0.8 to pos.x.
			Vector3D v = new Vector3D(dx * 0.008f,-dy * 0.008f,0.0f);
			Vector3D mv = canvas.pos;
			mv.add(v);

			mv.x = Math.min(1.5f, Math.max(-1.5f, mv.x));
			mv.y = Math.min(1.5f, Math.max(-1.5f, mv.y));
			mv.z = Math.min(1.5f, Math.max(-1.5f, mv.z));

			canvas.updateMatrix();
		}

		@Override
		protected void clicked(){
			// A click recenters the pan.
			canvas.pos.set(0.0f, 0.0f, 0.0f);
			canvas.updateMatrix();
			canvas.repaint();
		}
	}

//--------------------------------------
	class SizeTool extends DragIcon{
		SizeTool(){
		}

		@Override
		protected void dragged(int dx, int dy){
			// Dragging right or down enlarges by 0.02 per pixel, clamped to [0.1, 100]; for
			// example, 25 px adds 0.5.
			float f = (dx + dy) * 0.02f + canvas.size.x;
			f = Math.min(100.0f, Math.max(0.1f, f));
			canvas.size.set(f, f, f);
			canvas.updateMatrix();
		}

		@Override
		protected void clicked(){
			canvas.size.set(1.0f, 1.0f, 1.0f);
			canvas.updateMatrix();
			canvas.repaint();
		}
	}

//--------------------------------------
	class RotTool extends DragIcon{
		RotTool(){
		}

		@Override
		protected void dragged(int dx, int dy){
			// Rotates 0.02 radian per pixel about the screen axes, composed into canvas.rot.
			Quaternion qx = Quaternion.getRotateQuaternion(-dy * 0.02f, new Vector3D(1.0f, 0.0f, 0.0f));
			Quaternion qy = Quaternion.getRotateQuaternion(-dx * 0.02f, new Vector3D(0.0f, 1.0f, 0.0f));
			Quaternion q = canvas.rot;
			qy.synthesize(qx);
			qy.synthesize(q, q);
			canvas.updateMatrix();
		}

		@Override
		protected void clicked(){
			// A click restores the rotation of the last view preset.
			canvas.rot.set(canvas.baserot);
			canvas.updateMatrix();
			canvas.repaint();
		}
	}


}
