/*
 * Connects KGL action scripts to the game models they drive: the script is bound to an AmpedModel
 * (am), to a PlayerModel (pm) when that model is a player, and to an Attack (atk) when it runs for
 * an attack. Most methods route the call to whichever of these is set and return a fallback value
 * (false, -1, 0, null or the shared empty model) when the needed target is missing. Many changes
 * are made only on the server and are carried out by sending BasicAmpedEvent, PlayerScriptEvent or
 * ItemScriptEvent objects; others write fields of the bound model directly. Client-only work such
 * as music, lighting and view generation returns early on a pure server. setAmpedModel must run
 * before most methods can act on anything.
 */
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
import ga2.client.BGMManager;
import ga2.data.AmpedStageData;
import ga2.gfx.AmpedScene;
import java.util.ArrayList;
import java.util.Arrays;
import raldelin.geom.Rect3D;
import ga2.data.StyleData;
import ga2.stage.event.PlayerActionEvent;
import raldelin.geom.Matrix;
import raldelin.util.RaldelinUtil;
import ga2.data.AccessoryData;
import ga2.gfx.Camerawork;
import ga2.stage.ai.AiController;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.TrapJumpAttack;
import raldelin.geom.Cylinder;
import ga2.data.AbilityData;
import ga2.stage.ui.TeamStreetfightStagePanel;
import raldelin.data.MixtureData;
import raldelin.gfx.Mixture;
import ga2.data.NPCInfo;
import ga2.gfx.PlayerView;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerEmotionEvent;
import java.util.Collections;
import java.util.Comparator;
import raldelin.data.ChangeSpecialData;
import ga2.client.SkinManager;
import ga2.data.DungeonData;
import ga2.data.GuildData;
import ga2.data.MyRoomData;
import ga2.data.MyRoomFurniture;
import ga2.stage.event.PlayerRingoutEvent;
import ga2.stage.ui.ArcadeStagePanel;
import ga2.stage.ui.StagePanel;
import raldelin.data.KGLGenerationData;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import ga2.data.PlayerViewData;
import ga2.data.SkillData;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.gfx.PlayerSpecialView;
import ga2.setting.ClientSetting;
import ga2.stage.atk.BasicAttack;
import ga2.stage.ui.DogfightStagePanel;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.ServerTime;

//***------------------------------------------------------------------------
/**	アンプロジェクトスクリプト指定クラス
 *
 * Script-side bridge that reads and drives the bound models; most methods are no-ops or return a
 * fallback value when the needed model is null.
 *
 * アクションスクリプトを扱うクラス.<br>
 *
 * Script host bound to one model. am is the animated model, pm the player when there is one, and
 * atk the attack when the script runs for an attack. Methods that change state act only on the
 * server and do it by sending events.
 */
@SuppressWarnings("unchecked")
public class AmpedScript
	extends KGLScript{
	//-=AmpedModel: player character, item=-
	/*** TARGET MODEL ***/
	//発動者
	//ステージに登録されるモデル本体
	//コントロールアニメデータを持っているモデル
	/*** このスクリプトを元にモデルをアタッチするモデル */
	AmpedModel am;	//かなり強引
	//プレイヤーモデル
	/**	同上(プレイヤー） */
	PlayerModel pm;
	//攻撃反応時のみ発動者
	//攻撃
	Attack atk;
	/**
	 * Direction components for vgmove, which scales vx and vz by its speed argument before sending
	 * them as a ground move.
	 */
	public float vx,vy,vz;
	public boolean backhit;
	public float basemove=1;
	public boolean isemotion;
	public int combo;
	/**
	 * Scratch Position reused by addPosition and movePosition; each call overwrites it, so it must
	 * never be handed out to callers.
	 */
	private final Position lpos=new Position();
	StagePlayerData.Tech ptech;
	/**
	 * Light object created on first use and shared by fadeLight and
	 * setStageLight(float,float,float); each call overwrites its values and installs it on the
	 * client scene.
	 */
	private LightData fadelight;
	public String toString(){return"AmpedScript@"+hashCode()+" ["+am+"]";}
	public PlayerModel getPlayerModel(){return pm;}
	public AmpedModel getAmpedModel(){return am;}
	/**
	 * Only a bound player has a name here; items, stage parts and attack-only scripts get null.
	 */
	public String getName(){
		if(pm!=null){
			return pm.getName();
		}
		return null;
	}
	/**
	 * A null argument changes nothing, because instanceof is false for null. A non-player model
	 * replaces am but leaves any earlier pm in place, so a script must be rebound with a player to
	 * change pm.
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
	/**
	 * Named scripts start on am, so items and stage parts can use this; the ID variant below needs
	 * a player and returns false otherwise.
	 */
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
	/**
	 * The script name is turned into a method ID by the player and sent as an event instead of
	 * being started here, so it runs through the same event path as other player scripts; without
	 * a player nothing is sent.
	 */
	public void playerScript(String scp,int argi,Object argv){
		if(pm!=null){
			pm.sendEvent(PlayerScriptEvent.create(pm,pm.getKMethodID(scp),argi,argv));
		}
	}
	/**
	 * Only item models can start item scripts; the stage runs the named script on the item with
	 * the given integer and object arguments.
	 */
	public void itemScript(String scp,int argi,Object argv){
		if(am instanceof ItemModel){
			ItemModel im=(ItemModel)am;
			im.stage.itemScript(im,scp,argi,argv);//TODO scpmodel.processAmpedEvent
		}
	}
	/**
	 * Stops this script first through the superclass, then kills the bound model so both go away
	 * together.
	 */
	public void kill(){
		super.kill();
		if(am!=null){
			am.kill();
		}
	}
	/**
	 * Unlike kill(), this variant kills only the model after the given time and leaves the script
	 * itself running.
	 */
	public void kill(int time){
		if(am!=null){
			am.kill(time);
		}
	}
	public boolean isAlive(){
		return am!=null?am.isAlive():false;
	}
	/**
	 * The model is hidden or shown first, then the script's own flag is set, so both stay in step.
	 */
	public void setVisible(boolean b){
		if(am!=null){
			am.setVisible(b);
		}
		super.setVisible(b);
	}
	/**
	 * With a bound model its visibility wins; the script's own flag is used only when no model is
	 * bound.
	 */
	public boolean isVisible(){
		return am!=null?am.isVisible():super.isVisible();
	}
	public boolean isVisibleParent(){return isVisibleParent(kgl);}
	/**
	 * Only avatar part views report their owner player's visibility; any other model, or a part
	 * view whose player is null, gives false.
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
	/**
	 * For a part view of a player avatar, the shadow setting is also passed to the player's own
	 * KGL model so the body and its parts match.
	 */
	public void setAbsoluteShadow(boolean b){
		super.setAbsoluteShadow(b);
		if(kgl instanceof PlayerAvatorView.PartsView){
			PlayerModel _p=((PlayerAvatorView.PartsView)kgl).getPlayerAvatorView().getPlayerModel();
			if(_p instanceof PlayerViewModel){
				((PlayerViewModel)_p).kgl.setAbsoluteShadow(b);
			}
		}
	}
	/**
	 * Only player models can be vanished; any other model, or no model, gives false.
	 */
	public boolean isVanished(){
		if(am instanceof PlayerModel){
			if(((PlayerModel)am).isVanished()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Item view models get the edge setting too, and the script's own model is always updated
	 * afterwards.
	 */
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
	/**
	 * For an item whose parent player holds a non-null value for the key, the parent's value wins
	 * over the item's own; otherwise the item's value, or null without a model, is returned.
	 */
	public Object getParam(String key){
		if(am!=null){
			if(am instanceof ItemModel
					&&((ItemModel)am).getParent()!=null
					&&((ItemModel)am).getParent().getParam(key)!=null){
				return((ItemModel)am).getParent().getParam(key);
			}
			return am.getParam(key);
		}
		return null;
	}
	/**
	 * Writes go to the model that started the attack, so an attack script can leave values for its
	 * owner; nothing happens without an attack or its parent.
	 */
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
	/**
	 * Reads the script's own parameter store, skipping the bound model that getParam consults.
	 */
	public Object getKGLParam(String key){
		return super.getParam(key);
	}
	public boolean isDead(){
		return am==null?false:am.isDead();
	}
	/**
	 * Reads the local user's rank index from the client instance; -1 when no client instance
	 * exists, as on a pure server.
	 */
	public int getPlayerRank(){
		if(GetAmped2.getAmped2()==null){return-1;}
		return GetAmped2.getAmped2().getUserData().info.getRank(true).idx;
	}
	public boolean getFlag(int id){
		if(GetAmped2.getAmped2()==null){return false;}
		return GetAmped2.getAmped2().getUserData().talkflags.getFlag(id);
	}
	/**
	 * Tests one bit of the stored talk-flag value: value 5 (binary 101) with flag 2 gives 5 & 4 =
	 * 4, so true; with flag 1 it gives 5 & 2 = 0, so false.
	 */
	public boolean getFlag(int id,int flag){
		if(GetAmped2.getAmped2()==null){return false;}
		if(GetAmped2.getAmped2().getUserData()==null){return false;}
		UserTalkFlags flags=GetAmped2.getAmped2().getUserData().talkflags;
		return flags==null?false:(flags.getValue(id)&(1<<flag))!=0;
	}
	/**
	 * True while the local user has the quest in progress, that is when a challenging entry exists
	 * for qid.
	 */
	public boolean hasQuest(int qid){
		if(GetAmped2.getAmped2()==null) return false;
		if(GetAmped2.getAmped2().getUserData().quest.getChallenging(qid)!=null) return true;
		return false;
	}
	/**
	 * True once the local user has mastered the quest; false without a client instance.
	 */
	public boolean clearQuest(int qid){
		if(GetAmped2.getAmped2()==null) return false;
		return GetAmped2.getAmped2().getUserData().quest.isMaster(qid);
	}
	/**
	 * False when the quest is unknown or fails its own language check.
	 */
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
	/**
	 * The id indexes the settings array directly, so an id outside it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Object getQuestEventData(int id){
		return GameSetting.getSetting().questevent[id];
	}
	public boolean isQuestNpcGuide(){
		if(GameSetting.getSetting()==null){return false;}
		return GameSetting.getSetting().questnpcguide;
	}
	/**
	 * Reads the mode of the client connector's current stage, not the bound model's stage, so it
	 * works without any model; true only for modes 9 and 10.
	 */
	public boolean isEventscene(){
		GetAmped2 ga2=GetAmped2.getAmped2();
		if(ga2==null){return false;}
		if(ga2.getStageConnector()==null){return false;}
		if(ga2.getStageConnector().stage==null){return false;}
		int stagemode=ga2.getStageConnector().stage.getStageMode();
		if(stagemode==9 || stagemode==10){
			return true;
		}
		return false;
	}
	/**
	 * Each mode query below asks the bound model's stage and gives false when there is no model or
	 * stage.
	 */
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
	/**
	 * True only for stage mode 14.
	 */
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
		return(qd.getRankingID()!=-1);
	}
	/**
	 * True only for stage mode 12.
	 */
	public boolean isStadiumMode(){
		if(am!=null && am.getStage()!=null){
			if(am.getStage().getStageMode() == 12){
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * True only for stage mode 3.
	 */
	public boolean isSpinSquareMode(){
		if(am!=null && am.getStage()!=null){
			if(am.getStage().getStageMode() == 3){
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * A player whose stage rule is a GuardianRule counts as guardian mode even before the stage's
	 * own flag is consulted.
	 */
	public boolean isGuardianMode(){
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
	/**
	 * Asks the model's stage whether the shop of the given vendor is open; false without a model
	 * or stage.
	 */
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
	/**
	 * The script's integer and object arguments live on the model, so every script bound to the
	 * same model sees the same values.
	 */
	public int getArgi(){
		return am!=null?am.scpargi:0;
	}
	public Object getArgv(){
		return am!=null?am.scpargv:null;
	}
	/**
	 * On the server a bound player also broadcasts the new value with event code 142 so other
	 * sides learn it; the local field is then set in every case where a model exists.
	 */
	public void setArgi(int argi){
		if(pm!=null){
			if(pm.getStage()!=null && pm.getStage().isServer()){
				pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 142, argi));
			}
		}
		if(am!=null){
			am.scpargi = argi;
		}
	}
	/**
	 * Scripts bound only to an attack have no am, so the attack's parent model decides which side
	 * this is.
	 */
	public boolean isServer(){
		AmpedModel am=this.am;
		if(am==null && atk!=null){am=atk.parent;}
		return am!=null?am.getStage().isServer():false;
	}
	public boolean isClient(){
		AmpedModel am=this.am;
		if(am==null && atk!=null){am=atk.parent;}
		return am!=null?am.getStage().isClient():false;
	}
	/**
	 * True only when the same stage reports both server and client, which is the case the view
	 * generators below still serve.
	 */
	public boolean isLocalServer(){
		if(!isServer()){return false;}
		AmpedModel am=this.am;
		if(am==null && atk!=null){am=atk.parent;}
		return am!=null?am.getStage().isClient():false;
	}

	public boolean enableAdjust(int flags){
		return GameSetting.getSetting().enableAdjust(flags);
	}
	public boolean isAdjust(int flags){
		return GameSetting.getSetting().isAdjust(flags);
	}
	/**
	 * A model is asked to run its "end" script so it can finish on its own; only when it has no
	 * such script is it killed at once. Models not in a scene are left alone.
	 */
	public void finishKGL(KGLScriptModel m){
		if(m!=null && m.scene!=null){
			if(!m.startScript("end")){
				m.kill();
			}
		}
	}
	public void finishAllKGL(){finishAllKGL(false);}
	/**
	 * Only view models own a script model whose connections can be finished; the force flag is
	 * passed straight through.
	 */
	public void finishAllKGL(boolean force){
		if(am instanceof ViewModel){
			((ViewModel)am).getScriptModel().finishAllConnections(force);
		}
	}
	/**
	 * Player views turn the player itself; any other binding turns the script's own KGL model.
	 */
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
	/**
	 * For player views the update flag is not passed on, because the player rotate used here takes
	 * only the quaternion.
	 */
	public void rotate(Quaternion r, boolean update){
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
	/**
	 * Builds the rotation into the inherited scratch quaternion q; note the helper takes head
	 * first, then pitch. Player views are set to it, other view models get their script model's
	 * rotation replaced, and anything else is left unturned.
	 */
	public void rotate(float pitch,float head,float bank){
		Quaternion.getHPBQuaternionD(head,pitch,bank,q);
		if(pm instanceof PlayerViewModel){
			PlayerViewModel pvm=(PlayerViewModel)pm;
			pvm.rotate(q);
		}else if(am instanceof ViewModel){
			ViewModel avm=(ViewModel)am;
			avm.getScriptModel().rot.set(q);
		}
	}
	/**
	 * Relative turn: for players q is combined with the current roll and the result applied, while
	 * other view models combine their existing rotation with q, so the two paths apply the product
	 * in opposite order.
	 */
	public void addRotate(float pitch,float head,float bank){
		Quaternion.getHPBQuaternionD(head,pitch,bank,q);
		if(pm instanceof PlayerViewModel){
			PlayerViewModel pvm=(PlayerViewModel)pm;
			q.synthesize(pvm.roll);
			pvm.rotate(q);
		}else if(am instanceof ViewModel){
			ViewModel avm=(ViewModel)am;
			avm.getScriptModel().rot.synthesize(q);
		}
	}
	/**
	 * Scales both the script's KGL model and the bound model so the drawing and the model's own
	 * scale agree.
	 */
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
			super.size(1f,1f,1f);
		}
	}
	//KGLModelを抑制する場合に呼び出し
	public void accsVisible(boolean b){
		if(pm!=null){
			int v=3;
			pm.accsVisibleMode((b?v:~v));
		}
	}
	/**
	 * Only item models carry judgment kinds; everything else reports false.
	 */
	public boolean isJudgment(int kind){
		if(am instanceof ItemModel){
			return ((ItemModel)am).isJudgment(kind);
		}
		return false;
	}
	/**
	 * Items and stage parts share this setter; any other model ignores it. The single-argument
	 * form passes a null script name.
	 */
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
	/**
	 * The approach setters below act only on item models and are silently ignored for any other
	 * binding.
	 */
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
	/**
	 * Action changes are item-only; the Vector3D variant also hands the item a movement vector.
	 */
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
	/**
	 * Expects the item's "clickevent" parameter as "gacha" followed by a number: "gacha3" gives
	 * type 3, which must be below the settings array length, placed in the lineup, non-null and
	 * within its term. A suffix that is not a number, including none, makes parseInt throw.
	 */
	public boolean isAliveGacha(){
		if(am instanceof ItemModel){
			Object o=((ItemModel)am).getParam("clickevent");
			if(o instanceof String){
				String s=(String)o;
				if(s.startsWith("gacha")){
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
	/**
	 * Group changes apply only to items; the getter below gives -1 for anything else.
	 */
	public void setGroup(int group){
		if(am instanceof ItemModel){
			am.setGroup(group);
		}
	}
	public int getGroup(){
		if(am instanceof ItemModel){
			return am.getGroup();
		}
		return -1;
	}
	public void trapVisibleTeamMember(){
		if(am instanceof ItemViewModel){
			ItemViewModel im=(ItemViewModel)am;
			im.trapVisibleTeamMem();
		}
	}
	/**
	 * Asks the stage for its current layer index; 0 without a model or stage.
	 */
	public int getLayerIndexAt(){//その位置でのlayerIndexを返す
		if(am!=null && am.stage!=null){
			return am.stage.getLayerIndexAt();
		}
		return 0;
	}
	/**
	 * For items the position, matrix and bounds are updated in that order so the bounds follow the
	 * new matrix; other bindings move the KGL model.
	 */
	public void move(float x,float y,float z){
		if(am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			im.pos.add(x,y,z);
			im.updateMatrix();
			im.updateBounds();
		}else{
			super.move(x,y,z);
		}
	}
	/**
	 * Same order as move, but the position is replaced instead of offset.
	 */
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
			v.slopeY(KMath.R2D(im.dir));
			Polygon[] p=im.stage.getStagePolygons(im.envbox, v, 1, im.getParentID());
			im.move(v, 1, p);
		}
	}
	/**
	 * Server-only. An item with a "broken" method gets that script through an ItemScriptEvent
	 * whose id is changed to 73; an item without one is sent event 66 instead.
	 */
	public void finishItemModel() {
		if(isServer() && am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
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
	/**
	 * Only stage parts may change the stage's layer index.
	 */
	public void setLayerIndexAt(int index){
		if(am instanceof StagePartsModel && am.stage!=null){
			am.stage.setLayerIndexAt(index);
		}
	}
	/**
	 * Both forms require the bound model to be a stage part; they forward the part name to the
	 * stage and the boolean form reports the stage's answer.
	 */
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
	/**
	 * Stage parts switch collision through their own method while items store the flag in
	 * enablecolparts; the two checks are independent.
	 */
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
	/**
	 * Builds event code 60 with the payload {start frame, end frame, speed, loop as 1 or 0} and
	 * hands it to the part directly instead of sending it, so only this side plays the animation.
	 */
	public void partsAnime(float sf,float ef,float sp,boolean loop){
		if(am instanceof StagePartsModel){
			BasicAmpedEvent e = BasicAmpedEvent.create(am.getID(),
				60,
				new float[]{sf,ef,sp,loop?1:0});
			am.processAmpedEvent(e);
		}
	}
	/**
	 * Looks up another part by name on the same stage and plays the animation on it the same way;
	 * an unknown name does nothing.
	 */
	public void partsAnime(String pname, float sf, float ef, float sp, boolean loop){
		if(am!=null){
			StagePartsModel p=am.getStage().getStageParts(pname);
			if(p!=null){
				BasicAmpedEvent e = BasicAmpedEvent.create(p.getID(),
					60,
					new float[]{sf,ef,sp,loop?1:0});
				p.processAmpedEvent(e);
			}
		}
	}
	//--------------------------------------------------- sp parts アニメーション
	public boolean partsAnime(){
		if(am instanceof StagePartsModel)
			if(((StagePartsModel)am).parts.getPartsAnimation()!=null)
				return true;
			else
				return false;
		else
			return false;
	}
	
	/**
	 * Checks a named part, yet still requires the bound model itself to be a stage part before
	 * looking it up.
	 */
	public boolean partsAnime(String pname){
		if(am instanceof StagePartsModel){
			StagePartsModel p=am.getStage().getStageParts(pname);
			
			if(p!=null){
				if(p.parts.getPartsAnimation()!=null)
					return true;
				else
					return false;
			}else
				return false;
		}else
			return false;
	}
	
	/**
	 * Any non-zero blend also moves the KGL model to layer plane 0; blend 0 leaves the plane as it
	 * is.
	 */
	public void partsBlend(int blend){
		if(kgl!=null){
			kgl.setBlend(blend);
			if(blend!=0)
				kgl.moveLayerPlane(0);
		}
	}
	
	public void partsColor(float r,float g,float b,float a){
		if(kgl!=null)
			kgl.setColor(r,g,b,a);
	}
	//--------------------------------------------------- sp client
	public void playBGM(String id){
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		BGMManager.playBGM(id, true);
	}
	/**
	 * Unless forced, only the player that owns the music may reset it, so a call from another
	 * player does not replace music set for someone else. An empty or missing stage music ID stops
	 * playback.
	 */
	public void playStageBGM(boolean force){
		if(am==null || am.getStage()==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		String bgmid = am.getStage().bgmid;
		if(!force && getOwnID() != BGMManager.getPlayerID()){
			// 他人が呼び出した場合は既に別のBGMが適用されている可能性があるため適用しない
			return;
		}
		if(bgmid!=null && bgmid.length()>0){
			BGMManager.playBGM(bgmid, false);
		}else{
			BGMManager.stopBGM();
		}
	}
	/**
	 * Picks a random music ID from the settings and plays it tagged with this script's owner ID; a
	 * null ID does nothing.
	 */
	public void playRndBGM() {
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		String id = GameSetting.getSetting().getRndBGMID();
		if(id==null)
			return;
		BGMManager.playBGM(id, true, getOwnID());
	}
	/**
	 * Client-only. Interpolates each channel linearly between stage lights id0 and id1: value = l0
	 * + (l1 - l0) × rate, so l0 = 0.2, l1 = 0.6, rate 0.5 gives 0.4. Rate is not clamped, so
	 * values outside 0..1 go beyond either light. The shared light is installed before its values
	 * change and the scene is refreshed at the end.
	 */
	public void fadeLight(int id0, int id1, float rate){
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		if(fadelight == null)
			fadelight = new LightData();
		((StageClient)am.stage).scene.setLight(fadelight);
		
		// ライトをフェード
		LightData l = fadelight;	// ポインタ
		LightData l0 = GameSetting.getSetting().getStageLight(id0);
		LightData l1 = GameSetting.getSetting().getStageLight(id1);
		l.diffuse(l0.dif[0]+((l1.dif[0] - l0.dif[0])*rate), l0.dif[1]+((l1.dif[1] - l0.dif[1])*rate), l0.dif[2]+((l1.dif[2] - l0.dif[2])*rate));
		l.ambient(l0.amb_up[0]+((l1.amb_up[0] - l0.amb_up[0])*rate), l0.amb_up[1]+((l1.amb_up[1] - l0.amb_up[1])*rate), l0.amb_up[2]+((l1.amb_up[2] - l0.amb_up[2])*rate));
		l.partscolor(l0.pr + ((l1.pr - l0.pr)*rate), l0.pg + ((l1.pg - l0.pg)*rate), l0.pb + ((l1.pb - l0.pb)*rate));
		// The flat ambient is the mean of the upper and lower ambient, floored at 0; the lower
		// ambient is not set here, so it keeps whatever the shared light already held.
		for(int i=0;i<3;i++)
			l.amb[i] = Math.max(0, (l.amb_up[i] + l.amb_down[i])*0.5f);
		((StageClient)am.stage).scene.updateStageLight();
	}
	/**
	 * Hands a stage light ID to the client scene; server stages skip it.
	 */
	public void setStageLight(int id){
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		((StageClient)am.stage).scene.setStageLight(id);
	}
	/**
	 * Client-only. Ambient becomes (r, g, b) and the parts colour each channel plus 0.1, clamped
	 * to 0..1, so r = 0.95 gives 1.0; the flat ambient is the clamped mean of upper and lower
	 * ambient.
	 */
	public void setStageLight(float r, float g, float b){
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		
		if(fadelight == null) fadelight = new LightData();
		
		LightData l = fadelight;	// ポインタ
		l.ambient(r,g,b);
		l.partscolor(
				KMath.clamp(r + 0.1f, 0.0f, 1.0f),
				KMath.clamp(g + 0.1f, 0.0f, 1.0f),
				KMath.clamp(b + 0.1f, 0.0f, 1.0f));
		
		for(int i=0;i<3;i++)
			l.amb[i] = KMath.clamp((l.amb_up[i]+l.amb_down[i])*0.5f, 0.0f, 1.0f);
		
		AmpedScene s = ((StageClient)am.stage).scene;
		s.setLight(l);
		s.updateStageLight();
	}
	
	/**
	 * Objects are searched before players and the first entry whose name matches is returned.
	 * equals is called on entryname, so it must not be null.
	 */
	public AmpedStageData.Entry getAmpedStageDataEntry(String entryname) {
		if(am==null) return null;
		
		AmpedStageData data = am.stage.getStageData();
		for(int i=0;i<data.objs.size();i++){
			AmpedStageData.Entry e = (AmpedStageData.Entry)data.objs.get(i);
			if(entryname.equals(e.name)){
				return e;
			}
		}
		for(int i=0;i<data.players.size();i++){
			AmpedStageData.Entry e = (AmpedStageData.Entry)data.players.get(i);
			if(entryname.equals(e.name)){
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Adds to the model's position only; the matrix and bounds are not updated here.
	 */
	public void partsMove(Vector3D a){
		if(am!=null)
			am.pos.add(a);
	}
	
	/**
	 * Returns exactly count slots, all -1 at first. The nearby enemies up to the first null are
	 * counted as c, their indices shuffled, and the first min(count, c) slots filled: count 3 with
	 * two enemies gives both IDs in random order followed by -1.
	 */
	public int[] getEnemysID(int count) {
		int[] id = new int[count];
		for (int i=0;i<count;++i) {
			id[i]=-1;
		}
		
		if(pm==null||pm.stage==null)
			return id;
		AmpedModel[] am = pm.stage.getEnemys(pm,pm.envbox);
		if(am==null)
			return id;
		int c;
		for(c=0;c<am.length;c++)
			if(am[c]==null)
				break;

		if(c>0){
			int[] idx = new int[c];
			for(int i=0;i<idx.length;i++)
				idx[i]=i;
			// 添字をシャッフル
			for(int i=idx.length-1;i>0;i--){
				int s=Math.abs(randomi(i+1));
				int w=idx[i];
				idx[i]=idx[s];
				idx[s]=w;
			}
			for(int i=0;i<count&&i<c;i++)
				id[i]=am[idx[i]].getID();
			return id;
		}else
			return id;
	}
	
	//周囲の最も近い敵IDを返す
	public int getNearestEnemyID(){
		if(pm==null||pm.stage==null)
			return -1;
		int nearestEnemy = -1;
		
		AmpedModel[] am = pm.stage.getEnemys(pm,pm.envbox);
		if(am==null)
			return -1;
		
		float nearestDistance = 0;
		for(int i=0;i<am.length&&am[i]!=null;i++){
			float distance = pm.pos.length(am[i].pos);
			
			if (nearestEnemy == -1 || distance < nearestDistance) {
				nearestEnemy = am[i].getID();
				nearestDistance = distance;
			}
		}
		return nearestEnemy;
	}
	//あるコンテナの中でもっとも近い敵IDのリストを返す
	public int[] getNearestEnemyID(int num) {
		AmpedModel[] enemys = getNearestEnemyModel(num);
		if (enemys != null) {
			int[] ret = new int[enemys.length];
			for (int i=0;i<enemys.length;i++) {
				ret[i] = enemys[i] != null ? enemys[i].getID() : -1;
			}
			return ret;
		}else {
			return null;
		}
	}
	
	//あるコンテナの中でもっとも近い敵の位置情報のリストを返す
	public Vector3D[] getNearestEnemyPos(int num) {
		AmpedModel[] enemys = getNearestEnemyModel(num);
		if (enemys != null) {
			Vector3D[] ret = new Vector3D[enemys.length];
			for (int i=0;i<enemys.length;i++) {
				ret[i] = enemys[i] != null ? new Vector3D(enemys[i].pos) : null;
			}
			return ret;
		}else {
			return null;
		}
	}
	
	//あるコンテナの中でもっとも近い敵のモデルのリストを返す	
	public AmpedModel[] getNearestEnemyModel(int num) {
		if(am==null||am.getStage()==null)
			return null;
		AmpedModel[] _am = am.getStage().getEnemys(am,am.envbox);
		if(_am==null)
			return null;
		
		AmpedModel[] enemys = new AmpedModel[num];
		
		for(int i=0;i<_am.length&&_am[i]!=null;i++){
			for (int m=0;m<enemys.length;m++) {
				if (enemys[m] == null) {
					enemys[m]=_am[i];
					break;
				}else {
					float d1 = am.pos.length(_am[i].pos);
					float d2 = am.pos.length(enemys[m].pos);
					if (d1 < d2) {
						AmpedModel[] tmp = new AmpedModel[num];
						System.arraycopy(enemys, 0, tmp, 0, m);
						System.arraycopy(enemys, m, tmp, m+1, enemys.length - (m+1));
						enemys = tmp;
						enemys[m] = _am[i];
						break;
					}
				}
			}
		}
		return enemys;
	}
	
	//射程圏内の敵のETC含めたモデルのリストを返す
	public AmpedModel[] getNearestEnemyModel(int num, float len, boolean xz) {
		return getNearestEnemyModel(num, len, xz, am);
	}
	
	//ベースとなる基準モデルからの射程圏内の敵のETC含めたモデルのリストを返す
	public AmpedModel[] getNearestEnemyModel(int num, float len, boolean xz, AmpedModel m) {
		if(am==null||am.getStage()==null || m==null)
			return null;
		AmpedModel[] _am = am.getStage().getEnemys(m,m.envbox);
		if(_am==null)
			return null;
		
		AmpedModel[] enemies = new AmpedModel[num];
		Vector3D mypos = new Vector3D(am.pos.x, xz ? 0 : am.pos.y, am.pos.z);
		Vector3D epos = new Vector3D();
		Vector3D tmppos = new Vector3D();
		for(int i=0;i<_am.length&&_am[i]!=null;i++){
			if (am.getID() != _am[i].getID()) {
				epos.set(_am[i].pos.x, xz ? 0 : _am[i].pos.y, _am[i].pos.z);
				if (len < mypos.length(epos)) continue;
				for(int j=0;j<enemies.length;j++){
					if (enemies[j] == null) {	//一つ目の敵の場合
						enemies[j] = _am[i];
						break;
					}else { //二つ目以降の敵の場合
						float d1 = mypos.length(epos);
						float d2 = mypos.length(tmppos.set(enemies[j].pos.x, xz ? 0 : enemies[j].pos.y, enemies[j].pos.z));	//相手の座標を再利用
						if (d1 < d2) {
							AmpedModel[] tmp = new AmpedModel[num];
							System.arraycopy(enemies, 0, tmp, 0, j);
							System.arraycopy(enemies, j, tmp, j+1, enemies.length - (j+1));
							enemies = tmp;
							enemies[j] = _am[i];
							break;
						}
					}
				}
			}
		}
		return enemies;
	}
	
	//射程圏内にいるチームメンバーのモデルのリストを返す
	public AmpedModel[] getNearestTeamMember(int num, float len, boolean xz) {
		if(pm==null || pm.getStage()==null)
			return null;
		AmpedModel[] _am = pm.stage.getTeamMembers(pm);
		if(_am==null)
			return null;

		AmpedModel[] enemies = new AmpedModel[num];
		Vector3D mypos = new Vector3D(pm.pos.x, xz ? 0 : pm.pos.y, pm.pos.z);
		Vector3D epos = new Vector3D();
		Vector3D tmppos = new Vector3D();
		for(int i=0;i<_am.length&&_am[i]!=null;i++){
			if(!((PlayerModel)_am[i]).isDead()){
				epos.set(_am[i].pos.x, xz ? 0 : _am[i].pos.y, _am[i].pos.z);
				if (len < mypos.length(epos)) continue;
				for(int j=0;j<enemies.length;j++){
					if (enemies[j] == null) {	//一つ目のメンバーの場合
						enemies[j] = _am[i];
						break;
					}else { //二つ目以降のメンバーの場合
						float d1 = mypos.length(epos);
						float d2 = mypos.length(tmppos.set(enemies[j].pos.x, xz ? 0 : enemies[j].pos.y, enemies[j].pos.z));	//相手の座標を再利用
						if (d1 < d2) {
							AmpedModel[] tmp = new AmpedModel[num];
							System.arraycopy(enemies, 0, tmp, 0, j);
							System.arraycopy(enemies, j, tmp, j+1, enemies.length - (j+1));
							enemies = tmp;
							enemies[j] = _am[i];
							break;
						}
					}
				}
			}
		}
		return enemies;
	}
	
	//あるコンテナの中で射程圏内の敵のリストを返す
	public PlayerModel[] getNearestEnemyModel(float l) {
		if(pm==null||pm.getStage()==null)
			return null;
		AmpedModel[] am = pm.getStage().getEnemys(pm,pm.envbox);
		if(am==null)
			return null;
		ArrayList enemys = new ArrayList();
		for (int i=0;i<am.length&&am[i]!=null;++i) {
			float len = Vector3D.length(pm.pos, am[i].pos);
			if (len <= l) {
				enemys.add((PlayerModel)am[i]);
			}
		}
		return (PlayerModel[])enemys.toArray(new PlayerModel[enemys.size()]);
	}
	
	//----------------------------------------------------------------- 周囲にいる敵IDを数取得 距離・視野・視線の縦幅フィルタ後にソート
	/**
	 *
	 * @param num 取得する数(配列の数)、0以下ならnull
	 * @param length 距離の最大(0以下ならnull)
	 * @param view キャラの正面を0としたときのX-Z平面の最大角度(0以下ならnull)
	 * @param pitch X-Z平面を0度としたときのY方向の最大角度(0以下ならnull)
	 * @return 周囲にいる敵のIDが近い順に並んだ配列、見つからなければnull
	 */
	public int[] getNearestEnemyID(int num, float length, float view, float pitch){
		if(am==null||am.getStage()==null)
			return null;
		if(num <= 0 || length <= 0 || view <= 0 || pitch <= 0)
			return null;
		AmpedModel[] _am = am.getStage().getEnemys(am,am.envbox);
		if(_am==null)
			return null;

		int[] result = new int[num];
		Arrays.fill(result, -1);	//全部-1に統一

		for(int i=0;i<_am.length&&_am[i]!=null;i++){
			//距離チェック
			float l = Vector3D.length(getPos(), _am[i].pos);
			if(length < l)
				continue;

			//視野チェック
			Vector3D tmpv = new Vector3D();
			// Heading to the enemy on the ground plane, then its difference from the model's own
			// direction; an enemy whose absolute difference exceeds view is skipped, in whatever
			// angle unit KMath.getDir uses.
			tmpv.set(_am[i].pos).sub(am.pos);
			float edir = KMath.getDir(tmpv);	//angleXY
			float h = KMath.getSubDir(getDir(), edir);

			if(view < Math.abs(h))
				continue;
			//縦角度チェック
			tmpv.slopeY(-KMath.R2D(edir));	//angleXZ
			float p = atan2(tmpv.y, tmpv.z);

			if(pitch < Math.abs(p))
				continue;
			//ソート
			for(int m=0;m<result.length;m++){
				if(result[m] == -1){
					result[m] = _am[i].getID();
					break;
				}else{
					//距離が最も近いものを格納
					float _l = am.pos.length(getPosi(result[m]));
					if(l < _l){
						int[] tmp = new int[num];
						System.arraycopy(result, 0, tmp, 0, m);
						System.arraycopy(result, m, tmp, m+1, result.length-(m+1));
						result = tmp;
						result[m] = _am[i].getID();
						break;
					}
				}

			}
		}

		// Null when no enemy passed all three filters, matching the documented result.
		if(result[0] != -1)
			return result;
		else
			return null;
	}
	
	//死人のみ取得する
	public int[] getDeadPlayerIDs(int group){
		if(pm==null||pm.getStage()==null)
			return null;
		ArrayList deadlist = new ArrayList();
		
		// 全グループから取得
		if(group == 0){
			for(int l=0;l<5;l++){
				 AmpedModel[] am = pm.getStage().getGroupPlayers(l);
				 if(am==null)
					 return null;
				 for(int i=0;i<am.length;i++){
					 if(am[i]==null)
						 break;
					 if(!(am[i] instanceof PlayerModel))
						 continue;
					 if(am[i].isDead())
						 deadlist.add(((PlayerModel)am[i]).getID());
				 }
			}
		}
		// 自分のグループから取得
		else if(group == 1){
			AmpedModel[] am = pm.getStage().getGroupPlayers(pm.getGroup());
			if(am==null)
				return null;
			for(int i=0;i<am.length;i++){
				 if(am[i]==null)
					 break;
				 if(!(am[i] instanceof PlayerModel))
					 continue;
				 if(am[i].isDead())
					 deadlist.add(((PlayerModel)am[i]).getID());
			}
		}
		int[] tmp = new int[deadlist.size()];
		for(int i=0;i<deadlist.size();i++)
			tmp[i] = ((Integer)deadlist.get(i)).intValue();
		
		return tmp;
		
	}
	
	/**
	 * Both calls forward to the player's attacked-target correction; getAttackedIDs ends it after
	 * reading.
	 */
	public void correctAttacked(){
		if(pm!=null) pm.correctAttacked();
	}
	public void correctEndAttacked(){
		if(pm!=null) pm.correctEndAttacked();
	}
	
	/**
	 * Copies count_sametarget IDs from the player's sametargets list, keeping only those that
	 * still resolve to a model; a missing one leaves 0 in its slot. correctEndAttacked runs
	 * whenever a player is bound, even if nothing was read.
	 */
	public int[] getAttackedIDs(){
		int[] ids=(int[])null;
		
		if(pm!=null){
			if(pm.count_sametarget>0 && pm.stage!=null){
				ids=new int[pm.count_sametarget];
				GameSetting gs=GameSetting.getSetting();
				
				for(int i=0;i<pm.count_sametarget;i++){
					int id = pm.sametargets[i];
					PlayerModel tpm = (PlayerModel)am.stage.getModel(id);
					if(tpm!=null){
						ids[i] = tpm.getID();
						gs.print(ids[i]+", ");
					}else{
						gs.print("おかしいよ～ id:"+id);
					}
				}
				System.out.println("");
			}
			pm.correctEndAttacked();
		}
		
		return ids;
	}
	

	//----------------------------------------------------------------- player
	public PlayerModel getPlayerModel(int id){
		PlayerModel pm_t=null;
		if(am!=null && am.stage!=null){
			AmpedModel m = am.stage.getModel(id);
			if(m instanceof PlayerModel){
				pm_t = (PlayerModel)m;
			}
		}else if(atk!=null && atk.parent!=null && atk.parent.stage!=null){
			// 攻撃とのコンタクト時
			AmpedModel m = atk.parent.stage.getModel(id);
			if(m instanceof PlayerModel){
				pm_t = (PlayerModel)m;
			}
		}
		return pm_t;
	}
	
	public PlayerModel[] getAreaPlayerModel(Rect3D box, int group){
		return am.stage.getAreaPlayerModel(box, am, group);
	}
	
	public int[] getAreaPlayerID(Rect3D box, int group){
		return getAreaPlayerID(box, group, true);
	}
	
	/**
	 * Area queries exclude the caller unless selfcheck is false; a null result from the stage
	 * stays null instead of becoming an empty array.
	 */
	public int[] getAreaPlayerID(Rect3D box, int group, boolean selfcheck){
		PlayerModel[] pma;
		if(atk==null || atk.parent==null){
			pma = am.stage.getAreaPlayerModel(box, am, group, selfcheck);
		}else{
			// 攻撃との接触時のみ発動が保証されているので、こっちでやらせる
			// チーム情報(グループ)とかは親に従って、失敗ならそっちに例外ほうる
			pma = atk.parent.stage.getAreaPlayerModel(box, atk.parent, group, selfcheck);
		}
		
		
		if(pma==null)
			return null;
		
		int[] ret = new int[pma.length];
		for(int i=0;i<ret.length;i++)
			ret[i] = pma[i].getID();
		return ret;
	}
	//----------------------------------------------------------------- Itemモデル取得
	public ItemModel[] getChildItemModels(){
		if(pm!=null && pm.stage!=null)
			return pm.stage.getChildItemModels(pm.getID());
		if(am instanceof ItemModel && am.stage!=null){
			return am.stage.getChildItemModels(((ItemModel)am).parentid);
		}
		return null;
	}
	/**
	 * Also works from an attack script through the attacking player's ID; null when nothing
	 * matches these bindings.
	 */
	public ItemModel[] getChildItemModelsForLimitKey(String key){
		if(pm!=null && pm.stage!=null)
			return pm.stage.getChildItemModelsForLimitKey(pm.getID(),key);
		if(am instanceof ItemModel && am.stage!=null){
			return am.stage.getChildItemModelsForLimitKey(((ItemModel)am).parentid, key);
		}
		if(atk!=null && atk.parent instanceof PlayerModel){
			return (((PlayerModel)atk.parent).stage.getChildItemModelsForLimitKey(((PlayerModel)atk.parent).getID(), key));
		}
		return null;
	}
	public ItemModel getChildNamedItemModel(String name){
		if(pm!=null && pm.stage!=null)
			return pm.stage.getChildNamedItemModel(pm.getID(),name);
		if(am instanceof ItemModel && am.stage!=null){
			return am.stage.getChildNamedItemModel(((ItemModel)am).parentid, name);
		}
		return null;
	}
	public String getItemName(){
		if(am instanceof ItemModel)
			return ((ItemModel)am).name;
		return null;
	}
	public String getItemLimitKey(){
		if(am instanceof ItemModel)
			return ((ItemModel)am).limitkey;
		return null;
	}
	public boolean isItemModel(AmpedModel model){
		if(model instanceof ItemModel)
			return true;
		return false;
	}
	/**
	 * Resolves to the owning player's ID in the order player, item, attack from a player, attack
	 * from an item; -1 when none applies.
	 */
	public int getOwnID(){
		if(pm!=null){
			// プレイヤーが呼ぶ場合
			return pm.getID();
		}
		if(am instanceof ItemModel){
			// ItemModelが呼ぶ場合
			return ((ItemModel)am).getParentID();
		}
		if(atk!=null && atk.parent instanceof PlayerModel){
			// 攻撃から呼ばれる場合
			return ((PlayerModel)atk.parent).getID();
		}
		if(atk!=null && atk.parent instanceof ItemModel){
			// 弾丸から呼ばれる場合
			return ((ItemModel)atk.parent).getParentID();
		}
		// 弾丸は使えない＝プレイヤーIDに依存した処理ができない
		// ItemModelはプレイヤーから辿れば使えるのでプレイヤーに統一
		return -1;
	}
	//生存しているチームメンバーのIDを返す
	public int[] getAliveTeamMembersID(){
		if(pm==null||pm.getStage()==null)
			return null;
		AmpedModel[] am = pm.stage.getTeamMembers(pm);
		
		int cnt=0;
		for(int i=0;i<am.length&&am[i]!=null;++i)
			if(!((PlayerModel)am[i]).isDead())
				cnt++;
		
		int[] id = new int[cnt];
		for(int i=0;cnt!=0&&i<am.length&&am[i]!=null;++i)
			if(!((PlayerModel)am[i]).isDead())
				id[--cnt]=am[i].getID();
		
		return id;
	}

	/**
	 * Server-only. Returns the position of the first player whose most recent attacker is this
	 * player while both report the same current tech data; null otherwise.
	 */
	public Position getAtkHitPlayerPos(){
		if(!isServer())return null;
		if(pm != null && pm.getStage() != null){
			AmpedModel[] models = pm.getStage().getPlayers();
			for(int i=0;i<models.length && models[i] != null;++i){
				if(((PlayerModel)models[i]).recentAttacker instanceof PlayerModel){
					PlayerModel attacker = (PlayerModel)((PlayerModel)models[i]).recentAttacker;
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
	/**
	 * Server-only. Collects every item owned by this player that defines method m and is not
	 * locked, and sends all their IDs and method indices in one batched ItemScriptEvent. The
	 * scratch arrays sized for all items are trimmed to cnt first.
	 */
	public void startAllItemScript(String m, int argc, Object argv){
		if(pm == null || pm.stage == null || !pm.stage.isServer())return;
		AmpedModel[] am = pm.stage.getItemModels();
		int len = getModelLength(am);
		int cnt = 0;
		int[][] items = new int[2][len];
		for(int i=0;i<len;++i){
			ItemModel item = (ItemModel)am[i];
			if(item.parentid == pm.getID() && item.getKMethod(m) != null && !item.lockscript){
				items[0][cnt] = item.getID();
				items[1][cnt] = item.getKMethod(m).idx;
				++cnt;
			}
		}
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
	/**
	 * Server-only and skipped for locked items or items without method m; starts the method
	 * through an ItemScriptEvent so every side runs it.
	 */
	public void startItemScript(ItemModel im, String m, int argc, Object argv){
		if(im == null || im.stage == null || !im.stage.isServer())return;
		if(im.getKMethod(m) == null || im.lockscript)return;
		int method = im.getKMethod(m).idx;

		ItemScriptEvent e = ItemScriptEvent.create(im, method, argc, argv);
		im.stage.sendEvent( e);
	}
	/**
	 * Finds the first unlocked item of this player with the given limit key. Under a DungeonRule
	 * or CoreRule an item on a different layer from the player is sent event 66 and null is
	 * returned instead of its position.
	 */
	public Position getItemPosition(String key){
		if(!RaldelinUtil.isNotEmpty(key) || pm == null || pm.stage == null)return null;
		AmpedModel[] am = pm.stage.getItemModels();
		int len = getModelLength(am);
		for(int i=0;i<len;++i){
			ItemModel item = (ItemModel)am[i];
			if(item.parentid == pm.getID() && key.equals(item.limitkey) && !item.lockscript){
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
	 * Model arrays from the stage end at the first null, so this counts the leading non-null
	 * entries; a null array gives 0.
	 */
	private int getModelLength(AmpedModel[] m){
		if(m != null){
			int i=0;
			for(;i<m.length && m[i]!=null;++i);
			return i;
		}else
			return 0;
	}
	/**
	 * Locked items are skipped by the item lookups, counts and batched script starts in this
	 * class.
	 */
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
	/**
	 * Scans from the newest end and returns on the first unlocked matching item of this player.
	 */
	public boolean existItemModel(String key){
		if(pm == null || pm.stage == null)return false;

		if(RaldelinUtil.isEmpty(key))return false;

		AmpedModel[] am = pm.stage.getItemModels();
		int len = getModelLength(am);
		for(int i=len-1;i>=0;--i){
			ItemModel item = (ItemModel)am[i];
			if(!item.lockscript && item.getParentID() == pm.getID() && key.equals(item.limitkey)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Counts only on the server; a client always gets 0 here.
	 */
	public int getItemModelNum(String m){
		int cnt = 0;
		if(pm == null || pm.stage == null || !pm.stage.isServer()){
			return cnt;
		}
		AmpedModel[] am = pm.stage.getItemModels();
		int len = getModelLength(am);
		for(int i=0;i<len;++i){
			ItemModel item = (ItemModel)am[i];
			if(item.parentid == pm.getID() && item.limitkey != null && item.limitkey.equals(m) && !item.lockscript)
				++cnt;
		}
		return cnt;
	}
	/**
	 * Items resolve their parent by ID on their stage; an attack resolves through its parent
	 * player, or through the parent item's player.
	 */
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
	/**
	 * The given vector is filled with the model's position and returned; it is left unchanged when
	 * the ID is unknown.
	 */
	public Vector3D getPosi(int id,Vector3D pos){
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
	/**
	 * Returns the player's own velocity vector, not a copy, so changes to it move the player.
	 */
	public Vector3D getVectori(int id){
		PlayerModel m = getPlayerModel(id);
		if(m != null)
			return m.v;
		return new Vector3D(0,0,0);
	}
	/**
	 * Also returns the model's live position vector; callers must copy it before changing it.
	 */
	public Vector3D getPos(){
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
		return 0.0f;
	}
	public float getSize(){
		if(am != null && am.scale != null)
			return am.scale.x;
		return 0.0f;
	}
	/**
	 * A part's position comes from the translation entries 12 to 14 of its matrix; -1 marks no
	 * model, no such part or no position.
	 */
	public float getPartsLength(String pname){
		if(am == null)return -1.0f;

		StagePartsModel p = am.getStage().getStageParts(pname);
		if(p == null)return -1.0f;

		Vector3D playerpos = am.pos;
		if(playerpos == null)return -1.0f;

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
		if(pm != null)
			return pm.npcid;
		else
			return -1;
	}
	public void setPartsTargetModelID(int targetModelID){
		if(am != null)
			am.setTargetModelID(targetModelID);
	}
	/**
	 * Uses the current script integer argument as the target model ID.
	 */
	public void setPartsTargetModelID(){
		if(am != null)
			am.setTargetModelID((int)getArgi());
	}
	/**
	 * Returns an empty string, not null, when the model is not a stage part or has no stage.
	 */
	public String partsName(){
		if(am instanceof StagePartsModel && am.stage != null){
			return am.stage.getStagePartsName((StagePartsModel)am);
		}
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
	 * Resolution order: player, item with its direction, stage part from its matrix with direction
	 * 0, a part view passed as o, the script's own part view, the attack context, and finally the
	 * KGL model's position. A part view in o whose player is null skips the check on kgl and falls
	 * to the attack or KGL position.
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
	/**
	 * Players and items have a direction; any other binding reports 0.
	 */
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
	/**
	 * Players go through setPosition so their direction is applied too; other models only copy the
	 * coordinates.
	 */
	public void setPosition(Position pos){
		if(pm != null){
			pm.setPosition(pos);
		}else if(am != null){
			am.pos.set(pos);
		}
	}
	/**
	 * The player's current position and direction are copied into the scratch Position before
	 * adding, so the direction is kept.
	 */
	public void addPosition(Vector3D add){
		if(pm != null){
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
	/**
	 * Moves along the player's target direction: getVec builds the heading, which is scaled by
	 * mov.z, added to the position, and mov.y raises it; mov.x is not used. With mov (5, 2, 3) the
	 * player moves 3 forward and 2 up.
	 */
	public void movePosition(Vector3D mov){
		if(pm != null){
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
	/**
	 * Each stage polygon, up to the first null, that the sweep along w hits shortens w by its hit
	 * fraction r, and t multiplies those fractions; one hit at 0.5 halves w, leaves t = 0.5 and
	 * returns true. w is changed in place. Items use their own ground check.
	 */
	@Override
	public boolean groundCheck(Vector3D w) {
		if(pm != null){
			Polygon p[] = pm.getStage().getStagePolygons(pm.envbox,w,1.0f,pm.getID());
			float r, t = 1.0f;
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
	/**
	 * Same sweep as groundCheck but from an explicit start position; only players are tested.
	 */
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
	/**
	 * Sweeps from a point pulled back by a tenth of w behind the item; on any hit returns a
	 * normalized copy of v3_1 as filled by the polygon checks, otherwise a zero vector.
	 */
	public Vector3D getStageCollisionNormal(Vector3D w){
		if(am instanceof ItemModel){
			ItemModel m = (ItemModel)am;
			Polygon p[] = m.getStage().getStagePolygons(m.envbox,w,1.0f,m.getParentID());
			float r, t = 1.0f;
			for(int l=0;p[l] != null;++l){
				if((r = p[l].check(new Vector3D(w).scale(-0.1f).add(m.pos), w,m.v3_1)) >= 0.0f){
					w.scale(r); t *= r;
				}
			}
			return (t != 1.0f)? new Vector3D(m.v3_1).normalize(): new Vector3D(0,0,0);
		}else
			return new Vector3D(0,0,0);
	}
	/**
	 * Only the angle-snipe action has an aim pitch; any other action gives 0.
	 */
	public float getAimPitch(){
		if(pm != null && pm.getPlayerAction() instanceof PlayerActionAngleSnipe){
			return ((PlayerActionAngleSnipe)pm.getPlayerAction()).pitch;
		}
		return 0.0f;
	}
	/**
	 * Ground speed ignores y: a velocity of (3, 9, 4) gives 5.
	 */
	public float getSpeed(){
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
	/**
	 * The move vector is the script's vx and vz fields scaled by spd; y is always 0.
	 */
	public void vgmove(float spd){
		if(pm != null){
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
	/**
	 * lookTo and the two turn helpers differ only in the flag handed to the player: lookTo and
	 * gturnTo pass false, gturn passes true.
	 */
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
	 * Relative turn: a player's target direction grows by d, an item's direction by d.
	 */
	public void turnTo(float d){
		if(pm != null){
			pm.setToDir(pm.todir + d);
		}
		if(am != null && am instanceof ItemModel){
			((ItemModel)am).dir += d;
		}
	}
	/**
	 * With b true the player's direction jumps to the new target at once instead of turning
	 * towards it.
	 */
	public void turnTo(float d,boolean b){
		if(pm != null){
			pm.setToDir(pm.todir + d);
			if(b)
				pm.dir = pm.todir;
		}
		if(am != null && am instanceof ItemModel){
			((ItemModel)am).dir += d;
		}
	}
	/**
	 * Absolute form: d becomes the player's target direction and the item's direction.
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
	/**
	 * Players forward the value; items multiply their current G, so calls add up: two calls with
	 * 0.5 leave a quarter of the start value.
	 */
	public void setG(float g,boolean disableactG){
		if(pm != null)
			pm.setG(g,disableactG);
		else if(am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			im.G *= g;
		}
	}
	/**
	 * Compares the battle action's G with -40 through Float.compare, giving -1, 0 or 1; -2 means
	 * no player or a different action.
	 */
	public int checkActG(){
		if(pm == null)return -2;

		if(pm.action instanceof PlayerActionBattle){
			return Float.compare(((PlayerActionBattle)pm.action).G,-40.0f);
		}
		return -2;
	}
	/**
	 * Scans the stage from the highest model index down and returns the first player whose npcid
	 * is negative, which need not be the bound player.
	 */
	private PlayerModel getPlayer(){
		if(am == null || am.stage == null){
			return null;
		}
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
	 * The jump height getters fall back to 2.0 when no such player exists.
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
	/**
	 * Only applies while the player's play data has altitude enabled.
	 */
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
	/**
	 * Players in state 272 keep it; any other state is reset to 1.
	 */
	public void resetPlayerState(){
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
		if(pm == null) return true;
		if(pm.state == 1 || pm.state == 4) return true;
		return false;
	}
	/**
	 * Returns this rather than true, so the script sees a non-null object for landed and null
	 * otherwise.
	 */
	public Object isLanding(){
		if(pm == null) return null;
		return pm.isLanding()? this : null;
	}
	
	public Object isFlowing(){
		return isFlowing(pm);
	}
	/**
	 * 0x710 has bits 4, 8, 9 and 10 set, so any of those in the state counts: state 0x100 returns
	 * this, state 0x001 returns null.
	 */
	public Object isFlowing(PlayerModel _pm){
		if(_pm == null) return null;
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
	/**
	 * Missing script slots are filled with scp, so setHitScript("a") uses "a" for all four slots
	 * and setHitScript("a", "b") uses "a" everywhere except the guarded slot.
	 */
	public void setHitScript(String scp){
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
	/**
	 * Only the first attack of the player equal to atk gets the new hit and guarded scripts; atk
	 * must not be null.
	 */
	public void changeHitScript(Attack atk, String new_scp, String new_gscp){
		if(pm!=null){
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
	/**
	 * A vehicle item reads the controller of its last owner; 0 when there is no controller to ask.
	 */
	public int getPressedButton(){
		if(pm!=null && pm.ctr!=null) return pm.ctr.getPressedButton();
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
	/**
	 * An item returns its parent's ID so callers always get the owning player; other models return
	 * their own ID.
	 */
	public int getAttackedModelParentID(){
		if(pm!=null && pm.attackedModel!=null){
			if(pm.attackedModel instanceof ItemModel) return ((ItemModel) pm.attackedModel).getParentID();
			return pm.attackedModel.getID();
		}
		return -1;
	}
	/**
	 * Copies the position so callers cannot move the hit model through it.
	 */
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
	/**
	 * Only players with a controller that is not an AiController send the script event.
	 */
	public void sendStartScript(String scp){
		if(pm!=null && pm.ctr!=null && !(pm.ctr instanceof AiController)) pm.sendEvent(PlayerScriptEvent.create(pm, pm.getKMethodID(scp), 0, null));
	}
	/**
	 * The phase goes to the whole stage as an event with target -1 and a one-element int array.
	 */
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
	 * With imcheck an item defers to its parent player's controller; otherwise a bound player
	 * counts as its own only with a non-AI controller.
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
	/**
	 * Compares with the player's equipped accessory ID.
	 */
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
	 * Unknown IDs and every mode other than team battle count as enemies; only the same group in a
	 * team battle does not.
	 */
	public boolean isEnemy(int pid) {
		PlayerModel _pm = getPlayerModel(pid);
		if(isTeamBattle() && _pm != null && pm != null && _pm.getGroup() == pm.getGroup()) return false;
		return true;
	}
	/**
	 * Only groups 1 to 4 form teams, so group 0 or an unknown ID never counts as a team member.
	 */
	public boolean isTeamMember(int pid) {
		if(pm==null) return false;
		PlayerModel _pm = getPlayerModel(pid);
		if(_pm!=null && _pm.getGroup()>0 && _pm.getGroup()<5) {
			if(pm.getGroup() == _pm.getGroup()) return true;
			return false;
		}
		return false;
	}
	/**
	 * Only marks the camera when the connector's camerawork is BattleWide2.
	 */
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
	/**
	 * Lounge mode never attacks. For a tech on button 10 the base is 1 plus ability 35 as a
	 * percentage, or the stage play scale when the accessory asks for it, and lpos is divided by
	 * it: ability 20 gives base 1.2, so (0, 1.2, 0.6) becomes (0, 1, 0.5). A running "guard1"
	 * method marks pg.
	 */
	public Attack attack(Vector3D _lpos, AttackParam ap, int flags){
		if(isLoungeMode()) return null;
		Vector3D lpos = _lpos;
		boolean pg = false;
		if(pm instanceof PlayerModel){
			float base = 1f;
			if(pm.currenttech!=null && pm.currenttech.data!=null && pm.currenttech.data.button==10){
				int val = pm.psd.sumAbility(35);
				if(val!=0) base += val/100f;
				AccessoryData accs = GameSetting.getSetting().getAccs(pm.psd.accs);
				if(accs!=null && accs.adjustment_scale4attack_position){
					base = pm.getStagePlayData().scale;
				}
			}
			// The scaled offset is stored in the inherited scratch vector v, so the attack
			// receives that shared object instead of the caller's vector.
			if(base != 1){
				v.set(_lpos.x/base, _lpos.y/base, _lpos.z/base);
				lpos = v;
			}
			if(pm.getRunningKFrame()!=null && pm.getRunningKFrame().getKMethod()!=null){
				String m = pm.getRunningKFrame().getKMethod().name;
				if(m!=null && m.equals("guard1")) pg = true;
			}
		}
		if(am!=null){
			// When adjustment 7 is on and this is not the guard method, modifier 121 is removed
			// from the owner unless the owner holds the "barrier_ability_check" parameter; items
			// use their parent as the owner.
			if(isAdjust(7) && !pg){
				int pid = -1;
				AmpedModel tmp = am;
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
			// Attack-only scripts use the attacker's ID as the owner for the same modifier
			// removal.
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
	/**
	 * Only items can set traps; other bindings get null.
	 */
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
	 * Sets noattack to !b on every attack of the model equal to a, and also on the bound attack
	 * whatever a is.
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
	 * Applies to all of the model's attacks, or else to the bound attack; true when one of them
	 * was changed.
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
	/**
	 * endAttack only sets the end flag; finishAttack also stops the attack's script at once.
	 */
	public void endAttack(){
		if(atk!=null) atk.end = true;
	}
	public void endAttack(Attack a){
		if(a!=null) a.end = true;
	}
	public void finishAttack(Attack a){
		if(a!=null){
			a.end = true;
			a.stopScript();
		}
	}
	/**
	 * True while the model holds at least one attack.
	 */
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
	/**
	 * Looks the ID up on the player's stage; -1 for unknown or non-player IDs. base is passed to
	 * the player unchanged.
	 */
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
	/**
	 * The bound player answers directly; other IDs are looked up on its stage.
	 */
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

	/**
	 * True when the player with this ID rides vehicle ID 40.
	 */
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
	/**
	 * The one-argument form uses type 1.
	 */
	public void setDamageRate(int t, int r){
		if(pm!=null) pm.damageRate(t, r);
	}
	public void setHitType(int type, int kind){
		if(pm!=null) pm.setHitType(type, kind);
	}
	/**
	 * Guts are added only on the server.
	 */
	public void addGuts(int i){
		if(isServer()){
			if(pm!=null) pm.addGuts(i);
		}
	}
	public void setFixedHitScript(String scp){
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
	/**
	 * A null key calls the player's no-argument time limit; attack scripts act on the attacking
	 * player.
	 */
	public void setTimeLimit(String str){
		if(pm!=null){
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
	/**
	 * The border is inclusive: a count of 5 with border 5 returns true.
	 */
	public boolean isScriptCountOver(int cntborder){
		if(pm!=null && cntborder<=pm.getScriptCount()) return true;
		return false;
	}
	/**
	 * Tries the bound player, the item's parent, the attacking player and the attacking item's
	 * parent, in that order, and clears on the first one found.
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
	 * Parses the item option as "d=<float>;t=<int>;": d runs from after "d=" to the first ';' and
	 * t from after "t=" to the next ';', so "d=45;t=300;" gives pitch 45 and time 300. A null or
	 * empty option does nothing; missing markers make substring throw.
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
	 * Reads the option of the item that last attacked the player and returns only the t value; d
	 * is parsed solely to find the first ';'.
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
	 * Parses "x;y;z;" from the attacking item's option: "1.5;0;-2;" gives (1.5, 0, -2). A null or
	 * empty option returns a freshly built vector; a non-item attacker gives null.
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
	 * Two event randoms pick an angle (d × 360 degrees) and a radius (r × c.r), so d 0.25, r 0.5
	 * and radius 4 give a point 2 units from the centre at 90 degrees. y is the cylinder's top,
	 * c.y + c.height, and dir is random up to 6.2831855.
	 */
	public Position getCylinderDropPosition(Cylinder c){
		if(am!=null && c!=null){
			Position pos = new Position();
			float d = am.getEvRandom();
			float r = am.getEvRandom();
			am.v3_1.getVec(0, d*360).scale(c.r*r);
			pos.set(c.x + am.v3_1.x, c.y + c.height, c.z + am.v3_1.z);
			pos.dir = random(6.2831855F);
			return pos;
		}
		return null;
	}
	
	/**
	 * Builds the drop cylinder from the attacking item's option and picks a point in it.
	 */
	public Vector3D getTrapPetitMeteorParam(){
		if(pm==null) return null;
		AmpedModel m = pm.stage.getModel(pm.attackerID);
		if(!(m instanceof ItemModel)) return null;
		return getCylinderDropPosition(extractionCylinder(((ItemModel)m).option)); 
	}



	/**
	 * @param o     fmt = pos=[x];[y];[z];[dir];
	 * @return      the parsed position, or null if the option is missing or incomplete.
	**/
	public Position getPosition(Object o) {
		if (!(o instanceof String)) return null;
		String str = (String)o;
		if (str.equals("")) return null;
		// Each of x, y, z and dir must end with ';': "pos=1;2;3;0.5;" gives (1, 2, 3) with
		// direction 0.5, while a missing last ';' returns null. Text that is not a number makes
		// parseFloat throw.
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
		// The item is looked up by the script integer argument. "scp=7;abc" returns 7 and stores
		// "abc" in the player's scpargv; without a ';' after the number substring throws.
		AmpedModel m = pm.stage.getModel(getArgi());

		if (m instanceof ItemModel) {
			ItemModel im = (ItemModel)m;
			String op = (String)im.option;
			if (op == null) return 0;
			if (op.equals("")) return 0;
			int i1 = op.indexOf("scp=");
			if (i1 < 0) return 0;
			i1 += 4;
			int i2;
			String tmp;
			i2 = op.indexOf(";", i1);
			String scp = op.substring(i1, i2);
			i1 = i2+1;
			i2 = op.length();
			String str = op.substring(i1, i2);
			pm.scpargv = str;
			return Integer.valueOf(scp).intValue();
		}
		return 0;
	}
	/**
	 * Only the team street-fight panel has a mini map, and only items are added to it.
	 */
	public void addTrapToMiniMap() {
		if (!(GetAmped2.getAmped2() != null &&
				GetAmped2.getAmped2().getStageConnector() != null &&
				GetAmped2.getAmped2().getStageConnector().getStagePanel()
				instanceof TeamStreetfightStagePanel))
			return;
		TeamStreetfightStagePanel sp = (TeamStreetfightStagePanel)
			GetAmped2.getAmped2().getStageConnector().getStagePanel();
		if (am instanceof ItemModel) {
			ItemModel im = (ItemModel)am;
			sp.addTrapToMiniMap(im);
		}
	}

	/**
	 * The three-argument form uses sub ID 0 and the one-argument form no position.
	 */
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
	 * Each setItem form places the item through the model when bound, otherwise through the
	 * attack.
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
	 * These forms also name the created item so later name lookups can find it; null when nothing
	 * was placed.
	 */
	public ItemModel setItem(int id, int action_id, Vector3D lpos, String scm, String name) {
		ItemModel im = null;
		if (am != null) im = am.setItem(id, action_id, lpos, scm);
		else if (atk != null) im = atk.setItem(id, action_id, lpos, scm);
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

	/**
	 * The shoot helpers do nothing in lounge mode; the direct form below also needs a vehicle.
	 */
	public void shootCarryItem(Vector3D lpos, AttackParam ap) {
		if (isLoungeMode()) return;
		if (pm != null) pm.shootCarryItem(lpos, ap);
	}
	/**
	 * Sends event 52 for the player before attacking with the given parameters.
	 */
	public void shootCarryItemDirect(Vector3D lpos, AttackParam ap) {
		if (isLoungeMode()) return;
		if (pm != null && pm.vehicle != null) {
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 52));
			pm.attack(lpos, ap, null);
		}

	}
	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction) {
		if (isLoungeMode()) return;
		if (pm != null) pm.shootCarryItem(lpos, ap, isFollowAction);
	}
	public void shootCarryItem(Vector3D lpos, AttackParam ap, boolean isFollowAction,boolean withouttech) {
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


	/**
	 * 10 is returned when no player is bound or, in the ID form, when the ID is not a player.
	 */
	public int damageCarryItem(int d) {
		int life = 10;
		if (pm != null) {
			life = pm.damageCarryItem(d);
		}
		return life;
	}

	public int damageCarryItem(int id,int dam) {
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
	/**
	 * Server-only; sends event 52 while the player rides a vehicle.
	 */
	public void releaseCarryItem() {
		if (pm != null && pm.vehicle != null && pm.getStage().isServer())
			pm.sendEvent(BasicAmpedEvent.create(pm.getID(), 52));
	}

	public boolean checkCarryItem() {
		if (pm != null) return pm.ridingVehicle();
		return false;
	}

	public void startVehicleScript(String str) {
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
		holdTarget(b, 0);
	}

	/**
	 * Lounge mode never grabs.
	 */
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

	/**
	 * For attack scripts only: with checkguard a guarded attack returns -1; without it the
	 * attacking player's hold target is returned.
	 */
	public int getHoldTarget(boolean checkguard) {
		if (atk != null && atk.parent instanceof PlayerModel &&
				(checkguard && !atk.guard || !checkguard)) {
			return ((PlayerModel)atk.parent).getHoldTarget();
		}
		return -1;
	}




	/**
	 * The target comes from the bound player's hold target; -1, an unknown ID or no stage give
	 * false.
	 */
	public boolean isHoldTargetDead() {
		int targetid = getHoldTarget();
		if (targetid == -1) return false;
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

	/**
	 * Flags combine as overset 1, replace 2 and duplicate 4; the shorter forms default to true,
	 * false, true, which is 5.
	 */
	public void holdSetAbility(AbilityData param, int duration, boolean overset, boolean replace) {
		holdSetAbility(param, duration, overset, replace, true);
	}

	public void holdSetAbility(AbilityData param, int duration, boolean overset, boolean replace, boolean duplicate) {
		if (pm != null && pm.holding != null) {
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
	 * Each appearance getter reads the held player's view data and gives -1 when nothing is held.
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
		if (pm != null && pm.getStage().isServer()) return pm.clearCarryItem(type);
		return null;
	}


	public void doStockItem() {

	}

	public void doBringItem() {

	}

	/**
	 * Falls back to the body motion of the script's own KGL model when it draws a PlayerView.
	 */
	public void setMotion(String type) {
		if (pm instanceof PlayerViewModel) {
			((PlayerViewModel)pm).setMotion(type);
		} else if (kgl != null && kgl.getModel() instanceof ga2.gfx.PlayerView) {
			((ga2.gfx.PlayerView)(kgl.getModel())).setBodyMotion(type);
		}
	}

	/**
	 * Walks model indices and resolves each through getPlayerModel, stopping at the first view
	 * that is the local player; that player's previous mixture is removed before the new one is
	 * built and set.
	 */
	public void setPlayerMixture(MixtureData md) {
		if (am == null || am.stage == null) return;
		PlayerViewModel m = null;
		for (int i = 0; i < am.stage.getModelNum(); i++) {
			m = (PlayerViewModel)getPlayerModel(i);
			if (m != null && m.isMyPlayer()) break;
		}
		if (m != null && m.isMyPlayer()) {
			removeMixture();
			mix = new Mixture();
			m.kgl.createMixture(md, mix);
			m.kgl.setMixture(mix);
		}
	}

	/**
	 * Runs the effect script on every player view in the array; nulls and non-view players are
	 * skipped.
	 */
	public void setPlayerEfx(PlayerModel[] pma, String efx) {
		if (pma == null || pma.length == 0) return;
		for (int i = 0; i < pma.length; i++) {
			if (pma[i] == null || !(pma[i] instanceof PlayerViewModel)) continue;
			((PlayerViewModel)pma[i]).kglScript(efx);
		}
	}

	/**
	 * Without a view for the ID, the script's own part view falls back to its owner player.
	 */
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



	/**
	 * Plays the hit, down or guard sound for type 0, 1 or 2 from the model's hit effect, then
	 * clears it so that effect's sound plays only once; other types clear it without playing.
	 */
	public  void hitSound(int type) {
		if (am == null || kgl == null || am.hitefx == null) return;
		switch (type) {
		case 0: playSound((am.hitefx.hitsnd), 1); break;
		case 1: playSound((am.hitefx.downsnd), 1); break;
		case 2: playSound((am.hitefx.guardsnd), 1); break;
		}
		am.hitefx = null;
	}
	// Plays a hit sound, changes the face and vibrates; a negative value skips that step.
	public void hitSFV(int sndtype, int face, int vibelv) {
		if (sndtype >= 0) hitSound(sndtype);
		if (face >= 0) changeFace(face);
		// With vibelv 2 this vibrates at 0.04 for 120 with a value of 245; each level adds 0.01,
		// 10 and 25 to those three numbers.
		if (vibelv >= 0) vibe(0, 0, 0.02f +0.01f * vibelv, (100 + 10 * vibelv), (int)(220 + vibelv * 25));
		endIllusion();
	}
	
	
	/** ﾀﾞﾐｰ  */
	protected static final KGLScriptModel nullmdl = new KGLScriptModel.EmptySCM();	//空のモデル
	
	/**
	 * ステップの種類を設定します.<br>
	 *   
	 * @param type
	 */
	public void setStepType( int type ) {
		// Forwards to the player's stage data; no player means no change.
		if ( pm != null )
			pm.psd.setStepType(type);
	}
	
	/**
	 * 左手で構えているかどうかを返します.<br>
	 * (pm.dirが 0..π の範囲外ならtrue, 範囲内ならfalseを返す)<br>
	 * 
	 * @return true -> 左手で構えている状態
	 */
	public boolean leftAiming() {
		// The interval is open: dir 1.0 gives false, while dir 0 or 4.0 gives true.
		if ( pm != null ) {
			return !(pm.dir>0.0f && pm.dir<3.1415927f);
		}
		else
			return false;
	}
	
	/**
	 * 武器種別に応じたアイテムを表示します.<br>
	 * 
	 * @param part 種別
	 */
	public void showItem( int part ) {
		if ( pm instanceof PlayerViewModel )
			((PlayerViewModel)pm).showItem(part);
	}
	
	/**
	 * アイテムを非表示にします.<br>
	 * 
	 */
	public void hideItem() {
		if ( pm instanceof PlayerViewModel )
			((PlayerViewModel)pm).hideItem();
	}
	
	/**
	 * Only the first stock slot is checked; no player or no stock array count as empty.
	 */
	public boolean ammoEmpty() {
		if ( pm != null ) {
			if ( pm.wpstock != null && pm.wpstock[0] != 0 )
				return false;
			else
				return true;
		}
		else 
			return true;
	}
	
	/**
	 * アイテムの軌跡を発行します.<br>
	 * 
	 * @param scpbase
	 * @param s アタッチ先
	 * @param len 軌跡の長さ
	 * @param rot 軌跡の回転
	 * @return 軌跡の親になるKGLScriptModel
	 */
	public KGLScriptModel itemSwingBoom(String scpbase, String s, float len, float rot) {
		// The trail uses the weapon KGL's x scale, or 1 without a weapon.
		if ( !(pm instanceof PlayerViewModel) )
			return null;
		
		PlayerViewModel pvm = (PlayerViewModel) pm;
		if ( kgl != null ) {
			float scale = pvm.weaponkgl==null?1.0f:pvm.weaponkgl.scale.x;
			return kgl.swingBoom( scpbase, s, scale, len, rot );
		}
		else
			return null;
	}
	
	/**
	 * アクセサリーに対してアニメを設定します.<br>
	 * 
	 * @see #accsAnime(float, float, float, boolean, float)
	 */
	public void accsAnime( float f, float ft) {
		// A still pose: frame f as both start and end, speed 1 and no loop.
		accsAnime( f, f, 1.0f, false, ft);
	}
	
	/**
	 * 指定パーツのアクセサリーに対してアニメを設定します.<br>
	 * 
	 * @see #accsAnime(int, float, float, float, boolean, float)
	 */
	public void accsAnime( int parts, float f, float ft ) {
		accsAnime( parts, f, f, 1.0f, false, ft);
	}
	
	/**
	 * アクセサリーに対してアニメを設定します.<br>
	 * 
	 * @param sf 開始フレーム
	 * @param ef 終端フレーム
	 * @param sp 速度
	 * @param loop ループ指定
	 * @param ft アニメーション開始タイム
	 */
	public void accsAnime( float sf, float ef, float sp, boolean loop, float ft) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsAnime(sf, ef, sp, loop, ft, realtime());
	}	
	
	/**
	 * 指定パーツのアクセサリーに対してアニメを設定します.
	 * 
	 * @param parts
	 * @param sf
	 * @param ef
	 * @param sp
	 * @param loop
	 * @param ft
	 */
	public void accsAnime( int parts, float sf, float ef, float sp, boolean loop, float ft) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsAnime(parts, sf, ef, sp, loop, ft, realtime());
	}	
	
	/**
	 * アクセサリーに対してアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 */
	public void accsPassAnime( float sf, float ef, int pass ) {
		accsPassAnime( sf, ef, pass, false);
	}
	
	/**
	 * アクセサリーに対してアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 * @param loop ループ設定
	 */
	public void accsPassAnime( float sf, float ef, int pass, boolean loop ) {
		// Speed = |sf - ef| × 1000 / pass, so frames 0 to 30 over 500 ms play at 60 frames per
		// second; a pass of 0 or less is treated as 1 ms.
		if ( pass <= 0 )
			pass = 1;
		accsAnime( sf, ef, Math.abs(sf-ef)*1000f/pass, loop, 0.0f);
	}
	
	/**
	 * 指定パーツのアクセサリーに対してアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 */
	public void accsPassAnime( int parts, float sf, float ef, int pass ) {
		accsPassAnime( parts, sf, ef, pass, false);
	}
	
	/**
	 * 指定パーツのアクセサリーに対してアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 * @param loop ループ設定
	 */
	public void accsPassAnime( int parts, float sf, float ef, int pass, boolean loop ) {
		if ( pass <= 0 )
			pass = 1;
		accsAnime( parts, sf, ef, Math.abs(sf-ef)*1000f/pass, loop, 0.0f);
	}
	
	/**
	 * 指定パーツのアクセサリーに対してループアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 * @param fade フェード時間(ms)
	 */
	public void accsPassAnime( int parts, float sf, float ef, int pass, int fade ) {
		if ( pass <= 0 )
			pass = 1;
		// This form always loops and turns the fade from milliseconds into seconds.
		accsAnime( parts, sf, ef, Math.abs(sf-ef)*1000f/pass, true, fade/1000f );
	}
	
	/**
	 * アクセサリーに対して表示非表示を設定します
	 *
	 * @param p パーツ
	 * @param v
	 */
	public void accsVisible( int p, boolean v ) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsVisible( p, v );
	}
	
	public void accsVisibleSwitch( boolean b ) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsVisibleSwitch( b );
	}
	
	/**
	 * アクセサリーに対して表示非表示を設定します.<br>
	 * アイテムや攻撃から呼ばれた場合は親プレイヤーが対象です.
	 *
	 * @param p パーツ
	 * @param v
	 */
	public void accsVisible2( int p, boolean v ) {
		// Items and attacks act on their parent player so accessory visibility can be changed from
		// them too.
		PlayerModel _pm = null;
		if ( pm != null ) 
			_pm = pm;
		else if ( am instanceof ItemModel )
			_pm = ( (ItemModel)am ).getParent();
		else if ( atk != null && atk.parent instanceof PlayerModel )
			_pm = (PlayerModel)atk.parent;
		
		if ( _pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)_pm ).accsVisible( p, v );
	}
	
	public void accsScript( String s ) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsScript( s );
	}
	
	public void accsScript( int parts, String s ) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsScript( parts, s );
	}
	
	/**
	 * アクセサリのパーツに生成したKGLScriptModelへの親子づけを行う.<br>
	 * カメラ内でない場合は空のモデルを返します.
	 * 
	 * @param accsparts
	 * @param o
	 * @return
	 */
	public KGLScriptModel generateConnectAccs( int accsparts, Object o ) {
		return generateConnectAccs( accsparts, o, "start" );
	}
	
	/**
	 * アクセサリのパーツに生成したKGLScriptModelへの親子づけを行う.<br>
	 * カメラ内でない場合は空のモデルを返します.
	 * 
	 * @param accsparts
	 * @param o
	 * @param script
	 * @return
	 */
	public KGLScriptModel generateConnectAccs( int accsparts, Object o, String script ) {
		// Builds only when the player is in camera and its view draws a PlayerView; otherwise the
		// shared empty model is returned, so callers need no null check.
		if ( inCamera() && pm instanceof PlayerViewModel ) {
			PlayerViewModel pvm = (PlayerViewModel) pm;
			if ( pvm.pvkgl != null && pvm.pvkgl.getModel() instanceof PlayerView ) {
				return generate( 
						((PlayerView)pvm.pvkgl.getModel()).getAccsParts( accsparts ), 
						o, script, 2 );
			}
		}
		return nullmdl;
	}
	
	/**
	 * 首のアニメを設定します.<br>
	 *
	 * @param sf 開始フレーム
	 * @param ef 終端フレーム
	 * @param sp 速度
	 * @param loop ループ指定
	 * @param ft アニメーション開始タイム
	 */
	public void headAnime( float sf, float ef, float sp, boolean loop, float ft) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).headAnime(sf, ef, sp, loop, ft, realtime());
	}	
	
	/**
	 * 着地のステップ処理を行う.<br>
	 */
	public void landStep() {
		if ( pm instanceof PlayerViewModel )
			( (PlayerViewModel)pm ).landStep();
	}
	
	/**
	 * 手動でステップ処理をブレイクする.<br>
	 */
	public void breakStep() {
		if ( pm instanceof PlayerViewModel )
			( (PlayerViewModel)pm ).breakStep();
	}
	
	/**
	 * 何も行いません.
	 */
	public void runStep( boolean next ) {
	}
	
	/**
	 * プレイヤーのビューモデルモーションを設定します.<br>
	 * @param id id
	 * @param spd モーション速度
	 */
	public void viewAction( int id, float spd ) {
		if ( pm instanceof PlayerViewModel )
			( (PlayerViewModel)pm ).setViewAction( id, 1, spd );
	}
	
	public void gfxScript( String s ) {
		gfxScript( pm, s );
	}
	
	public void gfxScript( int pid, String s ) {
		PlayerModel _pm = getPlayerModel( pid );
		gfxScript( _pm, s );
	}
	
	/**
	 * Starts the named script on the player view's script model; non-view players are skipped.
	 */
	public void gfxScript( PlayerModel _pm, String s ) {
		if ( _pm instanceof PlayerViewModel ) 
			( (PlayerViewModel)_pm ).getScriptModel().startScript( s );
	}
	
	/**
	 * 何も行いません.
	 */
	public void startEmotion() {
	}
	
	/**
	 * スタイルのデフォルト選択されているエモーションを開始します.<br>
	 * @see StyleData#defemotion
	 */
	public void startStyleEmotion() {
		// Uses the default emotion of the player's style and processes it on the player at once.
		if ( pm != null ) {
			StyleData sd = GameSetting.getSetting().getStyle( pm.userinfo.style );
			PlayerEmotionEvent e = PlayerEmotionEvent.create( pm, sd.defemotion );
			pm.processEmotion(e);
		}
	}
	
	public void homingScript( int pid, String s ) {
		PlayerModel _pm = getPlayerModel(pid);
		
		if ( _pm instanceof PlayerViewModel )
			( (PlayerViewModel)_pm ).setHomingKGL(s); 
	}
	
	/**
	 * NPCを生成します.<br>
	 *  - サーバーで、親IDを持たないプレイヤーの場合のみ生成します.<br>
	 * 
	 * @param pos 生成位置
	 * @param npcid NPCのID
	 * @param head 頭のID
	 * @param face 顔のID
	 * @param body 身体のID
	 * @param deco 飾りのID
	 * @param skin 色のID
	 * @param key キー
	 * @param num 同じキーのNPCの上限数
	 * @param time NPCの生存時間
	 * @param recentatker 最近攻撃したキャラを親にする
	 */
	public void generateNPC( Position pos, int npcid, int head, int face, int body, int deco, int skin, String key, int num, int time, boolean recentatker ) {
		generateNPC( pos, npcid, head, face, body, deco, skin, 0, 0, key, num, time, recentatker );
	}
	
	public void generateNPC( Position pos, int npcid, int head, int face, int body, int deco, int skin, int entryemo, int escapeemo, String key, int num, int time, boolean recentatker ) {
		// Server-only and only for a player without a parent. With recentatker the player's most
		// recent attacker becomes the parent. Older NPCs with the same key are removed before the
		// new one is made, so the count limit holds after it.
		if ( pm != null && pm.parentid == -1 && isServer() ) { 
				
			PlayerModel parent;
			if ( recentatker && pm.recentAttacker instanceof PlayerModel ) {
				parent = (PlayerModel) pm.recentAttacker;
			} else {
				parent = pm;
			}
			
			removeGeneratedNPC( parent, key, num );
			
			AmpedStageData.Entry entry = new AmpedStageData.Entry();
			entry.loc.set( pos );
			// The stored direction is pos.dir converted by R2D and rounded.
			entry.dir = KMath.fround( KMath.R2D( pos.dir ) );
			entry.entryEmotion = entryemo;
			
			int[] npcinfo = new int[2];
			npcinfo[0] = npcid;
			
			// Appearance IDs are passed in the order head, face, body, deco, skin.
			int[] avatars = new int[5];
			avatars[0] = head;
			avatars[1] = face;
			avatars[2] = body;
			avatars[3] = deco;
			avatars[4] = skin;
			
			PlayerModel npc = parent.getStage().generateEnemyModel( entry, null, npcinfo, parent.getID(), pm.getID(), true, avatars, parent.getGroup() );
			npc.escapeemotion = escapeemo;
			npc.alivetime = time;
			npc.npckey = key;
			// Only the low 8 bits of num are kept: 3 stays 3, 300 becomes 44.
			npc.npcnum = (byte) (num & 0xFF);
		}
	}
	
	/**
	 * _p に属するNPCのうち、key の一致したものが num 以上ある場合、
	 * 超えた分を倒します
	 * @param _p
	 * @param key
	 * @param num
	 */
	private void removeGeneratedNPC( PlayerModel _p, String key, int num ) {
		if ( RaldelinUtil.isEmpty(key) )
			return;
		
		int cnt = 0;
		AmpedModel[] m = _p.getStage().getGeneratedNPCModels( _p.getID() );
		
		//マックス数え
		int i;
		// Finds the end of the null-terminated list so the next loop can walk from the newest
		// entry.
		for ( i=0; m[i]!=null; i++ ) { }
		
		for ( i=i-1; i >= 0; i-- ) {
			PlayerModel p = (PlayerModel)m[i];
			if ( p.isDead() || p.npcnum == 0 )
				continue;
			
			// Scanning newest first, the first num - 1 matching live NPCs are kept and each
			// further one is knocked out: with num 3 and four matches, two stay and two go, so the
			// new NPC brings the total to 3. The calling player gets avoidAttack(200) for each
			// removal.
			if ( key.equals( p.npckey ) && (cnt++) >= num - 1 ) {
				avoidAttack( 200 );
				Vector3D v0 = new Vector3D( 0, 0, 0 );
				
				PlayerAttackedEvent e = PlayerAttackedEvent.create( p,
						42, 0, -1, 
						p.getKMethodID("hit_bc2"), v0, v0, -1, 2, 0 );
				
				p.sendEvent(e);
			}
		}
	}
	
	
	public int getHead() {
		// The appearance getters read the player's user info; skin gives 0 and the rest -1 without
		// a player.
		if ( pm != null )
			return pm.getUserInfo().head;
		else
			return -1;
	}
	
	public int getFace() {
		if ( pm != null )
			return pm.getUserInfo().face;
		else
			return -1;
	}
	
	public int getBody() {
		if ( pm != null )
			return pm.getUserInfo().body;
		else
			return -1;
	}
	
	public int getDeco() {
		if ( pm != null )
			return pm.getUserInfo().deco;
		else
			return -1;
	}
	
	public int getSkin( ) {
		if ( pm != null )
			return pm.getUserInfo().skin;
		else
			return 0;
	}

	/**
	 * 親IDが存在するプレイヤーか否か
	 * @return
	 */
	public boolean hasParent() {
		if ( pm != null ) {
			if ( pm.parentid != -1 )
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * 専用ビューが設定済みか否か
	 * @return
	 */
	public boolean hasSpecialView() {
		if ( pm != null ) 
			return RaldelinUtil.isNotEmpty(pm.psd.specialview);
		else
			return false;
	}

	/**
	 * Compares the player's NPC ID with the ID built from code and offset.
	 */
	public boolean isNpc( String code, int ofs ) {
		if ( pm != null ) {
			if( pm.getNPCID() == NPCInfo.id( code, ofs ) )
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public void paramup(int skillid) {
	}
	
	public void paramup(int skillid, int time) {
	}

	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 */
	public void changeSpecial( int npc, int sec ) {
		// The shorter forms default hp, mp and damage to -1, efx to null and interval to 0.
		changeSpecial( npc, sec, -1 );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param efx エフェクト
	 * @param interval インターバル時間
	 */
	public void changeSpecial( int npc, int sec, String efx, int interval ) {
		changeSpecial( npc, sec, -1, efx, interval );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param mp MP
	 */
	public void changeSpecial( int npc, int sec, int mp ) {
		changeSpecial( npc, sec, mp, null, 0 );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param mp MP
	 * @param efx エフェクト
	 * @param interval インターバル時間
	 * @see ChangeSpecialData
	 */
	public void changeSpecial( int npc, int sec, int mp, String efx, int interval ) {
		changeSpecial( npc, sec, -1, mp, efx, interval );
	}

	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param hp HP
	 * @param mp MP
	 */
	public void changeSpecial( int npc, int sec, int hp, int mp, String efx, int interval ) {
		changeSpecial( npc, sec, hp, mp, -1, efx, interval );
	}

	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param hp HP
	 * @param mp MP
	 * @param damage ダメージ
	 */
	public void changeSpecial( int npc, int sec, int hp, int mp, int damage, String efx, int interval ) {
		if ( pm != null )
			pm.changeSpecial( npc, sec, hp, mp, damage, efx, interval );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param mp MP(0未満は0)
	 */
	public void changeSpecialMP( int npc, int mp ) {
		// A negative mp is raised to 0, and the duration is 0.
		changeSpecial( npc, 0, Math.max(0, mp) );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param mp MP(0未満は0)
	 * @param efx エフェクト
	 * @param interval インターバル時間
	 */
	public void changeSpecialMP( int npc, int mp, String efx, int interval ) {
		changeSpecial( npc, 0, Math.max(0, mp), efx, interval );
	}
	
	public static ChangeSpecialData changeData( int id ) {
		return new ChangeSpecialData( id );
	}
	
	public static ChangeSpecialData changeData( String code, int id ) {
		return new ChangeSpecialData( code, id );
	}
	
	public void changeSpecial( ChangeSpecialData csd ) {
		if ( pm != null )
			pm.changeSpecial( csd );
	}
	
	public void changeAvatar( int parts, int id ) {
		// The view data is refreshed right after the change so the new part is drawn.
		if ( pm != null ) {
			pm.changeAvatar(parts, id);
			pm.updatePlayerViewData();
		}
	}
	
	/**
	 * 特殊形態の終了時に実行されるスクリプトを指定します
	 * @param scp
	 */
	public void setEndSpecialScript( String scp ) {
		if ( pm != null ) {
			// Stored as status modifier 9 with the script name; an empty name is ignored.
			if ( RaldelinUtil.isNotEmpty(scp) ) 
				pm.applyStatusModifier( 9, 0, scp );
		}
	}
	
	/**
	 * 特殊形態を解きます.
	 */
	public void unsetSpecial() {
		if ( pm != null ) {
			// Special form 0 is set first, then the player is recovered.
			pm.setSpecial( 0 );
			pm.recoverPlayer();
		}
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 */
	public void setAbility( AbilityData a, int sec ) {
		setAbility( a, sec, true );
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 * @param overset フラグ 1
	 */
	public void setAbility( AbilityData a, int sec, boolean overset ) {
		setAbility( a, sec, overset, false );
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 * @param overset フラグ 1
	 * @param replace フラグ 2
	 */
	public void setAbility( AbilityData a, int sec, boolean overset, boolean replace ) {
		setAbility( a, sec, overset, replace, true );
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 * @param overset フラグ 1
	 * @param replace フラグ 2
	 * @param duplicate フラグ 4
	 */
	public void setAbility( AbilityData a, int sec, boolean overset, boolean replace, boolean duplicate ) {
		// overset true, replace false and duplicate true give 1 | 4 = 5.
		int flags = (overset?1:0)|(replace?2:0)|(duplicate?4:0);
		setAbility( a, sec, flags );
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 * @param flags
	 */
	public void setAbility( AbilityData a, int sec, int flags ) {
		setAbility( pm, a, sec, flags );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 */
	public void setAbility( int pid, AbilityData a, int sec ) {
		setAbility( pid, a, sec, true );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param overset @see {@link #setAbility(AbilityData, int, boolean)}
	 */
	public void setAbility( int pid, AbilityData a, int sec, boolean overset ) {
		setAbility( pid, a, sec, overset, false );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param overset @see {@link #setAbility(AbilityData, int, boolean)}
	 * @param replace @see {@link #setAbility(AbilityData, int, boolean, boolean)}
	 */
	public void setAbility( int pid, AbilityData a, int sec, boolean overset, boolean replace ) {
		setAbility( pid, a, sec, overset, replace, true );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param overset @see {@link #setAbility(AbilityData, int, boolean, boolean, boolean)}
	 * @param replace @see {@link #setAbility(AbilityData, int, boolean, boolean, boolean)}
	 * @param duplicate @see {@link #setAbility(AbilityData, int, boolean, boolean, boolean)}
	 */
	public void setAbility( int pid, AbilityData a, int sec, boolean overset, boolean replace, boolean duplicate ) {
		int flags = (overset?1:0)|(replace?2:0)|(duplicate?4:0);
		setAbility( pid, a, sec, flags );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param flags
	 */
	public void setAbility( int pid, AbilityData a, int sec, int flags ) {
		// An unknown ID gives a null player and nothing is applied.
		setAbility( getPlayerModel(pid), a, sec, flags );
	}
	
	/**
	 * 指定されたプレイヤーにsec秒の間能力を付与します。<br>
	 * @param p 対象プレイヤー
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param flags
	 */
	public void setAbility( PlayerModel p, AbilityData a, int sec, int flags ) {
		if ( p != null )
			p.setAbility( a, sec, flags );
	}
	
	/**
	 * type タイプのステータスアップをsec秒の間付加します.<br>
	 * すべてのタイプ(31)がそろった場合は60秒になります.
	 * 
	 * @param a
	 * @param sec
	 * @param type
	 */
	public void setStatusUpAbility( AbilityData a, int sec, int type ) {
		// Server-only and only for ability type 157. The current flags are OR-ed with type: 5 with
		// type 2 gives 7; 15 with type 16 gives 31, which forces 60 seconds. Flags already at 31
		// are left as they are. a.flags is overwritten, so the caller's AbilityData changes.
		if ( pm == null || pm.getStage() == null || !pm.getStage().isServer() )
			return;
		
		if ( a.type != 157 )
			return;
		
		int ret = pm.getStatusModifierFlags(157);
		if ( ret > 0 ) {
			if ( ret == 31 ) {
				return;
			}
			else 
				ret = ret | type;
		}
		else
			ret = type;
		
		a.flags = ret;
		if ( ret == 31 ) {
			sec = 60;
		}

		// The ability is applied with flags 13, that is 1 | 4 | 8.
		int flags = 13;
		setAbility( pm, a, sec, flags );
	}
	
	public int getStatusUpAbility() {
		if ( pm != null )
			return pm.getStatusModifierFlags(157);
		else 
			return -1;
	}
	
	/**
	 * 指定タイプのmodがすでに付与されているか否かを確認します.<br>
	 * ability引数の指定は無いです.<br>
	 * 
	 * @param place
	 * @return true -> 付与されている
	 */
	public boolean hasModifier( int place ) {
		// Compares each modifier's ability type with place; an item checks its parent player's
		// modifiers.
		if ( pm != null ) {
			StatusModifier[] mods = pm.getStatusModifiers();
			if ( mods != null ) {
				for ( int l=0; l<mods.length; l++ ) {
					if ( mods[l].a.type == place )
						return true;
				}
			}
			else  
				return false;
		} else if ( am instanceof ItemModel ) {
			PlayerModel ipm = getParentPlayerModel();
			if ( ipm != null ) {
				StatusModifier[] mods = ipm.getStatusModifiers();
				if ( mods != null ) {
					for ( int l=0; l<mods.length; l++ ) {
						if ( mods[l].a.type == place )
							return true;
					}
				}
				else  
					return false;
			}
		}
		return false;
	}
	
	/**
	 * 指定の a の能力が付与されているかを調べます.
	 * @return
	 */
	public boolean hasModifier( AbilityData a ) {
		// Matching is done by the player's compareModifier, not by type alone.
		if ( pm != null )
			return pm.compareModifier( a );
		else 
			return false;
	}
	
	public boolean hasModifier( int pid, AbilityData a ) {
		PlayerModel _pm = getPlayerModel( pid );
		if ( _pm != null )
			return _pm.compareModifier( a );
		else 
			return false;
	}
	
	/**
	 * 指定の a の能力が付与されている敵プレイヤーのIDを近い順に num 人まで返します.
	 * 空きは -1 です.
	 * @return 該当者がいない場合は null
	 */
	public int[] hasModifierNearestPlayers( AbilityData a, int num ) { 
		// Only enemy players holding the ability are collected, sorted by distance from am, and
		// their IDs copied into num slots; unused slots stay -1, and null means no such enemy.
		int[] result = new int[num];
		Arrays.fill( result, -1 );
		if ( am != null && am.getStage() != null ) {
			AmpedModel[] _am = am.getStage().getEnemys(am, am.envbox);
			if ( _am == null ) 
				return null;
			
			ArrayList<AmpedModel> _enemys = new ArrayList<AmpedModel>();
			int i;
			for ( i=0; i<_am.length && _am[i] != null; i++ ) {
				if ( _am[i] instanceof PlayerModel ) {
					if ( ( (PlayerModel) _am[i] ).compareModifier( a ) ) {
						_enemys.add( _am[i] );
					}
				}
			}
			if( _enemys.size() <= 0 || _enemys.isEmpty() ) return null;
			
			Collections.sort( _enemys, new AmpedModelLengthComp() );
			
			int j = 0;
			for ( i=0; i<_enemys.size() && j<num; i++) {
				if ( _enemys.get(i) != null && ( _enemys.get(i) instanceof AmpedModel ) ) {
					AmpedModel am = (AmpedModel) _enemys.get(i);
					result[j] = am.getID();
					j++;
				}
				
			}
			
			return result;
		}
		else 
			return null;
	}
	
	/**
	 * Compares distances from the outer model: -1 when m1 is strictly closer and 1 otherwise, so
	 * equal distances also give 1; non-models compare as 0.
	 */
	public class AmpedModelLengthComp implements Comparator {
		public int compare(Object m1, Object m2) {
			if ( m1 instanceof AmpedModel && m2 instanceof AmpedModel  ) {
				return am.pos.length( ((AmpedModel)m1).pos ) < am.pos.length( ((AmpedModel)m2).pos ) ? -1:1; 
			}
			return 0; 
		}
	}
	
	/**
	 * type タイプのステータスダウンをsec秒の間付加します.<br>
	 * すべてのタイプ(31)がそろった場合は60秒になります.
	 *
	 * @param a 
	 * @param sec 効果時間(sec)
	 * @param type
	 */
	public void setStatusDownAbility( AbilityData a, int sec, int type ) {
		// Same rules as setStatusUpAbility, but for ability type 158.
		if ( pm == null || pm.getStage() == null || !pm.getStage().isServer() )
			return;

		if ( a.type != 158 )
			return;
		
		int ret = pm.getStatusModifierFlags(158);
		if ( ret > 0 ) {
			if ( ret == 31 ) {
				return;
			}
			else 
				ret = ret | type;
		}
		else
			ret = type;
		
		a.flags = ret;
		if ( ret == 31 ) {
			sec = 60;
		}

		int flags = 13;
		setAbility( pm, a, sec, flags );
	}
	
	/**
	 * 自身の持つステータスダウンのフラグを確認します
	 * @return
	 */
	public int getStatusDownAbility() {
		if ( pm != null )
			return pm.getStatusModifierFlags(158);
		else 
			return -1;
	}
	
	/**
	 * 付与されている modtype modifierをすべて削除します.<br>
	 *  ・abilityは指定しません.
	 * 
	 * @param modtype
	 */
	public void removeModifier( int modtype ) {
		removeModifier( modtype, null );
	}
	
	/**
	 * 引数a に属する modtype modifierを削除します.<br>
	 * 
	 * @param modtype
	 * @param a 
	 */
	public void removeModifier( int modtype, AbilityData a ) {
		removeModifier( modtype, a, -1 );
	}
	
	/**
	 * pid -1 means the bound player; removal happens only on the server.
	 */
	public void removeModifier( int modtype, AbilityData a, int pid ) {
		PlayerModel _pm = null;
		if ( pid != -1)	
			_pm = getPlayerModel(pid);
		else
			_pm = pm;
		
		if ( _pm != null && _pm.getStage().isServer() ) {
			_pm.removeStatusModifierType( modtype, a );
		}
	}
	
	/**
	 * すべてのプレイヤーを対象に、付与されている性質 a を削除します.
	 * @param a
	 */
	public void removeModifierAllPlayers( AbilityData a ) {
		// Server-only. Every player's modifiers of the ability's type are compared with a, and
		// each match triggers a removal of that type.
		if ( a == null )
			return;
		
		if ( pm == null || pm.getStage() == null || !pm.getStage().isServer() ) 
			return;
		
		AmpedModel[] am = pm.getStage().getPlayers();
		int i;
		
		for ( i=0; i<am.length && am[i] != null; i++ ) {
			if ( am[i] instanceof PlayerModel ) {
				StatusModifier[] mods = ( (PlayerModel) am[i] ).getStatusModifiers( a.type );
				if ( mods != null ) {
					int j;
					for ( j=0; j<mods.length; j++ ) {
						if ( a.compare(mods[j].a) ) 
							( (PlayerModel) am[i] ).removeStatusModifierType( a.type, a );
					}
				}
			}
		}

		return;
	}
	
	/**
	 * すべてのプレイヤーを対象に、性質 a が付与されている、
	 * かつ、
	 * key のパラメータを持ち、その値が条件に合うプレイヤーから性質を削除します.
	 * 
	 * @param a
	 * @param key
	 * @param val
	 */
	public void removeModifierAllPlayers( AbilityData a, String key, Object val ) {
		if ( a == null || RaldelinUtil.isEmpty( key ) )
			return;
		
		if ( pm == null || pm.getStage() == null || !pm.getStage().isServer() ) 
			return;
		
		AmpedModel[] am = pm.getStage().getPlayers();
		int i;
		
		for ( i=0; i<am.length && am[i] != null; i++ ) {
			if ( am[i] instanceof PlayerModel ) {
				// Type 171 skips the compareModifier test. Only two keys act: for
				// "assassin_sickle_a1c" the first integers of the stored value and val must match;
				// for "wand_and_wing" the stored first integer must equal a.flags, and a positive
				// second integer in val also clears the partner whose ID is the stored second
				// integer, if it is alive.
				if ( a.type == 171 ||
					 ( (PlayerModel) am[i] ).compareModifier( a ) 
				   ) {
					Object o = am[i].getParam(key);
					if ( o != null ) {
						if ( "assassin_sickle_a1c".equals( key ) ) { 
							if ( RaldelinUtil.argi(o, 0) == RaldelinUtil.argi(val, 0) )
								( (PlayerModel) am[i] ).removeStatusModifierType( a.type, a );
						}
						if ( "wand_and_wing".equals( key ) ) { 
							if ( RaldelinUtil.argi(o, 0) == a.flags ) {
								( (PlayerModel) am[i] ).removeStatusModifierType( a.type, null, a.flags );
								
								//val書き込みされている場合、パートナーの解除処理
								if ( RaldelinUtil.argi(val, 1) > 0 ) {
									AmpedModel partner = pm.getStage().getModel( RaldelinUtil.argi(o, 1) );
									if ( partner != null && partner instanceof PlayerModel && !( (PlayerModel) partner ).isDead() ) {
										( (PlayerModel) partner ).removeStatusModifierType( a.type, null, a.flags );
									}
								}
							}
						}
					}
				}
			}
		}

		return;
	}

	//-=ステータス関連=-=-=-=-=-=-=-=-
	
	/** フラグをセット */
	public void setFlagsToModifier(int mod, String key, int arg){
		setFlagsToModifier(mod, key, arg, -1);
	}
	
	/** フラグをセット。pidが-1以外ならそのプレイヤーが対象。 */
	public void setFlagsToModifier(int mod, String key, int arg, int pid){
		// The target is the given ID, or else the bound player, the item's parent, the attacking
		// player or the attacking item's parent. On the server the triple {mod, key, arg} is sent
		// as event 115.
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
			_pm.sendEvent(BasicAmpedEvent.create(_pm.getID(), 115, o));
		}
	}
	
	/**
	 * Sends the same event code with only {mod, key} and no argument.
	 */
	public void resetFlagsToModifier(int mod, String key){
		if(pm!=null && pm.getStage().isServer()){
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
	/**
	 * A PlayerModel passed as o wins; otherwise the player behind a part view is used; -1 when
	 * neither exists.
	 */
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
		// Server-only; applies the modifier to every player, and the pid form only to the matching
		// player.
		if(pm!=null && pm.stage!=null && pm.stage.isServer()){
			AmpedModel[] am = pm.stage.getPlayers();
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
		// Runs only on the client side: builds a ringout event from the player's HP and its
		// "ringout1" method and hands it to the stage panel as parameter 501.
		if(pm==null)return;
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
		// Reads charge state from the player behind the script's part view; -1 or false when there
		// is none or its action does not charge.
		if(kgl instanceof PlayerAvatorView.PartsView){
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
				|| (pm==null && am!=null)
			)
		){
			// In dungeon mode the server reads the rule's shared HP pool and a client its arcade
			// panel's. -1 on the server means no shared value, so the code falls through and 1000
			// is returned.
			if(am.stage.isServer() && am.stage.rule != null){
				// Reads the rule's shared HP pool.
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
				return asp.getSharedHP();
			}
			return 1000;
		}
		// Outside dungeon mode items report their own HP; other non-players give -1.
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
			// An enemy NPC keeps its own maximum. Players on the client get 1000.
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
	
	/**
	 * Server-only. With a rule, unless ignored, the rule decides the change through getAddHP(t,
	 * g); otherwise t is added. The new total is sent as event 34 with no clamping: HP 500 and t
	 * -100 send 400. A null target falls back to the calling item's own HP.
	 */
	public void addHP(PlayerModel _pm, int t, int g, boolean ignorerule){
		if(am.getStage().isServer()){
			if(_pm!=null){
				int HP = _pm.HP;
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
		// In dungeon mode the player is set to g instead of t; items always use t.
		if(!am.getStage().isServer()){
			return;
		}
		if(pm!=null){
			int i = t;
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
		// MP never goes below 0 but has no upper clamp here: 30 with p -50 sends 0. Attack scripts
		// act on the attacking player.
		if(pm!=null && pm.getStage().isServer()){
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
		// An unknown ID does nothing.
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
			// Sends the player's maximum from its stage data as the new value; maximizeMP does the
			// same for MP.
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
			// The attack's position is the translation part of its context matrix.
			Vector3D r = new Vector3D(mat.e[12], mat.e[13], mat.e[14]);
			//ダンジョン/コアルールでは別レイヤーにある攻撃を終了する
			if(am.getStage().rule instanceof DungeonRule 
					|| am.getStage().rule instanceof CoreRule){
				// Side effect: an attack on a different layer from this model is ended, and null
				// is returned.
				if(am.getStage().getLayerIndexAt(am.pos) != am.getStage().getLayerIndexAt(r)){
					endAttrAttack(attr);
					return null;
				}
			}
			return r;
		}
		return null;
	}
	/**
	 * Returns the matrix of the first attack with this attribute that has a context; attacks
	 * without one are skipped.
	 */
	public Matrix getAttrAttackMatrix(int attr){
		if(am==null || am.attacks==null)return null;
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
			// Reads a parameter of the stage data's script model; null without a bound model.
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
		// Non-strings give null; an empty string returns a cylinder left at its defaults.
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
		// Five ';'-terminated floats in the order x, y, z, r, height: "0;1;0;5;2;" gives centre
		// (0, 1, 0), radius 5 and height 2. A missing ';' makes substring throw.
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
	 * The volume expires at stage time plus time; with connect it is tied to the player or item
	 * ID, otherwise -1. It goes out as event 9 with target -1; an item without a parent adds
	 * nothing.
	 */
	public void addUserEventVolume(EventVolume ev, int time, String key, boolean connect){
		if(pm!=null && pm.getStage()!=null){
			UserEventVolume uev =
				new UserEventVolume(pm.getID(), ev, pm.mat, time + pm.getStage().getTime(),
				key, connect ? pm.getID() : -1);
			pm.stage.sendEvent(BasicAmpedEvent.create(-1, 9, uev));
		}else if(am instanceof ItemModel && am.getStage()!=null){
			ItemModel _im = (ItemModel)am;
			if(_im.getParentID()!=-1){
				UserEventVolume uev =
					new UserEventVolume(_im.getParentID(), ev, _im.mat, time + _im.getStage().getTime(),
					key, connect ? _im.getID() : -1);
				_im.stage.sendEvent(BasicAmpedEvent.create(-1, 9, uev));
			}
		}
	}
	
	/**
	 * Uses the same event 9 as adding; only the payload differs: a one-element array with the
	 * owner ID here, a two-element array with owner and key when removing one key.
	 */
	public void clearUserEventVolume(){
		if(pm!=null && pm.getStage()!=null){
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
		// Server-only. The stage rule handles case 12 for this model before event 71 is sent.
		if(am==null || am.getStage()==null || !am.getStage().isServer()){
			return;
		}
		
		Stage s = am.getStage();
		s.processStageRule(12, am, null);
		s.sendEvent(BasicAmpedEvent.create(am.getID(), 71));
	}
	/**
	 * The script argument must be an int array of room indices. Each room effect spawns when its
	 * state is above a random draw, uses a random script model of its type, turns pos.dir by
	 * 57.295776 into degrees and is set to ignore layer 3.
	 */
	public void setEfx(int dungeonid, int stageid){
		DungeonData.StageData sd =
				GameSetting.getSetting().getGuardian().dungeon[dungeonid].stage[stageid];
		int[] roomlist = (int[])getArgv();
		if(roomlist==null){
			System.out.println("setEfx roomlist:null am.scpargv:"+am.scpargv);
			return;
		} else {
			for(int r=0; r<roomlist.length; r++){
				DungeonData.EfxInfo[] efx = sd.room[roomlist[r]].efx;
				if(efx!=null){
					for(int i=0; i<efx.length; i++){
						if(efx[i].state > rndf()){
							DungeonData.EfxInfo ei = efx[i];
							KGLGenerationData kgl = new KGLGenerationData();
							kgl.view = sd.efx[ei.type].scm[randomi_abs(sd.efx[ei.type].scm.length)];
							kgl.hpb(ei.pos.dir * 57.295776F,0,0);
							kgl.connect = false;
							KGLScriptModel m = generate(kgl,5);
				
							m.pos.set(ei.pos);
							m.updateMatrix();
							m.updateBounds();
							m.setIgnoreLayerEnabled(3);
						}
					}
				}
			}
		}
	}
	/**
	 * Passes the hit to the stage rule as case 11 with the validity flag.
	 */
	public void addHitCount(boolean valid){
		if(am==null || am.getStage()==null){
			return;
		}
		
		Stage s = am.getStage();
		s.processStageRule(11, am, new Boolean(valid));
	}
	/**
	 * All random helpers use the model's event random source and give 0 without a model; random(2,
	 * 6) with a draw of 0.25 returns 3.
	 */
	public void setEventRandomSeed(int seed){
		if(am!=null)am.setEventRandomSeed(seed);
	}
	public float randomSeed(int seed){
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
		return am==null ? 0 : Math.abs(am.getEvRandomi(max));
	}
	/**
	 * Returns false only when the guild icon skin is not loaded yet, after asking for it to be
	 * loaded; every other path, including bindings with no guild icon to show, returns true.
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
	
	/**
	 * Furniture with function 1 or 2 reads the user content by uccid; other furniture reads its
	 * picture by furniture ID. Only byte arrays are uncompressed into an image and set as texture
	 * texid.
	 */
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
				if(f.func == 1
					|| f.func == 2){
					ucc = ((MyRoomData) ssrc).ucc.get(uccid);
				}else{
					ucc = ((MyRoomData) ssrc).uccpictures.get(f.getID());
				}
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

	//---------------------------------------------------------------------------
	//
	//	スクリプト命令
	//
	//---------------------------------------------------------------------------
	/**	マイルームのレイアウト情報からプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, String mot) {
		// Defaults are skin 0, no accessory, no deco and body 604; a room layout with an int array
		// of at least four values overrides them in the order accs, skin, deco, body.
		int skinid = 0;
		int accs = 0;
		int deco = 0;
		int body = 604;
		if(am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			MyRoomData.Layout layout = im.getMyRoomLayout();
			if(layout!=null && layout.ext instanceof int[] &&
			   ((int[])layout.ext).length>=4 ){
				accs = ((int[])layout.ext)[0];
				skinid = ((int[])layout.ext)[1];
				deco = ((int[])layout.ext)[2];
				body = ((int[])layout.ext)[3];
			}
		}
		return generatePlayerView( gen, mot, skinid, accs, deco, body);
	}

	/**
	 * Static scratch bounds shared by every instance while views are built.
	 */
	private static final Rect3D r_0 = new Rect3D();
	private static final Matrix m_0 = new Matrix();

	/**	プレイヤーのスキンと衣装IDを指定して着替え済みのモデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	skinid	スキン番号
		@param	accs	衣装
		@param	deco	デコ
		@param	body	体
*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen,String mot,int skinid,int accs,int deco,int body) {
		// A server that is not also a client gets the shared empty model. The view starts with
		// head 0, face 213, is scaled by its body build's base scale and has its accessory parts
		// hidden.
		if( isServer()&&!isLocalServer() ){
			return nullmdl;
		}

		KGLScriptModel m = generate( gen, 5 );
		if( m != null ) {
			if(accs>0 && isLoungeMode() ){
				// ラウンジモード時専用衣装があれば置き換え
				AccessoryData ad = GameSetting.getSetting().getAccs(accs);
				if(ad!=null && ad.loungeaccs >= 0)accs = ad.loungeaccs;
			}

			PlayerViewData pvd = new PlayerViewData();
			pvd.set( (short)0, (short)213, (short)body, (short)deco, (short)accs, skinid );
			
			PlayerAvatorView pv = new PlayerAvatorView( gen.edge );
			pv.setData( pvd, 1.0F );
			pv.setBodyMotion( mot );
			pv.replaceAvator();
			float sc = pv.getStyleBody().getBuild().basescale;
			m.scale.scale( sc );
			m.updateMatrix();
			// パーツ未表示状態
			pv.accsVisibleMode( -1 );

			// 衣装のアクティブスキルに応じて手の姿勢選択
			if(accs>0){
				AccessoryData ad = GameSetting.getSetting().getAccs(accs);
				if(ad!=null){
					SkillData sk = ad.getActiveSkill(0);
					if(sk!=null && sk.hand!=null && sk.hand.length>0){
						int hand = sk.hand[0];
						pv.changeHand( hand&0xf, (hand>>>4)&0xf );
					}
				}
			}
			m.setModel( pv );
			m.setBoundBody( pv.getModelBounds(r_0, m_0.init()) );
			m.updateBounds();
		}
		return m;
	}


	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot) {
		return generatePlayerView( gen, o, mot, true );
	}
	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装表示
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, boolean accsenabled) {
		return generatePlayerView( gen, o, mot, 0, accsenabled );
	}
	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装
		@param	衣装表示
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, int accs, boolean accsenabled) {
		return generatePlayerView( gen, o, mot, accs, -1, -1, accsenabled );
	}
	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装
		@param	帽子
		@param	体
		@param	衣装表示
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, int accs, int head, int body, boolean accsenabled) {
		return generatePlayerView( gen, o, mot, accs, head, -1, body, accsenabled );
	}
	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装
		@param	帽子
		@param	顔
		@param	体
		@param	衣装表示
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, int accs, int head, int face, int body, boolean accsenabled ) {
		return generatePlayerView(gen, o, mot, accs, head, face, body, accsenabled, true, 0);
	}

	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装
		@param	帽子
		@param	顔
		@param	体
		@param	衣装表示
		@param	装備デコ表示
		@param	カラー上書き
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, int accs, int head, int face, int body, boolean accsenabled, boolean decoenabled, int overrideskinflags ) {
		// Head, face or body of -1 use the user's own; accs 0 uses the user's accessory after the
		// lounge swap, and disabled accessories or deco become 0. A non-player o returns the
		// generated model with no avatar set.
		if( isServer()&&!isLocalServer() ){
			return nullmdl;
		}
		KGLScriptModel m = generate( gen, 5 );
		if( m != null && o instanceof PlayerModel) {
			UserInfo ui = ((PlayerModel)o).getUserInfo();
		
			if( ui!=null ){
				int accsid = ui.accs;
				if(accsid>0 && isLoungeMode() ){
					// ラウンジモード時専用衣装があれば置き換え
					AccessoryData ad = GameSetting.getSetting().getAccs(accsid);
					if(ad!=null && ad.loungeaccs >= 0)accsid = ad.loungeaccs;
				}

				PlayerViewData pvd = new PlayerViewData();
				pvd.set( (short)(head==-1 ? ui.head : head), 
						 (short)(face==-1 ? ui.face : face), 
						 (short)(body==-1 ? ui.body : body), 
						 decoenabled ? ui.deco : (short)0, 
						 (short)(accsenabled ? (accs!=0 ? accs : accsid) : 0), 
						 ui.skin, 
						 overrideskinflags );
				
				PlayerAvatorView pv = new PlayerAvatorView( gen.edge );
				pv.setData( pvd, 1.0F );
				pv.setBodyMotion( mot );
				pv.replaceAvator();
				pv.setEdge( gen.edge );
				float sc = pv.getStyleBody().getBuild().basescale;
				m.scale.scale( sc );
				m.updateMatrix();
				pv.accsVisibleMode( -1 );
				m.setModel( pv );
				m.setBoundBody( pv.getModelBounds(r_0, m_0.init()) );
				m.updateBounds();

			}
		}
		return m;
	}
	
	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc) {
		return generateNPCView(gen, mot, npc, 0, 0, 0, 0);
	}
	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
		@param	face	フェイス
		@param	lhand	左手
		@param	rhand	右手
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc, int face, int lhand, int rhand) {
		return generateNPCView( gen, mot, npc, face, lhand, rhand, 0);
	}
	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
		@param	face		フェイス
		@param	lhand		左手
		@param	rhand		右手
		@param	skeleton	スケルトン
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc, int face, int lhand, int rhand, int skeletontype) {
		if( isServer()&&!isLocalServer() ){
			return nullmdl;
		}
		// NPCs with a special view use it with the special accessory, and face and hands are then
		// left unchanged; skeleton type 0 keeps the default.
		KGLScriptModel m = generate( gen, 5 );
		NPCInfo ni = GameSetting.getSetting().getNPCInfo( npc );
		if( m != null && ni!=null ) {
			StagePlayerData psd = new StagePlayerData();
			psd.setNPC( npc );
			
			PlayerView pv;
			PlayerViewData pvd = new PlayerViewData();
			if( psd.specialview != null ){
				pv = new PlayerSpecialView( gen.edge );
				pvd.set(ni.head, ni.face, ni.body, ni.deco, (short)psd.spaccs, 0 );
			} else {
				pv = new PlayerAvatorView( gen.edge );
				pvd.set(ni.head, ni.face, ni.body, ni.deco, (short)psd.accs, 0 );
			}
			pv.setData( pvd, psd );
			pv.setBodyMotion( mot );
			pv.setBlend( psd.blendmode );
			if(skeletontype!=0)pv.changeSkeleton( skeletontype );
			m.scale.scale( psd.scale );
			m.updateMatrix();
			pv.accsVisibleMode( -1 );
			if(psd.specialview==null){
				pv.changeFace(face);
				pv.changeHand(lhand, rhand);
			}
			m.setModel( pv );
			m.setBoundBody( pv.getModelBounds(r_0, m_0.init()) );
			m.updateBounds();
		}
		return m;
	}

	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc, int head, int face, int body, int deco, int accs) {
		return generateNPCView(gen, mot, npc, head, face, body, deco, accs, 0, 0, 0);
	}
	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc, int head, int face, int body, int deco, int accs, int faceexp, int lhand, int rhand) {
		// Values of -1 fall back to the NPC's own parts; a special view ignores these overrides.
		if( isServer()&&!isLocalServer() ){
			return nullmdl;
		}
		KGLScriptModel m = generate( gen, 5 );
		NPCInfo ni = GameSetting.getSetting().getNPCInfo( npc );
		if( m != null && ni!=null ) {
			StagePlayerData psd = new StagePlayerData();
			psd.setNPC( npc );
			
			PlayerView pv;
			PlayerViewData pvd = new PlayerViewData();
			if( psd.specialview != null ){
				pv = new PlayerSpecialView( gen.edge );
				pvd.set(ni.head, ni.face, ni.body, ni.deco, (short)psd.spaccs, 0 );
			} else {
				pv = new PlayerAvatorView( gen.edge );
				pvd.set(head!=-1 ? (short)head : ni.head, 
						face!=-1 ? (short)face : ni.face, 
						body!=-1 ? (short)body : ni.body, 
						    deco!=-1 ? (short)deco : ni.deco, 
							    accs!=-1 ? (short)accs : (short)psd.accs, 0 );
			}
			pv.setData( pvd, psd );
			pv.setBodyMotion( mot );
			pv.setBlend( psd.blendmode );
			m.scale.scale( psd.scale );
			m.updateMatrix();
			pv.accsVisibleMode( -1 );
			if(psd.specialview==null){
				pv.changeFace(faceexp);
				pv.changeHand(lhand, rhand);
			}
			m.setModel( pv );
			m.setBoundBody( pv.getModelBounds(r_0, m_0.init()) );
			m.updateBounds();
		}
		return m;
	}

	/**	全パーツの表示設定
		@param	scm		対象モデル
		@param	visible	表示するか
	*/
	public void setVisibleParts(KGLScriptModel scm, boolean visible) {
		// Every non-null part of an avatar view is shown or hidden; other models are left alone.
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}

			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].setVisible( visible );
				}
			}
		}
	}

	/**	衣装パーツの表示設定
		@param	scm		対象モデル
		@param	id		パーツの標準IDではなく順番
		@param	visible	表示するか
	*/
	public void setVisibleAccsParts(KGLScriptModel scm, int id, boolean visible) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}

			// id counts only pure accessory parts, those that are not head, body or deco parts, in
			// array order.
			int cnt = 0;
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					if( parts[i].isAccsParts() && !parts[i].isHeadParts() && !parts[i].isBodyParts() && !parts[i].isDecoParts() ) {
						if( cnt == id ) {
							parts[i].setVisible( visible );
						}
						cnt++;
					}
				}
			}
		}
	}

	/**	表示設定  
		@param	色指定
	*/
	public void setColorParts(KGLScriptModel scm, float red, float green, float blue, float alpha) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].setColor( red, green, blue, alpha );
				}
			}
		}
	}

	/**	カラーフェイド  
		@param	赤
		@param	緑
		@param	青
		@param	アルファ
		@param	フェイド時間
	*/
	public void fadeColorParts( KGLScriptModel scm, float red, float green, float blue, float alpha, int duration ) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].fadeColor( red, green, blue, alpha, duration );
				}
			}
		}
	}

	/**	表示設定  
		@param	ブレンドセット番号
	*/
	public void setBlendParts(KGLScriptModel scm, int blend) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].setBlend(blend);
				}
			}
		}
	}

	/**	エッジ表示設定  
		@param	エッジを表示するか
	*/
	public void setEdgeParts(KGLScriptModel scm, boolean edge) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].setEdge(edge);
				}
			}
		}
	}

	/**	衣装のスクリプト指定
		@param	スクリプト
	*/
	public void accsScriptParts(KGLScriptModel scm, String scp) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			((PlayerAvatorView)scm.getModel()).accsScript( scp );
		}
	}

	/**	装備しているアクセサリか
		@param	dst		パーツモデル
		@return	装備しているか
	*/
	public boolean isEquipParts(KGLScriptModel dst) {
		// True when the part's accessory is the one the owning player view currently wears.
		if(dst instanceof PlayerAvatorView.PartsView){
			PlayerAvatorView view = ((PlayerAvatorView.PartsView)dst).getPlayerAvatorView();
			AccessoryData data = view.getAccsData();
			if(view.getPlayerModel() instanceof PlayerViewModel && data!=null){
				PlayerViewModel pvm = (PlayerViewModel)view.getPlayerModel();
				if( pvm.pvd.accs == data.getID() ){
					return true;
				}
			}
		}
		return false;
	}

	/**	指定のパーツを削除
		@param	削除するパーツID
	*/
	public void killPartsView(KGLScriptModel scm, int[] id) {
		// Rebuilds the parts array with only the parts whose accessory part number is not listed;
		// parts without accessory data are dropped as well.
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}

			ArrayList kept = new ArrayList();
			for(int i=0; i<parts.length; i++ ){
				if( parts[i] != null ){
					AccessoryData.Parts ap = parts[i].getAccsDataParts();
					if( ap!=null ){
						boolean found = false;
						for(int k=0; k<id.length; k++ ){
							if( ap.parts == id[k] ){
								found = true;
								break;
							}
						}
						if(!found)kept.add(parts[i]);
					}
				}
			}
			((PlayerAvatorView)scm.getModel()).setParts( (PlayerAvatorView.PartsView[])kept.toArray( new PlayerAvatorView.PartsView[kept.size()] ) );
		}
	}

	/**	二点間の角度を取得  
	    @param v1 座標1
	    @param v2 座標2
		@return 角度
	*/
	public static float getDir( Vector3D v1, Vector3D v2 ){
		// Direction on the ground plane from v1 to v2, using the x and z differences.
		return KMath.getDir( v2.x - v1.x, v2.z - v1.z );
	}

	/**	デモモードか  
		@return	デモモードか
	*/
	public boolean isDemomode() {
		if(GetAmped2.getAmped2()==null)return false;
		return GetAmped2.getAmped2().demo;
	}

	/**	該当日付の対象情報を取得  
		@param	日付
		@param	時間
		@return	有効か
	*/
	public boolean isTargetDate(String day1, String day2) {
		return ServerTime.isTargetDate( day1, day2 );
	}

	/**	クエスト期間中か  
		@param	クエストID
		@return	期間か
	*/
	public boolean isQuestTerm(int qid) {
		QuestData qd = GameSetting.getSetting().getQuest( qid );
		return qd.isQuestTerm();
	}

	/**	サーバー時間を取得（時）  
		@return	サーバー時間(時）
	*/
	public int getServerTimeHour() {
		return ServerTime.getHour();
	}

	/**	サーバー時間を取得（分）  
		@return	サーバー時間（分）
	*/
	public int getServerTimeMinute() {
		return ServerTime.getMinute();
	}

	/**	ガードモードスイッチ  
		@return	ガードモード
	*/
	public int getGuardMode() {
		return ClientSetting.getSetting().ctr.guardmode;
	}

	/**	パンチ
	*/
	public static AttackParam punch(int time) {
		// punch and kick build the same BasicAttack with 0.3 and 0.01; only time varies, 100 by
		// default.
		BasicAttack attack = new BasicAttack( 0.3f, time, 0.01f );


		return attack;
	}

	/**	パンチ
	*/
	public static AttackParam punch() {
		return punch(100);
	}

	/**	キック  
	*/
	public static AttackParam kick() {
		return kick(100);
	}

	/**	キック  
		@param	発動時間
	*/
	public static AttackParam kick(int time) {
		BasicAttack attack = new BasicAttack( 0.3f, time, 0.01f );


		return attack;
	}

	/**	販売用のセリフをランダムに言わせる  
	*/
	public void sayMsg() {
		// Picks a random sale line; index 0 is used when no shop data is present.
		int index = 0;
		GameSetting set = GameSetting.getSetting();
		if( set.getShopRotenData() != null && set.getShopRotenData().salemsg != null ) {
			index = KMath.rndi( set.getShopRotenData().salemsg.length );
		}
		sayMsg( index, true );
	}

	/**	セリフを言わせる  
		@param	index
		@param	販売用のセリフか
	*/
	public void sayMsg(int msgindex, boolean sale) {
		// Speaks only in lounge mode: the localised line is wrapped as chat event 167 and given to
		// the stage panel as parameter 501.
		if(pm==null)return;

		if( GetAmped2.getAmped2() != null && GetAmped2.getAmped2().getStageConnector() != null && GetAmped2.getAmped2().getStageConnector().getStagePanel() != null ) {
			if( GetAmped2.getAmped2().getStageConnector().getStage().isLoungeMode() ) {		
				String msg;
				if( sale ) {
					msg = GameSetting.getSetting().getShopRotenData().salemsg[msgindex];
				}
				else {
					msg = GameSetting.getSetting().getShopRotenData().msg[msgindex];
				}
				ChatMessage m = new ChatMessage((byte)10, 0, GameSetting.getSetting().getLocalText(msg) );
				BasicAmpedEvent e = BasicAmpedEvent.create( pm.getID(), 167, m );
				if( GetAmped2.getAmped2().getStageConnector().getStagePanel() instanceof StagePanel ) {
							((StagePanel)GetAmped2.getAmped2().getStageConnector().getStagePanel()).setParam( 501, e );
				}
			}
		}
	}

	/**	セリフ表示時間の取得  
		@return	表示時間（ミリ秒）
	*/
	public int getSayTime() {
		// The shop's say time is in seconds and returned in milliseconds; 8000 without shop data.
		GameSetting set = GameSetting.getSetting();
		if( set.getShopRotenData() != null ) {
			return set.getShopRotenData().saytime*1000;
		}
		return 8000;
	}
			
	/**	ゲームセットを確認  
		@return	ゲームセットかどうか
	*/
	public boolean isGameSet() {
		GetAmped2 ga = GetAmped2.getAmped2();
		if( ga != null && ga.getStageConnector()!=null ){
			if( ga.getStageConnector().getStagePanel() instanceof StagePanel ){
				return ((StagePanel)ga.getStageConnector().getStagePanel()).isGameset();
			}
		}
		return false;
	}

	/**	ラウンド結果からドッグファイトの倍率を取得  
		@param	ラウンド
		@return	倍率
	*/
	public float getDogfightRate(int round) {
		
		// The stored rank has 20 subtracted, so 25 gives rank 5; that rank, the player count and
		// the round look up the rate of tournament 8. Missing panel data returns -1.
		int rank = -1;
		GetAmped2 ga = GetAmped2.getAmped2();
		if( ga != null && ga.getStageConnector()!=null ){
			if( ga.getStageConnector().getStagePanel() instanceof DogfightStagePanel ){
				DogfightStagePanel panel = (DogfightStagePanel)ga.getStageConnector().getStagePanel();

				int playernum = -1;
				if(panel.dogrank!=null && ga.getStageConnector().userdata!=null && ga.getStageConnector().userdata.info!=null ){
					rank = panel.getValue(panel.dogrank, ga.getStageConnector().userdata.info.useridhash);
					rank = rank-20;
					playernum = panel.getPlayerNum();
				}
				else {
					return rank;

				}
				if( rank != -1 && playernum != -1 ) {
					float rate = GameSetting.getSetting().getTournament(8).getRate_rank(playernum, rank, round, 4);
					return rate;
				}
				else {
					return rank;
				}
			}
		}
		return rank;
	}

	/** ゲームモードの取得  
		@return	ゲームモード
	*/
	public int getStageMode() {
		// -1 without a player or stage.
		return (pm!=null && pm.getStage()!=null) ? pm.getStage().getStageMode() : -1;
	}

	/**	ScreenShot  
	*/
	public void saveScreenShot() {
		// Only the local player and not a pure server. A key press event (id 401) for the
		// configured screenshot key sckey[2] is posted to the event queue.
		if( !isMyPlayer() ) {
			return;
		}
		if( isServer()&&!isLocalServer() ){
			return;
		}
		ClientSetting.Control ctrl = ClientSetting.getSetting().ctr;
		KeyEvent ke = new KeyEvent( 401, 0, ctrl.sckey[2], (char)0 );
		KWTManager.getEventQueue().postEvent( ke );
	}

	/**	カメラ設定  
		@param	type	カメラタイプ
	*/
	public void setCameraType(int type ) {
		// Only the local player's view stores the camera type.
		if( !isMyPlayer() ) {
			return;
		}
		if( pm instanceof PlayerViewModel ) {
			PlayerViewModel pvm = (PlayerViewModel)pm;
			pvm.cameratype = type;
		}
	}

	/** クエスト中のマーク有無を取得  
		@return マークあるか
	*/
	public boolean hasMark() {
		// True while the player view shows a mark.
		if( pm instanceof PlayerViewModel ) {
			PlayerViewModel pvm = (PlayerViewModel)pm;
			if( pvm.markkgl != null ) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	/** 二点間の仰角を取得  
		@return  角度（度）
	*/	
	public float getRadian(Vector3D from, Vector3D to) {
		// Same elevation method as the enemy filter, returned as an absolute angle in degrees: a
		// pitch of 0.5 radians gives about 28.6.
		Vector3D tmpv = new Vector3D();
		tmpv.set(to).sub(from);
		float heading = KMath.getDir(tmpv);
		tmpv.slopeY( -KMath.R2D(heading) );
		float pitch = atan2(tmpv.y, tmpv.z);
		return (float)(Math.abs(pitch)*180.0d/Math.PI);
	}
}
