package ga2.stage;
import ga2.client.GetAmped2;
import ga2.data.AbilityData;
import ga2.gfx.PlayerAvatorView;
import ga2.stage.atk.AttackParam;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.TeamStreetfightStagePanel;
import raldelin.data.MixtureData;
import raldelin.geom.Position;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.Mixture;
import raldelin.scp.KGLScript;
import raldelin.util.RaldelinUtil;

public class AmpedScript extends KGLScript {

	AmpedModel am;
	PlayerModel pm;

	Attack atk;



	/**
	 * @param o     fmt = pos=[x];[y];[z];[dir];
	 * @return      the parsed position, or null if the option is missing or incomplete.
	**/
	public Position getPosition(Object o) {
		// Expects "pos=x;y;z;dir;" anywhere in the string, with every field, dir included, ended
		// by ';'. For example "pos=1.5;0;-2;90;" gives x=1.5, y=0, z=-2, dir=90. A missing ';'
		// yields null, but a field that is not a number makes Float.parseFloat throw
		// NumberFormatException.
		if (!(o instanceof String)) return null;
		String str = (String)o;
		if (str.equals("")) return null;
		int i1 = str.indexOf("pos=");
		if (i1 < 0) return null;
		i1 += 4;
		int i2;
		String tmp;
		Position pos = new Position();
		i2 = str.indexOf(";", i1);
		if (i2 == -1) return null;
		tmp = str.substring(i1, i2);
		pos.x = Float.parseFloat(tmp);
		i1 = i2+1;
		i2 = str.length();
		i2 = str.indexOf(";", i1);
		if (i2 == -1) return null;
		tmp = str.substring(i1, i2);
		pos.y = Float.parseFloat(tmp);
		i1 = i2+1;
		i2 = str.length();
		i2 = str.indexOf(";", i1);
		if (i2 == -1) return null;
		tmp = str.substring(i1, i2);
		pos.z = Float.parseFloat(tmp);
		i1 = i2+1;
		i2 = str.length();
		i2 = str.indexOf(";", i1);
		if (i2 == -1) return null;
		tmp = str.substring(i1, i2);
		pos.dir = Float.parseFloat(tmp);
		i1 = i2+1;
		i2 = str.length();
		return pos;
	}

	/**
	 * Reads the "scp=" value from the option of the item given by the argument;
	 * the text after it is stored in the player's scpargv.
	 *
	 * @return the script number, or 0 if none is set.
	**/
	public int getTrapScriptParam() {
		if (pm == null) return 0;
		AmpedModel m = pm.stage.getModel(getArgi());

		if (m instanceof ItemModel) {
			ItemModel im = (ItemModel)m;
			// The option must be a String here, because any other non-null type fails this cast.
			String op = (String)im.option;
			if (op == null) return 0;
			if (op.equals("")) return 0;
			int i1 = op.indexOf("scp=");
			if (i1 < 0) return 0;
			i1 += 4;
			int i2;
			String tmp;
			// The scp value must be followed by ';'. For example "scp=12;abc" returns 12 and
			// stores "abc" as scpargv, and "scp=12;" stores an empty string.
			i2 = op.indexOf(";", i1);
			String scp = op.substring(i1, i2);
			i1 = i2+1;
			i2 = op.length();
			String str = op.substring(i1, i2);
			// scpargv is overwritten before the number is parsed, so a non-numeric scp value still
			// replaces it and then Integer.valueOf throws NumberFormatException.
			pm.scpargv = str;
			return Integer.valueOf(scp).intValue();
		}
		return 0;
	}
	public void addTrapToMiniMap() {
		// Traps are added to the minimap only on a team streetfight stage panel, and elsewhere the
		// call returns silently.
		if (!(GetAmped2.getAmped2() != null &&
				GetAmped2.getAmped2().getStageConnector() != null &&
				GetAmped2.getAmped2().getStageConnector().getStagePanel()
				instanceof TeamStreetfightStagePanel))
			return;
		TeamStreetfightStagePanel sp = (TeamStreetfightStagePanel)
			GetAmped2.getAmped2().getStageConnector().getStagePanel();
		// Only an item model can be placed on the minimap, and other models are skipped.
		if (am instanceof ItemModel) {
			ItemModel im = (ItemModel)am;
			sp.addTrapToMiniMap(im);
		}
	}

	public  void dropStageItem(int type,int subid, int rate,int dir) {
		if (am != null)
			am.dropStageItem(type,subid,rate,dir);
	}

	public  void dropStageItem(int type, int rate, int dir) {
		dropStageItem(type,0,rate,dir);
	}
	public void dropStageItem(Object itemInfo) {
		dropStageItem(itemInfo, null);
	}
	public void dropStageItem(Object itemInfo,Position pos) {
		if (am != null)
			am.dropStageItem(itemInfo,pos);
	}

	/**
	 * The model takes priority over the attack. When both are null the call does nothing.
	 */
	public void setItem(int id, int action_id, Vector3D lpos, String scm) {
		if (am != null) am.setItem(id, action_id, lpos, scm);
		else if (atk != null) atk.setItem(id, action_id, lpos, scm);
	}
	public void setItem(int id, int action_id, Vector3D lpos, String scm, boolean startcol) {
		if (am != null) am.setItem(id, action_id, lpos, scm, startcol);
		else if (atk != null) atk.setItem(id, action_id, lpos, scm, startcol);
	}

	public void setItem(int id, int action_id, Vector3D lpos, String scm, boolean startcol, int num, String key) {
		if (am != null) am.setItem(id, action_id, lpos, scm, startcol, num, key);
		else if (atk != null) atk.setItem(id, action_id, lpos, scm, startcol, num, key);
	}

	public void setItem(int id, int action_id, Vector3D lpos, String scm, boolean startcol, int num, String key, int time) {
		if (am != null) am.setItem(id, action_id, lpos, scm, startcol, num, key, time);
		else if (atk != null) atk.setItem(id, action_id, lpos, scm, startcol, num, key, time);
	}

	public void setItem(int id, int action_id, Vector3D lpos, String scm, boolean startcol, int num, String key, int time, boolean score) {
		if (am != null) am.setItem(id, action_id, lpos, scm, startcol, num, key, time, score);
		else if (atk != null) atk.setItem(id, action_id, lpos, scm, startcol, num, key, time, score);
	}

	public void setItem(int id, int action_id, Vector3D lpos, String scm, boolean startcol, int num, String key, int time, int flags) {
		if (am != null) am.setItem(id, action_id, lpos, scm, startcol, num, key, time, flags);
		else if (atk != null) atk.setItem(id, action_id, lpos, scm, startcol, num, key, time, flags);
	}
	public void setItem(int id, int action_id, Vector3D lpos, String scm, boolean startcol, int num, String key, int time, int flags, int parentid) {
		if (am != null) am.setItem(id, action_id, lpos, scm, startcol, num, key, time, flags, parentid);
		else if (atk != null) atk.setItem(id, action_id, lpos, scm, startcol, num, key, time, flags, parentid);
	}

	/**
	 * The name is set only when an item was created, otherwise null is returned.
	 */
	public ItemModel setItem(int id, int action_id, Vector3D lpos, String scm, String name) {
		ItemModel im = null;
		if (am != null) im = am.setItem(id, action_id, lpos, scm);
		else if (atk != null) im = atk.setItem(id, action_id, lpos, scm);
		// Both overloads returning ItemModel pass the name only through this assignment.
		if (im != null) im.name = name;
		return im;
	}

	public ItemModel setItem(int id, int action_id, Vector3D lpos, String scm, String name, boolean startcol, int num, String key, int time, int flags) {
		ItemModel im = null;
		if (am != null) im = am.setItem(id, action_id, lpos, scm, startcol, num, key, time, flags);
		else if (atk != null) im = atk.setItem(id, action_id, lpos, scm, startcol, num, key, time, flags);
		if (im != null) im.name = name;
		return im;
	}

	public void shootCarryItem(Vector3D lpos, AttackParam ap) {
		// Carry-item shots and holds are ignored in lounge mode.
		if (isLoungeMode()) return;
		if (pm != null) pm.shootCarryItem(lpos, ap);
	}
	public void shootCarryItemDirect(Vector3D lpos, AttackParam ap) {
		if (isLoungeMode()) return;
		if (pm != null && pm.vehicle != null) {
			// Event 52 is sent only while riding, so the attack never fires without a carried
			// item.
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 52));
			pm.attack(lpos, ap, null);
		}

	}
	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction) {
		if (isLoungeMode()) return;
		if (pm != null) pm.shootCarryItem(lpos, ap, isFollowAction);
	}
	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction,boolean withouttech) {
		// setparent defaults to false.
		shootCarryItem(lpos,  ap,  isFollowAction,  withouttech,false);
	}
	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction,boolean withouttech,boolean setparent) {
		if (isLoungeMode()) return;
		if (pm != null) pm.shootCarryItem(lpos, ap, isFollowAction, withouttech,setparent);
	}
	public void shootCarryItem(int cid, Vector3D lpos, AttackParam ap) {
		if (isLoungeMode()) return;

		if (am != null) am.shootCarryItem(cid,lpos, ap);
		else if (atk != null) atk.shootCarryItem(cid,lpos, ap);
	}

	public void setCarryItem(int cid,Vector3D lpos,int action_id) {
		setCarryItem(cid,lpos,action_id,false);
	}
	public void setCarryItem(int cid,Vector3D lpos,int action_id, boolean countdown) {
		if (am != null) {
			am.setCarryItem(cid, lpos, action_id, countdown);
		}
	}


	public int damageCarryItem(int d) {
		// Returns 10 when there is no player, so callers never see a stale or negative life from a
		// missing model.
		int life = 10;
		if (pm != null) {
			life = pm.damageCarryItem(d);
		}
		return life;
	}

	public int damageCarryItem(int id,int dam) {
		// Returns 10 unless the id resolves to a player on this script's stage.
		int life = 10;
		if (am != null && am.stage != null) {
			AmpedModel tam = am.stage.getModel(id);
			if (tam instanceof PlayerModel) {
				PlayerModel tpm = (PlayerModel)tam;
				life = tpm.damageCarryItem(dam);
			}
		}
		return life;
	}
	public void equipCarryItem(int id) {
		if (pm != null) {
			pm.equipCarryItem(id);
		}
	}
	public void releaseCarryItem() {
		// Only the server sends the release event. Clients and callers with no vehicle do nothing.
		if (pm != null && pm.vehicle != null && pm.getStage().isServer())
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 52));
	}

	public boolean checkCarryItem() {
		if (pm != null) return pm.ridingVehicle();
		return false;
	}

	public void startVehicleScript(String str) {
		// Null or empty scripts are ignored, and only view models run vehicle scripts.
		if (str != null && !str.equals("") && pm != null && pm instanceof PlayerViewModel) {
			((PlayerViewModel)pm).startVehicleScript(str);
		}
	}

	public void dropHit() {
		if (pm != null) pm.dropHit();
	}
	public void dropHitWall() {
		if (pm != null) pm.dropHitWall();
	}
	public void dropHitDown() {
		if (pm != null) pm.dropHitDown();
	}
	public void dropHitDie() {
		if (pm != null) pm.dropHitDie();
	}

	public boolean deadAttack() {
		if (pm != null) return pm.deadAttack(false);
		return false;
	}
	public boolean deadAttackCheck() {
		if (pm != null) return pm.deadAttack(true);
		return false;
	}

	public void setFlow(boolean b) {
		if (pm != null) pm.setFlow(b);
	}

	public void setDown(boolean b) {
		if (pm != null) pm.setDown(b);
	}

	public int getFlowDamageCombo() {
		return pm != null? pm.flowdmgcombo : 0;
	}


	public void holdTarget(boolean b) {
		// An avoid time of 0 is passed when none is given.
		holdTarget(b, 0);
	}

	public void holdTarget(boolean b, int avoidtime) {
		if (isLoungeMode()) return;
		if (pm != null) pm.holdTarget(b, avoidtime);
	}
	public void holdPosition(int type, Vector3D lpos, Quaternion lrot, boolean sync) {
		if (pm != null) pm.holdPosition(type, lpos, lrot, sync);
	}

	public void holdStartScript(String scp) {
		if (pm != null) pm.holdStartScript(scp);
	}

	public void holdStartKGLScript(String kglscp) {
		if (pm != null) pm.holdStartKGLScript(kglscp);
	}

	public void holdReleasePos(Vector3D lpos) {
		if (pm != null) pm.holdReleasePos(lpos);
	}

	public void holdReleaseScript(String scp) {
		if (pm != null) pm.holdReleaseScript(scp);
	}

	public void holdGiveDamage(float dac) {
		if (pm != null) pm.holdGiveDamage(dac, true);
	}
	public void holdGiveDamage(float dac, boolean killflag) {
		if (pm != null) pm.holdGiveDamage(dac, killflag);
	}

	public void holdSetMotion(String str) {
		if (pm != null) pm.holdSetMotion(str);
	}
	public void holdAnime(float s, float e) {
		if (pm != null) pm.holdAnime(s, e);
	}





	/**
	 * -1 means no player or no hold target, and the isHoldTarget checks rely on this value.
	 */
	public int getHoldTarget() {
		if (pm != null) return pm.getHoldTarget();
		return -1;
	}

	public Position getHoldTargetPosition() {
		Position pos = null;
		if (pm != null) {
			PlayerModel tpm = getPlayerModel(pm.getHoldTarget());
			if (tpm != null) {
				pos = new Position();
				tpm.getPosition(pos);
			}
		}
		return pos;
	}

	public int getHoldTarget(boolean checkguard) {
		// With checkguard, a guarded attack reports no target. Without it, the parent's target is
		// always returned.
		if (atk != null && atk.parent instanceof PlayerModel &&
				(checkguard && !atk.guard || !checkguard)) {
			return ((PlayerModel)atk.parent).getHoldTarget();
		}
		return -1;
	}




	public boolean isHoldTargetDead() {
		int targetid = getHoldTarget();
		if (targetid == -1) return false;
		// am is dereferenced without a check, so am must be set whenever pm reports a hold target.
		Stage st = am.getStage();
		if (st == null) return false;
		PlayerModel pmodel = st.getPlayerForModelID(targetid);
		if (pmodel == null) return false;
		return pmodel.isDead();
	}

	public boolean isHoldTargetNPC() {
		int targetid = getHoldTarget();
		if (targetid == -1) return false;
		Stage st = am.getStage();
		if (st == null) return false;
		PlayerModel pmodel = st.getPlayerForModelID(targetid);
		if (pmodel == null) return false;
		return pmodel.isNPC();
	}

	public int getHoldPlayerStatus(String name) {
		if (pm != null) return pm.getHoldPlayerStatus(name);
		return -1;
	}

	public int getPlayerStatus(String name) {
		if (pm != null) return pm.getPlayerStatus(name);
		return -1;
	}

	public void decreaseWeaponHolding(int num) {
		if (pm != null) {
			pm.decreaseWeaponHolding(num);
		}
	}
	public void increaseWeapon(int num) {
		if (pm != null) {
			pm.increaseWeapon(num);
		}
	}


	public void holdSetAbility(AbilityData param, int duration) {
		holdSetAbility(param, duration, true);
	}

	public void holdSetAbility(AbilityData param, int duration, boolean overset) {
		holdSetAbility(param, duration, overset, false);
	}

	public void holdSetAbility(AbilityData param, int duration, boolean overset, boolean replace) {
		holdSetAbility(param, duration, overset, replace, true);
	}

	public void holdSetAbility(AbilityData param, int duration, boolean overset, boolean replace, boolean duplicate) {
		if (pm != null && pm.holding != null) {
			// Bit 1 is overset, bit 2 is replace and bit 4 is duplicate. The shorter overloads
			// default to overset and duplicate, which gives flags 5.
			int flags =	(overset ? 1 : 0) |
						(replace ? 2 : 0) |
						(duplicate ? 4 : 0);
			pm.holding.setAbility(param, duration, flags);
		}
	}

	public void holdSetAbility(AbilityData param, int duration, int flags) {
		if (pm != null && pm.holding != null) {
			pm.holding.setAbility(param, duration, flags);
		}
	}

	/**
	 * The holdPlayer getters return -1, or false, when nothing is held.
	 */
	public int holdPlayerHead() {
		if (pm != null && pm.holding != null) {
			return pm.holding.pvd.head;
		}
		return -1;
	}
	public int holdPlayerFace() {
		if (pm != null && pm.holding != null) {
			return pm.holding.pvd.face;
		}
		return -1;
	}
	public int holdPlayerBody() {
		if (pm != null && pm.holding != null) {
			return pm.holding.pvd.body;
		}
		return -1;
	}
	public int holdPlayerDeco() {
		if (pm != null && pm.holding != null) {
			return pm.holding.pvd.deco;
		}
		return -1;
	}
	public int holdPlayerAccs() {
		if (pm != null && pm.holding != null) {
			return pm.holding.pvd.accs;
		}
		return -1;
	}
	public int holdPlayerSkin() {
		if (pm != null && pm.holding != null) {
			return pm.holding.pvd.skin;
		}
		return -1;
	}
	public boolean holdPlayerIsSpecialView() {
		if (pm != null && pm.holding != null) {
			return RaldelinUtil.isNotEmpty(pm.holding.psd.specialview);
		}
		return false;
	}

	public int holdPlayerKillPoint() {
		if (pm != null && pm.holding != null) {
			return pm.holding.killnum;
		}
		return -1;
	}


	public void collisionMask(int c) {
		if (pm != null) {
			pm.collisionMask(c);
		}
	}

	public void avoidAttack(int avoidtime) {
		// Level 0 is used when none is given.
		if (pm != null) pm.avoidAttack(avoidtime, 0);
	}
	public void avoidAttack(int avoidtime, int level) {
		if (pm != null) pm.avoidAttack(avoidtime, level);
	}

	public void ringoutCheck(boolean b) {
		am.ringoutCheck(b);
	}

	public void doPickCarryItem() {
		if (pm != null) pm.doRideOn();
	}

	public void changePickable(boolean b) {
		if (am instanceof ItemModel) {
			ItemModel m = (ItemModel)am;
			m.pickable = b;
		}
	}

	public boolean equipsCarryItem() {
		return  pm != null ? (pm.vehicle != null) : false;
	}
	public int getCarryItemID() {
		if (pm != null) return pm.getCarryItemID();
		return -1;
	}
	public Vector3D clearCarryItem(int type) {
		// Only the server clears the carry item. Everywhere else the result is null.
		if (pm != null && pm.getStage().isServer()) return pm.clearCarryItem(type);
		return null;
	}


	public void doStockItem() {

	}

	public void doBringItem() {

	}

	public void setMotion(String type) {
		// Without a player view model, the motion goes to the PlayerView attached to kgl, if there
		// is one.
		if (pm instanceof PlayerViewModel) {
			((PlayerViewModel)pm).setMotion(type);
		} else if (kgl != null && kgl.getModel() instanceof ga2.gfx.PlayerView) {
			((ga2.gfx.PlayerView)(kgl.getModel())).setBodyMotion(type);
		}
	}

	public void setPlayerMixture(MixtureData md) {
		if (am == null || am.stage == null) return;
		PlayerViewModel m = null;
		// Looks for the local player among the stage models, stopping at the first one that is
		// this client's player.
		for (int i = 0; i < am.stage.getModelNum(); i++) {
			m = (PlayerViewModel)getPlayerModel(i);
			if (m != null && m.isMyPlayer()) break;
		}
		if (m != null) {
			// The existing mixture is removed before a new one is created and set, so only one
			// mixture stays applied.
			removeMixture();
			mix = new Mixture();
			m.kgl.createMixture(md, mix);
			m.kgl.setMixture(mix);
		}
	}

	public void setPlayerEfx(PlayerModel[] pma, String efx) {
		// Null entries and models without a view are skipped.
		if (pma == null || pma.length == 0) return;
		for (int i = 0; i < pma.length; i++) {
			if (pma[i] == null || !(pma[i] instanceof PlayerViewModel)) continue;
			((PlayerViewModel)pma[i]).kglScript(efx);
		}
	}

	public void setPlayerEfx(int pid, String efx) {
		PlayerModel _pm = getPlayerModel(pid);
		if (_pm instanceof PlayerViewModel) {
			((PlayerViewModel)_pm).kglScript(efx);
		} else if (kgl instanceof PlayerAvatorView.PartsView) {
			PlayerModel _p = ((PlayerAvatorView.PartsView)kgl).getPlayerAvatorView().getPlayerModel();
			if (_p != null && _p instanceof PlayerViewModel) {
				((PlayerViewModel)_p).kglScript(efx);
			}
		}
	}

	public  void pitchSync(boolean b) {}

	public  void pitchSync(int percent) {
		if (pm instanceof PlayerViewModel) ((PlayerViewModel)pm).pitchSync(percent);
	}

	public  void changeFace(int f) {
		if (pm instanceof PlayerViewModel) {
			((PlayerViewModel)pm).changeFace(f);
		} else if (kgl != null && kgl.getModel() instanceof ga2.gfx.PlayerView) {
			((ga2.gfx.PlayerView)(kgl.getModel())).changeFace(f);
		}
	}

	public  void changeHand(int lh, int rh) {
		if (pm instanceof PlayerViewModel) {
			((PlayerViewModel)pm).changeHand(lh, rh);
		} else if (kgl != null && kgl.getModel() instanceof ga2.gfx.PlayerView) {
			((ga2.gfx.PlayerView)(kgl.getModel())).changeHand(lh, rh);
		}
	}

	public  void changeSkeleton(int par) {
		if (pm instanceof PlayerViewModel) {
			((PlayerViewModel)pm).changeSkeleton(par);
		}
	}

	public  void setVisibleMask(int b) {
		if (pm instanceof PlayerViewModel) {
			((PlayerViewModel)pm).setVisibleMask(b);
		}
	}



	public  void hitSound(int type) {
		if (am == null || kgl == null || am.hitefx == null) return;
		switch (type) {
		case 0: playSound((am.hitefx.hitsnd), 1); break;
		case 1: playSound((am.hitefx.downsnd), 1); break;
		case 2: playSound((am.hitefx.guardsnd), 1); break;
		}
		// The hit effect is cleared after any call, including an unknown type, so its sound plays
		// at most once per hit.
		am.hitefx = null;
	}
	// Plays a hit sound, changes the face and vibrates; a negative value skips that step.
	public void hitSFV(int sndtype, int face, int vibelv) {
		if (sndtype >= 0) hitSound(sndtype);
		if (face >= 0) changeFace(face);
		// Intensity and duration grow with the level. For example vibelv 2 gives 0.04f, 120 and
		// 270.
		if (vibelv >= 0) vibe(0, 0, 0.02f +0.01f * vibelv, (100 + 10 * vibelv), (int)(220 + vibelv * 25));
		// This runs even when all three steps are skipped.
		endIllusion();
	}

}
