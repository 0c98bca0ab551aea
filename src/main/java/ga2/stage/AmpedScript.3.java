package ga2.stage;
import ga2.data.StyleData;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemScriptEvent;
import ga2.stage.event.PlayerActionEvent;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Position;
import raldelin.geom.Vector3D;
import raldelin.scp.KGLScript;
import raldelin.util.RaldelinUtil;

/**
 * Script-side bridge that reads and drives the bound models; most methods are no-ops or return a
 * fallback value when the needed model is null.
 */
public class AmpedScript extends KGLScript {

	/*** TARGET MODEL ***/
	AmpedModel am;
	PlayerModel pm;
	Attack atk;
	public float vx;
	public float vz;
	private final Position lpos = new Position();

	public Position getAtkHitPlayerPos(){
		// Returns null outside the server.
		if(!isServer())return null;
		if(pm != null && pm.getStage() != null){
			AmpedModel[] models = pm.getStage().getPlayers();
			for(int i=0;i<models.length && models[i] != null;++i){
				if(((PlayerModel)models[i]).recentAttacker instanceof PlayerModel){
					PlayerModel attacker = (PlayerModel)((PlayerModel)models[i]).recentAttacker;
					// Matches a player whose recent attacker is this player using equal tech data,
					// and returns that player's position.
					if(pm.getID() == attacker.getID() && pm.currenttech != null && attacker.currenttech != null &&
							pm.currenttech.data != null && attacker.currenttech.data != null && pm.currenttech.data.equals(attacker.currenttech.data)){
						return ((PlayerModel)models[i]).getPosition(new Position());
					}
				}
			}
		}
		return null;
	}
	public void startAllItemScript(String m){
		startAllItemScript(m,0,null);
	}
	public void startAllItemScript(String m, int argc, Object argv){
		if(pm == null || pm.stage == null || !pm.stage.isServer())return;
		AmpedModel[] am = pm.stage.getItemModels();
		int len = getModelLength(am);
		int cnt = 0;
		// Row 0 holds item IDs and row 1 the matching method index, paired by column. The rows are
		// sized for the worst case and trimmed to cnt before sending.
		int[][] items = new int[2][len];
		for(int i=0;i<len;++i){
			ItemModel item = (ItemModel)am[i];
			if(item.parentid == pm.getID() && item.getKMethod(m) != null && !item.lockscript){
				items[0][cnt] = item.getID();
				items[1][cnt] = item.getKMethod(m).idx;
				++cnt;
			}
		}
		// No event is sent when no unlocked item owned by this player has the method.
		if(cnt == 0)return;
		int[][] result = new int[2][cnt];
		System.arraycopy(items[0], 0, result[0], 0, cnt);
		System.arraycopy(items[1], 0, result[1], 0, cnt);

		ItemScriptEvent e = ItemScriptEvent.create(result, 0, argc, argv);
		pm.stage.sendEvent( e);
	}
	public void startItemScript(ItemModel im, String m){
		startItemScript(im,m,0,null);
	}
	public void startItemScript(ItemModel im, String m, int argc, Object argv){
		if(im == null || im.stage == null || !im.stage.isServer())return;
		if(im.getKMethod(m) == null || im.lockscript)return;
		int method = im.getKMethod(m).idx;

		ItemScriptEvent e = ItemScriptEvent.create(im, method, argc, argv);
		im.stage.sendEvent( e);
	}
	public Position getItemPosition(String key){
		if(!RaldelinUtil.isNotEmpty(key) || pm == null || pm.stage == null)return null;
		AmpedModel[] am = pm.stage.getItemModels();
		int len = getModelLength(am);
		for(int i=0;i<len;++i){
			ItemModel item = (ItemModel)am[i];
			if(item.parentid == pm.getID() && key.equals(item.limitkey) && !item.lockscript){
				// Under DungeonRule or CoreRule, an item on a different layer from the player gets
				// event 66 and is reported as absent.
				if((pm.getStage().rule instanceof DungeonRule || pm.getStage().rule instanceof CoreRule) &&
						(pm.getStage().getLayerIndexAt(pm.pos) != pm.getStage().getLayerIndexAt(item.pos))){
					item.getStage().sendEvent( BasicAmpedEvent.create(item.getID(),66));
					return null;
				}
				return new Position(item.pos, item.dir);
			}
		}
		return null;
	}
	/**
	 * Counts the leading non-null entries, since model arrays are packed from index 0 and end at
	 * the first null; a null array gives 0. Example: [a, b, null, c] gives 2, so c is never
	 * visited.
	 */
	private int getModelLength(AmpedModel[] m){
		if(m != null){
			int i=0;
			for(;i<m.length && m[i]!=null;++i);
			return i;
		}else
			return 0;
	}
	public void lockItemScript( boolean b){
		if(am instanceof ItemModel){
			((ItemModel)am).lockscript = b;
		}
	}
	public void lockItemScript( boolean b, boolean i){
		if(am instanceof ItemModel){
			((ItemModel)am).lockscript = b;
			((ItemModel)am).ignorelock = i;
		}
	}
	public void lockTimeCount(boolean b){
		if(am instanceof ItemModel){
			((ItemModel)am).lockTimeCount(b);
		}
	}
	public boolean existItemModel(String key){
		if(pm == null || pm.stage == null)return false;

		if(RaldelinUtil.isEmpty(key))return false;

		AmpedModel[] am = pm.stage.getItemModels();
		int len = getModelLength(am);
		// Scans from the end and returns on the first match; the order does not change the result.
		for(int i=len-1;i>=0;--i){
			ItemModel item = (ItemModel)am[i];
			if(!item.lockscript && item.getParentID() == pm.getID() && key.equals(item.limitkey)){
				return true;
			}
		}
		return false;
	}
	public int getItemModelNum(String m){
		int cnt = 0;
		if(pm == null || pm.stage == null || !pm.stage.isServer()){
			return cnt;
		}
		AmpedModel[] am = pm.stage.getItemModels();
		int len = getModelLength(am);
		for(int i=0;i<len;++i){
			ItemModel item = (ItemModel)am[i];
			if(item.parentid == pm.getID() && item.limitkey.equals(m) && !item.lockscript)
				++cnt;
		}
		return cnt;
	}
	public PlayerModel getParentPlayerModel(){
		if(am instanceof ItemModel){
			int parentid = ((ItemModel)am).parentid;
			return am.stage.getPlayerForModelID(parentid);
		}else if(atk != null){
			if(atk.parent instanceof PlayerModel){
				return (PlayerModel)atk.parent;
			}else if(atk.parent instanceof ItemModel &&
					((ItemModel)atk.parent).parent instanceof PlayerModel){
				return ((ItemModel)atk.parent).parent;
			}
		}
		return null;
	}
	public Vector3D getPosi(int id,Vector3D pos){
		// pos is left unchanged when the model is absent, and the same instance is returned.
		if(am != null && am.stage != null){
			AmpedModel m = am.stage.getModel(id);
			if(m != null)
				pos.set(m.pos);
		}
		return pos;
	}
	public Vector3D getPosi(int id){
		return getPosi(id,new Vector3D());
	}
	public float getDiri(int id){
		PlayerModel m = getPlayerModel(id);
		if(m != null)
			return m.dir;
		return 0.0f;
	}
	public Vector3D getVectori(int id){
		PlayerModel m = getPlayerModel(id);
		// Returns the player's own vector, so changes to it move the player; the fallback is a new
		// zero vector.
		if(m != null)
			return m.v;
		return new Vector3D(0,0,0);
	}
	public Vector3D getPos(){
		// The model's own position object is returned, not a copy.
		if(am != null)
			return am.pos;
		return null;
	}
	public int getState(int playerModelID){
		int state = 0;
		PlayerModel m = getPlayerModel(playerModelID);
		if(m != null){
			state = m.state;
		}
		return state;
	}
	public int getActionID(int playerModelID){
		int id = 0;
		PlayerModel m = getPlayerModel(playerModelID);
		if(m != null){
			id = m.getPlayerActionID();
		}
		return id;
	}
	public float getPlayerScale(){
		if(pm != null && pm.psd != null)
			return pm.psd.scale;
		// Returns 0 when no scale data is available.
		return 0.0f;
	}
	public float getSize(){
		if(am != null && am.scale != null)
			return am.scale.x;
		return 0.0f;
	}
	public float getPartsLength(String pname){
		if(am == null)return -1.0f;

		StagePartsModel p = am.getStage().getStageParts(pname);
		if(p == null)return -1.0f;

		Vector3D playerpos = am.pos;
		if(playerpos == null)return -1.0f;

		// Elements 12 to 14 of the parts matrix are used as its position. The method returns -1
		// when any input is missing.
		Vector3D partspos = new Vector3D(p.mat.e[12],p.mat.e[13],p.mat.e[14]);
		return playerpos.length(partspos);
	}
	public Vector3D getPartsPosition(String pname){
		if(am == null)return null;

		StagePartsModel p = am.getStage().getStageParts(pname);
		if(p == null)return null;

		Vector3D partspos = new Vector3D(p.mat.e[12],p.mat.e[13],p.mat.e[14]);
		return partspos;
	}
	public int getNPCID(){
		// -1 means no player is bound.
		if(pm != null)
			return pm.npcid;
		else
			return -1;
	}
	public void setPartsTargetModelID(int targetModelID){
		if(am != null)
			am.setTargetModelID(targetModelID);
	}
	public void setPartsTargetModelID(){
		// The target ID comes from the script argument, truncated to int.
		if(am != null)
			am.setTargetModelID((int)getArgi());
	}
	public String partsName(){
		if(am instanceof StagePartsModel && am.stage != null){
			return am.stage.getStagePartsName((StagePartsModel)am);
		}
		// An empty string means the bound model is not a stage part.
		return "";
	}
	public void layerCollision(boolean b){
	}
	public void setLayerCol(boolean b){
		if(pm != null){
			pm.sendLayerCol(b);
		}
	}
	public void recover(){
		if(pm != null)
			pm.recoverPlayer();
	}
	public Position getPosition(){
		return getPosition(new Position());
	}
	public Position getPosition(Position p){
		return getPosition(p,null);
	}
	/**
	 * Fallback order: the player, then an item, then stage parts, then the PartsView argument,
	 * then the script's own PartsView, then the attack context, then pos(). The first two branches
	 * always return.
	 */
	public Position getPosition(Position p,Object o){
		if(pm != null){
			return pm.getPosition(p);
		}else if(am instanceof ItemModel){
			return p.set(am.pos,((ItemModel)am).dir);
		}else if(am instanceof StagePartsModel){
			return p.set(am.mat.e[12],am.mat.e[13],am.mat.e[14],0);
		}else if(o instanceof PlayerAvatorView.PartsView){
			PlayerAvatorView pav = ((PlayerAvatorView.PartsView)o).getPlayerAvatorView();
			if(pav != null && pav.getPlayerModel() != null){
				return pav.getPlayerModel().getPosition(p);
			}
		}else if(kgl instanceof PlayerAvatorView.PartsView){
			PlayerAvatorView pav = ((PlayerAvatorView.PartsView)kgl).getPlayerAvatorView();
			if(pav != null && pav.getPlayerModel() != null){
				return pav.getPlayerModel().getPosition(p);
			}
		}
		if(atk != null)
			return p.set(atk.ctx.getPos(),0);
		return p.set(pos(), 0);
	}
	public float getDir(){
		if(pm != null){
			return pm.dir;
		}else if(am instanceof ItemModel){
			return ((ItemModel)am).dir;
		}else
			return 0;
	}
	public float getToDir(){
		if(pm != null){
			return pm.todir;
		}
		return 0;
	}
	public void setPosition(Position pos){
		if(pm != null){
			pm.setPosition(pos);
		}else if(am != null){
			am.pos.set(pos);
		}
	}
	public void addPosition(Vector3D add){
		if(pm != null){
			// lpos is a shared buffer that the next call overwrites.
			lpos.set(pm.pos, pm.dir).add(add);
			pm.setPosition(lpos);
		}else if(am != null){
			am.pos.add(add);
		}
	}
	public Vector3D getToPos(){
		if(pm != null){
			return pm.toPos;
		}
		return null;
	}
	public void movePosition(Vector3D mov){
		if(pm != null){
			// Moves mov.z along the facing taken from todir and mov.y vertically, and mov.x is
			// ignored. Example: mov = (5, 1, 2) moves 2 forward and 1 up, then adopts todir as
			// dir.
			lpos.getVec(0.0f, KMath.R2D(pm.todir));
			lpos.scale(mov.z).add(pm.pos).y+=mov.y;
			lpos.dir = pm.todir;
			pm.setPosition(lpos);
		}
	}
	public Matrix getPlayerMatrix(){
		if(pm != null){
			return pm.mat;
		}
		return null;
	}
	public Vector3D getAimTargetPos(){
		if(pm != null){
			PlayerModel target = pm.getAimTarget();
			if(target != null)
				return target.pos;
		}
		return null;
	}
	public int getAimTargetID(){
		if(pm != null){
			PlayerModel target = pm.getAimTarget();
			if(target != null)
				return target.getID();
		}
		return -1;
	}
	@Override
	public boolean groundCheck(Vector3D w) {
		if(pm != null){
			Polygon p[] = pm.getStage().getStagePolygons(pm.envbox,w,1.0f,pm.getID());
			float r, t = 1.0f;
			// The polygon array must contain a null terminator. Each hit at fraction r shortens w,
			// so t is the product of all hits. Example: hits at 0.5 and 0.4 leave w at 0.2 of its
			// length and t = 0.2; a hit at exactly 1.0 does not count.
			for(int l=0;p[l] != null;++l){
				if((r = p[l].check(pm.pos, w,pm.v3_1)) >= 0.0f){
					w.scale(r); t *= r;
				}
			}
			if(t != 1.0f)
				return true;
			return false;
		}else if(am instanceof ItemModel){
			return ((ItemModel)am).groundCheck(w);
		}
		return false;
	}
	public boolean stageCollisionCheck(Vector3D pos,Vector3D w){
		if(pm != null){
			Polygon p[] = pm.getStage().getStagePolygons(pm.envbox,w,1.0f,pm.getID());
			float r, t = 1.0f;
			for(int l=0;p[l] != null;++l){
				if((r = p[l].check(pos, w,pm.v3_1)) >= 0.0f){
					w.scale(r); t *= r;
				}
			}
			if(t != 1.0f)
				return true;
			return false;
		}else{
			return false;
		}
	}
	public Vector3D getStageCollisionNormal(Vector3D w){
		if(am instanceof ItemModel){
			ItemModel m = (ItemModel)am;
			Polygon p[] = m.getStage().getStagePolygons(m.envbox,w,1.0f,m.getParentID());
			float r, t = 1.0f;
			for(int l=0;p[l] != null;++l){
				// The probe starts a tenth of w behind the item position, not at the position
				// itself.
				if((r = p[l].check(new Vector3D(w).scale(-0.1f).add(m.pos), w,m.v3_1)) >= 0.0f){
					w.scale(r); t *= r;
				}
			}
			// Returns the normalized v3_1 left by the polygon checks when anything was hit;
			// otherwise returns a fresh zero vector.
			return (t != 1.0f)? new Vector3D(m.v3_1).normalize(): new Vector3D(0,0,0);
		}else
			return new Vector3D(0,0,0);
	}
	public float getAimPitch(){
		if(pm != null && pm.getPlayerAction() instanceof PlayerActionAngleSnipe){
			return ((PlayerActionAngleSnipe)pm.getPlayerAction()).pitch;
		}
		return 0.0f;
	}
	public float getSpeed(){
		// Horizontal speed only, so y is ignored. Example: v = (3, 9, 4) gives 5.
		return (pm != null)? (float)Math.sqrt(pm.v.x*pm.v.x+pm.v.z*pm.v.z) : 0.0f;
	}
	public Vector3D getVector(){
		return (pm != null)? new Vector3D(pm.v) : new Vector3D();
	}
	public Vector3D getItemVector(){
		if(am instanceof ItemModel){
			ItemModel m = (ItemModel)am;
			return new Vector3D(m.oldv);
		}
		return new Vector3D();
	}
	public float getWalkSpeed(){
		if(pm != null)
			return pm.wspd;
		return 0.0f;
	}
	public float getDashSpeed(){
		if(pm != null)
			return pm.dspd;
		return 0.0f;
	}
	public String getBodyBuildType(){
		if(pm != null && pm.getPlayerViewData() != null){
			StyleData.Body body = GameSetting.getSetting().getBody(pm.getPlayerViewData().body);
			if(body != null){
				return body.build;
			}
		}
		return null;
	}
	public String getParentBodyBuildType(){
		PlayerModel parent = null;
		if(am != null && am instanceof ItemModel){
			parent = ((ItemModel)am).getParent();
		}
		if(parent != null && parent.getPlayerViewData() != null){
			StyleData.Body body = GameSetting.getSetting().getBody(parent.getPlayerViewData().body);
			if(body != null){
				return body.build;
			}
		}
		return null;
	}

	//////////////////////
	// AmpedEvent Send  //
	//////////////////////
	public void move(float x,float z){
		if(pm != null){
			PlayerActionEvent e = PlayerActionEvent.create3(pm,33,34,x,0,z);
			pm.processPlayerActionEvent(e);
		}
	}
	public void gmove(float x,float z){
		if(pm != null){
			PlayerActionEvent e = PlayerActionEvent.create3(pm,33,35,x,0,z);
			pm.processPlayerActionEvent(e);
		}
	}
	public void vgmove(float spd){
		if(pm != null){
			// Uses the vx and vz fields scaled by spd. Example: vx = 0.5, vz = 0, spd = 4 sends x
			// = 2.
			PlayerActionEvent e = PlayerActionEvent.create3(pm,33,35,vx*spd,0,vz*spd);
			pm.processPlayerActionEvent(e);
		}
	}
	public void smove(float x,float y,float z){
		if(pm != null){
			PlayerActionEvent e = PlayerActionEvent.create3(pm,33,37,x,y,z);
			pm.processPlayerActionEvent(e);
		}
	}
	public void gsmove(float x,float y,float z){
		if(pm != null){
			PlayerActionEvent e = PlayerActionEvent.create3(pm,33,38,x,y,z);
			pm.processPlayerActionEvent(e);
		}
	}
	public void jump(float y){
		if(pm != null){
			PlayerActionEvent e = PlayerActionEvent.create2(pm,33,36,y);
			pm.processPlayerActionEvent(e);
		}
	}
	public void hold(){
		if(pm != null){
			PlayerActionEvent e = PlayerActionEvent.create1(pm,33,39);
			pm.processPlayerActionEvent(e);
		}
	}
	public void lookTo(float vx,float vz){
		if(pm != null)
			pm.lookTo(vx, vz, false);
	}
	public void gturn(float vx,float vz){
		if(pm != null)
			pm.turnTo(vx, vz, true);
	}
	public void gturnTo(float vx,float vz){
		if(pm != null)
			pm.turnTo(vx, vz, false);
	}
	/**
	 * Relative turn. It is applied to both the player and an item when both are bound.
	 */
	public void turnTo(float d){
		if(pm != null){
			pm.setToDir(pm.todir + d);
		}
		if(am != null && am instanceof ItemModel){
			((ItemModel)am).dir += d;
		}
	}
	public void turnTo(float d,boolean b){
		if(pm != null){
			pm.setToDir(pm.todir + d);
			// Snaps the current direction to the new target at once instead of leaving the turn to
			// the player.
			if(b)
				pm.dir = pm.todir;
		}
		if(am != null && am instanceof ItemModel){
			((ItemModel)am).dir += d;
		}
	}
	/**
	 * Absolute turn to d, unlike turnTo, which adds d.
	 */
	public void gturnTo(float d,boolean b){
		if(pm != null){
			pm.setToDir(d);
			if(b)
				pm.dir = pm.todir;
		}
		if(am != null && am instanceof ItemModel){
			((ItemModel)am).dir = d;
		}
	}
	public void turnToAttack(){
		if(pm != null)
			pm.turnToAttack();
	}

	public void turnToTalk(){
	}
	public void setG(float g){
		setG(g,false);
	}
	public void setG(float g,boolean disableactG){
		if(pm != null)
			pm.setG(g,disableactG);
		else if(am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			// Multiplies rather than sets, so repeated calls compound: G = 10 with setG(0.5) twice
			// gives 2.5. disableactG is ignored for items.
			im.G *= g;
		}
	}
	public int checkActG(){
		if(pm == null)return -2;

		if(pm.action instanceof PlayerActionBattle){
			// The sign of the comparison of the battle action's G with -40; -2 means there is no
			// player or the action is not a battle action.
			return Float.compare(((PlayerActionBattle)pm.action).G,-40.0f);
		}
		return -2;
	}
	private PlayerModel getPlayer(){
		if(am == null || am.stage == null){
			return null;
		}
		// Returns the highest-index player with a negative npcid, which is not necessarily pm.
		for(int i= am.stage.getModelNum()-1; i>=0; --i){
			AmpedModel m =  am.stage.getModel(i);
			if(m instanceof PlayerModel){
				PlayerModel pm_t =  (PlayerModel) m;

				if(pm_t.npcid < 0){
					return pm_t;
				}
			}
		}
		return null;
	}
	/**
	 * Falls back to 2.0 when no such player exists.
	 */
	public float getJumpHight(){
		float sp = 2.0f;
		PlayerModel m = getPlayer();
		if(m != null){
			sp = m.getJumpHigh();
		}
		return sp;
	}
	public float getWJumpHight(){
		float sp = 2.0f;
		PlayerModel m = getPlayer();
		if(m != null){
			sp = m.getWJumpHigh();
		}
		return sp;
	}
	public void setAltitude(float altitude){
		if(pm != null && pm.getStagePlayData().altitudeEnabled){
			pm.getStagePlayData().altitude = altitude;
		}
	}
	public void pushAction(){
		if(pm != null)
			pm.pushAction();
	}
	public void popAction(){
		if(pm != null)
			pm.popAction();
	}
	public void setPlayerState(int s){
		if(pm != null)
			pm.state = s;
	}
	public void setPlayerDashOnTime(int t){
		if(pm != null)
			pm.dashontime = t;
	}
	public void resetPlayerState(){
		// State 272 is left as it is; any other state resets to 1.
		if(pm != null && pm.state != 272)
			pm.state = 1;
	}
	public void setAimOff(boolean b){
		if(pm != null)
			pm.setAimOff(b);
	}
	public void setConfusion(boolean b){
		if(pm != null)
			pm.setConfusion(b);
	}
	public void setClickable(boolean b){
		if(pm instanceof PlayerViewModel)
			((PlayerViewModel)pm).setClickable(b);
	}
	public void setItemClickable(boolean b){
		if(am instanceof ItemViewModel)
			((ItemViewModel)am).setClickable(b);
	}

	//////////////////////
	// AmpedEvent Check //
	//////////////////////
	public boolean isStanding(){
		// A missing player counts as standing.
		if(pm == null) return true;
		if(pm.state == 1 || pm.state == 4) return true;
		return false;
	}
	public Object isLanding(){
		if(pm == null) return null;
		// Returns this as a non-null truthy value for scripts, and null when not landing.
		return pm.isLanding()? this : null;
	}
}
