package ga2.setting;

import ga2.data.*;
import ga2.stage.PlayerScriptInfo;

import ga2.data.net.AmpedException;
import ga2.client.PackageUpdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import raldelin.data.LightData;
import raldelin.data.PostEffectData;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.KxrFile;
import raldelin.io.Resource;
import raldelin.kwt.KWTInfo;
import raldelin.tool.scp.CompileError;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;

/**
 * Game data registry, read from conf/game.conf or bin/gs.kxr.
 */
public class GameSetting implements Externalizable {
	private static GameSetting set;

	public boolean	accessoryeffects;
	public boolean	accs_potential;
	public boolean	allchatfilter;
	public boolean	announcegacha;
	public boolean	arcademodeenabled;
	public boolean	areaopenguide;
	public boolean	autochannelselect;
	public boolean	automatchenabled;
	public boolean	avataravilityenabled;
	public boolean	beginnerhelp;
	public boolean	calendarenabled;
	public boolean	charamakingscene2;
	public boolean	chbbsenabled;
	public boolean	checkchratejump;
	public boolean	checkguildname;
	public boolean	concheckenabled;
	public boolean	destselection;
	public boolean	disablegetnewmedal;
	public boolean	disconnectinfoenabled;
	public boolean	dogfightenabled;
	public boolean	dueldurationentryenabled;
	public boolean	duelenabled;
	public boolean	duelrewardnomoney;
	public boolean	everyrankupeventenabled;
	public boolean	fairygachaenabled;
	public boolean	fairynpcenabled;
	public boolean	fblistlimitenabled;
	public boolean	fluidsetting_enabled;
	public boolean	freermenabled;
	public boolean	fullscreenminimizationenabled;
	public boolean	gachalineupenabled;
	public boolean	gachamachinemoveenabled;
	public boolean	ganlclienttracking;
	public boolean	gatroomexitdisable;
	public boolean	getsomepresentmailenabled;
	public boolean	gg_auth_checkerror_enable;
	public boolean	gg_auth_enable;
	public boolean	gg_debuglog_enable;
	public boolean	gg_enable;
	public boolean	globalshopenabled;
	public boolean	guardianrnddropenabled;
	public boolean	guardmissionenabled;
	public boolean	hideeventinfo;
	public boolean	hwidcheck;
	public boolean	istutorialbuttoncheck;
	public boolean	itemsortenabled;
	public boolean	lanplayenabled;
	public boolean	lindamissionenabled;
	public boolean	linebreakavoidwordchange;
	public boolean	loginquest;
	public boolean	mailsortenabled;
	public boolean	manualupdatelauncherenabled;
	public boolean	manualzoom;
	public boolean	mixslotenabled;
	public boolean	multipleplaybingo;
	public boolean	myroomstart;
	public boolean	navigation;
	public boolean	new_medal;
	public boolean	new_spyhuntquest;
	public boolean	new_username;
	public boolean	newrmchargeenabled;
	public boolean	newstoryepisode2enabled;
	public boolean	newstoryepisodeenabled;
	public boolean	newusernotregisterfromportal;
	public boolean	noreward_sameaddr;
	public boolean	npcprocesseventlog;
	public boolean	observerenabled;
	public boolean	observergmonly;
	public boolean	onechgroupselectenabled;
	public boolean	openallmemenabled;
	public boolean	overitemsendmailenabled;
	public boolean	partytraining;
	public boolean	pastquests;
	public boolean	plainpassword;
	public boolean	playtimelimitenabled;
	public boolean	portaldbenabled;
	public boolean	potentialgearpartsstatus;
	public boolean	practiceextensionenabled;
	public boolean	presentskinenabled;
	public boolean	printoff;
	public boolean	privateavataruploaddisabled;
	public boolean	questmenutabenabled;
	public boolean	questnpcguide;
	public boolean	questpopupenabled;
	public boolean	ranklimitenabled;
	public boolean	rankupquestsettingenabled;
	public boolean	reduceStrWidth_Adv;
	public boolean	registrationipcheck;
	public boolean	rnddropenabled;
	public boolean	sdoa;
	public boolean	selectablecountry;
	public boolean	serialfreeinputenabled;
	public boolean	shopcouponenabled;
	public boolean	shoplineupenabled;
	public boolean	shopnpcrotenenabled;
	public boolean	shortnavi;
	public boolean	showchannelinfo;
	public boolean	showservertime;
	public boolean	showtoppanelmyinfo;
	public boolean	skinbbsenabled;
	public boolean	skinchatenabled;
	public boolean	skineditequipaccsenabled;
	public boolean	skipevents;
	public boolean	skiptutorial;
	public boolean	softwarekeyboard;
	public boolean	specialrankenabled;
	public boolean	streetstyle;
	public boolean	teamsfenabled;
	public boolean	technamedisabled;
	public boolean	titleaccountregistrationenabled;
	public boolean	tourrnddropenabled;
	public boolean	training_skilllist;
	public boolean	unitedfightenabled;
	public boolean	useaccslog;
	public boolean	userid_email;
	public boolean	usewidescreen;
	public boolean	voicechatenabled;
	public boolean	voiceenabled;
	public boolean	worldmapenabled;
	public boolean	wpgenabled;
	public boolean	writepresetguildiconenabled;
	public int	adjustbalanceflags;
	public int	alchemycost;
	public int	assistanttype;
	public int	autochselthreshold;
	public int	autoopenshuttertime;
	public int	basemixcost;
	public int	battlepreloadmaxtime;
	public int	blacklistmax;
	public int	channelselecttype;
	public int	checkmedalinterval;
	public int	edituserdatavalidtime;
	public int	friendlistmax;
	public int	gacha_dailyfree_timeoffset;
	public int	gacha_roten_ticket_limit;
	public int	gg_interval;
	public int	gg_receive_interval;
	public int	gg_server_interval;
	public short	guardmissionheal;
	public int	mixslotnum;
	public int	newmedalrate;
	public int	potentialcost;
	public int	restrictiongacharmchargeprice;
	public int	savelogintype;
	public int	sendmailchecktime;
	public int	showgachaprizecount;
	public int	skinbbs_deleteminute;
	public int	skinbbs_maxregister;
	public int	skinbbs_maxregister_one;
	public int	skinbbs_poppoint_buy;
	public int	skinbbs_poppoint_vote;
	public int	skinbbs_usablerank;
	public int	tourkeyroomrank;
	public int	trademode;
	public int	tutorialshopbuynum;
	public int	version = -1;
	public String	charset = "UTF-8";
	public String	deciphermode;
	public static String	defchar = "UTF-8";
	public String	gg_init;
	public String	gg_tester;
	public String	language;
	public String	pwsaltgeturl;
	public String	skinbbs_soldpayback;
	public String	wpgitemprocess;
	public AccessoryData[]	accs = new AccessoryData[0];
	public BGMInfo[]	bgm = new BGMInfo[0];
	public BingoData[]	bingo = new BingoData[0];
	public StyleData.Body[]	body = new StyleData.Body[0];
	public StyleData.Build[]	build = new StyleData.Build[0];
	public CalendarData	calendar;
	public ChallengeData[]	challenge = new ChallengeData[0];
	public ChatFilter	chatfilter;
	public StyleData.Decoration[]	deco = new StyleData.Decoration[0];
	public UserItems	demoitems;
	public DiceGameData[]	dicegame = new DiceGameData[0];
	public HashMap	dicts = new HashMap();
	public int[]	disableeventid = new int[0];
	public DuelData[]	duel = new DuelData[0];
	public DuelScoreData[]	duelscores = new DuelScoreData[0];
	public DungeonShopData	dungeonshop;
	public EmotionData[]	emo = new EmotionData[0];
	public EntranceInfo[]	entrance = new EntranceInfo[0];
	public ETCItem[]	etc = new ETCItem[0];
	public EventSceneData[]	event = new EventSceneData[0];
	public byte[][]	eventbytes = new byte[0][];
	public EventItem[]	eventitem = new EventItem[0];
	public StyleData.Face[]	face = new StyleData.Face[0];
	public FairyGachaList[]	fairygacha = new FairyGachaList[0];
	public MyRoomFurniture[]	furniture = new MyRoomFurniture[0];
	public GachaLineupData	gachalineup;
	public GAnlSetting	ganlsetting;
	public GlobalShopData	globalshop;
	public GuardianData[]	guardian = new GuardianData[0];
	public GuildSetting	guild;
	public GuildBattleSetting.Data	guildbattlesettingdata;
	public StyleData.Head[]	head = new StyleData.Head[0];
	public InitialKeyConfig	initkeyconf = new InitialKeyConfig();
	public InitialSkinData	initskin;
	public Object[]	lounge = new Object[0];
	public MaterialData[]	mat = new MaterialData[0];
	public MixMachine	mixmachine;
	public MyRoomStage[]	myroom = new MyRoomStage[0];
	public NPCInfo[]	npc = new NPCInfo[0];
	public NPCIntro[]	npcintro = new NPCIntro[0];
	public NPCItem[]	npcitem = new NPCItem[0];
	public NPCTradeList[]	npctrade = new NPCTradeList[0];
	public OfficialSkinData[]	officialskins = new OfficialSkinData[0];
	public OfficialWebsiteData[]	officialwebsite = new OfficialWebsiteData[0];
	public PlayTimeLimit	playtimelimit;
	public PracticeData	practice;
	public ItemPreviewPositionData	previewpos;
	public QuestData[]	quest = new QuestData[0];
	public QuestBuyData[]	questbuy = new QuestBuyData[0];
	public QuestEventData[][]	questevent = new QuestEventData[0][];
	public QuestPresentList[]	questpresent = new QuestPresentList[0];
	public RankData	rank = new RankData();
	public RankingSetting	ranking;
	public static int[]	refTornamentData = new int[0];
	public PlayerScriptInfo[]	scpinfo = new PlayerScriptInfo[0];
	public SDOAIPData	sdoaip;
	public String[][]	selectcountry = new String[0][];
	public ShopLineupData	shoplineup;
	public SkillData[]	skill = new SkillData[0];
	public StreetfightTreasureTable[]	streettreasures = new StreetfightTreasureTable[0];
	public StyleData[]	style = new StyleData[0];
	public StyleData.Group[]	stylegroup = new StyleData.Group[0];
	public TournamentData[]	tour = new TournamentData[0];
	public TreasureTable[]	treasures = new TreasureTable[0];
	public VehicleData[]	vehicle = new VehicleData[0];
	public VoiceSet[]	voiceset = new VoiceSet[0];
	public WeaponData[]	weapon = new WeaponData[0];
	public WorldMapData	worldmap;

	/**
	 * Catalogues and settings read only through the methods below.
	 */
	public ArcadeData[]	arcade = new ArcadeData[0];
	public HitEffectData[]	hiteffect = new HitEffectData[0];
	public PotentialSkillData[]	potentialskill = new PotentialSkillData[0];
	public MyRoomTutorialData[]	myroomtutorial = new MyRoomTutorialData[0];
	public QuestionaryData	questionary;
	public RandomTreasure[]	randomtreasure = new RandomTreasure[0];
	public RandomTreasure2	randomtreasure2;
	public RandomGuardianTreasure[]	randomguardiantreasure = new RandomGuardianTreasure[0];
	public ShopRotenData	shoproten;
	public StreetNPCData[]	streetnpc = new StreetNPCData[0];
	public UnitedfightNPCData	unitedfightnpc;
	public PostEffectData[]	stageeffect = new PostEffectData[0];
	public LightData[]	stagelight = new LightData[0];
	public DropBoostData[]	dropboost = new DropBoostData[0];
	public ItemSortData	itemsort;
	public ItemSortData	mailsort;
	public InitialItemsData	initialitems = new InitialItemsData();
	public QuestData.RankupQuestData[]	rankupquest = new QuestData.RankupQuestData[0];
	/** [event id][index] */
	public UserItems.Item[][][]	eventpresent = new UserItems.Item[0][][];
	/** [npc id][index] */
	public UserItems.Item[][][]	npcpresent = new UserItems.Item[0][][];
	/** [quest id][index] */
	public UserItems.Item[][][]	questpresents = new UserItems.Item[0][][];
	public UserItems.Item[][]	questionarypresent = new UserItems.Item[0][];
	/** Progress units of a quest by quest id; 1 when not given. */
	public int[]	questprogressunit = new int[0];
	/** Area names whose name hash is a user's areahash; icon/flag/&lt;name&gt;. */
	public String[]	areaflags = new String[0];
	public String[]	sdoaentrance = new String[0];
	public String[]	rndbgm = new String[0];
	public String	replacefont;
	public String	timezone;
	public KWTInfo	kwtinfo = new KWTInfo();
	public int	guardianid;
	public int	cacheclearversion;
	/** Bits of the GM assistant functions that are turned off. */
	public int	assistdisable;
	public boolean	eventexitenabled;
	public boolean	loggingtalkflags;
	public boolean	menueffectenabled = true;
	public boolean	navigationimmediate;

	private static String defaultlanguage;

	public GameSetting() {
	}

	/**
	 * Never null: until a file is read, a setting with empty catalogues answers.
	 */
	public static GameSetting getSetting() {
		if(set == null)set = new GameSetting();
		return set;
	}

	/**
	 * Reads conf text (ObjectReader) or a kxr package; any failure ends the program, as for
	 * FluidSetting.
	 */
	public static void initSetting(File f) {
		try {
			GameSetting gs;
			if(f.getName().endsWith(".kxr")) {
				gs = readKxr(f.getPath());
			} else {
				ObjectReader.charset = defchar;
				ObjectReader r = new ObjectReader();
				r.readFile(null, f);
				gs = (GameSetting)r.getReadObject();
				gs.version = -1;
			}
			// finish's parts (the venders' item checks) look items up in the setting itself
			set = gs;
			gs.finish();
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("GameSetting reading failed...");
			System.exit(1);
		} catch(CompileError ce) {
			ce.printStackTrace();
			System.err.println("GameSetting reading failed..." + ce.getErrorMessage());
			System.exit(1);
		}
	}

	/**
	 * Launchers read only packages; any other file leaves the setting as it is.
	 */
	public static void initSettingForLauncher(File f) throws Exception {
		if(f.getName().endsWith(".kxr")) {
			GameSetting gs = readKxr(f.getPath());
			set = gs;
			gs.finish();
		}
	}

	static GameSetting readKxr(String fn) throws IOException, ClassNotFoundException {
		KxrFile kxr = KxrFile.open(fn, "pwpw", "r");
		try {
			KxrFile.Entry e = kxr.getRoot().getEntry("gs");
			byte[] b = new byte[e.size()];
			e.getData(b);
			GameSetting gs = (GameSetting)new ExternalizerInputStream(new ByteArrayInputStream(b), false).readObject();
			e = kxr.getRoot().getEntry("#version.gs.kxr");
			if(e != null) {
				byte[] v = new byte[e.size()];
				e.getData(v);
				gs.version = ((Number)new ExternalizerInputStream(new ByteArrayInputStream(v)).readObject()).intValue();
			}
			return gs;
		} finally {
			kxr.close();
		}
	}

	public void writeKxr(String fn) throws IOException {
		KxrFile kxr = KxrFile.openClean(fn, "pwpw");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ExternalizerOutputStream eos = new ExternalizerOutputStream(baos, false);
		eos.writeObject(this);
		eos.close();
		kxr.create(kxr.getRoot(), "gs", baos.toByteArray(), 0);
		if(version != -1)stampVersion(kxr, "gs.kxr", version);
		kxr.close();
	}

	static void stampVersion(KxrFile kxr, String name, int ver) throws IOException {
		kxr.create(kxr.getRoot(), "#version." + name, RaldelinUtil.toByteArray(Integer.valueOf(ver)), 0);
	}

	/**
	 * Post-load duties nothing else performs: index the ranks, build the guardian lists, the
	 * initial items and the shop venders, and take the checksums of the NPC trade and challenge
	 * rewards that cheatcheck() compares against.
	 */
	void finish() {
		if(defaultlanguage != null)language = defaultlanguage;
		if(rank.rank == null)rank.rank = new RankData.Rank[0];
		if(rank.rankgroup == null)rank.rankgroup = new RankData.RankGroup[0];
		rank.finish();
		for(int i = 0; i < guardian.length; i++)
			if(guardian[i] != null)guardian[i].finish();
		for(int i = 0; i < npctrade.length; i++)
			if(npctrade[i] != null)npctrade[i].calcCheckSum();
		for(int i = 0; i < challenge.length; i++)
			if(challenge[i] != null)challenge[i].calcCheckSum();
		if(initialitems != null)initialitems.finish();
		if(globalshop != null && globalshop.vender != null) {
			for(int i = 0; i < globalshop.vender.length; i++)
				if(globalshop.vender[i] != null)globalshop.vender[i].finish();
		}
		if(dungeonshop != null && dungeonshop.vender != null) {
			for(int i = 0; i < dungeonshop.vender.length; i++)
				if(dungeonshop.vender[i] != null)dungeonshop.vender[i].finish();
		}
	}

	/**
	 * The package writer: reads conf/game.conf and writes args[0] (bin/gs.kxr). A release version
	 * "major.minor" in args[1] is stamped into it and into the launcher's packages beside it, which
	 * its update then checks and patches.
	 */
	public static void main(String[] args) throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		ResourceManager.addPath("resource");
		initSetting(new File("conf/game.conf"));
		if(args.length > 1)set.version = PackageUpdater.getVersionNumber(args[1]);
		set.writeKxr(args[0]);
		String[] pkgs = {"fs.kxr", "1.kxr", "2.kxr", "3.kxr", "4.kxr", "5.kxr"};
		for(int i = 0; args.length > 1 && i < pkgs.length; i++) {
			File f = new File(new File(args[0]).getAbsoluteFile().getParentFile(), pkgs[i]);
			if(!f.exists())continue;
			KxrFile kxr = KxrFile.open(f.getPath(), PackageUpdater.getPW(pkgs[i]), "rw");
			stampVersion(kxr, pkgs[i], set.version);
			kxr.close();
		}
	}

	private static Object at(Object[] a, int id) {
		return a != null && id >= 0 && id < a.length ? a[id] : null;
	}

	// ---- texts and languages ----
	public static void setDefaultLanguage(String lang) {
		defaultlanguage = lang;
		if(set != null)set.language = lang;
	}

	public boolean isLanguage(String... langs) {
		for(int i = 0; i < langs.length; i++)
			if(langs[i].equals(language))return true;
		return false;
	}

	/**
	 * Keys start with '$'; other text is shown as it is. A missing key answers the key itself.
	 */
	public String getLocalText(String key) {
		String s = getLocalTextOrNull(key);
		return s == null ? key : s;
	}

	public String getLocalText(String key, Object... args) {
		return String.format(getLocalText(key), args);
	}

	public String getLocalTextOrNull(String key) {
		if(key == null || !key.startsWith("$"))return key;
		return (String)dicts.get(key);
	}

	public Resource getLocalResource(String path) {
		if(path.startsWith("/"))path = path.substring(1);
		return ResourceManager.getResource("/lang/" + language + "/" + path);
	}

	public Object getLocalContent(String path) {
		Resource r = getLocalResource(path);
		return r == null ? null : r.getContent();
	}

	/**
	 * The localized model first, then the common one.
	 */
	public ScriptModelData getSearchedContent(String path) {
		Object o = getLocalContent(path);
		if(!(o instanceof ScriptModelData)) {
			Resource r = ResourceManager.getResource(path);
			o = r == null ? null : r.getContent();
		}
		return o instanceof ScriptModelData ? (ScriptModelData)o : null;
	}

	public Locale getLocale() {
		if(isLanguage("ja", "jp"))return Locale.JAPAN;
		if(isLanguage("kr", "kr-2"))return Locale.KOREA;
		if(isLanguage("cn"))return Locale.CHINA;
		if(isLanguage("tw"))return Locale.TAIWAN;
		if(isLanguage("us"))return Locale.US;
		if(isLanguage("fr"))return Locale.FRANCE;
		if(isLanguage("pt-br"))return new Locale("pt", "BR");
		return language == null ? Locale.getDefault() : new Locale(language);
	}

	public TimeZone getTimeZone() {
		return timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
	}

	public long getTimeZoneTime() {
		return ServerTime.getTimeZoneTime(getTimeZone());
	}

	public String getReplaceFont() {
		return replacefont;
	}

	public KWTInfo getPlatformKWTInfo() {
		return kwtinfo;
	}

	public String getFlag(int areahash) {
		for(int i = 0; i < areaflags.length; i++)
			if(areaflags[i] != null && RaldelinUtil.getNameHash(areaflags[i]) == areahash)return areaflags[i];
		return null;
	}

	public String getSDOAEntranceName(int id) {
		return (String)at(sdoaentrance, id);
	}

	public String getRndBGMID() {
		return rndbgm.length == 0 ? null : rndbgm[KMath.rndi(rndbgm.length)];
	}

	public BGMInfo getBGMInfo(String id) {
		for(int i = 0; i < bgm.length; i++)
			if(bgm[i] != null && bgm[i].id.equals(id))return bgm[i];
		return null;
	}

	// ---- switches ----
	public boolean assistDisabled(UserInfo u, int n) {
		return u.isGMAssistant() && (assistdisable & (1 << n)) != 0;
	}

	public boolean enableAdjust(int flags) {
		return (adjustbalanceflags & flags) != 0;
	}

	public boolean isAdjust(int flag) {
		return (adjustbalanceflags & (1 << flag)) != 0;
	}

	public boolean enabledChallengeRank() {
		return specialrankenabled;
	}

	public boolean enabledRankEquip() {
		return specialrankenabled;
	}

	public boolean isCacheClearUpdate(int v) {
		return v < cacheclearversion;
	}

	public boolean isDisableEvent(int id) {
		for(int i = 0; i < disableeventid.length; i++)
			if(disableeventid[i] == id)return true;
		return false;
	}

	public boolean isEventExitEnabled() {
		return eventexitenabled;
	}

	public boolean isLoggingTalkFlags() {
		return loggingtalkflags;
	}

	public boolean isMenuEffectEnabled() {
		return menueffectenabled;
	}

	public boolean isNavigationImmediate() {
		return navigationimmediate;
	}

	public boolean isUsableSkinBBS(UserData ud) {
		if(!skinbbsenabled)return false;
		return ud.info.isGM() || rank.rankIndexOf(ud.info.score) >= skinbbs_usablerank;
	}

	public boolean isBoostEnable(int type, UserItems.Item item) {
		DropBoostData d = (DropBoostData)at(dropboost, type);
		return d != null && d.isBoostEnable(item);
	}

	public static boolean isEmail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/**
	 * Ids of the form "name@idc" come from the publisher's data centre.
	 */
	public static boolean isIDCUid(String uid) {
		return uid != null && uid.endsWith("@idc");
	}

	// ---- catalogues ----
	public AccessoryData getAccs(int id) {
		return (AccessoryData)at(accs, id);
	}

	/**
	 * The catalogue entry of an item kind (see UserItems.kindname).
	 */
	public AmpedItem getAmpedItem(int kind, int id) {
		switch(kind) {
		case 0: return getStyle(id);
		case 1: return getHead(id);
		case 2: return getFace(id);
		case 3: return getBody(id);
		case 4: return getDecoration(id);
		case 5: return getAccs(id);
		case 6: return getSkill(id);
		case 7: return getWeapon(id);
		case 8: case 18: return getEmotion(id);
		case 9: return new SkinItem(id);
		case 10: return getETCItem(id);
		case 12: return getMaterial(id);
		case 13: return getFurniture(id);
		case 14: return getMyRoom(id);
		case 15: return getEventItem(id);
		case 16: return getVoiceSet(id);
		case 17: return getRank(id);
		case 21: return FluidSetting.getSetting() == null ? null : FluidSetting.getSetting().getItemPack(id);
		case 22: return new PointItem(PointItem.ID_GM, id);
		case 23: return new PointItem(PointItem.ID_RM, id);
		case 25: return getNPCItem(id);
		case 26: return FluidSetting.getSetting() == null ? null : FluidSetting.getSetting().getAutoSetItemPack(id);
		}
		return null;
	}

	public boolean isPrivately(int kind, int id) {
		AmpedItem ai = getAmpedItem(kind, id);
		return ai != null && ai.isPrivately();
	}

	public ArcadeData getArcade(int mode) {
		return (ArcadeData)at(arcade, mode);
	}

	public int getBanneridMax() {
		int max = 0;
		for(int i = 0; i < tour.length; i++) {
			if(tour[i] == null || tour[i].stage == null)continue;
			for(int j = 0; j < tour[i].stage.length; j++)
				if(tour[i].stage[j] != null)max = Math.max(max, tour[i].stage[j].bannerid);
		}
		return max;
	}

	public BingoData getBingo(int id) {
		return (BingoData)at(bingo, id);
	}

	public StyleData.Body getBody(int id) {
		return (StyleData.Body)at(body, id);
	}

	public ChallengeData getChallenge(int id) {
		return (ChallengeData)at(challenge, id);
	}

	public StyleData.Decoration getDecoration(int id) {
		return (StyleData.Decoration)at(deco, id);
	}

	public ETCItem getETCItem(int id) {
		return (ETCItem)at(etc, id);
	}

	public EmotionData getEmotion(int id) {
		return (EmotionData)at(emo, id);
	}

	public EventItem getEventItem(int id) {
		return (EventItem)at(eventitem, id);
	}

	public UserItems.Item[] getEventPresent(int a, int b) {
		return (UserItems.Item[])at((Object[])at(eventpresent, a), b);
	}

	public UserItems.Item[] getEventPresent(int a) {
		return getEventPresent(a, 0);
	}

	public UserItems.Item[] getNpcPresent(int a, int b) {
		return (UserItems.Item[])at((Object[])at(npcpresent, a), b);
	}

	public UserItems.Item[] getQuestPresent(int a, int b) {
		return (UserItems.Item[])at((Object[])at(questpresents, a), b);
	}

	public UserItems.Item[] getQuestionaryPresent(int id) {
		return (UserItems.Item[])at(questionarypresent, id);
	}

	/**
	 * Scenes kept packed (eventbytes) are unpacked on first use.
	 */
	public EventSceneData getEventScene(int id) {
		EventSceneData e = (EventSceneData)at(event, id);
		if(e == null && id >= 0 && id < eventbytes.length && eventbytes[id] != null) {
			if(event.length < eventbytes.length) {
				EventSceneData[] n = new EventSceneData[eventbytes.length];
				System.arraycopy(event, 0, n, 0, event.length);
				event = n;
			}
			e = event[id] = (EventSceneData)RaldelinUtil.uncompress(eventbytes[id]);
		}
		return e;
	}

	public StyleData.Face getFace(int id) {
		return (StyleData.Face)at(face, id);
	}

	public FairyGachaList getFairyGachaList(int id) {
		return (FairyGachaList)at(fairygacha, id);
	}

	public RankData.Rank getFormulaRank() {
		for(int i = 0; rank.rank != null && i < rank.rank.length; i++)
			if(rank.rank[i] != null && rank.rank[i].isKind(RankData.RankGroup.KIND_FORMULA))return rank.rank[i];
		return null;
	}

	public MyRoomFurniture getFurniture(int id) {
		return (MyRoomFurniture)at(furniture, id);
	}

	public GuardianData getGuardian() {
		return (GuardianData)at(guardian, guardianid);
	}

	public StyleData.Head getHead(int id) {
		return (StyleData.Head)at(head, id);
	}

	public HitEffectData getHitEffect(int id) {
		return (HitEffectData)at(hiteffect, id);
	}

	/**
	 * What a new account starts with.
	 */
	public UserItems getInitialItems() {
		UserItems ui = new UserItems();
		if(initialitems == null)return ui;
		ui.setGameMoney(initialitems.getGameMoney());
		ui.setRealMoney(initialitems.getRealMoney());
		for(int i = 0; i < initialitems.size(); i++) {
			try {
				ui.addItem(initialitems.get(i), false, true);
			} catch(AmpedException e) {
			}
		}
		return ui;
	}

	public int[] getItemSortData(int kind) {
		return itemsort == null ? null : itemsort.getSortData((byte)kind);
	}

	public String getSortName(int id) {
		return itemsort == null ? null : itemsort.getSortName(id);
	}

	public int getMailSortKind() {
		return mailsort == null ? 0 : mailsort.getSortKind();
	}

	public String getMailSortName(int i) {
		return mailsort == null ? null : mailsort.getSortName(i);
	}

	public Object getLounge(int id) {
		return at(lounge, id);
	}

	public MaterialData getMaterial(int id) {
		return (MaterialData)at(mat, id);
	}

	public MyRoomStage getMyRoom(int id) {
		return (MyRoomStage)at(myroom, id);
	}

	public MyRoomTutorialData getMyRoomTutorialData(int id) {
		return (MyRoomTutorialData)at(myroomtutorial, id);
	}

	public NPCInfo getNPCInfo(int id) {
		return (NPCInfo)at(npc, id);
	}

	public NPCItem getNPCItem(int id) {
		return (NPCItem)at(npcitem, id);
	}

	public OfficialSkinData getOfficialSkin(int id) {
		return (OfficialSkinData)at(officialskins, id);
	}

	public PotentialSkillData getPotentialSkillData(int id) {
		return (PotentialSkillData)at(potentialskill, id);
	}

	public PracticeData getPractice() {
		return practice;
	}

	/**
	 * The rank of the rank-up quest before the one for rank id; -1 for the first.
	 */
	public int getPreRankupQuest(int id) {
		for(int i = 0; i < rankupquest.length; i++) {
			if(rankupquest[i] != null && rankupquest[i].rank == id)
				return i == 0 || rankupquest[i - 1] == null ? -1 : rankupquest[i - 1].rank;
		}
		return -1;
	}

	/**
	 * The next rank-up quest above the user's rank; null when none is left.
	 */
	public QuestData.RankupQuestData getRankupQuest(UserData ud) {
		int r = rank.rankIndexOf(ud.info.score);
		for(int i = 0; i < rankupquest.length; i++)
			if(rankupquest[i] != null && rankupquest[i].rank > r)return rankupquest[i];
		return null;
	}

	public QuestData getQuest(int id) {
		return (QuestData)at(quest, id);
	}

	public QuestBuyData getQuestBuyData(int id) {
		return (QuestBuyData)at(questbuy, id);
	}

	public QuestEventData[] getQuestEventList(int id) {
		return (QuestEventData[])at(questevent, id);
	}

	public QuestionaryData getQuestionaryData() {
		return questionary;
	}

	public RandomGuardianTreasure[] getRandomGuardianTreasure() {
		return randomguardiantreasure;
	}

	public RandomTreasure[] getRandomTreasure() {
		return randomtreasure;
	}

	public RandomTreasure2 getRandomTreasure2() {
		return randomtreasure2;
	}

	public RankData.Rank getRank(int id) {
		return (RankData.Rank)at(rank.rank, id);
	}

	public ShopRotenData getShopRotenData() {
		return shoproten;
	}

	public SkillData getSkill(int id) {
		return (SkillData)at(skill, id);
	}

	public PostEffectData getStageEffect(int id) {
		return (PostEffectData)at(stageeffect, id);
	}

	public LightData getStageLight(int id) {
		return (LightData)at(stagelight, id);
	}

	public int getUnitProgress(int id) {
		return id >= 0 && id < questprogressunit.length && questprogressunit[id] > 0 ? questprogressunit[id] : 1;
	}

	/**
	 * How many whole units of the quest the progress has passed.
	 */
	public int getStateProgress(int id, int progress) {
		return progress / getUnitProgress(id);
	}

	public StreetNPCData getStreetNPCData(int id) {
		return (StreetNPCData)at(streetnpc, id);
	}

	public StyleData getStyle(int id) {
		return (StyleData)at(style, id);
	}

	/**
	 * The styles of a group.
	 */
	public Object[] getStyleGroup(int group) {
		ArrayList l = new ArrayList();
		for(int i = 0; i < style.length; i++)
			if(style[i] != null && style[i].group == group)l.add(style[i]);
		return l.toArray();
	}

	public StyleData.Build findBuild(String name) {
		for(int i = 0; i < build.length; i++)
			if(build[i] != null && name.equals(build[i].name))return build[i];
		return null;
	}

	public TournamentData getTournament(int id) {
		return (TournamentData)at(tour, id);
	}

	public UnitedfightNPCData getUnitedfightNPCData() {
		return unitedfightnpc;
	}

	public VehicleData getVehicle(int id) {
		return (VehicleData)at(vehicle, id);
	}

	public VoiceSet getVoiceSet(int id) {
		return (VoiceSet)at(voiceset, id);
	}

	public WeaponData getWeapon(int id) {
		return (WeaponData)at(weapon, id);
	}

	// ---- preloading (client) ----
	public void preloadNPCInfo(int id) {
		preloadUserInfo(getNPCInfo(id));
	}

	public void preloadTournament() {
	}

	/**
	 * Loads the models of the parts the user wears.
	 */
	public void preloadUserInfo(UserInfo ui) {
		if(ui == null)return;
		StyleData.Body b = getBody(ui.getBuild());
		if(b != null)b.preload();
	}

	public void releaseVoices() {
	}

	// ---- log ----
	public void print(Object s) {
		if(!printoff)System.out.print(s);
	}

	public void println(String s) {
		if(!printoff)System.out.println(s);
	}

	public static void printStackTrace(String s) {
		new Exception(s).printStackTrace();
	}

	// ---- stream helpers ----
	public static Object[] readArray(Class c, ObjectInput in) throws IOException, ClassNotFoundException {
		int n = in.readInt();
		if(n < 0)return null;
		Object[] a = (Object[])Array.newInstance(c, n);
		for(int i = 0; i < n; i++)a[i] = in.readObject();
		return a;
	}

	public static void writeArray(Object[] a, ObjectOutput out) throws IOException {
		if(a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for(int i = 0; i < a.length; i++)out.writeObject(a[i]);
	}

	public static String readText(ObjectInput in) throws IOException, ClassNotFoundException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	public static void writeText(String s, ObjectOutput out) throws IOException {
		out.writeBoolean(s != null);
		if(s != null)out.writeUTF(s);
	}

	/**
	 * Every public instance field by name, sorted, so a package reads back what conf text set.
	 */
	private Field[] dataFields() {
		ArrayList l = new ArrayList();
		Field[] f = GameSetting.class.getFields();
		for(int i = 0; i < f.length; i++)
			if(!Modifier.isStatic(f[i].getModifiers()))l.add(f[i]);
		Field[] r = (Field[])l.toArray(new Field[l.size()]);
		Arrays.sort(r, new Comparator() {
			public int compare(Object a, Object b) {
				return ((Field)a).getName().compareTo(((Field)b).getName());
			}
		});
		return r;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		Field[] f = dataFields();
		out.writeInt(f.length);
		try {
			for(int i = 0; i < f.length; i++) {
				out.writeUTF(f[i].getName());
				Object v = f[i].get(this);
				// The Externalizer has no unit of its own for Short.
				if(v instanceof Short)v = Integer.valueOf(((Short)v).intValue());
				out.writeObject(v);
			}
		} catch(IllegalAccessException e) {
			throw new IOException(e.toString());
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int n = in.readInt();
		for(int i = 0; i < n; i++) {
			String name = in.readUTF();
			Object v = in.readObject();
			try {
				Field f = GameSetting.class.getField(name);
				if(f.getType() == Short.TYPE)v = Short.valueOf(((Number)v).shortValue());
				f.set(this, v);
			} catch(Exception e) {
				throw new IOException("GameSetting field " + name + ": " + e);
			}
		}
	}
}
