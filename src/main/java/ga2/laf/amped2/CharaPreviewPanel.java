/*
 * Shows a 3D character in its own StageClient scene with a dedicated camera. Setters such as
 * setNPCID, setUserInfo, setSkin and the part setters only record the wanted state under
 * KWTManager.PAINT_LOCK and raise needsupdate. updatePlayer, called from updateFrame, getPlayer
 * and getPlayerView, then applies that state to a PlayerViewModel that it creates on first use.
 * updateCamera derives eye and target from camerascale, pitch, camerapos and altitude, and paint
 * renders the scene before the child components. Mouse drags and controlRAxis turn the character,
 * while setParam, getParam and getParamDescList expose direction, pitch, scale, position and NPC
 * id as editable parameters.
 */
package ga2.laf.amped2;

import ga2.client.ui.TopPanel;
import ga2.data.NPCInfo;
import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerViewData;
import ga2.data.UserInfo;
import ga2.gfx.AmpedScene;
import ga2.gfx.PlayerAvatorView;
import ga2.gfx.PlayerView;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.VehicleContext;
import ga2.stage.event.PlayerEmotionEvent;

import raldelin.geom.Camera;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.KGLModel;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.event.MouseEvent;

public class CharaPreviewPanel extends Container implements GLConstants {

	/**
	 * Parameter ids shared by setParam, getParam and the ParamDesc entries below.
	 */
	public final static int PARAM_CHARA_PRESETID = 103;
	public final static int PARAM_USERINFO = 104;
	public final static int PARAM_DIR = 105;
	public final static int PARAM_CAMERASCALE = 106;
	public final static int PARAM_PITCH = 107;
	public final static int PARAM_POSITION = 108;

	/**
	 * getParamDescList returns these descriptors after the superclass's own.
	 */
	static ParamDesc dirdesc = new ParamDesc("DIR ", PARAM_DIR,5,false,true)
;
	static ParamDesc scaledesc = new ParamDesc("CAMERA SCALE", PARAM_CAMERASCALE,5,false,true)
	; 
	static ParamDesc infodesc = new ParamDesc("NPC ID", PARAM_CHARA_PRESETID,4,true,true,
			new float[]{1,1,-1,5000})
	;
	static ParamDesc pitchdesc = new ParamDesc("PITCH ", PARAM_PITCH,5,false,true,
    new float[]{0.5f,1,-360,360})
	;
    static ParamDesc posdesc = new ParamDesc("POSITION", PARAM_POSITION,25,false,true,
		new Object[]{new String[]{"X","Y","Z"}, new float[]{0.02f,20, -10,10} })
	;
    
	private UserInfo userinfo;
	private PlayerSkinCipherData skin;
	StageClient stage;
	AmpedScene scene;
	PlayerViewModel player;
	Camera camera;
	VehicleContext item = null;
	
	Quaternion q = new Quaternion();
	
	/**
	 * npcid -1 means no preset character, and -1 for accs..deco means keep the default part;
	 * updatePlayer only applies values that are 0 or more.
	 */
	int npcid = -1;
	int accs = -1;
	int head = -1;
	int face = -1;
	int body = -1;
	int deco = -1;
	/**
	 * Held in radians: setDir takes degrees and getParam reports degrees.
	 */
	float dir = 2.4f;
	float pitch = 0;
	float camerascale = 1;
	Vector3D camerapos = new Vector3D();
	
	/**
	 * Set by updatePlayer from NPC data; it raises both the camera target and the eye in
	 * updateCamera.
	 */
	float altitude = 0;
	
	/**
	 * Cleared at the start of updatePlayer, so each batch of changes is applied once.
	 */
	boolean needsupdate;// 更新するかな
	boolean allowShowInfo;// プレイヤメニューを表示するかな
	boolean showAccsEffects = true;// エフェクトを表示するかな
	TopPanel toppanel;
	
	public boolean noturnchara;// 反応させない
	boolean shoppreview;// ショッピングモールでのプレビュー。そのための特殊カメラ
	public CharaPreviewPanel() {
		// The default capacities 30, 100 and 10 are passed through to StageClient.
		this(30,100,10);
	}
	public CharaPreviewPanel(int cap1, int cap2, int cap3) {
		this(cap1, cap2, cap3, false);
	}
	public CharaPreviewPanel(int cap1, int cap2, int cap3,boolean mv) {
		this(cap1, cap2, cap3, mv, false);
	}
	public CharaPreviewPanel(int cap1, int cap2, int cap3, boolean mv, boolean sp) {
		shoppreview = sp;
		setupStage(cap1,cap2,cap3, mv);

		// マウスのリスナを登録する
		addMouseListener(this);

	}
	public void updateLayout() {
		super.updateLayout();
		// The shop camera keeps its own near, far and fov values and only updates the aspect
		// ratio, whereas the normal camera is reset to 0.5, 20 and 20.
		if (shoppreview)
	    	camera.set( camera.znear, camera.zfar, camera.fovy, bnd.w/bnd.h);
		else
	    	camera.set( 0.5f, 20, 20, bnd.w/bnd.h);
	}
	
	public void updateFrame() {
		super.updateFrame();
		stage.update();
		updatePlayer();
	    if (shoppreview)
	    	camera.set( camera.znear, camera.zfar, camera.fovy, bnd.w/bnd.h);
		
		repaint();
	}
	
	public void paint(KWTGraphics g) {
		drawScene(g);
		super.paint(g);
	}
    public void setShowInfo(boolean b, TopPanel top) {
    	allowShowInfo = b;
    	toppanel = top;
    }
	int[] viewport = new int[4];
	float oldx,oldy,oldwhell;
	void drawScene(KWTGraphics g) {
		// Skips drawing once the panel is detached from its manager.
		if (getKWTManager() == null) return;//画面破棄ずみ
		stage.update();
		stage.scene.update();
		stage.scene.predraw(g);
		g.kglPushMatrix();

		g.pushViewPort();
		setPerspective(0, 0, bnd.w, bnd.h, camera.fovy, camera.aspect, camera.znear, camera.zfar,g );
		g.kglGetViewPort(viewport);
		// Clears only this panel's viewport, not the whole screen.
		g.kglClear(256, viewport[0],viewport[1], viewport[2], viewport[3]);
		g.kglLoadMatrix(camera.getMatrix().e);
		g.kglSetEnable(2884, true);
		g.kglPushMatrix();
		// The background is shifted by half the eye height and not by x or z, so it follows the
		// camera at half the vertical rate while the scene below gets the full eye translation.
		g.kglTranslate(0, -camera.eye.y * 0.5f, 0);
		scene.drawBackGround(g);
		g.kglPopMatrix();
		g.kglTranslate(-camera.eye.x,-camera.eye.y, -camera.eye.z);
			scene.draw(g);
			scene.drawRain(g);
		scene.finish(g);

		// Restores the 2D projection so that super.paint draws the children normally.
		setOrtho(g);
		g.kglPopMatrix();
	}

    /**
     * パラメータをセット 
     * 
     * @param id
     * @param o
     */
	public void setParam(int id, Object o) {
		switch (id) {
		case PARAM_CHARA_PRESETID:
			// Expects an int[] with the id at index 0; unlike setNPCID, it leaves userinfo
			// untouched.
			npcid = ((int[])o)[0];
			needsupdate = true;
			break;
		case PARAM_USERINFO:
			setUserInfo((UserInfo)o);
			break;
		case PARAM_DIR:
			setDir( ((float[])o)[0] );
			break;
		case PARAM_CAMERASCALE:
			camerascale = ((float[])o)[0];
			updateCamera();
			break;
		case PARAM_PITCH:
			setPitch( ((float[])o)[0] );
			break;
		case PARAM_POSITION:
			setPosition( ((float[])o));
			break;
		default:
			super.setParam(id, o);
			break;
		}
	}
    
    /**
     * パラメータをゲット
     * 
     * @param id
     */
    public Object getParam(int id) {
		switch (id) {
		case PARAM_CHARA_PRESETID:
			return new int[]{npcid};
		case PARAM_USERINFO:
			return getUserInfo();
		case PARAM_DIR:
			// Converts radians to degrees, so the default 2.4 reads back as about 137.5.
			return new float[]{57.295776f*dir};
		case PARAM_CAMERASCALE:
			return new float[]{camerascale};
		case PARAM_PITCH:
			return new float[]{pitch};
		case PARAM_POSITION:
			return new float[]{camerapos.x,camerapos.y,camerapos.z};
		default:
			return super.getParam(id);
		}
	}
	
	public int getParamDescList(ParamDesc[] buf) {
		// Appends five descriptors after the superclass entries, so buf must have room for all of
		// them.
		int c = super.getParamDescList(buf);
		buf[c++] = dirdesc;
		buf[c++] = pitchdesc;
		buf[c++] = scaledesc;
		buf[c++] = posdesc;
		buf[c++] = infodesc;
		return c;
	}
	
    /**
     * カメラの距離をセット
     * 全体を表示する場合は細かく設定するよりこっちのほうがいい。
     * @param s
     */
	public void setCameraScale(float s) {
		camerascale = s;
		updateCamera();
	}
    /**
     * 向きをセット
     * @param d
     */
	public void setDir(float d) {
		// Degrees to radians; the value is stored even without a player, so a player created later
		// by updatePlayer picks it up.
		dir = 0.017453292f * d;
		if (player == null) return;
		player.dir = dir;
		player.setToDir(dir);
		repaint();
	}
    /**
     * ピッチをセット 
     * @param p
     */
	public void setPitch(float p) {
		pitch = p;
		updateCamera();
		repaint();
	}
	
	public void setShowAccsEffects(boolean b) { showAccsEffects = b; }
	public boolean showAccsEffects() { return showAccsEffects; }
	
    public void setPosition(float[]  p) {
		camerapos.set(p[0],p[1],p[2]);
		updateCamera();
		repaint();
	}
    
	public void performEmotion(int emo) {
		if (player == null) return;
		player.processEmotion( PlayerEmotionEvent.create(player, emo));
	}
	public void startScriptID(int id) {
		if (player != null) player.startScriptID(id);
	}
	public void setPlayerPosition(Vector3D pos) {
		if (player != null) {
			player.pos.set(pos);
			player.updateMatrix();
			repaint();
		}
	}
	
	public StageClient getStage() { return stage; }
	
	public UserInfo getUserInfo() { return userinfo; }
    /**
     * マイユーザ情報をセット
     * @param i
     */
	public void setUserInfo(UserInfo i) {
		// A null argument is ignored and leaves the previous user info in place.
		if (i == null) return;
		synchronized (KWTManager.PAINT_LOCK) {
			// Keeps i.clone() rather than the caller's object; setting npcid to -1 makes
			// updatePlayer take the user-info branch.
			userinfo = (UserInfo)i.clone();
			needsupdate = true;
			npcid = -1;
		}
	}
    /**
     * プリセットIDをセット
     * @param id
     */
	public void setNPCID(int id) {
		synchronized (KWTManager.PAINT_LOCK) {
			npcid = id;
			// Clearing userinfo makes updatePlayer take the NPC branch.
			userinfo = null;
			needsupdate = true;
		}
	}
	public void setSkin(PlayerSkinCipherData d) {
		synchronized (KWTManager.PAINT_LOCK) {
			skin = d; needsupdate = true;
		}
	}
    /**
     * アクセサリを変える
     */
	public void setAccessory(int id) { if (accs != id) synchronized ( KWTManager.PAINT_LOCK ) {
		accs = id; needsupdate = true; } }
	public void setHead(int id) { if (head != id) synchronized ( KWTManager.PAINT_LOCK ) {
		head = id; needsupdate = true; } }
	public void setFace(int id) { if (face != id) synchronized ( KWTManager.PAINT_LOCK ) {
		face = id; needsupdate = true; } }
	public void setBody(int id) { if (body != id) synchronized ( KWTManager.PAINT_LOCK ) {
		body = id; needsupdate = true; } }
	public void setDeco(int id) { if (deco != id) synchronized ( KWTManager.PAINT_LOCK ) {
		deco = id; needsupdate = true; } }

	public void setPlayerView(PlayerView pv) {
		// player must already exist, for example by calling getPlayer first.
		player.getPlayerViewKGL().setModel(pv);
		player.updateMatrix();
		pv.setEdge(true);
		pv.anime(5f, 5f, 1, false);
		repaint();
	}

	public PlayerView getPlayerView() {
		// Applies pending changes under the paint lock before returning the model.
		synchronized ( KWTManager.PAINT_LOCK ) { updatePlayer();	}
		return (PlayerView) (player.getPlayerViewKGL().getModel());
	}
	
	/**
	 * Acts only on avatar models: it tints the whole avatar, then restores color -1 on the chosen
	 * element, where 1 maps to element 2, 2 to element 1 and 3 to element 0; any other value
	 * clears the tint.
	 */
	public void setPartsSelecting(int i) {
		if (player.getPlayerViewKGL().getModel() instanceof PlayerAvatorView) {
		PlayerAvatorView pv = (PlayerAvatorView) player.getPlayerViewKGL().getModel();
		pv.setColor( 0x334488ff);
		KGLModel m = null;
		switch (i) {
		case 1: 
			if( (m = pv.elementAt(2)) != null) m.setColor(-1);
			break;
		case 2: 
			if( (m = pv.elementAt(1)) != null) m.setColor(-1);
			break;
		case 3: 
			if( (m = pv.elementAt(0)) != null) m.setColor(-1);
			break;
		default :
			pv.setColor( -1);
			break;
		}
		}
	}
	
	public PlayerViewModel getPlayer() {
		PlayerViewModel player;
		synchronized ( KWTManager.PAINT_LOCK ) { updatePlayer(); player = this.player; }
		return player;
	}
	
	public boolean performMethod(String name) {
		// "emo:12" performs emotion 12, while a non-numeric suffix falls through to the
		// superclass.
		if (name.startsWith("emo:")) {
			try {
				performEmotion( Integer.parseInt(name.substring(4)) );
				return true;
			} catch (Exception e) {}
		}
		return super.performMethod(name);
	}
	
	public void mouseDragged(MouseEvent e) {

		if (player == null) return;
		if (noturnchara) return;
		float dx = (e.getX() - oldx);
		// Each dragged pixel turns the character by 0.02 rad, so a 50-px drag to the right lowers
		// dir by 1 rad.
		dir += -dx * 0.02f;
		player.dir = dir;
		player.setToDir(dir);
		repaint();

		oldx = e.getX();
		oldy = e.getY();

	}
	
    /**
     * マウスボタンを押した
     */
    public void mousePressed(MouseEvent e) {
		// Records the starting point for the first drag delta.
		oldx = e.getX();
		oldy = e.getY();
    }

    /**
     * マウスホイールイベント 
     * 
     * @param e
     */
    public void mouseWheelMoved(MouseEvent e) {
		if (player == null) return;
    }
    
    public void mouseReleased(MouseEvent e) {
    	if (allowShowInfo) {
			Vector2D v = getKWTManager().getMousePosition(null, new Vector2D());
    		// The player menu opens at the manager's mouse position only when the release happens
    		// inside the panel and a top panel was given.
    		if (contains(e.getX(), e.getY()) && toppanel != null) toppanel.showPlayerMenu(v.x,v.y,getUserInfo(), -1);
    	}
    }
	
	protected void setupStage(int cap1, int cap2, int cap3, boolean mv) {
    	synchronized (KWTManager.PAINT_LOCK) {
			stage = new StageClient(cap1,cap2,cap3);
			// mv selects which stage model is loaded.
			stage.setStageData(mv ? "/test/mdl/chara_board.kmd":"/test/mdl/charabox.kmd");
			scene = stage.scene;
				
			camera = new Camera();
			// The shop preview starts with a slightly wider field of view, 23 instead of 20.
			if (shoppreview)
				camera.set(0.5f, 20, 23, 1);
			else
				camera.set(0.5f, 20, 20, 1);
			updateCamera();
			stage.scene.camera = camera;
			scene.camera = camera;
			
			//isolate
			scene.getStage().parts[0].kgl.setVisible(false);
    	}
	}

	void updateCamera() {
		// With scale 1, altitude 0, pitch 0 and camerapos at zero, the target is (0,0.6,0) and the
		// eye is (0,1,-4.3) plus the target, giving (0,1.6,-4.3); pitch rotates the eye offset
		// about the X axis before it is added.
		Vector3D to = new Vector3D(0,0.6f+altitude,0).scale(camerascale).add(camerapos);
		Vector3D eye = new Vector3D(0,1f+altitude,-4.3f).scale(camerascale);
		Quaternion.getRotateQuaternion(pitch*0.017453292f, 1,0,0, new Quaternion()).transform(eye);
		eye.add(to);
		
		camera.set(eye, to);
	}

	public void resetPlayer() {
		if (player != null) {
			// Removing the model and resetting the parts to -1 makes the next updatePlayer build a
			// fresh player with default parts.
			stage.removeModel(player);
			player = null;
			deco = -1;
			body = -1;
			face = -1;
			head = -1;
			accs = -1;
			needsupdate = true;
		}
	}

	void updatePlayer() {
		if (!needsupdate) return;
		needsupdate = false;
		// With neither an NPC nor user info set, nothing happens until another setter raises the
		// flag again.
		if (npcid < 0 && userinfo == null) return;
		if (this.player == null) {
			// Created once and reused by later updates; it takes the current dir on creation.
			this.player = (PlayerViewModel) stage.createPlayer();
			stage.update();
			stage.addModel(this.player);
			this.player.dir = dir;
			this.player.setToDir(dir);
		}
		this.player.setShowAccsEffects(showAccsEffects);

		//ユーザ情報を設定
		altitude = 0;
		if (npcid >= 0) {
			NPCInfo npcinfo = GameSetting.getSetting().getNPCInfo(npcid);
			// The NPC info is also stored as userinfo, so getUserInfo returns it on this branch.
			this.player.setUserInfo(userinfo = npcinfo);

			NPCInfo.ChangeAvatarInfo cai = npcinfo.getChangeAvatar();
			if (accs >= 0 || head >= 0 || face >= 0 || body >= 0 || deco >= 0) {
				// Part overrides are written to a clone() or a new ChangeAvatarInfo, not to the
				// object returned by getChangeAvatar.
				if (cai == null) cai = new NPCInfo.ChangeAvatarInfo();
				else cai = (NPCInfo.ChangeAvatarInfo)cai.clone();
				if (accs >= 0) cai.accs = (short) accs;
				if (head >= 0) cai.head = (short) head;
				if (face >= 0) cai.face = (short) face;
				if (body >= 0) cai.body = (short) body;
				if (deco >= 0) cai.deco = (short) deco;
			}
			if (cai != null) {
				this.player.setAvatar(cai);
				this.player.updatePlayerViewData();
			}
			//皮膚情報を設定
			if (this.player.getPlayerViewData().skin != 0 && npcinfo.skin != 0) {
				// The NPC skin replaces the current one only when both values are non-zero.
				PlayerViewData pvd = this.player.getPlayerViewData();
				this.player.getPlayerViewData().set(
						pvd.head, pvd.face, pvd.body, pvd.deco, pvd.accs, npcinfo.skin
						);
				this.player.updatePlayerViewData();
			}
			// 高度を反映
			if (npcinfo.altitudeEnabled) altitude = npcinfo.altitude;
			//NPC28は特別扱い
			if (npcid == NPCInfo.id("STR1",28)) {
				// For this NPC, the stage altitude is turned off, the model is shrunk to a quarter
				// and the camera is lowered by 0.5.
				this.player.getStagePlayData().altitude = 0;
				this.player.getStagePlayData().altitudeEnabled = false;
				this.player.scale.scale(0.25f);
				altitude = -0.5f;
			}
		}
		else {
			UserInfo ui = userinfo;
			if (accs >= 0) {
				// The accessory override goes on a clone, so the stored userinfo keeps its own
				// accs value.
				ui = (UserInfo ) userinfo.clone();
				ui.accs = (short) accs;
			}
			this.player.setUserInfo(ui);
			//皮膚
			if (skin != null && this.player.getPlayerViewKGL().getModel() instanceof PlayerAvatorView) {
				((PlayerAvatorView)this.player.getPlayerViewKGL().getModel()).setSkin(skin);
				// The skin is applied once and then dropped, so later updates keep the avatar's
				// current skin.
				skin = null;
			}
			//アバターパーツ変更
			if ((head >= 0 || face >= 0 || body >= 0 || deco >= 0) && this.player.getPlayerViewKGL().getModel() instanceof PlayerAvatorView) {
				PlayerAvatorView pv = (PlayerAvatorView) this.player.getPlayerViewKGL().getModel();
				if (head >= 0) pv.setHead(head);
				if (face >= 0) pv.setFace(face);
				if (body >= 0) pv.setBody(body);
				if (deco >= 0) pv.setDecoration(deco);
			}
			this.player.setViewAction(0);
		}		
		if(userinfo.weapon<=0){
			item = null;
		}
		//アクセサリを更新
		this.player.setAccsVisible();
    	this.player.updateMatrix();
		// The camera is recomputed because altitude may have changed above.
		updateCamera();
		repaint();
	}

	public void controlRAxis(float xaxis, float yaxis) {
		if (player == null) return;
		if (noturnchara) return;
		// Full deflection of 1.0 turns the character 20 × 0.02 = 0.4 rad per call.
		float dx = 20 * xaxis;// 感度
		dir += -dx * 0.02f;
		player.dir = dir;
		player.setToDir(dir);

		repaint();
	}
}
