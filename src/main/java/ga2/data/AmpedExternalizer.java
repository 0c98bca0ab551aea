/*
 * Builds one shared externalizer that binds fixed integer codes to the game's data, network,
 * reward, attack and property classes. The VALUE_ constants hold the codes. The protected
 * constructor passes each code, its class and a null third argument to the inherited register
 * method. The static instance is created once when the class loads, and callers reach it through
 * getExternalizer, so they all share the same set of bindings.
 */
package ga2.data;

import ga2.data.net.BonusInfo;
import ga2.data.net.BroadcastMessage;
import ga2.data.net.ChannelEvent;
import ga2.data.net.ChatMessage;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.LoginUserInfo;
import ga2.data.net.LoungeInfo;
import ga2.data.net.PartyInfo;
import ga2.data.net.RMChargeInfo;
import ga2.data.net.UserMessage;
import ga2.data.net.WeeklyRanking;
import ga2.stage.StreetfightReward;
import ga2.stage.TournamentReward;
import ga2.stage.atk.BasicAttack;
import ga2.stage.atk.ShootAttack;
import ga2.stage.event.AmpedProperty;

import raldelin.io.Externalizer;
import raldelin.io.RaldelinExternalizer;

/**
 * Codes fall in blocks with gaps. 100 to 141 are stored game and user data, 150 to 161 are the net
 * package classes plus Present, 200 and 201 are rewards, 220 and 221 are attacks, and 230 to 232
 * are property types. Codes 103 to 107, 109 and 142 to 149 are not assigned.
 */
public class AmpedExternalizer extends RaldelinExternalizer {
	/**
	 * Each constant below is passed to register exactly once in the constructor, and register
	 * receives the number, not the name.
	 */
	public static final int VALUE_AMPEDSTAGEDATA=100;
	public static final int VALUE_ITEMDATA=101;
	public static final int VALUE_NPCINFO=102;
	public static final int VALUE_TECHDATA=108;
	public static final int VALUE_USERINFO=110;
	public static final int VALUE_USERITEMS=111;
	public static final int VALUE_USERITEMS_ITEM=112;
	public static final int VALUE_USERSHORTCUTS=113;
	public static final int VALUE_USERQUEST=114;
	public static final int VALUE_PLAYERSKINDATA=115;
	public static final int VALUE_PLAYERSKINDATA_VERTEXCOLOR=116;
	public static final int VALUE_ABILITYDATA=117;
	public static final int VALUE_SHOPDATA=118;
	public static final int VALUE_MYROOMDATA=119;
	public static final int VALUE_MYROOMDATA_COMMENT=120;
	public static final int VALUE_MYROOMDATA_WITHUSERDATA=121;
	public static final int VALUE_MYROOMDATA_LAYOUT=122;
	public static final int VALUE_MYROOMDATA_SETTING=123;
	public static final int VALUE_GUILDDATA=124;
	public static final int VALUE_GUILDDATA_OPERATION=125;
	public static final int VALUE_GUILDDATA_STAGE=126;
	public static final int VALUE_BBSDATA=127;
	public static final int VALUE_BBSDATA_INDEX=128;
	public static final int VALUE_BBSDATA_THREAD=129;
	public static final int VALUE_BBSDATA_COMMENT=130;
	public static final int VALUE_TREASURETABLE=131;
	public static final int VALUE_TREASURETABLE_ITEM=132;
	public static final int VALUE_USERTALKFLAGS=133;
	public static final int VALUE_USERCHALLENGE=134;
	public static final int VALUE_USERCHALLENGE_RECORD=135;
	public static final int VALUE_GUILDINFO=136;
	/**
	 * This nested shortcut type has code 137, far from UserShortcuts at 113, and is registered
	 * further down in that numeric order rather than beside its outer class.
	 */
	public static final int VALUE_USERSHORTCUTS_AVATORSHORTCUT=137;
	public static final int VALUE_PLAYBACKRECORD=138;
	public static final int VALUE_USERDATA=139;
	public static final int VALUE_USERDUELDATA=140;
	public static final int VALUE_USERDUELDATA_DUELLOG=141;
	
	public static final int VALUE_CHANNELEVENT=150;
	public static final int VALUE_GAMEROOMINFO=151;
	public static final int VALUE_CHATMESSAGE=152;
	public static final int VALUE_USERMESSAGE=153;
	public static final int VALUE_LOUNGEINFO=154;
	public static final int VALUE_WEEKLYRANKING=155;
	public static final int VALUE_PRESENT=156;
	public static final int VALUE_BROADCASTMESSAGE=157;
	public static final int VALUE_PARTYINFO=158;
	public static final int VALUE_LOGINUSERINFO=159;
	public static final int VALUE_BONUSINFO=160;
	public static final int VALUE_RMCHARGEINFO=161;
	
	public static final int VALUE_TOURNAMENTREWARD=200;
	public static final int VALUE_STREETFIGHTREWARD=201;
	
	public static final int VALUE_BASICATTACK=220;
	public static final int VALUE_SHOOTATTACK=221;
	
	public static final int VALUE_AMPEDPROPERTY_PLAYER=230;
	public static final int VALUE_AMPEDPROPERTY_ITEM=231;
	public static final int VALUE_AMPEDPROPERTY_STAGEPARTS=232;
	
	/**
	 * Created during class initialization, so every register call in the constructor has run
	 * before getExternalizer can return it. The field is package-visible and not final, so code in
	 * ga2.data could still reassign it.
	 */
	static AmpedExternalizer ext=new AmpedExternalizer();
	/**
	 * Returns the shared instance typed as the library's Externalizer; repeated calls give the
	 * same object.
	 */
	public static Externalizer getExternalizer(){return ext;}
	/**
	 * Protected, so only this class and its subclasses can construct one. A subclass constructor
	 * runs all of these registrations first, through the implicit super call, before adding its
	 * own.
	 */
	protected AmpedExternalizer() {
		//  Amped stage data
		register(VALUE_AMPEDSTAGEDATA, AmpedStageData.class, null);
		
		//  Items
		register(VALUE_ITEMDATA, VehicleData.class, null);
		
		//  NPC
		register(VALUE_NPCINFO, NPCInfo.class, null);
		
		//  Technologies
		register(VALUE_TECHDATA, TechData.class, null);
		
		//  User data
		register(VALUE_USERINFO, UserInfo.class, null);

		//  User data / User Items
		register(VALUE_USERITEMS, UserItems.class, null);
		// Nested classes usually take the code right after their outer class, as UserItems at 111
		// and UserItems.Item at 112 do here.
		register(VALUE_USERITEMS_ITEM, UserItems.Item.class, null);

		//  User data / Shortcuts
		register(VALUE_USERSHORTCUTS, UserShortcuts.class, null);
		
		//  Challenge quest
		register(VALUE_USERQUEST, UserQuest.class, null);
		register(VALUE_PLAYERSKINDATA, PlayerSkinData.class, null);
		register(VALUE_PLAYERSKINDATA_VERTEXCOLOR, PlayerSkinData.VertexColor.class, null);
		
		//  Abilities
		register(VALUE_ABILITYDATA, AbilityData.class, null);
		
		//  Shop data
		register(VALUE_SHOPDATA, ShopData.class, null);
		
		//  My room
		register(VALUE_MYROOMDATA, MyRoomData.class, null);
		register(VALUE_MYROOMDATA_COMMENT, MyRoomData.Comment.class, null);
		register(VALUE_MYROOMDATA_WITHUSERDATA, MyRoomData.WithUserData.class, null);
		register(VALUE_MYROOMDATA_LAYOUT, MyRoomData.Layout.class, null);
		register(VALUE_MYROOMDATA_SETTING, MyRoomData.Setting.class, null);

		//  Guild
		register(VALUE_GUILDDATA, GuildData.class, null);
		register(VALUE_GUILDDATA_OPERATION, GuildData.Operation.class, null);
		register(VALUE_GUILDDATA_STAGE, GuildData.Stage.class, null);
		
		//  BBS data
		register(VALUE_BBSDATA, BBSData.class, null);
		register(VALUE_BBSDATA_INDEX, BBSData.Index.class, null);
		register(VALUE_BBSDATA_THREAD, BBSData.Thread.class, null);
		register(VALUE_BBSDATA_COMMENT, BBSData.Comment.class, null);
		
		//  Treasure Table
		register(VALUE_TREASURETABLE, TreasureTable.class, null);
		register(VALUE_TREASURETABLE_ITEM, TreasureTable.Item.class, null);
		
		//  User Talk Flags
		register(VALUE_USERTALKFLAGS, UserTalkFlags.class, null);
		
		//  User challenge
		register(VALUE_USERCHALLENGE, UserChallenge.class, null);
		register(VALUE_USERCHALLENGE_RECORD, UserChallenge.Record.class, null);
		
		//  Guild data
		register(VALUE_GUILDINFO, GuildInfo.class, null);
		
		//  User shortcut data
		register(VALUE_USERSHORTCUTS_AVATORSHORTCUT, UserShortcuts.AvatorShortcut.class, null);
		
		//  Playback record
		register(VALUE_PLAYBACKRECORD, PlaybackRecord.class, null);
		
		//  User Data
		register(VALUE_USERDATA, UserData.class, null);

		//  User Duel Data
        register(VALUE_USERDUELDATA, UserDuelData.class, null);
        register(VALUE_USERDUELDATA_DUELLOG, UserDuelData.DuelLog.class, null);
        
		// From here the classes come from ga2.data.net, apart from Present, which is in this
		// package; they use codes 150 to 161.
		register(VALUE_CHANNELEVENT, ChannelEvent.class, null);
		register(VALUE_GAMEROOMINFO, GameRoomInfo.class, null);
		register(VALUE_CHATMESSAGE, ChatMessage.class, null);
		register(VALUE_USERMESSAGE, UserMessage.class, null);
		register(VALUE_LOUNGEINFO, LoungeInfo.class, null);
		register(VALUE_WEEKLYRANKING, WeeklyRanking.class, null);
		register(VALUE_PRESENT, Present.class, null);
		register(VALUE_BROADCASTMESSAGE, BroadcastMessage.class, null);
		register(VALUE_PARTYINFO, PartyInfo.class, null);
		register(VALUE_LOGINUSERINFO, LoginUserInfo.class, null);
		register(VALUE_BONUSINFO, BonusInfo.class, null);
		register(VALUE_RMCHARGEINFO, RMChargeInfo.class, null);
		
		//  Rewards
		register(VALUE_TOURNAMENTREWARD, TournamentReward.class, null);
		// Both reward classes come from ga2.stage and take codes 200 and 201.
		register(VALUE_STREETFIGHTREWARD, StreetfightReward.class, null);
		
		//  Attack
		register(VALUE_BASICATTACK, BasicAttack.class, null);
		register(VALUE_SHOOTATTACK, ShootAttack.class, null);
		
		//  Amped properties
        register(VALUE_AMPEDPROPERTY_PLAYER, AmpedProperty.Player.class, null);
        // Each of the three property kinds is a nested type of AmpedProperty with its own code,
        // from 230 to 232.
        register(VALUE_AMPEDPROPERTY_ITEM, AmpedProperty.Item.class, null);
        register(VALUE_AMPEDPROPERTY_STAGEPARTS, AmpedProperty.StageParts.class, null);
   }
}
