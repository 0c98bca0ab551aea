/*
 * Routes commands received through a Terminal to the GetAmped2 game object. handleCommand filters
 * the id, optionally prints a timestamped trace line, then switches on the id and forwards arg,
 * often cast or unpacked with RaldelinUtil, to one game method. Any exception thrown while
 * dispatching is printed and handed back through ret[0] rather than propagated. The two SDOA
 * commands also pass work to the GL side through GLRegistry.
 */
package ga2.client;

import ga2.data.MailMessage;
import ga2.data.net.ChatMessage;
import ga2.setting.GameSetting;

import java.util.Calendar;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class ClientCommandHandler implements Terminal.CommandHandler {
	
	//immediate command
	public static final int ICMD_UPDATE_USERDATA		= -1;
	
	/**
	 * Ids are matched by exact value in handleCommand; negative values (ICMD_) are dispatched
	 * whether or not immediate is set, while positive ones (CMD_) are dispatched only when it is
	 * false.
	 */
	public static final int CMD_RESTRICT				= 4;
	public static final int ICMD_NEW_MESSAGE			= -11;
	public static final int CMD_NOTICE					= 16;
	
	public static final int ICMD_FRIEND_INVITED			= -20;
	public static final int ICMD_FRIEND_ACCEPTED		= -21;
	public static final int ICMD_FRIEND_REJECTED		= -22;
	
	public static final int ICMD_TRADE_INVITED			= -30;
	public static final int ICMD_TRADE_START			= -31;
	public static final int ICMD_TRADE_REJECTED			= -32;
	public static final int ICMD_TRADE_CANCELED			= -34;
	public static final int ICMD_TRADE_FINISHED			= -35;

	public static final int ICMD_GAME_INVITED			= -40;
	public static final int ICMD_DRAFT_INVITED			= -41;
	
	public static final int ICMD_GUILD_INVITED			= -51;
	public static final int ICMD_GUILD_ACCEPTED			= -52;
	public static final int ICMD_GUILD_REJECTED			= -53;
	public static final int ICMD_GUILD_REMOVED			= -54;
	
	public static final int ICMD_PARTY_APPLY			= -60;
	public static final int ICMD_PARTY_INVITED			= -61;
	public static final int ICMD_PARTY_REJECTED			= -64;
	public static final int ICMD_PARTY_REJECTED_APPLY	= -67;
	public static final int ICMD_PARTY_REMOVED			= -69;
	public static final int ICMD_PARTY_CALLED			= -70;
	public static final int ICMD_PARTY_MEMBERJOIN		= -71;
	public static final int ICMD_PARTY_MEMBERREMOVE		= -72;

	public static final int ICMD_ENFORCED_LOGOUT		= -80;
	public static final int CMD_ENFORCED_TRANSFER		= 81;
	public static final int ICMD_DUPLICATED_LOGOUT		= -83;
	
	public static final int CMD_ROTEN_UPDATE			= 85;
	public static final int CMD_ROTEN_CLOSE				= 86;
	public static final int CMD_ROTEN_TELL				= 87;
	
	public static final int CMD_GLSHOP_UPDATE			= 88;
	
	public static final int ICMD_GOTO_INVITED			= -90;
	public static final int CMD_GOTO_ACCEPTED			= 91;
	public static final int CMD_GOTO_REJECTED			= 92;
	
	public static final int CMD_DUEL_START				= 95;
	public static final int CMD_DUEL_ACCEPT				= 96;
	
	public static final int CMD_STAGE_MATCH				= 103;
	
	public static final int ICMD_GAMEGUARD_SENDTOCLIENT	= -105;

	public static final int CMD_USER_LOGOUT				= 106;
	
	public static final int CMD_SET_MARK				= 107;
	
	public static final int ICMD_TELL					= -170;
	public static final int ICMD_PARTYTELL				= -171;
	public static final int ICMD_NON_REPLYABLE			= -172;
	
	public static final int CMD_NOTICE_GACHA			= 173;
	public static final int ICMD_TRADE_UPDATE			= -174;
	
	public static final int CMD_UPDATE_CALENDARFLAG		= 175;
	
	public static final int CMD_SDOAURLTOCLIENT			= 1000;
	public static final int ICMD_GPKCODE				= -1001;
	
	/**
	 * Receiver of every dispatched call; set by the constructor and not reassigned in this class.
	 */
	GetAmped2 game;
	
	public ClientCommandHandler(GetAmped2 game) {
		this.game = game;
	}

	@Override
	public int handleCommand(Terminal term, boolean immediate, int cmd, Object arg, Object[] ret) {
		int id = cmd;
		if(id == 0) {
			return -1;
		}
		if(id > 0 && immediate) {
			return 0;
		}
		// Tracing is gated by GetAmped2.enableProcess(0); when it is on, each command that passes
		// the checks above prints one line, with id 300 labelled PING instead of its number.
		boolean enable_survey_log = GetAmped2.enableProcess(0);
		if(enable_survey_log) {
			Calendar cal = ServerTime.getCalendarInstance();
			// Each %t conversion consumes its own argument, so cal is passed five times; the
			// header reads month/day hour:minute:second, each field two digits.
			String header = String.format("--[%tm/%td %tH:%tM:%tS]--", cal, cal, cal, cal, cal);
			if(cmd == 300) {
				System.out.println(header + "handleCommand cmd:PING, time:" + ServerTime.getTime() / 1000L);
			} else {
				System.out.println(header + "handleCommand cmd:" + cmd + ", time:" + ServerTime.getTime() / 1000L);			
			}
		}
		// Cleared before dispatch so a caller sees a non-null ret[0] only when this call failed;
		// ret needs at least one slot.
		ret[0] = null;
		
		// A wrong payload type makes casts such as MailMessage or ChatMessage throw
		// ClassCastException, which the catch below turns into a value in ret[0].
		try {
			switch(id) {
			case CMD_RESTRICT:
				game.setUserRestrict(arg);
				break;
			case ICMD_UPDATE_USERDATA:
				game.updateUserData(arg);
				break;
			case ICMD_NEW_MESSAGE:
				game.newMessageReceived((MailMessage) arg);
				break;
			case ICMD_FRIEND_INVITED:
				game.friendInvited(arg);
				break;
			case ICMD_FRIEND_ACCEPTED:
				game.friendAccepted(arg);
				break;
			case ICMD_FRIEND_REJECTED:
				game.friendRejected(arg);;
				break;
			case ICMD_TRADE_INVITED:
				game.tradeInvited(arg);
				break;
			case ICMD_TRADE_START:
				game.tradeStart(arg);;
				break;
			case ICMD_TRADE_REJECTED:
				game.tradeRejected(arg);
				break;
			case ICMD_TRADE_CANCELED:
				game.tradeCancel();
				break;
			case ICMD_TRADE_FINISHED:
				game.tradeFinish();
				break;
			case ICMD_GAME_INVITED:
				game.gameInvited(arg);
				break;
			case ICMD_DRAFT_INVITED:
				game.gameDraftInvited(arg);
				break;
			case ICMD_GUILD_INVITED:
				game.guildInvited(arg);
				break;
			case ICMD_GUILD_ACCEPTED:
				game.guildAccepted(arg);
				break;
			case ICMD_GUILD_REMOVED:
				game.guildRemoved();
				break;
			case ICMD_PARTY_APPLY:
				game.partyApply(arg);
				break;
			case ICMD_PARTY_INVITED:
				game.partyInvited(arg);
				break;
			case ICMD_PARTY_REJECTED_APPLY:
				game.partyRejectedApply(arg);
				break;
			case ICMD_PARTY_REJECTED:
				game.partyRejected(arg);
				break;
			case ICMD_PARTY_MEMBERJOIN:
				game.partyMemberJoined(arg);
				break;
			case ICMD_PARTY_REMOVED:
				game.partyRemoved();
				break;
			case ICMD_PARTY_MEMBERREMOVE:
				game.partyMemberRemoved(arg);
				break;
			case ICMD_PARTY_CALLED:
				game.partyCalled(arg);
				break;
			case ICMD_NON_REPLYABLE:
				game.nonReplyableReceived(arg);
				break;
			case ICMD_ENFORCED_LOGOUT:
				game.enforceLogout("$penalty.confirm.logout");
				break;
			case CMD_ENFORCED_TRANSFER:
				game.enforcedTransfer(arg);
				break;
			case ICMD_DUPLICATED_LOGOUT:
				game.duplicatedExit("$error.duplicated");
				break;
			case CMD_ROTEN_UPDATE:
				game.rotenUpdate(arg);
				break;
			case CMD_ROTEN_CLOSE:
				game.rotenClose(arg);
				break;
			case CMD_ROTEN_TELL:
				game.rotenTell(arg);
				break;
			case ICMD_TELL:
				game.tellMessageReceived((ChatMessage)arg);
				break;
			case ICMD_PARTYTELL:
				game.partyTellMessageReceived((ChatMessage)arg);
				break;
			case CMD_SET_MARK:
				game.setMark(arg);
				break;
			case CMD_GLSHOP_UPDATE:
				game.globalShopUpdate(arg);
				break;
			case ICMD_GOTO_INVITED:
				game.gotoInvited(arg);
				break;
			case CMD_GOTO_ACCEPTED:
				game.gotoAccepted(arg);
				break;
			case CMD_GOTO_REJECTED:
				game.gotoRejected(arg);
				break;
			case CMD_DUEL_START:
				game.startDuel(arg);
				break;
			case CMD_DUEL_ACCEPT:
				game.acceptDuel(arg);
				break;
			case CMD_STAGE_MATCH:
				game.matchStage(arg);
				break;
			case ICMD_GAMEGUARD_SENDTOCLIENT:
				// The payload is an argument list whose element 0 must be a byte array.
				game.callGameGuardDataFunc((byte[])RaldelinUtil.argv(arg, 0));
				break;
			case CMD_USER_LOGOUT:
				game.shutdownClient();
				break;
			// Both notice ids fall through to the same handler.
			case CMD_NOTICE:
			case CMD_NOTICE_GACHA:
				game.notice(arg);
				break;
			case ICMD_TRADE_UPDATE:
				game.tradeUpdate(arg);
				break;
			case CMD_UPDATE_CALENDARFLAG:
				// Reads two int arguments, positions 0 and 1, from arg.
				game.updateCalendarFlag(RaldelinUtil.argi(arg, 0), RaldelinUtil.argi(arg, 1));
				break;
			case ICMD_GPKCODE: {
				// Without the SDOA setting this throws, so the exception lands in ret[0] and
				// nothing is registered.
				if(!GameSetting.getSetting().sdoa) {
					throw new Exception("not sdoa");
				}
				final byte[] code = (byte[]) RaldelinUtil.argv(arg, 0);
				// setGPKDynCode runs inside a GLRunnable handed to GLRegistry, not directly on
				// this thread; code is final so the anonymous class can capture it.
				GLRegistry.registerProc(new GLRunnable() {
					@Override
					public void run(GLGraphics graphics) {
						SDOAClient.setGPKDynCode(code);
						System.out.println("GPK code set. size=" + code.length);
					}
				});
				// waitForProc is called before dyncode is assigned, so the transceiver field is
				// written only after that call returns; the transceiver must be a
				// TerminalTranseiverSDOAClient or the cast throws into the catch.
				GLRegistry.waitForProc();
				((TerminalTranseiverSDOAClient) term.getTranseiver()).dyncode = code;
			}
				break;
			case CMD_SDOAURLTOCLIENT: {
				System.out.println("CMD_SDOAURLTOCLIENT kokomade kita!!!!! " + RaldelinUtil.argv(arg, 0));
				if(!GameSetting.getSetting().sdoa) {
					throw new Exception("not sdoa");
				}
				final String url = (String) RaldelinUtil.argv(arg, 0);
				// Unlike ICMD_GPKCODE, this registers the dialog and returns without calling
				// waitForProc.
				GLRegistry.registerProc(new GLRunnable() {
					@Override
					public void run(GLGraphics graphics) {
						SDOAClient.showPaymentDialog(url);
					}
				});
			}
				break;
			}
		} catch(Exception e) {
			// The exception is reported, stored and swallowed; the method still returns 1.
			e.printStackTrace();
			ret[0] = e;
		}
		return 1;
	}

}
