/*
 * Camera strategies that each turn a stage and a followed model into a per-frame eye and look-at
 * point on a raldelin Camera. The caller is expected to call setStage and setTarget first, then
 * start once, then update every frame. Most subclasses read the stage and target inside start and
 * update. The Battle family computes a smoothed goal position, eases the camera toward it, and
 * then adds a zoom-out and a screen-shake offset on top. Those additions are kept out of the
 * stored previous eye and target, so they never build up over frames. Room and Lobby recompute a
 * fixed-style view each frame, and Event plays scripted moves and blends over stage time in
 * milliseconds.
 */
package ga2.gfx;

import ga2.data.AmpedStageData;
import ga2.setting.ClientSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerActionAngleSnipe;
import ga2.stage.PlayerActionCamera;
import ga2.stage.PlayerActionCannon;
import ga2.stage.PlayerActionSnipe;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerRingoutEvent;

import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;

/**
 * カメラ制御<br>
 * 拡張するときはこれを継承
 */
public abstract class Camerawork{
	/**
	 * Battle, Room, Lobby and Event keep this stage and read it during start or update, so it must
	 * be set before those calls.
	 */
	public abstract void setStage(StageClient sc);
	public abstract void setTarget(Object o);

	/**
	 * Places the camera immediately. update is then called once per frame; the Battle family
	 * treats dt as seconds and passes dt*1000 to the quake as milliseconds.
	 */
	public abstract void start(Camera c);
	public abstract void update(float dt,Camera c);

	/**
	 * Writes the point of interest into out rather than returning a new vector.
	 */
	public abstract void getFocusPosition(Vector3D out);
	public abstract int getCurrentLayer();

	/**
	 * Ignores events by default; Battle and BattleUnitedfight override this to react to hits and
	 * ring-outs.
	 */
	public void processAmpedEvent(AmpedEvent e){}

	/**
	 * Follows the target's envbox with a distance-dependent catch-up step and keeps the eye at the
	 * followed point minus offset.
	 */
	public static class CaptureTool extends Camerawork{
		StageClient stage;
		PlayerModel pm;
		/**
		 * Scales the catch-up step size; a larger value makes the camera close the gap faster.
		 */
		public float tension=10;
		/**
		 * The eye is always placed at the followed point minus this vector.
		 */
		public Vector3D offset=new Vector3D();
		/**
		 * Smoothed focus point from the previous frame; each step moves from here toward the
		 * target.
		 */
		public Vector3D lastpos=new Vector3D();

		/**
		 * ステージセット
		 * @param sc
		 */
		public void setStage(StageClient sc){
			stage=sc;
		}

		/**
		 * ターゲットセット
		 * @param o
		 */
		public void setTarget(Object o){
			// The cast throws ClassCastException for anything that is not a PlayerModel.
			pm=(PlayerModel)o;
		}

		Vector3D envpos=new Vector3D();
		Vector3D eyepos=new Vector3D();
		/**
		 * Target clock value from the last update, in milliseconds; it stays 0 until the first
		 * update, which makes the first step zero.
		 */
		int lasttime;

		/**
		 * 開始
		 * @param c
		 */
		public void start(Camera c){
			// Snaps straight onto the target with no smoothing, and seeds lastpos so the next
			// update starts from here.
			envpos.set((float)pm.envbox.x,(float)pm.envbox.y,(float)pm.envbox.z);
			eyepos.set(envpos).sub(offset);
			lastpos.set(envpos);
			c.set(eyepos,envpos);
		}

		/**
		 * アップデート
		 * @param dt
		 * @param c
		 */
		public void update(float dt,Camera c){
			int t;
			// envpos is reused here to hold the displacement from lastpos to the current target
			// position.
			envpos.set((float)pm.envbox.x,(float)pm.envbox.y,(float)pm.envbox.z).sub(lastpos);
			t=pm.getTime();
			// The dt argument is replaced by the target's own clock difference converted to
			// seconds. The first call gets dt 0 and so does not move unless already on target.
			dt=lasttime==0?0:(t-lasttime)*0.001f;
			float len=envpos.length();
			// The step grows with the square of the distance. With tension 10, len 1 and dt 0.016
			// it is (5 + 1 + 1) * 0.016 = 0.112 units.
			float slen=(len*len*0.5f*tension+len*0.1f*tension+0.1f*tension)*dt;
			// Snaps when the step would overshoot. This also covers len 0, since 0 >= 0, so the
			// division below never sees a zero length.
			if(slen>=len){
				envpos.set((float)pm.envbox.x,(float)pm.envbox.y,(float)pm.envbox.z);
			}else{
				// Moves slen/len of the way along the displacement, starting from the last
				// position.
				envpos.scale(slen/len).add(lastpos);
			}
			eyepos.set(envpos).sub(offset);
			lastpos.set(envpos);
			c.set(eyepos,envpos);
			lasttime=t;
		}

		@Override
		public void getFocusPosition(Vector3D out){}

		@Override
		public int getCurrentLayer(){
			return stage.getLayerIndexAt();
		}
	}

	/**
	 * とりあえず正面（横スクロール）みたいな<br>
	 * 戦闘時は縦横のカメラ移動するカメラ
	 */
	public static class Battle extends Camerawork{
		/**
		 * The Battle camera follows targetp from the side, leading in the facing direction and
		 * clamping to the stage's camera bounds. pm is the owner; its death status gates the
		 * sniping and camera modes.
		 */
		StageClient stage;
		PlayerModel pm;
		/**
		 * The player actually framed; setTarget sets it to pm and switchCamera can point it
		 * elsewhere.
		 */
		PlayerModel targetp;
		/**
		 * Opponent picked up from attack events and used to widen the view. It is cleared when it
		 * has no running KFrame, is down, or rings out.
		 */
		PlayerModel aimp;
		/**
		 * Smoothed facing direction that getFocus uses for the lead offset; it lags behind the
		 * player's real direction.
		 */
		float cdir;
		/**
		 * Hit-zoom multiplier. Attack events shrink it, and it returns to 1 once zoomtime has
		 * counted down to 0.
		 */
		float zoomfactor=1;
		float zoomtime=0;
		/**
		 * Current manual zoom multiplier; each update path eases it toward manualZoomTo at 2 units
		 * per second.
		 */
		float manualZoom=1;
		float manualZoomTo=1;
		/**
		 * Smoothed pull-back distance along the view direction, applied after the follow step.
		 */
		float zoomout;

		/**
		 * Makes the default path snap instead of follow for a single update; update clears it
		 * afterwards.
		 */
		public boolean set;//強制的にカメラセット

		public void setStage(StageClient sc) {
			stage=sc;
		}
		/**
		 * Also resets targetp to the owner, and seeds cdir from the player's direction so the
		 * first frames do not swing.
		 */
		public void setTarget(Object o) {
			pm=(PlayerModel)o;
			targetp=pm;
			if(o!=null){
				cdir=pm.getToDir();
			}
		}

		/**
		 * Scratch objects reused on every frame. Vectors returned by the helpers point into these
		 * fields and are overwritten by the next call.
		 */
		final Vector3D toTmp=new Vector3D();
		final Vector3D eyeTmp=new Vector3D();
		final Vector3D offsetTmp=new Vector3D();
		final Rect3D bounds=new Rect3D();

		public void start(Camera c) {
			if(targetp==null){
				return;
			}
			cdir=targetp.getToDir();
			// Passes dt 0.1 so the dt <= 0.001 guard in _update is passed, and passes set true so
			// the camera snaps.
			_update(targetp,0.1f,c,true);
		}

		/**
		 * Counts the entries before the first null. An array without a null entry runs past its
		 * end and throws.
		 */
		static int getLength(Object[] arr){
			int len;
			for(len=0;arr[len]!=null;len++);
			return len;
		}

		/**
		 * Each frame it drops a stale aimp, counts down the hit zoom, optionally switches layers,
		 * picks one view mode, and clears the snap flag.
		 */
		public void update(float dt,final Camera c) {
			if(pm==null){
				return;
			}

			int i = pm.HP;

			// 攻撃相手なら未設定化
			if (aimp != null) {
				// An opponent with no running KFrame or one that is down stops influencing the
				// framing.
				if (aimp.getRunningKFrame() == null) {
					aimp = null;
				}	else if (aimp.isDown()) {
					aimp = null;
				}
			}
			// Counts down in seconds; the hit zoom factor jumps back to 1 as soon as the timer
			// reaches 0.
			zoomtime = Math.max(0 , zoomtime - dt);
			if (zoomtime == 0) {
				zoomfactor = 1;
			}

			// The stage parameter chooses how the layer is looked up. For "room" the current index
			// is passed as an extra argument; "shrine" uses the position alone.
			String layerswitch = stage.getStageData().getParam("layerswitch");
			if(layerswitch!=null){
				int idx = -1;
				if (layerswitch.equals("room")) {
					idx = stage.getStageData().getLayerIndexAt(
							targetp.pos.x, targetp.pos.y, targetp.pos.z, stage.getLayerIndexAt());
				}else if (layerswitch.equals("shrine")){
					idx = stage.getStageData().getLayerIndexAt(
							targetp.pos.x, targetp.pos.y, targetp.pos.z);
				}

				if(idx!=-1){
					AmpedStageData.Layer lyr = (AmpedStageData.Layer)stage.getStageData().layers.get(idx);
					int layerCheck = lyr.check(8, targetp.pos.x, targetp.pos.y, targetp.pos.z);
					// The layer only changes when check returns a non-negative value or -2; any
					// other negative result keeps the current layer.
					if (layerCheck >= 0 || layerCheck == -2) {
						stage.setLayerIndexAt(idx);
					}
				}
			}

			// Mode priority is cannon, snipe, camera, angle-snipe, then default. Cannon is the
			// only one used even when pm is dead. getCameraType can force a mode without the
			// matching action.
			if(targetp.getPlayerAction() instanceof PlayerActionCannon || targetp.getCameraType() == 1){
				_updateCannon(targetp,dt,c,false);
				checkCameraType(1);
			}
			else if((targetp.getPlayerAction() instanceof PlayerActionSnipe || targetp.getCameraType() == 2) && pm.isDead() == false){
				_updateSnipe(targetp,dt,c,false);
				checkCameraType(2);
			}
			else if((targetp.getPlayerAction() instanceof PlayerActionCamera || targetp.getCameraType() == 3) && pm.isDead() == false){
				_updateCamera(targetp,dt,c,false);
				checkCameraType(3);
			}
			else if((targetp.getPlayerAction() instanceof PlayerActionAngleSnipe || targetp.getCameraType() == 4) && pm.isDead() == false){
				_updateAngleSnipe(targetp,dt,c,false);
				checkCameraType(4);
			}
			else{
				_update(targetp,dt,c,set);
				checkCameraType(0);
			}

			// The snap request lasts for one update only.
			set=false;
		}

		/**
		 * On a mode change the manual zoom target is reset to 1, and manualZoom then eases back to
		 * it. cameratype starts at 0, so the first default frame does not trigger a reset.
		 */
		private void checkCameraType(int type){
			if(type == cameratype) return;

			//カメラタイプが変更されたとき
			manualZoom(1);

			cameratype = type;
		}

		public PlayerModel getCameraTarget() {
			return targetp;
		}
		/**
		 * update reads targetp without a null check, so it must stay non-null while pm is set.
		 */
		public void switchCamera(PlayerModel p) {
			targetp = p;
		}

		/**
		 * Camera eye and target after the last follow step, before zoom-out and shake are added.
		 * Restoring them each frame keeps those extras from feeding back into the smoothing.
		 */
		final Vector3D peye = new Vector3D();
		final Vector3D pto = new Vector3D();
		/**
		 * bdir is last frame's raw direction; ctime counts down the delay before cdir adopts a new
		 * direction.
		 */
		float bdir, ctime;

		/**
		 * Default side view: it builds a clamped focus, derives the eye and look-at from zoom,
		 * follows from the stored previous pose, then adds zoom-out and shake.
		 */
		void _update(PlayerModel p ,float dt,Camera c,boolean set){
			// Frames of 1 ms or less leave the camera untouched.
			if(p==null||dt<=0.001f){
				return;
			}
			// ズーム処理
			if (manualZoom > manualZoomTo) {
				// Moves at 2 units per second, so going from 1 to 1.5 takes 0.25 s.
				manualZoom = Math.max(manualZoomTo, manualZoom - 2 * dt);
			}else if (manualZoom < manualZoomTo) {
				manualZoom = Math.min(manualZoomTo, manualZoom + 2 * dt);
			}

			// Fills the shared bounds field. setZoomOut later clamps against the same rectangle.
			Rect3D r = stage.getCameraBoundsAt(stage.getLayerIndexAt(), p.pos,bounds);

			// getFocus returns only the lead offset in the focus field; adding p.pos turns it into
			// a world point in place.
			Vector3D f = getFocus(p,dt);
			f.add(p.pos);
			f.z = KMath.clamp(f.z, r.z - r.t-1f, r.z + r.t);
			// The side margin grows with depth. With f.z 0 and c.tan 0.5 it is 25 * 0.5 * 0.4 = 5,
			// so x is limited to [r.x - r.r + 5, r.x + r.r - 5].
			min_x = r.x - r.r + (f.z+ 25f) * c.tan * 0.4f;
			max_x = r.x + r.r  - (f.z + 25f) * c.tan * 0.4f;
			f.x = KMath.clamp(f.x, min_x, max_x);
			// floory tracks the player's height, moving 40% of the way each frame and snapping
			// when within 0.1. It stays frozen in state 0x110 when no KFrame is running.
			if(p.state != 0x110 || p.getRunningKFrame() != null){
				if(Math.abs(floory - p.pos.y) < 0.1f)
					floory = p.pos.y;
				else
					floory = floory*0.6f + p.pos.y*0.4f;
			}

			f.y = KMath.clamp(f.y,  r.y - r.s ,  r.y + r.s);
			// Damps the vertical offset above the floor. At f.z 0 the factor is 0.5, and at f.z 10
			// or deeper it is 0, so the focus sits on the floor.
			f.y = floory + (f.y - floory) * Math.max(0, 0.5f - f.z * 0.05f);

			// Example: a single hit gives zoomfactor 0.94, so zoom = 1.64 * 0.94 = 1.5416 with
			// manualZoom 1; states 4, 0x100 and 0x400 multiply this by another 1.12.
			float zoom = 1.64f * zoomfactor * manualZoom;
			if (p.state == 4 || p.state == 0x100 || p.state == 0x400) { zoom *= 1.12f; }

			// カメラ座標が上や下にはみ出さないように
			Vector3D to = toTmp.set(f).add(0,
					Math.max(0, 0.6f + f.z * 0.02f) * zoom + 0.05f, 0.4f * zoom);
			// Net result: to.z = 0.9*f.z + 0.36*zoom - 0.06, which is 0.5304 for f.z 0 and zoom
			// 1.64.
			to.z = to.z * 0.9f - 0.060000002f;

			// The eye rises only 40% of the focus's height above the floor and never drops below
			// floory.
			Vector3D eye = eyeTmp.set(f.x, Math.max(floory,
					floory + (f.y - floory) * 0.4f), f.z).add(0, 2.3f * zoom + 0.05f, -6.4f * zoom);
			// Net result: eye.z = 0.9*f.z - 6.4*zoom. At f.z 0 and zoom 1.64 that is -10.496, the
			// same as without the scaling.
			eye.z = eye.z * 0.9f - 0.64000005f * zoom;

			// 画面振動
			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));

			float spd = 0.8f*dt;
			float k = 6.4f*dt;
			// Snapping writes the goal directly. Otherwise the camera is first restored to the
			// stored pose, because c still carries last frame's zoom-out and shake.
			if(set){
				c.set(eye,to);
			}else {
				c.set(peye, pto);
				c.follow(eye,to,spd,k);
			}
			// Saved before zoom-out and shake are applied, for the reason given at peye.
			peye.set(c.eye);
			pto.set(c.to);

			// The pull-back goal covers the live aimp. Otherwise, in state 4 only, it covers the
			// player's aim target; in all other cases it is zero.
			float zo = 0;
			if (aimp != null && aimp.isAlive()) {
				zo = getZoomOut(aimp, dt,c.eye,c.to,c);
			}else{
				if (p.state == 0x4) {
					aimp = null;
					PlayerModel am = p.getAimTarget();
					if (am != null) {
						zo = getZoomOut(am, dt,c.eye,c.to,c);
					}
				}
			}

			// 降下して滑らか化
			spd = 4*dt;
			// The step toward the goal is 4*dt + 7*dt*gap. With dt 0.016 and gap 5 that is 0.064 +
			// 0.56 = 0.624; once the step reaches the gap, zoomout snaps to the goal.
			k = 7*dt;
			if(zoomout != zo){
				float elen = Math.abs(zoomout-zo);
				float espd = spd + k * elen;
				if(espd < elen && elen != 0) {
					zoomout = zoomout > zo ? zoomout - espd: zoomout + espd;
				}else{
					zoomout = zo;
				}
			}
			// Moves c.eye back in place along the view direction.
			setZoomOut(zoomout,c.eye,c.to,c);
			// Shake is added to both eye and target last, so the view shakes without turning.
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}

		/**
		 * Cannon view: the eye sits behind and above the player in the player's own rotation, with
		 * no bounds or floor clamp. The set flag is ignored and it always follows.
		 */
		void _updateCannon(PlayerModel p ,float dt,Camera c,boolean set){
			Vector3D f = focus.set(p.pos);

			// ズーム処理
			if (manualZoom > manualZoomTo) {
				manualZoom = Math.max(manualZoomTo, manualZoom - 2 * dt);
			}else if (manualZoom < manualZoomTo) {
				manualZoom = Math.min(manualZoomTo, manualZoom + 2 * dt);
			}

			float zoom = 1.64f * zoomfactor * manualZoom;

			// カメラ座標が上や下にはみ出さないように
			Vector3D to = toTmp.set(f).add(0,
					Math.max(0, 0.6f + f.z * 0.02f) * zoom + 0.05f, 0.4f * zoom);

			// The eye offset is in the player's local frame; p.rot turns it, then it is moved to
			// the player.
			Vector3D eye = p.rot.transform(eyeTmp.set(0,2.3f * zoom + 0.05f , -6.4f * zoom)).add(f);

			// Follows faster than the default view, which uses 0.8*dt and 6.4*dt.
			float spd = 3f*dt;
			float k = 10f*dt;
			c.set(peye, pto);
			c.follow(eye, to, spd, k);
			peye.set(c.eye);
			pto.set(c.to);

			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}

		/**
		 * Over-the-shoulder view: the eye is offset 1.5 to the side in the player's frame and the
		 * target 0.75. Both are pitched toward the aim target when there is one.
		 */
		void _updateSnipe(PlayerModel p ,float dt,Camera c,boolean set){
			Vector3D f = focus.set(p.pos);

			// ズーム処理
			if (manualZoom > manualZoomTo) {
				manualZoom = Math.max(manualZoomTo, manualZoom - 2 * dt);
			}else if (manualZoom < manualZoomTo) {
				manualZoom = Math.min(manualZoomTo, manualZoom + 2 * dt);
			}

			float zoom = 1.64f * zoomfactor * manualZoom;

			float to_z = 1.0f * zoom;
			float eye_z = 2.5f * zoom;

			toTmp.set(0.75f, Math.max(0, 0.37632f) * zoom + 0.05f, to_z);
			eyeTmp.set(1.5f, 0.8f * zoom + 0.05f , -eye_z);

			if(p.getAimTarget() != null){
				offsetTmp.set(f).sub(p.getAimTarget().pos);
				float py = f.y;
				float aimy = p.getAimTarget().pos.y;
				// Horizontal distance to the aim target; a distance of 0 skips the pitch step and
				// so avoids dividing by zero.
				float dis =(float)Math.sqrt(offsetTmp.x * offsetTmp.x +  offsetTmp.z * offsetTmp.z);
				if(dis != 0){
					// For atan results in (-90°, 90°), rtri_angle is angle/2. to_y then becomes
					// to_z*sin(angle) and to_z becomes to_z*(1 - cos(angle)), which rotates the
					// look point about the player by that angle.
					float angle = (float)Math.atan((py-aimy)/dis);
					float b = (float)(2 * to_z * Math.sin(angle/2));
					float rtri_angle = (float)KMath.D2R(90-Math.abs(0.5f*(KMath.R2D(angle)-180.0f)));
					float to_y = (float)(b * Math.cos(rtri_angle));
					// Example: radius 1.64 at 45° gives to_y ≈ 1.16 and a pull-back of ≈ 0.48.
					to_z = (float)(b * Math.sin(rtri_angle));
					b = (float)(2 * eye_z * Math.sin(angle/2));
					float eye_y = (float)(b * Math.cos(rtri_angle));
					eye_z = (float)(b * Math.sin(rtri_angle));
					toTmp.add(0,-to_y,-to_z);
					// The eye is shifted the opposite way in height, with an extra 0.3 of that
					// height added to its depth.
					eyeTmp.add(0,eye_y, eye_z+eye_y*0.3f);
				}
			}

			Vector3D to = p.rot.transform(toTmp).add(f);
			Vector3D eye = p.rot.transform(eyeTmp).add(f);

			float spd = 3f*dt;
			float k = 10f*dt;
			c.set(peye, pto);
			c.follow(eye, to, spd, k);
			peye.set(c.eye);
			pto.set(c.to);

			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}

		/**
		 * Centered first-person-style view with a fixed eye height of 0.65, pitched toward the aim
		 * target in the same way as the snipe view.
		 */
		void _updateCamera(PlayerModel p ,float dt,Camera c,boolean set){
			Vector3D f = focus.set(p.pos);

			// ズーム処理
			if (manualZoom > manualZoomTo) {
				manualZoom = Math.max(manualZoomTo, manualZoom - 2 * dt);
			}else if (manualZoom < manualZoomTo) {
				manualZoom = Math.min(manualZoomTo, manualZoom + 2 * dt);
			}

			// Leaves out zoomfactor, so hit events do not zoom this view.
			float zoom = 1.64f * manualZoom;

			float to_z = 1.0f * zoom;
			float eye_z = 2.0f * zoom;

			toTmp.set(0, Math.max(0, 0.57632005f) + 0.05f, to_z);
			eyeTmp.set(0,0.65000004f , -eye_z);

			if(p.getAimTarget() != null){
				offsetTmp.set(f).sub(p.getAimTarget().pos);
				float py = f.y;
				float aimy = p.getAimTarget().pos.y;
				float dis =(float)Math.sqrt(offsetTmp.x * offsetTmp.x +  offsetTmp.z * offsetTmp.z);
				if(dis != 0){
					float angle = (float)Math.atan((py-aimy)/dis);
					float b = (float)(2 * to_z * Math.sin(angle/2));
					float rtri_angle = (float)KMath.D2R(90-Math.abs(0.5f*(KMath.R2D(angle)-180.0f)));
					float to_y = (float)(b * Math.cos(rtri_angle));
					to_z = (float)(b * Math.sin(rtri_angle));
					b = (float)(2 * eye_z * Math.sin(angle/2));
					float eye_y = (float)(b * Math.cos(rtri_angle));
					eye_z = (float)(b * Math.sin(rtri_angle));
					toTmp.add(0,-to_y,-to_z);
					eyeTmp.add(0,eye_y, eye_z+eye_y*0.3f);
				}
			}

			Vector3D to = p.rot.transform(toTmp).add(f);
			Vector3D eye = p.rot.transform(eyeTmp).add(f);

			float spd = 3f*dt;
			float k = 10f*dt;
			c.set(peye, pto);
			c.follow(eye, to, spd, k);
			peye.set(c.eye);
			pto.set(c.to);

			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}

		/**
		 * Runs the default view's bounds and floor steps, then places the eye on a 4.5-unit circle
		 * behind the player at head height 1.125. The angle on that circle comes from the aim
		 * point or from the sight line.
		 */
		void _updateAngleSnipe(PlayerModel p ,float dt,Camera c,boolean set){
			if(p==null||dt<=0.001f){
				return;
			}
			// ズーム処理
			if (manualZoom > manualZoomTo) {
				manualZoom = Math.max(manualZoomTo, manualZoom - 2 * dt);
			}else if (manualZoom < manualZoomTo) {
				manualZoom = Math.min(manualZoomTo, manualZoom + 2 * dt);
			}

			Rect3D r = stage.getCameraBoundsAt(stage.getLayerIndexAt(), p.pos,bounds);

			Vector3D f = getFocus(p,dt);
			f.add(p.pos);
			f.z = KMath.clamp(f.z, r.z - r.t-1f, r.z + r.t);
			min_x = r.x - r.r + (f.z+ 25f) * c.tan * 0.4f;
			max_x = r.x + r.r  - (f.z + 25f) * c.tan * 0.4f;
			f.x = KMath.clamp(f.x, min_x, max_x);
			if(p.state != 0x110 || p.getRunningKFrame() != null){
				if(Math.abs(floory - p.pos.y) < 0.1f)
					floory = p.pos.y;
				else
					floory = floory*0.6f + p.pos.y*0.4f;
			}

			f.y = KMath.clamp(f.y,  r.y - r.s ,  r.y + r.s);
			f.y = floory + (f.y - floory) * Math.max(0, 0.5f - f.z * 0.05f);

			float zoom = 1.64f * zoomfactor * manualZoom;
			if (p.state == 4 || p.state == 0x100 || p.state == 0x400) { zoom *= 1.12f; }

			Vector3D to;
			Vector3D eye;
			// With an aim point, the elevation is taken from the vertical and horizontal distance
			// between head height and that point.
			if(p.getAimTarget() != null && p.getAimKGLPos()!=null){
				float view_h = (1.5f * 0.75f);
				toTmp.set(p.getAimKGLPos());
				eyeTmp.set(p.pos).add(0,view_h,0);	// 目線の高さ

				//注目対象の情報を元に自分の目線の高さから対象を向いたときのY軸角度を求めて、半径len_rの位置をカメラの座標にする
				toTmp.sub(eyeTmp);
				float len_y = toTmp.y;
				toTmp.y = 0;
				float len_xz = toTmp.length();
				float angle = KMath.unitdir(- KMath.getDir(len_y, len_xz));

				float len_r = 3f * 1.5f;
				float to_xz = len_r * (float)Math.cos(angle);
				float to_y = len_r * (float)Math.sin(angle);

				// The offset is rotated by the player's direction around Y and then moved to the
				// player.
				eyeTmp.set(0, view_h+to_y, -to_xz).slopeY(KMath.R2D(p.dir)).add(p.pos);

				// Looks at the aim point itself rather than at the player.
				to = toTmp.set(p.getAimKGLPos());
				eye = eyeTmp;
			}else{
				if(p.getPlayerAction() instanceof PlayerActionAngleSnipe){
					float pitch = ((PlayerActionAngleSnipe)p.getPlayerAction()).pitch;
					// The sight point is 2 units ahead and 0.5 up; in an angle-snipe action it is
					// also tilted by the action's pitch.
					offsetTmp.set(0,0.5f,2).slopeX(-KMath.R2D(pitch)).slopeY(KMath.R2D(p.dir)).add(p.pos);	//視線ベクトルの先
				}else{
					offsetTmp.set(0,0.5f,2).slopeY(KMath.R2D(p.dir)).add(p.pos);	//視線ベクトルの先
				}
				float view_h = (1.5f * 0.75f);

				//視線の先から自分の目線の高さへのY軸角度を求めて、半径len_rの位置をカメラの座標にする
				toTmp.set(offsetTmp);
				// Head height is the reference, so the camera circles the eye line rather than the
				// player's feet.
				eyeTmp.set(p.pos).add(0,view_h,0);	// 目線の高さ

				toTmp.sub(eyeTmp);
				float len_y = toTmp.y;
				toTmp.y = 0;
				float len_xz = toTmp.length();
				float angle = KMath.unitdir(- KMath.getDir(len_y, len_xz));	// Y軸の角度

				float len_r = 3f * 1.5f;
				float eye_xz = len_r * (float)Math.cos(angle);
				float eye_y = len_r * (float)Math.sin(angle);

				eyeTmp.set(0, view_h+eye_y, -eye_xz).slopeY(KMath.R2D(p.dir)).add(p.pos);

				to = toTmp.set(offsetTmp);
				eye = eyeTmp;
			}

			// 画面振動
			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));

			float spd = 0.8f*dt;
			float k = 6.4f*dt;
			if(set){
				c.set(eye,to);
			}else {
				c.set(peye, pto);
				c.follow(eye,to,spd,k);
			}
			peye.set(c.eye);
			pto.set(c.to);

			// Only a live aimp produces a pull-back in this mode.
			float zo = 0;
			if (aimp != null && aimp.isAlive()) {
				zo = getZoomOut(aimp, dt,c.eye,c.to,c);
			}else{
				if (p.state == 0x4) {
				}
			}

			// 降下して滑らか化
			spd = 4*dt;
			k = 7*dt;
			if(zoomout != zo){
				float elen = Math.abs(zoomout-zo);
				float espd = spd + k * elen;
				if(espd < elen && elen != 0) {
					zoomout = zoomout > zo ? zoomout - espd: zoomout + espd;
				}else{
					zoomout = zo;
				}
			}
			setZoomOut(zoomout,c.eye,c.to,c);
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}

		@Override
		public int getCurrentLayer(){
			if (targetp == null) { return 0; }
			return stage.getLayerIndexAt();

		}
		final Vector3D focus=new Vector3D();
		final Vector3D fv = new Vector3D();

		/**
		 * Returns the lead offset in the facing direction, held in the focus field. In state 4 it
		 * is 1.5 units with no smoothing; otherwise it is 1.7 units with depth squashed to 40% and
		 * eased from the last frame's value.
		 */
		protected Vector3D getFocus(PlayerModel p , float dt){
			Vector3D f=focus;

			// Decrements on every call, including the aiming branch.
			ctime-=dt;

			// 通常モード
			float todir = p.getToDir();
			if (p.state == 4) {
				// エイミング中
				bdir =todir;
				cdir = todir;
				KMath.getVec(cdir , 0,f).scale(1.5f);
				fv.set(f);
				return f;
			}
			// A new raw direction restarts the 0.38 s delay. cdir adopts it only after the
			// direction has stayed the same until the delay runs out.
			if(todir != bdir){ ctime = 0.38f; }
			else if (todir != cdir && ctime <= 0) { cdir = todir; }
			KMath.getVec(cdir, 0,f).scale(1.7f);
			f.z *= 0.4f;

			float d1 = Vector3D.hypot(f, fv);
			// Example: with dt 0.016 and a jump d1 of 1, spd = 0.096 + 0.064 = 0.16, so the lead
			// moves 0.16 units toward the new value.
			float spd = 6 * dt + 4 * dt * d1;

			if (d1 > spd) {
				f.sub(fv).scale(spd / d1).add(fv);
			}
			// fv keeps the relative lead, while focus is turned into a world point by the caller.
			fv.set(f);
			bdir = todir;
			return f;
		}

		/**
		 * focus等の情報をセットする
		 * @param v
		 * @param o
		 */
		public void setFocusData(Vector3D v,Object[] o){
			// Restores state in the layout getFocusData returns. Entries of the wrong type are
			// skipped, and an array shorter than 5 throws.
			if(o!=null){
				if(o[0] instanceof Vector3D)	focus.set((Vector3D)o[0]);
				if(o[1] instanceof Vector3D)	fv.set((Vector3D)o[1]);
				if(o[2] instanceof Vector3D)	peye.set((Vector3D)o[2]);
				if(o[3] instanceof Vector3D)	pto.set((Vector3D)o[3]);
				if(o[4] instanceof Float)	floory = (Float)o[4];
			}
		}

		/**
		 *  focus等の情報を取得する
		 * @return
		 */
		public Object[] getFocusData(){
			// Returns the live vectors rather than copies; floory is boxed as a Float.
			Object[] o = new Object[5];
			o[0] = focus;
			o[1] = fv;
			o[2] = peye;
			o[3] = pto;
			o[4] = floory;
			return o;
		}

		float min_x,max_x,floory;
		int cameratype;
		/**
		 * Read once when the object is built, so later changes to the setting do not reach an
		 * existing camera.
		 */
		boolean dynamiccamera = ClientSetting.getSetting().disp.dynamiccamera;

		/**
		 * Events 42 and 166 are handled as PlayerAttackedEvent. When the framed player is the
		 * source or the attacker of a distinct attacker with hitscp >= 0, the view zooms in and
		 * aimp becomes the other party. Exceptions, such as a failed cast, are swallowed.
		 */
		public void processAmpedEvent(AmpedEvent e){
			if (!dynamiccamera) {
				return;
			}

			try {
				switch (e.id) {
					case 42:
					case 166:
						PlayerAttackedEvent pae = (PlayerAttackedEvent)e;
						if (	targetp != null && (pae.srcid == targetp.getID() || pae.attacker == targetp.getID()) &&
								pae.srcid != pae.attacker && pae.hitscp >= 0) {
							int aid = (pae.srcid == targetp.getID() ? pae.attacker:pae.srcid);

							// Each hit shrinks the factor by 6% with a floor of 0.76: 1 → 0.94 →
							// 0.8836 → 0.8306 → 0.7807 → 0.76.
							zoomfactor = Math.max(zoomfactor * 0.94f, 0.76f);

							zoomtime = 0.8f;

							if (stage.getModel(aid) instanceof PlayerModel) {
								aimp = (PlayerModel)stage.getModel(aid);
							}
						}
					break;

					case 76:
						// Event 76 is handled as a ring-out; the ringed-out player stops being the
						// opponent in view.
						PlayerRingoutEvent pre = (PlayerRingoutEvent)e;
						if (aimp != null && aimp.getID() == pre.srcid) {
							// ring out した人は未選択化
							aimp = null;
						}
					break;
				}
			}catch(Exception ex){}
		}

		/**
		 * Only sets the goal; each update path eases manualZoom toward it.
		 */
		public void manualZoom(float zoomTo) {
			manualZoomTo = zoomTo;
		}
		/**
		 * Freezes the zoom at its current value.
		 */
		public void stopManualZoom() {
			manualZoomTo = manualZoom;
		}


		final Vector3D dirTmp = new Vector3D();	// カメラの向きベクトル
		/**
		 * Returns the larger pull-back needed for the framed player and for ap. dirTmp must be
		 * computed first, because zoomoutToModel reads it.
		 */
		float getZoomOut(PlayerModel ap , float dt , final Vector3D eye , final Vector3D to ,final Camera c) {
			dirTmp.set(to).sub(eye).normalize();

			float zo = 0;
			zo = Math.max(zo, zoomoutToModel(targetp,eye,to,c));
			zo = Math.max(zo, zoomoutToModel(ap,eye,to,c));
			return zo;
		}

		/**
		 * Caps the pull-back at 20 and moves eye back along the view direction. It then clamps
		 * eye.x and to.x so a half-width of len*c.tan stays inside the current bounds. Both
		 * vectors are changed in place.
		 */
		void setZoomOut(float zo ,final Vector3D eye , final Vector3D to , final Camera c) {
			dirTmp.set(to).sub(eye).normalize();

			// ズーム用に移動
			if(zo > 0) {
				zo = Math.min(zo, 20);
				eye.add(dirTmp.scale(-zo));
				// カメラがステージ幅に収まるように
				float len = Vector3D.hypot(eye, to);
				float minx = bounds.x - bounds.r + len * c.tan;
				float maxx = bounds.x + bounds.r  - len * c.tan;
				eye.x = KMath.clamp(eye.x, minx, maxx);
				to.x = KMath.clamp(to.x, minx, maxx);
			}
		}

		float zoomoutToModel(AmpedModel m , final Vector3D eye , final Vector3D to , final Camera c){
			if (m == null) { return 0; }

			// Uses the distance the camera reports for the model's envbox along the current view
			// direction.
			float r = c.getDistance(m.envbox , dirTmp);
			return r;
		}

		/**
		 * Priority: the opponent in view, then the framed player, then the owner, otherwise the
		 * origin.
		 */
		public void getFocusPosition(Vector3D out) {
			if (aimp != null) { out.set(aimp.pos); }
			else if (targetp != null) { out.set(targetp.pos); }
			else if (pm != null) { out.set(pm.pos); }
			else { out.set(0,0,0); }
		}
	}

	/**
	 * 視点の位置に最低値を指定できる戦闘カメラ
	 */
	public static class BattleReviseEye extends Battle{
		// 高さを維持したい場合はこの変数に最低値を指定する
		Vector3D reviseeye = new Vector3D();

		/**
		 * Same as Battle, plus a minimum eye position supplied through setFocusData.
		 */
		public BattleReviseEye(){
			super();
		}

		/**
		 * Unlike Battle.start it does not place the camera. The first update follows from the
		 * stored previous pose instead.
		 */
		public void start(Camera c) {
			if(targetp==null){
				return;
			}
			cdir=targetp.getToDir();
		}


		/**
		 * A non-null v becomes the eye minimum and is copied.
		 */
		public void setFocusData(Vector3D v,Object[] o){
			if(v!=null){
				reviseeye = new Vector3D(v);
			}
			super.setFocusData(v, o);
		}

		void _update(PlayerModel p ,float dt,Camera c,boolean set){
			if(p==null||dt<=0.001f){
				return;
			}
			// ズーム処理
			if (manualZoom > manualZoomTo) {
				manualZoom = Math.max(manualZoomTo, manualZoom - 2 * dt);
			}else if (manualZoom < manualZoomTo) {
				manualZoom = Math.min(manualZoomTo, manualZoom + 2 * dt);
			}

			Rect3D r = stage.getCameraBoundsAt(stage.getLayerIndexAt(), p.pos,bounds);

			Vector3D f = getFocus(p,dt);
			f.add(p.pos);
			f.z = KMath.clamp(f.z, r.z - r.t-1f, r.z + r.t);
			min_x = r.x - r.r + (f.z+ 25f) * c.tan * 0.4f;
			max_x = r.x + r.r  - (f.z + 25f) * c.tan * 0.4f;
			f.x = KMath.clamp(f.x, min_x, max_x);
			if(p.state != 0x110 || p.getRunningKFrame() != null){
				if(Math.abs(floory - p.pos.y) < 0.1f)
					floory = p.pos.y;
				else
					floory = floory*0.6f + p.pos.y*0.4f;
			}

			f.y = KMath.clamp(f.y,  r.y - r.s ,  r.y + r.s);
			f.y = floory + (f.y - floory) * Math.max(0, 0.5f - f.z * 0.05f);

			float zoom = 1.64f * zoomfactor * manualZoom;
			if (p.state == 4 || p.state == 0x100 || p.state == 0x400) { zoom *= 1.12f; }

			// カメラ座標が上や下にはみ出さないように
			Vector3D to = toTmp.set(f).add(0,
					Math.max(0, 0.6f + f.z * 0.02f) * zoom + 0.05f, 0.4f * zoom);
			to.z = to.z * 0.9f - 0.060000002f;

			Vector3D eye = eyeTmp.set(f.x, Math.max(floory,
					floory + (f.y - floory) * 0.4f), f.z).add(0, 2.3f * zoom + 0.05f, -6.4f * zoom);
			eye.z = eye.z * 0.9f - 0.64000005f * zoom;

			// 高さを維持したい場合はこの変数に最低値を指定する
			if(reviseeye.x != 0){
				eye.x =  Math.max(reviseeye.x,eye.x);
			}
			if(reviseeye.y != 0){
				eye.y =  Math.max(reviseeye.y,eye.y);
			}
			if(reviseeye.z != 0){
				eye.z =  Math.max(reviseeye.z,eye.z);
			}

			// 画面振動
			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));

			float spd = 0.8f*dt;
			float k = 6.4f*dt;
			if(set){
				c.set(eye,to);
			}else {
				c.set(peye, pto);
				c.follow(eye,to,spd,k);
			}
			peye.set(c.eye);
			pto.set(c.to);

			float zo = 0;
			if (aimp != null && aimp.isAlive()) {
				zo = getZoomOut(aimp, dt,c.eye,c.to,c);
			}else{
				if (p.state == 0x4) {
					aimp = null;
					PlayerModel am = p.getAimTarget();
					if (am != null) {
						zo = getZoomOut(am, dt,c.eye,c.to,c);
					}
				}
			}

			// 降下して滑らか化
			spd = 4*dt;
			k = 7*dt;
			if(zoomout != zo){
				float elen = Math.abs(zoomout-zo);
				float espd = spd + k * elen;
				if(espd < elen && elen != 0) {
					zoomout = zoomout > zo ? zoomout - espd: zoomout + espd;
				}else{
					zoomout = zo;
				}
			}
			setZoomOut(zoomout,c.eye,c.to,c);
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}

	}

	/**
	 * ワイドカメラ（ズームアウトなし）
	 */
	public static class BattleWide2 extends BattleWide{

		/**
		 * Like BattleWide, but x is clamped to the full bounds width. Because zo stays 0, any
		 * existing pull-back eases away to nothing.
		 */
		void _update(PlayerModel p ,float dt,Camera c,boolean set){
			if(p==null||dt<=0.001f){
				return;
			}

			// レイヤーが変わったら強制的にカメラセット
			if(layerindex!=stage.getLayerIndexAt()){
				// layerindex starts at 0, so a first update on any other layer also snaps.
				set=true;
				layerindex=stage.getLayerIndexAt();
			}

			Rect3D r = stage.getCameraBoundsAt(stage.getLayerIndexAt(), p.pos,bounds);

			Vector3D f = getFocus(p,dt);
			f.add(p.pos);
			f.z = KMath.clamp(f.z, r.z - r.t-1f, r.z + r.t);
			min_x = r.x - r.r + (f.z+ 25f) * c.tan * 0.4f;
			max_x = r.x + r.r  - (f.z + 25f) * c.tan * 0.4f;
			// Overrides the depth-based margins just computed, so only the raw bounds limit x.
			min_x = r.x - r.r;
			max_x = r.x + r.r;
			f.x = KMath.clamp(f.x, min_x, max_x);
			if(p.state != 0x110 || p.getRunningKFrame() != null){
				if(Math.abs(floory - p.pos.y) < 0.1f)
					floory = p.pos.y;
				else
					floory = floory*0.6f + p.pos.y*0.4f;
			}

			f.y = KMath.clamp(f.y,  r.y - r.s ,  r.y + r.s);
			// Damping uses depth relative to the bounds center instead of absolute depth.
			f.y = floory + (f.y - floory) * Math.max(0, 0.5f - (f.z-r.z) * 0.05f);

			float zoom = 1.64f * zoomfactor ;
			if (p.state == 4 || p.state == 0x100 || p.state == 0x400) { zoom *= 1.12f; }

			// カメラ座標が上や下にはみ出さないように
			Vector3D to = toTmp.set(f).add(0,
					Math.max(0, 0.6f + f.z * 0.02f) * zoom + 0.05f, 0.4f * zoom);
			to.z = to.z * 0.9f - 0.060000002f;

			Vector3D eye = eyeTmp.set(f.x, Math.max(floory,
					floory + (f.y - floory) * 0.4f), f.z).add(0, 2.3f * zoom + 0.05f, -6.4f * zoom);

			// 画面振動
			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));

			float spd = 0.8f*dt;
			float k = 6.4f*dt;
			if(set){
				c.set(eye,to);
			}else {
				c.set(peye, pto);
				c.follow(eye,to,spd,k);
			}
			peye.set(c.eye);
			pto.set(c.to);

			float zo = 0;
			if ((aimp == null || !aimp.isAlive()) && p.state == 0x4) {
				aimp = null;
				p.getAimTarget();
			}

			// 降下して滑らか化
			spd = 4*dt;
			k = 7*dt;
			if(zoomout != zo){
				float elen = Math.abs(zoomout-zo);
				float espd = spd + k * elen;
				if(espd < elen && elen != 0) {
					zoomout = zoomout > zo ? zoomout - espd: zoomout + espd;
				}else{
					zoomout = zo;
				}
			}
			setZoomOut(zoomout,c.eye,c.to,c);
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}

	}


	/**
	 * ワイドカメラ
	 */
	public static class BattleWide extends Battle{

		/**
		 * Layer seen on the previous update; a change forces a snap.
		 */
		protected int layerindex;
		/**
		 * Default view without manual zoom or the eye-depth compression. It snaps whenever the
		 * stage layer changes.
		 */
		void _update(PlayerModel p ,float dt,Camera c,boolean set){
			if(p==null||dt<=0.001f){
				return;
			}

			// レイヤーが変わったら強制的にカメラセット
			if(layerindex!=stage.getLayerIndexAt()){
				set=true;
				layerindex=stage.getLayerIndexAt();
			}

			Rect3D r = stage.getCameraBoundsAt(stage.getLayerIndexAt(), p.pos,bounds);

			Vector3D f = getFocus(p,dt);
			f.add(p.pos);
			f.z = KMath.clamp(f.z, r.z - r.t-1f, r.z + r.t);
			min_x = r.x - r.r + (f.z+ 25f) * c.tan * 0.4f;
			max_x = r.x + r.r  - (f.z + 25f) * c.tan * 0.4f;
			f.x = KMath.clamp(f.x, min_x, max_x);
			if(p.state != 0x110 || p.getRunningKFrame() != null){
				if(Math.abs(floory - p.pos.y) < 0.1f)
					floory = p.pos.y;
				else
					floory = floory*0.6f + p.pos.y*0.4f;
			}

			f.y = KMath.clamp(f.y,  r.y - r.s ,  r.y + r.s);
			f.y = floory + (f.y - floory) * Math.max(0, 0.5f - (f.z-r.z) * 0.05f);

			float zoom = 1.64f * zoomfactor ;
			if (p.state == 4 || p.state == 0x100 || p.state == 0x400) { zoom *= 1.12f; }

			// カメラ座標が上や下にはみ出さないように
			Vector3D to = toTmp.set(f).add(0,
					Math.max(0, 0.6f + f.z * 0.02f) * zoom + 0.05f, 0.4f * zoom);
			to.z = to.z * 0.9f - 0.060000002f;

			Vector3D eye = eyeTmp.set(f.x, Math.max(floory,
					floory + (f.y - floory) * 0.4f), f.z).add(0, 2.3f * zoom + 0.05f, -6.4f * zoom);

			// 画面振動
			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));

			float spd = 0.8f*dt;
			float k = 6.4f*dt;
			if(set){
				c.set(eye,to);
			}else {
				c.set(peye, pto);
				c.follow(eye,to,spd,k);
			}
			peye.set(c.eye);
			pto.set(c.to);

			float zo = 0;
			if (aimp != null && aimp.isAlive()) {
				zo = getZoomOut(aimp, dt,c.eye,c.to,c);
			}else{
				if (p.state == 0x4) {
					aimp = null;
					PlayerModel am = p.getAimTarget();
					if (am != null) {
						zo = getZoomOut(am, dt,c.eye,c.to,c);
					}
				}
			}

			// 降下して滑らか化
			spd = 4*dt;
			k = 7*dt;
			if(zoomout != zo){
				float elen = Math.abs(zoomout-zo);
				float espd = spd + k * elen;
				if(espd < elen && elen != 0) {
					zoomout = zoomout > zo ? zoomout - espd: zoomout + espd;
				}else{
					zoomout = zo;
				}
			}
			setZoomOut(zoomout,c.eye,c.to,c);
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}

	}

	/**
	 * 対戦相手も画面に収めるカメラ
	 */
	public static class BattleDuel extends Battle{
		/**
		 * First non-NPC opponent found; it is cached and reused for the rest of this camera's
		 * life.
		 */
		PlayerModel target;

		/**
		 * Default view whose pull-back also keeps a cached opponent in frame. A live aimp, or the
		 * aim target in state 4, replaces that value rather than adding to it.
		 */
		void _update(PlayerModel p ,float dt,Camera c,boolean set){
			if(p==null||dt<=0.001f){
				return;
			}

			Rect3D r = stage.getCameraBoundsAt(stage.getLayerIndexAt(), p.pos,bounds);

			Vector3D f = getFocus(p,dt);
			f.add(p.pos);
			f.z = KMath.clamp(f.z, r.z - r.t-1f, r.z + r.t);
			min_x = r.x - r.r + (f.z+ 25f) * c.tan * 0.4f;
			max_x = r.x + r.r  - (f.z + 25f) * c.tan * 0.4f;
			f.x = KMath.clamp(f.x, min_x, max_x);
			if(p.state != 0x110 || p.getRunningKFrame() != null){
				if(Math.abs(floory - p.pos.y) < 0.1f)
					floory = p.pos.y;
				else
					floory = floory*0.6f + p.pos.y*0.4f;
			}

			f.y = KMath.clamp(f.y,  r.y - r.s ,  r.y + r.s);
			f.y = floory + (f.y - floory) * Math.max(0, 0.5f - (f.z-r.z) * 0.05f);

			float zoom = 1.64f * zoomfactor;
			if (p.state == 4 || p.state == 0x100 || p.state == 0x400) { zoom *= 1.12f; }

			// カメラ座標が上や下にはみ出さないように
			Vector3D to = toTmp.set(f).add(0,
					Math.max(0, 0.6f + f.z * 0.02f) * zoom + 0.05f, 0.4f * zoom);
			to.z = to.z * 0.9f - 0.060000002f;

			Vector3D eye = eyeTmp.set(f.x, Math.max(floory,
					floory + (f.y - floory) * 0.4f), f.z).add(0, 2.3f * zoom + 0.05f, -6.4f * zoom);

			// 画面振動
			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));

			float spd = 0.8f*dt;
			float k = 6.4f*dt;
			if(set){
				c.set(eye,to);
			}else {
				c.set(peye, pto);
				c.follow(eye,to,spd,k);
			}
			peye.set(c.eye);
			pto.set(c.to);

			float zo = 0;
			if(target==null){
				AmpedModel[] players=stage.getPlayers();
				// Scanning stops at the first null or non-PlayerModel entry. The first other
				// player whose getNPCID() is -1 is chosen.
				for(int i=0;i<players.length;++i){
					if(players[i] == null){ break; }
					if(!(players[i] instanceof PlayerModel)){
						break;
					}
					PlayerModel t=(PlayerModel)players[i];
					if(t.getNPCID()==-1 && t.getID() != targetp.getID() )
					{
						zo = getZoomOut(t, dt,c.eye,c.to,c);
						target=t;
						break;
					}
				}
			}else{
				zo = getZoomOut(target, dt,c.eye,c.to,c);
			}
			if(aimp != null && aimp.isAlive()) {
				zo = getZoomOut(aimp, dt,c.eye,c.to,c);
			}else{
				if(p.state == 0x4){
					aimp = null;
					PlayerModel am = p.getAimTarget();
					if (am != null) {
						zo = getZoomOut(am, dt,c.eye,c.to,c);
					}
				}
			}

			// 降下して滑らか化
			spd = 4*dt;
			k = 7*dt;
			if(zoomout != zo){
				float elen = Math.abs(zoomout-zo);
				float espd = spd + k * elen;
				if(espd < elen && elen != 0) {
					zoomout = zoomout > zo ? zoomout - espd: zoomout + espd;
				}else{
					zoomout = zo;
				}
			}
			setZoomOut(zoomout,c.eye,c.to,c);
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}


		/**
		 * Same as Battle.setZoomOut with the cap lowered to 15.
		 */
		void setZoomOut(float zo ,final Vector3D eye , final Vector3D to , final Camera c) {
			dirTmp.set(to).sub(eye).normalize();

			// ズーム用に移動
			if(zo > 0) {
				zo = Math.min(zo, 15);
				eye.add(dirTmp.scale(-zo));
				// カメラがステージ幅に収まるように
				float len = Vector3D.hypot(eye, to);
				float minx = bounds.x - bounds.r + len * c.tan;
				float maxx = bounds.x + bounds.r  - len * c.tan;
				eye.x = KMath.clamp(eye.x, minx, maxx);
				to.x = KMath.clamp(to.x, minx, maxx);
			}
		}

		float zoomoutToModel(AmpedModel m , final Vector3D eye , final Vector3D to , final Camera c){
			if (m == null) { return 0; }

			// Adds a 2-unit margin to the reported distance.
			float r = c.getDistance(m.envbox , dirTmp) + 2f;
			return r;
		}
	}
	/**
	 * 複数人戦闘カメラ
	 */
	public static class BattleUnitedfight extends Battle{
		/**
		 * Wider default view, with a base zoom of 2.24 instead of 1.64, for many players.
		 */
		void _update(PlayerModel p ,float dt,Camera c,boolean set){
			if(p==null||dt<=0.001f){
				return;
			}
			// ズーム処理
			if (manualZoom > manualZoomTo) {
				manualZoom = Math.max(manualZoomTo, manualZoom - 2 * dt);
			}else if (manualZoom < manualZoomTo) {
				manualZoom = Math.min(manualZoomTo, manualZoom + 2 * dt);
			}

			Rect3D r = stage.getCameraBoundsAt(stage.getLayerIndexAt(), p.pos,bounds);

			Vector3D f = getFocus(p,dt);
			f.add(p.pos);

			f.z = KMath.clamp(f.z, r.z - r.t-1f, r.z + r.t);
			min_x = r.x - r.r + (f.z+ 25f) * c.tan * 0.4f;
			max_x = r.x + r.r  - (f.z + 25f) * c.tan * 0.4f;
			f.x = KMath.clamp(f.x, min_x, max_x);
			if(p.state != 0x110 || p.getRunningKFrame() != null){
				if(Math.abs(floory - p.pos.y) < 0.1f)
					floory = p.pos.y;
				else
					floory = floory*0.6f + p.pos.y*0.4f;
			}

			f.y = KMath.clamp(f.y,  r.y - r.s ,  r.y + r.s);
			f.y = floory + (f.y - floory) * Math.max(0, 0.5f - f.z * 0.05f);

			float zoom = 2.24f * zoomfactor * manualZoom;
			if (p.state == 4 || p.state == 0x100 || p.state == 0x400) { zoom *= 1.12f; }

			// カメラ座標が上や下にはみ出さないように
			Vector3D to = toTmp.set(f).add(0,
				Math.max(0, 0) * zoom + 0.05f, 0.4f * zoom);
			// The target height here is a flat 0.05 above the focus, with no depth term.
			to.z = to.z * 0.9f - 0.060000002f;

			Vector3D eye = eyeTmp.set(f.x, Math.max(floory,
					floory + (f.y - floory) * 0.4f), f.z).add(0, 2.3f * zoom + 0.05f, -6.4f * zoom);
			eye.z = eye.z * 0.9f - 0.64000005f * zoom;

			// 画面振動
			stage.scene.applyQuake((int)(dt * 1000), eye,offsetTmp.set(0,0,0));

			float spd = 0.8f*dt;
			float k = 6.4f*dt;
			if(set){
				c.set(eye,to);
			}else {
				c.set(peye, pto);
				c.follow(eye,to,spd,k);
			}
			peye.set(c.eye);
			pto.set(c.to);

			float zo = 0;
			if (aimp != null && aimp.isAlive()) {
				zo = getZoomOut(aimp, dt,c.eye,c.to,c);
			}else{
				if (p.state == 0x4) {
					aimp = null;
					PlayerModel am = p.getAimTarget();
					if (am != null) {
						zo = getZoomOut(am, dt,c.eye,c.to,c);
					}
				}
			}

			// 降下して滑らか化
			spd = 4*dt;
			k = 7*dt;
			if(zoomout != zo){
				float elen = Math.abs(zoomout-zo);
				float espd = spd + k * elen;
				if(espd < elen && elen != 0) {
					zoomout = zoomout > zo ? zoomout - espd: zoomout + espd;
				}else{
					zoomout = zo;
				}
			}
			setZoomOut(zoomout,c.eye,c.to,c);
			c.set(c.eye.add(offsetTmp), c.to.add(offsetTmp));
		}

		/**
		 * Same as Battle's handler but zooms harder: 20% per hit with a floor of 0.7, so 1 → 0.8 →
		 * 0.7.
		 */
		public void processAmpedEvent(AmpedEvent e){
			if (!dynamiccamera) {
				return;
			}

			try {
				switch (e.id) {
					case 42:
					case 166:
						PlayerAttackedEvent pae = (PlayerAttackedEvent)e;
						if (	targetp != null && (pae.srcid == targetp.getID() || pae.attacker == targetp.getID()) &&
								pae.srcid != pae.attacker && pae.hitscp >= 0) {
							int aid = (pae.srcid == targetp.getID() ? pae.attacker:pae.srcid);
							zoomfactor = Math.max(zoomfactor * 0.8f, 0.7f);

							zoomtime = 0.8f;

							if (stage.getModel(aid) instanceof PlayerModel) {
								aimp = (PlayerModel)stage.getModel(aid);
							}
						}
					break;

					case 76:
						PlayerRingoutEvent pre = (PlayerRingoutEvent)e;
						if (aimp != null && aimp.getID() == pre.srcid) {
							// ring out した人は未選択化
							aimp = null;
						}
					break;
				}
			}catch(Exception ex){}
		}
	}

	/**
	 * Fixed-angle room camera. A preset matrix, chosen by the stage "camera" parameter, turns a
	 * dead-zoned pan around the player into world space.
	 */
	public static class Room extends Camerawork{
		final int[] head=new int[8];
		final int[] pitch =new int[8];
		final float[] zoom =new float[8];
		final float[] y =new float[8];

		{
			// Presets: 1 turns the heading 45°; 2 pitches down 10°, zooms by 1.1 and lifts by 0.5.
			head[1]=45;
			pitch[2]=-10;
			zoom[0]=1.0f;
			zoom[1]=1.0f;
			zoom[2]=1.1f;
			y[2]=0.5f;
		}

		StageClient stage;
		PlayerModel p;
		Matrix cmat=new Matrix();

		/**
		 * Builds cmat from the preset's heading and pitch in degrees, its zoom, the optional
		 * "zoom" parameter and its lift. A bad number or an index outside 0–7 is printed and the
		 * build stops.
		 */
		public void setStage(StageClient sc){
			stage=sc;
			AmpedStageData d=sc.getStageData();
			String camera =(String)d.scm.params.get("camera");
			String z =(String)d.scm.params.get("zoom");

			if(camera!=null){
				try{
					int i=Integer.parseInt(camera);
					cmat.init().rotate(Quaternion.getHPBQuaternionD(head[i],pitch[i],0,new Quaternion()));
					cmat.scale(zoom[i]);
					if(z!=null){
						cmat.scale(Float.parseFloat(z));
					}
					cmat.translate(0,y[i],0);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		public void setTarget(Object o){
			p=(PlayerModel)o;
		}

		final Vector3D toTmp=new Vector3D();
		final Vector3D eyeTmp=new Vector3D();
		final Vector3D axisTmp=new Vector3D();
		final Rect3D bounds=new Rect3D();
		/**
		 * カメラ位置計算<br>
		 *
		 */
		public void start(Camera c){
			// Projects the player onto the matrix's x and z axes. Within about ±1.47 in x and
			// ±1.05 in z there is no pan; beyond that the pan is 0.42 and 0.52 of the excess.
			if(p==null){
				return;
			}
			float x=0,z=0;

			Vector3D v=axisTmp.set(1,0,0).transform(cmat);
			x=v.dot(p.pos);
			z=v.set(0,0,1).transform(cmat).dot(p.pos);

			v.set(0,0,0);
			float zoom = 0.95f;
			float xtr = 1.4f;
			float ztr = 1.0f;

			if(x < -xtr/zoom){
				v.x = (x+xtr/zoom) * 0.42f;
			} else if(x > xtr/zoom){
				// Example: x 3 gives (3 - 1.4737) * 0.42 ≈ 0.641.
				v.x = (x-xtr/zoom) * 0.42f;
			}

			if(z < -ztr/zoom){
				v.z = (z+ztr/zoom) * 0.52f;
			} else if(z > ztr/zoom){
				v.z = (z-ztr/zoom) * 0.52f;
			}

			v.add(0, 1.2f, 0);

			Vector3D to = toTmp.set(v).add(0,-0.2f,-1).transform(cmat);
			// The base eye (0, 3, -10.4) * 0.92 = (0, 2.76, -9.568) plus the pan is scaled by
			// 0.95; the target is not scaled.
			Vector3D eye = eyeTmp.set(0,3,-10.4f).scale(0.92f).add(v).scale(zoom).transform(cmat);
			c.set(eye,to);
		}

		/**
		 * Recomputes the whole view every frame with no smoothing.
		 */
		public void update(float dt,Camera c){
			start(c);
		}

		/**
		 * Takes the layer from the stage data at the player's position, not from the stage's
		 * current index.
		 */
		public int getCurrentLayer(){
			if(p==null){ return 0; }
			AmpedStageData d=stage.getStageData();
			return d.getLayerIndexAt(p.pos);
		}

		public void getFocusPosition(Vector3D out) {
			if (p != null) { out.set(p.pos); }
			else { out.set(0,0,0); }
		}

	}

	/**
	 * Lobby camera: the offset and angle pair are chosen by the "camera" parameter. The focus
	 * trails the player on a 1.2-unit leash, and the view widens while the player moves.
	 */
	public static class Lobby extends Camerawork{

		static Vector3D[] offs={	new Vector3D(0,0,-0.6f),	new Vector3D(0,0.4f,0),	new Vector3D(0,0.2f,-0.3f) };
		static Vector3D[] angle={	new Vector3D(0,3.6f,-6.4f),new Vector3D(0,2.0f,-7.4f),	new Vector3D(0,3.0f,-6.8f).scale(1.05f) };

		StageClient stage;
		PlayerModel p;

		int angleid=0;

		/**
		 * A non-numeric "camera" value keeps preset 0; an index of 3 or more throws later in
		 * start.
		 */
		public void setStage(StageClient sc){
			stage=sc;
			AmpedStageData d=sc.getStageData();
			String camera =(String)d.scm.params.get("camera");

			if(camera!=null){
				try{
					angleid=Integer.parseInt(camera);
				}catch(Exception e){
				}
			}
		}

		public void setTarget(Object o){
			p=(PlayerModel)o;
		}

		final Vector3D toTmp=new Vector3D();
		final Vector3D eyeTmp=new Vector3D();
		final Vector3D focusTmp=new Vector3D();
		final Rect3D bounds=new Rect3D();

		/**
		 * カメラ位置計算<br>
		 */
		public void start(Camera c){
			if(p==null){
				return;
			}
			//アングルに応じた注視点
			Vector3D f=focusTmp.set(p.pos).add(offs[angleid]);

			// Leash: when the player's focus is more than 1.2 from the current look point, the new
			// focus is the point 1.2 units from the player toward that look point. Otherwise the
			// previous focus is kept and the camera holds still.
			float len=Vector3D.hypot(f,c.to);
			if(len>1.2f){
				f.sub(c.to).scale(-1.2f/len).add(p.pos).add(offs[angleid]);
			}else{
				f.set(prevf);
			}
			prevf.set(f);

			int lyr=getCurrentLayer();
			Rect3D r=stage.getCameraBoundsAt(lyr, p.pos,bounds);
			// Shrinks the shared bounds by a visible half-width of 12.6*tan*aspect, minus 1. Depth
			// is cut by 4 with a minimum of 1.
			r.r-=12.599999f*c.tan*c.aspect-1;
			r.t=Math.max(1,r.t-4);

			f.x=KMath.clamp(f.x,r.x-r.r,r.x+r.r);
			f.z=KMath.clamp(f.z,r.z-r.t,r.z+r.t);

			// Example: movingzoom -2 gives 0.4, which is clamped to 1; movingzoom 1 gives 1.3.
			// manualZoom acts as a lower bound.
			float z2=KMath.clamp(1+movingzoom*0.3f,1,1.8f);
			z2=Math.max(z2,manualZoom);

			// z2 1.3 gives m2 2.028 for height and sideways, and m3 1.7472 for depth, so depth
			// grows more slowly.
			float m2 = 1.56f * z2;
			float m3 = 1.56f * (z2 * 0.4f + 0.6f);

			Vector3D to=toTmp.set(0,0,0).add(f);
			Vector3D eye=eyeTmp.set(angle[angleid]).mult(m2,m2,m3).add(f);
			c.set(eye,to);
		}

		Vector3D prevf=new Vector3D();
		float movingzoom=-2;
		float manualZoom=1;
		float manualZoomTo=1;
		boolean prevstate;
		float mstime;
		/**
		 * start runs first, so this frame's view uses last frame's zoom values.
		 */
		public void update(float dt,Camera c){
			start(c);

			//カメラ補正
			if(manualZoom > manualZoomTo) {
				manualZoom = Math.max(manualZoomTo, manualZoom - 2 * dt);
			}else if (manualZoom < manualZoomTo) {
				manualZoom = Math.min(manualZoomTo, manualZoom + 2 * dt);
			}

			if(p==null)return;

			boolean ps=p.v.length()<0.01f;
			// After a switch between moving and standing, the new state must last 0.5 s before
			// movingzoom reacts, because mstime is reset to 0.5 on every processed frame.
			if(prevstate!=ps&&(mstime-=dt)>0) return;
			if(ps){
				float tozoom=-2f;
				// Standing still drifts toward -2 at 1% per frame; moving blends toward
				// dt*speed*17 at 4%.
				movingzoom=movingzoom*0.99f+tozoom*0.01f;
			}else{
				float tozoom=dt*p.v.length()*17;
				movingzoom=movingzoom*0.98f+tozoom*0.04f;
			}
			prevstate=ps;
			mstime=0.5f;
		}

		public int getCurrentLayer(){
			if(p==null){ return 0; }
			AmpedStageData d=stage.getStageData();
			return d.getLayerIndexAt(p.pos);
		}

		public void manualZoom(float zoomTo) {
			manualZoomTo = zoomTo;
		}
		public void stopManualZoom() {
			manualZoomTo = manualZoom;
		}

		public void getFocusPosition(Vector3D out) {
			if (p != null) { out.set(p.pos); }
			else { out.set(0,0,0); }
		}
	}

	/**
	 * Scripted event camera. set snaps, move, lookat and moveTo blend linearly over stage
	 * milliseconds, and moveSet steps with acceleration and braking. The result is kept unshaken,
	 * and shake is added only when it is written to the Camera.
	 */
	public static class Event extends Camerawork{
		StageClient stage;
		PlayerViewModel p;

		Vector3D fromeye=new Vector3D(),fromto=new Vector3D();//移動前
		Vector3D toeye=new Vector3D(),toto=new Vector3D();//移動後（結果）
		/**
		 * mvtime 0 means no move is active.
		 */
		int mvstart,mvtime;

		Vector3D eye=new Vector3D(),to=new Vector3D();//補間後
		/**
		 * A value of 1 selects linear blending. moveSet stores its acceleration coefficient here,
		 * so passing 1 there also gives linear blending.
		 */
		float ratio;
		int checktime;	//セットした時刻

		//イージング用
		Vector3D toAvg = new Vector3D(), eyeAvg = new Vector3D();
		Vector3D toSp =new Vector3D(), Sp=new Vector3D(), eyeSp=new Vector3D(), eSp=new Vector3D();
		boolean toStop,eyeStop;//設定した値に達して動きをとめるかどうか
		Vector3D toMaxsp=new Vector3D() , eyeMaxsp=new Vector3D(); //最終的な最高の速さ
		int tempTime;
		float accelCoe = 0.02f;
		float breakCoe = 0.2f;

		public void setStage(StageClient sc){
			stage=sc;
		}
		public void setTarget(Object o){
			this.p=(PlayerViewModel)o;
		}

		final Vector3D eyeTmp=new Vector3D();
		final Vector3D toTmp=new Vector3D();
		final Vector3D offsetTmp=new Vector3D();
		final Rect3D bounds=new Rect3D();

		/**
		 * 現在のカメラ位置で初期化<br>
		 */
		public void start(Camera c){
			set(c.eye,c.to);
		}

		public void update(float dt,Camera c){
			if(mvtime>0){
				// Example: mvtime 1000 and 250 ms elapsed give w 0.25. w stops at 1, which also
				// ends the move.
				float w=Math.min(1,(stage.getTime() - mvstart)/(float)mvtime);	//ここで割合（達するまでの距離を1とする比率）を出している
				if(ratio==1){
					Vector3D.interpolate(fromeye, toeye, w, eye);
					Vector3D.interpolate(fromto, toto, w, to);
				}else{
					moveAccelAndBreak(w);
				}
				if(w>=1){
					mvtime=0;
				}
			}

			// Shake goes only into the values written to the Camera, so eye and to stay unshaken.
			stage.scene.applyQuake((int)(dt * 1000), eye, offsetTmp.set(0,0,0));
			c.set(eyeTmp.set(eye).add(offsetTmp), toTmp.set(to).add(offsetTmp));
		}

		/**
		 * Each axis's speed cap is the average velocity per millisecond times the milliseconds
		 * since the last step.
		 */
		private void moveAccelAndBreak(float progressTime){
			int time = stage.getTime() - tempTime;
			toMaxsp.set( toAvg.x *time, toAvg.y*time, toAvg.z*time);
			eyeMaxsp.set( eyeAvg.x*time, eyeAvg.y*time, eyeAvg.z*time);
			tempTime = stage.getTime();

			//注視点
			moving(toto, to, toSp, Sp, toMaxsp, toStop);
			//カメラ位置
			moving(toeye, eye, eyeSp, eSp, eyeMaxsp, eyeStop);
		}

		private void moving(Vector3D end, Vector3D now, Vector3D spBreak, Vector3D spFinal, Vector3D spMax, boolean stop){
			// Braking speed is breakCoe of the remaining distance. With 10 left and 0.2 that is 2.
			spBreak.set((end.x - now.x)* breakCoe, (end.y - now.y)* breakCoe, (end.z - now.z)* breakCoe);
			// Speed before this step, used below to detect that the speed has stopped growing.
			Vector3D tsp = new Vector3D();
			tsp.set(spFinal);
			if(!stop)
				spFinal.add((spBreak.x -spFinal.x)* accelCoe, (spBreak.y -spFinal.y)* accelCoe, (spBreak.z -spFinal.z)* accelCoe);
			else
				spFinal.set(spBreak);

			// Each axis is capped in size by the cap's component, and takes that component's sign.
			if(Math.abs(spFinal.x) > Math.abs(spMax.x)){
				spFinal.x = spMax.x;
			}
			if(Math.abs(spFinal.y) > Math.abs(spMax.y)){
				spFinal.y = spMax.y;
			}
			if(Math.abs(spFinal.z) > Math.abs(spMax.z)){
				spFinal.z = spMax.z;
			}
			// When any axis no longer speeds up, the matching flag switches that point to pure
			// braking. The identity check against Sp tells the look-point call apart from the eye
			// call.
			if(Math.abs(spFinal.x)<=Math.abs(tsp.x)|| Math.abs(spFinal.y)<=Math.abs(tsp.y)||Math.abs(spFinal.z)<=Math.abs(tsp.z)){
				if(spFinal == Sp) toStop = true;
				else eyeStop = true;
			}

			now.add(spFinal);
		}

		/**
		 * The layer is 0 until a target is set.
		 */
		public int getCurrentLayer(){
			if(p==null){ return 0; }
			return stage.getLayerIndexAt();
		}

		/**
		 * カメラをセットする
		 * @param e
		 * @param t
		 */
		public void set(Vector3D e,Vector3D t){
			// Snaps both points and cancels any running move.
			eye.set(e);
			to.set(t);
			mvtime=0;
			checktime=stage.getTime();
		}


		/**
		 * Shifts eye and look point together by t.
		 */
		public void move(Vector3D t,int ms){
			fromeye.set(eye);
			toeye.set(eye).add(t);
			fromto.set(to);
			toto.set(to).add(t);
			mvstart=stage.getTime();
			mvtime=ms;
			ratio=1;
		}

		/**
		 * Keeps the eye fixed and turns toward t.
		 */
		public void lookat(Vector3D t,int ms){
			fromeye.set(eye);
			toeye.set(eye);
			fromto.set(to);
			toto.set(t);
			mvstart=stage.getTime();
			mvtime=ms;
			ratio=1;
		}

		public void moveTo(Vector3D e,Vector3D t,int ms){
			fromeye.set(eye);
			toeye.set(e);
			fromto.set(to);
			toto.set(t);
			mvstart=stage.getTime();
			mvtime=ms;
			ratio=1;
		}

		/**
		 * Average velocities are per millisecond. With ms 0 they are not finite, but update never
		 * steps because mvtime is not positive.
		 */
		public void moveSet(Vector3D e,Vector3D t, int ms, float accelCoefficient,float breakCoefficient){
			fromeye.set(eye);
			toeye.set(e);
			fromto.set(to);
			toto.set(t);
			mvstart=stage.getTime();
			mvtime=ms;
			accelCoe=accelCoefficient;
			breakCoe=breakCoefficient;

			ratio = accelCoefficient;

			Sp.clear();
			eSp.clear();
			toStop = false;
			eyeStop = false;

			tempTime=stage.getTime();
			toAvg.set((toto.x - fromto.x)/mvtime , (toto.y-fromto.y)/mvtime , (toto.z-fromto.z)/mvtime);
			eyeAvg.set((toeye.x - fromeye.x)/mvtime, (toeye.y - fromeye.y)/mvtime, (toeye.z - fromeye.z)/mvtime);
		}


		Vector3D lastfocus=new Vector3D();
		Matrix pickMat = new Matrix();
		static final KGLScriptModel[] pickbuf = new KGLScriptModel[30];
		/**
		 * Uses the first picked model's origin when it is a PlayerView. Otherwise it casts a
		 * 30-unit ray along the view direction; a negative result returns the last focus, and any
		 * hit stores and returns the 30-unit end point.
		 */
		public void getFocusPosition(Vector3D out) {
			eyeTmp.set(eye);
			toTmp.set(to).sub(eye);
			// Scales the view direction to a length of 30.
			toTmp.scale(1/toTmp.length()*30);

			int num = stage.scene.picking(0,0,3,pickbuf);
			if(num>0 && pickbuf[0]!=null && pickbuf[0].getModel() instanceof PlayerView){
				//ヒット！そのまま使う
				out.set(0,0,0).transform(pickbuf[0].getGlobalMatrix(pickMat));
			}else{
				//外した場合
				float t = stage.scene.collisionCheck(eyeTmp, toTmp);
				if(t<0){
					out.set(lastfocus);
				}else{
					lastfocus.set(out.set(toTmp).add(eye));
				}
			}
		}
	}

}
