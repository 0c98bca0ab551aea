package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.PlayerViewData;
import ga2.data.StageConstants;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.VehicleData;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.atk.GuardParam;
import ga2.stage.atk.ShootAttack;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemActionEvent;
import ga2.stage.event.ItemScriptEvent;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Hashtable;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.scp.KMethod;
import raldelin.util.RaldelinUtil;

/**
 * StageModelの現在のプレイヤーの状態を表現します
 *
 */

public class PlayerModel extends AmpedModel implements StageConstants{

	int time;
	public int guardmode;
	public int areahash;
	//キャラクタデータ
	UserInfo userinfo;
	int npcid = -1;
	StagePlayerData psd;
	PlayerViewData pvd;
	//現在の武器
	public int wpid;
	public WeaponData wp;
	public int wpnum;
	public int[] wpstock = new int[10];
	public int wpreloadtime=1000;



	//現在乗っている乗り物
	VehicleContext vehicle;
	//実際にプレイヤーを動かしているアクション
	PlayerAction action;
	//現在のプレイヤーの座標系の状態
	public int state;
	private int battlestate;
	/** 座標のY軸を中心とした回転角度 */
	public float dir;
	float todir;
	public boolean layercol=true;
	//その他のModelとの当たり判定に使うボックス
	public final Rect3D colbnd = new Rect3D();
	//胴体のみの当たり判定(ジャマー等)
	public final Rect3D colbndbody  = new Rect3D();
	//ダメージ判定用ボックス
	public final Rect3D atkbnd = new Rect3D();

	public final Rect3D atkbndbody = new Rect3D();

	public float ringoutgauge = 1;
	//体力
	public int HP = 1000;
	//気力
	public int MP = 100;
	//特殊状態フラグ
	public int featureflag;

	public int level;
	public PlayerRecord rec = new PlayerRecord();

	//Player固有の機能

	/** 非表示かどうか */
	boolean vanish;
	/** 操作できるかどうか */
	boolean controllable;
	/** バトルを無視するかどうか */
	boolean battleoff;

	public int matchingflags;

	public boolean boss = false;
	//マーク
	int mark;
	//チャットをした時間
	int chatmark = -1;

	public int gutsnum;
	public int pinchHP = 0;

	public int abrevivenum;
	public boolean abrevived;



	StagePlayerData.Tech currenttech;

	public int attackHitModelID;

	int voltagelv;



	public Controller ctr;
	StageServerPlayerEntry entry;

	public ArrayList log = new ArrayList();



	final GuardParam guardp = new GuardParam();

	int modnum;
	StatusModifier[] mods = new StatusModifier[20];



	UserInfo tryonUserInfo;
	public boolean rotenopen=false;
	public short emotionnum;
	public int parentid=-1;
	public int gentargetid=-1;

	public int starttime;

	/* Avatar Change */
	/** 一時的なアバターへの着せ替えを有効にするフラグ */
	public boolean uiavatarenabled;
	/** 一時的なアバター着せ替え用パラメータ */
	public short thead,tface,tbody=20,tdeco;
	public int tskin;
	public boolean continuedemo;


	Hashtable<String,Long> skilltimelimits;
	Hashtable<String,Byte> skillusablenum;
	
	public void burnUpCarryItem(Vector3D lpos){
		// Only the server turns a carried vehicle into a stage item; clients receive it through
		// notifyModelAdded and the events below.
		if(!stage.isServer()) return;
		if(vehicle == null) return;
		VehicleContext ctx = vehicle;
		VehicleData vd = GameSetting.getSetting().getVehicle(ctx.vehicleid);
		sendEvent(BasicAmpedEvent.create(getID(),52));
        // Each burn-up costs one life unless the vehicle is unbreakable. Base type 3 is always
        // forced to 0 lives, so it breaks at once.
        if(!ctx.isUnbreakable()) ctx.life--;
        if(GameSetting.getSetting().getVehicle(ctx.vehicleid).basetype==3)
            ctx.life = 0;
        // HP is refilled to ten times the configured value, e.g. 50 becomes 500.
        ctx.HP = vd.HP*10;
        ItemModel im = stage.createItem();
        im.setVehicleContext(ctx);
        // lpos is in the player's local space and is moved into world space through this player's
        // matrix.
        im.pos.set(lpos).transform(mat);
        if(action instanceof PlayerActionCannon){
        	PlayerActionCannon pa = (PlayerActionCannon)action;
        	im.dir = pa.basedir;
        }
        // The item must be added to the stage and announced before any event that refers to it is
        // sent.
        stage.addModel(im, stage.nextID());
        stage.server.notifyModelAdded(im);
        if(ctx.life==0){
            im.broken();
        }else{
            KMethod km = im.getKMethod("burnup");
            if(km!=null){
                ItemScriptEvent e = ItemScriptEvent.create(im,km.idx,0,null);
                stage.sendEvent(e);
            }
        }
        ItemActionEvent e;
        if(im.itemdata.basemotion.equals("carry")){
            e = ItemActionEvent.create(im,1,0,0,0);
            stage.sendEvent(e);
        }else if(im.itemdata.basetype == 2){
        	e = ItemActionEvent.create(im,1,0,0,0);
            stage.sendEvent(e);
        }else{
            e = ItemActionEvent.create(im,0,0,0,0);
            stage.sendEvent(e);
        }
        im.updateMatrix();
	}
	
	
	public boolean releaseCarryItem(float damage,int hsflag,String hs){
		return releaseCarryItem(damage,hsflag,hs,null);
	}
	
	public boolean releaseCarryItem(float damage,int hsflag,String hs,PlayerModel attacker){
		if(vehicle==null) return false;
		VehicleData d = GameSetting.getSetting().getVehicle(vehicle.vehicleid);
		// For vehicles whose parts value is not 18, only hsflag 2, 3 or 4 drop the item. An
		// attacker takes it over; with no attacker it is shot away unless hs is "hit_nop". This
		// branch always returns false.
		if(d.parts!=18){
			if(hsflag==2||hsflag==4||hsflag==3){
				if(attacker!=null){
					takeCarryItem(attacker);
				}else{
					if(!hs.equals("hit_nop")){
		    			ShootAttack sa=new ShootAttack(0.2f,200f,0,3f,1f);
		    			shootCarryItem(v3_1.set(0.0f,0.6f,1),sa);
					}
		    	}	
	    	}
		}else{
			// Damage is scaled by ten before it is subtracted, so damage 2.5 removes 25 vehicle
			// HP. The floor is 1 when hsflag is 5 or 7, so those hits never bring it to 0;
			// otherwise it stops at 0. The method returns true when HP reaches 0 or hsflag is 3.
			vehicle.HP = Math.max(hsflag==5||hsflag==7?1:0,vehicle.HP - (int)(damage*10));
			if(vehicle.HP==0||hsflag==3){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void setGroup(int group_){
		super.setGroup(group_);
    	rec.group = group_;
	}
	public void setEntryID(int eid){
		userinfo.entryid = eid;
		rec.entryid = eid;
	}
	public int getEntryID(){
		return userinfo.entryid;
	}
	public String getName(){
		if(gentargetid!=-1){
			PlayerModel pm = stage.getPlayerForModelID(gentargetid);
			// The user name is used as a format string, with the target's name as its argument. An
			// empty string is used when the target is missing or has no name.
			return new Formatter().format(userinfo.name,pm!=null&&RaldelinUtil.isNotEmpty(pm.getName())?pm.getName():"").toString();
		}else{
			return userinfo.name;
		}
	}
	public PlayerAction getPlayerAction(){
		return action;
	}
	public PlayerAction.Action getAction(){
		return action.action;
	}
	//パーティクルを表示するアクションをかえるか
	public int getPlayerActionID(){
		return getPlayerActionID(false);
	}
	public int getPlayerActionID(boolean isguard){
    	if(isguard){
    		if(guardp.stat==5)return 10;
    		if(guardp.stat==7)return 11;
    		return -1;
    	}else{
    		PlayerAction.Action pa = getAction();
    		
    		// When not guarding, action must be a PlayerActionBattle unless the current action is
    		// a DoubleJumpAction, because of the cast.
    		if(pa instanceof PlayerActionBattle.DoubleJumpAction||((PlayerActionBattle)action).doublejumped>0){
				return 9;
    		}
    		//技
    		StagePlayerData.Tech tech = currenttech;
    		if(tech==null){
    			//最後の以前の攻撃で追い討ちの時
    			if(attacks!=null&&attacks.size()>0){
	    			Attack a = (Attack)attacks.get(attacks.size()-1);
		    		if(a.ap.button==10){
		    			return 6;
		    		}
    			}
	    		return -1;
	    	}
    		// The state-specific checks must stay ahead of the plain button checks, which would
    		// otherwise match first.
    		if(tech.data.states==8&&tech.data.button==1){
    			return 2;
    		}else if(tech.data.states==8&&tech.data.button==2){
    			return 3;
	    	}else if(tech.data.states==272&&tech.data.button==1){
    			return 4;
    		}else if(tech.data.states==272&&tech.data.button==2){
    			return 5;
    		}else if(tech.data.states==512&&tech.data.button==1){
    			return 4;
    		}else if(tech.data.states==512&&tech.data.button==2){
    			return 5;
    		}else if(tech.data.states==1024&&tech.data.button==1){
    			return 4;
    		}else if(tech.data.states==1024&&tech.data.button==2){
    			return 5;
    		}else if(tech.data.button==1){
    			return 0;
    		}else if(tech.data.button==2){
    			return 1;
    		}else if(tech.data.button==10){
    			return 6;
    		}else if(tech.data.button==5&&(tech.data.requires==0||(tech.data.requires&0x2000)!=0||(tech.data.requires&0x4000)!=0)){
    			return 7;
    		}else if(tech.data.button==5&&(tech.data.requires&0x8000)!=0){
    			return 8;
    		}else if((tech.data.requires&0x1000)!=0){
    			return 9;
    		}
    		return -1;
    	}
	}
	public StagePlayerData getStagePlayData(){
		return psd;
	}
	@Override
	public AmpedProperty getProperties(){
		AmpedProperty.Player t = new AmpedProperty.Player();
		t.id = getID();

		// For an NPC only its id, entry id, boss flag and level are sent. Full user info is added
		// only when LAN play is enabled.
		if(npcid>=0){
			t.npcid = npcid;
			t.npceid = userinfo.entryid;
			t.npcboss = boss;
			t.level = level;
			if(GameSetting.getSetting().lanplayenabled){
				t.ui = userinfo;
			}
			if(stageEntry!=null&&(stageEntry.getOptionParam("npcid")!=null||stageEntry.getOptionParam("ref")!=null)){
				t.entryName = stageEntry.name;
			}
		}else{
			t.ui = userinfo;
		}
		t.x = pos.x;
		t.y = pos.y;
		t.z = pos.z;
		t.dir = dir;
		t.todir = todir;
		// Bit layout: 1 controllable, 2 vanish, 4 visible, 8 battleoff. setProperties decodes the
		// same bits, so both must change together.
		int flags = (controllable?1:0)|(vanish?2:0)|(visible?4:0)|(battleoff?8:0);
		t.group = getGroup();
		t.voltagelv = voltagelv;
		t.mark = mark;
		t.chatmark = chatmark;
		t.flags = flags;
		t.guardmode = guardmode;
		t.areahash = areahash;
		// In lounge mode HP, MP and weapon stock are left out of the snapshot.
		if(!stage.isLoungeMode()){
			t.HP = HP;
			t.MP = MP;
			// The array itself is shared, not copied.
			t.wpstock = wpstock;
			t.wpnum = wpnum;
		}
		t.matchingflags = matchingflags;
		t.special = psd.special;
		t.vc = vehicle;

		if(state==128){
			t.sit = true;
		}else{
			t.sit = false;
		}
		if(entry!=null){
			t.roten = entry.userinfo.condition == 4;
			t.rotenargv = t.roten ?scpargv :null;
		}
		t.emonum = emotionnum;
		t.continuedemo = continuedemo;
		t.layercol = layercol;
		if(this.tryonUserInfo!=null){
			t.enableTryon = true;
			t.tryonStyle = tryonUserInfo.style;
			t.tryonHead = tryonUserInfo.head;
			t.tryonFace = tryonUserInfo.face;
			t.tryonBody = tryonUserInfo.body;
			t.tryonDeco = tryonUserInfo.deco;
			t.tryonAccs = tryonUserInfo.accs;
			t.tryonSkin = tryonUserInfo.skin;
			t.tryonBuild = tryonUserInfo.build;
		}
		if(psd.altitudeEnabled) t.altitude = psd.altitude;
		t.parentid = parentid;
		t.gentargetid = gentargetid;
		t.uiavatarenabled = uiavatarenabled;
		t.thead = thead;
		t.tface = tface;
		t.tbody = tbody;
		t.tdeco = tdeco;
		t.tskin = tskin;
		t.attackHitModelID = attackHitModelID;
		t.abrevivenum = abrevivenum;
		t.abrevived = abrevived;

		t.modnum = modnum;
		t.mods = mods;
		return t;
	}


	public void setProperties(AmpedProperty.Player t){
		//エントリの反映
		UserInfo ui;
		// The try-on info must be set up first, because ui below may point to it.
		if(t.enableTryon){
			if(this.tryonUserInfo==null) tryonUserInfo = new UserInfo();
			tryonUserInfo.style = t.tryonStyle;
			tryonUserInfo.head = t.tryonHead;
			tryonUserInfo.face = t.tryonFace;
			tryonUserInfo.body = t.tryonBody;
			tryonUserInfo.deco = t.tryonDeco;
			tryonUserInfo.accs = t.tryonAccs;
			tryonUserInfo.skin = t.tryonSkin;
			tryonUserInfo.build = t.tryonBuild;
		}else{
			this.tryonUserInfo = null;
		}

		NPCInfo ni = null;
		if(t.npcid>=0){
			npcid = t.npcid;
			level = t.level;
			ni = GameSetting.getSetting().getNPCInfo(npcid);
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2!=null&&ga2.isLanPlay()&&GameSetting.getSetting().lanplayenabled&&t.ui!=null){
				if(!ni.name.equals(t.ui.name)) ni.name = t.ui.name;
			}
			userinfo = new UserInfo();
			userinfo.set(ni);
			parentid = t.parentid;
			gentargetid = t.gentargetid;
			if(t.uiavatarenabled){
				userinfo.head = t.thead;
				userinfo.face = t.tface;
				userinfo.body = t.tbody;
				userinfo.deco = t.tdeco;
				userinfo.skin = t.tskin;
			}
			userinfo.entryid = t.npceid;
			boss = t.npcboss;
			ui = userinfo;
			if(t.entryName!=null){
				stageEntry = stage.getStageData().getEntry(t.entryName);
			}
		}else{
			level = 0;
			userinfo = t.ui;
			ui = t.enableTryon?tryonUserInfo:userinfo;
		}


		// StagePlayerData is rebuilt before updateStatus, initScripts and the view data, which
		// read from it.
		psd = new StagePlayerData();
		short accs;
		if(t.npcid>=0){
			psd.setNPC(npcid);
			psd.setLevel(level);
			accs=ui.accs;
		}else{
			psd.set(stage,ui);
			accs = (short)psd.accs;
		}
		//ability等の更新
		updateStatus();
		initScripts();
		resetStatusModifiers();
		pvd = new PlayerViewData();
		pvd.set(ui.head,ui.face,ui.body,ui.deco,accs,ui.skin);
		if(ni!=null){
			setAvatar(ni.getChangeAvatar());
			// The NPC's own skin replaces the view skin only when both are nonzero.
			if(pvd.skin!=0&&ni.skin!=0){
				pvd.set(pvd.head,pvd.face,pvd.body,pvd.deco,pvd.accs, ni.skin);
			}
		}
		updatePlayerViewData();
		pos.set(t.x,t.y,t.z);
		dir = t.dir;
		todir = t.todir;
		setGroup(t.group);
		HP = t.HP;
		MP = t.MP;
		voltagelv = t.voltagelv;
		mark = t.mark;
		chatmark = t.chatmark;
		int flags = t.flags;
		controllable = (flags&1)!=0;
		vanish = (flags&2)!=0;
		setVisible((flags&4)!=0);
		battleoff = (flags&8)!=0;
		guardmode = t.guardmode;
		areahash = t.areahash;
		matchingflags = t.matchingflags;
		//アイテム
		if(t.wpstock!=null){
			wpstock = t.wpstock;
		}
		wpnum = t.wpnum;
		// Weapon 0 means the style's default weapon.
		wpid = userinfo.weapon!=0?userinfo.weapon:GameSetting.getSetting().getStyle(userinfo.style).defweapon;
		WeaponData d = GameSetting.getSetting().getWeapon(wpid);
		if((wp=d)!=null){
			wpreloadtime=getWeaponReloadTime(wp.reloadtime);
		}
		if(t.special!=0){
			setSpecial(t.special);
		}
		VehicleContext _v = t.vc;
		// Any current vehicle is left before the received one is boarded.
		if(vehicle!=null){
			rideOffVehicle(true);
		}
        if(_v!=null){
            rideVehicle(_v);
        }


		// Checked after HP has been assigned from t.
		if(isDead()){
			startScript("dead");
		}
		updateMatrix();
		updateBounds();

		if(t.sit){
			state = 128;
		}
		rotenopen = t.roten;
		if(t.roten){
			this.scpargv = t.rotenargv;
		}
		emotionnum = t.emonum;
		continuedemo = t.continuedemo;
		layercol = t.layercol;

		if(psd.altitudeEnabled) psd.altitude = t.altitude;
		attackHitModelID = t.attackHitModelID;
		abrevivenum = t.abrevivenum;
		abrevived = t.abrevived;
		// The count is taken before the loop, so modifiers appended in this pass are never matched
		// against later entries of t.mods.
		int lmodnum = modnum;
		// A modifier equal to an existing one only updates that one's variables. New ones are
		// appended, growing the array by 10 when it is full, then bound to this player and
		// restarted at the current time. Existing modifiers absent from t are kept.
		for(int i=0;i<t.modnum;i++){
			int p =0;
			for(p=0;p<lmodnum;p++){
				if(t.mods[i].compare(mods[p])){
					mods[p].updateVariable(t.mods[i]);
					break;
				}
			}
			if(p==lmodnum){
				if(t.mods[i]!=null){
					if(modnum>=mods.length){
						mods = (StatusModifier[])RaldelinUtil.addArrayOrderNum(mods, t.mods[i], 10);
					}else{
						mods[modnum] = t.mods[i];
					}
					modnum++;
					t.mods[i].p = PlayerModel.this;
					t.mods[i].starttime = getTime();
					t.mods[i].reset();
				}
			}
		}
	}
	void addGetItem(ItemInfo itinfo){
		GameSetting set = GameSetting.getSetting();
		// Materials marked private are not recorded.
		if(set.version>=0&&itinfo.subid>=0&&itinfo.typeid==12&&set.getMaterial(itinfo.subid).isPrivately()){
			return;
		}
		UserItems.Item it = new UserItems.Item(itinfo.typeid,itinfo.subid);
		// Kinds 22 and 23 merge into one entry regardless of id, and their id holds the amount:
		// 100 then 50 gives 150.
		boolean money = it.kind==22||it.kind==23;

		//新規アイテムか判定
		int idx = -1;
		for(int i=0;i<rec.getItem.size();i++){
			UserItems.Item getit = (UserItems.Item)rec.getItem.get(i);
			if(it.kind==getit.kind&&(money||it.id==getit.id)){
				idx = i;
				break;
			}
		}

		if(idx==-1){
			it.num = 1;
			if(itinfo.typeid==23){
				String log = "PlayerModel addGetItem POINTRM";
				if(userinfo!=null) log+=":"+userinfo.useridhash;
				System.out.println(log);
				Thread.dumpStack();
			}
			rec.getItem.add(it);
		}else{
			if(money){
				((UserItems.Item)rec.getItem.get(idx)).id += it.id;
			}else{
				((UserItems.Item)rec.getItem.get(idx)).num++;
			}
		}
	}
	/** Playerの初期化を行います */
	void resetPlayer(){
		stopScript();
		short accs;
		UserInfo ui = userinfo;
		if(npcid>=0){
			psd.setNPC(npcid);
			psd.setLevel(level);
			accs = ui.accs;
		}else{
			psd.set(stage,ui);
			accs = (short)psd.accs;
		}
		//ボルテージ
		int skilllevel = GameSetting.getSetting().getSkill(12).skilllevel;
		// Voltage 100 is granted only on the server outside lounge mode, when skill 12 is in any
		// slot and the style level reaches that skill's level.
		if(stage.isServer()&&!stage.isLoungeMode()&&skilllevel<=psd.stylelv&&(psd.skill1==12||psd.skill2==12||psd.skill3==12)){
			addVoltage(100);
		}

		pinchHP = psd.sumAbility(17);
		if(stage.rule!=null) pinchHP = stage.rule.getPinchHP(pinchHP);

		gutsnum = psd.sumAbility(2);
		if(stage.rule!=null) gutsnum = stage.rule.getGutsNum(gutsnum);
		boolean resetEnabled=false;
		if(resetEnabled) abrevivenum = psd.sumAbility(133);


		// abrevivenum is recomputed only on the server; clients learn it through event 115.
		if(stage.isServer()&&!resetEnabled){
			abrevivenum = psd.sumAbility(133);
			if(stage.rule!=null) abrevivenum = stage.rule.getGutsNum(abrevivenum);
			sendEvent(BasicAmpedEvent.create(getID(),115,new Object[]{133,"allUpdate",Math.max(0, abrevivenum)}));
		}

		// Per-life skill use counts and time limits start over.
		if(skillusablenum!=null) skillusablenum.clear();

		if(skilltimelimits!=null) skilltimelimits.clear();

		updateStatus();
		initScripts();
		resetPlayerStatusModifiers();
		pvd = new PlayerViewData();
		pvd.set(ui.head,ui.face,ui.body,ui.deco,accs,ui.skin);
		updatePlayerViewData();
	}
	public boolean isVanished(){
		return vanish;
	}
	public boolean isBattleOff(){
		return battleoff;
	}
	public boolean isFeatureFlag(int flag){
		if((featureflag&flag)!=0) return true;
		return false;
	}
	public void resetBattleState(){
		battlestate = 0;
	}
	public void setAimOff(boolean b){
		// battlestate bit 1 is aim-off and bit 2 is confusion.
		if(b)
			battlestate |= 1;
		else
			battlestate&= ~ 1;
	}
	public boolean isAimOff(){
		// Feature flag 2 also forces aim-off, whatever battlestate holds.
		if((battlestate&1)!=0||isFeatureFlag(2)) return true;
		return false;
	}
	public void setConfusion(boolean b){
		if(b)
			battlestate |= 2;
		else
			battlestate&= ~ 2;
	}
	public boolean isConfusion(){
		if((battlestate&2)!=0) return true;
		return false;
	}
	/** 挑発中かどうかの確認を行ないます */
	public boolean isProvoking(){
		return applyStatusModifier(125,0,null);
	}
	@Override
	public void start( int t){
		super.start(t);
		time = t;
		starttime = t;
	}
	@Override
	public void updateMatrix(){
		// The rotation must be set before the base class builds the matrix from it.
		Quaternion.getRotateQuaternion(dir, 0, 1, 0, rot);
		super.updateMatrix();
	}

	/** 当たり判定ボックスの更新 */
	@Override
	public void updateBounds(){
		// Only scale.x is applied, so the boxes scale uniformly.
		colbnd.set(colbndbody).scale(scale.x).offset(pos);
		atkbnd.set(atkbndbody).scale(scale.x).offset(pos);
		
		super.updateBounds();
	}

	public void setController(Controller c){
		ctr = c;
	}

	public int getTime(){
		return time;
	}
	@Override
	public boolean isDead(){
		if(HP<=0) return true;
		return false;
	}
	public void setMatchingFlags(int f){
		matchingflags = f;
	}
	public void addPlayerLog(int id,float val,int flags){
		// Nothing is logged in lounge mode.
		if(stage.isLoungeMode()) return;
		PlayerLog p = new PlayerLog(id,val,flags,time);
		log.add(p);
	}
	public PlayerModel getAimTarget(){
		// Aim targets exist only in states 4, 256 and 1024, and only under a battle action.
		if(state!=4&&state!=256&&state!=1024) return null;
		PlayerActionBattle pab;
		if(action instanceof PlayerActionBattle){
			pab = (PlayerActionBattle)action;
			AmpedModel am = stage.getModel(pab.targetid);
			if(am instanceof PlayerModel){
				return (PlayerModel)am;
			}
		}
		return null;
	}
	public float getRingoutGauge(){
		return this.ringoutgauge;
	}

	public boolean isSittable(){
		if(vehicle==null){
			return true;
		}else{
			return false;
		}
	}
}
