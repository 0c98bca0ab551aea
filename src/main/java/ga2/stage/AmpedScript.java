package ga2.stage;
import ga2.client.GetAmped2;
import ga2.data.GachaData;
import ga2.data.QuestData;
import ga2.data.QuestionaryData;
import ga2.data.UserTalkFlags;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemScriptEvent;
import ga2.stage.event.PlayerScriptEvent;
import raldelin.data.LightData;
import raldelin.geom.KMath;
import raldelin.geom.Polygon;
import raldelin.geom.Position;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.scp.KGLScript;
import raldelin.scp.KMethod;

public class AmpedScript
	extends KGLScript{
	AmpedModel am;	//かなり強引
	PlayerModel pm;
	Attack atk;
	public float vx,vy,vz;
	public boolean backhit;
	public float basemove=1;
	public boolean isemotion;
	public int combo;
	private final Position lpos=new Position();
	StagePlayerData.Tech ptech;
	private LightData fadelight;
	public String toString(){return"AmpedScript@"+hashCode()+" ["+am+"]";}
	public PlayerModel getPlayerModel(){return pm;}
	public AmpedModel getAmpedModel(){return am;}
	public String getName(){
		if(pm!=null){
			return pm.getName();
		}
		return null;
	}
	/**
	 * A PlayerModel fills both am and pm, and any other model fills only am. A null argument
	 * matches neither check, so it never clears either field. A non-player model also leaves any
	 * earlier pm in place.
	 */
	public void setAmpedModel(AmpedModel o){
		if(o instanceof AmpedModel){
			am=(AmpedModel)o;
		}
		if(o instanceof PlayerModel){
			pm=(PlayerModel)o;
		}
	}
	public void setAttack(Attack a){
		atk=a;
	}
	public Attack getAttack(){
		return atk;
	}
	public boolean startScript(String s){
		return am!=null?am.startScript(s):false;
	}
	public boolean startScriptID(int id){
		return pm!=null?pm.startScriptID(id):false;
	}
	public void stopScript(){
		if(am!=null){
			am.stopScript();
		}
	}
	public void playerScript(String scp){playerScript(scp,0,null);}
	public void playerScript(String scp,int argi,Object argv){
		if(pm!=null){
			// The script name is resolved to a method ID and sent as an event rather than run
			// directly.
			pm.sendEvent(PlayerScriptEvent.create(pm,pm.getKMethodID(scp),argi,argv));
		}
	}
	public void itemScript(String scp,int argi,Object argv){
		if(am instanceof ItemModel){
			ItemModel im=(ItemModel)am;
			im.stage.itemScript(im,scp,argi,argv);//TODO scpmodel.processAmpedEvent
		}
	}
	public void kill(){
		// Both the script and its model are killed here. The timed overload below only forwards
		// the time to the model.
		super.kill();
		if(am!=null){
			am.kill();
		}
	}
	public void kill(int time){
		if(am!=null){
			am.kill(time);
		}
	}
	public boolean isAlive(){
		return am!=null?am.isAlive():false;
	}
	public void setVisible(boolean b){
		if(am!=null){
			am.setVisible(b);
		}
		// Both the model and the script get the flag. isVisible reads the model first and falls
		// back to the script only when there is no model.
		super.setVisible(b);
	}
	public boolean isVisible(){
		return am!=null?am.isVisible():super.isVisible();
	}
	public boolean isVisibleParent(){return isVisibleParent(kgl);}
	/**
	 * This is true only when the script drives a PartsView of a player avatar. It then mirrors
	 * that player's visibility.
	 */
	public boolean isVisibleParent(KGLScriptModel m){
		if(m instanceof PlayerAvatorView.PartsView){
			PlayerModel _p=((PlayerAvatorView.PartsView)m).getPlayerAvatorView().getPlayerModel();
			if(_p!=null){
				return _p.isVisible();
			}
		}
		return false;
	}
	public void setAbsoluteShadow(boolean b){
		super.setAbsoluteShadow(b);
		// The shadow setting is copied to the owning player's view model, so the part and its
		// player match.
		if(kgl instanceof PlayerAvatorView.PartsView){
			PlayerModel _p=((PlayerAvatorView.PartsView)kgl).getPlayerAvatorView().getPlayerModel();
			if(_p instanceof PlayerViewModel){
				((PlayerViewModel)_p).kgl.setAbsoluteShadow(b);
			}
		}
	}
	public boolean isVanished(){
		if(am instanceof PlayerModel){
			if(((PlayerModel)am).isVanished()){
				return true;
			}
		}
		return false;
	}
	public void setEdge(boolean b){
		if(am instanceof ItemViewModel){
			ItemViewModel im=(ItemViewModel)am;
			im.setEdge(b);
		}
		super.setEdge(b);
	}
	public void putParam(String key,Object o){
		if(am!=null){
			am.putParam(key,o);
		}
	}
	public Object getParam(String key){
		if(am!=null){
			// A non-null value on the item's parent shadows the item's own value for the same key.
			if(am instanceof ItemModel
					&&((ItemModel)am).getParent()!=null
					&&((ItemModel)am).getParent().getParam(key)!=null){
				return((ItemModel)am).getParent().getParam(key);
			}
			return am.getParam(key);
		}
		return null;
	}
	public void putAttackParentParam(String key,Object o){
		if(atk!=null&&atk.parent!=null){
			atk.parent.putParam(key,o);
		}
	}
	public Object getAttackParentParam(String key){
		if(atk!=null&&atk.parent!=null){
			return atk.parent.getParam(key);
		}
		return null;
	}
	public Object getKGLParam(String key){
		return super.getParam(key);
	}
	public boolean isDead(){
		return am==null?false:am.isDead();
	}
	public int getPlayerRank(){
		// This returns -1 when no client instance exists.
		if(GetAmped2.getAmped2()==null){return-1;}
		return GetAmped2.getAmped2().getUserData().info.getRank(true).idx;
	}
	public boolean getFlag(int id){
		if(GetAmped2.getAmped2()==null){return false;}
		return GetAmped2.getAmped2().getUserData().talkflags.getFlag(id);
	}
	public boolean getFlag(int id,int flag){
		if(GetAmped2.getAmped2()==null){return false;}
		if(GetAmped2.getAmped2().getUserData()==null){return false;}
		UserTalkFlags flags=GetAmped2.getAmped2().getUserData().talkflags;
		// flag is a bit index into the stored value, so flag 3 tests value & 8. Java masks int
		// shift counts to five bits, so flag 35 tests the same bit as flag 3.
		return flags==null?false:(flags.getValue(id)&(1<<flag))!=0;
	}
	public boolean hasQuest(int qid){
		if(GetAmped2.getAmped2()==null) return false;
		if(GetAmped2.getAmped2().getUserData().quest.getChallenging(qid)!=null) return true;
		return false;
	}
	public boolean clearQuest(int qid){
		if(GetAmped2.getAmped2()==null) return false;
		return GetAmped2.getAmped2().getUserData().quest.isMaster(qid);
	}
	public boolean checkQuestLanguage(int qid){
		GameSetting set=GameSetting.getSetting();
		QuestData qd=set.getQuest(qid);
		if(qd!=null && qd.checkLanguage()){
			return true;
		}
		return false;
	}
	public boolean isAreaOpenGuide(){//エリアオープンガイド
		if(GameSetting.getSetting()==null){return false;}
		return GameSetting.getSetting().areaopenguide;
	}
	public boolean isLanguage(String lang){
		return GameSetting.getSetting().isLanguage(lang);
	}
	public Object getQuestEventData(int id){
		return GameSetting.getSetting().questevent[id];
	}
	public boolean isQuestNpcGuide(){
		if(GameSetting.getSetting()==null){return false;}
		return GameSetting.getSetting().questnpcguide;
	}
	public boolean isEventscene(){
		GetAmped2 ga2=GetAmped2.getAmped2();
		if(ga2==null){return false;}
		if(ga2.getStageConnector()==null){return false;}
		if(ga2.getStageConnector().stage==null){return false;}
		int stagemode=ga2.getStageConnector().stage.getStageMode();
		// This is true only for stage modes 9 and 10.
		if(stagemode==9 || stagemode==10){
			return true;
		}
		return false;
	}
	public boolean isDungeonMode(){
		if(am!=null && am.getStage()!=null){
			return am.getStage().isDungeonMode();
		}
		return false;
	}
	public boolean isVersusMonsterMode(){
		if(am!=null && am.getStage()!=null){
			return am.getStage().isVersusMonsterMode();
		}
		return false;
	}
	public boolean isLoungeMode(){
		if(am!=null && am.getStage()!=null){
			return am.getStage().isLoungeMode();
		}
		return false;
	}
	public boolean isMyRoomMode(){
		if(am!=null && am.getStage()!=null){
			if(am.getStage().getStageMode() == 14){
				return true;
			}
			return false;
		}
		return false;
	}
	public boolean isChallengeRankEnabled(){
		return GameSetting.getSetting().enabledChallengeRank();
	}
	public boolean isQuestionaryEnabled(){
		QuestionaryData qd=GameSetting.getSetting().getQuestionaryData();
		if(qd==null){return false;}
		// A ranking ID of -1 means the questionary is off.
		return(qd.getRankingID()!=-1);
	}
	public boolean isStadiumMode(){
		if(am!=null && am.getStage()!=null){
			if(am.getStage().getStageMode() == 12){
				return true;
			}
			return false;
		}
		return false;
	}
	public boolean isSpinSquareMode(){
		if(am!=null && am.getStage()!=null){
			if(am.getStage().getStageMode() == 3){
				return true;
			}
			return false;
		}
		return false;
	}
	public boolean isGuardianMode(){
		// A player whose stage rule is a GuardianRule counts, even before the stage's own guardian
		// flag is checked.
		if(pm!=null && pm.getStage().rule instanceof GuardianRule){
			return true;
		}
		if(am!=null && am.getStage()!=null){
			return am.getStage().isGuardianMode();
		}
		return false;
	}
	public boolean isHalfHPMode(){
		if(am!=null && am.getStage()!=null){
			return am.getStage().isHalfHPMode();
		}
		return false;
	}
	public boolean isTeamBattle(){
		if(am!=null && am.getStage()!=null){
			return am.getStage().isTeamBattle();
		}
		return false;
	}
	public boolean isBingoEnabled(){
		return GameSetting.getSetting().new_medal;
	}
	public boolean isGetNewMedalDisabled(){
		return GameSetting.getSetting().disablegetnewmedal;
	}
	public boolean isGlobalShopEnabled(){
		return GameSetting.getSetting().globalshopenabled;
	}
	public boolean isGlobalShopOpened(int venderid){
		if(am!=null && am.getStage()!=null){
			if(am.getStage().isGlobalShopOpened(venderid)){
				return true;
			}
		}
		return false;
	}
	public boolean isFairyNpcEnabled(){
		return GameSetting.getSetting().fairynpcenabled;
	}
	public boolean isFairyGachaEnabled(){
		return GameSetting.getSetting().fairygachaenabled;
	}
	public int getArgi(){
		return am!=null?am.scpargi:0;
	}
	public Object getArgv(){
		return am!=null?am.scpargv:null;
	}
	public void setArgi(int argi){
		// On a server stage the new argument is first sent out as event 142 for the player. It is
		// then stored locally on am, which is the same object as pm for a player.
		if(pm!=null){
			if(pm.getStage()!=null && pm.getStage().isServer()){
				pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 142, argi));
			}
		}
		if(am!=null){
			am.scpargi = argi;
		}
	}
	public boolean isServer(){
		AmpedModel am=this.am;
		// With no model attached, the attack's parent decides which side this script runs on.
		if(am==null && atk!=null){am=atk.parent;}
		return am!=null?am.getStage().isServer():false;
	}
	public boolean isClient(){
		AmpedModel am=this.am;
		if(am==null && atk!=null){am=atk.parent;}
		return am!=null?am.getStage().isClient():false;
	}
	public boolean isLocalServer(){
		if(!isServer()){return false;}
		AmpedModel am=this.am;
		if(am==null && atk!=null){am=atk.parent;}
		// This is true only when the stage reports itself as both server and client.
		return am!=null?am.getStage().isClient():false;
	}

	public boolean enableAdjust(int flags){
		return GameSetting.getSetting().enableAdjust(flags);
	}
	public boolean isAdjust(int flags){
		return GameSetting.getSetting().isAdjust(flags);
	}
	public void finishKGL(KGLScriptModel m){
		if(m!=null && m.scene!=null){
			// Running the model's "end" script lets it close itself. It is killed outright only
			// when no such script starts. Models with no scene are left untouched.
			if(!m.startScript("end")){
				m.kill();
			}
		}
	}
	public void finishAllKGL(){finishAllKGL(false);}
	public void finishAllKGL(boolean force){
		if(am instanceof ViewModel){
			((ViewModel)am).getScriptModel().finishAllConnections(force);
		}
	}
	public void roll(Vector3D r,int dt){
		if(pm instanceof PlayerViewModel){
			((PlayerViewModel)pm).roll(r,dt);
		}else{
			super.roll(r,dt);
		}
	}
	public void rotate(Quaternion r){
		if(pm instanceof PlayerViewModel){
			((PlayerViewModel)pm).rotate(r);
		}else{
			super.rotate(r);
		}
	}
	public void rotate(Quaternion r, boolean update){
		// For players the update flag is not used. The plain rotate overload is applied.
		if(pm instanceof PlayerViewModel){
			((PlayerViewModel)pm).rotate(r);
		}else{
			super.rotate(r,update);
		}
	}
	public void rotate(Quaternion r,int dt){
		if(pm instanceof PlayerViewModel){
			((PlayerViewModel)pm).rotate(r,dt);
		}else{
			super.rotate(r,dt);
		}
	}
	public void rotate(float pitch,float head,float bank){
		// The parameters are passed to the quaternion builder as head, pitch, bank, not in this
		// method's own order. The shared q field is overwritten on every call.
		Quaternion.getHPBQuaternionD(head,pitch,bank,q);
		if(pm instanceof PlayerViewModel){
			PlayerViewModel pvm=(PlayerViewModel)pm;
			pvm.rotate(q);
		}else if(am instanceof ViewModel){
			ViewModel avm=(ViewModel)am;
			avm.getScriptModel().rot.set(q);
		}
	}
	public void addRotate(float pitch,float head,float bank){
		Quaternion.getHPBQuaternionD(head,pitch,bank,q);
		if(pm instanceof PlayerViewModel){
			PlayerViewModel pvm=(PlayerViewModel)pm;
			// The new rotation is combined with the player's current roll before it is applied, so
			// it adds to the facing instead of replacing it.
			q.synthesize(pvm.roll);
			pvm.rotate(q);
		}else if(am instanceof ViewModel){
			ViewModel avm=(ViewModel)am;
			avm.getScriptModel().rot.synthesize(q);
		}
	}
	public void size(float s){
		super.size(s);
		if(am!=null){
			am.scale.set(s,s,s);
		}
	}
	public void size(float x,float y,float z){
		super.size(x,y,z);
		if(am!=null){
			am.scale.set(x,y,z);
		}
	}
	//PlayerModelとKGLModelのサイズ数値が異なる場合にPlayerモデルのサイズ処理用
	public void resetSize(){
		if(pm!=null){
			pm.resetScale();
			// The player's scale is reset and the script model's size goes back to 1, so the two
			// sizes do not stack.
			super.size(1f,1f,1f);
		}
	}
	//KGLModelを抑制する場合に呼び出し
	public void accsVisible(boolean b){
		if(pm!=null){
			int v=3;
			// The value 3 covers the two lowest bits. true passes 3, and false passes ~3, which is
			// -4: every bit set except those two.
			pm.accsVisibleMode((b?v:~v));
		}
	}
	public boolean isJudgment(int kind){
		if(am instanceof ItemModel){
			return ((ItemModel)am).isJudgment(kind);
		}
		return false;
	}
	public void setJudgmentKind(int judgment, String scm){
		if(am instanceof ItemModel){
			ItemModel im=(ItemModel)am;
			im.setJudgmentKind(judgment, scm);
		}else if(am instanceof StagePartsModel){
			StagePartsModel pm=(StagePartsModel)am;
			pm.setJudgmentKind(judgment, scm);
		}
	}
	public void setJudgmentKind(int judgment){
		setJudgmentKind(judgment, null);
	}
	public void clearJudgmentKind(int judgment){
		if(am instanceof ItemModel){
			ItemModel m=(ItemModel)am;
			m.clearJudgmentKind(judgment);
		}else if(am instanceof StagePartsModel){
			StagePartsModel pm=(StagePartsModel)am;
			pm.clearJudgmentKind(judgment);
		}
	}
	public void clearJudgmentKind(){
		if(am instanceof ItemModel){
			ItemModel m=(ItemModel)am;
			m.clearJudgmentKind();
		}else if(am instanceof StagePartsModel){
			StagePartsModel pm=(StagePartsModel)am;
			pm.clearJudgmentKind();
		}
	}
	public void setJudgmentApproach(float r){
		if(am instanceof ItemModel){
			ItemModel m=(ItemModel)am;
			m.setJudgmentApproach(r);
		}
	}
	public void setJudgmentApproachTarget(float r){
		if(am instanceof ItemModel){
			ItemModel m=(ItemModel)am;
			m.setJudgmentApproachTarget(r);
		}
	}
	public void setJudgmentApproachFloat(float r){
		if(am instanceof ItemModel){
			ItemModel m=(ItemModel)am;
			m.setJudgmentApproachFloat(r);
		}
	}
	public void setJudgmentApproachFloatConstant(float r,float height,float offset){
		if(am instanceof ItemModel){
			ItemModel m=(ItemModel)am;
			m.setJudgmentApproachFloatConstant(r, height, offset);
		}
	}
	public void changeAction(int action){
		if(am instanceof ItemModel){
			ItemModel m=(ItemModel)am;
			m.setAction(action);
		}
	}
	public void changeAction(int action,Vector3D mv){
		if(am instanceof ItemModel){
			ItemModel m=(ItemModel)am;
			m.setAction(action,mv);
		}
	}
	public boolean isAliveGacha(){
		if(am instanceof ItemModel){
			Object o=((ItemModel)am).getParam("clickevent");
			if(o instanceof String){
				String s=(String)o;
				if(s.startsWith("gacha")){
					// The text after the five-letter "gacha" prefix must be a whole integer, so
					// "gacha2" gives type 2. A bare "gacha" or a non-numeric suffix makes parseInt
					// throw NumberFormatException.
					int type=Integer.parseInt( s.substring(5) );
					FluidSetting set=FluidSetting.getSetting();
					if(set.gacha!=null && set.gacha.length>type){
						GameSetting gset = GameSetting.getSetting();
						if(!gset.gachalineup.isGachaPlaced(type)){ return false; }
						GachaData gacha=set.gacha[type];
						if(gacha==null){return false;}
						if(!gacha.isEnableTerm()){return false;}
						return true;
					}
				}
			}
		}
		return false;
	}
	public void setGroup(int group){
		if(am instanceof ItemModel){
			am.setGroup(group);
		}
	}
	public int getGroup(){
		if(am instanceof ItemModel){
			return am.getGroup();
		}
		// Non-item models report group -1.
		return -1;
	}
	public void trapVisibleTeamMember(){
		if(am instanceof ItemViewModel){
			ItemViewModel im=(ItemViewModel)am;
			im.trapVisibleTeamMem();
		}
	}
	public int getLayerIndexAt(){//その位置でのlayerIndexを返す
		if(am!=null && am.stage!=null){
			return am.stage.getLayerIndexAt();
		}
		return 0;
	}
	public void move(float x,float y,float z){
		if(am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			im.pos.add(x,y,z);
			// The matrix and bounds are refreshed straight after the position changes, so they
			// match the new position before anything else reads them.
			im.updateMatrix();
			im.updateBounds();
		}else{
			super.move(x,y,z);
		}
	}
	public void setPosition(float x, float y, float z){
		if(am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			im.pos.set(x,y,z);
			im.updateMatrix();
			im.updateBounds();
		}else{
			super.pos(x,y,z);
		}
	}
	/**
	* 移動量を指定して移動する
	*/
	public void smove(float x, float z){
		Vector3D v=new Vector3D(x,0,z);
		if(am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			// The offset is turned by the item's facing, then moved against the stage polygons
			// found around its envbox. Non-item models do not move.
			v.slopeY(KMath.R2D(im.dir));
			Polygon[] p=im.stage.getStagePolygons(im.envbox, v, 1, im.getParentID());
			im.move(v, 1, p);
		}
	}
	public void finishItemModel() {
		if(isServer() && am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			// Only the server ends the item. If the item defines "broken", that script is sent as
			// an event retagged 73; otherwise event 66 is sent.
			KMethod km = im.getKMethod("broken");
			if(km != null){
				ItemScriptEvent e = ItemScriptEvent.create(im,km.idx, 0, null);
				e.id = 73;
				im.getStage().sendEvent(e);
			}else{
				im.getStage().sendEvent(BasicAmpedEvent.create(im.getID(), 66));
			}
		}
	}
	public void setLayerIndexAt(int index){
		if(am instanceof StagePartsModel && am.stage!=null){
			am.stage.setLayerIndexAt(index);
		}
	}
	public void partsScript(String pname, String scp){
		if(am instanceof StagePartsModel && am.stage!=null){
			am.stage.partsScript(pname,scp);
		}
	}
	public boolean partsScript(String pname){
		if(am instanceof StagePartsModel && am.stage!=null){
			return am.stage.partsScript(pname);
		}
		return false;
	}
	public boolean partsisDead(String pname){
		if(am.stage!=null){
			return am.stage.partsisDead(pname);
		}
		return false;
	}
	public void enableCollision(boolean b){
		if(am instanceof StagePartsModel){
			((StagePartsModel)am).enableCollision(b);
		}
		if(am instanceof ItemModel){
			ItemModel im=(ItemModel)am;
			im.enablecolparts=b;
		}
	}
	public void setCollision(String collision){
		am.setCollision(collision);
	}
	public void partsAnime(float sf,float ef,float sp,boolean loop){
		if(am instanceof StagePartsModel){
			// The payload order is sf, ef, sp, then loop as 1 or 0. The event is handled directly
			// on this model, not sent out.
			BasicAmpedEvent e = BasicAmpedEvent.create(am.getID(),
				60,
				new float[]{sf,ef,sp,loop?1:0});
			am.processAmpedEvent(e);
		}
	}
	public void partsAnime(String pname, float sf, float ef, float sp, boolean loop){
		if(am!=null){
			// The part is looked up by name, and nothing happens when no part has that name.
			StagePartsModel p=am.getStage().getStageParts(pname);
			if(p!=null){
				BasicAmpedEvent e = BasicAmpedEvent.create(p.getID(),
					60,
					new float[]{sf,ef,sp,loop?1:0});
				p.processAmpedEvent(e);
			}
		}
	}
}
