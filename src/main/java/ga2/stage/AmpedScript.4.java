package ga2.stage;
import ga2.client.GetAmped2;
import ga2.data.AccessoryData;
import ga2.gfx.Camerawork;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.TrapJumpAttack;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerScriptEvent;
import raldelin.geom.Cylinder;
import raldelin.geom.Position;
import raldelin.geom.Vector3D;
import raldelin.scp.KGLScript;

public class AmpedScript extends KGLScript{

	AmpedModel am;
	PlayerModel pm;
	Attack atk;
	
	public Object isFlowing(){
		return isFlowing(pm);
	}
	public Object isFlowing(PlayerModel _pm){
		if(_pm == null) return null;
		// This returns this or null instead of a boolean, so scripts can test it as truthy. It is
		// non-null when any state bit in 0x710 is set.
		return (_pm.state & 0x710) != 0 ? this : null;
	}
	
	public void setLandScript(String scp){
		if(pm!=null) pm.setLandScript(scp);
	}
	public void setLandScript(String scp, boolean ascall){
		if(pm!=null) pm.setLandScript(scp, ascall);
	}
	public void setLandScript(String scp, int avoidtime){
		if(pm!=null) pm.setLandScript(scp,avoidtime);
	}
	public void setLandStop(){
		if(pm!=null) pm.setLandStop();
	}
	public void setLandStop(int avoidtime){
		if(pm!=null) pm.setLandStop(avoidtime);
	}
	public void setWallScript(String scp){
		if(pm!=null) pm.setWallScript(scp);
	}
	public void setWallScript(String scp, int avoidtime){
		if(pm!=null) pm.setWallScript(scp, avoidtime);
	}
	public void setHitScript(String scp){
		// Hit-script slots that are not given fall back to scp.
		if(pm!=null) pm.setHitScript(scp, scp, scp, scp);
	}
	public void setHitScript(String scp, String gscp){
		if(pm!=null) pm.setHitScript(scp, gscp, scp, scp);
	}
	public void setHitScript(String scp, String gscp, String ascp){
		if(pm!=null) pm.setHitScript(scp, gscp, ascp, scp);
	}
	public void setHitScript(String scp, String gscp, String ascp, String empscp){
		if(pm!=null) pm.setHitScript(scp, gscp, ascp, empscp);
	}
	public void changeHitScript(Attack atk, String new_scp, String new_gscp){
		if(pm!=null){
			// Only the first attack equal to atk is updated.
			for(int i=0; i<pm.getAttackSize(); i++){
				Attack a = pm.attackAt(i);
				if(atk.equals(a)){
					a.ap.hitscp_ok = new_scp;
					a.ap.hitscp_guarded = new_gscp;
					break;
				}
			}
		}
	}	

	public void setHitLevel(int lv){
		if(pm!=null) pm.setHitLevel(lv);
	}
	// hitstop を無理矢理にする...
	public void setHitStop(int lv){
		if(pm!=null) pm.setHitStop(lv);
	}
	
	public void setAttackOffScript(String scp){
		if(pm!=null) pm.setAttackOffScript(scp);
	}
	public void setMoveOffScript(String scp){
		if(pm!=null) pm.setMoveOffScript(scp);	
	}
	
	public void cursorInput(){
		cursorInput(0);
	}
	public void cursorInput(int def){
		if(pm!=null) pm.cursorInput(def,true,false);
	}
	public void cursorInput(int def, boolean send){
		if(pm!=null) pm.cursorInput(def, send, false);
	}
	public void cursorInput(int def, boolean send, boolean global){
		if(pm!=null) pm.cursorInput(def, send, global);
	}
	public int getCursorInput(){
		if(pm!=null) return pm.cursorinput;
		return -1;
	}
	public int getPressedButton(){
		if(pm!=null && pm.ctr!=null) return pm.ctr.getPressedButton();
		// An item with no player of its own uses the controller of the vehicle's last owner. A
		// lastowner below 0 means there is none, and the result is 0.
		if(am instanceof ItemModel){
			VehicleContext ctx = ((ItemModel) am).getVehicleContext();
			if(ctx!=null && ctx.lastowner>=0){
				PlayerModel m = (PlayerModel) am.getStage().getModel(ctx.lastowner);
				if(m.ctr!=null){
					return m.ctr.getPressedButton();
				}
			}
			return 0;
		}
		return 0;
	}
	
	public int getAttackedModelID(){
		if(pm!=null && pm.attackedModel!=null) return pm.attackedModel.getID();
		return -1;
	}
	public Vector3D getAttackedPlayerModelPos(){
		if(pm!=null && pm.attackedModel!=null && pm.attackedModel instanceof PlayerModel) return pm.attackedModel.pos;
		return null;
	}
	public Vector3D getAttackedModelPos(){
		if(pm!=null && pm.attackedModel!=null) return pm.attackedModel.pos;
		return null;
	}
	public int getAttackedModelParentID(){
		if(pm!=null && pm.attackedModel!=null){
			// For an item this yields its parent's id; for anything else, its own id.
			if(pm.attackedModel instanceof ItemModel) return ((ItemModel) pm.attackedModel).getParentID();
			return pm.attackedModel.getID();
		}
		return -1;
	}
	public Vector3D getAttackHitPlayerPos(){
		if(pm!=null && pm.getStage()!=null){
			AmpedModel _am = pm.getStage().getModel(pm.attackHitModelID);
			if(_am!=null) return new Vector3D(_am.pos);
		}
		return null;
	}
	public int getAttackHitPlayerID(){
		if(pm!=null) return pm.attackHitModelID;
		return -1;
	}
	public void sendStartScript(String scp){
		// Start scripts are sent only for human-controlled players.
		if(pm!=null && pm.ctr!=null && !(pm.ctr instanceof AiController)) pm.sendEvent(PlayerScriptEvent.create(pm, pm.getKMethodID(scp), 0, null));
	}
	public void setStagePhase(int phase){
		if(pm!=null && pm.stage!=null){
			pm.sendEvent(BasicAmpedEvent.create(-1, 5, new int[]{phase}));
		}	
	}
	@Override
	public boolean isMyPlayer(){
		return isMyPlayer(false);
	}
	/**
	 * With imcheck set, an item that has a parent is judged by the parent's controller. AI
	 * controllers never count as my player.
	 */
	public boolean isMyPlayer(boolean imcheck){
		if(imcheck && am instanceof ItemModel && ((ItemModel) am).getParent()!=null){
			PlayerModel parent = ((ItemModel) am).getParent();
			if(parent!=null && parent.ctr!=null && !(parent.ctr instanceof AiController)){
				return true;
			}
			return false;
		}else if(pm!=null && pm.ctr!=null && !(pm.ctr instanceof AiController)) return true;
		return false;
	}
	public boolean isNPC()
	{
		if(pm!=null && pm.isNPC()) return true;
		return false;
	}
	public boolean isSpecialNPC(int id)
	{
		if(pm!=null && pm.psd!=null){
			if(id == pm.psd.special) return true;
			return false;
		}
		return false;
	}
	public boolean isEquipAccessory(int id){
		if(pm!=null){
			if(id == pm.userinfo.accs){
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Outside team battles every player is an enemy.
	 */
	public boolean isEnemy(int pid) {
		PlayerModel _pm = getPlayerModel(pid);
		if(isTeamBattle() && _pm.getGroup() == pm.getGroup()) return false;
		return true;
	}
	public boolean isTeamMember(int pid) {
		if(pm==null) return false;
		PlayerModel _pm = getPlayerModel(pid);
		// Only groups 1 to 4 count as teams, so players outside that range are never team members.
		if(_pm!=null && _pm.getGroup()>0 && _pm.getGroup()<5) {
			if(pm.getGroup() == _pm.getGroup()) return true;
			return false;
		}
		return false;
	}
	public void cameraSet() {
		if(GetAmped2.getAmped2()!=null && GetAmped2.getAmped2().getStageConnector()!=null && GetAmped2.getAmped2().getStageConnector().getCamerawork() instanceof Camerawork.BattleWide2) {
			Camerawork.BattleWide2 cwbt2 = ((Camerawork.BattleWide2) GetAmped2.getAmped2().getStageConnector().getCamerawork());
			cwbt2.set = true;
		}
	}
	public void lockScript(boolean b){
		if(pm!=null) pm.lockScript(b);
	}
	public void comboInput(boolean b){
		if(pm!=null) pm.comboInput(b);
	}
	public void guardInput(boolean b){
		if(pm!=null) pm.guardInput(b);
	}
	public void spinInput(boolean b){
		if(pm!=null) pm.spinInput(b);
	}
	public void wakeInput(boolean b){
		if(pm!=null) pm.wakeInput(b);
	}
	public void guardContinue(){
		if(pm!=null) pm.guardContinue();
	}
	public void guardOn(int type){
		if(pm!=null) pm.guardOn(type);
	}
	public int getLastGuardType(){
		if(pm!=null) return pm.lastguard;
		return -1;
	}
	public void comboMode(int i){
		comboMode(i, null);
	}
	public void comboMode(int i, String key){
		if(pm!=null) pm.comboMode(i, key);
	}
	public void nextAttack(){
		if(pm!=null) pm.nextAttack();
	}
	public void nextAttack(String teckey){
		if(pm!=null) pm.nextAttack(teckey);
	}
	public void nextAttack(String teckey, boolean changedir){
		if(pm!=null) pm.nextAttack(teckey, changedir);
	}
	public Attack attack(Vector3D lpos, AttackParam ap){
		return attack(lpos, ap, 0);
	}
	public Attack attack(Vector3D lpos, AttackParam ap, boolean global){
		return attack(lpos, ap, (global ? 1 : 0) );
	}
	public Attack attack(Vector3D _lpos, AttackParam ap, int flags){
		// Lounge mode never spawns attacks.
		if(isLoungeMode()) return null;
		Vector3D lpos = _lpos;
		boolean pg = false;
		if(pm instanceof PlayerModel){
			float base = 1f;
			// Only button-10 techs rescale the offset: base = 1 + ability35/100. For example, a
			// sum of 20 gives base 1.2, so (12,0,6) becomes (10,0,5). The accessory flag replaces
			// this base with the stage scale rather than adding to it.
			if(pm.currenttech!=null && pm.currenttech.data!=null && pm.currenttech.data.button==10){
				int val = pm.psd.sumAbility(35);
				if(val!=0) base += val/100f;
				AccessoryData accs = GameSetting.getSetting().getAccs(pm.psd.accs);
				if(accs!=null && accs.adjustment_scale4attack_position){
					base = pm.getStagePlayData().scale;
				}
			}
			if(base != 1){
				// The divided offset goes into v, so the caller's _lpos is never modified.
				v.set(_lpos.x/base, _lpos.y/base, _lpos.z/base);
				lpos = v;
			}
			if(pm.getRunningKFrame()!=null && pm.getRunningKFrame().getKMethod()!=null){
				String m = pm.getRunningKFrame().getKMethod().name;
				// While "guard1" is running, modifier 121 is not removed by the attack below.
				if(m!=null && m.equals("guard1")) pg = true;
			}
		}
		// am takes precedence over atk; the attack is spawned from whichever is set first.
		if(am!=null){
			if(isAdjust(7) && !pg){
				int pid = -1;
				AmpedModel tmp = am;
				// For an item with a parent, the barrier param is checked on the parent, and the
				// modifier is removed under the parent's id. Otherwise pid stays -1.
				if(am instanceof ItemModel && ((ItemModel) am).getParent()!=null){
					pid = ((ItemModel) am).getParentID();
					tmp = ((ItemModel) am).getParent();
				}
				if(tmp.getParam("barrier_ability_check")==null){
					removeModifier(121, null, pid);
				}
			}
			return am.attack(lpos, ap, null, flags);
		}else if(atk!=null){
			if(isAdjust(7) && !pg){
				int pid = -1;
				AmpedModel tmp = am;
				if(atk.attacker!=null && atk.attacker.getParam("barrier_ability_check")==null){
					pid = atk.attacker.getID();
					removeModifier(121, null, pid);
				}
			}
			return atk.attack(lpos, ap, null, flags);
		}
		return null;
	}
	public Attack trapAttack(Vector3D lpos, AttackParam ap){
		if(am instanceof ItemModel){
			ItemModel m = (ItemModel) am;
			return m.trapAttack(lpos, ap, null);
		}
		return null;
	}
	public Attack attackWithoutTech(Vector3D lpos, AttackParam ap){
		if(pm!=null) return pm.attackWithoutTech(lpos, ap, null);
		return null;
	}
	public Attack attackWithoutTechAdjustDamage(Vector3D lpos, AttackParam ap){
		if(pm!=null) return pm.attackWithoutTechAdjustDamage(lpos, ap, null);
		return null;
	}
	/**
	 * Matching entries in am are toggled, and atk is toggled as well whenever it is set.
	 */
	public void enableAttack(Attack a, boolean b){
		if(am!=null && am.attacks!=null){
			for(int i=0; i<am.attacks.size(); i++){
				if(am.attacks.get(i).equals(a)) ((Attack) am.attacks.get(i)).ap.noattack = !b;
			}		
		}
		if(atk!=null && atk.ap!=null){
			atk.ap.noattack = !b;
		}
	}
	/**
	 * This returns false only when neither am's attacks nor atk's param exist.
	 */
	public boolean enableAttack(boolean b){
		if(am!=null && am.attacks!=null){
			for(int i=0; i<am.attacks.size(); i++){
				((Attack) am.attacks.get(i)).ap.noattack = !b;
			}
			return true;
		}else if(atk!=null && atk.ap!=null){
			atk.ap.noattack = !b;
			return true;
		}
		return false;
	}
	public void lockAttack(int time){
		if(pm!=null) pm.lockAttack(time);
	}
	public void clearAttacks(){
		if(am!=null) am.clearAttacks(true);
	}
	public void endAttack(){
		if(atk!=null) atk.end = true;
	}
	public void endAttack(Attack a){
		if(a!=null) a.end = true;
	}
	/**
	 * Unlike endAttack, this also stops the attack's running script.
	 */
	public void finishAttack(Attack a){
		if(a!=null){
			a.end = true;
			a.stopScript();
		}
	}
	public boolean existAttack(){
		if(am!=null){
			if(am.getAttackSize()==0) return false;
			return true;
		}
		return false;
	}
	public void endAttrAttack(int attr){
		if(am!=null && am.attacks!=null){
			am.endAttrAttack(attr);
		}
	}
	public Vector3D hitPosition(){
		return null;
	}

	public int getStyleSex(int playerid){
		return getStyleSex(playerid, false);
	}
	public int getStyleSex(int playerid, boolean base){
		if(pm!=null && pm.stage!=null){
			AmpedModel model = pm.stage.getModel(playerid);
			if(model instanceof PlayerModel){
				return ((PlayerModel) model).getStyleSex(base);
			}
		}
		return -1;
	}
	
	public int getStyleID(){
		return getStyleID(pm.getID());
	}
	public int getStyleID(int playerid){
		if(pm!=null && pm.stage!=null){
			if( playerid == pm.getID() ){
				return pm.getStyleID();
			}
			AmpedModel model = pm.stage.getModel(playerid);
			if(model instanceof PlayerModel){
				return ((PlayerModel) model).getStyleID();
			}
		}
		return -1;
	}
	public void setDamageBase(float f){
		if(am!=null) am.damagebase = f;
	}

	public boolean hasKey(int id){	
		if(am!=null && am.stage!=null){
			AmpedModel tam = am.stage.getModel(id);
			if(tam instanceof PlayerModel){
				PlayerModel tpm = (PlayerModel)tam;
				if(tpm.vehicle != null && tpm.vehicle.vehicleid == 40){
					return true;
				}
			} 
		}
		return false;
	}
	public void setDamageRate(int r){
		setDamageRate(1, r);
	}
	public void setDamageRate(int t, int r){
		if(pm!=null) pm.damageRate(t, r);
	}
	public void setHitType(int type, int kind){
		if(pm!=null) pm.setHitType(type, kind);
	}
	public void addGuts(int i){
		// Guts change only on the server.
		if(isServer()){
			if(pm!=null) pm.addGuts(i);
		}
	}
	public void setFixedHitScript(String scp){
		// The fixed hit script is set only on the server.
		if(isServer()) if(pm!=null) pm.setFixedHitScript(scp);
	}
	public void holdThroughEnabled(boolean b){
		if(pm!=null) pm.holdThroughEnabled(b);
	}
	public void ringoutModifierEnabled(boolean b){
		if(pm!=null) pm.ringoutModifierEnabled(b);
	}
	public boolean isRingoutModifier(){
		if(pm!=null) return pm.isRingoutModifier();
		return false;
	}
	public void setTimeLimit(){
		setTimeLimit(null);
	}
	public void setTimeLimit(String str){
		if(pm!=null){
			// A null key uses the no-argument form. Without a player, the attack's parent player
			// is used.
			if(str==null) pm.setTimeLimit();
			else pm.setTimeLimit(str);
		}else if(atk!=null && atk.parent instanceof PlayerModel){
			if(str==null) ((PlayerModel) atk.parent).setTimeLimit();
			else ((PlayerModel) atk.parent).setTimeLimit(str);
		}
	}
	public void putScriptCount(){
		if(pm!=null) pm.putScriptCount();
	}
	public boolean isScriptCountOver(int cntborder){
		// This is true once the count reaches cntborder, so equality counts as over.
		if(pm!=null && cntborder<=pm.getScriptCount()) return true;
		return false;
	}
	/**
	 * Owners are tried in this order: this player, the item's parent, the attack's parent player,
	 * and then the attack's parent item's parent.
	 */
	public void clearTimeLimit(String key){
		if(pm!=null) pm.clearTimeLimit(key);
		else if(am!=null && am instanceof ItemModel && ((ItemModel) am).parent!=null) ((ItemModel) am).parent.clearTimeLimit(key);
		else if(atk!=null && atk.parent instanceof PlayerModel) ((PlayerModel) atk.parent).clearTimeLimit(key);
		else if(atk!=null && atk.parent instanceof ItemModel && ((ItemModel) atk.parent).getParent()!=null) ((ItemModel) atk.parent).getParent().clearTimeLimit(key);
	}
	public void increaseUsableNum(){
		if(pm!=null) pm.increaseUsableNum();
	}
	
	/**
	 * The option string must hold "d=<float>;" and then "t=<int>;", and the d entry's ";" must be
	 * the first ";" in the string. For example, "d=30;t=12;" sets pitchD to 30 and linearlyTime to
	 * 12. If either key or its ";" is missing, substring or parse throws. A null or empty option
	 * fires no attack.
	 */
	public void trapJump(Vector3D lpos, TrapJumpAttack ap){
		if(am instanceof ItemModel){
			ItemModel im = (ItemModel) am;
			String op = (String) im.option;
			if(op == null) return;
			if(op.equals("")) return;
			
			int o1 = op.indexOf("d=");
			int o2 = op.indexOf(";");
			String sdir = op.substring(o1 + 2, o2);
			ap.pitchD = Float.parseFloat(sdir);
			
			o1 = op.indexOf("t=");
			o2 = op.indexOf(";", o2 + 1);
			sdir = op.substring(o1 + 2, o2);		
			ap.linearlyTime = Integer.parseInt(sdir);		

			im.attack(lpos, ap, null);
		}
	}
	/**
	 * This reads the option of the item that last attacked this player and returns only the t
	 * value from the "d=..;t=..;" format. It returns 0 when there is no player, the attacker is
	 * not an item, or the option is empty.
	 */
	public int getTrapJumpParam(){
		if(pm==null) return 0;
		AmpedModel m = pm.stage.getModel(pm.attackerID);
		if(!(m instanceof ItemModel)) return 0;
		String op = (String)((ItemModel)m).option;
		if(op == null) return 0;
		if(op.equals("")) return 0;

		int o1 = op.indexOf("d=");
		int o2 = op.indexOf(";");
		String sdir = op.substring(o1 + 2, o2);


		o1 = op.indexOf("t=");
		o2 = op.indexOf(";", o2 + 1);
		sdir = op.substring(o1 + 2, o2);		

		return Integer.parseInt(sdir);
	}

	/**
	 * The option is read as three floats, each ending in ";". For example, "1.5;0;-2;" gives (1.5,
	 * 0, -2). If the attacker is not an item, this returns null. If the option is null or empty,
	 * it returns the newly built vector unchanged.
	 */
	public Vector3D getTrapWarpParam(){
		if(pm==null) return null;
		AmpedModel m = pm.stage.getModel(pm.attackerID);
		if(!(m instanceof ItemModel)) return null;
		Vector3D v = new Vector3D();
		String op = (String)((ItemModel)m).option;
		if(op == null) return v;
		if(op.equals("")) return v;

		int o1 = 0;
		int o2 = op.indexOf(";");
		String sfloat = op.substring(o1, o2);
		v.x = Float.parseFloat(sfloat);

		o1 = o2+1;
		o2 = op.indexOf(";", o1);
		sfloat = op.substring(o1, o2);		
		v.y = Float.parseFloat(sfloat);

		o1 = o2+1;
		o2 = op.indexOf(";", o1);
		sfloat = op.substring(o1, o2);		
		v.z = Float.parseFloat(sfloat);

		return v;
	}
	
	/**
	 * The point is a random angle (d*360 degrees) and radius (c.r*r) on the cylinder's top face.
	 * For example, r=0.5 with c.r=10 lands 5 units from the axis. am.v3_1 is scratch space, so its
	 * values are copied into pos before returning.
	 */
	public Position getCylinderDropPosition(Cylinder c){
		if(am!=null && c!=null){
			Position pos = new Position();
			float d = am.getEvRandom();
			float r = am.getEvRandom();
			am.v3_1.getVec(0, d*360).scale(c.r*r);
			pos.set(c.x + am.v3_1.x, c.y + c.height, c.z + am.v3_1.z);
			// The facing is a full turn in radians (2π). It is drawn from random() rather than
			// from the event random used for the position.
			pos.dir = random(6.2831855F);
			return pos;
		}
		return null;
	}
	
	public Vector3D getTrapPetitMeteorParam(){
		if(pm==null) return null;
		AmpedModel m = pm.stage.getModel(pm.attackerID);
		if(!(m instanceof ItemModel)) return null;
		return getCylinderDropPosition(extractionCylinder(((ItemModel)m).option)); 
	}
}
