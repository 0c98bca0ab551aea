package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.AccessoryData;
import ga2.data.EmotionData;
import ga2.data.StageConstants;
import ga2.data.UserInfo;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackHitEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.PlayerRingoutEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.event.PlayerSequenceEvent;
import ga2.stage.event.StatusModifierEvent;

import java.util.ArrayList;
import raldelin.geom.KMath;
import raldelin.geom.Vector3D;
import raldelin.scp.KScript;
import raldelin.scp.RaldelinScript;
import raldelin.util.RaldelinUtil;

/**
 * Applies incoming player events to this model's state; each process method returns false except
 * where noted.
 */
public class PlayerModel extends AmpedModel implements ga2.data.StageConstants{
	
	int time;
	UserInfo userinfo;
	int npcid = -1;
	StagePlayerData psd;
	PlayerScriptInfo info = GameSetting.getSetting().scpinfo[0]; 
	public int wpid;
	public WeaponData wp;
	public int wpnum;//持ってる数
	public int[] wpstock = new int[10];
	public int wpreloadstart;
	VehicleContext vehicle;
	public float dir;//向いてる方向
	float todir;//向かせる方向
	public boolean layercol = true;
	final Vector3D prsvec = new Vector3D();
	ArrayList seqs = new ArrayList();
	public int HP = 1000;
	public int MP = 100;
	public PlayerRecord rec = new PlayerRecord();
	boolean vanish;
	boolean controllable;
	boolean battleoff;
	int mark;
	int chatmark = -1;
	StagePlayerData.Tech currenttech;
	int attackddir;
	int attackdpitch;
	int attackdd;
	int finishoktime;
	boolean finishhit;
	int killnum;
	public int attackerID;
	
	public final Vector3D av = new Vector3D();
	public boolean aback;
	int guardbutton;
	int lastattacked;
	int guardtime;
	int attackedtime;
	int flowdmgcombo;
	int damagehitefx;
	Vector3D toPos;
	public AmpedModel attackedModel;
	public int attackHitModelID;
	int guardduration = 1000;
	PlayerModel holder;
	PlayerModel holding;
	int holdtarget;
	int blowdir;
	int voltagelv;
	int voltageval = 100;
	boolean lockactioninterrupt;
	
	int modnum;
	StatusModifier[] mods = new StatusModifier[20];
	
	UserInfo tryonUserInfo;
	
	public boolean rotenopen = false;
	

	public boolean processPlayerAttackedEvent(PlayerAttackedEvent e) {
		HP = e.HP;
		av.set(e.vx,e.vy,e.vz);
		// aback is set when the attack vector runs along the facing vector with a dot product of
		// at least 0.1.
		aback = KMath.getVec(dir,0,v3_1).dot(av)>=0.1f;
		if(e.hitscp == getKMethodID("trap_script")){
			// Set before the script starts so the trap script can read the attacker.
			scpargi = e.attacker;
		}
		startScriptID(e.hitscp);
		damagehitefx = e.hitefx;
		// A hitscp of 32768 keeps the current tech and skips the counter script below.
		if(e.hitscp != 32768) currenttech = null;
		attackedtime = e.time;
		lastattacked = e.hsflag;
		flowdmgcombo = e.flowdmgcombo;
		blowdir = e.bk;
		if(e.hsflag == 6) setGroggy(true);
		else setGroggy(false);
		if(!isDefent(e.hsflag)) guardbutton = 0;
		
		if(!isDead()){
			applyStatusModifier(46,1,null);
			if(e.hsflag == 2) resetArgiStatusModifier(49,"downreset");
		}
		else{
			noticeDeadTeamMembers();
			playerDeadStatusModifier();
		}
		applyStatusModifier(126, 0, e.hitscp);
		
		AmpedModel m = stage.getModel(e.attacker);
		attackedModel = m;
		if( m instanceof PlayerModel ){
			PlayerModel pm = (PlayerModel)m;
			// A groggy hit opens a finish window for the attacker until time+1300.
			if(e.hsflag == 6) pm.finishoktime = time+1300;
			else pm.finishoktime = 0;
			pm.holdtarget = getID();
			GameSetting set = GameSetting.getSetting();
			// finishhit holds for hsflag 2, or for hsflag 4 when it was already set, and only if
			// adjust 3 is off or the event is a finish.
			if((e.hsflag == 2 || (pm.finishhit && e.hsflag == 4))
					&& (!set.isAdjust(3) || e.finish)) pm.finishhit = true;
			else pm.finishhit = false;
			if(getTeamAttack(pm)==0) setArgiStatusModifier(49,"damagecount",e.attacker);
			
			switch(e.id){
			case 166 : {
				switch(e.flags){
				case 1 : {
					// Only when both sides are alive and the hit was not guarded: the attacker is
					// sent to this player's position and plays the same hit script with the
					// reversed vector.
					if(!pm.isDead() && !isDead() && !isDefent(e.hsflag)){
						pm.toPos = new Vector3D();
						pm.toPos.set(pos);
						toPos=new Vector3D();
						toPos.set(e.x_add, e.y_add, e.z_add);
						if(e.hitscp != 32768){
							pm.av.set(-e.vx,-e.vy,-e.vz);
							pm.startScriptID(e.hitscp);
						}
					}
				} break;
				}
			} break;
			}
			
			if(e.hitscp == getKMethodID("hit_grenade_bow_sb1")){
				applyStatusModifier(175, pm.getID(), "grenade_bow");
			}
			
			pm.attackHitModelID = getID();
			// Counts a kill only when this hit left the player dead.
			if(isDead()) pm.killnum++;
		}
		else{
			attackerID = e.attacker;
		}
		endAttackInDamage();
		
		if(!isDead() && !isDefent(e.hsflag)){
			processDamageHitModifier(m);
		}
			
		for( int l=0;l<getAttackSize();l++ ){
			attackAt(l).attacked(m,1,"",e.hsflag);
		}
		return false;
	}
	
	private void noticeDeadTeamMembers(){
		AmpedModel[] am = stage.getTeamMembers(this);
		for(int i=0;i < am.length;i++){
			// The member array ends at the first null.
			if(am[i] == null) break;
			if(am[i] instanceof PlayerModel){
				PlayerModel pm = (PlayerModel)am[i];
				pm.setArgiStatusModifier(49, "memdead", getID());
			}
		}
	}
	
	private void processDamageHitModifier(AmpedModel am) {
		if( am instanceof PlayerModel ){
			PlayerModel attacker = (PlayerModel)am;
			boolean ismyplayer = getID() == am.getID();
			if(!ismyplayer && getTeamAttack(attacker)==0){
				setArgiStatusModifier(49,"damagehit",0);
				if(hasModifier(159)) removeStatusModifierType(159);
			}
		}
		else if(am instanceof ItemModel){
			PlayerModel attacker = ((ItemModel)am).getParent();
			if( attacker != null ){
				boolean ismyplayer = getID() == am.getID();
				if(!ismyplayer && getTeamAttack(attacker)==0){
					setArgiStatusModifier(49,"damagehit",0);
					if(hasModifier(159)) removeStatusModifierType(159);
				}
			}
		}
		else{
			setArgiStatusModifier(49,"damagehit",0);
			if(hasModifier(159)) removeStatusModifierType(159);
		}
	}
	
	public boolean processGuardEvent(BasicAmpedEvent e) {
		guardbutton = e.argi;
		// Guard lasts half of guardduration, time+500 by default.
		guardtime = time+guardduration/2;
		return false;
	}

	public boolean processAttackHit(int oldtime, PlayerAttackHitEvent e) {
		
		// Advances the frame by the time since oldtime; skipped while time is still 0.
		if(kframe != null && time != 0) kframe.addDt(time-oldtime);

		scpargi = e.finelv;
		if(e.scpid > 0){
			if(e.id == 46){
				// The upper 16 bits of scpid select the weapon and the lower 16 the method index,
				// so 0x00030005 means weapon 3, method 5.
				WeaponData wd = GameSetting.getSetting().getWeapon(e.scpid>>>16);
				RaldelinScript ks = wd.tec[0].getScriptModelData().getScript();
				setupScript(ks);
				callScript(ks, ks.getKClass().methods[e.scpid&65535], 0);
			}
			else callScriptID(e.scpid, 0);
		}
		for(int l=0;l<getAttackSize();l++){
			AttackModel act = attackAt(l);
			act.attacked(null, 1, "", 1);
		}
		if(e.prs > 0){
			KMath.getVec(dir,0,v3_1).scale(-e.prs);
			prsvec.add(v3_1);
		}
		return false;
	}

	public boolean processHoldDamage(BasicAmpedEvent e) {
		// An int[] payload is {HP, script}; a held player is released, and recovers if the script
		// fails to start.
		if(e.args!=null && e.args[0] instanceof int[]){
			int[] i = (int[])e.args[0];
			HP = i[0];
			if(holder!=null){
				holdRecovered();
				
				holder.holding = null;
				if(!startScriptID(i[1])) recoverPlayer();
				holder = null;
			}
		}
		else{
			HP = e.argi;
		}
		return false;
	}
	
	public boolean processChangeVoltage(BasicAmpedEvent e) {
		int oldlv = voltagelv;
		voltagelv = e.argi;
		// Keeps voltageval inside the band for the level: 3 is 1000, 2 is 600..999, 1 is 300..599,
		// 0 is below 300. Dropping from 1000 to level 2 gives 999; rising from 250 to level 1
		// gives 300.
		if(voltagelv == 3) voltageval = 1000;
		else if(voltagelv == 2) {
			if(voltageval>=1000) voltageval = 999;
			else if(voltageval<600) voltageval = 600;
		}
		else if(voltagelv == 1) {
			if(voltageval>=600) voltageval = 599;
			else if(voltageval<300) voltageval = 300;
		}
		else{
			if(voltageval>=300) voltageval = 299;
		}
		voltageStateChanged(oldlv,voltagelv);
		return false;
	}
	
	public boolean processChangeMP(BasicAmpedEvent e) {
		if(e.args == null) MP = e.argi;
		else {
			// args[0] carries the MP at index 0 and the modifier place at index 1.
			MP = RaldelinUtil.argi(e.args[0],0);
			applyStatusModifier(RaldelinUtil.argi(e.args[0],1),0,null);
		}
		return false;
	}

	public short emotionnum;
	public boolean ignoreRevive = false;
	public boolean continuedemo;

	public void processEmotionKGLset(KScript kx) {
	}
	
	public boolean processEmotion(PlayerEmotionEvent e) {
		// A rank-up payload (an Object[] of one Integer) and riding a vehicle both ignore the
		// emotion.
		if( isRankup(e.argv) ) return false;
		if( vehicle != null ) return false;
		emotionnum = (short)e.emoid;
		scpargi = e.argb;
		scpargv = e.argv;
		EmotionData d = GameSetting.getSetting().getEmotion(e.emoid);
		if( d != null ){
			// Runs before the script so the script sees rotenopen.
			checkRoten(e.argv);
			KScript ks = d.getScriptModelData().getScript();
			if(ks instanceof AmpedScript){
				((AmpedScript)ks).setAmpedModel(this);
				((AmpedScript)ks).isemotion = true;
			}
			processEmotionKGLset(ks);
			startScript(ks, ks.getKClass().getKMethod(d.scp) ,0);
		}
		if(d!=null){
			// Without emotion data, continuedemo keeps its old value.
			continuedemo = d.type == 1;
		}
		return false;
	}
	
	void checkRoten( Object arg )
	{
		rotenopen = false;
		if( !(arg instanceof Object[]) ) return;
		Object[] o = (Object[])arg;
		for( int i = 0; i < o.length; i++ ){
			if( !(o[i] instanceof String) ) continue;
			String info = (String)o[i];
			if( "roten".equals(info) ) rotenopen = true; 
		}
	}
	
	boolean isRankup(Object arg){
		if(arg == null) return false;
		if(!(arg instanceof Object[])) return false;
		Object[] o = (Object[])arg;
		if(o.length != 1) return false;
		if(o[0] == null) return false;
		if(!(o[0] instanceof Integer)) return false;
		return true;
	}

	public boolean processFlags(BasicAmpedEvent e) {
		int i = e.argi;
		// Bits: 1 controllable, 2 vanish, 4 battleoff, 8 visible, 16 layercol; 25 means
		// controllable, visible and layercol.
		controllable = (i&1)!=0;
		vanish = (i&2)!=0;
		battleoff = (i&4)!=0;
		visible = (i&8)!=0;
		layercol = (i&16)!=0;
		return false;
	}

	public boolean processRingout(PlayerRingoutEvent e) {
		if(vehicle != null) rideOffVehicle(false);
		holder = null;
		holding = null;
		HP = e.HP;
		attackdd = 0;
		attackdpitch = 0;
		attackddir = 0;
		currenttech = null;
		int scpid;
		// A nonzero scpid wins over the method name.
		if(e.scpid!=0) scpid = e.scpid;
		else scpid = getKMethodID(e.scp);
		startScriptID(scpid);
		if(isDead()){
			noticeDeadTeamMembers();
		}
		return false;
	}
	
	public boolean processRevive(PlayerScriptEvent e) {
		pos.set(e.x,e.y,e.z);
		todir = dir = e.dir;
		resetPlayer();
		int _hp = e.argi;
		// argi 0 or below gives full HP; otherwise it is scaled by 10, so 50 gives 500.
		if(_hp <= 0) HP = psd.MAXHP;
		else HP = _hp*10;
		MP = stage.getMaxMP(MP, psd.MAXMP);
		setVisible(stage.isReviveVisible());
		int wid = psd.abilityVal(23);
		if(wid>0) restoreWeapons(wid);
		else restoreWeapons();
		// Leaves any vehicle, then mounts the one from the accessory.
		if(vehicle != null) rideOffVehicle(false);
		AccessoryData accs = GameSetting.getSetting().getAccs(userinfo.accs);
		if(accs!=null && accs.vehicle!=0){
			VehicleContext vc = getVehicleContext(accs.vehicle);
			rideVehicle(vc);
		}
		recoverPlayer();
		rec.revive++;
		killnum = 0;
		return false;
	}

	public boolean processPlayerScript(PlayerScriptEvent e) {
		attackdd = 0;
		attackdpitch = 0;
		attackddir = 0;
		scpargi = e.argi;
		scpargv = e.argv;
		// A String argv names a weapon script; a Byte of -128 also locks action interrupts.
		if(e.argv instanceof String) startWeaponScript((String)e.argv);
		else startScriptID(e.scpid);
		if(e.argv instanceof Byte) {
			byte b = ((Byte)e.argv).byteValue();
			if(b == -128) lockactioninterrupt = true;
		}
		return false;
	}
	
	public boolean processSequence(PlayerSequenceEvent e) {
		int num = e.seqnum;
		for( int l=0;l<num;l++){
			PlayerEvent pe = e.eventAt(l);
			seqs.add(pe);
		}
		return false;
	}
	
	public boolean processUpdateUserInfo(BasicAmpedEvent e) {
		Stage _stage = stage;
		// A client checks the stage held by its connector.
		if(!stage.isServer()) _stage = GetAmped2.getAmped2().getStageConnector().getStage();
		if(!_stage.isUserdataReqEnabled()) return false;
		UserInfo ui = userinfo.clone();
		ui.setDiff((UserInfo)e.args[0]);
		if(!ignoreRevive) setUserInfo(ui);
		else setUserInfo(ui, false);
		recoverPlayer();
		return false;
	}
	
	public boolean processSetProperties(BasicAmpedEvent a_e) {
		AmpedProperty.Player property = (AmpedProperty.Player)a_e.args[0];
		setProperties(property);
		recoverPlayer();
		return false;
	}
	
	public boolean processResetRecord(BasicAmpedEvent a_e) {
		if(a_e.argi==1){
			rec.wpused = 0;
		}
		else{
			int g = rec.group;
			// Clearing the record keeps its group.
			rec.clear();
			rec.group = g;
		}
		
		return false;
	}

	public boolean processTryonUserInfo(BasicAmpedEvent a_e) {
		if(a_e.args == null) {
			tryonUserInfo = null;
			setUserInfo(userinfo,null,false);
		}
		else {
			UserInfo ui = userinfo.clone();
			ui.setDiff((UserInfo)a_e.args[0]);
			tryonUserInfo = ui;
			setUserInfo(ui, null, true);
		}
		recoverPlayer();
		return false;
	}
	
	public boolean processPlayerMark(BasicAmpedEvent a_e) {
		mark = a_e.argi;
		return false;
	}
	
	public boolean processPlayerChatMark(BasicAmpedEvent a_e) {
		// Stored one less, so argi 0 gives -1, the starting value.
		chatmark = a_e.argi-1;
		return false;
	}
	
	public boolean processWeaponCharge(BasicAmpedEvent a_e) {
		if(wp == null) return true;
		else if(a_e.args==null || !(a_e.args[0] instanceof int[])){
			// Shifts the stock one slot right within maxstock and puts the new weapon in slot 0,
			// so with maxstock 3, [a,b,c] becomes [x,a,b].
			System.arraycopy(wpstock, 0, wpstock, 1, wp.maxstock-1);
			wpstock[0] = a_e.argi;
		}
		else{
			// NPCs ignore the int[] forms.
			if(isNPC()) return false;
			int[] i = (int[])a_e.args[0];
			// {num} empties up to num filled slots from the back, or all of them for -1, and
			// counts only slots holding wpid as used.
			if(i.length==1){
				int clr = 0;
				int num = i[0];
				if(num==-1) num = wpstock.length;
				for(int m=wpstock.length-1;m>=0;m--){
					if(wpstock[m]==0) continue;
					if(wpstock[m]==wpid){
						wpnum--;
						rec.wpused++;
					}
					
					wpstock[m] = 0;
					if(++clr>=num) break;
				}
				// An empty front slot means the stock ran out, so the reload clock starts now.
				if(wpstock[0] == 0){
					wpreloadstart = time;
				}
			}
			else if(i.length==2){
				int num = i[0];
				// A different weapon in slot 0 is charged in place of wpid.
				boolean spwp = (wpstock[0]!=0 && wpid!=0 && wpstock[0]!=wpid);
				int chargewp = spwp ? wpstock[0] : wpid;
				WeaponData weapon = GameSetting.getSetting().getWeapon(chargewp);
				if(num==-1) num = weapon.maxstock;
				// The charge is capped by free space: with maxstock 5, 2 held and num 4, it
				// charges 3 and moves the held two to slots 3 and 4.
				int charge = (weapon.maxstock-countWeapons()<num) ? weapon.maxstock-countWeapons() : num;
				System.arraycopy(wpstock, 0, wpstock, charge, countWeapons());
				for(int m=0;m<charge;m++) wpstock[m] = chargewp;
			}
		}
		return false;
	}
	
	public boolean processWeaponReload(BasicAmpedEvent a_e) {
		return ! restoreWeapons();
	}
	
	public boolean processModifyStatus(StatusModifierEvent a_e) {
		StatusModifier m = StatusModifier.create(a_e.a);
		if(m == null) return false;
		m.id = a_e.mid;
		m.sec = a_e.sec;
		// The array grows by 10 when full; start runs after the lock is released.
		synchronized(this){
			if(modnum>=mods.length) mods = (StatusModifier[])RaldelinUtil.addArrayOrderNum(mods, m, 10);
			else mods[modnum] = m;
			modnum++;
		}
		m.start(this);
		return false;
	}
	
	public boolean processModifyStatusEnd(BasicAmpedEvent a_e) {
		if(a_e.args!=null && a_e.args[0] instanceof Object[]){
			Object[] o = (Object[])a_e.args[0];
			// Object[] forms: {mod,key,arg} sets an arg, {mod,key} resets it, {int[],flags} ends
			// each id with bit 1 as interrupt; other shapes do nothing.
			if(o.length == 3 && o[0] instanceof Integer && o[1] instanceof String && o[2] instanceof Integer){
				int mod = ((Integer)o[0]).intValue();
				String key = (String)o[1];
				int arg = ((Integer)o[2]).intValue();
				setArgiStatusModifier(mod, key, arg);
			}
			else if(o.length == 2 && o[0] instanceof Integer && o[1] instanceof String){
				int mod = ((Integer)o[0]).intValue();
				String key = (String)o[1];
				resetArgiStatusModifier(mod, key);
			}
			else if(o.length == 2 && o[0] instanceof int[] && o[1] instanceof Integer){
				int[] m = (int[])o[0];
				int flags = ((Integer)o[1]).intValue();
				boolean interrupt = (flags&1)!=0;
				for(int l=0;l<m.length;l++){
					modifyStatusEnd(m[l], interrupt);
				}
				return false;
			}
		}
		else if(a_e.args!=null && a_e.args[0] instanceof int[]){
			int[] m = (int[])a_e.args[0];
			for(int l=0;l<m.length;l++){
				modifyStatusEnd(m[l]);
			}
			return false;
		}
		else if(a_e.argi<0) resetStatusModifiers();
		else modifyStatusEnd(a_e.argi);
		return false;
	}
	
	private void modifyStatusEnd(int modid){
		modifyStatusEnd(modid, false);
	}
	
	private void modifyStatusEnd(int modid, boolean interrupt){
		StatusModifier mod;
		synchronized(this){
			int i = modifierIndexOf(modid);
			if(i<0) return;
			mod = mods[i];
			modnum--;
			// Closes the gap so mods stays packed in [0, modnum); finish runs outside the lock.
			if(i<modnum) System.arraycopy(mods, i+1, mods, i, modnum-i);
			mods[modnum] = null;
		}
		mod.finish(interrupt);
	}
	
	/**
	 * Returns a snapshot so modifiers may add or remove entries while callers loop.
	 */
	private synchronized StatusModifier[] getMods(){
		StatusModifier[] lmods = new StatusModifier[modnum];
		System.arraycopy(mods, 0, lmods, 0, modnum);
		return lmods;
	}
	
	public boolean applyStatusModifier(int place, int flags, Object arg){
		boolean res = false;
		StatusModifier[] lmods = getMods();
		for(int i=0;i<lmods.length;i++){
			if(lmods[i].modify(place, flags, arg)) res = true;
		}
		return res;
	}
	
	int getStatusModifierValue(int place){
		int val = 0;
		StatusModifier[] lmods = getMods();
		for(int i=0;i<lmods.length;i++){
			// Sums val over modifiers of this type; 0 when there are none.
			if(lmods[i].a.type==place){
				val += lmods[i].a.val;
			}
		}
		return val;
	}
	
	public boolean processChangeSpecial(int npcid, String scp) {
		avoidAttack(200);
		// npcid 0 leaves special mode; if the script fails, special is cleared and the player
		// recovers.
		if(npcid == 0){
			if(stage.isServer()){
				releaseCarryItem(5, 2, "hit_bc");
			}
			boolean b = startScript(scp);
			if(!b){
				setSpecial(0);
				recoverPlayer();
			}
		}
		else{
			if(vehicle != null) rideOffVehicle(false);
			setSpecial(npcid);
			startScript(scp);
		}
		lockactioninterrupt = true;
		return false;
	}
	
	public boolean processMaximizeVoltageRequest() {
		// Only the server in stage mode 16 adds voltage.
		if(stage.isServer()) if(stage.getStageMode() == 16) addVoltage(100);
		return false;
	}
	
	public void processItemClick(BasicAmpedEvent e) {
		return;
	}
	
	public void processStageCamera(BasicAmpedEvent e) {
		return;
	}
	
	public void processParamHP(int hp, Object[] info) {
		// In dungeon mode a player's damage goes to the shared HP and HP itself is left unchanged;
		// info may hold {newHP, alive}, where 0 means dead.
		if(stage.isDungeonMode() && npcid==-1){
			boolean dead = true;
			int newHP;
			if(info!=null && info[0] instanceof Integer[]){
				Integer[] i = (Integer[])info[0];
				newHP = i[0].intValue();
				dead = i[1].intValue()==0;
			}
			else newHP = hp;
			int damage = HP-newHP;
			if(stage.rule!=null){
				int shareHP = stage.rule.getSharedHP();
				if(shareHP!=-1){
					// A surviving player cannot empty the shared pool: shared 100 and damage 150
					// gives 99.
					if(!dead && shareHP-damage<=0) damage = shareHP-1;
					if(shareHP>0 && damage!=0){
						stage.processStageRule(2, this, new Object[]{this, new Integer(damage)});
					}
				}
			}
		}
		else{
			int prevHP = HP;
			HP = hp;
			// A death is recorded only when HP goes from above 0 to 0 or below.
			if(prevHP>0 && HP<=0) {
				rec.deadtime = stage.getTime()-stage.countdownstart;
				rec.diept++;
				rec.score = stage.addDieScore(rec.score);
				stage.processStageRule(0, null, this);
			}
		}
	}
	
	public void processRemoveModel(BasicAmpedEvent e) {
		return;
	}
	
}
