/*
 * Carries out the numbered commands that one connected channel user sends through a raldelin
 * Terminal. handleCommand first calls entry.receiveCommand, answers command 0 with -1, refuses
 * positive command numbers in immediate mode with 0, then switches on the number and puts any
 * reply in ret[0] before returning 1. Most cases unpack arg with RaldelinUtil.argi/argv and pass
 * it on to the per-user ChannelServerEntry, to the shared ChannelServer in ch, or to managers
 * reached through ch and ch.proc. The private helpers below handle the rest: user-data reads,
 * writes and checks under a lock on entry, client log files, lineup version checks, hardware-id
 * checks and the sdoa money setter.
 */
package ga2.server;

import ga2.client.GetAmped2;
import ga2.data.AlchemyMachine;
import ga2.data.BBSData;
import ga2.data.GachaLineupData;
import ga2.data.GuildData;
import ga2.data.MailMessage;
import ga2.data.ShopLineupData;
import ga2.data.SkinBBSData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.UseItemInfo;
import ga2.data.net.UserLog;
import ga2.server.data.ServerSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * チャンネル用コマンドハンドラー。
 *
 */

public class ChannelCommandHandler implements Terminal.CommandHandler {
	/**
	 * These are the values handleCommand receives as cmd, and the sign matters there: a positive
	 * number runs only when immediate is false, while a negative number runs in both modes. That
	 * is why the ICMD/IMCMD names mostly carry negative values. The exceptions are
	 * IMCMD_CHANNELSWITCHED (5) and IMCMD_CHECK_ALLQUEST (280), which are positive and so follow
	 * the non-immediate rule.
	 */
	static final public int
		CMD_ENTER = 3,
		CMD_EXIT = 4,
		IMCMD_CHANNELSWITCHED = 5,
		ICMD_GET_UPDATES = -6,
		ICMD_SERVERTIME = -7,
		ICMD_WEEKID = -8,
		ICMD_GET_DIFF_FS = -9,
		CMD_GET_DIFF_FS = 9,
		CMD_GET_USERS = 10,
		CMD_GET_USERS_UID = 11,
		ICMD_GET_STATES_UID = -12,
		CMD_GET_SKIN = 13,
		CMD_GET_GUILDS = 14,
		ICMD_SEARCH_NAME = -15,
		CMD_GET_USERITEMS = 17,
		CMD_GET_GUILDINFOS = 18,
		ICMD_GET_DUELDATA = -19,
		CMD_GET_ITEMINFO = 48,
		IMCMD_GET_MYDATA = -20,
		CMD_WRITE_MYDATA = 21,
		CMD_CHARAMAKE = 22,
		CMD_SEND_CLIENTLOG = 23,
		CMD_CHARASHOT = 25,
		CMD_FINISH_REWARD = 26,//ゲーム完了（ゲーム内）
		CMD_CHARAREMAKE = 27,
		CMD_GET_DUELDATA_ALLENTRY = 28,//デュエルデータ全取得
		CMD_PROGRESS_MYROOM = 29,//マイルーム進行度ランキング
		CMD_GET_MYROOMSETTING = 46,
		CMD_CHECK_MYDATA = 47,
		IMCMD_GET_EVENTS = -30,
		IMCMD_GET_CHANNELS = -31,
		IMCMD_GET_CHANNELNUMS = -32,
		IMCMD_GET_LOUNGES = -33,
		IMCMD_GET_PLAYBACKLIST = -34,
		CMD_GET_PLAYBACKDATA = 35,
		ICMD_GET_RADIOLIST = -36,
		ICMD_GET_BONUSINFO = -37,
		IMCMD_CHANGE_CONDITION = -39,
		CMD_MAKE_ROOM = 40,
		CMD_GET_MYROOM = 41,
		CMD_GET_GUILDROOM = 42,
		ICMD_INVITE_GOTO = -43,
		ICMD_ACCEPT_GOTO = -44,
		ICMD_REJECT_GOTO = -45,
		ICMD_CHAT = -50,
		ICMD_ALLCHCHAT = -53,//全チャンネル会話
		CMD_GUILDTELL = 54,//ギルドチャット(送)
		ICMD_GMALLCHCHAT = -57,
		ICMD_INVITE_FRIEND = -60,
		ICMD_ACCEPT_FRIEND = -61,
		ICMD_REJECT_FRIEND = -62,
		CMD_REMOVE_FRIEND = 63,
		ICMD_ADD_IGNORE = -64,
		ICMD_REMOVE_IGNORE = -65,
		ICMD_INVITE_TRADE = -70,
		ICMD_ACCEPT_TRADE = -71,
		ICMD_REJECT_TRADE = -72,
		ICMD_TRADE_CANDEL = -74,
		ICMD_INVITE_GUILD = -80,
		CMD_ACCEPT_GUILD = 81,
		ICMD_REJECT_GUILD = -82,
		CMD_REMOVE_GUILDMEMBER = 83,
		CMD_SET_GUILDAUTH = 84,
		CMD_SET_GUILDMEMO = 85,
		CMD_SET_GUILDICON = 86,
		CMD_SET_GUILDLAYOUT = 87,
		CMD_BUY_GUILDGOODS = 88,
		CMD_DONATE_GUILD = 89,
		CMD_RESIGN_GUILD = 90,
		CMD_GET_GUILDDATA = 91,
		ICMD_INVITE_GAME = -99,
		ICMD_INVITE_GAME_LOUNGE = -98,
		CMD_GETMAIL = 100,
		CMD_SENDMAIL = 101,
		CMD_DELETEMAIL = 102,
		CMD_OPENPRESENT = 103,
		CMD_SENDGUILDMAIL = 104,
		CMD_OPENSOMEPRESENT = 105,
		CMD_SELLMAILPRESENT = 106,
		CMD_NEWMAIL = 107,
		
		CMD_GET_BBSLIST = 110,
		CMD_GET_BBSTHREAD = 111,
		CMD_WRITE_BBS = 112,
		CMD_NEW_BBSTHREAD = 113,
		CMD_DELETE_BBSTHREAD = 114,//BBSスレ消す（管理者）
		CMD_DELETE_BBSCOMMENT = 115,//BBSコメント消す（管理者）
		
		CMD_BUY = 120,
		CMD_SELL = 121,
		CMD_BUY_SPECIAL = 122,
		CMD_GET_SHOPLOG = 123,
		CMD_GACHA = 124,
		CMD_FREE_GACHA = 135,
		CMD_BINGO = 133,
		CMD_SERIAL = 125,
		CMD_BUY_PRESENT = 126,
		CMD_HAPPYSET = 127,//ハッピーセット
		CMD_GET_SHOPLINEUP = 128,
		CMD_GET_GACHALINEUP = 129,
		CMD_GET_GACHAITEMS = 139,
		CMD_GETMYPROGRESS = 130,
		CMD_GETWEEKLYRANKING = 131,
		CMD_GETTOTALRANKING = 132,
		CMD_GETGUILDBATTLEPROGRESS = 134,
		ICMD_ENABLE_PARTY = -140,
		ICMD_MAKE_PARTY = -141,
		ICMD_LIST_PARTY = -142,
		ICMD_ENTRY_PARTY = -143,
		ICMD_LEAVE_PARTY = -144,
		ICMD_INVITE_PARTY = -145,
		ICMD_ACCEPT_PARTY = -146,
		ICMD_REJECT_PARTY = -147,
		ICMD_ACCEPT_PARTY_APPLY = -148,
		ICMD_REJECT_PARTY_APPLY = -149,
		ICMD_REMOVE_PARTY = -150,
		ICMD_CALL_PARTY = -152,
		CMD_TRANING_PARTY = 153,
		ICMD_MATCH_PARTY = -154,
		CMD_GET_USERRECLIST = 160,
		ICMD_SET_INFORMEXPIREDITEMTIME = -161,
		ICMD_TELL = -170,
		ICMD_PARTYTELL = -171,
		ICMD_NON_REPLYABLE = -172,
		CMD_NOTICE_GACHA = 173,
		ICMD_TRADE_UPDATE = -174,
		CMD_UPDATE_CALENDARFLAG = 175,
		CMD_LOGOUT = 176,
		CMD_LOGIN = 177,
		CMD_GET_USERREC = 178,
		CMD_RMCHARGE = 179,
		CMD_RMCHARGE_CHARGE = 180,
		CMD_RMCHARGE_CHECK = 181,
		CMD_GETRM = 182,
		ICMD_GM_KICK = -200,
		CMD_GM_GETRESTRICT = 201,
		ICMD_GM_RESTRICT = -202,
		CMD_GM_NOTICE = 203,
		ICMD_GM_TRANSFER = -204,
		CMD_GM_RESETITEMS = 205,
		CMD_GM_SETSKILL = 206,
		CMD_GET_SKINBBS = 210,
		CMD_WRITE_SKINBBS = 211,
		CMD_UPDATE_SKINBBS = 212,
		CMD_DELETE_SKINBBS = 213,
		CMD_SETUP_ROTEN = 215,//放浪商人
		CMD_ENTER_ROTEN = 216,
		CMD_CLOSE_ROTEN = 218,
		CMD_BUYITEM_ROTEN = 219,
		CMD_LEAVE_ROTEN = 221,
		CMD_TELL_ROTEN = 223,
		CMD_GLSHOP_ENTER = 224,
		CMD_GLSHOP_LEAVE = 225,
		CMD_GLSHOP_BUY = 226,
		CMD_DUEL_ENTER = 230,
		CMD_DUEL_SETCONDITION = 231,
		ICMD_DUEL_GETLIST = -232,
		CMD_DUEL_CHALLENGE = 233,
		CMD_DUEL_SETREMATCHREQ = 234,
		CMD_DUEL_GETREMATCHREQ = 235,
		CMD_DUEL_GETENTRY = 236,
		CMD_DUEL_GETLOGNAMES = 237,
		CMD_DUEL_SETRANDOM = 238,
		CMD_DUEL_CHALLENGEREQ = 239,
		CMD_USE_ITEM = 240,
		CMD_USE_GALLIPOT = 250,
		CMD_GET_CQUESTVALUE = 241,
		CMD_UPDATE_CQUEST = 242,
		CMD_GET_QUESTRANKING = 243,
		CMD_GET_CQUESTKEY = 244,
		CMD_SWAP_ITEMS = 245,
		CMD_UPDATE_GACHAPRIZECOUNT = 246,
		CMD_GET_GACHAPRIZECOUNT = 247,
		CMD_UPDATE_FIRST_LOGINTIME = 249,
		CMD_GET_LOGINTIMEREWARD = 251,
		CMD_GET_LOGINPRESENTREWARD = 252,
		CMD_GET_CALENDAR_ADMINMESSAGE = 253,
		CMD_GET_CALENDARPOINT = 254,
		CMD_GET_CALENDARPOINTREWARD = 256,
		CMD_GET_CALENDARFLAG = 257,
		CMD_GET_LOGINTIMEREWARDTIMES = 258,
		CMD_GET_LOGINPRESENT = 259,
		CMD_GET_COMEBACKTIMEREWARD = 260,
		CMD_GET_CONTINUOUSLOGINDAY = 261,
		CMD_CHECK_HWID = 262,
		CMD_GET_CQUESTKEYLIST = 263,
		CMD_GET_CQUESTENDDAY = 264,
		CMD_MIX_SKILL = 265,
		CMD_ALCHEMY = 266,
		CMD_OPEN_POTENTIAL = 273,
		CMD_CLOSE_POTENTIAL = 274,
		CMD_GET_NICKNAMETALKPT = 267,
		CMD_GET_SELECTITEM = 268,
		CMD_BUY_QUEST = 269,
		CMD_GET_CHECKSCORE = 270,
		CMD_GET_GAMEROOMINFO = 271,
		CMD_GET_CONNECTIP = 272,
		CMD_CQUESTTRADE = 275,
		CMD_AUTOMATCH_ENTRY = 276,
		CMD_AUTOMATCH_REJECT = 277,
		CMD_AUTOMATCH_NUM = 278,
		
		ICMD_GET_SERVERTIME = -279,
		IMCMD_CHECK_ALLQUEST = 280,
		CMD_MERGENAME = 281,
		CMD_GET_DBPASS = 282,
		ICMD_GAMEGUARD_SENDTOSERVER = -283,
		CMD_WRITE_SC_ITEMS = 284,
		CMD_ACCOUNT_REGISTRATION = 285,
		CMD_FAIRYGACHA = 286,
		CMD_GUILDBATTLE_ENTRY = 287,
		CMD_GUILDBATTLE_REJECT = 288,
		CMD_GUILDBATTLE_NUM = 289,
		CMD_VOTE_QUESTIONARY = 290,
		CMD_CHECKEQUIP = 291,
		CMD_GET_RANDOMITEM = 292,
		CMD_GET_QUEST_PRESENT_ITEM = 293,
		CMD_SET_QUEST_GIVE_ITEM = 294,
		CMD_NOTIFY_END_TUTORIAL = 295,
		
		//中国用(1万~)
		CMD_GETFCMLEVEL = 10001,
		CMD_BUILDORDERURL = 10002,
		CMD_SDOAMONEY = 10003,
		CMD_REALNAMECHECK = 10004;
	
	/**
	 * The handler is bound to one entry for its whole life and caches that entry's channel server,
	 * so every case acts for this one user.
	 */
	public ChannelCommandHandler(ChannelServerEntry e){
		entry = e;
		ch = e.ch;
	}
		
	public ChannelServerEntry getEntry(){return entry;}
	
	/**
	 * The per-connection state nearly every case works on. It is also the monitor that getMyData,
	 * writeMyData, checkMyData and sdoaSetMoney lock while they touch user data.
	 */
	ChannelServerEntry entry;
	/**
	 * Holds whatever e.ch was when the constructor ran; a later change to entry.ch does not reach
	 * this field.
	 */
	ChannelServer ch;
	
	/**
	 * Return contract: -1 for command 0, or when IMCMD_GET_EVENTS yields null; 0 for a positive
	 * command in immediate mode; 1 otherwise, including for numbers no case matches, which leave
	 * ret[0] null. Exceptions thrown by the called code, and the AmpedExceptions rethrown here,
	 * pass out to the Terminal caller.
	 */
	public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object[] ret)throws Exception{
		// Runs before any filtering, so even command 0 and refused immediate commands are counted
		// by the entry.
		entry.receiveCommand();
		switch(cmd){
		case 0:
			return -1;
		default:
			// Example: CMD_BUY (120) arriving with immediate true returns 0 without running,
			// whereas ICMD_CHAT (-50) goes on to the second switch in either mode.
			if(cmd > 0 && immediate)return 0;
			
		}
		// Only CMD_ENTER and CMD_LOGIN set this, each from its own argument layout, before passing
		// it to the channel.
		boolean mac = false;
		// Cleared first so that void cases, failed GM checks and disabled features reply with null
		// rather than a value left from an earlier call.
		ret[0] = null;
		switch(cmd){
		case ICMD_GAMEGUARD_SENDTOSERVER:
			// The first argument element is passed to the entry as a raw byte array.
			entry.receivePacket((byte[])RaldelinUtil.argv(arg,0));
			break;
		case ICMD_SERVERTIME:
			// Plain server wall-clock milliseconds; ICMD_GET_SERVERTIME instead asks the entry for
			// its notion of server time.
			ret[0] = System.currentTimeMillis();
			break;
		case ICMD_GET_SERVERTIME:
			ret[0] = entry.getServerTime();
			break;
		case ICMD_GET_STATES_UID:
			ret[0] = entry.getUserStatusList(arg);
			break;
		case ICMD_WEEKID:
			ret[0] = ch.proc.weekid;
			break;
		case IMCMD_GET_EVENTS:
		{
			ret[0] = ch.getEvents(entry, (int[])arg);
			// A null event list is reported to the caller as the -1 return code, not as a null
			// reply.
			if(ret[0] == null)return -1;
			break;
		}
		case IMCMD_GET_CHANNELS:
			ret[0] = ch.proc.getChannels();
			break;
		case IMCMD_GET_PLAYBACKLIST:
			ret[0] = ch.getPlaybackList();
			break;
		case CMD_GET_PLAYBACKDATA:
			ret[0] = ch.getPlaybackData(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_GET_RADIOLIST:
			ret[0] = ch.proc.getRadioList();
			break;
		case IMCMD_GET_LOUNGES:
			ret[0] = getLoungeList(arg);
			break;
		case IMCMD_CHANNELSWITCHED:
		{
			ch.channelSwitch(entry, RaldelinUtil.argi(arg, 0));
			break;
		}
		case CMD_ENTER:
		{
			// Argument layout: element 0 is the id string, element 1 the password (hashed by
			// getmd5pw before channelEnter sees it), element 2 a string, element 3 an int and
			// element 4 the Boolean mac flag.
			mac = (Boolean)RaldelinUtil.argv(arg, 4);
			String pw = GetAmped2.getmd5pw(RaldelinUtil.argv(arg, 1));
			ch.channelEnter(entry, RaldelinUtil.argv(arg, 0).toString(), pw, RaldelinUtil.argv(arg, 2).toString(), RaldelinUtil.argi(arg, 3), mac);
			// Read only after channelEnter, so it is the user data that channelEnter set up on the
			// entry.
			UserData ud = entry.getUserData();
			System.out.println("ChannelCommandHander 209 value:"+ud.talkflags.getValue(209));
			
			//重複接続チェック
			ChannelServerEntry cse = ch.getEntryUserHash(ud.info.useridhash);
			// cid is the connect id of the entry found for the same user id hash, or -1 when none
			// is found. It always goes back as the first reply element.
			int cid = -1;
			if(cse != null){
				cid = cse.getConnectID();
			}
			// The third reply element, guild data, is sent only when it fits the stored guild id.
			// If the guild is found but does not list this user, the guild id is reset to 0, the
			// change is announced, and the reply holds just {cid, ud}. If no guild data is found
			// at all, the else branch runs and the third element is null.
			if(ud.info.guild != 0){
				GuildData gd = ch.proc.getGuildDataStorage().getGuildData(ud.info.guild);
				if((gd != null) && (gd.getMember(ud.info.useridhash) == null)){
					// The clone keeps the old info, so getDiff can compare it with the info after
					// guild is set to 0 and userInfoChanged receives only the changed fields.
					UserInfo oldinfo = ud.info.clone();
					ud.info.guild = 0;
					ch.userInfoChanged(entry, entry.getEntryID(), oldinfo.getDiff(ud.info));
					ret[0] = new Object[]{cid, ud};
				}else{
					ret[0] = new Object[]{cid, ud, gd};
				}
			}else{
				ret[0] = new Object[]{cid, ud};
			}
			break;
		}
		case CMD_CHECK_MYDATA:
			checkMyData(arg);
			break;
		case CMD_WRITE_MYDATA:
			writeMyData(arg);
			break;
		case IMCMD_GET_MYDATA:
			ret[0] = getMyData(arg);
			break;
		case CMD_CHARAMAKE:
		{
			// The entry builds the character from the raw argument and its result is returned as
			// is; CMD_CHARAREMAKE below follows the same pattern.
			ret[0] = entry.makeCharacter(arg);
			break;
		}
		case CMD_CHARAREMAKE:
		{
			ret[0] = entry.remakeCharacter(arg);
			break;
		}
		case CMD_SEND_CLIENTLOG:
			// arg itself must be the byte array; saveClientLog writes it only when client logging
			// is on.
			saveClientLog((byte[])arg);
			break;
		case CMD_CHARASHOT:
			charaShot(arg);
			break;
		case ICMD_SEARCH_NAME:
		{
			// The argument is the bare name string, not an argument array.
			ret[0] = ch.proc.getNameEntryID((String)arg);
			break;
		}
		case CMD_EXIT:
			ch.channelExit(entry);
			break;
		case CMD_GET_SKIN:
			// The false flag is passed through unchanged; the requested ids form the whole
			// argument, which is an int array.
			ret[0] = ch.proc.getSkinStorage().getSkin((int[])arg, false);
			break;
		case CMD_GET_GUILDINFOS:
			ret[0] = ch.proc.getGuildDataStorage().getGuildInfo((int[])arg);
			break;
		case CMD_GET_GUILDS:
			ret[0] = ch.proc.getGuildDataStorage().getGuildData((int[])arg, false);
			break;
		case CMD_GET_USERITEMS://{uid,itemno,equipmode,weaponcase, grade}
			ret[0] = ch.proc.getUserInfoStorage().getUserItems(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GET_ITEMINFO:
			ret[0] = ch.proc.getUserInfoStorage()
					.getUserItemsInfo(RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argi(arg, 2),
					RaldelinUtil.argi(arg, 3));//空ならuid、あれば{uid,equipmode,weaponcasenum, grade}
			break;
		case CMD_GET_USERS_UID:
			ret[0] = ch.getUserInfoList(arg);
			break;
		case CMD_GET_GUILDDATA:
			ret[0] = entry.getGuildData();
			break;
		case CMD_SET_GUILDAUTH:
			ret[0] = entry.setGuildMemberAuth((int[])arg);
			break;
		case CMD_SET_GUILDLAYOUT:
			ret[0] = entry.setGuildLayout((short[])arg);
			break;
		case CMD_SET_GUILDICON:
			ret[0] = entry.setGuildIcon((byte[])arg);
			break;
		case CMD_SET_GUILDMEMO:
			ret[0] = entry.setGuildMemo((String)arg);
			break;
		case CMD_REMOVE_GUILDMEMBER:
			ret[0] = entry.removeGuildMember(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GUILDTELL:
			entry.processGuildTell((int[])RaldelinUtil.argv(arg, 0),(String)RaldelinUtil.argv(arg, 1));
			break;
		case ICMD_GET_DUELDATA:
		{
			// Reads duel data and records from another online entry, found by the entry id in
			// element 0. The reply is null when that entry is not on this channel.
			ChannelServerEntry dataentry = ch.getEntry(RaldelinUtil.argi(arg, 0));
			if(dataentry != null){
				UserData tempud = dataentry.getUserData();
				ret[0] = new Object[]{tempud.duel, tempud.rec};
			}else{
				ret[0] = null;
			}
			break;
		}
		case CMD_GET_DUELDATA_ALLENTRY:
			// Unlike ICMD_GET_DUELDATA, this path goes to the duel-data storage by user id, so it
			// does not need the users to be online here.
			ret[0] = ch.proc.getUserDuelDataStorage().getUserDuelDataListByUserID((int[])arg,false);
			break;
		case CMD_GET_USERREC:
			ret[0] = ch.proc.getUserInfoStorage().getUserRecords(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GET_USERRECLIST:
			ret[0] = ch.proc.getUserInfoStorage().getUserRecListByUserID((int[])arg,false);
			break;
		case ICMD_GET_DIFF_FS:
		case CMD_GET_DIFF_FS:
			// The immediate and the normal number share one body; FluidSetting computes the
			// difference from whatever the client sent.
			ret[0] = FluidSetting.getSetting().getDiff(arg);
			break;
		case CMD_MAKE_ROOM:
			// The reply is the room that createGameRoom returns, or null. Only a non-null room of
			// gametype 0 that has a name is logged, with the name URL-encoded as UTF-8 so that any
			// characters print as ASCII.
			ret[0] = ch.createGameRoom((GameRoomInfo)arg);
			if(ret[0] != null){
				GameRoomInfo gri = (GameRoomInfo)ret[0];
				try {
					if(gri.gametype == 0){
						if(gri.name != null)System.out.println(
								"CreateGameRoom name:"+URLEncoder.encode(gri.name,"UTF-8")+
								" master:"+entry.getUserID());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
		case CMD_GET_MYROOM:
			// The user's current data is handed to writeUserData before the room info is looked
			// up; CMD_GET_GUILDROOM keeps the same order.
			ch.writeUserData(entry.getUserData(), false);
			ret[0] = ch.getMyRoomInfo(arg);
			break;
		case CMD_GET_GUILDROOM:
			ch.writeUserData(entry.getUserData(), false);
			ret[0] = ch.getGuildRoomInfo(arg);
			break;
		case CMD_PROGRESS_MYROOM:
			ret[0] = entry.progressMyRoomRank();
			break;
		case CMD_FINISH_REWARD:
			ret[0] = entry.finishGameReward();//{sfeelratio,(int)4,bondlevel,itemnohash,cqvalueratio,cquestvalue}
			break;
		case CMD_GET_MYROOMSETTING:
			ret[0] = entry.getMyRoomSetting();
			break;
		case CMD_NOTICE_GACHA:
			ch.proc.sendNoticeAll(arg);
			break;
		case ICMD_DUEL_GETLIST:
			ret[0] = ch.duelmanager.getEntryList(arg);
			break;
		case CMD_DUEL_ENTER:
			// Entry into the duel list uses this connection's entry id together with the client's
			// argument.
			ret[0] = ch.duelmanager.enter(arg,entry.getEntryID());
			break;
		case CMD_DUEL_SETCONDITION:
			ch.duelmanager.setCondition(
					RaldelinUtil.argi(arg, 0),
					(short)RaldelinUtil.argi(arg, 1));
			break;
		case CMD_DUEL_CHALLENGE:
			ret[0] = ch.duelmanager.challenge(
					entry.getEntryID(),
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					(int[])RaldelinUtil.argv(arg, 2),
					RaldelinUtil.argi(arg, 3));
			break;
		case CMD_DUEL_CHALLENGEREQ:
		{
			// Both the challenger and the target are put into duel condition 6 before the target
			// is told of the request. The reply is 0 on success, or -1 when the target entry id in
			// element 0 is not found, in which case no condition changes.
			ChannelServerEntry e = ch.getEntry(RaldelinUtil.argi(arg, 0));
			if(e != null){
				ch.duelmanager.setCondition(entry.getEntryID(), 6);
				ch.duelmanager.setCondition(e.getEntryID(), 6);
				e.requestChallenge(entry.getEntryID());
				ret[0] = 0;
			}else{
				ret[0] = -1;
			}
			break;
		}
		case CMD_DUEL_SETRANDOM:
			ch.duelmanager.setRandomEquip((Boolean)arg,entry.getEntryID());
			break;
		case CMD_DUEL_SETREMATCHREQ:
			ret[0] = ch.duelmanager.setRematchReq(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
			break;
		case CMD_DUEL_GETREMATCHREQ:
			ret[0] = ch.duelmanager.getRematchReq(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_DUEL_GETENTRY:
			ret[0] = ch.duelmanager.getDuelInfo(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_DUEL_GETLOGNAMES:
		{
			// Names and ids come from the same UserInfo array, so the two reply lists line up
			// element for element.
			UserInfo[] logentries = ch.getUserInfoList(arg);
			ret[0] = new Object[] { 
					ch.duelmanager.getLogEntryNames(logentries),
					ch.duelmanager.getLogEntryId(logentries) };
			break;
		}
		case ICMD_ADD_IGNORE:
			ret[0] = entry.addIgnore(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_REMOVE_IGNORE:
			ret[0] = entry.removeIgnore(RaldelinUtil.argi(arg, 0));
			break;
		case IMCMD_CHANGE_CONDITION:
			// Only the low 8 bits of the int argument reach processChangeCondition.
			byte b = (byte)RaldelinUtil.argi(arg, 0);
			entry.processChangeCondition(b);
			break;
		case ICMD_CHAT:
			ret[0] = entry.processChat(arg);
			break;
		case ICMD_ALLCHCHAT:
			ret[0] = entry.processAllChChat(arg);
			break;
		case ICMD_GMALLCHCHAT:
			ret[0] = entry.processGMAllChChat(arg);
			break;
		case ICMD_GET_BONUSINFO:
			ret[0] = ch.proc.getBonusInfo();
			break;
		case ICMD_INVITE_GOTO:
			ret[0] = entry.inviteGoto(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_REJECT_GOTO:
			entry.rejectGoto(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_ACCEPT_GOTO:
			entry.acceptGoto(arg);
			break;
		case ICMD_INVITE_GAME:
			ret[0] = entry.inviteGame(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
			break;
		case ICMD_INVITE_GAME_LOUNGE:
			ret[0] = entry.inviteGameLounge(
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argi(arg, 2));
			break;
		case ICMD_GM_TRANSFER:
			// gm() closes the connection of a non-GM, and in that case nothing runs and ret[0]
			// stays null; the other gm-checked cases below behave the same way.
			if(gm("gm_transfer"))
				entry.enforcedTransfer(arg);
			break;
		case ICMD_INVITE_FRIEND:
			ret[0] = entry.inviteFriend(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_REJECT_FRIEND:
			entry.rejectFriend(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_ACCEPT_FRIEND:
			ret[0] = entry.acceptFriend(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_REMOVE_FRIEND:
			// Element 1 must be a Boolean; it is passed to removeFriend along with the friend id
			// in element 0.
			ret[0] = entry.removeFriend(RaldelinUtil.argi(arg, 0),
					(Boolean)RaldelinUtil.argv(arg, 1));
			
			break;
		case ICMD_INVITE_GUILD:
			ret[0] = entry.inviteGuild(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_REJECT_GUILD:
			entry.rejectGuild(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_ACCEPT_GUILD:
			ret[0] = entry.acceptGuild(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_BUY_GUILDGOODS:
			ret[0] = entry.buyGuildGoods(arg);
			break;
		case CMD_DONATE_GUILD:
			ret[0] = entry.donateGuild(arg);
			break;
		case ICMD_TRADE_CANDEL:
			ret[0] = entry.cancelTrade();
			break;
		case ICMD_TRADE_UPDATE:
			ret[0] = entry.updateTrade(arg);
			break;
		case ICMD_REJECT_TRADE:
			ret[0] = entry.rejectTrade(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_ACCEPT_TRADE:
			ret[0] = entry.acceptTrade(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_INVITE_TRADE:
			ret[0] = entry.inviteTrade(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_ENABLE_PARTY:
			ret[0] = ch.partymanager.enable(arg);
			break;
		case ICMD_MAKE_PARTY: //{disttime,starttime,ismatchparty}
			ret[0] = ch.partymanager.make(entry, arg);
			break;
		// The existing comment gives the reply shape; the partymanager builds it with no input
		// from this user.
		case ICMD_LIST_PARTY://接続してるメンバー数、対戦中メンバー数、エントリーidを返す t[[int,int,int[],short[],long,int]]
			ret[0] = ch.partymanager.list();
			break;
		case ICMD_ENTRY_PARTY://int[]
			ret[0] = entry.applyParty(arg);
			break;
		case ICMD_LEAVE_PARTY: //ret{int}
			ret[0] = ch.partymanager.leave(entry.getEntryID());
			break;
		case ICMD_INVITE_PARTY: //int
			ret[0] = entry.inviteParty(arg);
			break;
		case ICMD_ACCEPT_PARTY: //int
			ret[0] = entry.acceptParty(arg);
			break;
		case ICMD_REJECT_PARTY: //{int}
			ret[0] = entry.rejectParty(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_ACCEPT_PARTY_APPLY: //{int}
			ret[0] = entry.acceptPartyApply(arg);
			break;
		case ICMD_REJECT_PARTY_APPLY: //{int}
			ret[0] = entry.rejectPartyApply(arg);
			break;
		case ICMD_REMOVE_PARTY:
			// removeParty runs only when partymanager.leave for the entry id in element 0 returns
			// a value of 0 or more; otherwise ret[0] stays null.
			if(ch.partymanager.leave(RaldelinUtil.argi(arg, 0)) >= 0){
				ret[0] =entry.removeParty(RaldelinUtil.argi(arg, 0));
			}
			break;
		case ICMD_CALL_PARTY:
			ret[0] = ch.partymanager.callParty(entry, arg);
			break;
		case CMD_TRANING_PARTY:
			// The training room is made for the party id currently stored in this user's info.
			ret[0] = ch.createPartyTrainingRoom(entry.getUserInfo().partyid);
			break;
		case CMD_LOGIN:
		{
			// Argument layout: element 0 is the id, element 1 the password (hashed before login),
			// element 2 a string, elements 3 and 4 ints, element 5 a Byte of flags and element 6
			// the hardware-id string.
			String pw = GetAmped2.getmd5pw(RaldelinUtil.argv(arg, 1));
			byte flag = (Byte)RaldelinUtil.argv(arg, 5);
			// Only bit 0 of the flag byte selects mac: a flag of 3 gives true and a flag of 2
			// gives false.
			mac = ((flag & 0x01) != 0);
			ret[0] = ch.login(entry, RaldelinUtil.argv(arg, 0).toString(), pw, RaldelinUtil.argv(arg, 2).toString(), 
					RaldelinUtil.argi(arg, 3), RaldelinUtil.argi(arg, 4), mac);
			String hwid = ((String)RaldelinUtil.argv(arg, 6));
			// The hardware-id check runs after login has already filled ret[0]. If the id is
			// locked, checkHWID throws AmpedException(32), which leaves handleCommand instead of
			// the login reply.
			checkHWID(hwid);
			break;
		}
		case CMD_SELL:
			ret[0] = entry.sellItem(arg);
			break;
		case CMD_BUY:
			ret[0] = entry.buyItems(arg);
			break;
		case CMD_BUY_SPECIAL:
			ret[0] = entry.buySpecialItem(arg);
			break;
		case CMD_GACHA:
			// An AmpedException with error id 240 closes the connection, and the method then
			// returns 1 with ret[0] null. Any other error id is rethrown to the caller.
			// CMD_FREE_GACHA handles errors the same way.
			try{
				ret[0] = entry.buyGacha(arg);
			}catch(AmpedException ex){
				switch(ex.getErrorID()){
				case 240:
					entry.forceClose("buygacha fault. "+ex.getMessage());
					break;
				default:
					throw ex;
				}
			}
			break;
		case CMD_SERIAL:
			ret[0] = entry.applySerialCode(arg);
			break;
		case CMD_BUY_PRESENT:
			ret[0] = entry.buyPresent(arg);
			break;
		case CMD_HAPPYSET:
			ret[0] = entry.buyHappySet(arg);
			break;
		case CMD_GET_SHOPLINEUP:
			ret[0] = getShopLineup(arg);
			break;
		case CMD_GET_GACHALINEUP:
			ret[0] = getGachaLineup(arg);
			break;
		case CMD_GET_GACHAITEMS:
			// arg must be a boxed Integer here; it is unboxed into the lineup id.
			ret[0] = ch.getGachaItems((Integer)arg);
			break;
		case CMD_GETMYPROGRESS:
			// Ranking queries go to the ranking database connector as named string commands, with
			// the user id hash or the client argument as the parameter.
			ret[0] = ch.proc.getRankingDatabaseConnector()
					.command("getuserprogress",
					entry.getUserInfo().useridhash);
			break;
		case CMD_GETWEEKLYRANKING:
			ret[0] = ch.proc.getRankingDatabaseConnector()
					.command("getweeklylist",arg);
			break;
		case CMD_GETTOTALRANKING:
			ret[0] = ch.proc.getRankingDatabaseConnector()
					.command("gettotallist",arg);
			break;
		case CMD_GETGUILDBATTLEPROGRESS:
			// The guild-battle bulletin is cached in guildstorage and refetched from the ranking
			// database only when oldGuildBattleBulletinInfo says the cache is stale. The reply
			// always comes from the cache, so callers in between share one fetch.
			if(ch.proc.guildstorage.oldGuildBattleBulletinInfo()){
				Object o = ch.proc.getRankingDatabaseConnector().command("getguildbattleprogress",arg);
				ch.proc.guildstorage.setGuildBattleBulletinInfo(o);
			}
			ret[0] = ch.proc.guildstorage.getGuildBattleBulletinInfo();
			break;
		case ICMD_SET_INFORMEXPIREDITEMTIME:
			ret[0] = entry.setInformExpiredItemTime();
			break;
		case ICMD_TELL:
			entry.processTell(RaldelinUtil.argi(arg, 0), RaldelinUtil.argv(arg, 1).toString());
			break;
		case ICMD_PARTYTELL:
			entry.processPartyTell((String)arg);
			break;
		case ICMD_NON_REPLYABLE:
			entry.processNotReplyable(arg);
			break;
		case CMD_UPDATE_CALENDARFLAG:
			entry.updateCalendarFlag(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
			break;
		case CMD_OPENPRESENT:
			// The false flag opens a single present; CMD_OPENSOMEPRESENT passes true.
			ret[0] = entry.openPresent(RaldelinUtil.argi(arg, 0),false);
			break;
		case CMD_GETMAIL:
			ret[0] = entry.getMail(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_SENDMAIL:
			entry.sendMail((MailMessage)RaldelinUtil.argv(arg, 0));
			break;
		case CMD_NEWMAIL:
			ret[0] = entry.newMail(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_DELETEMAIL:
			entry.deleteMail(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_OPENSOMEPRESENT:
			// When getsomepresentmailenabled is off, the command does nothing and the reply is
			// null; CMD_SELLMAILPRESENT has the same gate.
			if(GameSetting.getSetting().getsomepresentmailenabled){
				ret[0] = entry.openPresent(RaldelinUtil.argi(arg, 0),true);
			}
			break;
		case CMD_SENDGUILDMAIL:
			entry.sendGuildMail((MailMessage)RaldelinUtil.argv(arg, 0));
			break;
		case CMD_SELLMAILPRESENT:
			if(GameSetting.getSetting().getsomepresentmailenabled){
				ret[0] = entry.sellMailPresent(
						(Integer)RaldelinUtil.argv(arg, 0),
						(ArrayList)RaldelinUtil.argv(arg, 1));
			}
			break;
		case CMD_GET_BBSLIST:
			ret[0] = ch.getBBSList(entry,
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argi(arg, 2));
			break;
		case CMD_GET_BBSTHREAD:
			ret[0] = ch.getBBSThread(entry,
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argi(arg, 2));
			break;
		case CMD_WRITE_BBS:
			ret[0] = ch.writeBBS(entry,
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					(String)RaldelinUtil.argv(arg, 2));
			break;
		case CMD_NEW_BBSTHREAD:
			ch.newBBSThread(entry, RaldelinUtil.argi(arg, 0), (BBSData.Thread)RaldelinUtil.argv(arg, 1));
			break;
		case CMD_DELETE_BBSTHREAD:
			ch.deleteBBSThread(entry, RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
			break;
		case CMD_DELETE_BBSCOMMENT:
			ch.deleteBBSComment(entry,
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argi(arg, 2));
			break;
		case CMD_GET_LOGINTIMEREWARD:
			ret[0] = entry.getLoginTimeReward();
			break;
		case CMD_GET_LOGINPRESENTREWARD:
			ret[0] = entry.getLoginPresentReward();
			break;
		case CMD_MIX_SKILL:
			// Element 0 picks the operation: 0 is a skill mix with elements 1 to 3, 1 is a remix
			// of element 1, and 2 or any other value falls to fixedMixSkill. For example, 5 also
			// runs fixedMixSkill, whose path sets no reply, so ret[0] stays null.
			switch(RaldelinUtil.argi(arg, 0)){
			case 0://マイスキルミックス
				ret[0] = entry.mixSkill(
					RaldelinUtil.argi(arg, 1), 
					RaldelinUtil.argi(arg, 2),
					(int[])RaldelinUtil.argv(arg, 3));
				break;
			case 1://再ミックス
				ret[0] = entry.remixSkill(RaldelinUtil.argi(arg, 1));
				break;
			default:
			case 2://期間限定ミックス
				entry.fixedMixSkill();
				break;
			}
			break;
		case CMD_UPDATE_GACHAPRIZECOUNT:
			entry.updateGachaPrizeCount(
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argi(arg, 2));
			break;
		case CMD_GET_GACHAPRIZECOUNT:
			ret[0] = entry.getGachaPrizeCount(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_ALCHEMY:
		{
			ret[0] = entry.alchemyAccs(
					(AlchemyMachine.Info)RaldelinUtil.argv(arg, 0));
			break;
		}
		case CMD_OPEN_POTENTIAL:{
			ret[0] = entry.openPotentialAccs(arg);
			break;
		}
		case CMD_CLOSE_POTENTIAL:
		{
			ret[0] = entry.closePotentialAccs(arg);
			break;
		}
		case CMD_GM_RESETITEMS:
			ret[0] = entry.resetItems();
			break;
		case CMD_GM_GETRESTRICT:
			if(gm("gm_get_restrict"))
				ret[0] = entry.getRestrict(RaldelinUtil.argi(arg, 0));
			break;
		case ICMD_GM_RESTRICT:
			if(gm("gm_restrict"))
				entry.restrict(arg);
			break;
		case ICMD_GM_KICK:
			if(gm("gm_kick"))
				entry.enforcedLogout(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GM_NOTICE:
			if(gm("gm_notice"))
				ch.proc.sendNoticeAll((String)arg);
			break;
		case CMD_GET_SKINBBS:
			ret[0] = entry.getSkinBBS();
			break;
		case CMD_WRITE_SKINBBS:
			ret[0] = entry.writeSkinBBS((SkinBBSData)RaldelinUtil.argv(arg, 0));
			break;
		case CMD_UPDATE_SKINBBS:
			// The second parameter is true exactly when element 1 is 0.
			entry.updateSkinBBS(RaldelinUtil.argv(arg, 0), RaldelinUtil.argi(arg, 1) == 0);
			break;
		case CMD_DELETE_SKINBBS:
			entry.deleteSkinBBS(arg);
			break;
		case CMD_GET_CALENDAR_ADMINMESSAGE:
			ret[0] = ch.proc.getCalendarAdminMessage();
			break;
		case CMD_GET_CALENDARPOINT:
			ret[0] = entry.getCalendarPoint();
			break;
		case CMD_GET_CALENDARFLAG:
			ret[0] = entry.getCalendarAction(RaldelinUtil.argi(arg, 0),RaldelinUtil.argi(arg, 1));
			break;
		case CMD_GET_CALENDARPOINTREWARD:
			ret[0] = entry.getCalendarPointReward(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GET_LOGINTIMEREWARDTIMES:
			ret[0] = entry.getLoginTimeRewardTimes();
			break;
		case CMD_GET_LOGINPRESENT:
			ret[0] = entry.getLoginPresent();
			break;
		case CMD_GET_COMEBACKTIMEREWARD:
			ret[0] = entry.getComebackTimeReward();
			break;
		case CMD_GET_CONTINUOUSLOGINDAY:
			ret[0] = entry.getContinuousLoginday();
			break;
		case CMD_CHECK_HWID:
			checkHWID(arg);
			break;
		case CMD_GETRM:
			ret[0] = entry.getRM();
			break;
		case CMD_RMCHARGE:
			ret[0] = entry.chargeRM(arg);
			break;
		case CMD_RMCHARGE_CHARGE:
			ret[0] = entry.chargeRMCharge(arg);
			break;
		case CMD_RMCHARGE_CHECK:
			ret[0] = entry.checkRMCharge(arg);
			break;
		case CMD_GM_SETSKILL:
			ret[0] = entry.setAccessorySkill(
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argi(arg, 2),
					RaldelinUtil.argi(arg, 3));
			break;
		case CMD_SETUP_ROTEN:
		{
			// The condition becomes 4 after setup whatever setup returned; closing resets it to 0
			// before the roten manager closes the stall.
			ret[0] = ch.rotenmanager.setup(entry, arg);
			entry.processChangeCondition((byte)4);
			break;
		}
		case CMD_ENTER_ROTEN:
			// arg is a boxed Integer giving the stall to enter; CMD_LEAVE_ROTEN reads it the same
			// way.
			ret[0] = ch.rotenmanager.enter((Integer)arg, entry);
			break;
		case CMD_CLOSE_ROTEN:
			entry.processChangeCondition((byte)0);
			ch.rotenmanager.close(entry.getEntryID());
			break;
		case CMD_BUYITEM_ROTEN:
			ret[0] = ch.rotenmanager.buyitem(
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					entry);
			break;
		case CMD_LEAVE_ROTEN:
			ch.rotenmanager.leave((Integer)arg, entry);
			break;
		case CMD_TELL_ROTEN:
			ch.rotenmanager.rotenTell(
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argv(arg, 2));
			break;
        case CMD_GLSHOP_ENTER:
            // The guild-shop manager lives on ch.proc and is not per channel, unlike the roten
            // manager on ch.
            ret[0] = ch.proc.glshopmanager.enter(entry,
                RaldelinUtil.argi(arg, 0));
            break;
        case CMD_GLSHOP_LEAVE:
            ch.proc.glshopmanager.leave(entry,
                RaldelinUtil.argi(arg, 0));
            break;
        case CMD_GLSHOP_BUY:
            ret[0] = ch.proc.glshopmanager.buy(entry,
                RaldelinUtil.argi(arg, 0),
                RaldelinUtil.argi(arg, 1),
                RaldelinUtil.argi(arg, 2),RaldelinUtil.argi(arg, 3));
            break;
		case CMD_USE_ITEM:
			ret[0] = entry.useItem((UseItemInfo)arg);
			break;
		case CMD_USE_GALLIPOT:
			ret[0] =entry.pickLostItems(arg);
			break;
		case CMD_GET_CQUESTVALUE:
			ret[0] = entry.getCollaboQuestValue(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_UPDATE_CQUEST:
			entry.updateCollaboQuest(
					RaldelinUtil.argi(arg, 0),
					RaldelinUtil.argi(arg, 1),
					RaldelinUtil.argi(arg, 2),
					RaldelinUtil.argi(arg, 3),
					RaldelinUtil.argi(arg, 4));
			break;
		case CMD_GET_QUESTRANKING:
			ret[0] = entry.getQuestRnking(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GET_CQUESTKEY:
			ret[0] = entry.getCollaboQuestKey(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GET_CQUESTKEYLIST:
			ret[0] = entry.getCollaboQuestKeyList(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GET_CQUESTENDDAY:
			ret[0] = entry.getCollaboQuestEndDay(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_UPDATE_FIRST_LOGINTIME:
			entry.updateFirstLoginTime(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GET_NICKNAMETALKPT:
			ret[0] = entry.getNicknameTalkPattern();
			break;
		case CMD_GET_SELECTITEM:
			ret[0] = entry.getSelectItem(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
			break;
		case CMD_BUY_QUEST:
			ret[0] = entry.buyQuest(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
			break;
		case CMD_GET_CHECKSCORE:
			// Element 0 must be a boxed Long; elements 1 and 2 are read as ints.
			ret[0] = entry.getCheckScore((Long)RaldelinUtil.argv(arg, 0), RaldelinUtil.argi(arg, 1), RaldelinUtil.argi(arg, 2));
			break;
		case CMD_GET_GAMEROOMINFO:
			ret[0] = entry.getGameRoomInfo(RaldelinUtil.argi(arg, 0));
			break;
		case CMD_GET_CONNECTIP:
			ret[0] = entry.getConnectAddr();
			break;
		case CMD_WRITE_SC_ITEMS:
			ret[0] = entry.writeScItems((byte[])RaldelinUtil.argv(arg, 0), (int[])RaldelinUtil.argv(arg, 1));
			break;
		case IMCMD_CHECK_ALLQUEST:
			ret[0] = entry.checkAllQuest();
			break;
		case CMD_MERGENAME:
			ret[0] = entry.mergeName(arg);
			break;
		case CMD_SWAP_ITEMS:
			ret[0] = entry.swapItems((byte[])RaldelinUtil.argv(arg, 0),(int[])RaldelinUtil.argv(arg, 1));
			break;
		case CMD_CQUESTTRADE:
			ret[0] = entry.collaboQuestTrade((int[])RaldelinUtil.argv(arg, 0));
			break;
		case CMD_AUTOMATCH_ENTRY:
			ret[0] = ch.automatchmanager.entry(entry, arg);
			break;
		case CMD_AUTOMATCH_REJECT:
			ret[0] = ch.automatchmanager.reject(entry);
			break;
		case CMD_AUTOMATCH_NUM:
			ret[0] = ch.automatchmanager.getEntryInfo();
			break;
		case CMD_GET_DBPASS:
			// Element 0 is passed as a String to the entry, and the entry's result becomes the
			// reply.
			ret[0] = entry.getDBPassWord((String)RaldelinUtil.argv(arg, 0));
			break;
		case CMD_ACCOUNT_REGISTRATION:
			ret[0] = ch.accountRegistration(arg, entry);
			break;
		case CMD_FAIRYGACHA:
			ret[0] = entry.fairyGacha((int[])RaldelinUtil.argv(arg, 0));
			break;
		case CMD_FREE_GACHA:
			try{
				ret[0] = entry.isFreeGacha(arg);
			}catch(AmpedException ex){
				switch(ex.getErrorID()){
				case 240:
					entry.forceClose("isFreeGacha fault. "+ex.getMessage());
					break;
				default:
					throw ex;
				}
			}
			break;
		case CMD_BINGO:
			ret[0] = entry.buyBingoS((int[])arg);
			break;
		case CMD_GUILDBATTLE_ENTRY:
			ret[0] = ch.guildbattlemanager.entry(entry, arg);
			break;
		case CMD_GUILDBATTLE_REJECT:
			ret[0] = ch.guildbattlemanager.reject(entry);
			break;
		case CMD_GUILDBATTLE_NUM:
			ret[0] = ch.guildbattlemanager.getEntryInfo();
			break;
		case CMD_VOTE_QUESTIONARY:
			ret[0] = entry.voteQuestionary((ArrayList)RaldelinUtil.argv(arg, 0));
			break;
		case CMD_CHECKEQUIP:
			ret[0] = entry.checkEquip((Long)RaldelinUtil.argv(arg, 0));
			break;
		case CMD_GET_RANDOMITEM:
			ret[0] = entry.getRandomItem((Integer)RaldelinUtil.argv(arg, 0));
			break;
		case CMD_GET_QUEST_PRESENT_ITEM:
		{
			// The length of the int array picks the lookup: 8 elements calls getQuestPresentItems,
			// 5 calls getQuestEndPresentItems, and a null array or any other length replies null.
			int[] argv = ((int[])RaldelinUtil.argv(arg, 0));
			if(argv == null || (argv.length != 8 && argv.length != 5)){
				ret[0] = null;
			}else{
				if(argv.length == 8)ret[0] = entry.getQuestPresentItems(argv);
				else if(argv.length == 5)ret[0] = entry.getQuestEndPresentItems(argv);
			}
			break;
		}
		case CMD_SET_QUEST_GIVE_ITEM:
			ret[0] = entry.setQuestGiveItems((int[])RaldelinUtil.argv(arg, 0));
			break;
		case CMD_NOTIFY_END_TUTORIAL:
			entry.notifyEndTutorial((String)arg);
			break;	
		case CMD_GETFCMLEVEL:
		{
			// The user database connector is chosen by the user id hash. A reply that is not a
			// Number stores FCM level 0 on the entry, while the raw reply still goes back to the
			// client.
			int uidhash = entry.getUserIDHash();
			ret[0] = ch.proc.getUserDatabaseConnector(uidhash)
				.command("getfcmlevel",uidhash);
			entry.setFCMLevel(
				ret[0] instanceof Number ? 
					((Number)ret[0]).intValue() : 0
			);
			break;
		}
		case CMD_REALNAMECHECK:
		{
			int uidhash = entry.getUserIDHash();
			ret[0] = ch.proc.getUserDatabaseConnector(uidhash)
				.command("realnamecheck",uidhash);
			break;
		}
		case CMD_BUILDORDERURL:
		{
			int uidhash = entry.getUserIDHash();
			// The connector is picked by the user's hash, but the client's argument is passed
			// through unchanged.
			ret[0] = ch.proc.getUserDatabaseConnector(uidhash)
				.command("buildorderurl",arg);
			break;
		}
		case CMD_SDOAMONEY:
		{
			// Only element 1 is used, as the money amount.
			sdoaSetMoney(RaldelinUtil.argi(arg, 1));
			break;
		}
		}
		// Every case that ends in break reaches this point, as do numbers that match no case.
		return 1;
	}
	
	/** The clients send the GM commands for GMs only: a player who is no GM is cut off, as resetItems does. */
	private boolean gm(String cmd){
		// The refusal message includes the command label, so the close reason shows which GM
		// command was refused.
		if(entry.getUserInfo().isGM())return true;
		entry.forceClose("!close! "+cmd+" fault...");
		return false;
	}
	
	/**
	 * The reply array matches the number of requested keys: element l holds the value for the key
	 * argi(arg, l). All are read inside one lock on entry, so they cannot interleave with
	 * writeMyData, checkMyData or sdoaSetMoney.
	 */
	private Object getMyData(Object arg){
		Object[] o = new Object[RaldelinUtil.argc(arg)];
		synchronized(entry){
			for(int l = 0; l < o.length; l++){
				o[l] = entry.getUserDataElement(RaldelinUtil.argi(arg, l));
			}
			return o;
		}
	}
	
	/**
	 * Each argument element is applied through writeUserDataElementFromUser, and every non-null
	 * result is collected. After the lock is released, the results are pushed to the client in one
	 * one-way "update_userdata" command. An empty argument, or results that are all null, sends
	 * nothing.
	 */
	private void writeMyData(Object arg){
		ArrayList list = new ArrayList();
		int num = RaldelinUtil.argc(arg);
		synchronized(entry){
			for(int l = 0; l < num; l++){
				Object o = entry.writeUserDataElementFromUser(RaldelinUtil.argv(arg, l));
				if(o == null)continue;
				list.add(o);
			}
		}
		if(list.size() > 0){
			try {
				entry.term.onewayCommand(null, "update_userdata", list.toArray());
			} catch (IOException ioe) {
				// A failed push is only printed; the writes already applied to the entry stay in
				// place.
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Elements are checked in order and the loop stops at the first one for which
	 * checkUserDataElementFromUser returns false, so later elements are never checked. The outcome
	 * is not returned to handleCommand.
	 */
	private void checkMyData(Object arg){
		int num = RaldelinUtil.argc(arg);
		synchronized(entry){
			for(int l = 0; l < num; l++){
				boolean b = entry.checkUserDataElementFromUser(RaldelinUtil.argv(arg, l));
				if(!b)break;
			}
		}
	}
	
	/**
	 * The argument is ignored; the whole lounge list of the channel is returned.
	 */
	private Object getLoungeList(Object arg){
		return ch.getLoungeList();
	}
	
	/**
	 * Runs only when enablelog_client is set. Each call writes one file named from the user id
	 * plus hour and minute, inside a directory named by the two-digit month and day under logbase.
	 * For example, a log sent at 09:07 ends in "0907.log". A second log in the same minute
	 * replaces the first, because FileOutputStream truncates an existing file.
	 */
	void saveClientLog(byte[] data){
		ServerSetting ss = ServerSetting.getSetting();
		if(!ss.enablelog_client)return;
	    Calendar cal = ServerTime.getCalendarInstance();
		File dir = null;
		try{
			dir = new File(
				String.format(
				ss.logbase+"clientlog/%tm%td",cal,cal)
			);
		}catch(Exception e){
			System.out.println("e:"+e);
			return;
		}
		if(!dir.exists()){
			// mkdirs also creates any missing parent directories under logbase.
			dir.mkdirs();
		}
		File f = null;
		try{
			f = new File(dir, String.format("%s%tH%tM.log",entry.getUserData().userid,cal,cal));
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data);
			fos.close();
		}catch(Exception e){
			// Write failures are only printed, so a failed client log never fails the command.
			if(f != null)System.out.println("client-log writing error : "+f+" "+e);
		}
	}
	
	void charaShot(Object arg){
		try{
			// Exceptions are printed to stderr and swallowed, so CMD_CHARASHOT always completes
			// with a null reply.
			ch.proc.writeCharaShot(entry, arg);
		}catch(Exception ex){
			System.err.println("charaShot writing error : "+ex);
		}
	}
	
	/**
	 * Reply flags: 0 when element 0 is not a Long; 1 when it equals the current version; 2 with
	 * the lineup when the versions differ and the lineup is enabled; 3 with the server version
	 * when they differ but it is disabled. The test is equality, so with server version 100 a
	 * client sending 100 gets {1}, while a client sending 99 or 120 gets {2, lineup} or {3, 100}.
	 */
	private Object getShopLineup(Object arg){
		ShopLineupData lineup = null;
		int flag = 0;
		Object updatedTime = RaldelinUtil.argv(arg, 0);
		if(updatedTime instanceof Long){
			GameSetting set = GameSetting.getSetting();
			// The version and enabled flag are read while holding the lineup object's monitor.
			synchronized(set.shoplineup){
				long version = set.shoplineup.getVersion();
				if(version == (Long)updatedTime){
					flag = 1;   //取得済みのバージョンは既読済み
					return new Object[]{flag};
				}else{
					if(set.shoplineup.isEnabled()){
						flag = 2;	//そのまま取得
						lineup = set.shoplineup;
						return new Object[]{flag,lineup};
					}else{
						flag = 3;	 //無効にもかかわらずバージョンは新しい
						return new Object[]{flag,version};
					}
				}
			}
		}
		return new Object[]{flag};
	}
	
	/**
	 * Same flags as getShopLineup, but the test is version <= client value. With server version
	 * 100, a client sending 100 or 120 gets {1}, and only a client sending 99 gets {2, lineup} or
	 * {3, 100}. A non-Long argument replies {0, null} here, two elements against the shop's one.
	 */
	private Object getGachaLineup(Object arg){
		GachaLineupData lineup = null;
		int flag = 0;
		Object updatedTime = RaldelinUtil.argv(arg, 0);
		if(updatedTime instanceof Long){
			GameSetting set = GameSetting.getSetting();
			synchronized(set.gachalineup){
				long version = set.gachalineup.getVersion();
				if(version <= (Long)updatedTime){
					flag = 1;   //取得済みのバージョンは既読済み
					return new Object[]{flag};
				}else{
					if(set.gachalineup.isEnabled()){
						flag = 2;	//そのまま取得
						lineup = set.gachalineup;
						return new Object[]{flag,lineup};
					}else{
						flag = 3;	 //無効にもかかわらずバージョンは新しい
						return new Object[]{flag,version};
					}
				}
			}
		}
		return new Object[]{flag,lineup};
	}
	
	/**
	 * A null argument skips the check. A bare String is wrapped as {userid, hwid}; any other form
	 * is passed to the database unchanged. The connector is chosen by the name hash of the user
	 * id. A nonzero "check_hwid" result logs a "hwidblock" user log and throws AmpedException(32);
	 * zero stores the possibly wrapped argument on the user data.
	 */
	void checkHWID(Object arg)throws Exception{
		if(arg == null)return;
		String uid = entry.getUserData().userid;
		if(arg instanceof String){
			String hwid = (String)arg;
			arg = new Object[]{uid, hwid};
		}
		DatabaseConnector c = ch.proc.getUserDatabaseConnector(RaldelinUtil.getNameHash(uid));
		int lock = ((Number)c.command("check_hwid", arg)).intValue();
		if(lock != 0){
			//ブロックされたユーザーのログを保存
			ch.proc.getLogStorage().writeUserLog(new UserLog(
					ch.chid, entry.getUserID(), "hwidblock", ""
			));
			//ロックされている場合は例外
			throw new AmpedException(32);
		}else entry.getUserData().setHWID(arg);
	}
	
	//sdoa
	void sdoaSetMoney(int rm) throws Exception{
		// Throws unless the sdoa setting is on. Otherwise the real-money amount is set with the
		// true flag, inside a lock on entry like the other user-data writers here.
		if(!GameSetting.getSetting().sdoa){
			throw new Exception(
				"sdoaSetMoney() called on non-sdoa service... uid:"+entry.getUserID()
			);
		}
		synchronized(entry){
			entry.getUserData().items.setRealMoney(rm,true);
		}
	}
}
