/*
 * Turns chat lines that begin with "/" into commands. The word after the slash is looked up in a
 * static name-to-id registry, and general commands, GM commands and private messages are each
 * handled from that id. analysis(AmpedEvent) takes only chat events 90 and 119 with message type 0
 * or 1, then hands the text to analysis(String). A word with no registered id is taken as a player
 * name, so the rest of the line is told to that player. GMcommand runs after every general command
 * but only acts when the logged-in user is a GM, sending basic server messages or one-way
 * commands.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.client.ui.TopPanel;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.setting.GameSetting;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;

import raldelin.net.CommandRegistory;

public class ChatCommand {
	private static final int CCCMD_EMOTION	= 1;

	private static final int CCCMD_ALL		= 2;
	private static final int CCCMD_GUILD	= 3;
	private static final int CCCMD_PARTY	= 4;
	private static final int CCCMD_USER		= 5;

	/**
	 * GM command ids start at 100; GMcommand is the only place that switches on these ids.
	 */
	private static final int CCCMD_GM_EVENT = 100;
	private static final int CCCMD_GM_CHATCLEAR = 101;
	private static final int CCCMD_GM_TRANSFER = 102;
	private static final int CCCMD_GM_NOTICE   = 103;
	private static final int CCCMD_GM_ENFORCE_LOGOUT = 104;
	private static final int CCCMD_GM_RESTRICT = 105;

	private static final int CCCMD_DEBUG	= 106;
	public static final int CCCMD_MEM       = 107;

	/**
	 * Shared by every instance and filled once by the static block below; keys are the text after
	 * "/" up to the first space.
	 */
	static CommandRegistory reg = new CommandRegistory();
	static {
		reg.registerCommand("e",	CCCMD_EMOTION);
		reg.registerCommand("a",	CCCMD_ALL);
		reg.registerCommand("g",	CCCMD_GUILD);
		reg.registerCommand("p",	CCCMD_PARTY);
		reg.registerCommand("s",	CCCMD_USER);

		reg.registerCommand("gme", CCCMD_GM_EVENT);
		reg.registerCommand("clear", CCCMD_GM_CHATCLEAR);
		reg.registerCommand("trn", CCCMD_GM_TRANSFER);
		reg.registerCommand("notice", CCCMD_GM_NOTICE);
		reg.registerCommand("elogout", CCCMD_GM_ENFORCE_LOGOUT);
		reg.registerCommand("rst", CCCMD_GM_RESTRICT);

		reg.registerCommand("debug", CCCMD_DEBUG);
		reg.registerCommand("mem", CCCMD_MEM);
	}

	/**
	 * コンストラクタ
	 * @param con_
	 */
	public ChatCommand(StageConnector con_) {
		con = con_;
	}

	StageConnector con;
	/**
	 * Returns the text from cmdstartindex up to the next space or the end of the string, or null
	 * when that span is empty; e.g. "/a hi" from index 1 gives "a", while "/ hi" gives null
	 * because the space sits at index 1.
	 */
	private String getCmd(String cmd,int cmdstartindex) {
		int cmdendindex = cmd.indexOf(" ", cmdstartindex);
		if(cmdendindex < 0) {
			cmdendindex = cmd.length();
		}
		if(cmdendindex <= cmdstartindex) {
			return null;
		}
		return cmd.substring(cmdstartindex,cmdendindex);
	}
	
	/**
	 * Other event ids return false without looking at the arguments; for the accepted ids, args[0]
	 * is cast to ChatMessage, so it must hold one.
	 */
	public boolean analysis(AmpedEvent e) {
		if(!(e.id == 90 ||
		     e.id == 119)) {
			return false;
		}

		ChatMessage m = (ChatMessage)(((BasicAmpedEvent)e).args[0]);
		if(!(m.type == 0 || m.type == 1)) {
			return false;
		}
		
		return analysis(m.msg);
	}

	/**
	 * Reports the registered id without running anything; it returns -1 when there is no leading
	 * slash, the name is empty, or the registry gives 0.
	 */
	public int analysID(String msg) {
		if(!msg.startsWith("/")) {
			return -1;
		}
		int cmdstartindex = 1;
		String cmdstr = getCmd(msg,cmdstartindex);
		if(cmdstr == null) {
			return -1;
		}
		// コマンド名のIDを取得
		int cmdid = reg.getID(cmdstr);
		if(cmdid == 0) {
			return -1;
		}
		
		return cmdid;
	}

	/**
	 * Returns true for any line starting with "/", even when the name is empty or unknown, so true
	 * means the line was taken as a command rather than whether anything ran.
	 */
	public boolean analysis(String msg) {
		boolean ret = false;
		if(!msg.startsWith("/")) {
			return ret;
		}
		ret = true;
		int cmdstartindex = 1;
		String cmdstr = getCmd(msg,cmdstartindex);
		if(cmdstr == null) {
			return ret;
		}
		// コマンド名のIDを取得
		int cmdid = reg.getID(cmdstr);
		GameSetting set = GameSetting.getSetting();
		
set.println("チャットコマンド "+cmdstr+", id = "+cmdid);		

		// 汎用コマンドチェック
		cmdstartindex += cmdstr.length()+1;
		TopPanel tp = con.getTopPanel();
		
		switch(cmdid) {
		// Id 0 means no registered command, so the word is treated as a user name: "/Bob hi" adds
		// Bob as a chat target and tells him "hi". Unknown names and NPCs are ignored.
		case 0:
			if(tp == null) {
				break;
			}
			
			PlayerModel pm = con.getStage().getPlayerForUserName(cmdstr);
			if(pm == null) {
				break;
			}
			if(pm.isNPC()) {
				break;
			}
			tp.chat.addChatTarget(pm.getUserInfo(),true);

			if(msg.length() > cmdstartindex) {
				String subcmd = msg.substring(cmdstartindex);
				tp.chat.tell(pm.getUserInfo().useridhash,subcmd);
			}
			break;
		// 感情
		case CCCMD_EMOTION:
			if(tp == null) {
				break;
			}
			
			// With no argument subcmd is null, parseInt throws, the exception is swallowed and
			// selectno stays 0, so nothing is sent. A positive number selects kind 8, and a
			// negative one selects kind 18 with its absolute value; e.g. "/e -3" gives kind 18 and
			// id 3.
			String subcmd = getCmd(msg,cmdstartindex);
			int selectno = 0;
			try {
				selectno = Integer.parseInt(subcmd);
			}
			catch(Exception er) {
			}
			if(selectno == 0) {
				break;
			}
			byte kind = selectno > 0 ? (byte)8:(byte)18;
			int eid = selectno > 0 ? selectno:-selectno;
			
			con.getTopPanel().playSound(1016);

			con.getTopPanel().chat.emotion(kind,eid);
			// Steps past the number, e.g. "/e 2 hi" goes from 3 to 5. When text remains, there is
			// no break, so control falls into CCCMD_ALL and says "hi" to everyone.
			cmdstartindex += subcmd.length()+1;
			if(msg.length() <= cmdstartindex) {
				break;
			}
			
		// 全アクセス
		case CCCMD_ALL:
			if(tp == null) {
				break;
			}
			
			if(msg.length() > cmdstartindex) {
				tp.chat.setSelectAll();
				tp.chat.say(0, msg.substring(cmdstartindex));
			}
			break;
		// debug用メモリ確認
		case CCCMD_MEM:
			// Only answers when the language setting is "ja".
			if(!set.isLanguage("ja") || tp == null) {
				break;
			}
			// Both figures are divided by 1000 before the percentage is taken as used/max*100.
			double max = (double)(Runtime.getRuntime().maxMemory()/1000L),
			       used = (double)((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1000L);
			ChatMessage info = ChatMessage.info("before : "+(used/max*100)+"%, "+used+" / "+max+" used.");
			tp.chat.addChatMessage(info);
			
			// An optional "gc" argument calls openMem(true), measures again and re-sends the same
			// ChatMessage object with its text replaced.
			subcmd = getCmd(msg,cmdstartindex);
			if(subcmd != null) {
				if(subcmd.equals("gc")) {
					if(GetAmped2.getAmped2() != null) {
						GetAmped2.getAmped2().openMem(true);
					}
					used = (double)((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1000L);
					info.msg = "after  : "+(used/max*100)+"%, used:"+used;
					tp.chat.addChatMessage(info);
				}
			}
			break;
		}
		
		// GM専用コマンドチェック
		ret |= GMcommand(cmdid, msg, Math.min(cmdstartindex, msg.length()));
	
		return ret;
	}

	/**
	 * Returns false only when there is no GetAmped2 instance or the user is not a GM; otherwise it
	 * returns true for every id, including ids it does not handle.
	 */
	private boolean GMcommand(int cmdID, String msg, int cmdstartindex) {
		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped == null) {
			return false;
		}
		if(!amped.getUserInfo().isGM()) {
			return false;
		}
		boolean ret = true;

		TopPanel tp = con.getTopPanel();
		int stageMode;
		switch (cmdID) {
			// GMイベントモードチェック
			case CCCMD_GM_EVENT:
				if (tp == null) {
					break;
				}
				stageMode = con.getStage().getStageMode();
				// The event-log commands work only in the stage modes listed here; in any other
				// mode the user sees "no AmpedEventLog".
				if (stageMode != 3 &&
					stageMode != 4 &&
					stageMode != 19 &&
					stageMode != 26 &&
					stageMode != 11 &&
					stageMode != 12 &&
					stageMode != 13 &&
					stageMode != 17) {
					ChatMessage info = ChatMessage.info("no AmpedEventLog");
					tp.chat.addChatMessage(info);
					break;
				}

				// The argument must be exactly "reset", "sent" or "recv", which send basic
				// messages 130, 131 and 132; anything else, including an empty argument, does
				// nothing.
				String subcmd = msg.substring(cmdstartindex);
				if(subcmd.equals("reset")) {
					con.sendBasicToServer(130);
					ChatMessage info = ChatMessage.info("reset AmpedEventLog");
					tp.chat.addChatMessage(info);

				} else if(subcmd.equals("sent")) {
					con.sendBasicToServer(131);

				} else if(subcmd.equals("recv")) {
					con.sendBasicToServer(132);
				}

				break;
			// チャット情報クリア
			case CCCMD_GM_CHATCLEAR:
				con.sendBasicToServer(138);
				break;
			// ユーザ転送
			case CCCMD_GM_TRANSFER:
				// Expects "<hash> lounge|room <roomID>" as exactly three tokens; a doubled space
				// yields an empty token and fails the count. "lounge" sends destination 1, "room"
				// sends 2, and any other word sends nothing.
				String[] args = msg.substring(cmdstartindex).split(" ");
				if(args.length != 3) {
					break;
				}
				
				int uidHash;
				int roomID;
				try {
					uidHash = Integer.parseInt(args[0]);
					roomID = Integer.parseInt(args[2]);
				} catch (NumberFormatException ex) {
					break;
				}
				
				UserInfo ui = amped.getPlayerList().getByHash(uidHash);
				if(ui == null) {
					break;
				}
				
				// 'room', 'lounge'
				if(args[1].equals("lounge")) {
					amped.onewayCommand(null, "gm_transfer", new Integer[]{ui.entryid, 1, roomID});

				} else if(args[1].equals("room")) {
					amped.onewayCommand(null, "gm_transfer", new Integer[]{ui.entryid, 2, roomID});
				}
				break;
			case CCCMD_GM_NOTICE:
				// Sends the rest of the line unchanged, which may be empty.
				amped.onewayCommand(null, "gm_notice", msg.substring(cmdstartindex));
				break;
			case CCCMD_GM_ENFORCE_LOGOUT:
				try {
					// The whole remainder must parse as an int, so trailing text or a space after
					// the hash makes the command do nothing.
					uidHash = Integer.parseInt(msg.substring(cmdstartindex));
				} catch(NumberFormatException ex) {
					break;
				}
				UserInfo targetInfo = amped.getUserInfo(uidHash);
				if(targetInfo != null) {
					amped.onewayCommand(null, "gm_kick", new Integer(targetInfo.entryid));
				}
				break;
			case CCCMD_GM_RESTRICT:
				// Expects "<hash> <flagname>". The target's current restriction is fetched from
				// the server and the named flag is OR-ed in, so this path only adds flags. Any
				// exception in the round trip is swallowed.
				args = msg.substring(cmdstartindex).split(" ");
				if(args.length != 2) {
					break;
				}

				try {
					uidHash = Integer.parseInt(args[0]);
				} catch (NumberFormatException ex) {
					break;
				}
				targetInfo = amped.getUserInfo(uidHash);
				if(targetInfo != null) {
					try {
						short restrict = (Short)amped.command("gm_get_restrict", new Integer(targetInfo.entryid));
						restrict |= UserData.getRestrictFlag(args[1]);
						amped.onewayCommand(null, "gm_restrict", new Object[]{new Integer(targetInfo.entryid), new Short(restrict)});
					} catch (Exception ex) {
					}
				}
				break;
			default:
				break;
		}
		
		return ret;
	}
}
