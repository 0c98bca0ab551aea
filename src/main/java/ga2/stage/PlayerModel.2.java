package ga2.stage;
import ga2.data.AbilityData;
import ga2.data.AccessoryData;
import ga2.data.AmpedStageData;
import ga2.data.NPCInfo;
import ga2.data.PlayerViewData;
import ga2.data.StageConstants;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.UserInfo;
import ga2.data.VehicleData;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.atk.AttackParam;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemActionEvent;
import java.util.Arrays;
import java.util.Comparator;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.scp.KClass;
import raldelin.scp.KMethod;
import raldelin.scp.RaldelinScript;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class PlayerModel extends AmpedModel implements StageConstants{

	private static final float[] wpreloadmap;
	private static final float[] contdefmap;

	//UserInfo
	UserInfo userinfo;

	//Player Data
	StagePlayerData psd;
	PlayerViewData pvd;

	//Script Info
	PlayerScriptInfo info = GameSetting.getSetting().scpinfo[0];

	//Status
	int rank;
	
	//Base type
	int basetype = -1;

	//Weapon
	public int wpid;
	public int[] wpstock = new int[10];
	public float wpreloadrate = 1;
	
	
	//Vehicle
	VehicleContext vehicle;

	//Action
	PlayerAction action;
	public float dir;//degree
	public int colmask = -1;

	public float coly;//Player-Ground距離算出のための、自身の原点から足裏までのY座標長
	public float colr;//Player
	public float footy;//Plyaer-Footの距離算出のための、原点上にない接触点のY座標（通常colyと同じ）
	public float footlen;//足の長さ一定のサポートがある場合に設定
	public final Rect3D colbndbody = new Rect3D();
	public final Rect3D atkbndbody = new Rect3D();

	//Script
	RaldelinScript basescp[];
	int tecscpnum;
	RaldelinScript tecscp[];
	String spinscp = "spin";

	//Params, computed in updateStatus
	public float wspd = 4;
	public float dspd = 7;
	public float jspd = 14;
	public float djspd = 7.5f;

	public float groggylimit = 10;
	public float pow = 1.0F;
	public float tpow = 1.0F;//power for tech
	public float spow = 1.0F;//power for slot
	public float def = 1.0F;
	public float contdef = 1.0F;

	public int featureflag;

	public float aimrange = 5;
	public float aimsight = 1;//for controller only

	public int jumpcount;
	public boolean slipenabled = false;

	public int mpusingrate = 100;

	//Techs
	StagePlayerData.Tech currenttech;
	int guardduration = 1000;
	int pguardduration = 150;


	PlayerModel holding;
	int voltagerate = 100;

	//Controller
	public Controller ctr;

	//Use When Player
	StageConnector con;


	/**
	 * Fills the first maxstock slots with wid and clears the rest. maxstock above 10 would overrun
	 * wpstock.
	 */
	boolean restoreWeapons(int wid){
		WeaponData w = GameSetting.getSetting().getWeapon(wid);
		int c = w.maxstock;
		int l;
		for(l=0;l<c;l++){wpstock[l] = wid;}
		for(l=c;l<wpstock.length;l++){wpstock[l] = 0;}
		return true;
	}

	/**
	 * Counts up to the last filled slot, so empty gaps below it are included.
	 */
	public int countWeapons(){
		for(int l=wpstock.length-1;l>=0;l--){
			if(wpstock[l] != 0){return l + 1;}
		}

		return 0;//empty
	}

	
	/**
	 * defsec is in seconds. defsec=10 at rate 1.0 gives 10000 ms, halved to 5000 in mode 7. Never
	 * below 100 ms.
	 */
	public int getWeaponReloadTime(int defsec){
		//0: default
		float t = defsec * 1000 * wpreloadrate;

		// Status modifier 143 rewrites the time in place through this array.
		Float ability[] = {t};

		applyStatusModifier(143, 0, ability);
		t = ability[0];

		//adjust
		if(stage != null){
			switch(stage.getStageMode()){
			case 7:
				t *= 0.5F;
				break;
			case 10:
				if(stage.unlimitedweapon){t = 100;}
				break;
			}
		}

		return Math.max(100, (int)t);
	}


	public void decreaseWeaponHolding(int num){
		if(stage.isServer() && holding != null){
			sendEvent(BasicAmpedEvent.create(holding.getID(), 36, new int[]{num}));
		}
	}

	public void increaseWeapon(int num){
		if(stage.isServer()){
			// The -1 second argument distinguishes this from decreaseWeaponHolding, which targets
			// the holder with one argument.
			sendEvent(BasicAmpedEvent.create(getID(), 36, new int[]{num, -1}));
		}
	}


	public void setSpecial(int sp){
		// Setting the same value does nothing. Otherwise status, scripts and modifiers are rebuilt
		// in that order, because initScripts depends on info from updateStatus.
		if(sp == psd.special){return;}
		psd.setSpecial(sp);
		updateStatus();
		initScripts();
		resetStaticStatusModifiers();
		if(sp <= 0){
			if(userinfo != null){
				pvd.set(userinfo.head, userinfo.face, userinfo.body, userinfo.deco, (short)psd.accs, userinfo.skin);
			}
		}else{
			NPCInfo npcInfo = GameSetting.getSetting().getNPCInfo(sp);
			if(npcInfo.changeavatar){
				pvd.set(npcInfo.head, npcInfo.face, npcInfo.body, npcInfo.deco, (short)psd.accs, npcInfo.skin);
			}else if(npcInfo.resetavator && userinfo != null){
				pvd.set(userinfo.head, userinfo.face, userinfo.body, userinfo.deco, (short)psd.accs, userinfo.skin);
			}
		}
		updatePlayerViewData();
		updateMatrix();
		updateBounds();

		if(ctr instanceof AiController){
			AiController aiCtr = (AiController)ctr;
			if(aiCtr.npcInfo != null){
				aiCtr.makeAttackList(aiCtr.npcInfo.tecFilter);
			}
		}
	}

	public boolean isSpecial(){
		if(psd.special > 0){return true;}
		return false;
	}

	public void updatePlayerViewData(){
	}

	public PlayerViewData getPlayerViewData(){
		return pvd;
	}


	public StageConnector getStageConnector(){
		return con;
	}



	////////////////////////////////////////////////////////////////////////////////
	void updateStatus(){
		int spd = getSpeed();
		pow = mapval(psd.STR, powmap);
		tpow = mapval(psd.TEC, powmap);
		if(GameSetting.getSetting().isAdjust(7)){tpow *= 0.85F;}
		spow = mapval(psd.SPD, powmap);
		def = mapval(psd.DEF, defmap()) * 0.90F;
		contdef = mapval(psd.DEF, contdefmap);
		wspd = mapval(spd, walkmap()) * 0.72F;
		dspd = getDashSpeed(spd);
		jspd = mapval(psd.JMP, jmpmap);
		aimrange = mapval(psd.TEC, rangemap) * 1.5F;//aim range
		aimsight = mapval(psd.TEC, sightmap);
		float wrr = mapval(psd.TEC, wpreloadmap);
		if(psd.hasAbility(45)){
			// Ability 45 adds a percentage. A sum of 20 turns a rate of 1.0 into 1.2.
			wrr += wrr * psd.sumAbility(45) / 100.0F;
		}
		wpreloadrate = wrr;
		// Ability 24 replaces the base type used for stamina and script info. initScripts reads
		// info, so updateStatus must run before it.
		int _basetype = psd.basetype;
		if(psd.hasAbility(24)){
			_basetype = psd.abilityVal(24);
		}
		switch(_basetype){
		case 0:
			groggylimit = 10;
			info = GameSetting.getSetting().scpinfo[0];
		break;

		case 1:
			groggylimit = 20;//stamina
			info = GameSetting.getSetting().scpinfo[1];
		break;
		case 2:
			groggylimit = 24;//stamina
			info = GameSetting.getSetting().scpinfo[2];
		break;
		case 3:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[3];
		break;
		case 8:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[5];
		break;
		case 9:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[6];
		break;
		case 28:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[9];
		break;
		case 4:
			groggylimit = 10;//stamina
			info = GameSetting.getSetting().scpinfo[4];
		break;
		case 25:
			groggylimit = 50;//stamina
			info = GameSetting.getSetting().scpinfo[3];
		break;

		default:
			groggylimit = 10;//stamina
			info = GameSetting.getSetting().scpinfo[0];
		break;
		}
		// The player action is rebuilt only when psd.basetype changes. An ability-24 override
		// changes groggylimit and info but not the action.
		if(basetype != psd.basetype){
			basetype = psd.basetype;
			createPlayerAction();
		}
		// One jump by default, plus ability 50 and modifier 128, never negative.
		jumpcount = Math.max(0, 1 + psd.sumAbility(50) + getStatusModifierValue(128));//number of jumps

		featureflag = 0;
		AbilityData ab[] = psd.getAbilities(43);
		for(int l=0;l<ab.length;l++){
			featureflag |= ab[l].val;
		}
		spinscp = "spin";
		ab = psd.getAbilities(54);
		// The last ability-54 entry with a non-empty script wins.
		for(int l=ab.length-1;l>=0;l--){
			if(RaldelinUtil.isNotEmpty(ab[l].script)){
				spinscp = ab[l].script;
				break;
			}
		}

		mpusingrate = 100 + psd.sumAbility(14);

		StyleData.Build bld = psd.build;
		// Must run first, because the scale check below reads the new scale.
		resetScale();
		// Padded by 0.1 and at least colr on each axis. It is scaled up only when the scale
		// exceeds 1.2.
		envboxbody.set(bld.colbnd).expand(0.1F);
		envboxbody.r = Math.max(envboxbody.r, bld.colr);
		envboxbody.s = Math.max(envboxbody.s, bld.colr);
		envboxbody.t = Math.max(envboxbody.t, bld.colr);
		if(scale.x > 1.2F){envboxbody.scale(scale.x);}
		colbndbody.set(bld.colbnd);
		atkbndbody.set(bld.atkbnd);

		coly = bld.coly;
		colr = bld.colr;
		footy = bld.footy;
		footlen = bld.footlen;
		colmask = psd.defColMask;

		voltagerate = 100 + psd.sumAbility(1);

		//guard duration shrinks with rank
		if(GameSetting.getSetting().isLanguage("kr")){
			if(rank >= 45){guardduration = 500;}
			else if(rank >= 36){guardduration = 600;}
			else if(rank >= 24){guardduration = 700;}
			else if(rank >= 12){guardduration = 800;}
			else if(rank >= 3){guardduration = 900;}
			else{guardduration = 1000;}
			pguardduration = 105;
		}else{
			pguardduration = GameSetting.getSetting().isAdjust(0) ? 75 : 150;
		}
	}

	/**
	 * Airborne time in ms: jspd/G is the rise, doubled for the fall. The current action must be a
	 * PlayerActionBattle with nonzero G.
	 */
	public int getJumpTime(){
		float jumpY = jspd;
		float G = Math.abs(((PlayerActionBattle)getPlayerAction()).G);
		int uniformVelocity = 0;
		return ((int)((float)jumpY/G * 2000)) + uniformVelocity * 2;
	}

	public float getJumpHigh(){
		int time = getJumpTime();
		float jumpY = jspd;
		// Equals jspd*seconds/4, which is jspd²/(2G), the peak height.
		return jumpY * 0.001F * time * 0.5f * 0.5f;
	}

	public int getWJumpTime(){
		float jumpY = djspd;
		float G = Math.abs(((PlayerActionBattle)getPlayerAction()).G);
		int uniformVelocity = 0;
		return ((int)((float)jumpY/G * 2000)) + uniformVelocity * 2;
	}

	public float getWJumpHigh(){
		int time = getWJumpTime();
		float jumpY = djspd;
		return jumpY * 0.001F * time * 0.5f * 0.5f;
	}

	/**
	 * Linear lookup with one table step per 10 points: v=25 gives m[2] + (m[3]-m[2])*0.5. The
	 * table needs at least two entries.
	 */
	static float mapval(int v, float[] m){
		int idx = v/10;
		int idx1 = v/10+1;
		if(idx < m.length-1){
			idx = KMath.clamp(v/10, 0, m.length-1);
			idx1 = KMath.clamp(v/10+1, 0, m.length-1);
			return m[idx] + (m[idx1] - m[idx]) * ((v%10) * 0.1F);
		}else{
			//extrapolate beyond the last entry
			idx = m.length - 2;
			idx1 = m.length - 1;
			return m[idx1] + (m[idx1] - m[idx]) * 0.1F * (v - idx1 * 10);
		}
	}


	public int getSpeed(){
		int spd = psd.SPD;
		if(vehicle != null){
			VehicleData vd = GameSetting.getSetting().getVehicle(vehicle.vehicleid);
			// Parts type 18 uses TEC instead of SPD for speed. resetScale also fixes such vehicles
			// at scale 1.
			if(vd != null && vd.parts == 18){
				spd = psd.TEC;
			}
		}
		return spd;
	}

	public float getDashSpeed(int spd){
		return getDashSpeed(spd, false);
	}

	public float getDashSpeed(int spd, boolean process_slip){
		if(process_slip){
			// While slipping, the walk curve and factor are used, matching wspd.
			if(slipenabled){return mapval(spd, walkmap()) * 0.72f;}//延滑時補正
			return mapval(spd, dashmap()) * 0.82f;
		}
		return mapval(spd, dashmap()) * 0.82f;
	}

	public void resetScale(){
		if(vehicle != null
				&& GameSetting.getSetting().getVehicle(vehicle.vehicleid).parts == 18){
			float sc = 1.0f;
			scale.set(sc, sc, sc);
		}else{
			float sc = psd.build.basescale * psd.scale;
			scale.set(sc, sc, sc);
		}
	}

	public void flushTechScripts(){
		//Tech
		for(int l=0;l<psd.tec.length;l++){
			if(psd.tec[l] == null || psd.tec[l].data == null){continue;}
			psd.tec[l].data.flush();
		}

		//Weapon
		if(wpid != 0){
			WeaponData wd = GameSetting.getSetting().getWeapon(wpid);
			for(int l=0;l<wd.tec.length;l++){
				if(wd.tec[l] == null){continue;}
				wd.tec[l].flush();
			}
		}
	}



	////////////////////////////////////////////////////////////////////////////////

	public void initScripts(){

		//base call scripts
		basescp = new AmpedScript[info.basescp.length];
		for(int l=0;l<basescp.length;l++){
			ScriptModelData bd = (ScriptModelData)ResourceManager.getResource("/action/" + info.basescp[l]).getContent();
			basescp[l] = bd.getScript();
			setupScript(basescp[l]);
		}

		//Tec feature
		tecscpnum = 0;
		tecscp = new RaldelinScript[20];

		//sort techs by source level
		Comparator c = new Comparator(){public int compare(Object obj, Object obj1){
			if(obj instanceof StagePlayerData.Tech && obj1 instanceof StagePlayerData.Tech){
				StagePlayerData.Tech t1 = (StagePlayerData.Tech)obj;
				StagePlayerData.Tech t2 = (StagePlayerData.Tech)obj1;
				return (t1.srclv == t2.srclv) ? 0 : (t1.srclv > t2.srclv) ? 1 : -1;
			}
			return 0;
		}};

		// Only the first tecnum techs are ordered, by ascending srclv. Arrays.sort is stable, so
		// ties keep their slot order.
		StagePlayerData.Tech tmp[] = new StagePlayerData.Tech[psd.tecnum];
		System.arraycopy(psd.tec, 0, tmp, 0, tmp.length);
		Arrays.sort(tmp, c);

		for(int l=0;l<tmp.length;l++){

			StagePlayerData.Tech t = tmp[l];
			TechData td = t.data;

			KClass kc = null;

			ScriptModelData scm = td.getScriptModelData();
			if(scm != null){
				kc = scm.kclass;
			}else{
				if(GameSetting.getSetting().openallmemenabled && stage != null && !stage.isServer()){System.out.println(l + ":init script failed:" + psd.accs);}
			}

			int ksi = -1;
			RaldelinScript ks = null;

			if(kc != null){

				//base call scripts
				ks = null;
				int j;
				for(j=0;j<basescp.length;j++){
					if(kc == basescp[j].getKClass()){
						ksi = j;
						ks = basescp[j];
						break;
					}
				}

				if(ks == null){
					//tec feature scripts
					for(j=0;j<tecscpnum;j++){
						if(tecscp[j].getKClass() == kc){
							// Feature scripts are numbered after the base scripts, so one index
							// space covers both arrays.
							ksi = j + info.basescp.length;
							ks = tecscp[j];
							break;
						}
					}
				}

				if(ksi < 0){
					ks = (RaldelinScript)kc.newInstance();
					if(ks != null){
						setupScript(ks);
						// Stores the new instance at tecscp[tecscpnum], then advances the count.
						// More than 20 distinct feature classes would overrun tecscp.
						tecscp[(ksi = tecscpnum++ + info.basescp.length) - info.basescp.length] = ks;
					}
				}
			}

			//method id: script index in the upper bits, method index in the low byte
			t.kmid = new int[td.scp.length];
			if(ks != null){
				for(int j=0;j<t.kmid.length;j++){
					KMethod _km = ks.getKClass().getKMethod(td.scp[j]);
					if(_km != null){
						t.kmid[j] = _km.idx | (ksi * 256);
					}
				}
			}
		}
	}

	public void setupScript(RaldelinScript s){
		if(s instanceof AmpedScript){
			AmpedScript ampedScript = (AmpedScript)s;
			ampedScript.setAmpedModel(this);
			// Uses psd.basetype, not the ability-24 override. Other types leave basemove
			// unchanged.
			switch(psd.basetype){
			case 0:ampedScript.basemove = 1.0F;break;
			case 1:ampedScript.basemove = 0.7F;break;
			case 2:ampedScript.basemove = 0.5F;break;
			case 3:
			case 8:
			case 9:ampedScript.basemove = 0.3F;break;
			}
		}
	}

	@Override
	public void setStageEntry(AmpedStageData.Entry e){
		setStageEntry(e, -2);
	}

	@Override
	public void setStageEntry(AmpedStageData.Entry e, int group){
		super.setStageEntry(e, group);
		// Reads stageEntry only after the superclass call has run.
		if(psd != null && psd.altitudeAutoSet){
			if(stageEntry != null){
				psd.altitude = stageEntry.loc.y;
			}
		}
	}






	////////////////////////////////////////////////////////////////////////////////

	public VehicleContext getVehicleContext(){
		return vehicle;
	}


	public boolean ridingVehicle(){
		if(vehicle != null){return true;}
		return false;
	}

	/**
	 * target is a VehicleContext or an Object[] {context, Integer script id or Position}. Script
	 * id 0 starts nothing.
	 */
	void rideVehicle(Object target){
		// Riding twice is rejected; rideOffVehicle must run first.
		if(vehicle != null){throw new IllegalStateException("already equiped : " + vehicle);}

		int scpid = 0;//Pickitemスクリプトメソッド実行
		VehicleContext vc;
		if(target instanceof VehicleContext){
			vc = (VehicleContext)target;
		}else{
			Object[] pair = (Object[])target;
			vc = (VehicleContext)pair[0];
			if(pair[1] instanceof Integer){
				scpid = ((Integer)pair[1]).intValue();
			}else{
				setPosition((Position)pair[1]);
			}
		}

		vehicle = vc;
		vc.lastowner = getID();

		psd.setVehicle(vc.vehicleid);

		updateStatus();
		initScripts();
		resetStaticStatusModifiers();

		if(scpid != 0){startScriptID(scpid);}
	}

	public void rideAccsVehicle(){
		AccessoryData accs = GameSetting.getSetting().getAccs(userinfo.accs);
		if(accs != null && accs.vehicle != 0 && (vehicle == null || vehicle.vehicleid != accs.vehicle)){
			VehicleContext vc = getVehicleContext(accs.vehicle);
			rideVehicle(vc);
		}
	}

	void rideOffVehicle(boolean useup){
		if(vehicle == null){throw new NullPointerException("player[" + getName() + "] has no vehicle");}

		AmpedModel m = stage.getModel(scpargi);
		if(m instanceof ItemModel && ((ItemModel)m).isPickable()){
			if(action instanceof PlayerActionCannon){
				PlayerActionCannon pa = (PlayerActionCannon)action;
				((ItemModel)m).dir = pa.basedir;
			}
		}

		psd.setVehicle(0);
		vehicle = null;

		updateStatus();
		initScripts();
		resetStaticStatusModifiers();
	}



	public void equipCarryItem(int id){
		if(!stage.isServer()){return;}
		if(vehicle != null){return;}

		VehicleContext ctx = getVehicleContext(id);
		ctx.weapon = true;
		BasicAmpedEvent e = BasicAmpedEvent.create(getID(), 50, ctx);
		// Lock is taken before the equip event is sent.
		sendLock();
		sendEvent(e);
	}

	VehicleContext getVehicleContext(int id){
		VehicleData d = GameSetting.getSetting().getVehicle(id);
		VehicleContext ctx = new VehicleContext();
		ctx.lastowner = getID();
		ctx.vehicleid = id;
		ctx.life = d.life;
		ctx.HP = d.HP * 10;
		return ctx;
	}

	public void shootCarryItem(Vector3D lpos, AttackParam ap){
		shootCarryItem(lpos, ap, false);
	}

	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction){
		shootCarryItem(lpos, ap, isFollowAction, false);
	}

	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction, boolean withouttech){
		shootCarryItem(lpos, ap, isFollowAction, withouttech, false);
	}

	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction, boolean withouttech, boolean setparent){
		if(!stage.isServer()){return;}
		if(vehicle == null){return;}

		VehicleContext ctx = vehicle;
		// Event 52 is sent even for ridden vehicles, which return below without spawning an item.
		sendEvent(BasicAmpedEvent.create(getID(), 52));

		//ridden vehicles are not thrown
		if(GameSetting.getSetting().getVehicle(ctx.vehicleid).basemotion.indexOf("ride") >= 0){
			return;
		}
		ItemModel im = stage.createItem();
		im.setVehicleContext(ctx);
		im.pos.set(0, 0, 0).transform(mat);

		im.dir = dir;
		if(setparent){im.parentid = getID();}
		if(action instanceof PlayerActionCannon){
			PlayerActionCannon pac = (PlayerActionCannon)action;
			im.dir = pac.basedir;
		}
		stage.addModel(im, stage.nextID());
		stage.server.notifyModelAdded(im);

		// Further changes go to the clone, so the caller's ap object is not assigned to.
		ap = (AttackParam)ap.clone();
		if(currenttech != null && currenttech.data != null && !withouttech){
			TechData td = currenttech.data;
			ap.damage *= td.damage * pow;
			// Falls back to the tech damage when the tech defines no positive groggydamage.
			ap.groggydamage *= (float)(td.groggydamage > 0 ? td.groggydamage : td.damage);
			ap.button = td.button;
			// Priority is the param attr, then the tech attr, then the player's base attr.
			ap.attr = ap.attr != 0 ? ap.attr : td.attr != 0 ? td.attr : psd.baseattr;
		}

		// Action 6 for a normal throw, 9 for a follow action.
		ItemActionEvent e = ItemActionEvent.create(im, !isFollowAction ? 6 : 9, lpos.x, lpos.y, lpos.z, ap);
		stage.sendEvent(e);

		// The item is spawned and thrown first, then broken at zero life.
		if(ctx.life == 0){
			im.broken();
		}
	}

	public void takeCarryItem(PlayerModel attacker){
		if(!stage.isServer()){return;}
		if(vehicle == null){return;}
		if(attacker == null){return;}

		VehicleContext ctx = vehicle;
		sendEvent(BasicAmpedEvent.create(getID(), 52));

		if(ctx == null){return;}
		VehicleData vd = GameSetting.getSetting().getVehicle(ctx.vehicleid);
		if(vd == null){return;}

		// An attacker already carrying keeps nothing. The victim has still lost the item via event
		// 52.
		if(attacker.vehicle != null){return;}

		attacker.sendLock();
		// Parts type 18 is released but never handed over.
		if(vd.parts != 18){
			attacker.sendEvent(BasicAmpedEvent.create(attacker.getID()
				, 50, new Object[]{ctx, new Integer(getKMethodID("pickItem2"))}));
		}
	}

	public int damageCarryItem(int d){
		// Clients get a fixed 10; only the server tracks life.
		if(!stage.isServer()){return 10;}
		if(vehicle == null){return 0;}

		VehicleContext ctx = vehicle;
		if(!ctx.isUnbreakable()){
			ctx.life = Math.max(0, ctx.life - d);
		}

		//notify that the carried item broke
		if(ctx.life == 0 && stage.isServer()){
			BasicAmpedEvent e = BasicAmpedEvent.create(getID(), 53);
			sendEvent(e);
		}
		
		return ctx.life;
	}

}
