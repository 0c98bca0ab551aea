package ga2.stage;
import ga2.client.GetAmped2;
import ga2.client.SkinManager;
import ga2.data.DungeonData;
import ga2.data.GuildData;
import ga2.data.MyRoomData;
import ga2.data.MyRoomFurniture;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerRingoutEvent;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.StagePanel;
import raldelin.data.KGLGenerationData;
import raldelin.geom.Cylinder;
import raldelin.geom.Matrix;
import raldelin.geom.Position;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.scp.KGLScript;
import raldelin.util.RaldelinUtil;

/**
 * Script host bound to one model. am is the animated model, pm the player when there is one, and
 * atk the attack when the script runs for an attack. Methods that change state act only on the
 * server and do it by sending events.
 */
public class AmpedScript extends KGLScript {
	//-=AmpedModel: player character, item=-
	AmpedModel am; //コントロールアニメデータを持っているモデル
	PlayerModel pm;
	Attack atk;

	//-=ステータス関連=-=-=-=-=-=-=-=-
	
	/** フラグをセット */
	public void setFlagsToModifier(int mod, String key, int arg){
		setFlagsToModifier(mod, key, arg, -1);
	}
	
	/** フラグをセット。pidが-1以外ならそのプレイヤーが対象。 */
	public void setFlagsToModifier(int mod, String key, int arg, int pid){
		// Target order: explicit pid, then the own player, then the item's owner, then the
		// attack's owner (a player, or the owner of an item). No event is sent when nothing
		// matches.
		PlayerModel _pm = null;
		if(pid!=-1){
			_pm = getPlayerModel(pid);
		}else if(pm!=null){
			_pm = pm;
		}else if(am instanceof ItemModel){
			_pm = ((ItemModel)am).getParent();
		}else if(atk!=null && atk.parent instanceof PlayerModel){
			_pm = (PlayerModel)atk.parent;
		}else if(atk!=null && atk.parent instanceof ItemModel){
			_pm = ((ItemModel)atk.parent).getParent();
		}
		if(_pm!=null && _pm.getStage().isServer()){
			Object[] o = new Object[3];
			o[0] = mod;
			o[1] = key;
			o[2] = arg;
			// Event 115 with a three-element payload {mod, key, arg} sets the flag.
			_pm.sendEvent(BasicAmpedEvent.create(_pm.getID(), 115, o));
		}
	}
	
	public void resetFlagsToModifier(int mod, String key){
		if(pm!=null && pm.getStage().isServer()){
			// Same event 115 as setFlagsToModifier, with only {mod, key}. Unlike the setter, this
			// uses only pm and has no fallback chain.
			Object[] o = new Object[2];
			o[0] = mod;
			o[1] = key;
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 115, o));
		}
	}
	
	/** 指定されたキーに対応するフラグを取得。無ければ-1。 */
	public int getStatusModifierFlags(int mod, String key){
		return getStatusModifierFlags(mod, key, kgl);
	}
	public int getStatusModifierFlags(int mod, String key, KGLScriptModel scm){
		return getStatusModifierFlags(mod, key, scm, pm);
	}
	public int getStatusModifierFlags(int mod, String key, Object o){
		return getStatusModifierFlags(mod, key, kgl, o);
	}
	public int getStatusModifierFlags(int mod, String key, KGLScriptModel scm, Object o){
		if(o instanceof PlayerModel){
			return ((PlayerModel)o).getArgiStatusModifier(mod, key);
		}else{
			if(scm instanceof PlayerAvatorView.PartsView){
				PlayerModel _p = ((PlayerAvatorView.PartsView)scm).getPlayerAvatorView().getPlayerModel();
				if(_p!=null){
					return _p.getArgiStatusModifier(mod, key);
				}
			}
		}
		// -1 means neither a player argument nor a parts view with a player was found.
		return -1;
	}
	
	//PlayerModel#applyStatusModifierを実行する(kgl起動用)
	public boolean applyStatusModifier(int mod, int flags, Object arg){
		if(pm!=null){
			return pm.applyStatusModifier(mod, flags, arg);
		}
		return false;
	}
	
	//PlayerModel#applyStatusModifierを実行する(kgl起動用)
	public void startAllApplyStatusModifier(int mod, int flags, Object arg){
		if(pm!=null && pm.stage!=null && pm.stage.isServer()){
			AmpedModel[] am = pm.stage.getPlayers();
			// The loop stops at the first null slot, so players after a gap are skipped. Every
			// entry is cast to PlayerModel.
			for(int i=0; i<am.length && am[i]!=null; i++){
				((PlayerModel)am[i]).applyStatusModifier(mod, flags, arg);
			}
		}
	}
	
	//PlayerModel#applyStatusModifierを実行する(kgl起動用)
	public void startAllApplyStatusModifier(int pid, int mod, int flags, Object arg){
		if(pm!=null && pm.stage!=null && pm.stage.isServer()){
			AmpedModel[] am = pm.stage.getPlayers();
			for(int i=0; i<am.length && am[i]!=null; i++){
				if(pid == ((PlayerModel)am[i]).getID()){
					((PlayerModel)am[i]).applyStatusModifier(mod, flags, arg);
				}
			}
		}
	}
	
	/** ringout時のステータスモディファイアを終了する。 */
	public void ringoutTargetStatusModifier(int pid){
		PlayerModel _pm = null;
		if(pid != -1){
			_pm = getPlayerModel(pid);
		}
		if(_pm!=null){
			_pm.ringoutTargetStatusModifier();
		}
	}
	
	/** ringout時のロゴを表示する。 */
	public void showRingoutLogo(int pid){
		if(pm==null)return;
		// Client-only: the logo goes to the stage panel as param 501. The event carries the
		// current HP and the "ringout1" method id.
		if(isServer())return;
		if(GetAmped2.getAmped2()!=null){
			GetAmped2 ga2 = GetAmped2.getAmped2();
			if(ga2.getStageConnector()!=null 
				&& ga2.getStageConnector().getStagePanel()!=null
			){
				PlayerRingoutEvent e = PlayerRingoutEvent.create(pm, pm.HP, pm.getKMethodID("ringout1"));
				if(ga2.getStageConnector().getStagePanel() instanceof StagePanel){
					((StagePanel)ga2.getStageConnector().getStagePanel()).setParam(501, e);
				}
			}
		}
	}
	
	public int getChargePower(){
		if(kgl instanceof PlayerAvatorView.PartsView){
			// This local pm shadows the field and is the player of the rendered view.
			PlayerModel pm = ((PlayerAvatorView.PartsView)kgl).getPlayerAvatorView().getPlayerModel();
			if(pm!=null && pm.action instanceof PlayerActionBattle){
				return ((PlayerActionBattle)pm.action).getChargePower();
			}
		}
		return -1;
	}
	
	public boolean isMovableChargeTech(){
		if(kgl instanceof PlayerAvatorView.PartsView){
			PlayerModel pm = ((PlayerAvatorView.PartsView)kgl).getPlayerAvatorView().getPlayerModel();
			if(pm!=null && pm.action instanceof PlayerActionMovableCharge){
				return ((PlayerActionMovableCharge)pm.action).isMovableChargeTech();
			}
		}
		return false;
	}
	
	public int getHP(){
		if(isDungeonMode()
			&& (
				(pm!=null && pm.npcid == -1)
				|| am!=null
			)
		){
			// In dungeon mode the server reads the rule's shared HP pool. -1 means no shared
			// value, so the code falls through and 1000 is returned.
			if(am.stage.isServer() && am.stage.rule != null){
				int i = am.stage.rule.getSharedHP();
				if(i!=-1){
					return i;
				}
			}
			if(GetAmped2.getAmped2().getStageConnector()!=null
				&&
				GetAmped2.getAmped2().getStageConnector().getStagePanel()
				instanceof ArcadeStagePanel
			){
				ArcadeStagePanel asp = 
					(ArcadeStagePanel)GetAmped2.getAmped2().getStageConnector().getStagePanel();
				asp.getSharedHP();
			}
			return 1000;
		}
		// Outside dungeon mode an item reports its own HP. -1 means no player or item.
		if(pm==null){
			if(am instanceof ItemModel){
				return ((ItemModel)am).HP;
			}
			return -1;
		}
		return pm.HP;
	}
	public int getMaxHP(){
		if(isDungeonMode()){
			// An enemy NPC keeps its own maximum. Players on the client get 1000, matching getHP.
			// On the server they get the rule's shared maximum unless that is -1.
			if(pm!=null && pm.npcid != -1){
				//そのままエネミーのHPを返す
				return pm.psd.MAXHP;
			}else if(am != null){
				if(!am.getStage().isServer()){
					return 1000;
				}
				if(am.stage.rule != null){
					int i = am.stage.rule.getMaxSharedHP();
					if(i!=-1){
						return i;
					}
				}
			}
		}
		if(pm==null)return -1;
		return pm.psd.MAXHP;
	}
	public int getMaxMP(){
		if(pm==null)return -1;
		return pm.psd.MAXMP;
	}
	public void addHP(int p){
		addHP(pm, p, p);
	}
	public void addHP(int p, boolean ignorerule){
		addHP(pm, p, p, ignorerule);
	}
	public void addHPForModelID(int id, int p){
		addHP(getPlayerModel(id), p, p);
	}
	public void addHP(int t, int g){
		addHP(pm, t, g);
	}
	public void addHPForModelID(int id, int t, int g){
		addHP(getPlayerModel(id), t, g);
	}
	
	public void addHP(PlayerModel _pm, int t, int g){
		addHP(_pm, t, g, false);
	}
	
	public void addHP(PlayerModel _pm, int t, int g, boolean ignorerule){
		// Server only. Event 34 carries the new absolute HP, not a delta. With HP 500 and t = -120
		// and no rule, the event holds 380. No clamping is done here.
		if(am.getStage().isServer()){
			if(_pm!=null){
				int HP = _pm.HP;
				// With a rule, both t and g go to rule.getAddHP. ignorerule or a missing rule adds
				// t as is.
				if(_pm.getStage().rule != null && !ignorerule){
					HP += _pm.getStage().rule.getAddHP(t, g);
				}else{
					HP += t;
				}
				_pm.sendEvent(BasicAmpedEvent.create(_pm.getID(), 34, HP));
			}else if(am instanceof ItemModel){
				ItemModel im = (ItemModel)am;
				im.sendEvent(BasicAmpedEvent.create(im.getID(), 34, im.HP+t));
			}
		}
	}

	/** 自動的にHPを実数/発生にセット */
	public void setHP(int p){
		setHP(p, p);
	}
	/** HPを実数/発生にセット */
	public void setHP(int t, int g){
		if(!am.getStage().isServer()){
			return;
		}
		if(pm!=null){
			int i = t;
			// Dungeon mode uses g, other modes t. Items always take t.
			if(pm.getStage().isDungeonMode()){
				i = g;
			}
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 34, i));
		}else if(am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			im.sendEvent(BasicAmpedEvent.create(im.getID(), 34, t));
		}
	}
	
	
	public int getMP(){
		if(pm==null)return -1;
		return pm.MP;
	}
	public void addMP(int p){
		if(pm!=null && pm.getStage().isServer()){
			// MP is clamped at 0 only from below: MP 30 with p = -50 sends 0. Without a
			// server-side player, the attack's owner is used.
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 35, Math.max(0, pm.MP+p)));
		}else if(atk!=null && atk.parent instanceof PlayerModel && ((PlayerModel)atk.parent).getStage().isServer()){
			((PlayerModel)atk.parent).sendEvent(BasicAmpedEvent.create(((PlayerModel)atk.parent).getID(), 35, Math.max(0, ((PlayerModel)atk.parent).MP+p)));
		}
	}
	public void addMPToHolding(int p){
		if(pm!=null && pm.holding!=null && pm.getStage().isServer()){
			pm.holding.sendEvent(BasicAmpedEvent.create(pm.holding.getID(), 35, Math.max(0, pm.holding.MP+p)));
		}
	}
	public void addMPForModelID(int id, int p){
		if(am==null || !am.getStage().isServer()){
			return;
		}
		PlayerModel _pm = getPlayerModel(id);
		if(_pm!=null){
			_pm.sendEvent(BasicAmpedEvent.create(_pm.getID(), 35, Math.max(0, _pm.MP+p)));
		}
	}
	
	public void addVoltage(int val){
		if(pm!=null && pm.getStage().isServer()){
			pm.addVoltage(val);
		}
	}
	
	public void updateVoltage(int dt, boolean force){
		if(pm!=null && pm.getStage().isServer()){
			pm.updateVoltage(dt, force);
		}
	}
	
	public void maximizeHP(){
		if(pm!=null && pm.getStage().isServer()){
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 34, pm.psd.MAXHP));
		}	
	}
	
	public void maximizeMP(){
		if(pm!=null && pm.getStage().isServer()){
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 35, pm.psd.MAXMP));
		}
	}
	
	public void setBattleOff(boolean b){
		if(pm!=null && pm.getStage().isServer()){
			pm.sendBattleOff(b);
		}
	}
	
	public void sendControllable(boolean b){
		if(pm!=null && pm.getStage().isServer()){
			pm.sendControllable(b);
		}
	}
	
	
	public Vector3D getAttrAttack(int attr){
		Matrix mat = getAttrAttackMatrix(attr);
		if(mat != null){
			// Elements 12 to 14 hold the translation part of the 4x4 matrix.
			Vector3D r = new Vector3D(mat.e[12], mat.e[13], mat.e[14]);
			//ダンジョン/コアルールでは別レイヤーにある攻撃を終了する
			if(pm.getStage().rule instanceof DungeonRule 
					|| pm.getStage().rule instanceof CoreRule){
				// Side effect: an attack on a different layer from the player is ended, and null
				// is returned.
				if(pm.getStage().getLayerIndexAt(pm.pos) != pm.getStage().getLayerIndexAt(r)){
					endAttrAttack(attr);
					return null;
				}
			}
			return r;
		}
		return null;
	}
	public Matrix getAttrAttackMatrix(int attr){
		if(am==null || am.attacks==null)return null;
		// The first attack with a matching attr and a context wins. Attacks without a context are
		// skipped.
		for(int i=0; i<am.attacks.size(); i++){
			if(!(am.attacks.get(i) instanceof Attack)){
				continue;
			}
			Attack a = (Attack)am.attacks.get(i);
			if(a.ap==null || a.ap.attr != attr)continue;
			if(a.ctx != null){
				return a.ctx.getMatrix(new Matrix());
			}
		}
		return null;
	}
	
	//ポップアップ位置
	public Position getPopup(){
		if(am!=null)return am.stage.getPopup(am, new Position());
		return null;
	}
	
	public Object getAmpedStageDataParam(String key){
		Object o = null;
		if(am!=null){
			o = am.stage.data.scm.params.get(key);
		}
		return o;
	}
	
	public Object getOption(){
		if(am instanceof ItemModel){
			return ((ItemModel)am).option;
		}
		return null;
	}
	
	public void setOption(String op){
		if(am instanceof ItemModel){
			((ItemModel)am).option = op;
		}
	}
	/**
	 * (x,y,z,r,height)
	 */
	public Cylinder extractionCylinder(Object op){
		if(!(op instanceof String)){
			return null;
		}
		Cylinder c = new Cylinder();
		extractionCylinder(op, c);
		return c;
	}
	
	private void extractionCylinder(Object op_, Cylinder c){
		if(!(op_ instanceof String)){
			return;
		}
		String op = (String)op_;
		if(op.equals("")){
			return;
		}
		int o1 = 0;
		int o2 = op.indexOf(";");
		String sfloat = op.substring(o1,o2);
		c.x = Float.parseFloat(sfloat);
		o2++; o1 = o2; o2 = op.indexOf(";", o2);
		sfloat = op.substring(o1,o2);
		c.y = Float.parseFloat(sfloat);
		o2++; o1 = o2; o2 = op.indexOf(";", o2);
		sfloat = op.substring(o1,o2);
		c.z = Float.parseFloat(sfloat);
		o2++; o1 = o2; o2 = op.indexOf(";", o2);
		sfloat = op.substring(o1,o2);
		c.r = Float.parseFloat(sfloat);
		o2++; o1 = o2; o2 = op.indexOf(";", o2);
		sfloat = op.substring(o1,o2);
		c.height = Float.parseFloat(sfloat);
	}
	
	public void addUserEventVolume(EventVolume ev, int time, String key){
		addUserEventVolume(ev, time, key, true);
	}
	
	/**
	 * time is relative and is stored as an absolute stage time. connect links the volume to the
	 * owner's id, otherwise -1.
	 */
	public void addUserEventVolume(EventVolume ev, int time, String key, boolean connect){
		if(pm!=null && pm.getStage()!=null){
			UserEventVolume uev =
				new UserEventVolume(pm.getID(), ev, pm.mat, time + pm.getStage().getTime(),
				key, connect ? pm.getID() : -1);
			pm.stage.sendEvent(BasicAmpedEvent.create(-1, 9, uev));
		}else if(am instanceof ItemModel && am.getStage()!=null){
			// Items register under their parent id. An item with parent -1 does nothing.
			ItemModel _im = (ItemModel)am;
			if(_im.getParentID()!=-1){
				UserEventVolume uev =
					new UserEventVolume(_im.getParentID(), ev, _im.mat, time + _im.getStage().getTime(),
					key, connect ? _im.getID() : -1);
				_im.stage.sendEvent(BasicAmpedEvent.create(-1, 9, uev));
			}
		}
	}
	
	public void clearUserEventVolume(){
		if(pm!=null && pm.getStage()!=null){
			// Event 9 is also used for removal: {id} clears all of an owner's volumes, {id, key}
			// removes one.
			pm.stage.sendEvent(
				BasicAmpedEvent.create(
					-1, 9, new Object[]{pm.getID()}
				)
			);
		}else if(am instanceof ItemModel && am.getStage()!=null){
			ItemModel _im = (ItemModel)am;
			if(_im.getParentID()!=-1){
				_im.stage.sendEvent(
					BasicAmpedEvent.create(
						-1, 9, new Object[]{_im.getParentID()}
					)
				);
			}
		}
	}
	
	public void removeUserEventVolume(String key){
		if(pm!=null && pm.getStage()!=null){
			pm.stage.sendEvent(
				BasicAmpedEvent.create(
					-1, 9, new Object[]{pm.getID(), key}
				)
			);
		}else if(am instanceof ItemModel && am.getStage()!=null){
			ItemModel _im = (ItemModel)am;
			if(_im.getParentID()!=-1){
				_im.stage.sendEvent(
					BasicAmpedEvent.create(
						-1, 9, new Object[]{_im.getParentID(), key}
					)
				);
			}
		}
	}
	public void escape(){
		if(am==null || am.getStage()==null || !am.getStage().isServer()){
			return;
		}
		
		Stage s = am.getStage();
		// Rule hook 12 runs before event 71 is sent.
		s.processStageRule(12, am, null);
		s.sendEvent(BasicAmpedEvent.create(am.getID(), 71));
	}
	public void setEfx(int dungeonid, int stageid){
		DungeonData.StageData sd =
				GameSetting.getSetting().getGuardian().dungeon[dungeonid].stage[stageid];
		// The script argument must be an int[] of room indexes into sd.room.
		int[] roomlist = (int[])getArgv();
		if(roomlist==null){
			System.out.println("setEfx roomlist:null am.scpargv:"+am.scpargv);
			return;
		} else {
			for(int r=0; r<roomlist.length; r++){
				DungeonData.EfxInfo[] efx = sd.room[roomlist[r]].efx;
				if(efx!=null){
					for(int i=0; i<efx.length; i++){
						// Each effect spawns only when its state exceeds rndf().
						if(efx[i].state > rndf()){
							DungeonData.EfxInfo ei = efx[i];
							KGLGenerationData kgl = new KGLGenerationData();
							// randomi_abs picks the variant from the event random stream. It is
							// always index 0 when am is null.
							kgl.view = sd.efx[ei.type].scm[randomi_abs(sd.efx[ei.type].scm.length)];
							// 57.295776 is 180/π and converts dir from radians to degrees, e.g.
							// 1.5708 gives 90.
							kgl.hpb(ei.pos.dir * 57.295776F,0,0);
							kgl.connect = false;
							KGLScriptModel m = generate(kgl,5);
				
							m.pos.set(ei.pos);
							// The position is set first, then the matrix and bounds are rebuilt
							// from it.
							m.updateMatrix();
							m.updateBounds();
							m.setIgnoreLayerEnabled(3);
						}
					}
				}
			}
		}
	}
	public void addHitCount(boolean valid){
		if(am==null || am.getStage()==null){
			return;
		}
		
		Stage s = am.getStage();
		s.processStageRule(11, am, new Boolean(valid));
	}
	public void setEventRandomSeed(int seed){
		if(am!=null)am.setEventRandomSeed(seed);
	}
	public float randomSeed(int seed){
		// All random helpers return 0 when there is no model.
		return am==null ? 0 : am.makeEventRandom(seed);
	}
	public float random(){
		return am==null ? 0 : am.getEvRandom();
	}
	public float random(int max){
		return am==null ? 0 : am.getEvRandom()*max;
	}
	public float random(float min, float max){
		return am==null ? 0 : am.getEvRandom()*(max-min)+min;
	}
	public float random(float base){
		return am==null ? 0 : am.getEvRandom(base);
	}
	public int randomi(){
		return am==null ? 0 : am.getEvRandomi();
	}
	public int randomi(int max){
		return am==null ? 0 : am.getEvRandomi(max);
	}
	public int randomi_abs(int max){
		// Math.abs keeps the result non-negative so it can be used as an array index.
		return am==null ? 0 : Math.abs(am.getEvRandomi(max));
	}
	/**
	 * Returns false only when the guild skin is not loaded yet, after queuing the load. True
	 * covers every other case, including when nothing applies.
	 */
	public boolean setGuildIconTexture(int i){
		if(kgl==null||am==null||am.getStage()==null){
			return true;
		}
		GetAmped2 ga2 = GetAmped2.getAmped2();
		Object ssrc = am.getStage().getStageDataSource();
		if(ga2==null || !(ssrc instanceof MyRoomData)){
			return true;
		}
		int gid = ((MyRoomData)ssrc).ownerinfo.guild;
		GuildData gd = ga2.invokeGetGuildData(gid);
		SkinManager m = SkinManager.getManager();
		Object o = m.getSkin(gd.iconid);
		if(o == null){
			m.registerLoading(gid);
			return false;
		}
		if(o instanceof GLImage){
			Texture tex =
				new GLImageTexture((GLImage)o);
			GLRegistry.register(tex);
			setTextureAt(i, tex);
		}
		return true;
	}
	
	public void setMyRoomIconTexture(int uccid, int texid){
		if(kgl==null){
			return;
		}
		GLImage img = null;
		
		if(am!=null && am.getStage()!=null){
			Object ssrc = am.getStage().getStageDataSource();
			if(ssrc instanceof MyRoomData 
				&& am instanceof ItemViewModel){
				ItemViewModel ivm = (ItemViewModel)am;
				
				MyRoomFurniture f = GameSetting.getSetting().furniture[ivm.layout.fid];
				
				Object ucc;
				// Furniture func 1 or 2 reads user content by uccid. Other furniture reads its
				// picture by furniture id.
				if(f.func == 1
					|| f.func == 2){
					ucc = ((MyRoomData) ssrc).ucc.get(uccid);
				}else{
					ucc = ((MyRoomData) ssrc).uccpictures.get(f.getID());
				}
				// Only byte[] content is uncompressed into an image. Anything else leaves the
				// texture unchanged.
				if(ucc instanceof byte[]){
					img = (GLImage)RaldelinUtil.uncompress((byte[])ucc);
				}
			}
			
			if(img != null){
				Texture tex = new GLImageTexture(img);
				GLRegistry.register(tex);
				setTextureAt(texid, tex);
			}
		}
	}
}
