/*
 * Holds the live state of one stage: models kept in insertion order with an id index, per-group
 * member lists, stage parts, collision models and event volumes, plus the clock, countdown, phase,
 * episode and gauge values. Most changes go through sendEvent. On an instance with a server it
 * applies the event here through processAmpedEvent and broadcasts it when that returns false;
 * without a server it only applies it. update drives each tick: clock, stage script frame, every
 * model, the rule and timed user volumes. getStageSetupEvent and setup copy the whole state so
 * another instance can rebuild it.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.AbilityData;
import ga2.data.AmpedStageData;
import ga2.data.GuardianData;
import ga2.data.GuildData;
import ga2.data.ItemInfo;
import ga2.data.MyRoomData;
import ga2.data.NPCInfo;
import ga2.data.TournamentData;
import ga2.data.UserInfo;
import ga2.data.VehicleData;
import ga2.data.net.GameRoomInfo;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.ai.RootInfo;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemActionEvent;
import ga2.stage.event.ItemScriptEvent;
import ga2.stage.event.LoungeEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.StagePanelEvent;
import ga2.stage.event.StagePartsScriptEvent;
import ga2.stage.event.StageSetupEvent;
import ga2.stage.event.StatusModifierEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import raldelin.data.ModelData;
import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Position;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Region3D;
import raldelin.geom.Vector3D;
import raldelin.io.Resource;
import raldelin.kwt.KWTClock;
import raldelin.scp.KClass;
import raldelin.scp.KFrame;
import raldelin.scp.KMethod;
import raldelin.util.AdjustableClock;
import raldelin.util.Clock;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

/**
 * Subclasses can override the factory methods createPlayer, createStageParts, createItem and
 * createAttack to supply their own model types. The many array queries share mdlbuf, so a result
 * is only good until the next query that fills it.
 */
public class Stage{
	/**
	 * Numeric mode code set by setStageMode or copied in by setup. The predicates below compare it
	 * against fixed codes.
	 */
	private int stagemode=0;
	boolean teambattle;
	/**
	 * Reset to true by clear.
	 */
	public boolean autoreadyfight=true;
	/**
	 * Non-null only on the server side. isServer, sendEvent broadcasting and startScript depend on
	 * it, and the addItem and addCarryItem methods call notifyModelAdded on it, so they need it
	 * set.
	 */
	StageServer server;
	public StageRule rule;
	/**
	 * Copied into StageSetupEvent.stageidx and back by setup.
	 */
	public int roundidx;
	/**
	 * Wrapper that every stage time read comes from. restoreClock points it back at orgclock;
	 * backupClock points it at a separate AdjustableClock.
	 */
	KWTClock clock;
	/**
	 * Raw clock handed to setClock; restoreClock always returns the wrapper to this one.
	 */
	Clock orgclock;
	/**
	 * lasttime is the clock time seen by the previous update, and lastdt the step it produced. A
	 * lasttime of 0 makes the next update use a dt of 0.
	 */
	int lasttime=0,lastdt;
	/**
	 * The object passed to setStageData, kept as given rather than the resolved stage data. setup
	 * compares against it, and processMyRoom and processGuildRoom edit it when it has their type.
	 */
	Object datasource;
	AmpedStageData data;
	public String bgmid;
	public boolean unlimitedweapon;
	/**
	 * One 64-bit mask per group, all bits set (-1) at start. processGroupCollision sets or clears
	 * bit n, where n is a stage parts index. updateModels hands the mask of a model's group to the
	 * stage data while that model updates.
	 */
	long[] groupcollision=new long[GROUP_MAX];
	StageScript script;
	/**
	 * Frame of the stage script method that is running now, or null when none runs. update
	 * advances it and startScript replaces it.
	 */
	KFrame kframe;
	/**
	 * Script class loaded from /action/stage/ by setAmpedStageData.
	 */
	KClass stageaction;
	boolean controllable=false,controllablenpc=false,singlecheckconout=false;
	/**
	 * While true, update still advances the clock and lasttime but skips scripts, models, rules
	 * and volume expiry.
	 */
	boolean suspend;
	/**
	 * Set together by processCountDown. A timelimit of 0 or less means no countdown.
	 */
	int countdownstart,timelimit;
	private int phase=0;
	int stageLayerIndex=0; // LayerIndex
	/**
	 * episodelist restricts which episodes setCurrentEpisode accepts in modes 6 and 7.
	 * currentepkind is -1 when the episode is unknown or the mode does not use kinds.
	 */
	public int[] episodelist;
	public int currentepisode,currentepkind;
	public GameRoomInfo roominfo;
	/**
	 * Changed by processGuardian: positive amounts lower enemygauge, and negative amounts are
	 * added to secretEnemygauge. clear resets them to 1000, 0 and 1000.
	 */
	public int enemygauge=1000,secretEnemygauge=0,maxenemygauge=1000;
	//lounge用、1ビット1領域
	public int globalshopflag;
	public boolean demo;
	
	/**
	 * Returns the stored layer index set by setLayerIndexAt or a change-layer event; nothing is
	 * computed from positions here.
	 */
	public int getLayerIndexAt(){
		return stageLayerIndex;
	}
	/**
	 * Looks up the layer containing a position in the stage data, independent of the stored index.
	 */
	public int getLayerIndexAt(Vector3D p){	//ステージ用
		return getStageData().getLayerIndexAt(p);
	}
	
	public void setLayerIndexAt(int index){ //ステージ用
		stageLayerIndex=index;
	}
	
	/**
	 * The last array passed to getLayers. Once set, getLayerIndexAt(AmpedModel) reads per-player
	 * slots from it, and getPopup prints it when no layer is found.
	 */
	private int[] layers ;
	/**
	 * Enlarged stage collision bounds used as the ringContains fallback. They are built lazily on
	 * first use and dropped by clear.
	 */
	private Rect3D rbnd;
	/**
	 * Updates the caller's array in place, where slot i follows the i-th entry of getMFPlayers.
	 * The array itself is also kept in layers, so later reads see the caller's object.
	 */
	public int[] getLayers( int[] _layers ){
		layers = _layers;
		boolean end = false;
		final AmpedModel[] m = getMFPlayers();
		for(int i=0;i<_layers.length;i++){
			AmpedModel am;
			if( end==true ){
				_layers[i] = -1;
				continue;
			}
			
			if( i<m.length && m[i]!=null ){
				am=m[i];
				// The slot's previous value is passed as a hint and is overwritten only when the
				// lookup finds a layer (>= 0). Otherwise the old value stays.
				int idx=getStageData().getLayerIndexAt(am.pos,_layers[i]);
				if( idx>=0 )
					_layers[i] = idx;
			}else{
				// From the first slot without a player onward every slot becomes -1. Example:
				// players [A, B] and a 4-slot array give slots 2 and 3 = -1.
				end = true;
				_layers[i] = -1;
			}
		}
		return _layers;
	}
	
	/**
	 * Starts from the position-based layer, but once getLayers has run it uses the slot matching
	 * the model's place in getMFPlayers. It assumes that list is in the same order as during the
	 * last getLayers call. A model not in the list keeps the position-based value.
	 */
	private int getLayerIndexAt(AmpedModel _am){
		int idx = getLayerIndexAt(_am.pos);
		if(layers==null)return idx;
		final AmpedModel[] m = getMFPlayers();
		for(int i=0;i<m.length;i++){
			final AmpedModel am =  m[i];
			if( am==_am ){
				idx=layers[i];
				break;
			}
		}
		return idx;
	}
	
	/**
	 * True when any player from getMFPlayers stands in the given layer. The scan stops at the null
	 * that ends the shared buffer.
	 */
	public boolean inLayer(int layer){
		AmpedModel[] m = getMFPlayers();
		for(int i=0;i<m.length && m[i]!=null ;i++){
			if( getStageData().getLayerIndexAt(m[i].pos) == layer ) return true;
		}
		return false;
	}
	
	/**
	 * Lounge modes accept every point. With a layerswitch parameter, 'room' looks the layer up
	 * with the current stage layer as hint, 'shrine' by position only, and other values leave idx
	 * at -1 and give false.
	 */
	public boolean ringContains(float x,float y,float z){
		if( isLoungeMode() ) return true;
		String layerswitch=getStageData().getParam("layerswitch");
		if( layerswitch!=null ){
			int idx=-1;
			if( layerswitch.equals("room") ) idx = getStageData().getLayerIndexAt( x,y,z,stageLayerIndex );
			else if( layerswitch.equals("shrine") ) idx = getStageData().getLayerIndexAt( x,y,z );
			if( idx!=-1 ){
				AmpedStageData.Layer lyr=(AmpedStageData.Layer)data.layers.get(idx);
				int a=lyr.check(0x8,x,y,z);
				if( a>=0 || a==-2 ) return true;
			}
			return false;
		}
		// Without layerswitch only the current stage layer is checked with flag 0x8. A result >= 0
		// means inside and -1 means outside; any other result falls back to the cached bounds
		// below.
		int lidx=getLayerIndexAt();
		AmpedStageData.Layer lyr = (AmpedStageData.Layer)data.layers.get(lidx);
		int a=lyr.check(0x8,x,y,z);
		if( a>=0 ) return true;
		if( a==-1 ) return false;
		// Built once. If s is below 3 it gains 3 and y is raised by 3; then r, s and t each grow
		// by 1. Example: s = 2 ends as 6.
		if( rbnd==null ){
			rbnd=new Rect3D(data.scol.getBounds());
			if(rbnd.s<3){
				rbnd.s+=3;
				rbnd.y+=3;
			}
			rbnd.r+=1;
			rbnd.s+=1;
			rbnd.t+=1;
		}
		return rbnd.contains(x,y,z);
	}
	
	public boolean ringContains(Vector3D pos){
		return ringContains(pos.x,pos.y,pos.z);
	}
	
	/**
	 * Scratch objects reused by the query methods so they allocate nothing. A value placed in one
	 * of them, such as v3_1, is overwritten by the next method that uses the same field.
	 */
	protected final Vector3D v3_0=new Vector3D(0,0,0);
	protected final Vector3D v3_1=new Vector3D(),v3_2=new Vector3D(),v3_3=new Vector3D(),v3_4=new Vector3D(),v3_5=new Vector3D(),v3_6=new Vector3D();
	protected final Quaternion q_1=new Quaternion(),q_2=new Quaternion();
	protected final Matrix m_1=new Matrix();
	protected final Rect3D r_1=new Rect3D(),r_2=new Rect3D();
	
	/**
	 * mdlbuf holds up to 400 query results and is ended with a null when fewer match. mdlsortbuf
	 * is its twin for the sort in getAttackTargets. polbuf holds up to 2000 polygons for
	 * getStagePolygons, also null-terminated.
	 */
	AmpedModel[] mdlbuf=new AmpedModel[400],mdlsortbuf=new AmpedModel[400];
	Polygon[] polbuf=new Polygon[2000];
	
	/**
	 * models keeps insertion order and is what modelAt and getModelNum index. colmodels lists
	 * models whose collision parts are merged into stage polygon queries.
	 */
	private ArrayList models,colmodels;
	ArrayList[] groupModels;
	/**
	 * idmodels maps a model id to its model for getModel. stageparts maps a parts index to its
	 * StagePartsModel.
	 */
	private Inttable idmodels,stageparts;
	public Vector3D ceye,cto;
	
	/**
	 * Wraps the system clock in an AdjustableClock whose offset starts at 0, so it can be adjusted
	 * later without touching the system clock.
	 */
	protected static Clock createDefaultClock(){
		Clock c=new AdjustableClock(Clock.getClock());
		((AdjustableClock)c).setTimeOffset(0);
		return c;
	}
	
	public Stage(){
		this(createDefaultClock());
	}
	
	/**
	 * Every group list starts empty and every group collision mask starts at -1, which is the same
	 * state initGroupMap restores.
	 */
	public Stage(Clock c){
		setClock(c);
		models=new ArrayList();
		idmodels=new Inttable();
		stageparts=new Inttable();
		colmodels=new ArrayList();
		eventVolume=new ArrayList();
		userEventVolume=new ArrayList();
		groupModels=new ArrayList[GROUP_MAX];
		for(int l=0;l<GROUP_MAX;l++){
			groupModels[l]=new ArrayList();
			groupcollision[l]=-1;
		}
	}
	
	/**
	 * Stores a copy, not the caller's object, with members, addresses, guilds, ssid and state
	 * blanked. That copy is what getStageSetupEvent sends on.
	 */
	public void setGameRoomInfo(GameRoomInfo i){
		roominfo=new GameRoomInfo();
		roominfo.set(i);
		roominfo.members=null;
		roominfo.addr=null;
		roominfo.guilds=null;
		roominfo.ssid=0;
		roominfo.state=0;
	}
	
	/**
	 * Resets the stage for reuse. It drops all models and indexes, stops the script frame, resets
	 * timers, phase, layer, episode and gauges, points the clock back at orgclock, and clears
	 * group lists, collision masks, cached entry lists and shared event volumes. Stage data, rule,
	 * stage mode, team flag, roominfo and user event volumes are kept.
	 */
	public void clear(){
		models.clear();
		idmodels.clear();
		stageparts.clear();
		colmodels.clear();
		if(kframe!=null)kframe.stopAll();
		kframe=null;
		autoreadyfight=true;
		controllable=false;
		lasttime=0;
		suspend=false;
		// Start placement begins again from the first slot of each team.
		Arrays.fill(placeidx,-1);
		Arrays.fill(mdlbuf,null);
		Arrays.fill(mdlsortbuf,null);
		Arrays.fill(polbuf,null);
		countdownstart=0;
		timelimit=0;
		phase=0;
		setLayerIndexAt(0);
		episodelist=null;currentepisode=0;currentepkind=-1;
		enemygauge=1000;secretEnemygauge=0;maxenemygauge=1000;
		restoreClock();
		if( orgclock instanceof AdjustableClock );
		rbnd=null;
		initGroupMap();
		clearEventVolume();
	}
	
	public Clock getClock(){ return clock; }
	public Clock getOriginalClock(){ return orgclock; }
	
	/**
	 * orgclock keeps the raw clock and clock becomes a new wrapper around it. Calling this again
	 * also discards any switch made by backupClock.
	 */
	public void setClock(Clock c){
		orgclock=c;
		clock=new KWTClock(c);
	}
	
	/**
	 * Only an AdjustableClock is handled: the wrapper is pointed at a new AdjustableClock set from
	 * orgclock, until restoreClock switches back. Other clock types leave the wrapper unchanged.
	 */
	public void backupClock(){
		if(orgclock instanceof AdjustableClock){
			Clock backupclock=new AdjustableClock();
			((AdjustableClock)backupclock).set((AdjustableClock)orgclock);
			clock.set(backupclock);
		}
	}
	
	public void restoreClock(){ clock.set(orgclock); }
	/**
	 * Time as of the last update, not the live clock.
	 */
	public int getTime(){ return lasttime; }
	public int getTimeLimit(){ return timelimit; }
	public int getCountDown(){ return getCountDown(0); }
	
	/**
	 * Remaining time is timelimit + addtime minus the time elapsed since countdownstart, clamped
	 * to 0..timelimit+addtime, or -1 with no limit. Example: limit 60000, start 1000, clock 31000
	 * gives 30000; at clock 70000 the result is clamped to 0.
	 */
	public int getCountDown(int addtime){
		return timelimit<=0 ? -1 : KMath.clamp(timelimit+addtime-(clock.getTime()-countdownstart),0,timelimit+addtime);
	}
	
	public int getPhase(){ return phase; }
	public int getStageMode(){ return stagemode; }
	
	/**
	 * In mode 27 the stage flag and the player flag must both be true; in every other mode either
	 * one is enough.
	 */
	public boolean isControllable(boolean palyercontrollable){
		if(stagemode==27)
			return ( controllable&&palyercontrollable ) ? true : false;
		else if( controllable||palyercontrollable )
			return true;
		return false;
	}
	
	public boolean isItemEnableScore(){
		if(stagemode==27 ) return true;
		return false;
	}
	
	public boolean isReviveVisible(){
		if(stagemode==27 ) return false;
		return true;
	}
	
	public int getRingoutDamage(int dmg){
		// Integer division, so odd damage rounds down: 25 becomes 12.
		if(stagemode==27 ) return dmg/2;
		return dmg;
	}
	
	/**
	 * For rooms whose gameid is 8 or 9, the tournament setting adds either a fixed 100 *
	 * mprecoveryper or maxmp * mprecoveryper to mp, capped at maxmp. Example: mp 200, maxmp 500,
	 * rate 0.3, not fixed: 200 + 150 = 350. Every other room, and a missing roominfo, returns
	 * maxmp.
	 */
	public int getMaxMP(int mp,int maxmp){
		int MP=mp;
		if(roominfo!=null && (roominfo.gameid==8 || roominfo.gameid==9) ) {
			TournamentData data=GameSetting.getSetting().getTournament(roominfo.gameid);
			if(data.fixationmprecovery) MP+=(int)(100.0F*data.mprecoveryper);
			else MP+=(int)(maxmp*data.mprecoveryper);
			if(MP>maxmp) MP=maxmp;
		}else{
			MP = maxmp;
		}
		return MP;
	}
	
	public boolean isPlayerControllable(){
		if(getStageMode()==27 ) return true;
		return false;
	}
	
	/**
	 * The stage's own rule adjusts the score. A stage without a rule borrows the rule of the
	 * server's stage, and with neither the score is returned unchanged.
	 */
	public int addDieScore(int score){
		return addDieScore(score,false,false);
	}
	
	public int addDieScore(int score,boolean killoneself,boolean sameteam){
		int s = score;
		if( rule!=null ){
			s=rule.getDieBonus(score,killoneself,sameteam);
		}else if( this.server!=null 
			&& this.server.getStage()!=null && this.server.getStage().rule!=null ){
			s=this.server.getStage().rule.getDieBonus(score,killoneself,sameteam);
		}
		return s;
	}
	
	/**
	 * Items with a parent are judged by the parent's group and players by their own. null,
	 * parentless items and any other model count as not on the team.
	 */
	boolean sameTeam(int group,AmpedModel am){
		if( am==null ) return false;
		if( am instanceof ItemModel && ((ItemModel)am).getParent()!=null ){
			if( group==((ItemModel)am).getParent().getGroup() ) return true;
			return false;
		}
		if( am instanceof PlayerModel ){
			if( group==((PlayerModel)am).getGroup() ) return true;
			return false;
		}
		return false;
	}
	
	/**
	 * Ten mode codes count as lounge. They also switch ringContains to accept everything, set
	 * contimeout to 30000, and keep group masks out of setup events.
	 */
	public boolean isLoungeMode(){
		if(stagemode==3
		|| stagemode==12
		|| stagemode==13
		|| stagemode==17
		|| stagemode==2
		|| stagemode==6
		|| stagemode==11
		|| stagemode==14
		|| stagemode==15
		|| stagemode==9) return true;
		return false;
	}

	/**
	 * Same list as isLoungeMode except mode 9.
	 */
	public boolean isMoveEnabledLoungeMode(){
		if(stagemode==3
		|| stagemode==12
		|| stagemode==13
		|| stagemode==17
		|| stagemode==2
		|| stagemode==6
		|| stagemode==11
		|| stagemode==14
		|| stagemode==15) return true;
		return false;
	}
	
	public boolean isVoiceChatEnabledMode() {
		if(stagemode==2
			|| stagemode==6
			|| stagemode==1
			|| stagemode==7
			|| stagemode==14
			|| stagemode==27
			|| stagemode==15
			) return true;
		return false;
	}
	
	/**
	 * Modes 27, 1 and 7 also need at least two players by getPlayerCount, and tournament training
	 * rooms never allow voice chat.
	 */
	public boolean isVoiceChatEnabled() {
		if( isVoiceChatEnabledMode() ){
			if(stagemode==27||stagemode==1||stagemode==7){ 
				if( getPlayerCount()<2 )
					return false;
			}
			if( isTournamentTrainingMode() ) return false;
			return true;
		}
		return false;
	}
	
	/**マッチング待機用シーンか*/
	public boolean isMachingRoomMode(){
		if(stagemode==2
		|| stagemode==6)
			return true;
		return false;
	}
	
	public boolean isTryonEnabled(){
		if(stagemode==11)
			return true;
		return false;
	}
	
	/**
	 * Lounge modes plus eight more mode codes allow user data requests.
	 */
	public boolean isUserdataReqEnabled(){
		if( isLoungeMode() ) return true;
		if( stagemode==7
			|| stagemode==16
			|| stagemode==4
			|| stagemode==5
			|| stagemode==10
			|| stagemode==19
			|| stagemode==21
			|| stagemode==26 )
			return true;
		return false;
	}
	
	public void setCurrentEpisode(int epid){
		setCurrentEpisode(epid,false);
	}

	/**
	 * In modes 6 and 7, epid is checked against episodelist unless pastquests is set or the list
	 * is null. The top two bits of epid (mask 0xc0000000) are kept aside: only the low bits are
	 * compared, and the same bits are ORed back onto any replacement. currentepkind is then read
	 * from the chosen episode, or -1 if it is not found.
	 */
	public void setCurrentEpisode(int epid,boolean abs){
		final GameSetting set=GameSetting.getSetting();
		switch (getStageMode()) {
			case 6:
			case 7:
				set.println(new StringBuilder("setCurrentEpisode :").append(epid).append(", abs:").append(abs).append(", episodelist:").append(episodelist).toString());
				int fixid,i;
				if(set.pastquests==false && episodelist!=null){
					//epidがepisodelistに含まれるか
					boolean normal=false;
					for(i=0;i<episodelist.length;i++){
						if(episodelist[i]==(epid&~0xc0000000)){ normal=true; break; }
					}
					// The replacement is the first listed episode whose kind equals currentepkind
					// (0 when unset). Failing that it is the last listed episode that exists, and
					// 1 if none exists. Example: list [10, 11] with both of kind 2 and current
					// kind 0 gives 11.
					if(normal==false){
						//含まれない場合は同じ種類のエピソードに置き換える
						int curkind=currentepkind!=-1? currentepkind:0,exists=1;
						for(i=0;i<episodelist.length;i++){
							GuardianData.Episode ep=set.getGuardian().getEpisode(episodelist[i]);
							if(ep==null) continue;
							exists=episodelist[i];
							if(ep.kind==curkind) break;
						}
						if(i<episodelist.length) fixid=episodelist[i];
						else fixid=exists;
						fixid|=(epid&0xc0000000);
						GameSetting.printStackTrace(new StringBuilder("setCurrentEpisode no have episode:").append(epid).append(", reset epid:").append(fixid).toString());
					}else fixid=epid;
				}else{
					fixid=epid;
					// DEBUG
					if(set.pastquests==false && abs==false) GameSetting.printStackTrace(new StringBuilder("setCurrentEpisode no set episodelist epid:").append(fixid).toString());
				}
				currentepisode=fixid;
				GuardianData.Episode ep=set.getGuardian().getEpisode(fixid);
				currentepkind=ep!=null? ep.kind:-1;
			break;
			default:
				set.println(new StringBuilder("setCurrentEpisode not guardianmode :").append(epid).toString());
				currentepisode=epid;
				currentepkind=-1;
			break;
		}
	}
	
	public int getCurrentEpisode(){ return currentepisode; }
	
	/**
	 * The server decides by the rule type; elsewhere only mode 7 counts.
	 */
	public boolean isGuardianMode(){
		if(isServer()) return rule instanceof GuardianRule;
		if(stagemode==7) return true;
		return false;
	}
	
	/**
	 * The server decides by the rule type. A client needs mode 7 with episode kind 3.
	 */
	public boolean isDungeonMode(){
		if(isServer())
			if(rule instanceof DungeonRule
			|| rule instanceof DungeonTimeAttackRule) return true;
			else return false;
		if(stagemode==7 && currentepkind==3) return true;
		return false;
	}

	public boolean isGuardMode(){
		if(stagemode==7 && currentepkind==7) return true;
		return false;
	}

	/**
	 * Indexes the guardian episode table by currentepisode with the top two bits masked off. An
	 * empty slot gives -1.
	 */
	public int getGuardTarget(){
		final GuardianData.Episode ep=GameSetting.getSetting().getGuardian().episode[currentepisode&~0xc0000000];
		return ep==null? -1:ep.guardnpc;
	}

	/**
	 * Checks the rule type first. Without a matching rule, mode 7 with episode kind 2, 3 or 4 also
	 * counts.
	 */
	public boolean isVersusMonsterMode(){
		if(rule instanceof PracticeRule) return true;
		if(rule instanceof DungeonRule
		|| rule instanceof DungeonTimeAttackRule
		|| rule instanceof CoreRule) return true;
		if(stagemode==7){
			switch(currentepkind){
			case 2: case 3: case 4: return true;
			}
		}
		return false;
	}
	
	/**
	 * A matching rule type or mode 7 counts as a battle-NPC stage.
	 */
	public boolean checkBattleNPCMode(){
		if( rule instanceof DungeonRule
		|| rule instanceof DungeonTimeAttackRule
		|| rule instanceof CoreRule
		|| rule instanceof UnitedfightRule
		 ) return true;
		if(stagemode==7) return true;
		return false;
	}

	public boolean isTeamStreetfightMode(){
		if(isServer()) return rule instanceof TeamStreetfightRule;
		if(stagemode==20) return true;
		return false;
	}
	
	public boolean isTournamentTrainingMode(){
		if( roominfo!=null && roominfo.isTrainingRoom() ) return true;
		return false;
	}
	
	/**
	 * Modes 27 and 20 count as half-HP modes.
	 */
	public boolean isHalfHPMode(){
		if(stagemode==27 || 
			stagemode==20 
		) return true;
		return false;
	}

	/**
	 * Only dungeon mode has a start floor, read from the current episode with its flag bits masked
	 * off; other modes give -1.
	 */
	public int getStartFloor(){
		if(isDungeonMode()){
			final GuardianData.Episode ep=GameSetting.getSetting().getGuardian().episode[currentepisode&~0xc0000000];
			return ep.getStartFloor();
		}
		return -1;
	}

	/**
	 * 30000 in lounge modes and 10000 otherwise. Only setStageMode recomputes it; setup writes
	 * stagemode directly and leaves it as it was.
	 */
	int contimeout=30000;
	
	public void setStageMode(int m){
		stagemode=m;
		if(isLoungeMode()) contimeout=30000;
		else contimeout=10000;
	}
	
	/**
	 * Set to "ringout2" by startStage.
	 */
	String ringoutscp;
	
	public boolean isTeamBattle(){ return teambattle; }
	
	public void setTeamBattle(boolean b){ teambattle=b; }
	
	/**
	 * Throws NullPointerException when no server is attached, so the server must be set first. A
	 * non-null rule is then bound to that server, and passing null clears the rule.
	 */
	public void setStageRule(StageRule r){
		if(server==null) throw new NullPointerException();
		rule=r;
		if(r!=null) r.setStageServer(server);
	}
	
	public boolean isServer(){
		if(server!=null) return true;
		return false;
	}
	
	public StageServer getStageServer(){ return server; }
	public boolean isClient(){ return false; }
	public AmpedStageData getStageData(){ return data; }
	
	/**
	 * Keeps a shallow clone rather than the given object and binds the stage script found in it to
	 * this stage and server. It then loads the action class named by the stageaction parameter,
	 * using default.scm when that resource is missing.
	 */
	protected void setAmpedStageData(AmpedStageData d){
		d=d.shallowClone();
		data=d;
		script=(StageScript)d.scm.getScript();
		if(script!=null){
			script.stage=this;
			script.server=server;
		}
		String a=d.getParam("stageaction");
		Resource r=ResourceManager.getResource("/action/stage/"+a+".scm");
		if(r==null) r=ResourceManager.getResource("/action/stage/default.scm");
		stageaction=((ScriptModelData)r.getContent()).kclass;
	}
	
	/**
	 * Reads the flag from the stage script, so a script must be present.
	 */
	public boolean challengeClear(){ return script.challengeClear; }
	
	/**
	 * A string is resolved through ResourceManager to model, motion or stage data; a string that
	 * resolves to anything else throws. AmpedStageData, ModelData, MyRoomData and GuildData.Stage
	 * objects are also accepted directly. datasource keeps the original argument, not the resolved
	 * data.
	 */
	public void setStageData(Object o){
		datasource=o;
		AmpedStageData d=null;
		if(o instanceof String){
			o=ResourceManager.getContent((String)o);
			if(o instanceof ModelData){
				d=new AmpedStageData();
				d.setModelData((ModelData)o);
			}else if(o instanceof MotionData){
				d=new AmpedStageData();
				d.setMotionData((MotionData)o);
			}else if(o instanceof AmpedStageData) d=(AmpedStageData)o;
			else throw new RuntimeException("no StageData : "+o);
		} else if(o instanceof AmpedStageData) d=(AmpedStageData)o;
		else if(o instanceof ModelData){
			d=new AmpedStageData();
			d.setModelData((ModelData)o);
		} else if(o instanceof MyRoomData){
			MyRoomData mrd = (MyRoomData)o;
			d = mrd.getAmpedStageData();
		} else if(o instanceof GuildData.Stage){
			GuildData.Stage gs = (GuildData.Stage)o;
			d = gs.getAmpedStageData();
		}

		setAmpedStageData(d);
	}
	
	public Object getStageDataSource(){ return datasource; }
	
	/**
	 * Meant to run after the stage data is set. It builds route info for this stage, runs the
	 * script method main (server only, see startScript), resets lasttime, and gives area 0 a
	 * default box of 8 by 3.5 by 4 at the origin when RootInfo has none.
	 */
	public void startStage(){
		ringoutscp="ringout2";
		rootInfo=new RootInfo(this);
		startScript("main");
		lasttime=0;
		if(rootInfo.area(0)==null) rootInfo.setArea(0,new Rect3D(0,0,0,8,3.5f,4));
	}
	
	/**
	 * Uses only the first entry with that name; null when no entry has it.
	 */
	public AmpedModel generateEntry(String name){
		java.util.ArrayList list=data.getEntrys(name);
		if(list.size()>0){
			AmpedStageData.Entry e=(AmpedStageData.Entry)list.get(0);
			return generateEntry(e);
		}
		return null;
	}
	
	/**
	 * Cache from a group number as text to its entry list. getEntryList fills it and initGroupMap
	 * clears it.
	 */
	private HashMap groupMap=new HashMap();
	
	/**
	 * Indexed by group constant. getEntryList also accepts these names as an entry's group,
	 * outside dungeon mode.
	 */
	private static final String[] groupName={
			"GROUP_PLAYER",
			"GROUP_TEAM1",
			"GROUP_TEAM2",
			"GROUP_TEAM3",
			"GROUP_MEGAFORCE",
			"GROUP_ENEMY",
			"GROUP_STAGE_PAETS",
			"GROUP_ITEM",
			"GROUP_TRAP",
	};
	
	/**
	 * Clears the entry-list cache, every group member list, and resets every collision mask to -1.
	 */
	public void initGroupMap(){
		groupMap.clear();
		for(int l=0;l<GROUP_MAX;l++){
			groupModels[l].clear();
			groupcollision[l]=-1;
		}
	}
	
	/**
	 * Collects stage objects whose group is the number as text or, for groups 0 to 8 outside
	 * dungeon mode, the matching groupName. Example: group 5 matches "5" and "GROUP_ENEMY". The
	 * list is cached, so later changes to the objects or to dungeon state are not seen until
	 * initGroupMap.
	 */
	public ArrayList getEntryList(int _group){
		String g=Integer.toString(_group);
		ArrayList entryList;
		entryList=(ArrayList)groupMap.get(g);
		if(entryList==null){
			entryList=new ArrayList();
			AmpedStageData.Entry e=null;
			for(int l=0; l<getStageData().objs.size(); l++){
				e=(AmpedStageData.Entry)getStageData().objs.get(l);
				if( e.group.equals(g) ) entryList.add(e);
				else if( _group<groupName.length 
					&& e.group.equals(groupName[_group]) 
					&& !isDungeonMode() ) entryList.add(e);
			}
			groupMap.put(g,entryList);
		}
		return entryList;
	}
	
	/**
	 * Returns, in mdlbuf, the models generated from this entry, in model order.
	 */
	public AmpedModel[] getObjModels(AmpedStageData.Entry entry){
		int size=getModelNum();
		int c=0;
		for(int i=0; i<size&&c<mdlbuf.length; i++){
			final AmpedModel m=modelAt(i);
			if(m.stageEntry!=null&&entry.equals(m.stageEntry))
				mdlbuf[c++]=m;
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * In dungeon mode, counts living AI-controlled players outside group 4. Otherwise it counts
	 * living enemy-group models that came from a stage entry.
	 */
	public int getAliveCount(){
		int aliveCount=0;
		for(int l=0; l<getModelNum(); l++){
			final AmpedModel m=modelAt(l);
			if(isDungeonMode()){
				if(m instanceof PlayerModel){
					final PlayerModel pm=(PlayerModel)m;
					if(!pm.isDead() && pm.ctr instanceof AiController && pm.getGroup()!=4 ) aliveCount++;
				}
			}else if(m.getGroup()==GROUP_ENEMY && m.stageEntry!=null && !m.isDead() ) aliveCount++;
		}
		return aliveCount;
	}
	
	/**
	 * Each getObjModels call overwrites mdlbuf, so every entry's models are counted before the
	 * next entry is fetched.
	 */
	public int getAliveCount(int group){
		final ArrayList entryList=getEntryList(group);
		int aliveCount=0;
		for(int i=0; i<entryList.size(); i++){
			final AmpedStageData.Entry e=(AmpedStageData.Entry)entryList.get(i);
			final AmpedModel[] m=getObjModels(e);
			for(int l=0; l<m.length && m[l]!=null; l++)
				if(!m[l].isDead()) aliveCount++;
		}
		return aliveCount;
	}
	
	int elastgroup,enextidx,clridx;  //最後に取得したGROUP、次回取得エントリ、バッファ掃除位置
	/**
	 * The model being updated in updateModels, or null. Stage polygon queries skip its own
	 * collision parts.
	 */
	AmpedModel updating;
	
	/**
	 * Dungeon and guardian rules supply enemy info themselves. Otherwise entries of the group are
	 * handed out in order: the cursor resets when the group changes, idx >= 0 jumps to that entry,
	 * and every call advances it, even past a non-NPC entry. Returns {npcid, 0}, or null for a
	 * non-NPC entry or an exhausted list.
	 */
	public int[] getNext(int group,int idx){
		if(rule instanceof DungeonRule){
			final DungeonRule drule=(DungeonRule)rule;
			return drule.getEnemyInfo(group,idx);
		}
		if(rule instanceof GuardianRule){
			GuardianRule grule=(GuardianRule)rule;
			return grule.nextEnemyInfo();
		}
		if(group!=elastgroup){
			// 前回のGROUPと異なる場合
			enextidx=0;
			elastgroup=group;
		}
		if(idx>=0) enextidx=idx;
		final ArrayList a=getEntryList(group);
		if(a.size()<=enextidx) return null;
		final AmpedStageData.Entry e=(AmpedStageData.Entry)a.get(enextidx++);
		int npcid=getStageData().getNpcID(e.data);
		if(npcid!=-1){
			return new int[]{npcid,0};
		}
		return null;
	}
	
	/**
	 * Only a guardian rule keeps a cursor to reset.
	 */
	public void resetNext(){
		if(rule instanceof GuardianRule){
			GuardianRule grule=(GuardianRule)rule;
			grule.resetEnemyInfo();
		}
	}
	
	/**
	 * Delegates to a guardian rule; -1 with any other rule.
	 */
	public int pointMoveEnemyInfo(int count){
		if(rule instanceof GuardianRule){
			GuardianRule grule=(GuardianRule)rule;
			return grule.pointMoveEnemyInfo(count);
		}
		return -1;
	}
	
	/**
	 * Returns how many entries remain after position no. Example: 4 entries and no = 5 give no = 1
	 * and a result of 3. -1 when no model was made.
	 */
	public int generateEnemy(int group,int no,int[] npcinfo,int entry,int breakdown){
		PlayerModel pm = generateEnemyModel(group,no,npcinfo,entry,breakdown);
		if( pm==null )return -1;
		final ArrayList entryList=getEntryList(group);
		int size=entryList.size();
		no=no%size;
		return size-no;
	}
	
	public int generateEnemy(int group,int no,int[] npcinfo){
		return generateEnemy(group,no,npcinfo,-1,-1);
	}
	
	/**
	 * Falls back to group 0 entries when the group has none, and returns null when both are empty.
	 * The five listed rules pick the entry by no modulo the list size. Others reuse the entry
	 * getNext handed out last (enextidx - 1), or the first entry before any getNext call.
	 */
	public PlayerModel generateEnemyModel(int group,int no,int[] npcinfo,ItemInfo dropItemInfo){
		ArrayList entryList=getEntryList(group);
		if(entryList.size()==0){
			entryList=getEntryList(0);
			if(entryList.size()==0) return null;
		}
		AmpedStageData.Entry e;
		if( this.rule instanceof GuardianRule 
		 || this.rule instanceof StreetfightRule 
		 || this.rule instanceof DeathmatchRule
		 || this.rule instanceof TeamDeathmatchRule 
		 || this.rule instanceof UnitedfightRule ){
			e=(AmpedStageData.Entry)entryList.get(no%entryList.size());
		}else{
			e=(AmpedStageData.Entry)entryList.get(enextidx>0? enextidx-1:0);
		}

		return generateEnemyModel(e,dropItemInfo,npcinfo);
	}
	
	/**
	 * The drop item comes from the current rule type; other rules give null.
	 */
	public PlayerModel generateEnemyModel(int group,int no,int[] npcinfo,int entry,int breakdown){
		ItemInfo dropItemInfo = null;
		if( rule instanceof DungeonRule ){
			dropItemInfo = ((DungeonRule)rule).getDropItemInfo(group,no);
		}else if( rule instanceof DungeonTimeAttackRule ){
			dropItemInfo = ((DungeonTimeAttackRule)rule).getDropItemInfo(npcinfo[0]);
		}else if( rule instanceof MassBusterRule ){
			dropItemInfo = ((MassBusterRule)rule).getDropItemInfo(entry,breakdown);
		}else if( rule instanceof GuardianRule ){
			dropItemInfo = ((GuardianRule)rule).getDropItemInfo();
		}
		return generateEnemyModel(group,no,npcinfo,dropItemInfo);
	}
	
	public PlayerModel generateEnemyModel(int group,int no,int[] npcinfo){
		return generateEnemyModel(group,no,npcinfo,-1,-1);
	}
	
	public PlayerModel generateEnemyModel(AmpedStageData.Entry e,ItemInfo dropItemInfo,int[] npcinfo){
		return generateEnemyModel(e,dropItemInfo,npcinfo,-1,-1,false,null,-2);
	}

	
	/**
	 * npcinfo[0] is the NPC id and npcinfo[1] == 1 marks a boss. A third element sets the level
	 * under a dungeon rule; otherwise a positive value sets HP and max HP to ten times it, so 30
	 * gives 300. The model starts hidden with collision mask 0, and its AI controller starts
	 * before the server is told.
	 */
	public PlayerModel generateEnemyModel(AmpedStageData.Entry e,ItemInfo dropItemInfo,int[] npcinfo,int pid,int tid,boolean useavatar,int[]avatars,int group){
		final PlayerModel p=createPlayer(GameSetting.getSetting().getNPCInfo(npcinfo[0]),e,pid,tid,useavatar,avatars,group);
		p.dropItemInfo = dropItemInfo;
		if(npcinfo.length>=3){
			if( rule instanceof DungeonRule )
				p.setLevel(npcinfo[2]);
			else if( npcinfo[2]>0 ){
				p.HP=npcinfo[2]*10;
				p.psd.MAXHP=p.HP;
			}
		}
		p.pos.set(e.loc);
		// Entry angles are stored in degrees; 0.017453292 is pi/180.
		p.dir=p.todir=e.dir*0.017453292F;
		p.updateMatrix();
		p.updateBounds();
		p.setVisible(false);
		p.collisionMask(0);
		p.boss=(npcinfo[1]==1);
		((AiController)p.ctr).startController();
		if(server!=null) server.notifyModelAdded(p);
		return p;
	}
	
	/**
	 * Creates one StagePartsModel per parts slot with a fresh id, indexed by its parts index, then
	 * generates every stage object whose flags have bit 0x1 set.
	 */
	public void generateStagePartsModels(){
		for(int l=0;l<data.partsnum;l++){
			AmpedStageData.StageParts sp=data.parts[l];
			StagePartsModel m=createStageParts();
			addModel(m,nextID());
			m.setStageParts(data,sp);
			stageparts.put(m.parts.idx,m);
		}
		for(int l=0;l<data.objs.size();l++){
			AmpedStageData.Entry e=(AmpedStageData.Entry)data.objs.get(l);
			if((e.flags&1)!=0)
				generateEntry(e);
		}
	}
	
	/**
	 * Returns the first model in list order whose stage entry has this name.
	 */
	public AmpedModel getEntryAmpedModel(String name){
		final int size=getModelNum();
		for(int i=0; i<size; i++){
			final AmpedModel m=modelAt(i);
			if( m.stageEntry!=null && name.equals(m.stageEntry.name) ){
				return m;
			}
		}
		return null;
	}

	/**
	 * Counts only player models in the megaforce group, in list order; null when fewer than num +
	 * 1 exist.
	 */
	public AmpedModel getMFPlayer(int num){
		final int size=getModelNum();
		int i,j=0;
		for(i=0; i<size; i++){
			final AmpedModel m=modelAt(i);
			if( m instanceof PlayerModel && m.getGroup()==GROUP_MEGAFORCE ){
				PlayerModel pm = (PlayerModel)m;
				if( j==num )return m;
				j++;
			}
		}
		return null;
	}

	AmpedModel generateEntry(AmpedStageData.Entry e){ return generateEntry(e,false); }
	
	/**
	 * Entries made this way are always visible (0x4), and a boss also gets 0x10.
	 */
	AmpedModel generateEntry(AmpedStageData.Entry e,boolean boss){
		return generateEntry(e,(boss?0x10:0)|0x4);
	}
	
	/**
	 * A 'ref' option naming an item with an NPC id swaps the data for that NPC, adding the boss
	 * bit when its gauge type is 2. NPC info becomes a player whose controllable, vanish, visible
	 * and boss fields follow bits 0x1, 0x2, 0x4 and 0x10. Script data or no data becomes an item
	 * whose start script is sent. Vehicle data becomes a carry item, skipped in LAN play.
	 */
	AmpedModel generateEntry(AmpedStageData.Entry e,int flags){
		Object o=data.getObjectData(e.data);
		String rname = e.getOptionParam("ref");
		if( rname!=null ){
			AmpedModel am = getEntryAmpedModel( rname );
			if( am instanceof ItemModel ){
				ItemModel im = (ItemModel)am;
				NPCInfo ni = GameSetting.getSetting().getNPCInfo(im.getNPCID());
				if( ni.guagetype==2 ) flags|=0x10;
				o = ni;
			}
		}
		
		AmpedModel m=null;
		if(o instanceof NPCInfo){
			NPCInfo ni=(NPCInfo)o;
			PlayerModel p=createPlayer(ni,e);
			p.pos.set(e.loc);
			p.dir=p.todir=e.dir*0.017453292F;
			p.updateMatrix();
			p.updateBounds();
			p.controllable=(flags&1)!=0;
			p.vanish=(flags&0x2)!=0;
			p.setVisible((flags&0x4)!=0);
			p.boss=(flags&0x10)!=0;
			if(server!=null) server.notifyModelAdded(p);
			m=p;
		}else if( (o instanceof ScriptModelData) || o == null ){
			m=addItem(e,0,0,0,0);
			itemScript((ItemModel)m,"start",0,null);
		}else if(o instanceof VehicleData){
			if(GameSetting.getSetting().lanplayenabled){
				GetAmped2 ga2=GetAmped2.getAmped2();
				if(ga2!=null && ga2.isLanPlay()) return m;
			}
			VehicleData vd=(VehicleData)o;
			VehicleContext vc=new VehicleContext();
			vc.life=vd.life;
			vc.vehicleid=vd.getID();
			vc.HP=vd.HP*10;
			m=addCarryItem(e,vc);
			// 乗り物の時はStageEntry設定
			m.setStageEntry(e);
		}
		return m;
	}

	/**
	 * Uses no parent (-1), no generation target, no avatar override and group -2.
	 */
	public PlayerModel createPlayer(UserInfo ui,AmpedStageData.Entry entry){
		return createPlayer(ui, entry, -1, -1, false, null,-2);
	}
	

	/**
	 * Avatar slots apply only when useavatar is set and avatars is given. Each slot applies only
	 * in range: head, face and deco >= 0, body >= 20, skin non-zero. NPC info also sets the change
	 * avatar, the NPC skin when both skins are non-zero, a mark event for AI type 0 in lounge
	 * modes other than 9, and an AI controller.
	 */
	public PlayerModel createPlayer(UserInfo ui,AmpedStageData.Entry entry,
			int pid,int tid,boolean useavatar,int[]avatars,int group) {
		
		PlayerModel p=createPlayer();
		p.parentid=pid;
		p.gentargetid=tid;
		p.uiavatarenabled=useavatar;
		if( useavatar && avatars!=null ){
			if( avatars[0]>=0 ) p.thead=(short)avatars[0];
			if( avatars[1]>=0 ) p.tface=(short)avatars[1];
			if( avatars[2]>=20 ) p.tbody=(short)avatars[2];
			if( avatars[3]>=0 ) p.tdeco=(short)avatars[3];
			if( avatars[4]!=0 ) p.tskin=avatars[4];
		}
		p.setUserInfo(ui,null,false);
		p.setStageEntry(entry,group);
		if( ui instanceof NPCInfo ){
			NPCInfo ni = (NPCInfo)ui;
			p.setAvatar(ni.getChangeAvatar());
			if( p.pvd.skin!=0 && ni.skin!=0 ){
				p.pvd.set(p.pvd.head,p.pvd.face,p.pvd.body,p.pvd.deco,p.pvd.accs,ni.skin);
			}
			p.updatePlayerViewData();
			if(ni.aitype==0 && isLoungeMode() && stagemode!=9) p.processPlayerMark( BasicAmpedEvent.create(p.getID(),77,4) );
			AiController.setController(p,(NPCInfo)ui);
		}
		// The new id is chosen and stored together under this stage's monitor.
		synchronized(this){
			addModel(p,nextID());
		}
		return p;
	}
	
	/**
	 * Sends only on a change. The source -1 event reaches processStageControl, which sets both
	 * controllable and controllablenpc.
	 */
	public void setControllable(boolean b){
		if(controllable!=b) sendEvent(BasicAmpedEvent.create(-1,6,b?1:0));
	}
	
	/**
	 * When it reaches processStageControl, source 0 changes only controllablenpc.
	 */
	public void setControllableNPC(boolean b){
		if(controllablenpc!=b) sendEvent(BasicAmpedEvent.create(0,6,b?1:0));
	}
	
	public void setSuspend(boolean b){ suspend=b; }
	
	/**
	 * Starts a countdown of t from the current stage time; a t of 0 or less turns it off.
	 */
	public void setTimeLimit(int t){
		sendEvent(BasicAmpedEvent.create(-1,7,new int[]{getTime(),t}));
	}
	
	public void setPhase(int p){
		sendEvent(BasicAmpedEvent.create(-1,5,new int[]{p}));
	}

	public void setCamera(Vector3D eye,Vector3D to){ ceye=eye; cto=to; }
	
	/**
	 * Every call advances the clock and computes dt, which is 0 right after lasttime was reset.
	 * Unless suspended, it then steps the script frame, updates models, runs the rule, and fires
	 * rule event 15 on each tick the countdown reads 0 if the rule accepts a time-up. It returns
	 * true in every case.
	 */
	public boolean update(){
		clock.update();
		final int t=clock.getTime();
		final int dt=lasttime==0 ? 0 : t-lasttime;
		lasttime=t;
		lastdt=dt;
		if(suspend) return true;
		if(kframe!=null){
			// If the frame stopped, kframe is cleared only while it still holds the frame run
			// here, so a frame installed by startScript during execution survives.
			KFrame kf=kframe,old=kframe;
			kf.addDt(dt);
			kf=KFrame.exec(kf);
			if(kf==KFrame.STOPPED){
				if(kframe==old) kframe=null;
			}else kframe=kf;
		}
		updateModels();
		// One slot of each shared buffer is cleared per tick in turn, so stale references drop out
		// within 400 ticks.
		mdlbuf[clridx%mdlbuf.length]=null;
		mdlsortbuf[clridx%mdlsortbuf.length]=null;
		// 負にならないように
		clridx=(clridx+1)&0x7fffffff;
		if(rule!=null) rule.updateRule();
		if(timelimit>0){
			int addTime = 0;
			if( rule instanceof MassBusterRule ) addTime = ((MassBusterRule)rule).getAddTime();
			int c=getCountDown(addTime);
			if( c==0 ){
				if( rule!=null && rule.validTimeUp() )
					rule.processRuleEvent(15,null,null);
			}
		}
		checkTimeUserEventVolume();
		return true;
	}
	
	/**
	 * Before each update the stage data gets the model's group mask, or -1 for groups outside
	 * 0..11. A model whose update returns false is removed and the index steps back so the next
	 * model is not skipped. Afterwards the mask returns to -1.
	 */
	protected void updateModels(){
		for(int l=0; l<getModelNum(); l++){
			final AmpedModel m=modelAt(l);
			updating=m;
			data.setCollisionMask(m.getGroup()>-1&&m.getGroup()<groupcollision.length
				? groupcollision[m.getGroup()]:-1);
			if(!m.update()){
				removeModel(m);
				l--;
			}
		}
		updating=null;
		if(data!=null) data.setCollisionMask(-1);
	}
	
	/**
	 * The last id handed out. The search for the next id starts one above it.
	 */
	private int nextid=-1;
	
	/**
	 * Group numbers index groupModels, groupcollision and, for 0..5, teamname.
	 */
	public static final int GROUP_PLAYER=0;
	public static final int GROUP_TEAM1=1;
	public static final int GROUP_TEAM2=2;
	public static final int GROUP_TEAM3=3;
	public static final int GROUP_MEGAFORCE=4;
	public static final int GROUP_ENEMY=5;
	public static final int GROUP_STAGE_PARTS=6;
	public static final int GROUP_ITEM=7;
	public static final int GROUP_TRAP=8;
	public static final int GROUP_TEAM_RANDOM=10;
	public static final int GROUP_JUDGE=11;
	public static final int GROUP_MAX=12;
	
	/**
	 * Searches upward from the last id, wrapping within 0..32767, for one not in idmodels.
	 * Example: last 32767 with 0 taken yields 1. The id is only reserved once addModel stores it,
	 * so each call must be followed by that add.
	 */
	public int nextID(){
		int _id;
		for( _id=(nextid+1)&0x7fff; idmodels.get(_id)!=null; _id=(_id+1)&0x7fff){}
		nextid=_id;
		return _id;
	}
	
	public void addModel(AmpedModel m){ addModel(m,-1); }
	
	/**
	 * A negative id keeps the model out of idmodels, so getModel cannot find it and setup events
	 * do not include it. The model starts at the last update time.
	 */
	public void addModel(AmpedModel m,int id){
		m.setID(id);
		models.add(m);
		if(id>=0) idmodels.put(id,m);
		m.start(getTime());
	}
	
	/**
	 * Stops a player's script, takes the model out of the list, the id index and the collision
	 * list, kills its attacks, sets its group to -1 and marks it not alive.
	 */
	public void removeModel(AmpedModel m){
		if(m instanceof PlayerModel) ((PlayerModel)m).stopScript();
		models.remove(m);
		if(m.getID()>=0) idmodels.remove(m.getID());
		if(m.colparts!=null) colmodels.remove(m);
		if(m.attacks!=null)
			for(int l=0;l<m.attacks.size();l++) ((Attack)m.attacks.get(l)).kill();
		m.setGroup(-1);
		m.alive=false;
	}
	
	/**
	 * An unknown id does nothing.
	 */
	protected void removeModel(int id){
		AmpedModel m=(AmpedModel)idmodels.remove(id);
		if(m!=null) removeModel(m);
	}
	
	/**
	 * Entry id 0 never matches.
	 */
	public PlayerModel getPlayerForEntryID(int eid){
		if(eid==0) return null;
		int size=getModelNum();
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && ((PlayerModel)o).getEntryID()==eid)
				return (PlayerModel)o;
		}
		return null;
	}
	
	/**
	 * Each player's user info is read, so every player model must have one.
	 */
	public PlayerModel getPlayerForUserID(int uidhash){
		int size=getModelNum();
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && ((PlayerModel)o).getUserInfo().useridhash==uidhash) return (PlayerModel)o;
		}
		return null;
	}
	
	public PlayerModel getPlayerForUserName(String name){
		int size=getModelNum();
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && ((PlayerModel)o).getUserInfo().name.equals(name)) return (PlayerModel)o;
		}
		return null;
	}
	
	public PlayerModel getPlayerForModelID(int id){
		int size=getModelNum();
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && ((PlayerModel)o).getID()==id) return (PlayerModel)o;
		}
		return null;
	}
	
	/**
	 * Like the other array queries, this fills the shared mdlbuf and ends the list with null when
	 * fewer than 400 match. Callers must stop at the first null and finish reading before the next
	 * query.
	 */
	public AmpedModel[] getPlayers(){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel){
				mdlbuf[c++]=(PlayerModel)o;
				if(c>=mdlbuf.length) break;
			}
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Non-NPC players that no other model generated (parentid -1).
	 */
	public AmpedModel[] getRealPlayers(){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && !((PlayerModel)o).isNPC() && ((PlayerModel)o).parentid==-1){
				mdlbuf[c++]=(PlayerModel)o;
				if(c>=mdlbuf.length) break;
			}
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * NPCs are included; only players generated by another model are left out.
	 */
	public AmpedModel[] getPlayersInNPC(){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && ((PlayerModel)o).parentid==-1){
				mdlbuf[c++]=(PlayerModel)o;
				if(c>=mdlbuf.length) break;
			}
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Top-level players in group 0 or the megaforce group. getLayers and getLayerIndexAt depend on
	 * this order.
	 */
	public AmpedModel[] getMFPlayers(){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size;l++){
			AmpedModel am=modelAt(l);
			if(am instanceof PlayerModel){
				PlayerModel pm=(PlayerModel)am;
				if( pm.parentid!=-1 ) continue;
				if( pm.getGroup()==GROUP_PLAYER || pm.getGroup()==GROUP_MEGAFORCE ){
					mdlbuf[c++]=pm;
					if(c>=mdlbuf.length) break;
				}
			}
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}

	/**
	 * Only groups 1 to 4 have team members, and pm itself is excluded by id. Any other group gives
	 * an empty list (mdlbuf[0] is null).
	 */
	public AmpedModel[] getTeamMembers(PlayerModel pm){
	    if( pm.getGroup()>0 && pm.getGroup()<5 ){
    	    int size=getModelNum();
    	    int c=0;
    	    for(int l=0;l<size;l++){
    	        AmpedModel am=modelAt(l);
    	        if(am instanceof PlayerModel){
    	            PlayerModel _pm=(PlayerModel)am;
    	            if( _pm.parentid==-1 ){
    	                if(_pm.getID()==pm.getID())continue; // 本人
    	                if(_pm.getGroup()==pm.getGroup()){
    	                    mdlbuf[c++]=_pm;
    	                    if(c>=mdlbuf.length) break;
    	                }
    	            }
    	        }
    	    }
    	    if(c<mdlbuf.length) mdlbuf[c]=null;
    	    return mdlbuf;
	    }
	    mdlbuf[0] = null;
	    return mdlbuf;
	}

	
	public AmpedModel getNPCModel(NPCInfo ni){
		return ni==null ? null : getNPCModel(ni.getID());
	}
	
	/**
	 * Returns the first player with that NPC id, in list order.
	 */
	public AmpedModel getNPCModel(int npcid){
		int size=getModelNum();
		for(int i=0; i<size; i++){
			Object o=modelAt(i);
			if(o instanceof PlayerModel){
				PlayerModel pm=(PlayerModel)o;
				if(pm.getNPCID()==npcid) return pm;
			}
		}
		return null;
	}
	
	/**
	 * Every player with an NPC id, dead or alive.
	 */
	public AmpedModel[] getNPCModels(){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && ((PlayerModel)o).getNPCID()!=-1){
				mdlbuf[c++]=(PlayerModel)o;
				if(c>=mdlbuf.length) break;
			}
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Counts living players that have an NPC id.
	 */
	public int getNpcNum(){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && ((PlayerModel)o).getNPCID() != -1 ){ 
				// 死んでいない場合カウント
				if(!((PlayerModel)o).isDead()) c++;
			}
		}
		return c;
	}

	/**
	 * On the server any dead NPC is removed. Elsewhere it must also have no emotion running and be
	 * invisible. size and l step back after each removal because the list shrinks under the loop.
	 */
	public void removeDeadNPC(boolean isserver){
		int size=getModelNum();
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && ((PlayerModel)o).getNPCID()!=-1){
				if(isserver){
					if(((PlayerModel)o).isDead()){
						removeModel((PlayerModel)o);
						size--;l--;
					}
				}else{
					if(((PlayerModel)o).isDead() && !((PlayerModel)o).isEmotionRunning() && !((PlayerModel)o).isVisible() ){
						removeModel((PlayerModel)o);
						size--;l--;
					}
				}
			}
		}
	}

	/**
	 * Players whose parentid equals pid.
	 */
	public AmpedModel[] getGeneratedNPCModels(int pid){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size;l++){
			Object o=modelAt(l);
			if(o instanceof PlayerModel && ((PlayerModel)o).parentid==pid){
				mdlbuf[c++]=(PlayerModel)o;
				if(c>=mdlbuf.length) break;
			}
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Negative ids never map to a model.
	 */
	public AmpedModel getModel(int id){
		if(id<0) return null;
		return (AmpedModel)idmodels.get(id);
	}
	
	public int getModelNum(){ return models.size(); }
	public AmpedModel modelAt(int i){ return (AmpedModel)models.get(i); }
	
	/**
	 * On the server, counts players that have a connection entry; elsewhere, players that are not
	 * NPCs. With alive set, dead ones are left out.
	 */
	public int getPlayerCount(boolean alive){
		int no=0;
		int size=getModelNum();
		for(int i=0; i<size; i++){
			AmpedModel m=modelAt(i);
			if(m instanceof PlayerModel){
				final PlayerModel pm=(PlayerModel)m;
				if( ((isServer()&&pm.entry!=null) || (!isServer()&&pm.getNPCID()==-1)) 
				 && (!alive||!pm.isDead()) ) no++;
			}
		}
		return no;
	}

	public int getPlayerCount(){ return getPlayerCount(false); }

	public void putCollisionModel(AmpedModel m){ if(!colmodels.contains(m)) colmodels.add(m); }
	public void removeCollisionModel(AmpedModel m){ colmodels.remove(m); }
	
	/**
	 * Every model, up to 400, in list order.
	 */
	public AmpedModel[] getModels(){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size&&c<mdlbuf.length;l++){
			AmpedModel m=modelAt(l);
			mdlbuf[c++]=m;
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Models whose envbox lies within r.
	 */
	public AmpedModel[] getModels(Rect3D r){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size&&c<mdlbuf.length;l++){
			AmpedModel m=modelAt(l);
			if(r.contains(m.envbox)) mdlbuf[c++]=m;
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Models whose envbox, swept along w, meets r by check0.
	 */
	public AmpedModel[] getModels(Rect3D r,Vector3D w){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size&&c<mdlbuf.length;l++){
			AmpedModel m=modelAt(l);
			if(m.envbox.check0(r,w)>=0) mdlbuf[c++]=m;
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}

	public AmpedModel[] getModels(Vector3D q,Vector3D w){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size&&c<mdlbuf.length;l++){
			AmpedModel m=modelAt(l);
			if(m.envbox.check0(q,w)>=0) mdlbuf[c++]=m;
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Compares squared horizontal distance, ignoring y, with rsq. Example: p at the origin and a
	 * model at (3, 5, 4) give 25, so it is kept for rsq >= 25.
	 */
	public AmpedModel[] getModels(Vector3D p,float rsq){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size&&c<mdlbuf.length;l++){
			AmpedModel m=modelAt(l);

			Vector3D.velocity(p,m.pos,v3_1).y=0;
			if(v3_1.lengthSq()>rsq) continue;

			mdlbuf[c++]=m;
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}

	public AmpedModel[] getItemModels(Rect3D r){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size&&c<mdlbuf.length;l++){
			AmpedModel m=modelAt(l);
			if(m instanceof ItemModel && r.contains(m.envbox)) mdlbuf[c++]=m;
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Stage polygons inside r plus those of visible collision models whose envbox contains r. The
	 * model being updated is skipped so its own parts are not added.
	 */
	public Polygon[] getStagePolygons(Rect3D r){
		int c=data.getPolygons(r_1.set(r),polbuf);
		for(int l=0,size=colmodels.size();l<size;l++){
			AmpedModel m=(AmpedModel)colmodels.get(l);
			if(m.colparts==null||m==updating||!m.visible||!m.envbox.contains(r)) continue;
			c=m.colparts.getPolygons(r,polbuf,c);
		}
		polbuf[c]=null;
		return polbuf;
	}

	public Polygon[] getStagePolygons(Rect3D r,Vector3D w){ 
		return getStagePolygons(r,w,false); 
	}

	public Polygon[] getStagePolygons(Rect3D r,Vector3D w,boolean atk){
		return getStagePolygons(r,w,atk,-1);
	}
	
	/**
	 * Models with enablecolparts false are never merged. For attack queries, items flagged
	 * avoidparentatk are skipped, and items flagged avoidparentcol are skipped for their own
	 * parent when pid >= 0.
	 */
	public Polygon[] getStagePolygons(Rect3D r,Vector3D w,boolean atk,int pid){
		int c=data.getPolygons(r,w,polbuf);
		for(int l=0,size=colmodels.size();l<size;l++){
			AmpedModel m=(AmpedModel)colmodels.get(l);
			if(m.enablecolparts==false) continue;
			// 攻撃 && ItemModel && 攻撃されない場合
			if( atk && m instanceof ItemModel && ((ItemModel)m).avoidparentatk ) continue;
			// アイテム && 親に対して使用しない場合
			if( m instanceof ItemModel && ((ItemModel)m).avoidparentcol && pid>=0
			 && ((ItemModel)m).getParentID()==pid	) continue;
			if(m.colparts==null||m==updating||!m.visible||m.envbox.check0(r,w)<0)
				continue;
			c=m.colparts.getPolygons(r,w,polbuf,c);
		}
		polbuf[c]=null;
		return polbuf;
	}

	/**
	 * The velocity is scaled by dt into v3_1, leaving the caller's vector unchanged but
	 * overwriting v3_1.
	 */
	public Polygon[] getStagePolygons(Rect3D r,Vector3D w,float dt,int pid){
		return getStagePolygons(r,v3_1.set(w).scale(dt),false,pid);
	}
	
	public Polygon[] getStagePolygons(Rect3D r,Vector3D w,float dt){
		return getStagePolygons(r,v3_1.set(w).scale(dt));
	}
	
	/**
	 * Selects players in front of the attacker matrix. It first gathers models in a box of
	 * half-size slen around its position, then moves each envbox center into attacker space with
	 * the inverse matrix. Results are ordered through RaldelinUtil.sort by the key z + 0.5(x^2 +
	 * y^2).
	 */
	public AmpedModel[] getAttackTargets(Matrix _m,float h,float p,float slen){
		int c=0;
		float cosh=(float)Math.cos(h),cosp=(float)Math.cos(p);
		Rect3D r=r_1.set(_m.e[12],_m.e[13],_m.e[14],slen,50,slen);
		AmpedModel[] mdl=getModels(r);
		cosh*=cosh;
		cosp*=cosp;
		slen*=slen;
		_m.invert(m_1);
		Vector3D vel;
		for(int l=0;l<mdl.length&&mdl[l]!=null;l++){
			AmpedModel m=mdl[l];
			if(m.getID()<0) continue;
			
			// player / monster
			if( m instanceof PlayerModel ){
				vel=v3_1.set(m.envbox.x,m.envbox.y,m.envbox.z).transform(m_1);
				final float r2=vel.lengthSq();
				boolean rin=vel.z>0&&r2>0.02f&&r2-m.envbox.t<slen;
				// Needs z > 0, a squared distance over 0.02, and that distance minus t below
				// slen^2. Then either the box overlaps the forward axis, or z^2/(x^2+z^2) > cos^2
				// h and z^2/(y^2+z^2) > cos^2 p. Example: h = 30 degrees gives 0.75, and x = z = 1
				// gives 0.5, so that point fails the cone.
				if(rin && (Math.abs(vel.x)<m.envbox.r&&Math.abs(vel.y)<m.envbox.s
					|| vel.z*vel.z/(vel.x*vel.x+vel.z*vel.z)>cosh&&vel.z*vel.z/(vel.y*vel.y+vel.z*vel.z)>cosp)){
					m.forsort=vel.z+.5f*(vel.x*vel.x+vel.y*vel.y);
					mdlbuf[c]=m;
					mdlsortbuf[c++]=m;
					if(c>=mdlbuf.length||c>=mdlsortbuf.length) break;
				}
			}
		}
		// The sort only runs for two or more hits.
		if(c>1) RaldelinUtil.sort(mdlsortbuf,mdlbuf,0,c);
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Scans from the last index, so a later part wins when names repeat.
	 */
	public StagePartsModel getStageParts(String name){
		for(int l=stageparts.size()-1; l>=0; l--){
			StagePartsModel sp=(StagePartsModel)stageparts.get(l);
			if(name.equals(sp.parts.getName())) return sp;
		}
		return null;
	}

	/**
	 * Matches a model's stage entry name or, when there is no entry name, an item's own name. A
	 * model whose entry name differs is not checked by item name. Scanning from the end returns
	 * the latest match.
	 */
	public AmpedModel getModel(String name){
		for(int l=getModelNum()-1;l>=0;l--){
			final AmpedModel am=modelAt(l);
			if( am!=null && am.stageEntry!=null && am.stageEntry.name!=null ){
				if(name.equals(am.stageEntry.name)) return am;
			}else if( am instanceof ItemModel ){
				final ItemModel im=(ItemModel)am;
				if(name.equals(im.name)) return im;
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty string when the model is not a registered part.
	 */
	public String getStagePartsName(StagePartsModel m){
		for(int l=stageparts.size()-1;l>=0;l--){
			StagePartsModel sp=(StagePartsModel)stageparts.get(l);
			if(sp.equals(m)) return sp.parts.getName();
		}
		return "";
	}
	
	/**
	 * The id is a parts index, checked against the number of registered parts.
	 */
	public StagePartsModel getStageParts(int id){
		if(id>=0&&id<stageparts.size()) return (StagePartsModel)stageparts.get(id);
		return null;
	}
	
	public final AmpedModel[] getGroupPlayers(int group){
		return getGroupPlayers(group,true);
	}

	/**
	 * Reads the list kept by setGroup, so only models registered there appear, in id order.
	 * Generated players (parentid != -1) are skipped, and NPCs too unless inNPC is set.
	 */
	public final AmpedModel[] getGroupPlayers(int group,boolean inNPC){
		ArrayList a=groupModels[group];
		int c=0;
		for(int l=0;l<a.size()&&c<mdlbuf.length;l++){
			if(a.get(l) instanceof PlayerModel && ((PlayerModel)a.get(l)).parentid==-1){
				if(inNPC) mdlbuf[c++]=(PlayerModel)a.get(l);
				else if(!((PlayerModel)a.get(l)).isNPC()) mdlbuf[c++]=(PlayerModel)a.get(l);
			}
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	// NPC除く
	public final int getRealPlayerNum(int group){
		// Counts non-NPC players of the group, checking each one's group again.
		int n = 0;
		AmpedModel[] am = getGroupPlayers(group,false);
		for(int l=0;am!=null&&l<am.length&&am[l]!=null;l++)
			if( am[l].getGroup()==group ) n++;
		return n;
	}
	
	/** グループを変更します* */
	public void setGroup(AmpedModel a,int group){
		// Keeps each group list sorted by id: the model goes before the first member with a larger
		// id. Example: ids [2, 7, 9] plus 5 give [2, 5, 7, 9]. Group -1 only removes, and the
		// model's own group field is not changed here.
		if( a.getGroup()!=-1 ) 
			groupModels[a.getGroup()].remove(a);

		if( group!=-1 ) {
			boolean added=false;
			for(int i=0; i < groupModels[group].size() ; i++){
				if( ((AmpedModel)groupModels[group].get(i)).getID()> a.getID() ){
					groupModels[group].add(i,a);
					added =true;
					break;
				}
			}
			if(!added)groupModels[group].add(a);
		}
	}
	
	/**
	 * Nearest living member by squared distance. A member whose pos is the same object as the
	 * given vector is skipped.
	 */
	public AmpedModel getNearModels(int group,Vector3D pos){
		AmpedModel a=null,a_;
		float length=0f,length_;
		ArrayList al=groupModels[group];
		for(int i=0;i < al.size();i++){
			a_=(AmpedModel)al.get(i);
			if(a_.isDead() || a_.pos==pos) continue;	//死亡者と自分自身を除く
			Vector3D.velocity(pos,a_.pos,v3_1);
			length_=v3_1.lengthSq();
			if( a==null ){ a=a_; length=length_; }
			else if(length_<length){ a=a_; length=length_; }
		}
		return a;
	}
	
	/**
	 * A target must be another living, undead player that is not vanished, battle-off or aim-off,
	 * and that passes the item filter.
	 */
	private boolean isEnabledTarget(AmpedModel am, AmpedModel tm) {
		boolean ret = false;
		if( am!=tm && tm!=null && tm.isAlive() && !tm.isDead() && tm instanceof PlayerModel 
				&& isEnabledTargetItemModel(am, tm) ) {
			PlayerModel pm = (PlayerModel)tm;
			ret = !pm.isVanished() && !pm.isBattleOff() && !pm.isAimOff();
		}
		return ret;
	}
	
	/**
	 * Only items with a parent are limited. They never target the parent; a group 0 player is
	 * always allowed; otherwise the target must be in a group other than the parent's.
	 */
	private boolean isEnabledTargetItemModel(AmpedModel am, AmpedModel tm) {
		if( !(am instanceof ItemModel) ) return true;
		PlayerModel parent = ((ItemModel)am).getParent();
		if( parent==null ) return true;
		if( parent.getID()==tm.getID() )
			return false;
		if( tm.getGroup()==GROUP_PLAYER )
			return true;
		if( parent.getGroup()!=tm.getGroup() )
			return true;
		return false;
	}
	
	/**
	 * For a player generated by another model whose parent still exists, the parent, siblings with
	 * the same parent and members of the parent's group are excluded. Group 0 players stay
	 * allowed.
	 */
	private boolean isEnabledGenerateNPCTarget(AmpedModel am, AmpedModel tm){
		if(!(am instanceof PlayerModel) || !(tm instanceof PlayerModel)) return true;
		PlayerModel player = (PlayerModel)am;
		PlayerModel target = (PlayerModel)tm;
		PlayerModel parent = getPlayerForModelID(player.parentid);
		
		if(parent==null) return true;
		if(player.parentid==target.getID()) return false;
		if(player.parentid==target.parentid) return false;
		if(target.getGroup()==GROUP_PLAYER) return true;
		if(target.getGroup()==parent.getGroup()) return false;
		return true;	
	}
	
	/**位置指定に該当するエリア上の最も近い敵を返す*/
	public AmpedModel getAreaEnemy(AmpedModel am,Rect3D box,int nowArea){
		// プレイヤーの場合ターゲットを狙わない設定の場合
		if(am instanceof PlayerModel && ((PlayerModel)am).isBattleOff()) return null;
		// Works in the area that box falls in according to RootInfo and returns null without one.
		// Groups 0 to 5 are searched, skipping the seeker's own group unless that is 0. A target
		// must pass both filters and the area limits. A provoking player is returned at once;
		// otherwise the nearest to the box position wins.
		int areaNo=rootInfo.getAreaNo(box,nowArea);
		if(areaNo<0) return null;
		Object limits=rootInfo.area(areaNo).areaLimits;
		int group=am.getGroup();
		AmpedModel a=null,a_;
		float length=0f,length_;
		ArrayList al;
		for(int g=0;g<=5;g++){
			if(group!=0) if(g==group) continue;
			al=groupModels[g];
			for(int i=0;i<al.size();i++){
				a_=(AmpedModel)al.get(i);
				if(!isEnabledTarget(am, a_) || !isEnabledGenerateNPCTarget(am, a_))
					continue;
				if(RootInfo.Collision.judge(limits,a_.envbox,v3_1)<0) continue;
				if( a_ instanceof PlayerModel && ((PlayerModel)a_).isProvoking() ) return a_;
				v3_1.x=a_.pos.x-box.x;
				v3_1.y=a_.pos.y-box.y;
				v3_1.z=a_.pos.z-box.z;
				length_=v3_1.lengthSq();
				if( a==null ){ a=a_; length=length_; }
				else if(length_<length){ a=a_; length=length_; }
			}
		}
		return a;
	}

	public AmpedModel getEnemy(AmpedModel am, Rect3D box){
		return getEnemy(am, box.x, box.y, box.z);
	}
	
	public AmpedModel getEnemy(AmpedModel am,Vector3D pos){
		return getEnemy(am, pos.x, pos.y, pos.z);
	}
	
	/**
	 * Same search as getAreaEnemy without the area limit: a provoking player wins at once, else
	 * the nearest by squared distance to (x, y, z).
	 */
	private AmpedModel getEnemy(AmpedModel am,float x,float y,float z){
		// プレイヤーの場合ターゲットを狙わない設定の場合
		if(am instanceof PlayerModel && ((PlayerModel)am).isBattleOff()) return null;
		int group=am.getGroup();
		AmpedModel a=null,a_;
		float length=0f,length_;
		ArrayList al;
		for(int g=0;g<=5;g++){
			if(group!=0) if(g==group) continue;
			al=groupModels[g];
			for(int i=0;i<al.size();i++){
				a_=(AmpedModel)al.get(i);
				if(!isEnabledTarget(am, a_) || !isEnabledGenerateNPCTarget(am, a_))
					continue;
				if( a_ instanceof PlayerModel && ((PlayerModel)a_).isProvoking() ) return a_;
				v3_1.x=a_.pos.x-x;
				v3_1.y=a_.pos.y-y;
				v3_1.z=a_.pos.z-z;
				length_=v3_1.lengthSq();
				if( a==null ){ a=a_; length=length_; }
				else if(length_<length){ a=a_; length=length_; }
			}
		}
		return a;
	}

	
	/**
	 * A player with battle off gets null rather than an empty buffer. Otherwise every target valid
	 * for getEnemy in groups 0 to 5 goes into mdlbuf.
	 */
	public AmpedModel[] getEnemys(AmpedModel am,Rect3D box){
		// プレイヤーの場合ターゲットを狙わない場合
		if( am instanceof PlayerModel && ((PlayerModel)am).isBattleOff() ) return null;
		int group=am.getGroup();
		ArrayList al;
		int c=0;
		for(int g=0;g<=5;g++){
			if(group!=0) if(g==group) continue;
			al=groupModels[g];
			for(int i=0;i<al.size()&&c<mdlbuf.length;i++){
				AmpedModel a_=(AmpedModel)al.get(i);
				if(!isEnabledTarget(am, a_) || !isEnabledGenerateNPCTarget(am, a_)) continue;
				mdlbuf[c++]=a_;
			}
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/*******
	 * グループの生存数チェック
	 */
	public int getGroupCount(int group){
		// Counts living players whose group equals the given group.
		int groupcount=0;
		int size=getModelNum();
		for(int i=0; i<size; i++){
			final AmpedModel m=modelAt(i);
			if( !(m instanceof PlayerModel) || m.isDead() ) continue;
			if( m.getGroup()==group ) groupcount++;
		}
		return groupcount;
	}
	
	/**
	 * Counts living megaforce NPCs, stopping at the first missing one and capped at the number of
	 * player start entries in the stage data.
	 */
	public int getMegaForceCount(){
		int megaforceCount = 0;
		int size=getStageData().players.size();
		for( int i=0;i<size;i++ ){
			PlayerModel pm = getMegaForceModel(i);
			if( pm==null )break;
			if(!pm.isDead()) megaforceCount++;
		}
		return megaforceCount;
	}
	
	/**
	 * The pno-th living player in the megaforce group without a connection entry, counted in list
	 * order.
	 */
	public PlayerModel getMegaForceModel(int pno){
		PlayerModel pm = null;
		int size = getModelNum();
		for(int i=0,no=0; i<size; i++){
			final AmpedModel m=modelAt(i);
			if( !(m instanceof PlayerModel) || m.isDead() ) continue;
			if( m.getGroup()==GROUP_MEGAFORCE && ((PlayerModel)m).entry==null ){ //メガフォース&NPC
				if( no==pno ){
				    pm = (PlayerModel)m;
				    break;
				}
				no++;
			}
		}
		return pm;
	}
	
	/**
	 * Dead ones are included here. Returns null when there are none.
	 */
	public PlayerModel[] getMegaFroceNPC(){
		ArrayList mfpm = new ArrayList();
		int size = getModelNum();
		for(int i=0,no=0; i<size; i++){
			final AmpedModel m=modelAt(i);
			if( m instanceof PlayerModel && m.getGroup()==GROUP_MEGAFORCE && ((PlayerModel)m).entry==null) //メガフォース&NPC
				mfpm.add((PlayerModel)m);
		}
		if( mfpm.size()==0 ) return null;
		return (PlayerModel[])mfpm.toArray(new PlayerModel[mfpm.size()]);
	}
	
	public PlayerModel[] getAreaPlayerModel(Rect3D box,AmpedModel am,int group){
		return getAreaPlayerModel(box,am,group,true);
	}
	
	/**
	 * The reference is the player itself or an item's parent. Group 1 keeps players in its group
	 * and group 2 keeps players outside it; other values do not filter. Without a reference every
	 * player in the box counts. Returns null when none are found.
	 */
	public PlayerModel[] getAreaPlayerModel(Rect3D box,AmpedModel am,int group,boolean selfcheck){
		ArrayList pmlist = new ArrayList();
		PlayerModel pm=null;
		if( am instanceof PlayerModel ) pm=(PlayerModel)am;
		else if( am instanceof ItemModel ) pm=((ItemModel)am).getParent();
		int size = getModelNum();
		for(int i=0; i<size; i++){
			final AmpedModel m=modelAt(i);
			if( !(m instanceof PlayerModel) ) continue;
			if( pm!=null ) {
				if( selfcheck && m.getID()==pm.getID() ) continue;
				if( group==1 && pm.getGroup()!=m.getGroup() ) continue;
				if( group==2 && pm.getGroup()==m.getGroup() ) continue;
			}
			if(!box.contains(m.envbox)) continue;
			pmlist.add((PlayerModel)m);
		}
		if( pmlist.size()==0 ) return null;
		return (PlayerModel[])pmlist.toArray(new PlayerModel[pmlist.size()]);
	}
	
	public AmpedModel[] getItemModels(){
		int size=getModelNum();
		int c=0;
		for(int l=0;l<size&&c<mdlbuf.length;l++){
			AmpedModel m=modelAt(l);
			if(m instanceof ItemModel) mdlbuf[c++]=m;
		}
		if(c<mdlbuf.length) mdlbuf[c]=null;
		return mdlbuf;
	}
	
	/**
	 * Returns a new array, or null when the parent has no items.
	 */
	public ItemModel[] getChildItemModels(int pid){
		ArrayList items = new ArrayList();
		int size=getModelNum();
		for(int i=0; i<size; i++){
			final AmpedModel m=modelAt(i);
			if( m instanceof ItemModel && ((ItemModel)m).parentid==pid )
				items.add((ItemModel)m);
		}
		if( items.size()==0 ) return null;
		return (ItemModel[])items.toArray(new ItemModel[items.size()]);
	}
	
	/**
	 * A null key returns null without scanning.
	 */
	public ItemModel[] getChildItemModelsForLimitKey(int pid,String key){
		if( key==null ) return null;
		ArrayList items = new ArrayList();
		int size=getModelNum();
		for(int i=0; i<size; i++){
			final AmpedModel m=modelAt(i);
			if( m instanceof ItemModel && ((ItemModel)m).parentid==pid
			 && key.equals(((ItemModel)m).limitkey) )
				items.add((ItemModel)m);
		}
		if( items.size()==0 ) return null;
		return (ItemModel[])items.toArray(new ItemModel[items.size()]);
	}
	
	/**
	 * An empty or null name returns null.
	 */
	public ItemModel getChildNamedItemModel(int pid,String name){
		if( RaldelinUtil.isEmpty(name) ) return null;
		int size=getModelNum();
		for(int i=0; i<size; i++){
			final AmpedModel m=modelAt(i);
			if( !(m instanceof ItemModel) ) continue;
			final ItemModel _im=(ItemModel)m;
			if( _im.parentid==pid && name.equals(_im.name) )
				return _im;
		}
		return null;
	}
	
	/**
	 * Scratch region for findChair.
	 */
	private Region3D reg_1=new Region3D();
	
	/**
	 * Returns the first item in r whose chair bounds, moved by the item's matrix, contain r.
	 */
	public AmpedModel findChair(Rect3D r){
		AmpedModel[] ma=getModels(r);
		AmpedModel m;
		for(int l=0;l<ma.length&&(m=ma[l])!=null;l++){
			if(!(m instanceof ItemModel)) continue;
			ItemModel im=(ItemModel)m;
			if(im.chairbnd==null) continue;
			reg_1.set(im.chairbnd).transform(im.mat);
			reg_1.prepare();
			if(reg_1.contains(r)) return m;
		}
		return null;
	}

	/** イベントボリューム用 */
	ArrayList eventVolume;
	
	/**
	 * Returns the new volume's index, which removeEventVolume takes. After a removal, later
	 * indexes drop by one. done is grown to one more slot than there are volumes.
	 */
	public int addEventVolume(EventVolume ev){
		eventVolume.add(ev);
		int size=eventVolume.size();
		if(done.length<=size) done=new int[size+1];
		return size-1;
	}
	
	public void clearEventVolume(){ eventVolume.clear(); }
	public void removeEventVolume(int no){ eventVolume.remove(no); }
	
	/**
	 * Ids of volumes already triggered in one update pass. updateEventVolume ends its list with
	 * -1, and updateUserEventVolume fills unused slots with -1.
	 */
	private int[] done=new int[3];
	/**
	 * Walks volumes from last to first and always updates overlapping ones. A non-overlapping
	 * volume is updated when the scan reaches the -1 end marker of done. If it returns 1 its id is
	 * recorded and the marker moves one slot on. A volume whose id is already recorded before the
	 * marker is not updated again in this pass.
	 */
	public void updateEventVolume(AmpedModel m){
		EventVolume r=null;
		done[0]=-1;
		for(int i=eventVolume.size()-1;i>=0;i--){
			r=(EventVolume)eventVolume.get(i);
			if(r.checkOverlap()==false){
				for(int l=0;l<done.length;l++){
					if(done[l]==-1 && r.updateEvent(m)==1){ //進入
						done[l]=r.getId();
						done[l+1]=-1;
						break;
					}
					if(done[l]==r.getId()) break;
				}
			} else r.updateEvent(m);
		}
	}
	
	/** 個人用イベントボリューム */
	ArrayList userEventVolume;
	/**
	 * done grows to the user volume count plus 10, so updateUserEventVolume can index it by volume
	 * position.
	 */
	public void addUserEventVolume(UserEventVolume ev){
		userEventVolume.add(ev);
		int size=userEventVolume.size();
		if(done.length<=size) done=new int[size+10];
	}
	
	/**
	 * Removes every user volume of that player with an equal key; key must not be null.
	 */
	public void removeUserEventVolume(int id,String key){
		for(int i=userEventVolume.size()-1;i>=0;i--){
			Object o=userEventVolume.get(i);
			if(!(o instanceof UserEventVolume)) continue;
			UserEventVolume uev=(UserEventVolume)o;
			if(uev.pid==id && key.equals(uev.key)){
				userEventVolume.remove(i);
			}
		}
	}
	
	/**
	 * Removes every user volume belonging to that player.
	 */
	public void clearUserEventVolume(int id){
		for(int i=userEventVolume.size()-1;i>=0;i--){
			Object o=userEventVolume.get(i);
			if(!(o instanceof UserEventVolume)) continue;
			UserEventVolume uev=(UserEventVolume)o;
			if(uev.pid==id){
				userEventVolume.remove(i);
			}
		}
	}
	
	/**
	 * Clears done, then walks user volumes from last to first. A non-overlapping volume runs only
	 * if its event volume's id is not yet recorded, and a result other than -1 records that id in
	 * slot i. Two user volumes sharing one event volume therefore fire at most once per pass;
	 * overlapping ones always update.
	 */
	public void updateUserEventVolume(AmpedModel m){
		for(int l=0;l<done.length;l++) done[l]=-1;
		for(int i=userEventVolume.size()-1;i>=0;i--){
			boolean exist=false;
			Object o=userEventVolume.get(i);
			if(!(o instanceof UserEventVolume)) continue;
			UserEventVolume uev=(UserEventVolume)o;
			if(uev.ev==null) continue;
			EventVolume ev=uev.ev;
			if(!ev.checkOverlap()){
				for(int l=done.length-1;l>=0;l--){
					if(done[l]==ev.getId()){ exist=true; break; }
				}
				if(!exist){
					if(ev.updateEvent(m,uev)!=-1)
						done[i]=ev.getId();
				}
			}else ev.updateEvent(m,uev);
		}
	}
	
	/** 個人用イベントボリュームのTIME判定用 */
	public void checkTimeUserEventVolume(){
		// Drops each user volume once stage time reaches its time value; every entry is cast to
		// UserEventVolume here.
		for(int i=userEventVolume.size()-1;i>=0;i--){
			UserEventVolume uev=(UserEventVolume)userEventVolume.get(i);
			if(getTime()>=uev.time) userEventVolume.remove(i);
		}
	}
	
	/**
	 * The player is built for the current stage mode and bound to this stage. It is not added to
	 * any list until addModel.
	 */
	public PlayerModel createPlayer(){
		PlayerModel m=new PlayerModel(stagemode);
		m.setStage(this);
		return m;
	}

	public StagePartsModel createStageParts(){
		StagePartsModel m=new StagePartsModel();
		m.setStage(this);
		return m;
	}
	
	public ItemModel createItem(){
		ItemModel m=new ItemModel();
		m.setStage(this);
		return m;
	}

	public Attack createAttack(){ return new Attack(); }
	
	/**
	 * Indexed by group number; slots 0 and 6 have no name. placePlayer reads 0 to 5.
	 */
	static String[] teamname={null,"TEAM1","TEAM2","TEAM3","MEGAFORCE","ENEMY",null};
	/**
	 * The start slot each group used last, or -1 before any placement.
	 */
	int[] placeidx={-1,-1,-1,-1,-1,-1};
	
	/**
	 * Looks up the next megaforce start after the last used slot but does not record it. Repeated
	 * calls return the same entry until placePlayer places a megaforce player.
	 */
	public AmpedStageData.Entry getPlayersEntry(){
		if(data.players.size()==0) return null;
		int i=data.nextPlace(teamname[4],placeidx[4]);
		if(i==-1) return null;
		AmpedStageData.Entry e=(AmpedStageData.Entry)data.players.get(i);
		return e;
	}
	
	/**
	 * The group is clamped to 0..5. The last used slot is passed to nextPlace and the slot
	 * returned is recorded for the next player of that group. No start entries, or no slot found,
	 * leaves the player where it is.
	 */
	public void placePlayer(PlayerModel p){
		int num=data.players.size();
		if(num==0) return;
		int g=KMath.clamp(p.getGroup(),0,5);
		int i=data.nextPlace(teamname[g],placeidx[g]);
		if(i==-1) return;
		placeidx[g]=i;
		AmpedStageData.Entry e=(AmpedStageData.Entry)data.players.get(i);
		p.pos.set(e.loc);
		p.dir=p.todir=e.dir*0.017453292F;
		p.updateMatrix();
		p.updateBounds();
	}
	
	/**
	 * Empty or unknown names give -1; otherwise the index in teamname.
	 */
	public int getGroupIndex(String group){
		if( group.length()==0 ){
			return -1;
		}
		for(int i=0;i<teamname.length;i++){
			if(teamname[i]==null) continue;
			if(teamname[i].equals(group)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Adds a random horizontal offset after normal placement: a random direction with length
	 * sqrt(random * range). So range is the square of the largest offset, and range 4 allows up to
	 * 2.
	 */
	public void placePlayer(PlayerModel p,float range){
		placePlayer(p);
		Vector3D v=new Vector3D((float)(Math.random()*2-1),0,(float)(Math.random()*2-1)).normalize().scale((float)Math.sqrt(Math.random()*range));
		p.pos.add(v);
		p.updateMatrix();
		p.updateBounds();
	}
	
	/**
	 * Only group 0 models get an entry: the one named start plus the current stage layer, so layer
	 * 2 gives start2.
	 */
	private AmpedStageData.Entry isPlayerInStageOfPampers(AmpedModel am){
		AmpedStageData.Entry e=null;
		if(am.getGroup()==GROUP_PLAYER)
			e=getStageData().getEntry(new StringBuilder("start").append(getLayerIndexAt()).toString());
		return e;
	}
	
	/**
	 * Writes the reappear position into p and returns it; without stage data p is returned
	 * unchanged. A group 0 model first takes its layer's start entry. Pop entries with a numeric
	 * group belong to that layer and are skipped while the model stands in a different known
	 * layer. Otherwise the nearest pop by squared distance wins.
	 */
	public Position getPopup(AmpedModel m,Position p){
		if(data==null) return p;

		AmpedStageData.Entry e;
		if( (e=isPlayerInStageOfPampers(m)) != null ) {
			p.set(e.loc,e.dir*0.017453292F);
		}
		
		float nearest=1000000,r;
		int idx=getStageData().getLayerIndexAt(m.pos.x,m.pos.y,m.pos.z,true); 
		for(int l=0;l<data.pops.size();l++){
			e=(AmpedStageData.Entry)data.pops.get(l);
			int g=0;
			// An entry with an empty group skips the layer filter and is treated as group 0. A
			// non-numeric group makes parseInt throw.
			if(e.group.length()>0){
				g=Integer.parseInt(e.group);
				// どのレイヤーにも所属しないポップ
				if( (g==-1 && idx>=0) || (idx>=0 && idx!=g) ) continue;
			}
			// Group -1 entries pass the filter only while the model is in no layer. A group 0
			// model then takes its layer from getLayers and picks a random entry of that layer's
			// group. Other models fall back to their own stage entry. The first usable choice ends
			// the scan.
			if(g==-1){
				if(m.getGroup()==0){
					idx = getLayerIndexAt(m);
					if( idx>=0 ){
						java.util.ArrayList list=getStageData().getEntrysAtGroup(Integer.toString(idx));
							if(list.size()==0){
								System.out.println("getPopup LayerIndex:"+idx+", Why What Where?");
								continue;
							}
							e=(AmpedStageData.Entry)list.get( KMath.rndi(list.size()) );
					}else{
						System.out.print("getPopup LayerIndex:-1, layer:");
						for(int i=0;layers!=null&&i<layers.length;i++) System.out.print( layers[i] + ", " );
						System.out.println( layers==null ? "null" : "" );
					}
				}else{
					e=m.stageEntry;
					if( e==null ) System.out.println("getPopup stageEntry=null name:"+((PlayerModel)m).getName());
				}
				if( e!=null ){
					p.set(e.loc,e.dir*0.017453292F);
					break;
				}
			}else if((r=Vector3D.hypotSq(m.pos,e.loc))<nearest){
				p.set(e.loc,e.dir*0.017453292F);
				nearest=r;
			}
		}
		return p;
	}
	
	/**
	 * Sends an event naming the method by its index in the item's script class. Items without a
	 * script and unknown method names do nothing.
	 */
	public void itemScript(ItemModel im,String scp,int argi,Object argv){
		if(im.script!=null){
			KMethod km=im.script.getKClass().getKMethod(scp);
			if(km!=null) sendEvent(ItemScriptEvent.create(im,km.idx,argi,argv));
		}
	}

	/**
	 * Looks the item up by name with getModel; a non-item or missing name does nothing.
	 */
	public void itemScript(String iname,String scp,int argi,Object argv){
		if(iname==null) return;
		AmpedModel am=getModel(iname);
		if(am instanceof ItemModel) itemScript((ItemModel)am,scp,argi,argv);
	}
	
	public void itemScript(String pname,String scp){ itemScript(pname,scp,0,null); }
	public void itemScript(String pname,String scp,int argi){ itemScript(pname,scp,argi,null); }
	public void itemScript(String pname,String scp,Object argv){ itemScript(pname,scp,0,argv); }
	
	/**
	 * Requires a server for notifyModelAdded. Base motion carry sends item action 1; pose sends 1
	 * for base type 2 and 0 otherwise; other motions send nothing.
	 */
	public ItemModel addCarryItem(AmpedStageData.Entry e,VehicleContext vc){
		ItemModel m=createItem();
		m.pos.set(e.loc);
		m.dir=e.dir*0.017453292F;
		m.updateMatrix();
		m.setVehicleContext(vc);
		m.updateBounds();
		m.setOption(e.option);
		addModel(m,nextID());
		server.notifyModelAdded(m);
		if(m.itemdata.basemotion.equals("carry")) sendEvent(ItemActionEvent.create(m,1,0,0,0));
		else if(m.itemdata.basemotion.equals("pose")){
			if(m.itemdata.basetype==2){
				sendEvent(ItemActionEvent.create(m,1,0,0,0));
			}else{
				sendEvent(ItemActionEvent.create(m,0,0,0,0));
			}
		}
		return m;
	}
	
	/**
	 * Sends the given item action with the initial velocity once the item is registered and
	 * announced.
	 */
	public ItemModel addItem(float x,float y,float z,float dir,String scm,Object option,int itemAction,float vx,float vy,float vz){
		ItemModel m=createItem();
		m.pos.set(x,y,z);
		m.dir=dir;
		m.updateMatrix();
		m.updateBounds();
		m.setDataPath(scm);
		m.setOption(option);
		addModel(m,nextID());
		server.notifyModelAdded(m);
		sendEvent(ItemActionEvent.create(m,itemAction,vx,vy,vz));
		return m;
	}

	/**
	 * An npcid option is either a plain number or key:number resolved through NPCInfo.id, so "7"
	 * gives 7 and "abc:3" gives NPCInfo.id("abc", 3). A non-numeric part throws
	 * NumberFormatException.
	 */
	public ItemModel addItem(AmpedStageData.Entry e,int itemAction,float vx,float vy,float vz){
		ItemModel m=createItem();
		m.setStageEntry(e);
		m.pos.set(e.loc);
		m.dir=e.dir*0.017453292F;
		m.updateMatrix();
		m.updateBounds();
		m.setDataPath(e.data);
		m.setOption(e.option);
		String npcid = e.getOptionParam("npcid");
		if( npcid!=null ){
			int o = npcid.indexOf(":");
			if( o>=0 ){
				String key = npcid.substring(0,o);
				int no = Integer.valueOf(npcid.substring(o+1));
				m.setNPCID(NPCInfo.id(key,no));
			}else
				m.setNPCID(Integer.valueOf(npcid));
		}
		addModel(m,nextID());
		server.notifyModelAdded(m);
		sendEvent(ItemActionEvent.create(m,itemAction,vx,vy,vz));
		return m;
	}
	
	/**
	 * Like the entry version but built from a vehicle id. When requested and non-zero, the
	 * vehicle's countdown is multiplied by 1000. Motions other than carry and pose send the given
	 * itemaction.
	 */
	public ItemModel addCarryItem(int cid,float x,float y,float z,float dir,int itemaction,Object option,float vx,float vy,float vz,boolean countdown){
		VehicleData d=GameSetting.getSetting().getVehicle(cid);
		VehicleContext ctx=new VehicleContext();
		ctx.vehicleid=cid;
		ctx.life=d.life;
		ctx.HP=d.HP*10;
		if(countdown&&d.countdown!=0) ctx.countdown= d.countdown*1000;
		ItemModel im=createItem();
		im.setVehicleContext(ctx);
		im.pos.set(x,y,z);
		im.dir=dir;
		im.updateMatrix();
		im.updateBounds();
		im.setOption(option);
		addModel(im,nextID());
		server.notifyModelAdded(im);
		if(d.basemotion.equals("carry")) sendEvent(ItemActionEvent.create(im,1,vx,vy,vz));
		else if(d.basemotion.equals("pose")){
			if(d.basetype==2){
				sendEvent(ItemActionEvent.create(im,1,vx,vy,vz));
			}else{
				sendEvent(ItemActionEvent.create(im,0,vx,vy,vz));
			}
		}
		else sendEvent(ItemActionEvent.create(im,itemaction,vx,vy,vz));
		return im;
	}
	
	/**
	 * On a server the event is applied here first and broadcast only when processing returns
	 * false. Without a server it is only applied locally.
	 */
	public void sendEvent(AmpedEvent event){
		if(server!=null){
			boolean b=processAmpedEvent(event);
			if(!b) server.sendEventToAll(event);
		}else processAmpedEvent(event);
	}
	
	/**
	 * Applies locally, then forwards to the server only for a remote connector; it returns false
	 * in every case.
	 */
	public boolean sendStageEvent(StageConnector con,AmpedEvent e){
		sendEvent(e);
		if(con instanceof StageConnector.Remote) con.sendToServer(e);
		return false;
	}
	
	/**
	 * Item script events with source -1 carry target ids in items[0] and method indexes in
	 * items[1]. Each target gets the event with scpid set to its own index.
	 */
	public boolean processAmpedEvent(AmpedEvent e){
		if( e instanceof ItemScriptEvent && e.srcid==-1 ){
			ItemScriptEvent ise=(ItemScriptEvent)e;
			for(int i=0;i<ise.items[0].length;i++){
				AmpedModel m=getModel(ise.items[0][i]);
				ise.scpid=ise.items[1][i];
				if(m!=null) m.processAmpedEvent(e);
			}
			return false;
		}
		// An event whose source names a model goes to that model. Stage-level ids take effect only
		// with a source that names none, such as -1.
		final AmpedModel m=getModel(e.srcid);
		if(m!=null) return m.processAmpedEvent(e);
		switch (e.id) {
			case 5:
				return processPhase((BasicAmpedEvent) e);
			case 6:
				return processStageControl((BasicAmpedEvent)e);
			case 7:
				return processCountDown((BasicAmpedEvent)e);
			case 8:
				return processChangeLayer((BasicAmpedEvent)e);
			case 9:
				return processAddEventVolume((BasicAmpedEvent)e);
			case 66:
			case 93:
			case 95:
			case 96:
			case 98:
			case 99:
			case 143:
				return processGuardian((BasicAmpedEvent)e);
			case 71:
				return processRemoveModel((BasicAmpedEvent)e);
			case 94:
				return processGroupCollision((BasicAmpedEvent)e);
			case 120:
				return processMyRoom((MatchingEvent)e);
			case 121:
				return processGuildRoom((MatchingEvent)e);
			case 168:
				return processLounge((LoungeEvent)e);
			default:
				return false;
		}
	}
	
	public boolean processRemoveModel(BasicAmpedEvent e){
		removeModel(e.srcid);
		return false;
	}
	
	/**
	 * Source -1 sets both flags; any other source changes only controllablenpc.
	 */
	public boolean processStageControl(BasicAmpedEvent e){
		if(e.srcid==-1) controllable=e.argi!=0;
		controllablenpc = e.argi!=0;
		return false;
	}
	
	/**
	 * args[0] is {start time, time limit}.
	 */
	public boolean processCountDown(BasicAmpedEvent e){
		int[] i=(int[])e.args[0];
		countdownstart=i[0];
		timelimit=i[1];
		return false;
	}
	
	public boolean processPhase(BasicAmpedEvent e){
		int[] i=(int[])e.args[0];
		phase=i[0];
		return false;
	}
	
	public boolean processChangeLayer(BasicAmpedEvent e){
		setLayerIndexAt( e.argi );
		return false;
	}
	
	/**
	 * args[0] decides the action: a UserEventVolume or EventVolume is added. An Object[] {Integer}
	 * clears a player's user volumes, and {Integer, String} removes by player and key. Without
	 * args, argi >= 0 removes that event volume index and a negative argi clears them all.
	 */
	public boolean processAddEventVolume(BasicAmpedEvent e){
		if(e.args!=null && !(e.args[0] instanceof Object[]) ){
			if(e.args[0] instanceof UserEventVolume)
				addUserEventVolume((UserEventVolume)e.args[0]);
			else
				addEventVolume((EventVolume)e.args[0]);
		} else if(e.args!=null && e.args[0] instanceof Object[] ){
			Object[] o=(Object[])e.args[0];
			// clearUserEventVolume
			if( o.length==1 && (o[0] instanceof Integer) )
				clearUserEventVolume((int)(Integer)o[0]);
			// removeUserEventVolume
			else if( o.length==2 && (o[0] instanceof Integer) && (o[1] instanceof String) )
				removeUserEventVolume((int)(Integer)o[0],(String)o[1]);
		} else{
			if (e.argi>=0) removeEventVolume(e.argi);
			else clearEventVolume();
		}
		return false;
	}
	
	public void processStageRule(int id,Object src,Object dst){
		if(rule!=null) rule.processRuleEvent(id,src,dst);
	}
	
	/**
	 * On the server, a configured checknum (not -1) must equal the fifth argument. Four-argument
	 * events fail while one is configured, and other lengths are ignored. Failures are logged and
	 * dropped, and passing events are cut to four arguments. Clients accept only four arguments.
	 * args[3] is the item and args[1] the receiver.
	 */
	private void getDungeonKill(BasicAmpedEvent e){
		if(server!=null){
			final ServerSetting ss=ServerSetting.getSetting();
			if( ss==null ) return;
			if( e.args==null ) return;
			boolean cheat=false;
			if(e.args.length==5) {
				if( ss.checknum!=-1 && ss.checknum!=RaldelinUtil.argi(e.args,4) ) cheat=true;
			} else if(e.args.length==4) {
				if( ss.checknum!=-1 ) cheat=true;
			} else return;
			if(cheat) {
				String log="Stage getDungeonKill cheat!!"+e.args.length+" eid:"+e.id;
				if(e.entry!=null&&e.entry.userinfo!=null){
					log+=" uidh:"+e.entry.userinfo.useridhash;
				}
				System.out.println(log);
				return;//cheat
			}
			
			if(ss.checknum!=-1) e.args=new Object[]{e.args[0],e.args[1],e.args[2],e.args[3]};
		} else if( e.args==null || e.args.length!=4 ) return;
		ItemInfo itinfo=(ItemInfo)RaldelinUtil.argv(e.args,3);
		if(itinfo!=null){
		    int pid = RaldelinUtil.argi(e.args,1);
		    // Receiver -1 gives the item to every connected player on the server, or to each
		    // non-NPC player from getMFPlayers on a client.
		    if( pid==-1 ){
		        if( server!=null ){
		            for(int l=0,pnum=server.getPlayerEntryNum();l<pnum;l++){
		            	StageServerPlayerEntry pe=server.playerEntryAt(l);
		            	if(pe.player!=null) pe.player.addGetItem(itinfo);
		            }
		        }else{
            		AmpedModel[] am=getMFPlayers();
            		for(int l=0;l<am.length&&am[l]!=null;l++){
            			PlayerModel pm=(PlayerModel)am[l];
            			if(pm.getNPCID()==-1) pm.addGetItem(itinfo);
            		}
        		}
		    }else {
		        PlayerModel pm=(PlayerModel)getModel(pid);
		        if(pm!=null) pm.addGetItem(itinfo);
		    }
		}
	}
	
	/**
	 * Server only. The player whose user hash matches gets the sent MP. With a non-zero fid and
	 * power 100, four status modifiers with source fid are applied, each lasting the current
	 * episode's fevertime.
	 */
	private void getMassBusterKill(BasicAmpedEvent e){
		Object o=RaldelinUtil.argv(e.args[0],1);
		if(!(o instanceof MassBusterRule.BusteredSendData)) return;
		if(server!=null){
			MassBusterRule.BusteredSendData data=(MassBusterRule.BusteredSendData)o;
			for(int i=0,num=server.getPlayerEntryNum();i<num;i++){
				StageServerPlayerEntry pe=server.playerEntryAt(i);
				if(pe.player!=null && pe.player.getUserInfo().useridhash==data.uid){
					pe.player.MP=data.mp;
					if(data.fid!=0&&data.power==100) {//フィーバーモード開始
						PlayerModel pm=pe.player;
						int time=GameSetting.getSetting().getGuardian().episode[currentepisode&0x3fffffff].fevertime;
						AbilityData a=new AbilityData(48,0,1);
						a.iflags=12;a.script="fever_mode";a.interval=15*60;
						pm.processAmpedEvent(StatusModifierEvent.create(pm,data.fid,a,time));
						a=new AbilityData(47,3);
						pm.processAmpedEvent(StatusModifierEvent.create(pm,data.fid,a,time));
						a=new AbilityData(11,100);
						a.iflags=16;a.recoverytime=1;
						pm.processAmpedEvent(StatusModifierEvent.create(pm,data.fid,a,time));
						a=new AbilityData(4,100);
						a.iflags=16;a.recoverytime=1;
						pm.processAmpedEvent(StatusModifierEvent.create(pm,data.fid,a,time));
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Positive amounts lower enemygauge and negative ones are added to secretEnemygauge. Example:
	 * an amount of 50 takes 1000 to 950; -20 takes secretEnemygauge from 0 to -20. Case 99 raises
	 * both secretEnemygauge and maxenemygauge by argi.
	 */
	public boolean processGuardian(BasicAmpedEvent e){
		switch (e.id) {
			case 66:
				getDungeonKill(e);
				break;
			case 93:
				enemygauge=e.argi;
				break;
			// The amount comes from argi when non-zero, else from a two-element Object[] or from a
			// four- or five-argument list; those two forms also pass the event on for MP or drops.
			case 95:{
				int gauge=0;
				if(e.argi!=0) gauge=e.argi;
				else if(e.args!=null && e.args[0] instanceof Object[] && ((Object[])e.args[0]).length==2) {
					gauge=RaldelinUtil.argi(e.args[0],0);
					getMassBusterKill(e);
				} else if (e.args!=null && (e.args.length==4||e.args.length==5)) {
					gauge=RaldelinUtil.argi(e.args,0);
					getDungeonKill(e);//倒された時のドロップ
				}
				if(gauge<0) secretEnemygauge+=gauge;
				else enemygauge-=gauge;
				break;}
			case 96:
			case 98:
				if(e.argi<0) secretEnemygauge+=e.argi;
				else enemygauge-=e.argi;
				break;
			case 99:
				secretEnemygauge+=e.argi;
				maxenemygauge+=e.argi;
				break;
			case 108:
				if( rule instanceof DungeonRule ){
					processStageRule(21,e,null);
				}
				break;
			case 109:
				if( rule instanceof GuardianRule ){
					GuardianRule grule=(GuardianRule)rule;
					if(e.argi==0) grule.processRuleEvent(16,null,null);
					else grule.processRuleEvent(17,null,null);
				}
				break;
			case 143:
				if(rule instanceof GuardianRule){
					GuardianRule grule=(GuardianRule)rule;
					grule.getDropItem(e);
				}
				break;
			}
		return false;
	}
	
	/**
	 * Edits the MyRoomData held as data source; other sources ignore these events. Subcases add or
	 * remove comments, add, replace or clear layouts, set pictures, user content and settings, and
	 * remove furniture.
	 */
	public boolean processMyRoom(MatchingEvent e){
		if( !(datasource instanceof MyRoomData) ) return false;
		MyRoomData mrd=(MyRoomData)datasource;
		switch (e.subid) {
			case 60:{
					MyRoomData.Comment c=(MyRoomData.Comment)e.args[0];
					mrd.addComment(c);
				}
				break;
			case 73:
				mrd.removeComment(e.argi);
				break;
			case 61:
				mrd.layouts.add(e.args[0]);
				break;
			case 62: {
					Object[] a=(Object[])e.args[0];
					// A bad index or argument in a replace request is caught and leaves layouts as
					// they were.
					try{
						mrd.layouts.set((Integer)a[0],a[1]);
					} catch(Exception e1) {}
				}
				break;
			case 64:
				mrd.layouts.clear();
				break;
			case 75:
				// With args, args[0] is {picture, index}; without args the picture at argi gets
				// byte -1.
				if(e.args!=null) {
					Object []o=(Object[])e.args[0];
					mrd.putPicture((Integer)o[1],o[0]);
				} else mrd.putPicture(e.argi,(byte)-1);
				break;
			case 74:{
					// args[0] selects the kind. Kind 4 stores a picture at the index in args[2];
					// other kinds store user content, and kind 3 with a third argument also sets
					// mybgm.
					int subid=((Number)e.args[0]).intValue();
					if(subid==4) mrd.putPicture(((Number)e.args[2]).intValue(),e.args[1]);
					else mrd.putUCC(subid,e.args[1]);
					if(subid==3&&e.args.length>2){ //mybgm変更
						boolean mybgm=(Boolean)e.args[2];
						mrd.setting.mybgm=mybgm;
					}
				}
				break;
			case 67:
				mrd.setting=(MyRoomData.Setting)e.args[0];
				break;
			// 家具削除
			case 63:
				removeFurniture(mrd,e.argi);
				break;
		}
		return false;
	}
	
	/**
	 * Marks removeIndex with -2, then recursively every layout whose table value equals a marked
	 * index. Example: tables [-1, 0, 1, -1] with index 0 removed become [-2, -2, -2, -1]. An
	 * out-of-range index only logs.
	 */
	private void getRemoveFurnitures(int[] t,int removeIndex){
		if( t.length<=removeIndex ){
			System.out.println("Mismatch Client&Server getRemoveFurnitures length:"+t.length+", removeIndex:"+removeIndex);
			return;
		}
		t[removeIndex] = -2;
		for(int l=0;l<t.length;l++){
			if( t[l]==removeIndex )
				getRemoveFurnitures(t,l);
		}
	}
	
	/**
	 * On the server, ofs[k] counts marked layouts before index k, and surviving table values drop
	 * by it so they still name the same layout. Example: marks at 0 and 2 turn a table of 3 into
	 * 1. Clients only remove.
	 */
	void removeFurniture(MyRoomData mrd,int removeIndex){
		int[] t=new int[mrd.layouts.size()],ofs;
		for(int l=0;l<t.length;l++){
			MyRoomData.Layout item=(MyRoomData.Layout)mrd.layouts.get(l);
			t[l]=item.table;
		}
		getRemoveFurnitures(t,removeIndex);
		
		if(isServer()){
			// 削除した配列のindexが変化するのでズレを修正する
			ofs=new int[t.length];
			ofs[0]=0;
			for(int l=1;l<ofs.length;l++) ofs[l]=ofs[l-1]+(t[l-1]==-2? 1:0);
		}else ofs=null;
		
		// idx follows the shrinking list while l walks the original table, so every removal shifts
		// later layouts down by one.
		for(int l=0,idx=0;l<t.length;l++){
			if(t[l]==-2) mrd.layouts.remove(idx);
			else{
				if(t[l]!=-1&&ofs!=null) ((MyRoomData.Layout)mrd.layouts.get(idx)).table-=ofs[t[l]];
				idx++;
			}
		}
	}
	
	/**
	 * An argi of 0 to 127 removes that layout; larger values go whole to setLayout. A level change
	 * also runs the stage script method changeRoomLevel, on the server only.
	 */
	public boolean processGuildRoom(MatchingEvent e){
		if(!(datasource instanceof GuildData.Stage)) return false;
		final GuildData.Stage st=(GuildData.Stage)datasource;
		switch(e.subid){
			case 81:
				if(e.argi>>>7==0) st.removeLayout(e.argi&0x7f);
				else st.setLayout(e.argi);
				break;
			case 82:
				st.roomlevel=e.argi;
				startScript("changeRoomLevel");
				System.out.println("MATCHING_GUILDROOMLEVEL "+e.argi);
				break;
		}
		return false;
	}
	
	/**
	 * args[0] is {group, bit, on}. Example: {5, 3, 1} sets bit 3 (value 8) in group 5's mask.
	 */
	public boolean processGroupCollision(BasicAmpedEvent e){
		int[] i=(int[])e.args[0];
		if(i[2]!=0) groupcollision[i[0]]|=1l<<i[1];
		else groupcollision[i[0]]&=~(1l<<i[1]);
		return false;
	}

	public boolean processLounge(LoungeEvent e){
		switch (e.subid) {
			case 1:
				setGlobalShopOpened(e.argi,true);
				break;
			case 2:
				setGlobalShopOpened(e.argi,false);
				break;
		}
		return false;
	}
	
	/**
	 * vid 0 to 31 maps to bit vid, so vid 3 sets 8; out-of-range values only log.
	 */
	public void setGlobalShopOpened(int vid,boolean b){
		if(vid<0||vid>=32){ System.out.println("venderid should be less than 32."); return; }
		final int mask=1<<vid;
		if(b) globalshopflag|=mask;
		else globalshopflag&=~mask;
	}
	
	public boolean isGlobalShopOpened(int vid){
		if(vid<0||vid>=32){ System.out.println("venderid should be less than 32."); return false; }
		if((globalshopflag&(1<<vid))!=0) return true;
		return false;
	}
	
	/**
	 * Created by startStage; area queries such as getAreaEnemy need it.
	 */
	RootInfo rootInfo;
	
	/**
	 * ステージ制御用KFrameでスクリプトメソッドを実行します
	 * */
	public void startScript(String s){
		// Server only, and the stage script must have a method with that name. The new frame
		// starts at the current clock time with zero dt, the running frame is stopped with
		// stopAll, and the new one executes at once. Its result becomes kframe.
		if(!isServer()) return;
		if(script!=null){
			KMethod km=script.getKClass().getKMethod(s);
			if(km!=null){
				KFrame kf=KFrame.start(script,km);
				kf.setTime(getClock().getTime());
				kf.addDt(0);
				if(kframe!=null) kframe.stopAll();
				kf=KFrame.exec(kf);
				kframe=kf;
			}
		}
	}
	
	public RootInfo getRootInfo(){ return rootInfo; }
	
	/**
	 * Sends event 60 to the named part, with sf, ef, sp and the loop flag as 1 or 0 in one float
	 * array.
	 */
	public void partsAnime(String pname,float sf,float ef,float sp,boolean loop){
		if(pname==null) return;
		StagePartsModel m=getStageParts(pname);
		if(m!=null){
			BasicAmpedEvent e;
			sendEvent(e=BasicAmpedEvent.create(m.getID(),60,new float[]{sf,ef,sp,loop?1:0}));
		}
	}
	
	/**
	 * 
	 *【partsAnime】ステージパーツのアニメーションを再生
	 */
	public void partsAnime(int id,float sf,float ef,float sp,boolean loop){
		// The id is a parts index, not a model id.
		if(id<0) return;
		StagePartsModel m=getStageParts(id);
		if(m!=null){
			BasicAmpedEvent e;
			sendEvent(e=BasicAmpedEvent.create(m.getID(),60,new float[]{sf,ef,sp,loop?1:0}));
		}
	}
	
	/**
	 * 
	 *【partsAnime】アニメーションのループを設定します。
	 */
	public void partsAnime(String pname,boolean loop){
		// Changes the animation loop locally without an event, so no other instance is told.
		if(pname==null) return;
		StagePartsModel m=getStageParts(pname);
		if(m!=null&&m.parts.getPartsAnimation()!=null) m.parts.getPartsAnimation().loop=loop;
	}
	
	/**
	 * 
	 *【partsAnime】パーツアニメーションがあるか判定します。
	 */
	public boolean partsAnime(String pname){
		if(pname!=null){
			StagePartsModel m=getStageParts(pname);
			if(m!=null&&m.parts.getPartsAnimation()!=null) return true;
		}
		return false;
	}
	
	/**
	 * ステージパーツのスクリプトメソッドを実行します
	 * */
	public void partsScript(String pname,String scp,int argi,Object argv){
		// Sends the call by method index in the part's script class; parts without a script and
		// unknown names do nothing.
		if(pname==null) return;
		StagePartsModel m=getStageParts(pname);
		if(m!=null&&m.script!=null){
			KMethod km=m.script.getKClass().getKMethod(scp);
			if(km!=null){
				StagePartsScriptEvent e;
				sendEvent(e=StagePartsScriptEvent.create(m,km.idx,argi,argv));
			}
		}
	}
	
	public void partsScript(String pname,String scp){ partsScript(pname,scp,0,null); }
	public void partsScript(String pname,String scp,int argi){ partsScript(pname,scp,argi,null); }
	public void partsScript(String pname,String scp,Object argv){ partsScript(pname,scp,0,argv); }
	
	/**
	 * True while the part's script frame runs.
	 */
	public boolean partsScript(String pname){
		if(pname!=null){
			StagePartsModel m=getStageParts(pname);
			if(m!=null) return m.isRunningKFrame();
		}
		return false;
	}
	
	/**
	 * Sends event 62 with 1 for visible and 0 for hidden.
	 */
	public void partsVisible(String pname,boolean b){
		if(pname==null) return;
		StagePartsModel m=getStageParts(pname);
		if(m!=null){
			BasicAmpedEvent e;
			sendEvent(e=BasicAmpedEvent.create(m.getID(),62,b? 1:0));
		}
	}

	/**
	 * Sends event 63 with 1 to enable collision and 0 to disable it.
	 */
	public void partsCollision(String pname,boolean b){
		if(pname==null) return;
		StagePartsModel m=getStageParts(pname);
		if(m!=null){
			BasicAmpedEvent e;
			sendEvent(e=BasicAmpedEvent.create(m.getID(),63,b? 1:0));
		}
	}
	
	/**
	 * Reads the part's current collision flag locally.
	 */
	public boolean partsCollision(String pname){
		if(pname!=null){
			StagePartsModel m=getStageParts(pname);
			if(m!=null) return m.parts.isCollision();
		}
		return false;
	}
	
	/**
	 * 
	 *【partsisDead】パーツの死亡状態を取得する
	 */
	public boolean partsisDead(String pname){
		if(pname==null) return false;
		StagePartsModel m=getStageParts(pname);
		if(m!=null) return m.isDead();
		return false;
	}
	
	/**
	 * 
	 *【setPartsTargetModelID】パーツの追跡対象にするモデルを設定します。
	 */
	public void setPartsTargetModelID(String pname,int targetModelID){
		// Sends a parts script event with method index 0 and the target model id as argi.
		if(pname==null) return;
		StagePartsModel m=getStageParts(pname);
		if(m!=null){
			StagePartsScriptEvent e;
			sendEvent(e=StagePartsScriptEvent.create(m,0,targetModelID,null));
		}
	}
	
	/**
	 * Sends event 94, which processGroupCollision turns into setting or clearing this part's bit
	 * in the group's mask.
	 */
	public void groupCollision(String pname,int group,boolean b){
		if(pname==null) return;
		StagePartsModel m=getStageParts(pname);
		if(m!=null) sendEvent(BasicAmpedEvent.create(-1,94,new int[]{group,m.parts.idx,b? 1:0}));
	}
	
	/**
	 * A my-room source is sent as a copy without comments. Lounge modes leave group masks out, and
	 * the camera vectors are copied. Each model in idmodels contributes its properties, gathered
	 * through mdlbuf, so models added with a negative id are not sent.
	 */
	public StageSetupEvent getStageSetupEvent(int id){
		StageSetupEvent e=new StageSetupEvent();

		e.id=id;
		e.stageidx=roundidx;
		e.time=clock.getTime();
		if( datasource instanceof MyRoomData ){
			e.stagedata = ((MyRoomData)datasource).cloneNoComments();
		}else{
			e.stagedata=datasource;
		}
		e.controllable=controllable;
		e.countdownstart=countdownstart;
		e.timelimit=timelimit;
		e.phase=phase;
		e.episodelist=episodelist;
		e.currentepisode=currentepisode;
		e.roominfo=roominfo;
		if( !isLoungeMode() ) e.groupcollision=groupcollision;
		e.stagelayer=getLayerIndexAt();
		e.stagemode=stagemode;
		e.teambattle=teambattle;
		e.enemygauge=enemygauge;
		e.maxenemygauge=maxenemygauge;
		e.ceye=ceye==null ? null : new Vector3D(ceye);
		e.cto=cto==null ? null : new Vector3D(cto);
		e.bgmid=bgmid;
		e.globalshopflag=globalshopflag;
		int num=idmodels.values(mdlbuf);
		AmpedProperty[] t=new AmpedProperty[num];
		for(int l=0;l<num;l++) t[l]=mdlbuf[l].getProperties();
		e.objnum=num;
		e.objs=t;
		
		return e;
	}
	
	/**
	 * Reloads stage data only when the source differs, wipes models and indexes, and copies
	 * timers, flags and gauges. The episode is revalidated with abs set, then each model is
	 * recreated with its original id. Items are kept only with HP or a vehicle context. Group
	 * lists and event volumes are not reset here.
	 */
	public void setup(StageSetupEvent e){
		if(!e.stagedata.equals(datasource)) setStageData(e.stagedata);
		stagemode=e.stagemode;
		teambattle=e.teambattle;
		setLayerIndexAt(0);
		models.clear();
		idmodels.clear();
		stageparts.clear();
		colmodels.clear();
		roundidx=e.stageidx;
		lasttime=e.time;
		restoreClock();
		controllable=e.controllable;
		countdownstart=e.countdownstart;
		timelimit=e.timelimit;
		phase=e.phase;
		episodelist=e.episodelist;
		setCurrentEpisode(e.currentepisode,true);
		roominfo=e.roominfo;
		// Copies only as many masks as both arrays hold. A lounge-mode event carries none and
		// leaves the current masks.
		if(e.groupcollision!=null) System.arraycopy(e.groupcollision,0,groupcollision,0,Math.min(groupcollision.length,e.groupcollision.length));
		setLayerIndexAt(e.stagelayer);
		enemygauge=e.enemygauge;
		maxenemygauge=e.maxenemygauge;
		ceye=e.ceye;
		cto=e.cto;
		bgmid=e.bgmid;
		globalshopflag=e.globalshopflag;
		int num=e.objnum;
		for(int l=0;l<num;l++){
			AmpedProperty p=e.objs[l];
			int id=p.id;
			if(p instanceof AmpedProperty.Player){
				PlayerModel pm=createPlayer();
				pm.setProperties((AmpedProperty.Player)p);
				addModel(pm,id);
			}else if(p instanceof AmpedProperty.StageParts){
				StagePartsModel spm=createStageParts();
				spm.setProperties((AmpedProperty.StageParts)p);
				addModel(spm,id);
				stageparts.put(spm.parts.idx,spm);
			}else if(p instanceof AmpedProperty.Item){
				ItemModel im=createItem();
				im.setProperties((AmpedProperty.Item)p);
				if(im.HP>0||im.ctx!=null) addModel(im,id);
			}
		}
		sitDownPlayers();
	}

	// 再接続時
	public void sitDownPlayers(){
		// A PlayerViewModel with rotenopen and continuedemo both false, in state 128 and sittable,
		// replays action 23 with option2 1. When either flag is set, its current emotion is
		// replayed with its script argument instead.
		for(int l=0;l<models.size();l++){
			AmpedModel model=(AmpedModel)models.get(l);
			if(model instanceof PlayerViewModel){
				PlayerViewModel viewModel=(PlayerViewModel)model;
				if(!viewModel.rotenopen && !viewModel.continuedemo){
					if(viewModel.state==128 
					&& viewModel.isSittable()){
						PlayerActionEvent pae;
        				pae=PlayerActionEvent.create1(viewModel,23,1);
        				pae.option2=1;
        				viewModel.processAmpedEvent(pae);
					}
				}else{
					PlayerEmotionEvent pee;
					pee=PlayerEmotionEvent.create(viewModel,viewModel.emotionnum,viewModel.scpargv);
					viewModel.processAmpedEvent(pee);
				}
			}
		}
	}

	/**
	 * Under DogfightRule, o[2] must be a Float and a negative value cancels the event. Otherwise o
	 * becomes the panel event's arguments and is sent.
	 */
	public void sendDogfightEvent(Object[] o){
		StagePanelEvent e=StagePanelEvent.create_3(-1,36);
		if( rule instanceof DogfightRule  ){
			if((Float)o[2]<0) return;
		}
		e.args=o;
		sendEvent(e);
	}
}
