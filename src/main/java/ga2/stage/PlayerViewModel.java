/*
 * Builds and drives the on-screen presentation of a player on top of the PlayerModel game logic:
 * the body view, attached vehicle, weapon, option and homing script models, the marks above the
 * head, the aim marker, animations, face and hand poses, footsteps and battle voices.
 * updatePlayerViewData must run once the skin data in psd and pvd is set, because it creates the
 * body view and fills the per-action animation, face and hand tables that setViewAction reads.
 * Each frame, update() rebuilds vmat, which every body model uses as its external matrix, and
 * applies pitch, roll, visibility and mark positions. kgl is the root script model and pvkgl holds
 * the body view; they are the same object until a seat-type vehicle or an option view makes kgl
 * carry that script and attaches a separate pvkgl at the "seat" joint. Stage events arrive through
 * the process* overrides, which call the superclass first and then add effects, sounds, voices and
 * force feedback.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.client.SkinManager;
import ga2.data.AccessoryData;
import ga2.data.FightingPose;
import ga2.data.GuildData;
import ga2.data.NPCInfo;
import ga2.data.PlayerSkinCipherData;
import ga2.data.StyleData;
import ga2.data.TechData;
import ga2.data.UserInfo;
import ga2.data.VehicleData;
import ga2.data.VoiceSet;
import ga2.data.WeaponData;
import ga2.data.net.PartyInfo;
import ga2.gfx.PlayerAvatorView;
import ga2.gfx.PlayerSpecialView;
import ga2.gfx.PlayerView;
import ga2.setting.GameSetting;
import ga2.stage.ai.AiController;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.GuardParam;
import ga2.stage.atk.StageItem;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.event.PlayerEvent;
import ga2.stage.event.PlayerScriptEvent;
import ga2.stage.ui.MyRoomStagePanel;
import ga2.stage.ui.StagePanel;
import ga2.stage.ui.TournamentStagePanel;

import java.util.Arrays;

import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;
import raldelin.gfx.SkinModel;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.scp.KGLScript;
import raldelin.scp.KMethod;
import raldelin.scp.KScript;
import raldelin.scp.RaldelinScript;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class PlayerViewModel extends PlayerModel implements ViewModel{

	/**
	 * Loaded into kgl by the constructor and reloaded by kglScript and updateVoltageVisible after
	 * a script swap; checkScript searches it before the numbered gfx script files.
	 */
	public static final String DEFAULT_SCM = "/action/gfx.scm";
	/**
	 * Shared default animation per view action id, 38 slots. Slots the static block leaves unset
	 * (14, 25, 26, 29, 30, 31, 37) stay null, which is why setViewAction gives ids 30 and 31 a
	 * fallback and plays 25 from psd.fightingpose.
	 */
	static Animation defanime[] = new Animation[38];
	/**
	 * kgl is positioned by this model each frame and pvkgl holds the body view; the others are
	 * optional attachments, each null while not shown.
	 */
	KGLScriptModel kgl, pvkgl, vehiclekgl, weaponkgl, markkgl, chatmarkkgl, voicechatkgl, dogmarkkgl, optionkgl, homingkgl;
	int skeltype = 0;
	/**
	 * When true, updateAim treats every state as not aiming, so any existing aim marker is killed.
	 */
	public boolean disableaimview;
	/**
	 * aimkgl is created lazily by updateAim; aimtgt is the target seen on the previous frame so
	 * "targeton"/"targetoff" only play on a change; aimscm is chosen per basetype in
	 * createPlayerAction, and a null or empty value falls back to the style group's aim image.
	 */
	KGLScriptModel aimkgl;
	PlayerModel aimtgt;
	String aimscm;
	/**
	 * The face last requested, kept apart from the groggy substitution in changeFace so
	 * groggyStateChanged can apply it again.
	 */
	int faceidx;
	/**
	 * Current pitch in radians, eased toward topitch by updatePitch; pitchsync 0 eases back to
	 * level, 1 to 3 derive topitch from velocity in update().
	 */
	float pitch;
	int pitchsync;
	float topitch;
	/**
	 * While non-null, update() integrates rollv into roll every frame; while null, roll is slerped
	 * toward aimrot.
	 */
	Vector3D rollv;
	final Quaternion roll = new Quaternion();
	final Quaternion aimrot = new Quaternion();
	
	/**
	 * Foot joints found by _initkgl and used by checkFoot; a null joint never registers a step.
	 * The land flags hold each foot's last grounded state so only the transition to grounded
	 * triggers a step.
	 */
	JointModelBase.Joint lfoot, rfoot;
	boolean lfootland, rfootland;
	JointModelBase.Joint head;
	/**
	 * Per-instance copy of defanime overlaid with psd.anime; tmpanime is scratch space for the
	 * single-frame animation of action 36.
	 */
	Animation anime[], tmpanime = new Animation();
	/**
	 * Indexed by view action id. Each hand entry packs the left hand in the low 4 bits and the
	 * right hand in the next 4, so 0x21 gives left 1 and right 2.
	 */
	int face[], hand[];
	/**
	 * Multiplies the playback speed of the movement animations; taken from the vehicle data on
	 * riding and reset to 1 on riding off.
	 */
	float moveAnimeRatio = 1f;
	/**
	 * Set on the holding player by holdPosition and read by the held player's updateVMat; -1 parts
	 * means no joint, so only the offset and rotation apply.
	 */
	int holdviewparts = -1;
	final Vector3D holdviewpos = new Vector3D();
	final Quaternion holdviewrot = new Quaternion();
	boolean holdviewpartsrot;
	
	/**
	 * Visual offset that hides position corrections: processPlayerEvent sets it to the jump
	 * between the drawn and the new position, and update() shrinks it by 0.8 per frame until its
	 * squared length falls under 0.0005 (about 0.022 units), then zeroes it. A 1-unit offset is
	 * down to about 0.11 after 10 frames.
	 */
	final Vector3D vpos = new Vector3D();
	/**
	 * Shared by reference as extmat of every body model through _initkgl, so updateVMat moves them
	 * all by rewriting it in place.
	 */
	final Matrix vmat = new Matrix();
	VoiceSet voiceset;
	/**
	 * When false, a new avatar view gets neither the skills nor the stage mode.
	 */
	boolean showAccsEffects = true;
	
	int smode;
	/**
	 * Stage-time deadline after which update() reapplies setAccsVisible; 0 means nothing is
	 * pending, and accsVisibleMode clears it.
	 */
	int updateAccsVisibleTime;
	/**
	 * Only state 3 shows the speech mark; see setVoiceChatState.
	 */
	int voicechatstate;
	boolean clickable = true;
	public boolean ctroffcameraenabled;
	/**
	 * Toggled by mark values 9 and 10, which hide or show the current head mark without rebuilding
	 * it.
	 */
	boolean markvisible = true;
	/**
	 * Time of the last battle voice, used to space out the unflagged attack voices.
	 */
	int lastvoicetime;
	
	static{
		defanime[0] = new Animation(180, 184,  3, true); //idle
		defanime[1] = new Animation(10, 10, 15, false);
		defanime[2] = new Animation(15, 23, 22, true); //move
		defanime[3] = new Animation(25, 33, 22, true);
		defanime[12] = new Animation(35, 43, 20, true);
		defanime[13] = new Animation(45, 47, 10, false);
		defanime[4] = new Animation(50, 51, 12, false);
		defanime[5] = new Animation(51, 52, 12, false);
		defanime[6] = new Animation(52, 55,  5, false);
		defanime[7] = new Animation(56, 58,  5, false);
		defanime[8] = new Animation(60, 61, 12, false);
		defanime[9] = new Animation(61, 62, 12, false);
		defanime[10] = new Animation(62, 65,  5, false);
		defanime[11] = new Animation(156, 158,  5, false);
		defanime[18] = new Animation(245, 248, 15, false, "emo1");
		defanime[19] = new Animation(250, 251, 10, false, "emo1");
		defanime[34] = new Animation( 50, 55, 10, false, "emo3");
		defanime[20] = new Animation( 5, 5, 15, false, "emo1");
		defanime[21] = new Animation( 15, 23, 12, true);
		defanime[22] = new Animation( 15, 23, 18, true);
		defanime[23] = new Animation( 94, 96, 10, false);
		defanime[24] = new Animation( 86, 90, 9, true);
		defanime[15] = new Animation( 91, 93, 5, true);
		defanime[16] = new Animation( 94, 96, 10, false);
		defanime[17] = new Animation( 170, 172, 12, false);
		defanime[27]= new Animation(248, 248,  1, false, "emo1");
		defanime[28] = new Animation( 251, 251, 1, false, "emo1");
		defanime[35]= new Animation(60, 68, 2, true, "emo3");
		defanime[32]= new Animation(35, 43, 20, true);
		defanime[33] = new Animation( 62, 65,  5, false);
		defanime[36]= new Animation(91, 93, 5, true);
	}

	/**
	 * Filled as a side effect of getGuildIcon fetching guild data, so this stays null until that
	 * has run for a guild member.
	 */
	public String getGuildName() {
		return guildname;
	}
	private String guildname;
	/**
	 * Meant to be polled each frame. It returns null while the host is absent, the player has no
	 * guild, or the guild has no icon; otherwise it asks SkinManager for the icon and, if it is
	 * not yet a GLImage, registers it for loading and returns null. Once an image arrives it is
	 * wrapped, registered with GL and cached; that call still returns null and later calls return
	 * the cache.
	 */
	public Texture getGuildIcon(){
		if(GetAmped2.getAmped2()==null){
			return null;
		}
		UserInfo ui = GetAmped2.getAmped2().getUserInfo(userinfo.useridhash);
		if(ui==null){
			return null;
		}
		if(ui.guild==0){
			return null;
		}
		if(guildicon!=null){
			return guildicon;
		}
		GuildData gd = GetAmped2.getAmped2().invokeGetGuildData(ui.guild);
		guildname = gd.name;
		if(gd.iconid==0){
			return null;
		}
		SkinManager m = SkinManager.getManager();
		Object o = m.getSkin(gd.iconid);
		if(loadingguidicon){
			if(o==null){
				return null;
			}
			loadingguidicon = false;
		}
		if(o instanceof GLImage){
			guildicon = new GLImageTexture((GLImage)o);
			GLRegistry.register(guildicon);
		}else{
			loadingguidicon = true;
			m.registerLoading(gd.iconid);
		}
		return null;
	}
	private Texture guildicon;
	private boolean loadingguidicon;
	/**
	 * Loads the flag image for areahash on first use and caches it; if the resource can't be
	 * loaded areaicon stays null and the load is tried again on the next call. The GCTexture
	 * wrapper is registered with GL only while it has no GL id.
	 */
	public Texture getAreaFlag(){
		if(areahash==0){
			return null;
		}
		if(areaicon!=null){
			return areaicon;
		}
		String icon = "icon/flag/"+GameSetting.getSetting().getFlag(areahash);
		areaicon = Texture.fromResource(GameSetting.getSetting().getLocalResource(icon+".agi"));
		if(areaicon!=null){
			areaicon = new GCTexture(areaicon);
			if(areaicon.getID()==0){
				GLRegistry.register(areaicon);
			}
		}
		return areaicon;
	}
	private Texture areaicon;
	private int connectstate;
	public void setConnectState(int s){
		connectstate = s;
	}
	public int getConnectState(){
		return connectstate;
	}
	
	/**
	 * The AmpedScript binding lets the default script call back into this model. pvkgl starts as
	 * the same object as kgl, so until a vehicle or option view splits them every body call and
	 * every root call reach one model.
	 */
	public PlayerViewModel(int stagemode){
		super(stagemode);
		smode = stagemode;
		kgl = new KGLScriptModel();
		kgl.setData((ScriptModelData)ResourceManager.getContent(DEFAULT_SCM));
		kgl.setIgnoreLayerEnabled(true);
		if(kgl.getRaldelinScript() instanceof AmpedScript){
			((AmpedScript)kgl.getRaldelinScript()).setAmpedModel(this);
		}
		anime = new Animation[38];
		System.arraycopy(defanime, 0,anime, 0,38);
		face = new int[38];
		hand = new int[38];
		pvkgl = kgl;
	}

	/**
	 * The default branch of setMark picks a mark by group, so the mark is rebuilt after the group
	 * changes.
	 */
	public void setGroup(int g) {
		super.setGroup(g);
		setMark(mark);
	}

	public void setShowAccsEffects(boolean b) {
		showAccsEffects = b;
	}
	/**
	 * Rebuilds the body view from psd and pvd. Both branches return early, after refreshing only
	 * the voice set, when the current view reports through needsResetData that the data hasn't
	 * changed; that return skips marks, matrix and accessory updates too. Otherwise the old
	 * avatar's skin is disposed, a new view is built, the animation tables are refilled and the
	 * start animation, face and hands are applied.
	 */
	public void updatePlayerViewData() {
		if(npcid>0){
			voiceset = GameSetting.getSetting().getNPCInfo(npcid).getVoiceSet();
		}else{
			voiceset = userinfo.getVoiceSet();
		}
		double max,used;
		max = (double)(Runtime.getRuntime().maxMemory()/1000);
		used = (double)((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1000);
		// Any avatar view gets finishPartsView before either branch decides whether to keep or
		// replace it.
		if(pvkgl.getModel() instanceof PlayerAvatorView){
			PlayerAvatorView oldpv = (PlayerAvatorView)pvkgl.getModel();
			oldpv.finishPartsView();
		}
		kgl.absoluteshadow = false;
		// A special view replaces the avatar and uses psd.spaccs as its accessory.
		if(psd.specialview!=null){
			pvd.accs = (short)psd.spaccs;
			if(pvkgl.getModel() instanceof PlayerSpecialView){
				PlayerSpecialView oldpv = (PlayerSpecialView)pvkgl.getModel();
				if(!oldpv.needsResetData(pvd, psd)){
					pvkgl.voiceset = voiceset;
					return;
				}
			}
			if(pvkgl.getModel() instanceof PlayerAvatorView){
				PlayerAvatorView oldpv = (PlayerAvatorView)pvkgl.getModel();
				oldpv.disposeSkin();
			}
			PlayerSpecialView pv = new PlayerSpecialView();
			pv.setData(pvd, psd);
			pvkgl.setModel(pv);
			// Bounds are measured with an identity matrix, so they are in model space.
			Rect3D b = pvkgl.getModelBounds(r_1, m_1.init());
			pvkgl.setBoundBody(b);
			_initkgl(pvkgl);

			_setupAnime();
			// In lounge mode the start animation is action 31 when the skin defines it, otherwise
			// idle (0).
			int view = 0;
			if(getStage().isLoungeMode() && anime[31]!=null){
				view = 31;
			}
			if(anime[view].motion!=null){
				setMotion(anime[view].motion);
			}
			pvkgl.startAnimation(anime[view], 1f, pvkgl.getClock().getTime());
			changeFace(face[0]);
			changeHand(hand[0]&0x0f,(hand[0]>>>4)&0x0f);
			head = pvkgl.getJoint(3);

			pvkgl.setBlend(psd.blendmode);

			// "base" is the default body motion; any other name is loaded as a MotionData resource
			// and set on the special view's body directly, and a missing or non-motion resource is
			// ignored.
			if(psd.basemotion!=null && !psd.basemotion.equals("base")){
				Resource r = ResourceManager.getResource(psd.basemotion);
				if(r!=null){
					Object o = r.getContent();
					if(o instanceof MotionData){
						MotionData mot = (MotionData)o;
						SkinModel model = pv.getBody();
						if(model!=null){
							model.setMotionData(mot);
						}
					}
				}
			}
		}else{
			// Without a vehicle or option view, kgl is collapsed back onto the body model.
			if(vehiclekgl==null && optionkgl==null){
				kgl = pvkgl;
			}
			// Leaving an option view: the body is detached from the option script, kgl gets the
			// default script and the body model back, and the split is undone.
			if(optionkgl!=null && psd.optionview==null){
				GameSetting.getSetting().println("ArcadeMode \u30d1\u30f3\u30d1\u30fc\u30b9\u304b\u3089\u30c1\u30a7\u30f3\u30b8\u6642\u7528");
				kgl.removeConnection(pvkgl.srcconn);
				kgl.setData((ScriptModelData)ResourceManager.getContent(DEFAULT_SCM));
				kgl.setModel(pvkgl.getModel());
				pvkgl = kgl;
				optionkgl = null;
			}
			_setupAnime();
			pvd.accs = (short)psd.accs;
			if(pvkgl.getModel() instanceof PlayerAvatorView){
				PlayerAvatorView oldpv = (PlayerAvatorView)pvkgl.getModel();
				// Same early return as the special branch when the avatar data is unchanged.
				if(!oldpv.needsResetData(pvd, psd)){
					pvkgl.voiceset = voiceset;
					return;
				}
				oldpv.disposeSkin();
			}
			PlayerAvatorView pv = new PlayerAvatorView();
			if(showAccsEffects){
				pv.setSkills(psd.skill1, psd.skill2, psd.skill3);
				pv.setStageMode(smode);
			}
			pv.setData(pvd, psd);
			pv.setPlayerModel(this);
			pv.checkSkin();
			pv.replaceAvator();
			pvkgl.setModel(pv);
			Rect3D b = pvkgl.getModelBounds(r_1, m_1.init());
			pvkgl.setBoundBody(b);
			_initkgl(pvkgl);

			// The base motion is set first so a start animation without its own motion plays on
			// it.
			setMotion(psd.basemotion);
			int view = 0;
			if(getStage().isLoungeMode() && anime[31]!=null){
				view = 31;
			}
			if(anime[view].motion!=null){
				setMotion(anime[view].motion);
			}
			pvkgl.startAnimation(anime[view], 1f, pvkgl.getClock().getTime());
			changeFace(face[0]);
			changeHand(hand[0]&0x0f,(hand[0]>>>4)&0x0f);
			head = pvkgl.getJoint(3);
		}
		// Option view: the body model moves into a fresh, locked pvkgl sharing kgl's clock, kgl
		// loads the option script at psd.scale and carries the body at its "seat" joint. The pivot
		// is cleared because the seat joint now places the body, and optionkgl records the split
		// so the next call can undo it above.
		if(psd.optionview!=null && pvkgl!=null){
			KGLModel kglm = pvkgl.getModel();
			pvkgl = new KGLScriptModel();
			pvkgl.setEdge(true);
			pvkgl.setModel(kglm);
			pvkgl.updateMatrix();
			pvkgl.setClock(kgl.getClock());
			pvkgl.lock = true;
			pvkgl.updateMatrix();
			ScriptModelData optionsmd = (ScriptModelData)ResourceManager.getContent(psd.optionview);
			kgl.setData(optionsmd);
			kgl.scale.set(psd.scale, psd.scale, psd.scale);
			kgl.updateMatrix();
			
			JointModelBase.Joint j = kgl.findJoint("seat");
			kgl.addConnection(pvkgl,j);
			kgl.pivot = null;
			optionkgl = kgl;
			setMotion(psd.basemotion);
		}
		if(pvkgl!=null){
			pvkgl.voiceset = voiceset;
		}
		setMark(mark);
		setChatMark(chatmark);
		// Lounge NPCs start their configured emotion; the id is always passed negative, so 5 and
		// -5 both become -5.
		if(stage!=null && stage.isLoungeMode() && isNPC()){
			NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid);
			if(ni.loungeemotion!=0){
				processEmotion(PlayerEmotionEvent.create(this, ni.loungeemotion<0 ? ni.loungeemotion : -ni.loungeemotion));
			}
		}
		// Places the new model at once and applies the accessory visibility mode matching the
		// vehicle state.
		updateVMat();
		setAccsVisible();
	}
	/**
	 * Giving the model vmat as its external matrix lets updateVMat move it without touching the
	 * model. The pivot is the negated envboxbody offset. Lleg3 and Rleg3 may be missing, which
	 * leaves the foot joints null.
	 */
	private void _initkgl(KGLScriptModel m) {
		m.setEdge(true);
		m.setShadowState(2);
		m.extmat = vmat;
		m.pivot = new Vector3D(-envboxbody.x, -envboxbody.y, -envboxbody.z);
		if(stage!=null){
			m.setClock(stage.getClock());
		}
		lfoot = m.findJoint("Lleg3");
		rfoot = m.findJoint("Rleg3");
	}
	/**
	 * Resets the tables to defaults and overlays the skin's entries; null animations keep the
	 * default. Face and hand entries overwrite unconditionally, and psd arrays longer than 38
	 * entries throw ArrayIndexOutOfBoundsException. Faces 34 and 35 are forced to 6 and 5 whatever
	 * psd says.
	 */
	private void _setupAnime(){
		System.arraycopy(defanime, 0,anime, 0,defanime.length);
		if(psd.anime!=null){
			for(int l=0;l<psd.anime.length;l++){
				if(psd.anime[l]!=null){
					anime[l] = psd.anime[l];
				}
			}
		}
		Arrays.fill(face, 0);
		if(psd.face!=null){
			for(int l=0;l<psd.face.length;l++){
				face[l] = psd.face[l];
			}
		}
		face[34] = 6;
		face[35] = 5;
		Arrays.fill(hand, 0);
		if(psd.hand!=null){
			for(int l=0;l<psd.hand.length;l++){
				hand[l] = psd.hand[l];
			}
		}
	}
	// vehicle script names, indexed by view action id + 3
	static final String[] viewkm = {
		"attack", "damage", "die",
		"stop", "stop", "walk", "walk", "jump","jumpup","flow","land",
		"jump","jumpup","flow","land",
		"dash","breke","fall","aim","aimtarget","dbljump"
	};
	/**
	 * wspd is sampled before the superclass updates it. If it changed while action 2 or 12 is
	 * playing, laid is cleared so setViewAction doesn't skip the repeat and the animation restarts
	 * at the new rate, wspd for 2 and dspd for 12.
	 */
	void updateStatus(){
		float w = wspd;
		super.updateStatus();
		if(w!=wspd && ( laid==2 || laid==12)){
			int aid = laid;
			laid = -1;
			setViewAction(aid, 0,aid==2 ? wspd : dspd);
		}
		if(pvkgl!=null){
			pvkgl.voicepitch = psd.voicepitch;
		}
	}
	/**
	 * Basetypes 14 and 19 get their own aim marker script. The existing marker is killed so the
	 * next updateAim builds one from the new script.
	 */
	void createPlayerAction(){
		super.createPlayerAction();
		switch(basetype){
		case 14:
			aimscm = "/accs/sniper_rifle/target_sniper.scm";
			break;
		case 19:
			aimscm = "/efx/target/camera_finder.scm";
			break;
		default:
			aimscm = null;
			break;
		}
		if(aimkgl!=null){
			aimkgl.kill();
		}
		aimkgl = null;
		aimtgt = null;
	}
	/**
	 * Two ways to show a vehicle. With parts 18 it becomes the root: kgl loads the vehicle script
	 * at id.scale and carries a new locked pvkgl at its "seat" joint, scaled by 1/id.scale to
	 * cancel the vehicle scale, with fixed bounds. Otherwise the vehicle model is attached to the
	 * body at joint id.parts or the "Ritem" joint. Both paths then refill the animation tables,
	 * start any countdown script and take moveAnimeRatio.
	 */
	void rideVehicle(Object o){
		super.rideVehicle(o);
		VehicleContext i = vehicle;
				VehicleData id = GameSetting.getSetting().getVehicle(i.vehicleid);
				if(id!=null && pvkgl!=null){
					// The vehicle's vanish mask hides body parts while seated.
					if(id.parts==18){
						KGLModel m = pvkgl.getModel();
						if(m instanceof PlayerView){
							PlayerView pv = (PlayerView)m;
							pv.addVanishPartsMask(id.vanishparts);
						}
						pvkgl = new KGLScriptModel();
						pvkgl.setData(kgl.data);
						pvkgl.setIgnoreLayerEnabled(true);
						pvkgl.setEdge(true);
						pvkgl.setModel(m);
						pvkgl.setClock(kgl.getClock());
						pvkgl.lock = true;
						pvkgl.scale.set(1f/id.scale,1f/id.scale,1f/id.scale);
						pvkgl.updateMatrix();
						pvkgl.voiceset = voiceset;
						pvkgl.setBoundBody(kgl.getBoundBody());
						pvkgl.bounds.set(kgl.getBoundBody());
						pvkgl.setBoundUpdate(false);
						vehiclekgl = kgl;
						vehiclekgl.setData(id.getScriptModelData());
						vehiclekgl.scale.set(id.scale,id.scale,id.scale);
						vehiclekgl.updateMatrix();
						JointModelBase.Joint j = vehiclekgl.findJoint("seat");
						vehiclekgl.addConnection(pvkgl,j);
						vehiclekgl.pivot = null;
						vehiclekgl.voiceset = voiceset;
					}else{
						JointModelBase.Joint j = null;
						if(pvkgl.getModel() instanceof PlayerView){
							PlayerView pv = (PlayerView)pvkgl.getModel();
							if(id.parts!=-1) j = pv.getJoint(id.parts);
							if(j==null && pv.getBody()!=null){
								j = pv.getBody().findJoint("Ritem");
							}
						}
						KGLScriptModel m = id.getKGL();
						m.lock = true;
						m.setEdge(true);
						m.setShadowState(0);
						m.setClock(kgl.getClock());
						vehiclekgl = m;
						m.pos.add(id.offset);
						// Dividing by the player's scale keeps the attached model at id.scale in
						// the world: id.scale 2 on a player scaled 1.25 gives 1.6.
						m.scale.set(id.scale/scale.x,id.scale/scale.y,id.scale/scale.z);
						m.updateMatrix();
						pvkgl.addConnection(m,j);
						// Both spellings of the script name are tried; the second runs only when
						// the first isn't defined.
						if(!vehiclekgl.startScript("equipped")){
							vehiclekgl.startScript("equiped");
						}
					}
					vehiclekgl.setEdge(true);
					vehiclekgl.setIgnoreLayerEnabled(true);
					System.arraycopy(defanime, 0,anime, 0,defanime.length);
					if(psd.anime!=null){
						for(int l=0;l<psd.anime.length;l++){
							if(psd.anime[l]!=null){
								anime[l] = psd.anime[l];
							}
						}
					}
					Arrays.fill(face, 0);
					if(psd.face!=null){
						for(int l=0;l<psd.face.length;l++){
							face[l] = psd.face[l];
						}
					}
					face[34] = 6;
					face[35] = 5;
					Arrays.fill(hand, 0);
					if(psd.hand!=null){
						for(int l=0;l<psd.hand.length;l++){
							hand[l] = psd.hand[l];
						}
					}
					setMotion(psd.basemotion);
					
					checkcountdownItem();			
					moveAnimeRatio = id.moveAnimeRatio;

					// Seat-type vehicles restart the idle view action.
					if(id.parts==18){
						setViewAction(0);
					}
				}else{
					// An unknown vehicle id or a missing body model leaves no vehicle view.
					vehiclekgl = null;
				}
	}
	
	/**
	 * Undoes rideVehicle. For a root vehicle, kgl gets the body's script data, model and bounds
	 * back and the split is collapsed; for an attached one, the "useup" script runs when useup is
	 * set and the script exists, and the model is detached at once only otherwise. Both then
	 * reload the animation, face and hand tables as _setupAnime does.
	 */
	void rideOffVehicle(boolean useup){
		super.rideOffVehicle(useup);
		moveAnimeRatio = 1f;
		if(vehiclekgl==null){
		}else if(vehiclekgl==kgl){
			vehiclekgl.stopScript();
			if(pvkgl.getModel() instanceof PlayerView){
				PlayerView pv = (PlayerView)pvkgl.getModel();
				pv.resetVanishPartsMask();
			}
			vehiclekgl.removeConnection(pvkgl.srcconn);
			vehiclekgl = null;
			kgl.setData(pvkgl.data);
			kgl.setModel(pvkgl.getModel());
			kgl.setBoundBody(pvkgl.getBoundBody());
			kgl.bounds.set(pvkgl.getBoundBody());
			pvkgl = kgl;
			pvkgl.scale.set(1,1,1);
			pvkgl.pivot = new Vector3D(-envboxbody.x, -envboxbody.y, -envboxbody.z);
			setMotion("base");
		}else{
			if(!useup || !vehiclekgl.startScript("useup")){
				pvkgl.removeConnection(vehiclekgl.srcconn);
			}
			vehiclekgl = null;
			kgl.scale.set(1,1,1);
		}
		System.arraycopy(defanime, 0,anime, 0,defanime.length);
		if(psd.anime!=null){
			for(int l=0;l<psd.anime.length;l++){
				if(psd.anime[l]!=null){
					anime[l] = psd.anime[l];
				}
			}
		}
		Arrays.fill(face, 0);
		if(psd.face!=null){
			for(int l=0;l<psd.face.length;l++){
				face[l] = psd.face[l];
			}
		}
		face[34] = 6;
		face[35] = 5;
		Arrays.fill(hand, 0);
		if(psd.hand!=null){
			for(int l=0;l<psd.hand.length;l++){
				hand[l] = psd.hand[l];
			}
		}
	}
	
	/**
	 * The superclass's return value is treated as a countdown step and forwarded to countdownItem.
	 */
	protected int updateItemContext(int dt){
		int i = super.updateItemContext(dt);
		countdownItem(i);
		return i;
	}
	/**
	 * Steps 1, 3 and 5 start the matching vehicle countdown script; any other value starts nothing
	 * and is returned unchanged.
	 */
	int countdownItem(int i){
		switch(i){
		case 1: vehiclekgl.startScript("countdown_1");break;
		case 3: vehiclekgl.startScript("countdown_3");break;
		case 5: vehiclekgl.startScript("countdown_5");break;
		}
		return i;
	}
	/**
	 * Picks the tightest countdown script the vehicle defines for the remaining time in
	 * milliseconds. With 2500 ms left, the 1000 ms check fails, countdown_3 is tried and 3 is
	 * returned if it exists, else countdown_5 is tried. It returns -1 when nothing is left, above
	 * 5000 ms, or when no matching script exists.
	 */
	int checkcountdownItem(){
		if(vehicle.countdown<=0){
			return -1;
		}
		if(vehicle.countdown<=1000 && vehiclekgl.startScript("countdown_1")){
			return 1;
		}
		if(vehicle.countdown<=3000 && vehiclekgl.startScript("countdown_3")){
			return 3;
		}
		if(vehicle.countdown<=5000 && vehiclekgl.startScript("countdown_5")){
			return 5;
		}
		return -1;
	}
	public void setupScript(RaldelinScript s){
		super.setupScript(s);
		if(s instanceof KGLScript) ((KGLScript)s).setKGL(kgl);
	}
	/**
	 * Face (unless groggy), hands and body motion are reset before the script runs so it starts
	 * from the base pose.
	 */
	public boolean startScript(KScript ks, KMethod km, int dt) {
		if (!isGroggy()) {
			changeFace(0);
		}
		changeHand(0, 0);
		if (psd != null) {
			setMotion(psd.basemotion);
		}
		return super.startScript(ks, km, dt);
	}
	/**
	 * The stage clock only exists once the stage has started, so kgl is rebound to it here and the
	 * matrix and chat mark are refreshed.
	 */
	public void start(int t) {
		super.start(t);
		kgl.setClock(stage.getClock());
		updateVMat();
		setChatMark(chatmark);
	}
	public void drawDebugInfo(Scene s, GLGraphics g){}

	/**
	 * Per-frame view update. fdt is the elapsed time in seconds, taken before super.update runs;
	 * the foot offset is scaled by psd.scale unless the accessory disables that, and is dropped in
	 * state 128 for accessories that ask for it. Pitch, roll, footsteps, marks, matrices and
	 * visibility follow, and the return value comes from checkAlive.
	 */
	public boolean update() {
		float fdt = (stage.getTime()-time) * 0.001f;
		super.update();
		float offs_y = psd.footoffs;
		AccessoryData accs = GameSetting.getSetting().getAccs(psd.accs);
		if(accs == null || (accs != null && !accs.footoffs_scaledisabled)){
			offs_y *= psd.scale;
		}
		if(accs != null && accs.footoffs_disabled_state_sitdown && state == 128){
			offs_y = 0;
		}
		kgl.pos.set(0,offs_y, 0);
		// Modes 1 and 2 pitch along the vertical part of the velocity, mode 1 inverted: v=(0,1,1)
		// gives asin(0.707)=π/4, so -π/4 for mode 1. Mode 3 uses the horizontal fraction, so
		// v=(1,0,0) gives π/2. A zero velocity keeps the previous target.
		if(pitchsync>0){
			switch(pitchsync){
			case 1:
			case 2:
				if(!v.equals(0,0,0)){
					topitch = (float)Math.asin(KMath.clamp(v.y/v.length(), -1, 1))*(pitchsync==1 ? -1 : 1);
				}
				break;
			case 3:
				if(!v.equals(0,0,0)){
					topitch = (float)Math.asin(KMath.clamp((float)Math.sqrt((v.x*v.x+v.z*v.z)/v.lengthSq()), -1, 1)*1);
				}
				break;
			}
			updatePitch(topitch,fdt);
		}else{
			updatePitch(0,fdt);
		}
		if(pitch==0){
			kgl.rot.set(1,0,0,0);
		}else{
			Quaternion.getRotateQuaternion(pitch, 1, 0, 0, kgl.rot);
		}
		if(rollv!=null){
			float len = rollv.length();
			// Near-zero angular velocities are skipped to avoid dividing by a tiny length.
			if(len>0.0001f){
				v3_1.set(rollv).scale(1f/len);
				// rollv is in degrees per second
				Quaternion.getRotateQuaternion((len * 0.017453292f) * fdt, v3_1, q_1);
				q_1.synthesize(roll, roll);
				roll.normalize();
			}
		}
		// With no roll velocity, roll moves 30% of the way to aimrot each frame and snaps once w
		// and x are both within 0.01.
		if(!roll.equals(aimrot) && rollv==null){
			Quaternion.slerp(roll, aimrot, 0.3f, roll);
			if(Math.abs(roll.w-aimrot.w)<0.01f && Math.abs(roll.x-aimrot.x)<0.01f){
				roll.set(aimrot);
			}
		}
		if(!roll.isInit()){
			kgl.rot.synthesize(roll, kgl.rot);
		}
		// Footstep sounds play only in state 8 and while the model is in the camera.
		if(state == 8 && kgl.inCamera() && updateFootStep()){
			kgl.playSound(psd.footstepsnd, 2, -1, -1);
		}
		updateMark(false);
		updateVMat();
		vpos.scale(0.8f);
		if(vpos.lengthSq() < 0.0005f) vpos.set(0,0,0);
		// Attachments follow the root's visibility; head marks also honour markvisible.
		if(optionkgl!=null && pvkgl!=null) pvkgl.setVisible(optionkgl.isVisible());
		kgl.setVisible(!vanish&&visible);
		if(markkgl!=null) markkgl.setVisible(!vanish&&visible&&markvisible);
		if(dogmarkkgl!=null) dogmarkkgl.setVisible(!vanish&&visible);
		if(chatmarkkgl!=null) chatmarkkgl.setVisible(!vanish&&visible);
		if(voicechatkgl!=null) voicechatkgl.setVisible(!vanish&&visible);
		if(vehiclekgl!=null && pvkgl!=null) pvkgl.setVisible(!vanish&&visible);
		if(optionkgl!=null && pvkgl!=null){
			optionkgl.updateMatrix();
			optionkgl.updateBounds();
		}
		if(vehiclekgl!=null){
			vehiclekgl.updateMatrix();
			vehiclekgl.updateBounds();
		}
		// Only player-driven controllers show an aim marker; AI controllers never do.
		if(ctr!=null && !(ctr instanceof AiController)) updateAim();
		updateVoltageVisible();
		updateAccsVisible();
		checkAlive();
		return alive;
	}
	/**
	 * The server with a controller runs the superclass. Otherwise the client catches up in fixed
	 * steps: a gap over 10 s is cut to 20 ms, the gap is capped at min(3×lastdt, 120), and it is
	 * walked in 40 ms steps in lounge mode (while over 50) or 20 ms steps elsewhere (while over
	 * 30). With lastdt 40 and a 75 ms gap: three 20 ms steps, then a final 15.
	 */
	void updateAction() {
		if (stage.isServer()&&ctr!=null) {
			super.updateAction();
		}else{
			int t = stage.getTime();
			if(t-time<=0){
				return;
			}
			if(t-time>10000){
				time = t - 20;
			}
			int maxdt = Math.min(stage.lastdt*3, 120);
			int dt = Math.min(t-time, maxdt);
			if(stage.isLoungeMode()){
				for(;dt>50;){
					updateAction(40);
					time+=40;
					dt-=40;
					// Falling more than a second behind snaps time to the stage time instead of
					// replaying the gap.
					if(t-time>1000){
						time = t;
					}
				}
			}else{
				for(;dt>30;){
					updateAction(20);
					time+=20;
					dt-=20;
					if(t-time>1000){
						time = t;
					}
				}
			}
			if(dt<1){
				return;
			}
			updateAction(dt);
			time+=dt;
		}
	}
	
	/**
	 * A held player is drawn relative to its holder: the holder's matrix with its scale removed,
	 * then the held joint's full transform or only its position, depending on holdviewpartsrot,
	 * then the hold offset and rotation. The holder is cast to PlayerViewModel. Otherwise the
	 * matrix is the smoothing offset vpos applied before the model matrix.
	 */
	void updateVMat(){
		if(holder!=null && holder.holding==this){
			PlayerViewModel p = (PlayerViewModel)holder;
			JointModelBase.Joint j = p.kgl.getJoint(p.holdviewparts);
			vmat.set(p.kgl.mat);
			vmat.scale(1f/p.kgl.scale.x);
			if(j!=null){
				if(p.holdviewpartsrot){
					vmat.mult34(j.matrix);
				}else{
					v3_1.set(0,0,0).transform(j.matrix);
					vmat.translate(v3_1);
				}
			}
			vmat.translate(v3_1.set(p.holdviewpos).scale(1f/p.kgl.scale.x));
			vmat.rotate(p.holdviewrot);
		}else{
			vmat.init().translate(vpos).mult34(mat);
		}
		kgl.updateMatrix();
		kgl.updateBounds();
	}
	/**
	 * The pitch turns at 12 rad/s plus 6 per radian still to go, measured with KMath.getSubDir.
	 * From 0 toward 0.5 with fdt 0.02: step (12+3)×0.02=0.3, giving 0.3; next step 0.264 exceeds
	 * the 0.2 left, so it lands on 0.5.
	 */
	private void updatePitch(float topitch, float fdt){
		if(topitch!=pitch){
			float spd = 12;
			float k = 6;
			float d = KMath.unitdir(pitch);
			float td = KMath.unitdir(topitch);
			float sd = KMath.getSubDir(d, td);
			float dlen = Math.abs(sd);
			float dspd = (spd + k*dlen) * fdt;
			if(dspd<dlen){
				pitch = d + (dspd * (sd<0 ? -1 : 1));
			}else{
				pitch = td;
			}
		}
	}
	private boolean updateFootStep(){
		return updateFootStep(0.06f);
	}
	/**
	 * A step is the moment a foot drops below margin height (element 13 of the joint matrix).
	 * laststep stops the same foot from counting twice in a row, so steps alternate right and
	 * left. Invisible or off-camera players report no step and leave the flags untouched.
	 */
	private boolean updateFootStep(float margin){
		boolean step = false;
		if(vanish || !visible){
			return step;
		}
		if(!kgl.inCamera()){
			return false;
		}
		boolean b;
		if(laststep!=1 && (b=checkFoot(rfoot, v3_3, margin))!=rfootland){
			rfootland = b;
			if(b){
				laststep = 1;
				((StageClient)stage).stepEffect("", 0, v3_3, KMath.getVec(dir, 0, v3_2), this);
				step = true;
			}
		}
		if(laststep!=2 && (b=checkFoot(lfoot, v3_3, margin))!=lfootland){
			lfootland = b;
			if(b){
				laststep = 2;
				((StageClient)stage).stepEffect("", 0, v3_3, KMath.getVec(dir, 0, v3_2), this);
				step = true;
			}
		}
		return step;
	}
	/**
	 * out is written only when the foot counts as grounded, with the joint origin carried into
	 * world space through the model matrix.
	 */
	private boolean checkFoot(JointModelBase.Joint j, Vector3D out, float margin){
		if(j==null) return false;
		float y = j.matrix.e[13];
		if(y<margin){
			out.set(0,0,0).transform(j.matrix).transform(mat);
			return true;
		}
		return false;
	}
	/**
	 * Basetypes 1 and 11 shake the scene; 2 and 3 shake it unless the ridden vehicle sets
	 * nonLandQuake; the rest only get the landing effect. The landing sound plays in every case.
	 */
	void landStep(){
		switch(psd.basetype){
		case 1:
		case 11:
			((StageClient)stage).stepEffect("", 2, v3_3.set(pos.x, pos.y, pos.z), KMath.getVec(dir, 0, v3_2), this);
			kgl.scene.addQuake(kgl, 0, 0, 0, 1, 0);
			break;
		case 2:
		case 3:
			if(vehicle!=null && GameSetting.getSetting().getVehicle(vehicle.vehicleid).nonLandQuake){
				((StageClient)stage).stepEffect("", 2, v3_3.set(pos.x, pos.y, pos.z), KMath.getVec(dir, 0, v3_2), this);
			}else{
				((StageClient)stage).stepEffect("", 2, v3_3.set(pos.x, pos.y, pos.z), KMath.getVec(dir, 0, v3_2), this);
				kgl.scene.addQuake(kgl, 1, 0, 0, 1, 0);
			}
			break;
		case 25:
			((StageClient)stage).stepEffect("", 2, v3_3.set(pos.x, pos.y, pos.z), KMath.getVec(dir, 0, v3_2), this);
			break;
		default:
			((StageClient)stage).stepEffect("", 2, v3_3.set(pos.x, pos.y, pos.z), KMath.getVec(dir, 0, v3_2), this);
			break;
		}
		kgl.playSound(psd.landstepsnd, 2, -1, -1);
	}
	void breakStep(){		
		((StageClient)stage).stepEffect("", 3, v3_3.set(0,0,0), KMath.getVec(dir, 0, v3_2), this);
		kgl.playSound(psd.breakstepsnd, 2, -1, -1);
	}
	/**
	 * Aiming means state 4, 256 or 1024 unless disabled. With a target, the marker sits on the
	 * line from this player to it, 0.8 target radii short of its centre but at least 0.2 from this
	 * player: distance 5 with radius 1 puts it 4.2 away. Without a target it floats 1.8 units
	 * along the model's forward axis. The marker is killed as soon as aiming stops.
	 */
	private void updateAim(){
		boolean aiming = (state==4 || state==256 || state==1024)&&!disableaimview;
		if(aiming){
			if(aimkgl==null){
				StyleData.Group group = GameSetting.getSetting().style[psd.style].getGroup();
				ScriptModelData smd = (ScriptModelData)ResourceManager.getContent(RaldelinUtil.isNotEmpty(aimscm) ? aimscm : group.aimimage);
				aimkgl = new KGLScriptModel();
				aimkgl.setData(smd);
				aimkgl.setIgnoreLayerEnabled(true);
				aimkgl.scale.set(4,4,4);
				aimkgl.startScript("targetoff");
				kgl.scene.add(aimkgl);
			}
			PlayerModel t = getAimTarget();
			if(t!=null){
				if(aimtgt!=t){
					aimkgl.startScript("targeton");
				}
				v3_1.set(t.envbox.x,t.envbox.y,t.envbox.z).sub(envbox.x,envbox.y,envbox.z);
				float len = v3_1.length();
				v3_1.scale(Math.max(0.2f,len-t.envbox.r*0.8f)/len);
				aimkgl.pos.set(v3_1).add(envbox.x,envbox.y,envbox.z);
				// The marker faces back along the horizontal line to the target.
				KMath.aimQuaternion(v3_1.set(-v3_1.x,0,-v3_1.z), aimkgl.rot);
				//アングル狙撃は射角が違う
				if(action instanceof PlayerActionAngleSnipe){
					float actpitch = ((PlayerActionAngleSnipe)action).pitch;
					Quaternion.getHPBQuaternion(0, -actpitch, 0, q_1);
					aimkgl.rot.set(rot).synthesize(q_1);
				}
				aimtgt = t;
			}else{
				if(aimtgt!=null){
					aimkgl.startScript("targetoff");
				}
				//アングル狙撃は射角が違う
				if(action instanceof PlayerActionAngleSnipe){
					float actpitch = ((PlayerActionAngleSnipe)action).pitch;
					Quaternion.getHPBQuaternion(0, -actpitch, 0, q_1);
					aimkgl.rot.set(rot).synthesize(q_1);
					//上向くので少し位置調整
					v3_1.set(mat.e[8],mat.e[9],mat.e[10]);
					// The forward offset is split by the aim pitch: cos(pitch) scales x and z and
					// sin(pitch) sets the height, so pitch 0 keeps it level at full distance.
					v3_2.set(mat.e[8],v3_1.length(),mat.e[10]).scale(1.8f);
					v3_2.set((float)(v3_2.x * Math.cos(actpitch)),(float)(v3_2.y * Math.sin(actpitch)),(float)(v3_2.z * Math.cos(actpitch)));
					aimkgl.pos.set(v3_2).add(envbox.x,envbox.y,envbox.z);
				}else{
					aimkgl.rot.set(rot);
					aimkgl.pos.set(mat.e[8],mat.e[9],mat.e[10]).scale(1.8f).add(envbox.x,envbox.y,envbox.z);
				}
				aimtgt = null;
			}
			aimkgl.updateMatrix();
			aimkgl.updateBounds();
		}else{
			if(aimkgl!=null){
				aimkgl.kill();
				aimkgl = null;
				aimtgt = null;
			}
		}
	}
	/**
	 * Returns the marker's own position vector, which changes as the marker moves, or null when
	 * there is no marker.
	 */
	public Vector3D getAimKGLPos(){
		if(aimkgl==null) return null;
		return aimkgl.pos;
	}
	/**
	 * Modifier views aren't refreshed once the player is dead.
	 */
	void updateStatusModifier(){
		super.updateStatusModifier();
		if(isDead()) return;
		for(int l=0;l<modnum;l++){
			mods[l].updateView();
		}
	}
	/**
	 * Accessory visibility is refreshed 150 ms after recovery, except in state 128.
	 */
	public void recoverPlayer(){
		super.recoverPlayer();
		if(state!=128){
			updateAccsVisibleTime = time + 150;
		}
	}

	/**
	 * Returns the view to neutral after any script ends: pose (only when alive), laid cleared so
	 * the next view action isn't skipped, pitch sync off, colour and mixture 3 reset, roll
	 * velocity cleared and aimrot reset to identity so update() eases roll back, weapon hidden and
	 * skeleton 0.
	 */
	protected void scriptStopped(KScript ks, KMethod km, int mode){
		super.scriptStopped(ks, km, mode);
		if(!isDead()){
			setMotion(psd.basemotion);
			changeFace(0);
			changeHand(0,0);
		}
		laid = -1;
		pitchsync = 0;
		kgl.endIllusion();
		kgl.setColor(psd.defcolor);
		kgl.removeMixture(3);
		rollv = null;
		aimrot.set(1,0,0,0);
		hideItem();
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			PlayerView pv = (PlayerView)pvkgl.getModel();
			pv.changeSkeleton(0);
		}
	}
	/**
	 * Runs script method s on the root and, when split, on the body too. On a model that holds the
	 * default script, s is looked up with changeScript across the default and numbered gfx
	 * scripts, started, and the default script is loaded back afterwards. The split root runs s
	 * with its own script unchanged.
	 */
	void kglScript(String s){
		kgl.stopScript();
		ScriptModelData data = null;
		if(pvkgl==null || pvkgl==kgl){
			data = changeScript(kgl,s);
		}
		kgl.startScript(s);
		if(data!=null){
			kgl.initScript((ScriptModelData)ResourceManager.getContent(DEFAULT_SCM));
		}
		if(pvkgl!=null && pvkgl!=kgl){
			pvkgl.stopScript();
			data = changeScript(pvkgl,s);
			pvkgl.startScript(s);
			if(data!=null){
				pvkgl.initScript((ScriptModelData)ResourceManager.getContent(DEFAULT_SCM));
			}
		}
	}
	/**
	 * Returns the script data that defines s after loading it and binding this model to it, or
	 * null with the model left untouched.
	 */
	ScriptModelData changeScript(KGLScriptModel model,String s){
		ScriptModelData data = checkScript(s);
		if(data!=null){
			model.initScript(data);
			if(model.getRaldelinScript() instanceof AmpedScript){
				((AmpedScript)model.getRaldelinScript()).setAmpedModel(this);
			}
		}
		return data;
	}
	/**
	 * Searches the default script, then /action/gfx0.scm, gfx1.scm and on, stopping at the first
	 * index whose resource is missing, so a gap hides every later file.
	 */
	public ScriptModelData checkScript(String s){
		Object o = ResourceManager.getContent(DEFAULT_SCM);
		if(o instanceof ScriptModelData && checkData((ScriptModelData)o, s)){
			return (ScriptModelData)o;
		}
		for(int count = 0;(o = ResourceManager.getContent("/action/gfx"+count+".scm"))!=null;count++){
			if(o instanceof ScriptModelData && checkData((ScriptModelData)o, s)){
				return (ScriptModelData)o;
			}
		}
		return null;
	}
	/**
	 * Each check builds a throwaway script model just to look up the method.
	 */
	boolean checkData(ScriptModelData data, String s){
		KGLScriptModel model = new KGLScriptModel();
		model.initScript(data);
		if(model.getKMethod(s)!=null){
			return true;
		}
		return false;
	}

	
	/**
	 * A successful hit applies modifier 38 with the attack's attribute.
	 */
	public boolean giveDamage(AttackParam ap, Vector3D v, Vector3D q, AmpedModel attacker){
		boolean ret = super.giveDamage(ap, v, q, attacker);
		if(ret){
			applyStatusModifier(38, 2, ap.attr);
		}
		return ret;
	}
	public void holdGiveDamage(float d, boolean finish){
		super.holdGiveDamage(d, finish);
		if(currenttech!=null){
			applyStatusModifier(38, 2, currenttech.data.attr);
		}
	}
	/**
	 * Stored on the holder; the held player's updateVMat reads these through its holder reference.
	 */
	public void holdPosition(int parts, Vector3D v, Quaternion q, boolean setrot){
		holdviewparts = parts;
		holdviewpos.set(v);
		holdviewrot.set(q);
		holdviewpartsrot = setrot;
	}
	/**
	 * Acts only while the held player still points back to this holder; it is cast to
	 * PlayerViewModel.
	 */
	public void holdSetMotion(String s){
		if(holding!=null && holding.holder==this){
			((PlayerViewModel)holding).setMotion(s);
		}
	}
	/**
	 * Pins the held player's animation on frame f.
	 */
	public void holdAnime(float f, float dt){
		if(holding!=null && holding.holder==this){
			((PlayerViewModel)holding).kgl.anime(f, f, 1, false, dt);
		}
	}
	public KGLScriptModel getScriptModel() {
		return kgl;
	}
	public KGLScriptModel getPlayerViewKGL(){
		return pvkgl;
	}
	public KGLScriptModel getItemKGL(){
		return vehiclekgl;
	}
	public void setViewAction(int aid, int subid, float spd){
		setViewAction(aid, subid, spd, 0);
	}
	/**
	 * While a keyframe sequence runs, only calls with a non-zero subid get through. Looping
	 * movement actions (2, 12, 16, 21 to 24, 32) that repeat the last action aren't restarted and
	 * skip the accessory and vehicle actions. Face and hand change only when the action changes
	 * and the player isn't groggy.
	 */
	public void setViewAction(int aid, int subid, float spd, float rate){
		if(getRunningKFrame()!=null && subid==0) return;
		boolean accsviewaction = true;
		switch(aid){
		case 0:
			// Fades are slower (0.16 s) while time is before stresstime, else 0.06 s. Groggy
			// players use the groggy variants 1 and 3.
			float dt = time < stresstime ? 0.16f : 0.06f;
			__fadeinAnimation(isGroggy() ? 1 : 0, 1, dt, kgl.getClock().getTime());
			break;
		case 2:
			if(laid!=aid){
				dt = time < stresstime ? 0.16f : 0.06f;
				// Walk speed 5 at scale 1 and ratio 1 plays at 5×0.27=1.35.
				__fadeinAnimation(isGroggy() ? 3 : 2, spd/psd.scale*0.27f*moveAnimeRatio, dt, kgl.getClock().getTime());
			}else{
				accsviewaction = false;
			}
			break;
		case 4:
			__fadeinAnimation(4, 1, 0.05f, kgl.getClock().getTime());
			break;
		case 5:
			__fadeinAnimation(5, 1, 0.02f, kgl.getClock().getTime());
			rfootland = false;
			lfootland = false;
			// The feet are reset and checked with a wider 0.14 margin so the take-off registers as
			// a step.
			updateFootStep(0.14f);
			kgl.playSound(psd.jumpupsnd, 2, -1, -1);
			break;
		case 6:
			__fadeinAnimation(6, 1, 0.15f, kgl.getClock().getTime());
			break;
		case 7:
			__fadeinAnimation(7, 1, 0.02f, kgl.getClock().getTime());
			landStep();
			break;
		case 8:
			__fadeinAnimation(8, 1, 0.05f, kgl.getClock().getTime());
			break;
		case 9:
			__fadeinAnimation(9, 1, 0.02f, kgl.getClock().getTime());
			rfootland = false;
			lfootland = false;
			updateFootStep(0.14f);
			kgl.playSound(psd.jumpupsnd, 2, -1, -1);
			break;
		case 10:
			__fadeinAnimation(10, 1, 0.15f, kgl.getClock().getTime());
			break;
		case 11:
			__fadeinAnimation(11, 1, 0.02f, kgl.getClock().getTime());
			landStep();
			break;
		case 12:
			if(laid!=aid){
				// Speeds above 6.5 are compressed to 40%: 9 becomes 6.5+2.5×0.4=7.5, then ×0.2
				// gives 1.5.
				float spdv = spd <= 6.5f ? spd : (spd-6.5f)*0.4f + 6.5f;
				__fadeinAnimation(12, spdv/psd.scale*0.2f*moveAnimeRatio, 0.06f, kgl.getClock().getTime());
			}else{
				accsviewaction = false;
			}
			break;
		case 13:
			__fadeinAnimation(13, 1, 0.05f, kgl.getClock().getTime());
			breakStep();
			break;
		case 15:
			__fadeinAnimation(15, 1, 0.08f, kgl.getClock().getTime());
			break;
		case 16:
			if(laid!=aid){
				__fadeinAnimation(16, 1, 0.02f, kgl.getClock().getTime());
			}else{
				accsviewaction = false;
			}
			break;
		case 17:
			__fadeinAnimation(17, 1f, 0.04f, kgl.getClock().getTime());
			break;
		case 18:
			__fadeinAnimation(18, 1, 0.08f, kgl.getClock().getTime());
			break;
		case 19:
			__fadeinAnimation(19, 1, 0.08f, kgl.getClock().getTime());
			break;
		case 20:
			__fadeinAnimation(20, 1, 0.08f, kgl.getClock().getTime());
			break;
		case 21:
			if(laid!=aid)
				__fadeinAnimation(21, 1.0f / psd.scale * moveAnimeRatio, 0.08f, kgl.getClock().getTime());
			else accsviewaction = false;
			break;
		case 22:
			if(laid!=aid)
				__fadeinAnimation(22, 1.0f / psd.scale * moveAnimeRatio, 0.08f, kgl.getClock().getTime());
			else accsviewaction = false;
			break;
		case 23:
			if(laid!=aid){
				// A tech's charge animation, when one applies, replaces the default stand or walk
				// charge animation.
				if(!chargeAnimation(aid)){
					__fadeinAnimation(23, 1, 0.08f, kgl.getClock().getTime());
				}
			}else{
				accsviewaction = false;
			}
			break;
		case 24:
			if(laid!=aid){
				if(!chargeAnimation(aid)){  
					__fadeinAnimation(24, wspd/psd.scale*0.25f, 0.08f, kgl.getClock().getTime());
				}
			}else{
				accsviewaction = false;
			}
			break;
		case 25:
			// The fighting pose plays straight on kgl, not through the per-action tables; with no
			// pose nothing plays.
			if(psd.fightingpose!=null){
				FightingPose p = psd.fightingpose;
				setMotion(p.motion);
				kgl.fadeinAnimation(p.starttime, p.endtime, p.speed, p.loop, 0.04f, kgl.getClock().getTime());
			}
			break;
		case 27:
			__fadeinAnimation(27, 1, 0.08f, kgl.getClock().getTime());
			break;
		case 28:
			__fadeinAnimation(28, 1, 0.08f, kgl.getClock().getTime());
			break;
		case 29:
			superjump();
			break;
		case 30:
			if (anime[aid] != null) {
				__fadeinAnimation(aid, 1, 0.04f, kgl.getClock().getTime());
			} else {
				// aid is rewritten so face, hand and laid follow the animation actually played.
				aid = 17;
				__fadeinAnimation(17, 1, 0.04f, kgl.getClock().getTime());
			}
			break;
		case 31:
			dt = time <stresstime ? 0.16f : 0.06f;
			if(anime[aid] != null){
				__fadeinAnimation(31, 1, dt, kgl.getClock().getTime());
			}else{
				aid = 0;
				__fadeinAnimation(isGroggy() ? 1 : 0, 1, dt, kgl.getClock().getTime());
			}
			break;
		case 32:
			if(laid!=aid){
				float spdv = spd <= 6.5f ? spd : (spd-6.5f)*0.4f + 6.5f;
				__fadeinAnimation(32, spdv/psd.scale*0.2f*moveAnimeRatio, 0.06f, kgl.getClock().getTime());
			}else{
				accsviewaction = false;
			}
			break;
		case 33:
			__fadeinAnimation(33, 1, 0.2f, kgl.getClock().getTime());
			break;
		case 35:
			__fadeinAnimation(35, 1, 0.08f, kgl.getClock().getTime());
			break;
		case 34:
			__fadeinAnimation(34, 1, 0.08f, kgl.getClock().getTime());
			break;
		case 36:
			// hold a single frame at the given rate between start and end
			Animation a = anime[36];
			// Picks one frame at fraction rate between start and end: frames 91 to 93 at rate 0.5
			// hold frame 92.
			float sub = (a.endtime - a.starttime) * rate;
			float f = a.starttime + sub;
			tmpanime.set(f, f, a.speed, a.loop,0);
			tmpanime.motion = a.motion;
			dt = time <stresstime ? 0.16f : 0.06f;
			__fadeinAnimation(36, 1, dt, kgl.getClock().getTime(), tmpanime);
			break;
		}
		if (laid != aid && aid >= 0 && aid < face.length && !isGroggy()) {
			changeFace(face[aid]);
		}
		if (laid != aid && aid >= 0 && aid < hand.length && !isGroggy()) {
			changeHand(hand[aid] & 0x0f, (hand[aid] >>> 4) & 0x0f);
		}
		// Set before the accessory and vehicle calls so they see this action as current.
		laid = aid;
		if (pvkgl != null && pvkgl.getModel() instanceof PlayerView && accsviewaction) {
			((PlayerView) pvkgl.getModel()).accsViewAction(aid, subid, spd);
		}
		if (vehiclekgl != null && accsviewaction) {
			vehicleViewAction(aid);
		}
	}
	/**
	 * Plays the stop (23) or walk charge animation of the tech at chargeatk, returning false when
	 * the action isn't a battle action, the index is out of range or the tech has no such
	 * animation.
	 */
	private boolean chargeAnimation(int aid){
		if(!(action instanceof PlayerActionBattle)){
			return false;
		}
		PlayerActionBattle b = (PlayerActionBattle)action;
		if(b.chargeatk<0 || b.chargeatk>=psd.tec.length){
			return false;
		}
		TechData d = psd.tec[b.chargeatk].data;
		if(d==null) return false;
		Animation a = aid==23 ? d.chargeanime_stop : d.chargeanime_walk;
		if(a!=null){
			if(a.motion==null){
				setMotion(psd.basemotion);
			}else{
				setMotion(a.motion);
			}
			kgl.fadeinAnimation(a, 1, 0.08f, time);
			if(pvkgl!=null && pvkgl!=kgl){
				pvkgl.fadeinAnimation(a, 1, 0.08f, kgl.getClock().getTime());
			}
			return true;
		}
		return false;
	}
	private void __fadeinAnimation(int i, float spd, float ft, int time){
		__fadeinAnimation(i, spd, ft, time, null);
	}
	/**
	 * A null customanime plays the table entry for i. The animation's motion, or the base motion
	 * if it has none, is set first. Accessories with fixviewspeed always play at speed 1, and a
	 * split body model mirrors the animation at speed 1 with a 0.08 s fade.
	 */
	private void __fadeinAnimation(int i, float spd, float ft, int time, Animation customanime){
		Animation a;
		if(customanime!=null){
			a = customanime;
		}else{
			a = anime[i];
		}
		if(a.motion==null){
			setMotion(psd.basemotion);
		}else{
			setMotion(a.motion);
		}
		AccessoryData accs = GameSetting.getSetting().getAccs(psd.accs);
		kgl.fadeinAnimation(a, accs!=null && accs.fixviewspeed ? 1 : spd, ft, time);
		if(pvkgl!=null && pvkgl!=kgl){
			pvkgl.fadeinAnimation(a, 1, 0.08f, kgl.getClock().getTime());
		}
	}
	private void superjump() {
		setMotion("accs5");
		kgl.anime(10, 12, 15, false);
		kgl.vibe(0, -0.05f, 0, 150, 200);
		accsScript("superjump");
		kgl.playSound(424, 1, -1, -1);
	}
	/**
	 * Does nothing here; action 25 of setViewAction plays the fighting pose.
	 */
	public void resetFightingPose(){
	}
	public void processFightingPose(int dt){
	}
	/**
	 * A repeated name is ignored. motion starts as "-" so the first real name always reaches the
	 * view; the name is recorded even when the body isn't a PlayerView.
	 */
	public void setMotion(String type){
		if(motion.equals(type)) return;
		motion = type;
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			PlayerView pv = (PlayerView)pvkgl.getModel();
			pv.setBodyMotion(type);
		}
	}
	/**
	 * Starts continuous rolling, which update() integrates until rotate or scriptStopped clears
	 * rollv.
	 */
	public void roll(Vector3D r, int dt){
		rollv = new Vector3D(r);
	}
	/**
	 * Snaps the roll and makes it the resting target.
	 */
	public void rotate(Quaternion r){
		rollv = null;
		roll.set(r);
		aimrot.set(r);
	}
	/**
	 * Only the target changes; update() slerps roll toward it.
	 */
	public void rotate(Quaternion r, int dt){
		rollv = null;
		aimrot.set(r);
	}
	public void pitchSync(int dir){
		pitchsync = dir;
	}
	/**
	 * Face 0 shows as 7 while groggy.
	 */
	public void changeFace(int i){
		faceidx = i;
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			PlayerView pv = (PlayerView)pvkgl.getModel();
			pv.changeFace(isGroggy() && i==0 ? 7 : i);
		}
	}
	public void changeHand(int lh, int rh) {
		if (pvkgl != null && pvkgl.getModel() instanceof PlayerView) {
			PlayerView pv = (PlayerView) pvkgl.getModel();
			pv.changeHand(lh, rh);
		}
	}
	public void  changeSkeleton(int type){
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			PlayerView pv = (PlayerView)pvkgl.getModel();
			pv.changeSkeleton(type);
		}
	}
	public void setVisibleMask(int mask){
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			PlayerView pv = (PlayerView)pvkgl.getModel();
			pv.setVisibleMask(mask);
		}
	}
	/**
	 * The face is reapplied for the new groggy state, and idle or walk restarts to switch between
	 * the normal and groggy animations.
	 */
	public void groggyStateChanged(boolean b){
		changeFace(faceidx);
		if(laid==0 || laid==2){
			int laid = this.laid;
			this.laid = -1;
			setViewAction(laid, 0, wspd);
		}
	}
	/**
	 * Attaches the weapon of attackingwpid at the "Ritem" joint, at the weapon's scale relative to
	 * the player, and starts its "showweapon" script; it stops silently without a body model or
	 * weapon data.
	 */
	public void showItem(int part){
		if(pvkgl==null){
			return;
		}
		WeaponData d = GameSetting.getSetting().getWeapon(attackingwpid);
		if(d==null){
			return;
		}
		JointModelBase.Joint j = null;
		if(pvkgl.getModel() instanceof PlayerView){
			PlayerView pv = (PlayerView)pvkgl.getModel();
			if(pv.getBody()!=null){
				j = pv.getBody().findJoint("Ritem");
			}
		}
		KGLScriptModel m = d.getKGL();
		m.lock = true;
		m.setEdge(true);
		m.setShadowState(0);
		m.setClock(kgl.getClock());
		weaponkgl = m;
		m.scale.set(d.scale/scale.x,d.scale/scale.y,d.scale/scale.z);
		m.updateMatrix();
		pvkgl.addConnection(m,j);
		weaponkgl.startScript("showweapon");
	}
	/**
	 * The weapon's "end" script runs if defined; only without it is the model detached at once.
	 */
	public void hideItem(){
		if(pvkgl!=null && weaponkgl!=null){
			if(!weaponkgl.startScript("end")){
				pvkgl.removeConnection(weaponkgl.srcconn);
			}
			weaponkgl = null;
		}
	}
	public void turnTo(float vx, float vz, boolean set){
		super.turnTo(vx, vz, set);
		if(set) updateVMat();
	}
	public void turnToAttack(){
		super.turnToAttack();
		updateVMat();
	}
	/**
	 * This and the following accs and head methods forward to the body view and do nothing when it
	 * isn't a PlayerView.
	 */
	public void accsAnime(float sf, float ef, float sp, boolean loop, float ft, long time){
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			((PlayerView)pvkgl.getModel()).accsAnime(sf,ef,sp,loop,ft,time);
		}
	}
	public void accsAnime(int parts, float sf, float ef, float sp, boolean loop, float ft, long time){
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			((PlayerView)pvkgl.getModel()).accsAnime(parts, sf,ef,sp,loop,ft,time);
		}
	}
	/**
	 * A pending timed refresh is applied first so it can't later overwrite this explicit change.
	 */
	public void accsVisible(int parts, boolean v){
		if(updateAccsVisibleTime>0) setAccsVisible();
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			((PlayerView)pvkgl.getModel()).accsVisible(parts, v);
		}
		updateAccsVisibleTime = 0;
	}
	public void accsVisibleSwitch(boolean b){
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			((PlayerView)pvkgl.getModel()).accsVisibleSwitch(b);
		}
	}
	public void accsScript(String s){
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			((PlayerView)pvkgl.getModel()).accsScript(s);
		}
	}
	public void accsScript(int parts, String s){
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			((PlayerView)pvkgl.getModel()).accsScript(parts, s);
		}
	}
	public void headAnime(float sf, float ef, float sp, boolean loop, float ft, int time){
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			((PlayerView)pvkgl.getModel()).headAnime(sf,ef,sp,loop,ft);
		}
	}
	private int updateVoltageVisibleTime;
	/**
	 * Replays "voltage4" at most once per second while visible at voltage level 3;
	 * voltageStateChanged arms the first deadline.
	 */
	public void updateVoltageVisible(){
		if(updateVoltageVisibleTime>0 && updateVoltageVisibleTime<time && !vanish && visible && voltagelv==3){
			kgl.initScript((ScriptModelData)ResourceManager.getContent(DEFAULT_SCM));
			kgl.startScript("voltage4");
			updateVoltageVisibleTime = time+1000;
		}
	}
	/**
	 * Mode -4 with a vehicle, -1 otherwise.
	 */
	public void setAccsVisible(){
		if(vehiclekgl!=null){
			accsVisibleMode(-4);
		}else{
			accsVisibleMode(-1);
		}
	}
	public void setAccsVisibleTime(int t){
		updateAccsVisibleTime = time+t;
	}
	private void updateAccsVisible(){
		if(updateAccsVisibleTime>0 && time>updateAccsVisibleTime){
			setAccsVisible();
		}
	}
	public void accsVisibleMode(int v){
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			((PlayerView)pvkgl.getModel()).accsVisibleMode(v);
		}
		updateAccsVisibleTime = 0;
	}
	/**
	 * Previews a skin on a cloned user info with the body, face, head and deco ids from the skin
	 * and skin 0, then hands the skin data itself to the avatar view.
	 */
	public void tryonSkin(PlayerSkinCipherData skin){
		UserInfo ui = userinfo.clone();
		ui.body = (short)skin.bodyid();
		ui.face = (short)skin.faceid();
		ui.head = (short)skin.headid();
		ui.deco = (short)skin.decoid();
		ui.skin = 0;
		setUserInfo(ui, null, true);
		recoverPlayer();
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerAvatorView){
			((PlayerAvatorView)pvkgl.getModel()).setSkin(skin);
			((PlayerAvatorView)pvkgl.getModel()).replaceAvator();
		}
	}
	/**
	 * The method name is the prefix followed by the index: "x" with 2 runs "x2".
	 */
	void chargeAttackGained(String scp, int ci){
		kglScript(scp+ci);
	}
	/**
	 * The offset of 3 maps action ids -3 to 17 onto viewkm: -3 gives "attack", 0 "stop", 2 "walk",
	 * 12 "dash". Ids outside that range start nothing.
	 */
	void vehicleViewAction(int aid){
		aid += 3;
		if(vehiclekgl!=null && aid>=0 && aid<viewkm.length){
			vehiclekgl.startScript(viewkm[aid]);
		}
	}
	public void startVehicleScript(String str){
		if(vehiclekgl!=null){
			vehiclekgl.startScript(str);
		}
	}
	public void gutsEfx(int i){
		switch(i){
		case 0:
			kglScript("gutsDmg");
			break;
		case 1:
			kglScript("skill_onset");
			break;
		}
	}
	/**
	 * Events without a position are ignored, superclass included. vpos becomes the drawn position
	 * minus the new one, so the model starts where it was drawn and slides in: drawn at x 0, new
	 * at x 1.5 gives vpos.x -1.5. Vertical jumps beyond ±6 and horizontal ones over 2 units are
	 * not smoothed.
	 */
	public void processPlayerEvent(PlayerEvent e){
		if(e.hasPosition()){
			v3_1.set(pos).add(vpos);
			vpos.set(v3_1).sub(e.x, e.y, e.z);
			if(vpos.y<-6 || vpos.y>6) vpos.y = 0;
			if(vpos.lengthSq()>4) vpos.set(0,vpos.y,0);
			super.processPlayerEvent(e);
		}
	}
	/**
	 * Voice priority: flag 0x80 plays voice 4, tech requirement bit 0x800 voice 3, flag 0x40 voice
	 * 1; states 8, 272, 512 and 1024 play voice 2 at most once per second, any other state voice 0
	 * at most once per 2 s. lastvoicetime is updated even when death suppresses the voice.
	 */
	public boolean processPlayerAttackEvent(PlayerAttackEvent e){
		super.processPlayerAttackEvent(e);
		if(currenttech!=null && pvkgl!=null){
			if(pvkgl.getModel() instanceof PlayerView){
				((PlayerView)pvkgl.getModel()).accsViewAction(-3, 0, 1);
			}
			if((lastattackflags & 0x80)!=0){
				if(!isDead())
					pvkgl.playBattleVoice(4, true, vehiclekgl==null);
				lastvoicetime = time;
			}else if((currenttech.data.requires & 0x800)!=0){
				if(!isDead())
					pvkgl.playBattleVoice(3, true, vehiclekgl==null);
				lastvoicetime = time;
			}else if((lastattackflags & 0x40)!=0){
				if(!isDead())
					pvkgl.playBattleVoice(1, true, vehiclekgl==null);
				lastvoicetime = time;
			}else if(state==8 || state==272 || state==512 || state==1024){
				if(time>lastvoicetime+1000){
					if(!isDead())
						pvkgl.playBattleVoice(2, false, vehiclekgl==null);
					lastvoicetime = time;
				}
			}else{
				if(time>lastvoicetime+2000){
					if(!isDead())
						pvkgl.playBattleVoice(0, false, vehiclekgl==null);
					lastvoicetime = time;
				}
			}
			if(currenttech.data!=null && currenttech.data.accsvanish!=0){
				// The complement of accsvanish is passed as the visibility mode.
				accsVisibleMode(~currenttech.data.accsvanish);
			}
		}
		return false;
	}

	/**
	 * dmg is taken before the superclass updates HP. Hit script 32768 keeps the current motion and
	 * plays the hit sound plus a vibration when HP fell. Hit voices are random: flag 0 plays with
	 * 40% chance, flag 4 with 70%. The guard check runs only for the player this client controls,
	 * and modifier 37 is applied on every attacked event.
	 */
	public boolean processPlayerAttackedEvent(PlayerAttackedEvent e){
		if(e.hitscp != 32768){
			setMotion(psd.basemotion);
		}
		boolean dmg = HP>e.HP;
		super.processPlayerAttackedEvent(e);
		hitefx = ((StageClient)stage).hitEffect(kgl, e.hitefx, e.hsflag, e.hx+pos.x, e.hy+pos.y, e.hz+pos.z, e.vx,e.vy,e.vz);
		if(e.hitscp==32768 && kgl!=null){
			if(hitefx!=null) kgl.playSound(hitefx.hitsnd, 1, -1, -1);
			if(dmg){
				kgl.vibe(0,0,0.012f,120,200);
			}
		}
		if(pvkgl!=null){
			double d = Math.random();
			switch(e.hsflag){
				case 0:
					if(d>0.6){
						pvkgl.playBattleVoice(5, false, vehiclekgl==null);
					}
					break;
				case 2:
					pvkgl.playBattleVoice(6, true, vehiclekgl==null);
					break;
				case 3:
					pvkgl.playBattleVoice(12, false, vehiclekgl==null);
					break;
				case 4:
					if(d>0.3){
						pvkgl.playBattleVoice(5, false, vehiclekgl==null);
					}
					break;
			}
		}
		if(ctr!=null){
			switch(e.hsflag){
			case 0:
			case 4:
			case 6:
			case 8:
				ctr.forceFeedBack(2);
				break;
			case 1:
			case 2:
				ctr.forceFeedBack(3);
				break;
			case 3:
				ctr.forceFeedBack(4);
				break;
			case 5:
			case 7:
				ctr.forceFeedBack(1);
				break;
			}
		}
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			switch(e.hsflag){
			case 0:
			case 1:
			case 2:
			case 4:
			case 6:
			case 8:
				((PlayerView)pvkgl.getModel()).accsViewAction(-2, 0, 1);
				break;
			case 3:
				((PlayerView)pvkgl.getModel()).accsViewAction(-1, 0, 1);
				break;
			}
		}
		if(con!=null && con.getPlayerID()==getID()){		
			AmpedModel attacker = stage.getModel(e.attacker);
			if(attacker instanceof PlayerModel){
				GuardParam gp = new GuardParam();
				PlayerModel pm = (PlayerModel)attacker;
				boolean res = applyStatusModifier(26, pm.psd.monstertype,
						new Object[]{gp, pm.psd.level, stage.currentepkind});
				if(res){
					kglScript("skill_onset");
				}
			}
		}

		applyStatusModifier(37,0,null);
		return false;
	}
	public boolean processHoldDamage(BasicAmpedEvent e){
		super.processHoldDamage(e);
		if(ctr!=null) ctr.forceFeedBack(3);
		return false;
	}
	public boolean processPlayerScript(PlayerScriptEvent e){
		setMotion(psd.basemotion);
		return super.processPlayerScript(e);
	}
	public void processEmotionKGLset(KScript ks) {
		if(ks instanceof KGLScript) ((KGLScript)ks).setKGL(kgl);
	}
	/**
	 * Rank-up arguments are refused before the superclass sees them.
	 */
	public boolean processEmotion(PlayerEmotionEvent e){
		if(isRankup(e.argv)){
			return false;
		}
		boolean ret = super.processEmotion(e);
		if(vehicle==null)accsVisibleMode(-4);
		return ret;
	}
	/**
	 * Only a rise to voltage 3 runs "voltage3", arms the repeating "voltage4" one second later and
	 * plays voice 11.
	 */
	void voltageStateChanged(int oldvol, int voltage){
		super.voltageStateChanged(oldvol, voltage);
		if(voltage>oldvol && voltage==3){
			kglScript("voltage"+voltage);			
			updateVoltageVisibleTime = time+1000;
			if(pvkgl!=null){
				pvkgl.playBattleVoice(11, false, vehiclekgl==null);				
			}
		}
	}
	public boolean getStageItem(StageItem.Context sictx){
		if(!super.getStageItem(sictx)){
			return false;
		}
		Attack a = sictx.getAttack();
		if(a instanceof AttackView && ((AttackView)a).kgl!=null){
			((AttackView)a).kgl.playSound(418, 0, -1, -1);
		}
		kglScript("itemcharge");
		return true;
	}
	public boolean processRevive(PlayerScriptEvent e){
		boolean b = super.processRevive(e);
		changeFace(0);
		accsVisibleSwitch(true);
		if(con!=null) con.getCamerawork().setTarget(this);
		if(pvkgl!=null && pvkgl.getModel() instanceof PlayerView){
			PlayerView pv = (PlayerView)pvkgl.getModel();
			pv.accsAnime(0, 0, 1, false, 0, pv.getClock().getTime());
			pv.accsScript("start");
		}
		return b;
	}
	public boolean processUpdateUserInfo(BasicAmpedEvent e) {
		super.processUpdateUserInfo(e);
		kgl.removeMixture(0);
		kgl.removeMixture(1);
		kgl.removeMixture(2);
		return false;
	}
	public boolean processTryonUserInfo(BasicAmpedEvent e) {
		super.processTryonUserInfo(e);
		setMark(mark);
		return false;
	}
	public boolean processPlayerMark(BasicAmpedEvent e) {
		super.processPlayerMark(e);
		setMark(mark);
		return false;
	}
	public void setMark(){
		setMark(mark);
	}
	/**
	 * The result is the shared scratch rectangle r_1, overwritten by the next bounds call.
	 */
	public Rect3D getModelBounds(){	
		return kgl.getModelBounds(r_1, m_1.init());
	}
	/**
	 * Head marks stack above the model top plus 0.135, the dog rank mark first and the main mark
	 * 0.5 higher; on a split model the seat height is added to the body's top. In lounge mode they
	 * move only on fix, when created. Chat and speech marks sit right of the bounds, the speech
	 * mark 0.4 lower, and are counter-rotated by the facing plus the camera's horizontal heading.
	 */
	private void updateMark(boolean fix){
		Rect3D r = null;
		if((fix||!stage.isLoungeMode()) && ((markkgl!=null && markkgl.extmat!=null) || (dogmarkkgl!=null && dogmarkkgl.extmat!=null))){
				r = kgl.getModelBounds(r_1, m_1.init());
				float marky = r.y + r.s + 0.135f;
				if(pvkgl!=null){
					JointModelBase.Joint j = kgl.findJoint("seat");
					if(j!=null){
						r = pvkgl.getModelBounds(r_1, m_1.init());
						marky = j.matrix.e[13] + r.y + r.s + 0.135f;
					}
				}
				if(dogmarkkgl!=null && dogmarkkgl.extmat!=null) {
					// Marks hang off kgl, so dividing by kgl's scale keeps them at a fixed world
					// size.
					dogmarkkgl.extmat.init().translate(0, marky, 0).scale(1f/kgl.scale.x);
					dogmarkkgl.updateMatrix();
					marky += 0.5f;
				}
				if(markkgl!=null && markkgl.extmat!=null) {
					markkgl.extmat.init().translate(0, marky, 0).scale(1f/kgl.scale.x);
					markkgl.updateMatrix();
				}
		}
		if((chatmarkkgl!=null && chatmarkkgl.extmat!=null) || (voicechatkgl!=null && voicechatkgl.extmat!=null)){
			if(r==null){
				r = kgl.getModelBounds(r_1, m_1.init());
			}
			float markx = r.x + r.r + 0.115f;
			float marky = r.y + r.s + 0.125f;
			float dd = dir;
			if(con!=null) {
				v3_1.set(con.camera.foward).y = 0;
				dd += (float)Math.atan(v3_1.normalize().dot(1,0,0));
			}
			if(chatmarkkgl!=null){
					chatmarkkgl.extmat.init().rotate(-dd, 0, 1, 0).
				translate(markx, marky, -0.1f).scale(1f/kgl.scale.x);
				chatmarkkgl.updateMatrix();
			}
			if(voicechatkgl!=null){
				voicechatkgl.extmat.init().rotate(-dd, 0, 1, 0).
				translate(markx, marky-0.4f, -0.1f).scale(1f/kgl.scale.x);
				voicechatkgl.updateMatrix();
			}
		}
	}
	/**
	 * The dog rank mark is handled first for every value. Values 9 and 10 keep the current head
	 * mark and only hide or show it; any other value removes it and builds the mark for the value,
	 * or for the group and then the user role when the value has none of its own. Values 20 to 39
	 * therefore also reach the group marks.
	 */
	public void setMark(int i){
		setDogMark(i);
		if(markkgl!=null && i!=9 && i!=10){
			kgl.removeConnection(markkgl.srcconn);
			markkgl = null;
		}
		String scm = null;
		switch(i){
		case 1:
			scm = "/efx/mark/playermenu.scm";
			break;
		case 2:
			scm = "/efx/mark/playershopping.scm";
			break;
		case 4:
			// Stage mode 27 shows no NPC mark.
			if(stage.getStageMode()!=27)
			scm = "/efx/mark/npc.scm";
			break;
		case 5:
			if(!isVisible()){
				System.out.println("MARK_AUTOENTRY:isVisible()="+isVisible()+"!!!!!");
				setVisible(true);
			}
			scm = "/efx/mark/autoentry.scm";
			break;
		case 11:
			if(!isVisible()){
				System.out.println("MARK_AUTOENTRY_GUILD:isVisible()="+isVisible()+"!!!!!");
				setVisible(true);
			}
			scm = "/efx/mark/autoentry_guild.scm";
			break;
		case 12:
			scm = "/efx/mark/automatch_guild.scm";
			break;
		case 6:
			scm = "/efx/mark/automatch.scm";
			break;
		case 7:
			scm = "/efx/mark/autoentry_duel.scm";
			break;
		case 8:
			scm = "/efx/mark/automatch_duel.scm";
			break;
		case 9:
			markvisible = false;
			scm = null;
			break;
		case 10:
			markvisible = true;
			scm = null;
			break;
		default:
			switch(getGroup()){
			case 1:
				scm = "/efx/mark/team1.scm";
				break;
			case 2:
				scm = "/efx/mark/team2.scm";
				break;
			case 4:
				NPCInfo ni = GameSetting.getSetting().getNPCInfo(npcid);
				if(NPCInfo.npcIDName(npcid, true).indexOf("GUA")>=0) scm = "/efx/mark/guardtarget.scm";
				else if(ni!=null && ni.guagetype!=0 && npcid==NPCInfo.id("STR1",17)) scm = null;
				else scm = "/efx/mark/megaforce.scm";
				break;
			case 10:
				scm = "/efx/mark/teamrnd.scm";
				break;
			default:
				break;
			}
			// groups without a mark of their own fall back to the user marks
			if(scm==null){
				if(tryonUserInfo!=null){
					scm = "/efx/mark/fit_edit.scm";
				}else if(userinfo!=null){
					if(userinfo.isGM()){
						scm = "/efx/mark/gm.scm";
					}else if(userinfo.isGMAssistant()){
						scm = "$efx/mark/gmassistant.scm";
					}else if(userinfo.isDevelopper()){
						scm = "/efx/mark/dev.scm";
					}else if(isPartyMember()){
						scm = "/efx/mark/party.scm";
					}
				}
			}
			break;
		}
		if(scm!=null){
			ScriptModelData smd = null;
			// a leading '$' selects a local resource
			if(scm.startsWith("$")){
				Resource r = GameSetting.getSetting().getLocalResource(scm.substring(1));
				if(r!=null){
					smd = (ScriptModelData)r.getContent();
				}
			}
			if(smd==null){
				smd = (ScriptModelData)ResourceManager.getContent(scm);
			}
			markkgl = new KGLScriptModel();
			markkgl.extmat = new Matrix();
			markkgl.setData(smd);
			markkgl.setIgnoreLayerEnabled(true);
			markkgl.lock = true;
			markkgl.args = getID();			
			kgl.addConnection(markkgl);
			markkgl.startScript("start");
			markkgl.moveLayerPlane(1);
			updateMark(true);
		}
	}
	/**
	 * Values 20 to 39 show dog rank i-19 (20 gives rank 1, 39 rank 20); any other value just
	 * removes the mark. A smaller rank number than before plays "up", so 5 to 3 runs "up3"; the
	 * first display or an unchanged rank runs "start" plus the rank. dogoldrank keeps the last
	 * shown rank when the mark is removed.
	 */
	void setDogMark(int i){
		int newrank = i-20 +1;
		if(dogmarkkgl!=null){
			kgl.removeConnection(dogmarkkgl.srcconn);
			dogmarkkgl = null;
		}
		if(i>=20 && 39>=i){
			String scm = "/efx/mark/dogfight/rank.scm";
			dogmarkkgl = new KGLScriptModel();
			dogmarkkgl.extmat = new Matrix();
			dogmarkkgl.setData((ScriptModelData)ResourceManager.getContent(scm));
			dogmarkkgl.setIgnoreLayerEnabled(true);
			dogmarkkgl.lock = true;
			dogmarkkgl.args = getID();	
			kgl.addConnection(dogmarkkgl);
			if(dogoldrank!=0 && newrank!=dogoldrank){
				dogmarkkgl.startScript(newrank<dogoldrank?"up"+newrank:"down"+newrank);
			}else{
				dogmarkkgl.startScript("start"+newrank);
			}
			dogmarkkgl.moveLayerPlane(1);
			updateMark(true);
			dogoldrank = newrank;
		}
	}
	int dogoldrank = 0;
	/**
	 * True only when the local user is in a party and this player's non-zero entry id is in its
	 * member list.
	 */
	boolean isPartyMember(){
		GetAmped2 getamped = GetAmped2.getAmped2();
		if(getamped==null||userinfo==null) return false;
		UserInfo ui = getamped.getUserInfo();
		PartyInfo partyInfo = getamped.getPartyInfo();
		return ui.partyid>0 && partyInfo != null && userinfo.entryid!=0 && partyInfo.memberIndexOf(userinfo.entryid)>=0;
	}
	public boolean processPlayerChatMark(BasicAmpedEvent e) {
		super.processPlayerChatMark(e);
		setChatMark(chatmark);
		return false;
	}
	/**
	 * Any negative value just removes the mark; i ≥ 0 selects the start script, "start"+i. A
	 * missing script resource leaves no mark.
	 */
	public void setChatMark(int i){
		if(chatmarkkgl!=null){
			kgl.removeConnection(chatmarkkgl.srcconn);
			chatmarkkgl = null;
		}
		if(i>=0){
			ScriptModelData smd = (ScriptModelData)ResourceManager.getContent("/efx/mark/chatmark.scm");
			if(smd!=null){
				chatmarkkgl = new KGLScriptModel();
				chatmarkkgl.extmat = new Matrix();
				chatmarkkgl.setData(smd);
				chatmarkkgl.lock = true;
				kgl.addConnection(chatmarkkgl);
				chatmarkkgl.startScript("start"+i);
				chatmarkkgl.moveLayerPlane(1);
				updateMark(false);
			}
		}
	}
	/**
	 * Repeating the current state does nothing; a change removes the speech mark and shows it
	 * again only for state 3.
	 */
	public void setVoiceChatState(int s){
		if(voicechatstate == s) return;
		voicechatstate = s;
		if(voicechatkgl!=null){
			kgl.removeConnection(voicechatkgl.srcconn);
			voicechatkgl = null;
		}
		if(s == 3){
			ScriptModelData smd = (ScriptModelData)ResourceManager.getContent("/efx/mark/speak.scm");
			if(smd!=null){
				voicechatkgl = new KGLScriptModel();
				voicechatkgl.extmat = new Matrix();
				voicechatkgl.setData(smd);
				voicechatkgl.lock = true;
				kgl.addConnection(voicechatkgl);
				voicechatkgl.startScript("start");
				voicechatkgl.moveLayerPlane(1);
				updateMark(false);
			}
		}
	}
	public int getVoiceChatState(){
		return voicechatstate;
	}
	public void setClickable(boolean b){
		clickable = b;
	}
	public boolean isClickable(){
		return clickable;
	}
	/**
	 * Only in the my-room panel: args[0] holds an int array whose first entry is the clicked item
	 * id. A numeric "clickevent" parameter is sent as an emotion, otherwise the item runs
	 * "click0". Any exception is logged and dropped.
	 */
	public void processItemClick(BasicAmpedEvent e){
		try{
			int[] i = (int[])e.args[0];
			if(con==null || !(con.getStagePanel() instanceof MyRoomStagePanel)) return;
			ItemViewModel m = ((MyRoomStagePanel)con.getStagePanel()).getItemView(i[0]);
			if(m!=null){
				Object o;
				if((o=m.getParam("clickevent")) instanceof Number){
					processAmpedEvent(PlayerEmotionEvent.create(this, ((Number)o).intValue()));
				}else{
					m.startScript("click0");
				}
			}
		}catch(Exception ex){
			System.err.println("processItemClick error : "+e);
		}
	}
	/**
	 * HP is sampled before the update so a rise can be detected; only NPCs in dungeon mode show
	 * the heal script.
	 */
	public void processParamHP(int hp, Object[] info) {
		int prev = HP;
		super.processParamHP(hp, info);
		if(stage.isDungeonMode() && isNPC() && prev<HP){
			kglScript("heal");
		}
	};

	/**
	 * args[0] is an array whose first number is the camera work id: 5 resets the stage camera, 6
	 * sets ctroffcameraenabled when the second number is 1, 7 switches a tournament camera to the
	 * model id in the second number.
	 */
	public void processStageCamera(BasicAmpedEvent e) {
		Object[] a = (Object[])e.args[0];
		int cwid = ((Number)a[0]).intValue();
		switch(cwid){
		case 5:
			if(con!=null && con.panel instanceof StagePanel) ((StagePanel)con.panel).resetCamera();
			break;
		case 6:
				ctroffcameraenabled = ((Number)a[1]).intValue()==1;
			break;
		case 7:
			if (con != null && con.panel instanceof TournamentStagePanel) {
				((TournamentStagePanel)con.panel).switchCameraForModelID(((Number) a[1])
						.intValue());
			}
			break;
		}
	};
	
	public void processRemoveModel(BasicAmpedEvent e) {
		if(pvkgl.getModel() instanceof PlayerAvatorView){
			PlayerAvatorView pv = (PlayerAvatorView)pvkgl.getModel();
			pv.removeModel();
		}
	}
	
	public int getCameraType(){
		return cameratype;
	}
	int cameratype = 0;
	/**
	 * 0 before any step, 1 after a right step, 2 after a left step.
	 */
	private byte laststep = 0;
	/**
	 * The last view action; -1 makes the next setViewAction apply even for a looping action.
	 */
	private int laid = -1;
	String motion = "-";

	/**
	 * True only while a homing model exists and countModels() reports a count other than 1.
	 */
	public boolean existHomingKGLDstModel() {
		if(homingkgl==null)return false;
		else if(homingkgl.countModels()!=1) return true;
		return false;
	}

	/**
	 * Replaces any previous homing model with one loaded from the default script. If that script
	 * doesn't define s, changeScript searches the numbered gfx scripts; when none defines it the
	 * default stays loaded. The model is attached to kgl before s is started.
	 */
	public void setHomingKGL(String s) {
		if(homingkgl!=null){
			kgl.removeConnection(homingkgl.srcconn);
			homingkgl = null;
		}
		homingkgl = new KGLScriptModel();
		homingkgl.extmat = new Matrix();
		ScriptModelData data = (ScriptModelData)ResourceManager.getContent(DEFAULT_SCM);
		homingkgl.setData(data);
		if(!checkData(data, s)){
			changeScript(homingkgl,s);
		}
		homingkgl.lock = true;
		kgl.addConnection(homingkgl);
		homingkgl.startScript(s);
	}
	
}
