package ga2.setting;

import ga2.data.*;
import ga2.stage.PlayerScriptInfo;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import raldelin.data.LightData;
import raldelin.data.PostEffectData;
import raldelin.data.ScriptModelData;
import raldelin.io.Resource;
import raldelin.kwt.KWTInfo;

/**
 * Game data registry, read from conf/game.conf or bin/gs.kxr.
 */
public class GameSetting
		implements Externalizable
{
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

	public GameSetting() {
	}

	public static GameSetting getSetting() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean assistDisabled(UserInfo u, int n) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean enableAdjust(int flags) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean enabledChallengeRank() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean enabledRankEquip() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StyleData.Build findBuild(String name) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AccessoryData getAccs(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public AmpedItem getAmpedItem(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ArcadeData getArcade(int mode) {
		throw new UnsupportedOperationException("not written yet");
	}

	public BGMInfo getBGMInfo(String id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getBanneridMax() {
		throw new UnsupportedOperationException("not written yet");
	}

	public BingoData getBingo(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StyleData.Body getBody(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ChallengeData getChallenge(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StyleData.Decoration getDecoration(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ETCItem getETCItem(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public EmotionData getEmotion(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public EventItem getEventItem(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserItems.Item[] getEventPresent(int a, int b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public EventSceneData getEventScene(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StyleData.Face getFace(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public FairyGachaList getFairyGachaList(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getFlag(int areahash) {
		throw new UnsupportedOperationException("not written yet");
	}

	public RankData.Rank getFormulaRank() {
		throw new UnsupportedOperationException("not written yet");
	}

	public MyRoomFurniture getFurniture(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public GuardianData getGuardian() {
		throw new UnsupportedOperationException("not written yet");
	}

	public StyleData.Head getHead(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public HitEffectData getHitEffect(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserItems getInitialItems() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int[] getItemSortData(int kind) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object getLocalContent(String path) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Resource getLocalResource(String path) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getLocalText(String key) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getLocalText(String key, Object... args) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getLocalTextOrNull(String key) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Locale getLocale() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object getLounge(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getMailSortKind() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getMailSortName(int i) {
		throw new UnsupportedOperationException("not written yet");
	}

	public MaterialData getMaterial(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public MyRoomStage getMyRoom(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public MyRoomTutorialData getMyRoomTutorialData(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public NPCInfo getNPCInfo(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public NPCItem getNPCItem(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserItems.Item[] getNpcPresent(int a, int b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public OfficialSkinData getOfficialSkin(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public KWTInfo getPlatformKWTInfo() {
		throw new UnsupportedOperationException("not written yet");
	}

	public PotentialSkillData getPotentialSkillData(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public PracticeData getPractice() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getPreRankupQuest(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public QuestData getQuest(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public QuestBuyData getQuestBuyData(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public QuestEventData[] getQuestEventList(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserItems.Item[] getQuestPresent(int a, int b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public QuestionaryData getQuestionaryData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserItems.Item[] getQuestionaryPresent(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public RandomGuardianTreasure[] getRandomGuardianTreasure() {
		throw new UnsupportedOperationException("not written yet");
	}

	public RandomTreasure[] getRandomTreasure() {
		throw new UnsupportedOperationException("not written yet");
	}

	public RandomTreasure2 getRandomTreasure2() {
		throw new UnsupportedOperationException("not written yet");
	}

	public RankData.Rank getRank(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public QuestData.RankupQuestData getRankupQuest(UserData ud) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getReplaceFont() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getRndBGMID() {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getSDOAEntranceName(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ScriptModelData getSearchedContent(String path) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ShopRotenData getShopRotenData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public SkillData getSkill(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public String getSortName(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public PostEffectData getStageEffect(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public LightData getStageLight(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getStateProgress(int a, int b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StreetNPCData getStreetNPCData(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public StyleData getStyle(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object[] getStyleGroup(int group) {
		throw new UnsupportedOperationException("not written yet");
	}

	public TimeZone getTimeZone() {
		throw new UnsupportedOperationException("not written yet");
	}

	public long getTimeZoneTime() {
		throw new UnsupportedOperationException("not written yet");
	}

	public TournamentData getTournament(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getUnitProgress(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public UnitedfightNPCData getUnitedfightNPCData() {
		throw new UnsupportedOperationException("not written yet");
	}

	public VehicleData getVehicle(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public VoiceSet getVoiceSet(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public WeaponData getWeapon(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void initSetting(File f) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void initSettingForLauncher(File f) throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isAdjust(int flag) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isBoostEnable(int type, UserItems.Item item) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isCacheClearUpdate(int v) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isDisableEvent(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean isEmail(String s) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isEventExitEnabled() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean isIDCUid(String uid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isLanguage(String... langs) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isLoggingTalkFlags() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isMenuEffectEnabled() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isNavigationImmediate() {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isPrivately(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public boolean isUsableSkinBBS(UserData ud) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void preloadNPCInfo(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void preloadTournament() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void preloadUserInfo(UserInfo ui) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void print(Object s) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void println(String s) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void printStackTrace(String s) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static Object[] readArray(Class c, ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String readText(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void releaseVoices() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void setDefaultLanguage(String lang) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void writeArray(Object[] a, ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}

	public static void writeText(String s, ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}

	public UserItems.Item[] getEventPresent(int a) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("not written yet");
	}
}
