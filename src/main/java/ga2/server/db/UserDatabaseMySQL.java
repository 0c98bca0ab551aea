/*
 * Stores and loads game accounts in MySQL through JDBC. Avatar rows are spread over one or more
 * databases picked from the user id hash, and the shared tables (ranks, calendar, serial codes,
 * quest totals, skin board, machines, IP masks, tracking) use a second connector that may be the
 * same object as the first. Nearly every method borrows a ConnectionWrapper, runs prepared
 * statements and releases it in a finally block. The whole UserData travels as a byte array in
 * avatars.userdata, while money, name, flags and login data sit in columns that login lays over
 * the blob. The getEdit...ToDisk methods copy parts of a UserData into staging tables, and the
 * matching writeEdit...ToDisk methods read them back, save the avatar and delete the staged rows.
 * Merge methods read through wrappers opened by isMergeConnection and closed by
 * releaseMergeConnection, so they must run between those two calls.
 */
package ga2.server.db;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserTalkFlags;
import ga2.data.net.LoginUserInfo;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;
import ga2.data.ItemAdditionalData;
import ga2.data.ShopData;
import ga2.data.SkillData;
import ga2.data.UserQuest;
import ga2.data.UserRecords;
import ga2.setting.FluidSetting;
import ga2.data.Present;
import java.io.PrintStream;
import ga2.data.PlayTimeLimit;
import ga2.data.net.AmpedException;
import ga2.ganl.GA2Tracker;
import ga2.server.data.IPNetmaskData;
import java.net.InetSocketAddress;
import java.util.Calendar;
import raldelin.util.Inttable;
import raldelin.util.ServerTime;
import ga2.data.GuildInfo;
import ga2.data.MailMessage;
import ga2.data.MyRoomData;
import ga2.server.db.JDBCConnector.ConnectionWrapper;
import raldelin.net.Terminal;
import ga2.data.net.RMChargeInfo;
import ga2.data.net.TotalRanking;
import ga2.data.CalendarData;
import ga2.data.SkinBBSData;
import ga2.server.AdminMasterProcess;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.Random;

/**
 * User database backed by MySQL through JDBC connectors.
 * Holds the SQL statements used by the database together with their numeric ids.
 *
 * MySQL-backed user database. Avatar data may be spread over several databases by user id hash,
 * the other tables live in a separate database.
 *
 * Each getEdit...ToDisk method copies one part of UserData into its own table for one useridhash.
 * writeEditUserDataToDisk reads the userdata row back and consumes it.
 *
 * MySQL-backed UserDatabase. Calendar and gacha tables go through etcjdbc, and avatars through the
 * connection chosen by user id hash.
 */
public class UserDatabaseMySQL extends UserDatabase {

	/**
	 * One connector per avatar database. getAvatarConnection picks one by user id hash, so a
	 * user's avatars, usernames, mailbox and myroom rows all live in that one database.
	 */
	final JDBCConnector[] avatarjdbc;
	/**
	 * When no etc path is configured this is the very same object as avatarjdbc[0]. Several
	 * methods compare etcjdbc == avatarjdbc[0] to reuse the avatar connection instead of borrowing
	 * a second one from the same connector.
	 */
	final JDBCConnector etcjdbc;

	/**
	 * These are not final, unlike the connectors above, so they can be assigned after
	 * construction.
	 */
	//マージ用
	JDBCConnector.ConnectionWrapper[] mergeavatarjdbcw;
	/**
	 * Opened together by isMergeConnection and held until releaseMergeConnection. Methods that
	 * read through these wrappers never release them.
	 */
	JDBCConnector.ConnectionWrapper mergeetcjdbcw;

	/**
	 * Each statement's id is the int constant declared right after it. The ids have gaps and are
	 * not in declaration order (29 comes after 23, and 143 is the highest). All ids shown are
	 * distinct, so a new statement should take a value not already used.
	 */
	static final String SQL_NEWUSER = "INSERT into avatars (useridhash, userid, password, username, sex, area, gamemoney, realmoney, userinfo, userdata, admin_flag) values (?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * SQL_NEWUSER names eleven columns in the order newUserData binds them. Every other avatars
	 * column is left to the table when the row is created.
	 */
	static final int SQL_NEWUSER_ID = 0;

	/**
	 * Only score is given. duelrating and weeklyduelgames are first written when
	 * writeUserDataToDisk runs SQL_WRITEUSERRANK.
	 */
	static final String SQL_NEWUSERRANK = "INSERT into userranks (useridhash,score) values (?,?)";
	static final int SQL_NEWUSERRANK_ID = 1;

	/**
	 * guildid and area are read next to the blob because the columns override the guild and area
	 * held inside it.
	 */
	static final String SQL_GETUSERDATA = "SELECT userdata,guildid,area from avatars where useridhash=?";
	static final int SQL_GETUSERDATA_ID = 10;

	static final String SQL_GETUSERINFO = "SELECT userinfo from avatars where useridhash=?";
	static final int SQL_GETUSERINFO_ID = 11;

	/**
	 * Assigning last_login_time to itself keeps the login time even if the column is declared to
	 * change on every UPDATE. logoutTracking later reads it as the start of the session.
	 */
	static final String SQL_WRITEINITUSER = "UPDATE avatars set userinfo=?, userdata=?, last_login_time=last_login_time, last_updated=now() where avatars.useridhash=?";
	static final int SQL_WRITEINITUSER_ID = 12;

	/**
	 * realmoney, vippoint and viplevel are written from memory here. SQL_LOGOUT leaves those
	 * columns out.
	 */
	static final String SQL_WRITEUSER = "UPDATE avatars set username=?, guildid=?, gamemoney=?, realmoney=?, vippoint=?, viplevel=?, userinfo=?, userdata=?, duelclass=?, area=?, last_login_time=last_login_time, last_updated=now() where avatars.useridhash=?";
	static final int SQL_WRITEUSER_ID = 13;

	/**
	 * Runs after SQL_WRITEUSER in writeUserDataToDisk, on the etc connector.
	 */
	static final String SQL_WRITEUSERRANK = "UPDATE userranks set score=?,duelrating=?,weeklyduelgames=? where useridhash=?";
	static final int SQL_WRITEUSERRANK_ID = 14;

	static final String SQL_INSERTNAME = "INSERT into usernames (username, useridhash) values (?,?)";
	static final int SQL_INSERTNAME_ID = 15;

	static final String SQL_DELETENAME = "DELETE from usernames where username=?";
	static final int SQL_DELETENAME_ID = 16;

	/**
	 * Returns a row only while some gain is pending, so an empty result means there is nothing to
	 * apply.
	 */
	static final String SQL_GETRMCHARGE = "SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)";
	static final int SQL_GETRMCHARGE_ID = 17;

	/**
	 * Adds both gains to the balances and zeroes them in the same statement. A second run
	 * therefore finds zero gains and adds nothing more.
	 */
	static final String SQL_APPLYRMCHARGE = "UPDATE avatars set realmoney=realmoney+realmoneygain, realmoneygain=0, vippoint=vippoint+vippointgain, vippointgain=0, last_login_time=last_login_time where useridhash=?";
	static final int SQL_APPLYRMCHARGE_ID = 18;

	/**
	 * Used by writeEditUserDataToDisk to put the gains and area captured at staging time back into
	 * avatars.
	 */
	static final String SQL_UPDATAREALVIPGAIN = "UPDATE avatars set realmoneygain=?, vippointgain=?, area=? where useridhash=?";
	static final int SQL_UPDATAREALVIPGAIN_ID = 19;

	/**
	 * Reads every column, since loginUserData takes the password, money, flags, counters and
	 * timestamps from this one row.
	 */
	static final String SQL_LOGIN = "SELECT avatars.* from avatars where useridhash=?";
	static final int SQL_LOGIN_ID = 20;

	/**
	 * login_flag=1 marks the account online in the database. logoutUserData and loginCancel set it
	 * back to 0, and getLoginFlag reads it.
	 */
	static final String SQL_UPDATE_LOGININFO = "UPDATE avatars set login_flag=1, login_times=login_times+1, last_login_time=?, last_login_ip=?, last_updated=? where useridhash=?";
	static final int SQL_UPDATE_LOGININFO_ID = 21;

	/**
	 * Leaves realmoney, vippoint and viplevel out, so balances changed directly in the database
	 * during the session are not overwritten at logout.
	 */
	static final String SQL_LOGOUT = "UPDATE avatars set login_flag=0, username=?, guildid=?, gamemoney=?, userinfo=?, userdata=?, last_login_time=last_login_time, last_updated=now() where useridhash=?";
	static final int SQL_LOGOUT_ID = 22;

	/**
	 * Differs from SQL_LOGINFLAGCANCEL only by pinning last_login_time. loginCancel uses this form
	 * when the user still has a session in memory.
	 */
	static final String SQL_LOGINCANCEL = "UPDATE avatars set login_flag=0, last_login_time=last_login_time where useridhash=?";
	static final int SQL_LOGINCANCEL_ID = 23;

	static final String SQL_LOGINFLAGCANCEL = "UPDATE avatars set login_flag=0 where useridhash=?";
	static final int SQL_LOGINFLAGCANCEL_ID = 29;

	/**
	 * The time column holds a date; loginMailCheck looks up one row per day.
	 */
	static final String SQL_CHECKLOGINMAIL = "SELECT * from loginmailbox where time = ?";
	static final int SQL_CHECKLOGINMAIL_ID = 24;

	static final String SQL_UPDATE_FIRST_LOGINTIME = "UPDATE avatars set first_login_time=?, last_login_time=last_login_time, last_updated=now() where useridhash=?";
	static final int SQL_UPDATE_FIRST_LOGINTIME_ID = 27;

	/**
	 * Only ranks whose expire_date lies in the future are returned.
	 */
	static final String SQL_GET_SPRCIALRANK = "SELECT rankid from specialranks where useridhash = ? && expire_date > now()";
	static final int SQL_GET_SPRCIALRANK_ID = 25;

	static final String SQL_GET_USERRANK = "SELECT * from userranks where useridhash = ?";
	static final int SQL_GET_USERRANK_ID = 26;

	static final String SQL_GET_LOGIN_FLAG = "SELECT login_flag from avatars where useridhash=?";
	static final int SQL_GET_LOGIN_FLAG_ID = 28;

	/**
	 * seq>? returns only mails newer than the sequence the client already holds.
	 */
	static final String SQL_GETMAILS = "SELECT * from usermailbox where useridhash=? && seq>?";
	static final int SQL_GETMAILS_ID = 30;

	/**
	 * The arguments are recipient, sender, message and presents; the mail time is filled with
	 * now().
	 */
	static final String SQL_SENDMAIL = "CALL proc_sendmail(?,?,now(),?,?)";
	static final int SQL_SENDMAIL_ID = 31;

	/**
	 * Mails whose present is still unopened are kept, so a bulk clear never removes an unclaimed
	 * present.
	 */
	static final String SQL_DELETEMAILS = "DELETE from usermailbox where useridhash=? && seq<? && (present_opened=1 || presents IS NULL)";
	static final int SQL_DELETEMAILS_ID = 32;

	/**
	 * present_opened=0 makes an already opened present look absent. openPresent and getPresent
	 * then throw AmpedException 68.
	 */
	static final String SQL_GETPRESENT = "SELECT sentfrom,presents,time from usermailbox where useridhash=? && seq=? && present_opened=0";
	static final int SQL_GETPRESENT_ID = 33;

	/**
	 * time=time pins the mail timestamp, so marking the present opened does not change when the
	 * mail appears to have been sent.
	 */
	static final String SQL_OPENPRESENT = "UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?";
	static final int SQL_OPENPRESENT_ID = 34;

	/**
	 * REPLACE overwrites the mail of the same date instead of failing, so setLoginMail both
	 * creates and edits.
	 */
	static final String SQL_SETLOGINMAIL = "REPLACE into loginmailbox (time, message, presents) values (?,?,?)";
	static final int SQL_SETLOGINMAIL_ID = 35;

	static final String SQL_DELETELOGINMAIL = "DELETE from loginmailbox where time=?";
	static final int SQL_DELETELOGINMAIL_ID = 36;

	static final String SQL_DELETE_ONEMAIL = "DELETE from usermailbox where useridhash=? && seq=?";
	static final int SQL_DELETE_ONEMAIL_ID = 37;

	/**
	 * sendMessage and mergeMessage read this value to know the next sequence number.
	 */
	static final String SQL_GETLASTMAILSEQ = "SELECT last_mailseq from avatars where useridhash=?";
	static final int SQL_GETLASTMAILSEQ_ID = 38;

	/**
	 * Unlike SQL_GETPRESENT this also reads the message, which the resend paths prefix and send
	 * again.
	 */
	static final String SQL_GETSOMEPRESENT = "SELECT sentfrom,message,presents from usermailbox where useridhash=? && seq=? && present_opened=0";
	static final int SQL_GETSOMEPRESENT_ID = 39;

	/**
	 * getMyRoomDataFromDisk and getMyRoomMergeDataFromDisk both read the myroomdata blob by column
	 * name.
	 */
	static final String SQL_GETMYROOM = "SELECT * from myrooms where useridhash=?";
	static final int SQL_GETMYROOM_ID = 40;

	/**
	 * Only the blob is given; last_visit_time is first set by writeMyRoom.
	 */
	static final String SQL_INSERTMYROOM = "INSERT into myrooms (useridhash, myroomdata) values (?,?)";
	static final int SQL_INSERTMYROOM_ID = 41;

	static final String SQL_WRITEMYROOM = "UPDATE myrooms set myroomdata=?, last_visit_time=?, last_updated=now() where useridhash=?";
	static final int SQL_WRITEMYROOM_ID = 42;

	static final String SQL_DELETERESENDMAIL = "DELETE from usermailbox where useridhash=? && seq=?";
	static final int SQL_DELETERESENDMAIL_ID = 43;

	/**
	 * The merge branch of mergeTable binds these ten parameters, with summed values, into an
	 * existing row.
	 */
	static final String SQL_UPDATE_MERGEAVATERS = "UPDATE avatars set duelrating=?, duelclass=?, realmoneygain=?, login_times=?, login_seconds=?, realmoney=?, gamemoney=?, userinfo=?, userdata=? where useridhash=?";
	static final int SQL_UPDATE_MERGEAVATERS_ID = 44;

	/**
	 * The 26 columns match setter indexes 1 to 26 in the insert branch of mergeTable.
	 */
	static final String SQL_INSERT_MERGEAVATERS ="INSERT into avatars (useridhash, userid, password, username,"
																		+ "\tsex, area, guildid, duelrating, duelclass, duelranking, realmoney, gamemoney, realmoneygain, userinfo, userdata, admin_flag, restricted, last_mailseq, last_pmailseq, login_flag, login_times, login_seconds, last_login_time, last_login_ip, last_updated, first_login_time) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_MERGEAVATERS_ID = 45;

	static final String SQL_GETMERGEMAILS = "SELECT * from usermailbox where useridhash=?";
	static final int SQL_GETMERGEMAILS_ID = 46;

	/**
	 * seq is given explicitly here, unlike with proc_sendmail, so mergeMessage works it out from
	 * last_mailseq.
	 */
	static final String SQL_INSERT_MERGEMAIL = "INSERT into usermailbox (useridhash, seq, sentfrom, time, message, presents, present_opened) values (?,?,?,?,?,?,?)";
	static final int SQL_INSERT_MERGEMAIL_ID = 47;

	static final String SQL_UPDATE_LASTMAILSEQ = "UPDATE avatars set last_mailseq=? where useridhash=?";
	static final int SQL_UPDATE_LASTMAILSEQ_ID = 48;

	static final String SQL_UPDATE_MERGESKIN = "UPDATE avatars set userdata=? where useridhash=?";
	static final int SQL_UPDATE_MERGESKIN_ID = 49;

	/**
	 * limit 0, 1 returns at most one row, even if a code is stored more than once.
	 */
	static final String SQL_GETSERIAL = "SELECT * from serialcodes where serialcode=? limit 0, 1";
	static final int SQL_GETSERIAL_ID = 50;

	/**
	 * generated_time=generated_time keeps the creation time while the consuming user and time are
	 * recorded.
	 */
	static final String SQL_CONSUMESERIAL = "UPDATE serialcodes set consumed=1, generated_time=generated_time, consumed_time=now(), useridhash=? where serialcode=?";
	static final int SQL_CONSUMESERIAL_ID = 51;

	/**
	 * The code's creation time comes from now(); expire_date is passed as text.
	 */
	static final String SQL_GENERATESERIAL = "INSERT into serialcodes (serialcode, type, expire_date, presents, generated_time) values (?,?,?,?,now())";
	static final int SQL_GENERATESERIAL_ID = 52;

	/**
	 * Newest 3000 posts by id.
	 */
	static final String SQL_GETSKINBBS = "SELECT * from bbsskins order by id desc limit 0, 3000";
	static final int SQL_GETSKINBBS_ID = 53;

	static final String SQL_WRITESKINBBS = "INSERT into bbsskins (id, time, popularity, comment, category, skinid, useridhash) values (?,?,?,?,?,?,?)";
	static final int SQL_WRITESKINBBS_ID = 54;

	/**
	 * Posts are addressed by id; their skin and author never change here.
	 */
	static final String SQL_UPDATESKINBBS = "UPDATE bbsskins set popularity=?, comment=? where id=?";
	static final int SQL_UPDATESKINBBS_ID = 55;

	/**
	 * paid=0 marks a sale whose royalty is still owed. searchSkinRoyaltyUser counts those rows,
	 * and setSkinRoyaltyPaid sets them to 1.
	 */
	static final String SQL_SOLDSKINBBS = "INSERT into bbsskinsold (makeruseridhash,buyuseridhash,skinid,paid) "
																		+ " values (?,?,?,?)";
	static final int SQL_SOLDSKINBBS_ID = 56;

	static final String SQL_UPDATESKINSOLDDATA = "UPDATE bbsskinsold set paid = 1 where makeruseridhash = ?";
	static final int SQL_UPDATESKINSOLDDATA_ID = 57;

	/**
	 * Both the skin id and the post id must match, so a stale post id cannot delete another skin's
	 * post.
	 */
	static final String SQL_DELETESKINBBS = "DELETE from bbsskins where skinid=? && id=?";
	static final int SQL_DELETESKINBBS_ID = 58;

	static final String SQL_CHECKBUYSKINBBS = "SELECT * from bbsskins where skinid=? && id=?";
	static final int SQL_CHECKBUYSKINBBS_ID = 59;

	static final String SQL_CHNGEPASSWORD = "UPDATE avatars set password=?, last_login_time=last_login_time where useridhash=?";
	static final int SQL_CHNGEPASSWORD_ID = 60;

	/**
	 * The first parameter is the current time in seconds and the second the age limit in seconds.
	 * Posts whose time plus the limit is already past are deleted.
	 */
	static final String SQL_DELETESKINBBSSKINS = "DELETE from bbsskins where ?>time+?";
	static final int SQL_DELETESKINBBSSKINS_ID = 61;

	/**
	 * A shared code gets one row per user that uses it, instead of being marked consumed.
	 */
	static final String SQL_CONSUMESHAREDSERIAL = "INSERT into sharedserial (useridhash, serialcode, consumed_time) values (?,?,now())";
	static final int SQL_CONSUMESHAREDSERIAL_ID = 62;

	/**
	 * Counting these rows enforces the per-user post limit.
	 */
	static final String SQL_GETMYBBSSKINS = "SELECT * from bbsskins where useridhash=?";
	static final int SQL_GETMYBBSSKINS_ID = 63;

	static final String SQL_INSERTCQUEST = "INSERT into collaboquesttotal (questkey,questid,num) values (?,?,?)";
	static final int SQL_INSERTCQUEST_ID = 70;

	/**
	 * num=num+? adds to the total in the database, so increments from separate servers add up
	 * instead of overwriting each other.
	 */
	static final String SQL_UPDATECQUEST = "UPDATE collaboquesttotal set num=num+? where questkey=?";
	static final int SQL_UPDATECQUEST_ID = 71;

	static final String SQL_GETCQUESTVALUE = "SELECT num from collaboquesttotal where questkey=?";
	static final int SQL_GETCQUESTVALUE_ID = 72;

	/**
	 * The arguments are quest key, user, that user's count and the quest's dbrankernum.
	 */
	static final String SQL_UPDATECQUESTRANKING = "CALL proc_updatecollaboquestranking(?,?,?,?)";
	static final int SQL_UPDATECQUESTRANKING_ID = 73;

	/**
	 * Sorted by num, highest first; getQuestRanking keeps only the first uirankernum rows.
	 */
	static final String SQL_GETQUESTRANKING = "SELECT * from collaboquestranking where questkey=? order by num desc";
	static final int SQL_GETQUESTRANKING_ID = 74;

	/**
	 * Keyed by machine and item rank; updateGachaPrizeCount inserts when this updates no row.
	 */
	static final String SQL_UPDATEGACHAPRIZECOUNT = "UPDATE gachaprizecount set totalcount=totalcount+? where machineid=? && itemrank=?";
	static final int SQL_UPDATEGACHAPRIZECOUNT_ID = 75;

	static final String SQL_GETGACHAPRIZECOUNT = "SELECT totalcount from gachaprizecount where machineid=? && itemrank=?";
	static final int SQL_GETGACHAPRIZECOUNT_ID = 76;

	static final String SQL_INSERTGACHAPRIZECOUNT = "INSERT into gachaprizecount (machineid,itemrank,totalcount) values (?,?,?)";
	static final int SQL_INSERTGACHAPRIZECOUNT_ID = 77;

	/**
	 * TRUNCATE empties the table and cannot be limited to one machine.
	 */
	static final String SQL_CLEARGACHAPRIZECOUNT = "TRUNCATE TABLE gachaprizecount";
	static final int SQL_CLEARGACHAPRIZECOUNT_ID = 78;

	// ログインアイテム受け取り時間関連

	static final String SQL_GETLOGINITEMTIME = "SELECT loginitem_time from calendar where useridhash=?";
	/**
	 * Stores the login-seconds mark of the last login-time reward, which getLoginTimeReward moves
	 * forward.
	 */
	static final int SQL_GETLOGINITEMTIME_ID = 79;

	/**
	 * start_time records the user's total login seconds when the calendar row is created.
	 */
	static final String SQL_INSERTLOGINTIMEREWARD = "INSERT into calendar (useridhash,start_time,point,updatedays) values (?,?,?,?)";
	static final int SQL_INSERTLOGINTIMEREWARD_ID = 81;

	static final String SQL_GETLOGINTIME_STARTTIME = "SELECT start_time from calendar where useridhash=?";
	static final int SQL_GETLOGINTIME_STARTTIME_ID = 82;

	static final String SQL_UPDATELOGINITEMTIME = "UPDATE calendar set loginitem_time=? where useridhash=?";
	static final int SQL_UPDATELOGINITEMTIME_ID = 83;

	/**
	 * Total login seconds across sessions, which calendar code adds to the current session time.
	 */
	static final String SQL_GETLOGIN_SECONDS = "SELECT avatars.login_seconds from avatars where useridhash=?";
	static final int SQL_GETLOGIN_SECONDS_ID = 85;

	static final String SQL_DELETECALENDAR = "DELETE from calendar where useridhash=?";
	static final int SQL_DELETECALENDAR_ID = 86;

	static final String SQL_GETCALENDAR_UPDATEDAYS = "SELECT updatedays from calendar where useridhash=?";
	static final int SQL_GETCALENDAR_UPDATEDAYS_ID = 87;

	static final String SQL_GETCALENDARPOINT = "SELECT point from calendar where useridhash=?";
	static final int SQL_GETCALENDARPOINT_ID = 88;

	/**
	 * point=point+? lets a caller subtract by passing a negative amount, as getCalendarPointReward
	 * does.
	 */
	static final String SQL_UPDATECALENDARPOINT = "UPDATE calendar set point=point+? where useridhash=?";
	static final int SQL_UPDATECALENDARPOINT_ID = 89;

	/**
	 * Creates an empty day row; action and login_present are left to the table.
	 */
	static final String SQL_INSERTCALENDARDAYS = "INSERT into calendardays (useridhash,time) values (?,?)";
	static final int SQL_INSERTCALENDARDAYS_ID = 90;

	static final String SQL_UPDATELOGINPRESENT = "UPDATE calendardays set login_present=? where useridhash=? && time=?";
	static final int SQL_UPDATELOGINPRESENT_ID = 91;

	static final String SQL_GETLOGINPRESENT = "SELECT login_present from calendardays where useridhash=? && time=?";
	static final int SQL_GETLOGINPRESENT_ID = 92;

	static final String SQL_GETCALENDARFLAG = "SELECT action from calendardays where useridhash=? && time=?";
	static final int SQL_GETCALENDARFLAG_ID = 93;

	/**
	 * action=action|? sets the given bits without clearing bits already recorded for that day.
	 */
	static final String SQL_UPDATECALENDARFLAG = "UPDATE calendardays set action=action|? where useridhash=? && time=?";
	static final int SQL_UPDATECALENDARFLAG_ID = 94;

	/**
	 * Enough columns to rebuild an initial UserData in getInitUserdata.
	 */
	static final String SQL_GET_INITUSERINFO = "SELECT password,sex,username,admin_flag,area from avatars where useridhash=?";
	static final int SQL_GET_INITUSERINFO_ID = 98;
	/**
	 * accountRegistration uses this only to test whether an avatar row exists.
	 */
	static final String SQL_GET_AREA = "SELECT area from avatars where useridhash=?";
	static final int SQL_GET_AREA_ID = 99;

	/**
	 * Each staging table below is keyed by useridhash and has a time column, which the writeEdit
	 * methods read by name to expire stale rows.
	 */
	static final String SQL_GET_EDITUSERDATA = "SELECT * from userdata where useridhash=?";
	static final int SQL_GET_EDITUSERDATA_ID = 100;
	/**
	 * 22 columns in the order getEditUserDataToDisk binds them; rank and userid are staged but
	 * never read back.
	 */
	static final String SQL_INSERT_EDITUSERDATA = "INSERT into userdata (useridhash,score,rank,userid,password,username,sex,guildid,duelrating,duelclass,duelranking,gamemoney,realmoney,realmoneygain,vippointgain,vippoint,viplevel,restricted,coin,medal,consume_medal,area) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERDATA_ID = 101;
	static final String SQL_UPDATE_EDITUSERDATA = "UPDATE userdata set score=?,rank=?,password=?,username=?,sex=?,guildid=?,duelrating=?,duelclass=?,duelranking=?,gamemoney=?,realmoney=?,realmoneygain=?,vippointgain=?,vippoint=?,viplevel=?,restricted=?,coin=?,medal=?,consume_medal=?,area=? where useridhash=?";
	static final int SQL_UPDATE_EDITUSERDATA_ID = 102;
	static final String SQL_DELETE_EDITUSERDATA = "DELETE from userdata where useridhash=?";
	static final int SQL_DELETE_EDITUSERDATA_ID = 103;

	/**
	 * order by sortindex gives back the item order written as i+1 by getEditUserItemsToDisk.
	 */
	static final String SQL_GET_EDITUSERITEM = "SELECT * from useritems where useridhash=? order by sortindex";
	static final int SQL_GET_EDITUSERITEM_ID = 104;
	static final String SQL_INSERT_EDITUSERITEM = "INSERT into useritems (useridhash,kind,no,value,gettype,gettime,price,opt,sortindex) values (?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERITEM_ID = 105;
	static final String SQL_DELETE_EDITUSERITEM = "DELETE from useritems where useridhash=?";
	static final int SQL_DELETE_EDITUSERITEM_ID = 106;

	static final String SQL_GET_EDITUSERRECORD = "SELECT * from userrecords where useridhash=?";
	static final int SQL_GET_EDITUSERRECORD_ID = 107;
	/**
	 * type 0 is the total record, 1 a style record and 2 a game record; id holds the record's map
	 * key.
	 */
	static final String SQL_INSERT_EDITUSERRECORD = "INSERT into userrecords (useridhash,type,id,exp,winpt,score,killpt,diept,atkpt,dmgpt,gamecount) values (?,?,?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERRECORD_ID = 108;
	static final String SQL_DELETE_EDITUSERRECORD = "DELETE from userrecords where useridhash=?";
	static final int SQL_DELETE_EDITUSERRECORD_ID = 109;

	static final String SQL_GET_EDITUSERQUEST = "SELECT * from userquest where useridhash=?";
	static final int SQL_GET_EDITUSERQUEST_ID = 110;
	/**
	 * progress -1 marks a quest not in progress, and complete is 1 for a mastered quest.
	 */
	static final String SQL_INSERT_EDITUSERQUEST = "INSERT into userquest (useridhash,questid,questkey,progress,starttime,complete) values (?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERQUEST_ID = 111;
	static final String SQL_DELETE_EDITUSERQUEST = "DELETE from userquest where useridhash=?";
	static final int SQL_DELETE_EDITUSERQUEST_ID = 112;

	static final String SQL_GET_EDITUSERTALKFLAG = "SELECT * from usertalkflags where useridhash=?";
	static final int SQL_GET_EDITUSERTALKFLAG_ID = 113;
	/**
	 * One row per flag id, with the boolean in flg and the int in value.
	 */
	static final String SQL_INSERT_EDITUSERTALKFLAG = "INSERT into usertalkflags (useridhash,flagid,flg,value) values (?,?,?,?)";
	static final int SQL_INSERT_EDITUSERTALKFLAG_ID = 114;
	static final String SQL_DELETE_EDITUSERTALKFLAG = "DELETE from usertalkflags where useridhash=?";
	static final int SQL_DELETE_EDITUSERTALKFLAG_ID = 115;

	/**
	 * Sorted ascending, so the last row holds the highest key.
	 */
	static final String SQL_GETCQUESTKEYLIST = "SELECT questkey from collaboquesttotal where questid=? order by questkey asc";
	static final int SQL_GETCQUESTKEYLIST_ID = 116;

	/**
	 * Reads every key of every quest; getCollaboQuestEndDay compares their last six digits.
	 */
	static final String SQL_GETCQUESTKEY = "SELECT questkey from collaboquesttotal";
	static final int SQL_GETCQUESTKEY_ID = 117;

	/**
	 * Returns every account recorded on one machine id.
	 */
	static final String SQL_GET_HWID = "SELECT * from usermachines where hwid=?";
	static final int SQL_GET_HWID_ID = 120;
	/**
	 * REPLACE overwrites the row that has the same key instead of failing.
	 */
	static final String SQL_UPDATE_HWID = "REPLACE into usermachines (useridhash, userid, hwid, locked) values (?,?,?,?)";

	static final int SQL_UPDATE_HWID_ID = 121;
	/**
	 * The staged profile row that writeEditUserInfoToDisk applies.
	 */
	static final String SQL_GET_EDITUSERINFO = "SELECT * from userinfo where useridhash=?";
	static final int SQL_GET_EDITUSERINFO_ID = 122;
	/**
	 * 20 columns in the order getEditUserInfoToDisk binds them.
	 */
	static final String SQL_INSERT_EDITUSERINFO = "INSERT into userinfo (useridhash,score,scorerank,specialrank,style,head,face,body,deco,accs,skill1,skill2,skill3,weapon,stylelv,skin,guild,voice,adminflag,comment) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERINFO_ID = 123;
	static final String SQL_UPDATE_EDITUSERINFO = "UPDATE userinfo set score=?,scorerank=?,specialrank=?,style=?,head=?,face=?,body=?,deco=?,accs=?,skill1=?,skill2=?,skill3=?,weapon=?,stylelv=?,skin=?,guild=?,voice=?,adminflag=?,comment=? where useridhash=?";
	static final int SQL_UPDATE_EDITUSERINFO_ID = 124;
	static final String SQL_DELETE_EDITUSERINFO = "DELETE from userinfo where useridhash=?";
	static final int SQL_DELETE_EDITUSERINFO_ID = 125;
	/**
	 * Holds the address text written at login, or "0" for accounts logged in by newUserData.
	 */
	static final String SQL_GET_CONNECTIP = "SELECT last_login_ip from avatars where useridhash=?";
	static final int SQL_GET_CONNECTIP_ID = 126;
	/**
	 * checkName(String, int) tests only whether any row holds the name.
	 */
	static final String SQL_GETUSERNAME = "SELECT * from usernames where username=?";
	static final int SQL_GETUSERNAME_ID = 127;
	/**
	 * getIPNetmask loads the whole table into memory.
	 */
	static final String SQL_GET_IPINFOLIST = "SELECT ipnum,mask,flag from ipnetmask";
	static final int SQL_GET_IPINFOLIST_ID = 128;
	static final String SQL_GET_IPINFO = "SELECT flag,mask from ipnetmask where ipnum=?";
	static final int SQL_GET_IPINFO_ID = 129;
	static final String SQL_DELETE_IPINFO = "DELETE from ipnetmask where ipnum=?";
	static final int SQL_DELETE_IPINFO_ID = 130;
	/**
	 * ipnum is the address as a number; beginip keeps the text that was given.
	 */
	static final String SQL_INSERT_IPINFO = "INSERT into ipnetmask (ipnum,beginip,mask,flag) values (?,?,?,?)";
	static final int SQL_INSERT_IPINFO_ID = 131;
	static final String SQL_UPDATE_IPINFO = "UPDATE ipnetmask set mask=?,flag=? where ipnum=?";
	static final int SQL_UPDATE_IPINFO_ID = 132;
	/**
	 * One row per user with totals that purchaseTracking and logoutTracking update.
	 */
	static final String SQL_GET_TRACKINGDATA = "SELECT total_purchase,purchase_num,total_playtime,playscore from trackingdata where useridhash=?";
	static final int SQL_GET_TRACKINGDATA_ID = 133;
	/**
	 * REPLACE creates or overwrites the user's row in one statement.
	 */
	static final String SQL_SET_TRACKINGDATA = "REPLACE into trackingdata (useridhash,total_purchase,purchase_num,total_playtime,playscore) values (?,?,?,?,?)";
	static final int SQL_SET_TRACKINGDATA_ID = 134;
	static final String SQL_GET_LASTLOGINTIME = "SELECT last_login_time from avatars where useridhash=?";
	static final int SQL_GET_LASTLOGINTIME_ID = 135;
	/**
	 * Keyed by vote, kind and id; num is the count of votes.
	 */
	static final String SQL_GET_QUESTIONARY_NUM = "SELECT num from questionarytable where vote=? && kind=? && id=?";
	static final int SQL_GET_QUESTIONARY_NUM_ID = 136;
	static final String SQL_INSERT_QUESTIONARY_NUM = "INSERT into questionarytable (vote, kind, id, num) values (?,?,?,?)";
	static final int SQL_INSERT_QUESTIONARY_NUM_ID = 137;
	static final String SQL_UPDATE_QUESTIONARY_NUM = "UPDATE questionarytable set num=? where vote=? && kind=? && id=?";
	static final int SQL_UPDATE_QUESTIONARY_NUM_ID = 138;
	/**
	 * Sorted by num, highest first, which gives getQueryRanking its positions.
	 */
	static final String SQL_GET_QUESTIONARY_LIST = "SELECT * from questionarytable where vote=? order by num desc";
	static final int SQL_GET_QUESTIONARY_LIST_ID = 139;
	static final String SQL_DELETE_QUESTIONARY = "DELETE from questionarytable where vote=?";
	static final int SQL_DELETE_QUESTIONARY_ID = 140;
	/**
	 * Pages over avatars that logged in since a given time, 1000 at a time, ordered by hash; the
	 * second parameter is the row offset.
	 */
	static final String SQL_GETALLUSERDATA = "SELECT userdata,guildid,area,useridhash from avatars where last_login_time>=? order by useridhash limit 1000 offset ?";
	static final int SQL_GETALLUSERDATA_ID = 141;
	/**
	 * Reads only the balance, without any pending gain.
	 */
	static final String SQL_GETRM = "SELECT realmoney from avatars where useridhash=?";
	static final int SQL_GETRM_ID = 142;

	static {
		// Loads the MySQL JDBC driver once, when the class is initialized. If it cannot be loaded,
		// no connector can work, so the process prints the error and exits with status 1.
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("JDBC Class Loading error. aborted....");
			System.exit(1);
		}
	}

	/**
	 * Builds the connectors before bind so that getIPNetmask, which borrows from etcjdbc, finds
	 * them ready.
	 */
	public UserDatabaseMySQL(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws Exception {
		set(set, dbs, p);
		// Each userdbpath becomes one database. getAvatarConnection spreads users over them by
		// hash modulo their count, so changing the number of paths sends existing users to other
		// databases.
		if (dbs.userdbpath != null) {
			avatarjdbc = new JDBCConnector[dbs.userdbpath.length];
			for (int l = 0; l < dbs.userdbpath.length; l++) {
				avatarjdbc[l] = new JDBCConnector(dbs, dbs.userdbpath[l]);
			}
		} else {
			// Without paths a single default connector serves all avatars.
			avatarjdbc = new JDBCConnector[1];
			avatarjdbc[0] = new JDBCConnector(dbs);
			avatarjdbc[0].chargeConnections(1);
		}
		// With no separate etc path the shared tables live in the first avatar database.
		if (dbs.etcdbpath == null) {
			etcjdbc = avatarjdbc[0];
		} else {
			etcjdbc = new JDBCConnector(dbs, dbs.etcdbpath);
		}
		// With bind false neither the country masks nor the IP masks are loaded here.
		if (bind) {
			bind();
			if (set.ipcountry != null) countrynetmask = set.ipcountry.createCountryNetmask();
			getIPNetmask();
		}
	}

	/**
	 * Clearing the sign bit before the modulo keeps the index non-negative: uidhash -1 becomes
	 * 2147483647, which with two connectors gives index 1. Each call borrows a connection that the
	 * caller must release.
	 */
	public JDBCConnector.ConnectionWrapper getAvatarConnection(int uidhash) throws SQLException {
		return avatarjdbc[(uidhash & 0x7fffffff) % avatarjdbc.length].getConnection();
	}

	/**
	 * Picks the database the same way as getAvatarConnection, but returns a wrapper held open
	 * since isMergeConnection, which sizes mergeavatarjdbcw to avatarjdbc.length. Before that call
	 * the array is null. Callers leave the wrapper open for releaseMergeConnection.
	 */
	public JDBCConnector.ConnectionWrapper getMergeAvatarConnection(int uidhash) throws SQLException {
		return mergeavatarjdbcw[(uidhash & 0x7fffffff) % avatarjdbc.length];
	}

	/**
	 * Creates the stored account for ud and returns the same object with useridhash filled in. The
	 * avatar row is inserted first. Only after that succeeds is the user put online (when csid >=
	 * 0), and then a userranks row is added. Ids that start with "_" are not marked as a first
	 * login.
	 */
	@Override
	public UserData newUserData(UserData ud, int csid) throws Exception {
		ud.info.useridhash = RaldelinUtil.getNameHash(ud.userid);
		if (!ud.userid.startsWith("_")) {
			ud.firstlogin = true;
		}

		//ランクアップイベント用のトークフラグ209をリセット
		UserTalkFlags tf = null;
		// A clone is edited and then swapped in while holding the lock on ud, so other code
		// synchronizing on ud sees either the old flag set or the new one.
		if (ud.talkflags != null) {
			tf = ud.talkflags.clone();
		}
		// Flag 209 is reset to -1 only when the event setting is on and the value is still 0. With
		// no flag set, v is -1 and the block is skipped, so tf is non-null inside it.
		int v = tf != null ? tf.getValue(209) : -1;
		if (GameSetting.getSetting().everyrankupeventenabled && v == 0) {
			// Outside the "kr" language only first-login accounts are reset; with "kr" every new
			// account whose flag is 0 is reset.
			if (!GameSetting.getSetting().isLanguage("kr")) {
				if (ud.firstlogin) {
					tf.setValue(209, -1);
					synchronized (ud) {
						ud.talkflags = tf;
					}
				}
			} else {
				if (tf != null) {
					tf.setValue(209, -1);
					synchronized (ud) {
						ud.talkflags = tf;
					}
				}
			}
			if (tf != null) System.out.println("UserDatabaseMySQL 209 value:" + tf.getValue(209) + " userid:" + ud.userid);
		}

		GameSetting set = GameSetting.getSetting();
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c.getPreparedStatement("INSERT into avatars (useridhash, userid, password, username, sex, area, gamemoney, realmoney, userinfo, userdata, admin_flag) values (?,?,?,?,?,?,?,?,?,?,?)", 0);
			p.setInt(1, ud.info.useridhash);
			p.setString(2, ud.userid);
			p.setString(3, ud.password);
			p.setString(4, ud.info.name);
			p.setByte(5, (byte) ud.sex);
			// Area is stored as the text from getFlag. An areahash of 0 stores an empty string,
			// which getUserDataFromDisk reads back as areahash 0.
			p.setString(6, ud.areahash != 0 ? set.getFlag(ud.areahash) : "");
			p.setInt(7, ud.items.getGameMoney());
			p.setInt(8, ud.items.getRealMoney());
			// The UserInfo and the whole UserData are stored as separate byte arrays, so ud.info
			// is written twice, once inside the userdata blob.
			p.setBytes(9, RaldelinUtil.toByteArray(ud.info));
			p.setBytes(10, RaldelinUtil.toByteArray(ud));
			p.setByte(11, ud.info.adminflag);
			c.executeUpdate(p);
			// If etcjdbc is the same connector as avatarjdbc[0], the avatar connection is reused
			// instead of borrowing a second one. The finally block releases etcc only when it is a
			// different object from c.
			etcc = (etcjdbc == avatarjdbc[0]) ? c : etcjdbc.getConnection();
			//上記が成功してから、ログイン状態へ
			if (csid >= 0) {
				// The session is registered before the login mail check and the flag update, so it
				// exists in memory even if one of those later statements throws.
				putNewLoginUser(new LoginUserInfo(ud, csid, null));
				loginMailCheck(ud, new Date(System.currentTimeMillis()), c, etcc);
				long time = System.currentTimeMillis();
				// No socket address reaches this method, so the text "0" is stored as the last
				// login IP.
				p = c.getPreparedStatement("UPDATE avatars set login_flag=1, login_times=login_times+1, last_login_time=?, last_login_ip=?, last_updated=? where useridhash=?", 21);
				p.setTimestamp(1, new Timestamp(time));
				p.setString(2, "0");
				p.setTimestamp(3, new Timestamp(time));
				p.setInt(4, ud.info.useridhash);
				c.executeUpdate(p);
			}
			//スコアテーブルへ挿入
			p = etcc.getPreparedStatement("INSERT into userranks (useridhash,score) values (?,?)", 1);
			p.setInt(1, ud.info.useridhash);
			p.setLong(2, ud.info.score);
			etcc.executeUpdate(p);
			return ud;
		} finally {
			if (c != null)
				c.release();
			if ((etcc != null) && (etcc != c))
				etcc.release();
		}

	}

	/**
	 * Returns the stored UserData for uidhash, or null when no avatar row exists. The guild and
	 * area columns override the values held in the blob, and special ranks, when enabled, are read
	 * from the etc database and attached.
	 */
	@Override
	public UserData getUserDataFromDisk(int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = this.getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("SELECT userdata,guildid,area from avatars where useridhash=?", 10);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (rs.next()) {
				byte b[] = rs.getBytes(1);
				UserData ud = (UserData) RaldelinUtil.fromByteArray(b);
				ud.info.guild = rs.getInt(2);
				String area = rs.getString(3);
				// The area text becomes its String hashCode, the form writeUserDataToDisk turns
				// back into text with getFlag. NULL or empty gives 0.
				if (area != null && area.length() > 0) {
					ud.areahash = area.hashCode();
				} else {
					ud.areahash = 0;
				}
				// The avatar connection is released and c set to null before the etc connection is
				// borrowed. At most one connection is held at a time, and the finally block
				// releases only the current one.
				rs.close();
				c.release();
				c = null;
				c = etcjdbc.getConnection();
				if (GameSetting.getSetting().specialrankenabled) {
					int[] sprank = getSpecialRanks(uidhash, c);
					ud.setSpecialRanks(sprank);
				}
				return ud;
			} else {
				rs.close();
				return null;
			}
		} finally {
			if (c != null) c.release();
		}
	}

	/**
	 * Returns only the separately stored userinfo blob, with guild set to the caller's value
	 * instead of the column; null when the row is missing. resetUserDataFromDisk compares it with
	 * the copy inside the userdata blob.
	 */
	public UserInfo getUserInfoFromDisk(int uidhash, int guild) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = this.getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("SELECT userinfo from avatars where useridhash=?", 11);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (rs.next()) {
				byte b[] = rs.getBytes(1);
				UserInfo info = (UserInfo) RaldelinUtil.fromByteArray(b);
				rs.close();
				c.release();
				c = null;
				c = etcjdbc.getConnection();
				// The guild comes from the caller because this blob may hold an older guild than
				// the guildid column.
				info.guild = guild;
				return info;
			} else {
				rs.close();
				return null;
			}
		} finally {
			if (c != null) c.release();
		}
	}

	/**
	 * Collects every useridhash from every avatar database, one connection at a time. c is set to
	 * null after each release, so the finally block only frees a connection left open by an
	 * exception.
	 */
	@Override
	public ArrayList getAllUserIDFromDisk() throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		ArrayList list = new ArrayList();
		try {
			for (int l = 0; l < avatarjdbc.length; l++) {
				c = avatarjdbc[l].getConnection();
				ResultSet rs = c.executeQuery("SELECT useridhash from avatars");
				while (rs.next()) {
					list.add(rs.getInt(1));
				}
				c.release();
				c = null;
			}
			return list;
		} finally {
			if (c != null) c.release();
		}
	}

	/**
	 * Runs the same scan through the merge wrappers, returning null when isMergeConnection has not
	 * run. The wrappers are left open for the merge calls that follow.
	 */
	@Override
	public ArrayList getMergeAllUserIDFromDisk() throws Exception {
		if (mergeavatarjdbcw == null) return null;
		ArrayList list = new ArrayList();
		for (int l = 0; l < avatarjdbc.length; l++) {
			JDBCConnector.ConnectionWrapper c = mergeavatarjdbcw[l];
			ResultSet rs = c.executeQuery("SELECT useridhash from avatars");
			while (rs.next()) {
				list.add(rs.getInt(1));
			}
		}
		return list;
	}

	/**
	 * Collects the distinct non-zero guild ids across the merge wrappers. Rows with guild 0 are
	 * skipped, and list.contains drops repeats.
	 */
	@Override
	public ArrayList getGuildIDFromDisk() throws Exception {
		if (mergeavatarjdbcw == null) return null;
		ArrayList list = new ArrayList();
		for (int l = 0; l < avatarjdbc.length; l++) {
			JDBCConnector.ConnectionWrapper c = mergeavatarjdbcw[l];
			ResultSet rs = c.executeQuery("SELECT guildid from avatars");
			while (rs.next()) {
				if (rs.getInt(1) != 0 && !list.contains(rs.getInt(1))) {
					list.add(rs.getInt(1));
				}
			}
		}
		return list;
	}

	/**
	 * For each hash, returns the ids of its kind 9 items in list order, or null for a missing
	 * user, so the result lines up index for index with the input. Each user costs one full blob
	 * load from disk.
	 */
	@Override
	public ArrayList getUserSkinID(ArrayList uidhash) throws Exception {
		ArrayList sidlist = new ArrayList();
		for (int i = 0; i < uidhash.size(); i++) {
			UserData ud = getUserDataFromDisk((Integer) uidhash.get(i));
			if (ud != null) {
				UserItems.Item[] item = ud.items.getList(9);
				int[] sid = new int[item.length];
				for (int n = 0; n < sid.length; n++) {
					sid[n] = item[n].id;
				}
				sidlist.add(sid);
			} else {
				sidlist.add(null);
			}
		}
		return sidlist;
	}

	/**
	 * Goes through getUserData and writeUserData in the base class, so the change reaches the
	 * guildid column through writeUserDataToDisk's UPDATE.
	 */
	@Override
	public void updateGuildID(int uidhash, int guildid) throws Exception {
		UserData data = this.getUserData(uidhash);
		data.info.guild = guildid;
		writeUserData(uidhash, data, true);
	}

	/**
	 * Reads the guild through getUserData; a missing user throws a NullPointerException from
	 * data.info.
	 */
	@Override
	public int getGuildID(int uidhash) throws Exception {
		UserData data = this.getUserData(uidhash);
		return data.info.guild;
	}

	/**
	 * Adds each user to the other's friend list, saving uidhash first. If the second load or write
	 * throws, the first user's change is already saved.
	 */
	@Override
	public void addFriend(int uidhash, int fruidhash) throws Exception {
		UserData data = this.getUserData(uidhash);
		data.relations.addFriend(fruidhash);
		writeUserData(uidhash, data, true);
		data = this.getUserData(fruidhash);
		data.relations.addFriend(uidhash);
		writeUserData(fruidhash, data, true);
	}

	/**
	 * Saves the whole UserData into avatars, then the score and duel figures into userranks.
	 * condition, entryid and partyid are set to 0 on the caller's object before saving, so those
	 * session values are never stored and are also cleared in memory.
	 */
	@Override
	void writeUserDataToDisk(int uidhash, UserData ud, boolean flush) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = this.getAvatarConnection(uidhash);
			ud.info.condition = 0;
			ud.info.entryid = 0;
			ud.info.partyid = 0;
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set username=?, guildid=?, gamemoney=?, realmoney=?, vippoint=?, viplevel=?, userinfo=?, userdata=?, duelclass=?, area=?, last_login_time=last_login_time, last_updated=now() where avatars.useridhash=?", 13);
			p.setString(1, ud.info.name);
			p.setInt(2, ud.info.guild);
			p.setInt(3, ud.items.getGameMoney());
			p.setInt(4, ud.items.getRealMoney());
			p.setInt(5, ud.items.getVIPPoint());
			p.setInt(6, ud.items.getVIPLevel());
			byte[] b = RaldelinUtil.toByteArray(ud.info);
			//大きすぎる場合はコメントを外して保存
			if (b.length >= 200) {
				UserInfo _ui = ud.info.clone();
				_ui.comment = "";
				b = RaldelinUtil.toByteArray(_ui);
			}
			p.setBytes(7, b);
			p.setBytes(8, RaldelinUtil.toByteArray(ud));
			p.setInt(9, ud.duel.cls);
			// The area text comes from getFlag(ud.areahash), the reverse of the hashCode taken
			// when the row is read.
			p.setString(10, GameSetting.getSetting().getFlag(ud.areahash));
			p.setInt(11, uidhash);
			c.executeUpdate(p);
			// The avatar connection is released before borrowing from etcjdbc, so the two are
			// never held together.
			c.release();
			c = null;
			c = etcjdbc.getConnection();
			p = c.getPreparedStatement("UPDATE userranks set score=?,duelrating=?,weeklyduelgames=? where useridhash=?", 14);
			p.setLong(1, ud.info.score);
			p.setInt(2, ud.duel.rating);
			p.setInt(3, ud.duel.weeklygames);
			p.setInt(4, uidhash);
			c.executeUpdate(p);
		} finally {
			if (c != null) c.release();
		}
	}

	/**
	 * Copies the account columns of ud into the userdata staging table, inserting or updating
	 * depending on whether a row exists. The pending realmoneygain and vippointgain and the area
	 * are read from the avatars row, and writeEditUserDataToDisk later puts them back into avatars
	 * from the staged row.
	 */
	@Override
	public void getEditUserDataToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection( ud.info.useridhash );
			
			// アバタからの加算分を得る
			PreparedStatement stmt = c.getPreparedStatement( "SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)", 17 );
			stmt.setInt(1, ud.info.useridhash);
			ResultSet result = c.executeQuery(stmt);
			// Both gains stay 0 when nothing is pending, because SQL_GETRMCHARGE then returns no
			// row.
			int realmoneygain = 0, vippointgain = 0;
			if ( result.next() ) {
				realmoneygain = result.getInt(2);
				vippointgain = result.getInt(3);
			}
			result.close();

			// areaを得る（avatarsに登録してあれば入れる）
			String area = "";
			PreparedStatement areaStmt = c.getPreparedStatement("SELECT area from avatars where useridhash=?", 99 );
			areaStmt.setInt(1, ud.info.useridhash);
			ResultSet areaResult = c.executeQuery(areaStmt);
			if (areaResult.next()) {
				area = areaResult.getString(1);
			}
			// A NULL area column is staged as an empty string.
			if (area == null) {
				area = "";
			}
			areaResult.close();
			
			stmt = c.getPreparedStatement( "SELECT * from userdata where useridhash=?", 100 );
			stmt.setInt(1, ud.info.useridhash);
			result = c.executeQuery(stmt);
			if ( !result.next() ) {
				stmt = c.getPreparedStatement( "INSERT into userdata (useridhash,score,rank,userid,password,username,sex,guildid,duelrating,duelclass,duelranking,gamemoney,realmoney,realmoneygain,vippointgain,vippoint,viplevel,restricted,coin,medal,consume_medal,area) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 101 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setLong( 2, ud.info.score );
				// rank stores the index of getRank(true), not the score rank, and the update
				// branch binds it with setLong.
				stmt.setInt( 3, ud.info.getRank(true).idx);
				stmt.setString( 4, ud.userid );
				stmt.setString( 5, ud.password );
				stmt.setString( 6, ud.info.name );
				stmt.setInt( 7, ud.sex );
				stmt.setInt( 8, ud.info.guild );
				stmt.setInt( 9, ud.duel.rating );
				stmt.setInt( 10, ud.duel.cls );
				stmt.setInt( 11, ud.duel.ranking );
				stmt.setInt( 12, ud.items.getGameMoney() );
				stmt.setInt( 13, ud.items.getRealMoney() );
				stmt.setInt( 14, realmoneygain );
				stmt.setInt( 15, vippointgain );
				stmt.setInt( 16, ud.items.getVIPPoint() );
				stmt.setInt( 17, ud.items.getVIPLevel() );
				stmt.setShort( 18, ud.restrict );
				// The counts of item (15,42) and item (15,1) go into the coin and medal columns, 0
				// when the item is not owned, and talk flag 701 goes into consume_medal.
				UserItems.Item item = ud.items.getItem( 15, 42 );
				stmt.setShort( 19, item == null ? 0 : item.num );
				item = ud.items.getItem( 15, 1 );
				stmt.setShort( 20, item == null ? 0 : item.num );
				stmt.setInt( 21, ud.talkflags.getValue(701) );
				stmt.setString( 22, area );
				c.executeUpdate(stmt);
				result.close();
			}
			else {
				// The update branch binds the same values except userid, which is not in its
				// column list, so a staged userid is never changed after insertion.
				stmt = c.getPreparedStatement( "UPDATE userdata set score=?,rank=?,password=?,username=?,sex=?,guildid=?,duelrating=?,duelclass=?,duelranking=?,gamemoney=?,realmoney=?,realmoneygain=?,vippointgain=?,vippoint=?,viplevel=?,restricted=?,coin=?,medal=?,consume_medal=?,area=? where useridhash=?", 102 );
				
				stmt.setLong( 1, ud.info.score );
				stmt.setLong( 2, ud.info.getRank(true).idx);
				stmt.setString( 3, ud.password );
				stmt.setString( 4, ud.info.name );
				stmt.setInt( 5, ud.sex );
				stmt.setInt( 6, ud.info.guild );
				stmt.setInt( 7, ud.duel.rating );
				stmt.setInt( 8, ud.duel.cls );
				stmt.setInt( 9, ud.duel.ranking );
				stmt.setInt( 10, ud.items.getGameMoney() );
				stmt.setInt( 11, ud.items.getRealMoney() );
				stmt.setInt( 12, realmoneygain );
				stmt.setInt( 13, vippointgain );
				stmt.setInt( 14, ud.items.getVIPPoint() );
				stmt.setInt( 15, ud.items.getVIPLevel() );
				stmt.setShort( 16, ud.restrict );
				UserItems.Item item = ud.items.getItem( 15, 42 );
				stmt.setShort( 17, item == null ? 0 : item.num );
				item = ud.items.getItem( 15, 1 );
				stmt.setShort( 18, item == null ? 0 : item.num );
				stmt.setInt( 19, ud.talkflags.getValue(701) );
				stmt.setString( 20, area );
				stmt.setInt( 21, ud.info.useridhash );
				c.executeUpdate(stmt);
				result.close();
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	/**
	 * Replaces the user's staged items. All useritems rows are deleted, then one row is inserted
	 * per item in getItems order, with sortindex i+1, the shop price and an opt text holding
	 * tune-up ids, maker name and additional info.
	 */
	@Override
	public void getEditUserItemsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);

			PreparedStatement stmt = c.getPreparedStatement( "DELETE from useritems where useridhash=?",106);
			stmt.setInt(1,ud.info.useridhash);
			c.executeUpdate(stmt);

			UserItems.Item[] itemlist = ud.items.getItems();

			ItemAdditionalData iaData = ud.items.getItemAdditionalData();

			for(int i=0; i<itemlist.length; i++) {
				stmt = c.getPreparedStatement( "INSERT into useritems (useridhash,kind,no,value,gettype,gettime,price,opt,sortindex) values (?,?,?,?,?,?,?,?,?)",105 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setByte( 2, itemlist[i].kind );
				stmt.setInt( 3, itemlist[i].id );
				// Items without a count are stored with value 1. writeEditUserItemsToDisk reads
				// value back only for items that have a count.
				stmt.setShort(4,itemlist[i].hasNumber() ? itemlist[i].num : 1);
				stmt.setByte( 5, itemlist[i].gettype );
				// A gettime of 0 is stored as 1000*3600*24 = 86400000 ms. writeEditUserItemsToDisk
				// turns exactly 86400000 back into 0, so the zero survives the round trip.
				stmt.setTimestamp( 6, new Timestamp(itemlist[i].gettime == 0 ? 1000*3600*24 : itemlist[i].gettime) );
				ShopData.Item sitem = FluidSetting.getSetting().shop.getItem(itemlist[i].kind, itemlist[i].id);
				
				// The price is 0 when the shop does not list the item.
				stmt.setInt( 7, sitem==null ? 0 : sitem.getPrice() );

				String opt = "";
				// For kind 5 items the first three tune-ups are written as tune[a,b,c], keeping
				// only ids getSkill knows: with ids 3 and 7 valid, opt becomes "tune[3,7]". A
				// maker name then appends makername[...].
				if (itemlist[i].kind==5) {
					//チューンアップ情報
					for(int n=0;n<3;n++) {
						int id = itemlist[i].getTuneUp(n);
						SkillData sk = set.getSkill(id);
						if (sk != null) {
							opt += id + ",";
						}
					}
					// The trailing comma is cut before wrapping; if no id is valid, no tune part
					// is written at all.
					if (opt.length()>0) {
						opt = "tune["+opt.substring(0,opt.length()-1)+"]";
					}

					if (itemlist[i].makername != null) {
						opt += "makername["+itemlist[i].makername+"]";
					}
				}

				// Additional data is appended as info[...] only when toString gives non-empty
				// text. The round trip works only while none of these parts contains a bracket,
				// because reading splits on [ and ].
				if (iaData != null) {
					String iaDataOpt = iaData.toString(itemlist[i].kind, itemlist[i].id);
					if (!"".equals(iaDataOpt)) {
						opt += "info["+iaDataOpt+"]";
					}
				}

				stmt.setString(8,opt);
				stmt.setInt(9, i+1);
				c.executeUpdate(stmt);
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	/**
	 * Stages every record. One type 0 row holds the total record, then type 2 rows hold game
	 * records and type 1 rows style records, each with its map key as id. Existing rows are
	 * deleted first, so the table mirrors ud exactly.
	 */
	@Override
	public void getEditUserRecordsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection( ud.info.useridhash );
			PreparedStatement stmt = c.getPreparedStatement( "DELETE from userrecords where useridhash=?", 109 );
			stmt.setInt(1, ud.info.useridhash);
			c.executeUpdate(stmt);
			
			// The total row stores r.id in the id column, while the two loops below store the map
			// key i.
			UserRecords.Record r = ud.rec.totalrec;
			stmt = c.getPreparedStatement( "INSERT into userrecords (useridhash,type,id,exp,winpt,score,killpt,diept,atkpt,dmgpt,gamecount) values (?,?,?,?,?,?,?,?,?,?,?)", 108 );
			stmt.setInt( 1, ud.info.useridhash );
			stmt.setInt( 2, 0 );
			stmt.setInt( 3, r.id );
			stmt.setInt( 4, r.exp );
			stmt.setInt( 5, r.winpt );
			stmt.setInt( 6, r.score );
			stmt.setInt( 7, r.killpt );
			stmt.setInt( 8, r.diept );
			stmt.setInt( 9, r.atkpt );
			stmt.setInt( 10, r.dmgpt );
			stmt.setInt( 11, r.gamecount );
			c.executeUpdate(stmt);
			
			// gamerec is walked by key from 0 upward, skipping null gaps, until size() non-null
			// entries have been written. With records at keys 0 and 3, keys 0 to 3 are visited and
			// two rows are written.
			for ( int i=0, n=0; n<ud.rec.gamerec.size(); i++ ) {
				r = (UserRecords.Record)ud.rec.gamerec.get(i);
				if (r == null) { continue; }
				n++;
				
				stmt = c.getPreparedStatement( "INSERT into userrecords (useridhash,type,id,exp,winpt,score,killpt,diept,atkpt,dmgpt,gamecount) values (?,?,?,?,?,?,?,?,?,?,?)", 108 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setInt( 2, 2 );
				stmt.setInt( 3, i );
				stmt.setInt( 4, r.exp );
				stmt.setInt( 5, r.winpt );
				stmt.setInt( 6, r.score );
				stmt.setInt( 7, r.killpt );
				stmt.setInt( 8, r.diept );
				stmt.setInt( 9, r.atkpt );
				stmt.setInt( 10, r.dmgpt );
				stmt.setInt( 11, r.gamecount );
				c.executeUpdate(stmt);
			}
			
			// Style records are walked the same way and stored with type 1.
			for ( int i=0, n=0; n<ud.rec.stylerec.size(); i++ ) {
				r = (UserRecords.Record)ud.rec.stylerec.get(i);
				if (r == null) { continue; }
				n++;
				
				stmt = c.getPreparedStatement( "INSERT into userrecords (useridhash,type,id,exp,winpt,score,killpt,diept,atkpt,dmgpt,gamecount) values (?,?,?,?,?,?,?,?,?,?,?)", 108 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setInt( 2, 1 );
				stmt.setInt( 3, i );
				stmt.setInt( 4, r.exp );
				stmt.setInt( 5, r.winpt );
				stmt.setInt( 6, r.score );
				stmt.setInt( 7, r.killpt );
				stmt.setInt( 8, r.diept );
				stmt.setInt( 9, r.atkpt );
				stmt.setInt( 10, r.dmgpt );
				stmt.setInt( 11, r.gamecount );
				c.executeUpdate(stmt);
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	/**
	 * Stages one row for every quest id GameSetting defines, from 0 to master.length*32 - 1 (640
	 * ids with 20 master ints), whether or not the user has touched it. Each row carries the
	 * challenge key, progress, start time and mastered flag.
	 */
	@Override
	public void getEditUserQuestToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection( ud.info.useridhash );
			
			PreparedStatement stmt = c.getPreparedStatement( "DELETE from userquest where useridhash=?", 112 );
			stmt.setInt(1, ud.info.useridhash);
			c.executeUpdate(stmt);
			
			// The loop bound treats each master int as 32 quest ids.
			for ( int i=0; i<ud.quest.master.length*32; i++ ) {
				if ( set.getQuest(i) == null ) { continue; }
				
				stmt = c.getPreparedStatement( "INSERT into userquest (useridhash,questid,questkey,progress,starttime,complete) values (?,?,?,?,?,?)", 111  );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setInt( 2, i );
				UserQuest.Challenging challenge = ud.quest.getChallenging(i);
				stmt.setInt( 3, challenge == null ? 0 : challenge.key );
				// Progress is -1 for a quest not being challenged. Otherwise it is the stored
				// progress, or the percentage from getPercentage when the stored value is 0.
				// writeEditUserQuestToDisk skips -1 rows of unmastered quests.
				int prog = challenge == null ? -1 : challenge.progress != 0 ? challenge.progress : challenge.getQuestData().getPercentage(ud, challenge);
				stmt.setInt( 4, prog );
				// starttime is NULL when no challenge exists.
				stmt.setTimestamp( 5, challenge == null ? null : new Timestamp(challenge.gettime) );
				stmt.setInt( 6, ud.quest.isMaster(i) ? 1 : 0 );
				c.executeUpdate(stmt);
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	/**
	 * Stages talk flags 0 to 749, each as a 0/1 flg and an int value, after deleting the old rows.
	 * That is 750 single-row inserts per call.
	 */
	@Override
	public void getEditUserTalkFlagsToDisk(UserData ud) throws Exception { //トークフラグをＤＢに記録
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection( ud.info.useridhash );
			
			PreparedStatement stmt = c.getPreparedStatement( "DELETE from usertalkflags where useridhash=?", 115 );
			stmt.setInt(1, ud.info.useridhash);
			c.executeUpdate(stmt);
			
			for ( int i=0; i<750; i++ ) {
				stmt = c.getPreparedStatement( "INSERT into usertalkflags (useridhash,flagid,flg,value) values (?,?,?,?)", 114  );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setInt( 2, i );
				stmt.setInt( 3, ud.talkflags.getFlag(i) ? 1 : 0 );
				stmt.setInt( 4, ud.talkflags.getValue(i) );
				c.executeUpdate(stmt);
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	/**
	 * Stages the profile fields of ud.info into userinfo, inserting or updating depending on
	 * whether a row exists. writeEditUserInfoToDisk reads back everything except scorerank and the
	 * three skill slots.
	 */
	@Override
	public void getEditUserInfoToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection( ud.info.useridhash );
			PreparedStatement stmt = c.getPreparedStatement( "SELECT * from userinfo where useridhash=?", 122 );
			stmt.setInt(1, ud.info.useridhash);
			ResultSet result = c.executeQuery(stmt);
			
			// No staged row yet: insert one with the useridhash as key.
			if ( !result.next() ) {
				stmt = c.getPreparedStatement( "INSERT into userinfo (useridhash,score,scorerank,specialrank,style,head,face,body,deco,accs,skill1,skill2,skill3,weapon,stylelv,skin,guild,voice,adminflag,comment) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 123 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setLong( 2, ud.info.score );
				stmt.setInt( 3, ud.info.scorerank );
				stmt.setInt( 4, ud.info.specialrank );
				stmt.setShort( 5, ud.info.style );
				stmt.setShort( 6, ud.info.head );
				stmt.setShort( 7, ud.info.face );
				stmt.setShort( 8, ud.info.body );
				stmt.setShort( 9, ud.info.deco );
				stmt.setShort( 10, ud.info.accs );
				stmt.setShort( 11, ud.info.skill1 );
				stmt.setShort( 12, ud.info.skill2 );
				stmt.setShort( 13, ud.info.skill3 );
				stmt.setShort( 14, ud.info.weapon );
				stmt.setInt( 15, ud.info.stylelv );
				stmt.setInt( 16, ud.info.skin );
				stmt.setInt( 17, ud.info.guild );
				stmt.setInt( 18, ud.info.voice );
				stmt.setByte( 19, ud.info.adminflag );
				stmt.setString( 20, ud.info.comment );
				c.executeUpdate(stmt);
				result.close();
			}
			else {
				// An existing staged row is overwritten field by field, so the latest copy wins.
				stmt = c.getPreparedStatement( "UPDATE userinfo set score=?,scorerank=?,specialrank=?,style=?,head=?,face=?,body=?,deco=?,accs=?,skill1=?,skill2=?,skill3=?,weapon=?,stylelv=?,skin=?,guild=?,voice=?,adminflag=?,comment=? where useridhash=?", 124 );
				stmt.setLong( 1, ud.info.score );
				stmt.setInt( 2, ud.info.scorerank );
				stmt.setInt( 3, ud.info.specialrank );
				stmt.setShort( 4, ud.info.style );
				stmt.setShort( 5, ud.info.head );
				stmt.setShort( 6, ud.info.face );
				stmt.setShort( 7, ud.info.body );
				stmt.setShort( 8, ud.info.deco );
				stmt.setShort( 9, ud.info.accs );
				stmt.setShort( 10, ud.info.skill1 );
				stmt.setShort( 11, ud.info.skill2 );
				stmt.setShort( 12, ud.info.skill3 );
				stmt.setShort( 13, ud.info.weapon );
				stmt.setInt( 14, ud.info.stylelv );
				stmt.setInt( 15, ud.info.skin );
				stmt.setInt( 16, ud.info.guild );
				stmt.setInt( 17, ud.info.voice );
				stmt.setByte( 18, ud.info.adminflag );
				stmt.setString( 19, ud.info.comment );
				stmt.setInt( 20, ud.info.useridhash );
				
				c.executeUpdate(stmt);
				result.close();
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	/**
	 * Applies the userdata staging row to ud, saves the avatar, puts the staged gains and area
	 * back into avatars and deletes the staging row. It returns false, changing nothing, when no
	 * row exists or the row is older than edituserdatavalidtime minutes; -1 turns the age limit
	 * off.
	 */
	@Override
	public boolean writeEditUserDataToDisk(UserData ud) throws Exception {

		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		
		try {
			c = getAvatarConnection( ud.info.useridhash );
			PreparedStatement stmt = c.getPreparedStatement( "SELECT * from userdata where useridhash=?", 100 );
			stmt.setInt(1, ud.info.useridhash);
			ResultSet result = c.executeQuery(stmt);
			if ( !result.next() ) {
				//まだゲーム内情報がないのでここで退場
				c.release();
				return false;
			}
			// Ages are compared in whole minutes. Now 1000, row time 990 and a limit of 5 give 10
			// > 5, so the row is ignored and false is returned.
			if (set.edituserdatavalidtime != -1) {
				int now = (int)(System.currentTimeMillis() / (1000*60));
				int min = (int)(result.getTimestamp("time").getTime() / (1000*60));
				if (now - min > set.edituserdatavalidtime) {
					//有効期限が過ぎたので破棄
					c.release();
					return false;
				}
			}
			
			// These fields overwrite ud in place. userid and rank are staged but not read back.
			ud.info.score = result.getLong("score");
			ud.password = result.getString("password");
			ud.info.name = result.getString("username");
			ud.sex = result.getInt("sex");
			ud.info.guild = result.getInt("guildid");
			ud.duel.rating = result.getInt("duelrating");
			ud.duel.cls = result.getInt("duelclass");
			ud.duel.ranking = result.getInt("duelranking");
			
			ud.items.setGameMoney( result.getInt("gamemoney") );
			ud.items.setRealMoney( result.getInt("realmoney"), true );
			ud.items.setVIPPoint( result.getInt("vippoint") );
			ud.items.setVIPLevel( result.getInt("viplevel") );
			
			// The staged coin count replaces the held one: any held stack is removed before the
			// new item with the staged count is added, so the count is set rather than increased.
			ud.restrict = result.getShort("restricted");
			UserItems.Item item = new UserItems.Item((byte)15, 42);
			item.num = result.getShort("coin");
			UserItems.Item uitem = ud.items.getItem(15,42);
			if (uitem != null && uitem.num > 0) ud.items.removeItem(15,42,uitem.num); //既に持っていたら消去
			ud.items.addItem( item );
			
			// The medal item is replaced the same way.
			item = new UserItems.Item((byte)15, 1);
			item.num = result.getShort("medal");
			uitem = ud.items.getItem(15,1);
			if (uitem != null && uitem.num > 0) ud.items.removeItem(15,1,uitem.num); //既に持っていたら消去
			ud.items.addItem( item );
			
			ud.talkflags.setValue( 701, result.getInt("consume_medal"));
			
			// The avatar row is saved before the gains and area are restored. writeUserDataToDisk
			// sets avatars.area from ud.areahash, so the later UPDATE is the one that leaves the
			// staged area.
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			
			// userdataから削除する前に戻す
			int realmoneygain = result.getInt("realmoneygain");
			int vippointgain = result.getInt("vippointgain");
			PreparedStatement updateStmt = c.getPreparedStatement("UPDATE avatars set realmoneygain=?, vippointgain=?, area=? where useridhash=?", 19 );
			updateStmt.setInt(1, realmoneygain);
			updateStmt.setInt(2, vippointgain);
			String area = result.getString("area");
			updateStmt.setString(3, area==null ? "" : area);
			updateStmt.setInt(4, ud.info.useridhash);
			c.executeUpdate(updateStmt);
			
			// The staging row is deleted last, so an exception before this point leaves it in
			// place.
			updateStmt = c.getPreparedStatement("DELETE from userdata where useridhash=?", 103 );
			updateStmt.setInt(1, ud.info.useridhash);
			c.executeUpdate(updateStmt);
		}
		finally { if (c != null) { c.release(); } }
		
		return true;
	}

	/**
	 * Rebuilds ud's items from the staged useritems rows in sortindex order, restoring counts, get
	 * times, tune-ups, maker names and additional info, then saves ud and deletes the staged rows.
	 * Returns false when no rows are staged or any row is too old. If the first row is fresh and a
	 * later one is too old, ud has already been partly rebuilt when false is returned.
	 */
	@Override
	public boolean writeEditUserItemsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from useritems where useridhash=? order by sortindex",
							104);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			boolean clear = false;
			ItemAdditionalData iaData = null;
			// Minutes since the epoch, compared with each row's time.
			int now = (int) (System.currentTimeMillis() / 60000);
			while (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						if (c != null)
							c.release();
						return false;
					}
				}
				// Items are cleared only when the first row arrives, so an empty staging table
				// leaves ud untouched. A missing ItemAdditionalData is created so parsed info has
				// somewhere to go.
				if (!clear) {
					clear = true;
					ud.items.removeItem();
					iaData = ud.items.getItemAdditionalData();
					if (iaData == null) {
						iaData = new ItemAdditionalData();
						ud.items.setItemAdditionalData(iaData);
					}
				}
				UserItems.Item item = new UserItems.Item();
				item.kind = rs.getByte("kind");
				item.id = rs.getInt("no");
				// Counts are restored only for items that have a number; other items get 0.
				item.num = item.hasNumber() ? rs.getShort("value") : 0;
				item.gettype = rs.getByte("gettype");
				long time = rs.getTimestamp("gettime").getTime();
				// 86400000 ms is what getEditUserItemsToDisk writes for a gettime of 0, so it is
				// turned back into 0.
				item.gettime = (time == 86400000) ? 0 : time;
				String opt = rs.getString("opt");
				String substr = "";
				String infoOpt = null;
				if (!"".equals(opt)) {
					// Splitting on [ and ] turns "tune[3,7]makername[X]" into tune, 3,7,
					// makername, X. Each tag is followed by its value, and i is advanced past the
					// value.
					String[] options = opt.split("[\\[\\]]");
					for (int i = 0; i < options.length; i++) {
						if (item.kind == 5) {
							if ("tune".equals(options[i])
									&& options.length > (i + 1)) {
								i++;
								opt = options[i];
								while (opt.length() > 0) {
									substr = opt.substring(0, (opt
											.indexOf(",") == -1) ? opt.length()
											: opt.indexOf(","));
									// Each id is shifted in 14 bits at a time. Starting from a
									// tuneup of 0, "3,7" gives (3 << 14) | 7 = 49159.
									item.tuneup = ((item.tuneup << 14) | (Integer
											.parseInt(substr) & 0xfFFFF));
									if (opt.indexOf(",") == -1)
										break;
									opt = opt.substring(opt.indexOf(",") + 1,
											opt.length());
								}
							} else if ("makername".equals(options[i])
									&& options.length > (i + 1)) {
								i++;
								item.makername = options[i];
							}
						}
						// info is read for every item kind, not only for kind 5.
						if ("info".equals(options[i])
								&& options.length > (i + 1)) {
							i++;
							infoOpt = options[i];
						}
					}
				}
				// The info text rebuilds this item's additional data, and any potential recorded
				// under the item id is then applied to the item.
				if (infoOpt != null)
					iaData.createItemInfoByString(item.kind, item.id, infoOpt);
				ItemAdditionalData.Info info = iaData.getPotential(item.id);
				if (info != null) {
					item.setPotential(info.getTuneup(), info.getValue());
				}
				ud.items.addEditItem(item);
			}
			// No staged rows means no change and no save.
			if (!clear) {
				c.release();
				return false;
			}
			// Equipped items no longer held are dropped from ud.info before saving, as
			// deleteUserItem also does.
			ud.info.resetNotHavingEquip(ud.items);
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			PreparedStatement p1 = c.getPreparedStatement(
					"DELETE from useritems where useridhash=?", 106);
			p1.setInt(1, ud.info.useridhash);
			c.executeUpdate(p1);
			return true;
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Rebuilds game and style records from the staged rows by type, and replaces the total record
	 * when a type 0 row exists; then saves and deletes the rows. Rows of any other type are
	 * ignored. Returns false when nothing is staged or a row is too old.
	 */
	@Override
	public boolean writeEditUserRecordsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from userrecords where useridhash=?", 107);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			boolean clear = false;
			int now = (int) (System.currentTimeMillis() / 60000);
			while (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						if (c != null)
							c.release();
						return false;
					}
				}
				if (!clear) {
					clear = true;
					// Clearing waits for the first row, so an empty table keeps the current
					// records. totalrec is not cleared and changes only when a type 0 row exists.
					ud.rec.gamerec.clear();
					ud.rec.stylerec.clear();
				}
				UserRecords.Record r = new UserRecords.Record();
				int id = rs.getInt("id");
				r.id = id;
				r.exp = rs.getInt("exp");
				r.winpt = rs.getInt("winpt");
				r.score = rs.getInt("score");
				r.killpt = rs.getInt("killpt");
				r.diept = rs.getInt("diept");
				r.atkpt = rs.getInt("atkpt");
				r.dmgpt = rs.getInt("dmgpt");
				r.gamecount = rs.getInt("gamecount");
				switch (rs.getByte("type")) {
				case 0:
					ud.rec.totalrec = r;
					break;
				case 1:
					ud.rec.stylerec.put(id, r);
					break;
				case 2:
					ud.rec.gamerec.put(id, r);
					break;
				}
			}
			if (!clear) {
				c.release();
				return false;
			}
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			PreparedStatement p1 = c.getPreparedStatement(
					"DELETE from userrecords where useridhash=?", 109);
			p1.setInt(1, ud.info.useridhash);
			c.executeUpdate(p1);
			return true;
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Rebuilds challenges and mastered quests from the staged rows, then saves and deletes them.
	 * Quest ids GameSetting does not define are skipped, and unmastered rows with progress -1 add
	 * nothing.
	 */
	@Override
	public boolean writeEditUserQuestToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from userquest where useridhash=?", 110);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			boolean clear = false;
			int now = (int) (System.currentTimeMillis() / 60000);
			while (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						if (c != null)
							c.release();
						return false;
					}
				}
				if (!clear) {
					clear = true;
					ud.quest.challenging.clear();
					// master is reset to 20 ints, so the next staging call walks 20*32 = 640 quest
					// ids.
					ud.quest.master = new int[20];
				}
				int qid = rs.getInt("questid");
				int progress = rs.getInt("progress");
				if (set.getQuest(qid) == null)
					continue;
				switch (rs.getInt("complete")) {
				case 0:
					if (progress != -1) {
						UserQuest.Challenging challe = new UserQuest.Challenging();
						challe.quest = qid;
						challe.key = rs.getInt("questkey");
						challe.progress = progress;
						challe.gettime = rs.getTimestamp("starttime").getTime();
						// Each challenge is inserted at the front, so the final list is in reverse
						// row order.
						ud.quest.challenging.add(0, challe);
					}
					break;
				case 1:
					ud.quest.addMaster(qid);
					break;
				}
			}
			if (!clear) {
				c.release();
				return false;
			}
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			PreparedStatement p1 = c.getPreparedStatement(
					"DELETE from userquest where useridhash=?", 112);
			p1.setInt(1, ud.info.useridhash);
			c.executeUpdate(p1);
			return true;
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Overwrites the boolean and value of every staged flag id in ud. Flags without a staged row
	 * keep their current state, because the flag set is not cleared first. Returns false when
	 * nothing is staged or a row is too old.
	 */
	@Override
	public boolean writeEditUserTalkFlagsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from usertalkflags where useridhash=?",
							113);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			boolean clear = false;
			int now = (int) (System.currentTimeMillis() / 60000);
			while (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						if (c != null)
							c.release();
						return false;
					}
				}
				// clear here only records that at least one row was read.
				if (!clear) {
					clear = true;
				}
				int flagid = rs.getInt("flagid");
				ud.talkflags.setFlag(flagid, rs.getInt("flg") == 1);
				ud.talkflags.setValue(flagid, rs.getInt("value"));
			}
			if (!clear) {
				c.release();
				return false;
			}
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			PreparedStatement p1 = c.getPreparedStatement(
					"DELETE from usertalkflags where useridhash=?", 115);
			p1.setInt(1, ud.info.useridhash);
			c.executeUpdate(p1);
			return true;
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Applies the staged profile row to ud.info. The accessory must still be a kind 5 item the
	 * user owns, or it becomes 0, and the three skill slots are taken from that item's first three
	 * tune-ups instead of from the row. scorerank is not read back.
	 */
	@Override
	public boolean writeEditUserInfoToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c.getPreparedStatement(
					"SELECT * from userinfo where useridhash=?", 122);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			if (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int now = (int) (System.currentTimeMillis() / 60000);
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						c.release();
						return false;
					}
				}
				ud.info.score = rs.getLong("score");
				ud.info.specialrank = rs.getInt("specialrank");
				ud.info.style = rs.getShort("style");
				ud.info.head = rs.getShort("head");
				ud.info.face = rs.getShort("face");
				ud.info.body = rs.getShort("body");
				ud.info.deco = rs.getShort("deco");
				ud.info.accs = rs.getShort("accs");
				// An accessory id not found among the user's kind 5 items sets accs and all three
				// skills to 0.
				UserItems.Item item = ud.items.getItem(5, ud.info.accs);
				if (item == null)
					ud.info.accs = 0;
				ud.info.skill1 = (item == null) ? 0 : (short) item.getTuneUp(0);
				ud.info.skill2 = (item == null) ? 0 : (short) item.getTuneUp(1);
				ud.info.skill3 = (item == null) ? 0 : (short) item.getTuneUp(2);
				ud.info.weapon = rs.getShort("weapon");
				ud.info.stylelv = rs.getInt("stylelv");
				ud.info.skin = rs.getInt("skin");
				ud.info.guild = rs.getInt("guild");
				ud.info.voice = rs.getInt("voice");
				ud.info.adminflag = rs.getByte("adminflag");
				ud.info.comment = rs.getString("comment");

				// ud is saved before the staged row is deleted, so a failed save leaves the row
				// for a later call.
				writeUserDataToDisk(ud.info.useridhash, ud, true);
				PreparedStatement p1 = c
						.getPreparedStatement(
								"DELETE from userinfo where useridhash=?", 125);
				p1.setInt(1, ud.info.useridhash);
				c.executeUpdate(p1);
			} else {
				c.release();
				return false;
			}
		} finally {
			if (c != null)
				c.release();
		}
		return true;
	}

	/**
	 * Takes a present's items, game money and real money away from a stored user and saves. ud is
	 * loaded fresh and saved only at the end, so an exception (an item not held, or a balance that
	 * would go below zero) leaves the stored data unchanged. Example: 500 GM held and present.gm
	 * 800 give -300, which throws "800GM > 500GM userid=...".
	 */
	@Override
	public void deleteUserItem(int useridhash, Present present) throws Exception {
		UserData ud = getUserDataFromDisk(useridhash);
		if (present.item != null) {
			for (int i = 0; i < present.item.length; i++) {
				if (!ud.items.removeItem(present.item[i])) {
					String s = new StringBuilder().append(
							"Not have item[").append(present.item[i].kind)
							.append(",").append(present.item[i].id).append(",")
							.append(present.item[i].num).append("] userid=")
							.append(ud.userid).toString();
					throw new Exception(s);
				}
			}
		}
		if (present.gm != 0) {
			int gm = ud.items.getGameMoney();
			ud.items.addGameMoney(-present.gm);
			if (ud.items.getGameMoney() < 0) {
				String s = new StringBuilder().append(present.gm).append(
						"GM > ").append(gm).append("GM userid=")
						.append(ud.userid).toString();
				throw new Exception(s);
			}
		}
		if (present.rm != 0) {
			int rm = ud.items.getRealMoney();
			ud.items.addRealMoney(-present.rm);
			if (ud.items.getRealMoney() < 0) {
				String s = new StringBuilder().append(present.rm).append(
						"RM > ").append(rm).append("RM userid=")
						.append(ud.userid).toString();
				throw new Exception(s);
			}
		}
		ud.info.resetNotHavingEquip(ud.items);
		writeUserDataToDisk(ud.info.useridhash, ud, true);
	}

	/**
	 * Removes a present's items and money from every avatar that logged in since starttime, as far
	 * as each user owns them. Each changed user is saved and gets one line on out, and the final
	 * count is printed. Only one avatar database is supported; with more, it throws before
	 * touching anything.
	 */
	@Override
	public void deleteAllUserItem(Present present, String starttime,
			PrintStream out) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		StringBuffer sb = new StringBuffer("");
		int user = 0;
		try {
			if (avatarjdbc.length > 1) {
				throw new Exception("# not supported multi avatarjdbc...");
			}
			for (int i = 0; i < avatarjdbc.length; i++) {
				c = avatarjdbc[i].getConnection();
				etcc = etcjdbc.getConnection();
				// Pages of 1000 rows by offset, at most 1000 pages (1,000,000 users); an empty
				// page ends the scan. The saves below keep last_login_time as it was, so the
				// filtered set does not change while paging.
				for (int m = 0; m < 1000; m++) {
					PreparedStatement p = c
							.getPreparedStatement(
									"SELECT userdata,guildid,area,useridhash from avatars where last_login_time>=? order by useridhash limit 1000 offset ?",
									141);
					// starttime must be in Timestamp.valueOf form, yyyy-mm-dd hh:mm:ss, or valueOf
					// throws IllegalArgumentException.
					p.setTimestamp(1, Timestamp.valueOf(starttime));
					p.setInt(2, m * 1000);
					ResultSet rs = c.executeQuery(p);
					int cnt = 0;
					while (rs.next()) {
						cnt++;
						byte[] b = rs.getBytes(1);
						UserData ud = (UserData) RaldelinUtil.fromByteArray(b);
						ud.info.guild = rs.getInt(2);
						String area = rs.getString(3);
						if (area != null && area.length() > 0) {
							ud.areahash = area.hashCode();
						} else {
							ud.areahash = 0;
						}
						int uidhash = rs.getInt(4);
						if (GameSetting.getSetting().specialrankenabled) {
							int[] sprank = getSpecialRanks(uidhash, etcc);
							ud.setSpecialRanks(sprank);
						}
						boolean update = false;
						if (present.item != null) {
							for (int j = 0; j < present.item.length; j++) {
								UserItems.TerminableItem item = present.item[j];
								if ((item.hasNumber() && ud.items
										.hasItems(item) > 0)
										|| (!item.hasNumber())) {// numがある場合は1以上あるものだけ、numがない場合は無条件にremoveItemする
									// The logged num is the smaller of the count held and the
									// count requested: holding 2 of a requested 5 logs 2.
									int num = 0;
									if (item.hasNumber()) {
										if (ud.items.hasItems(item) < item.num)
											num = ud.items.hasItems(item);
										else
											num = item.num;
									} else {
										num = 1;
									}
									if (ud.items.removeItem(item.kind, item.id,
											item.num)) {
										sb.append('(');
										sb.append(item.kind);
										sb.append(',');
										sb.append(item.id);
										sb.append(',');
										sb.append(num);
										sb.append(')');
										update = true;
									}
								}
							}
						}
						if (present.gm != 0) {
							int lessmoney = 0;
							int gm = ud.items.getGameMoney();
							// A positive amount larger than the balance takes the whole balance:
							// 300 held and 500 requested removes 300 and logs (GM,-300). A
							// negative amount is subtracted as given, which adds money.
							if (present.gm > 0 && (gm - present.gm) < 0) {
								lessmoney = gm;
							} else {
								lessmoney = present.gm;
							}
							if (lessmoney != 0) {
								ud.items.addGameMoney(-lessmoney);
								sb.append('(');
								sb.append("GM");
								sb.append(',');
								sb.append(-lessmoney);
								sb.append(')');
								update = true;
							}
						}
						// Real money follows the same rule as game money.
						if (present.rm != 0) {
							int lessmoney = 0;
							int rm = ud.items.getRealMoney();
							if (present.rm > 0 && (rm - present.rm) < 0) {
								lessmoney = rm;
							} else {
								lessmoney = present.rm;
							}
							if (lessmoney != 0) {
								ud.items.addRealMoney(-lessmoney);
								sb.append('(');
								sb.append("RM");
								sb.append(',');
								sb.append(-lessmoney);
								sb.append(')');
								update = true;
							}
						}
						// Users from whom nothing was removed are neither saved, logged nor
						// counted.
						if (!update) {
							continue;
						}
						ud.info.resetNotHavingEquip(ud.items);
						writeUserDataToDisk(ud.info.useridhash, ud, true);
						out.println(new StringBuilder()
								.append("deleteAllUserItem ok...userid:")
								.append(ud.userid).append(" item:")
								.append(sb.toString()).toString());
						// The log buffer is emptied after each saved user, so every line lists
						// only that user's removals.
						sb.delete(0, sb.length());
						user++;
					}
					rs.close();
					if (cnt == 0)
						break;
				}
				c.release();
				etcc.release();

			}
			out.println("deleteNum..." + user);

		} finally {
			if (c != null)
				c.release();
			if (etcc != null)
				etcc.release();
		}
	}

	/**
	 * Gives a present's items and money to a stored user and saves. An item that addItem rejects
	 * aborts with "Over Limit ..." before anything is written; the original exception is not
	 * attached.
	 */
	@Override
	public void addUserItem(int useridhash, Present present) throws Exception {
		UserData ud = getUserDataFromDisk(useridhash);
		if (present.item != null) {
			for (int i = 0; i < present.item.length; i++) {
				try {
					ud.items.addItem(present.item[i]);
				} catch (Exception e) {
					String s = new StringBuilder().append(
							"Over Limit item[").append(present.item[i].kind)
							.append(",").append(present.item[i].id).append(",")
							.append(present.item[i].num).append("] userid=")
							.append(ud.userid).toString();
					throw new Exception(s);
				}
			}
		}
		if (present.gm != 0) {
			ud.items.addGameMoney(present.gm);
		}
		if (present.rm != 0) {
			ud.items.addRealMoney(present.rm);
		}
		ud.info.resetNotHavingEquip(ud.items);
		writeUserDataToDisk(ud.info.useridhash, ud, true);
	}

	/**
	 * Repairs an account whose appearance fails the admin style checks. The separately stored
	 * UserInfo replaces the copy inside the blob when it compresses smaller. Then, if the checks
	 * fail, equipment is cleared and the current style is tried, and failing that each owned kind
	 * 0 style in turn until one passes. Returns false for a missing user or an exception during
	 * the checks, and true otherwise, including when nothing needed repair.
	 */
	@Override
	public boolean resetUserDataFromDisk(int uidhash) throws Exception {
		UserData ud = getUserDataFromDisk(uidhash);
		if (ud == null)
			return false;

		UserInfo info = getUserInfoFromDisk(uidhash, ud.info.guild);
		// Comparing compressed sizes picks the smaller copy; the userinfo column is the one
		// writeUserDataToDisk may have saved without its comment.
		if ((info != null)
				&& (RaldelinUtil.compress(info).length < RaldelinUtil
						.compress(ud.info).length)) {
			ud.info = info;
		}
		// ここにチェックルーチン
		try {
			if (!ud.info.checkAdminStyle()
					|| !ud.info.checkAdminValidUpdate(ud.info, ud.items)) {
				ud.info.accs = 0;
				ud.info.skill1 = 0;
				ud.info.skill2 = 0;
				ud.info.skill3 = 0;
				ud.info.weapon = 0;
				ud.info.head = 0;
				ud.info.deco = 0;
				ud.info.body = 0;

				ud.info.changeAdminStyle(ud.info.style, ud.items);
				if (!ud.info.checkAdminStyle()
						|| !ud.info.checkAdminValidUpdate(ud.info, ud.items)) {
					UserItems.Item[] stylelist = ud.items.getList(0);
					for (int i = 0; i < stylelist.length; i++) {
						ud.info.changeAdminStyle(stylelist[i].id, ud.items);
						if (ud.info.checkAdminStyle()
								&& ud.info.checkAdminValidUpdate(ud.info,
										ud.items)) {
							break;
						}
					}
				}
				// Only the two blobs are rewritten. If no style passes, the last one tried is
				// saved anyway.
				writeInitUserdata(ud);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Stamps first_login_time with the current time, pinning last_login_time.
	 */
	@Override
	public void updateFirstLoginTime(int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"UPDATE avatars set first_login_time=?, last_login_time=last_login_time, last_updated=now() where useridhash=?",
							27);
			p.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			p.setInt(2, uidhash);
			c.executeUpdate(p);
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Logs a user in. A session already in memory for the hash is returned as it is. Otherwise the
	 * avatar row is checked for password and address, its columns are laid over the blob, login
	 * mail, calendar and rank data are applied, the row is marked online, and a new LoginUserInfo
	 * is registered and returned. Refusals throw AmpedException with a code.
	 */
	@Override
	LoginUserInfo loginUserData(String uid, String pw, String pwsalt,InetSocketAddress addr,int csid,String dbpw) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		int uidhash = RaldelinUtil.getNameHash(uid);
		LoginUserInfo lui = getLoginUser(uidhash);

		if (lui != null)
			return lui;

		try {
			GameSetting gs = GameSetting.getSetting();
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("SELECT avatars.* from avatars where useridhash=?",
				20);
			p.setInt(1, uidhash);

			ResultSet rs = c.executeQuery(p);
			// A missing avatar row gives code 65.
			if (!rs.next()) {
				rs.close();
				throw new AmpedException(65);
			}
			boolean portal_password = true;

			boolean idcuser = GameSetting.isIDCUid(uid);

			String avatars_pw = rs.getString("password");
			gs.println("UserDatabaseMySQL loginUserData userid:"+uid);

			// dbpw is a password given from outside the avatars row. When it is empty the avatars
			// password is used instead and portal_password becomes false, which rules out the
			// second comparison below.
			if (RaldelinUtil.isEmpty(dbpw)) {
				dbpw = avatars_pw;
				portal_password = false;
			}
			// When both dbpw and the avatars password are empty, no comparison runs.
			if (dbpw.length() > 0) {
				// dbpwfinal is derived from dbpw by getPassWord and compared with pw run through
				// makePassWord. For ids that isIDCUid accepts, pw is compared as given.
				String dbpwfinal = getPassWord(dbpw, pwsalt, idcuser);
				String check_pw = idcuser ? pw : makePassWord(pw, dbpw, pwsalt);
				gs.println("1st check ppf:"+portal_password);
 				if (!check_pw.equals(dbpwfinal)) {
					// On a mismatch, a second try compares the MD5 of pw with the avatars
					// password, but only when dbpw came from outside and the avatars password is
					// not empty; otherwise the result is code 48.
					if (portal_password == false || RaldelinUtil.isEmpty(avatars_pw)) {
						throw new AmpedException(48);
					}
					dbpwfinal = avatars_pw;
					check_pw = RaldelinUtil.getMD5(pw);
					gs.println("2nd check");
					if (!check_pw.equals(dbpwfinal)) {
						throw new AmpedException(48);
					}
				}
			}

			// A checkIP result of 1 means the address list refused the address (code 36), and 2
			// means the country list did (code 56). Results 0 and 3 let the login continue.
			int checkip = checkIP(addr.getAddress().getHostAddress());

			if (checkip == 1) {
				System.out.println("not allowed ipaddress! ip:" + addr.getAddress().getHostAddress()+" uid:"+uid);
				throw new AmpedException(36);
			} else if (checkip == 2) {
				System.out.println("not allowed country! ip:" + addr.getAddress().getHostAddress()+" uid:"+uid);
				throw new AmpedException(56);
			}

			byte[] b = rs.getBytes("userdata");
			UserData ud = (UserData) RaldelinUtil.fromByteArray(b);

			// The user id inside the blob must equal the login id, so a row reached through a
			// matching hash but holding another id is refused with code 48.
			if (!uid.equals(ud.userid)) {
				System.out.println("incorrect userid!!! uid=" + uid + " ud.userid=" + ud.userid);
				throw new AmpedException(48);
			}

			ud.relations.checkListMax(uid);

			// The columns override the blob for password, name, admin flag, restriction, login
			// count, money, VIP data, guild and area.
			ud.password = avatars_pw;
			ud.info.name = rs.getString("username");
			ud.info.adminflag = rs.getByte("admin_flag");
			ud.restrict = rs.getShort("restricted");
			ud.logintimes = rs.getInt("login_times");
			ud.items.setGameMoney(rs.getInt("gamemoney"));
			ud.items.setRealMoney(rs.getInt("realmoney"), true);
			ud.items.setVIPPoint(rs.getInt("vippoint"));
			ud.items.setVIPLevel(rs.getInt("viplevel"));
			ud.info.guild = rs.getInt("guildid");
			String area = rs.getString("area");
			ud.areahash = (area != null && area.length() > 0) ? area.hashCode() : 0;

			// duelclass is taken from the column only when duels are enabled.
			if (gs.duelenabled) {
				ud.duel.cls = rs.getInt("duelclass");
			}

			etcc = (etcjdbc == avatarjdbc[0]) ? c : etcjdbc.getConnection();

			long time = System.currentTimeMillis();
			Date today = new Date(time);
			Date last = rs.getDate("last_login_time");
			Date lastupdated = null;
			// A first login with login_times 0 checks only today's login mail. Any other login
			// checks the days since last_login_time when the date changed, and then resets play
			// time unless sdoa is set. lastupdated stays null on a first login, which makes
			// updateCalendar count 0 days.
			if (ud.firstlogin && rs.getInt("login_times") == 0) {
				loginMailCheck(ud, today, c, etcc);
			} else {
				lastupdated = rs.getDate("last_updated");
				// Year, month and day are compared, so a second login on the same date skips the
				// mail check.
				if (today.getYear() != last.getYear() ||
					today.getMonth() != last.getMonth() ||
					today.getDate() != last.getDate()) {
					loginMailCheck(ud, last, lastupdated, today, c, etcc);
					if (gs.playtimelimitenabled) {
						if (!gs.sdoa) {
							PlayTimeLimit.updatePlayTime(ud.talkflags, -1);
						}
					}
				}
			}

			//calendar
			if (gs.calendarenabled) {
				updateCalendar(uidhash, rs, c, lastupdated, today, ud);
			}

			// The row is marked online with this login's time and address only after every check
			// above has passed, so a refused login leaves login_flag and login_times unchanged.
			p = c.getPreparedStatement("UPDATE avatars set login_flag=1, login_times=login_times+1, " +
				"last_login_time=?, last_login_ip=?, last_updated=? where useridhash=?", 21);
			p.setTimestamp(1, new Timestamp(time));
			p.setString(2, addr.getAddress().getHostAddress());
			p.setTimestamp(3, new Timestamp(time));
			p.setInt(4, uidhash);
			c.executeUpdate(p);

			// The avatar result is closed. If etcc is a separate connection, c is released and set
			// to null so the finally block does not release it again.
			rs.close();
			if (etcc != c) {
				c.release();
				c = null;
			}

			p = etcc.getPreparedStatement("SELECT * from userranks where useridhash = ?", 26);
			p.setInt(1, uidhash);
			rs = etcc.executeQuery(p);

			if (rs.next()) {
				// Columns are read by position: 3 scorerank, 4 duel rating, 5 duel ranking, 6
				// weekly games.
				ud.info.scorerank = rs.getInt(3);
				int newrating = rs.getInt(4);
				// If the stored rating is below the blob's rating, updateDuelClass recomputes the
				// class from the new rating; a rise leaves the class as it is.
				if (ud.duel.rating > newrating) {
					ud.duel.cls = gs.rank.updateDuelClass(ud.duel.cls, newrating);
				}
				ud.duel.rating = newrating;
				ud.duel.ranking = rs.getInt(5);
				ud.duel.weeklygames = rs.getInt(6);
			}

			//特殊ランクをとってくる
			if(gs.specialrankenabled){
				int[] sprank = getSpecialRanks(uidhash, etcc);
				ud.setSpecialRanks(sprank);
			}

			GA2Tracker.loginTracking(uidhash);

			// The session is registered only after every read has succeeded, and the finally block
			// then releases the connections.
			lui = new LoginUserInfo(ud, csid, addr);
			putNewLoginUser(lui);
			return lui;
		} finally {
			if (c != null)
				c.release();
			if (etcc != null && etcc != c)
				etcc.release();
		}
	}

	/**
	 * Maps the address-list result for registration. A result of 1 or 4 gives 4, which
	 * accountRegistrationCheck treats as refusal; any other non-zero result gives 0; no list or no
	 * match gives 3.
	 */
	private int checkRegistrationIP(long addr) {
		long ipnum = addr;
		if (ipnetmask != null) {
			int rs = ga2.server.data.IPNetmaskData.checkList(ipnetmask, ipnum);
			if (rs != 0) {
				if (rs == 4 || rs == 1) {
					return 4;
				} else {
					return 0;
				}
			}
		}
		return 3;
	}
	/**
	 * Checks the address list first, then the country list. A list result of 2 returns 0 at once,
	 * so an address-list 2 skips the country check. A result of 1 returns 1 for the address list
	 * or 2 for the country list. Other results fall through, and 3 means neither list decided.
	 */
	private int checkIP(String addr) {
		long ipnum = IPNetmaskData.convert(addr);
		if (ipnetmask != null) {
			int rs = IPNetmaskData.checkList(ipnetmask, ipnum);
			if (rs != 0) {
				if (rs == 2 || rs == 1) {
					return (rs == 2) ? 0 : 1;
				}
			}
		}
		if (countrynetmask != null) {
			int rs = IPNetmaskData.checkList(countrynetmask, ipnum);
			if (rs != 0) {
				if (rs == 2 || rs == 1) {
					return (rs == 2) ? 0 : 2;
				}
			}
		}
		return 3;
	}

	/**
	 * Sends the login mails for the days between two sessions. Starting at the previous login date
	 * it moves one day forward and checks each new day, until it reaches the logout date or has
	 * taken 31 steps; then the login date is checked if it differs. Example: previous login on the
	 * 10th, logout on the 12th and login on the 15th check the 11th, 12th and 15th.
	 */
	private void loginMailCheck(UserData ud, Date prevlogindate, Date prevlogoutdate, Date logindate, JDBCConnector.ConnectionWrapper c, JDBCConnector.ConnectionWrapper etcc) throws Exception {
		// date is reused for every call; the single-day check binds it to the query straight away,
		// so changing it afterwards does not affect mail already sent.
		Date date = new Date(0);
		Calendar calendar = ServerTime.getCalendarInstance();
		Calendar callogout = ServerTime.getCalendarInstance();
		Calendar callogin = ServerTime.getCalendarInstance();
		calendar.setTime(prevlogindate);
		callogout.setTime(prevlogoutdate);
		callogin.setTime(logindate);

		// If the previous login is not before the logout date, the walk is skipped and only the
		// login date is compared with the previous login.
		if (prevlogindate.before(prevlogoutdate)) {
			for (int i = 0; i < 31; i++) {
				if (calendar.get(Calendar.YEAR) == callogout.get(Calendar.YEAR) &&
					calendar.get(Calendar.MONTH) == callogout.get(Calendar.MONTH) &&
					calendar.get(Calendar.DATE) == callogout.get(Calendar.DATE)) break;

				calendar.add(Calendar.DATE, 1);
				date.setTime(calendar.getTimeInMillis());
				loginMailCheck(ud, date, c, etcc);
			}
		}

		if (calendar.get(Calendar.YEAR) != callogin.get(Calendar.YEAR) ||
			calendar.get(Calendar.MONTH) != callogin.get(Calendar.MONTH) ||
			calendar.get(Calendar.DATE) != callogin.get(Calendar.DATE)) {
			date.setTime(callogin.getTimeInMillis());
			loginMailCheck(ud, date, c, etcc);
		}
	}

	/**
	 * Looks up the login mail for one date on etcc. If there is one, it is sent to the user
	 * through proc_sendmail on the avatar connection, with sender 0. Only the first row for the
	 * date is used.
	 */
	private void loginMailCheck(UserData ud, Date date,JDBCConnector.ConnectionWrapper c, JDBCConnector.ConnectionWrapper etcc) throws Exception {
		PreparedStatement p;
		ResultSet rs;

		p = etcc.getPreparedStatement("SELECT * from loginmailbox where time = ?", 24);
		p.setDate(1, date);
		rs = etcc.executeQuery(p);

		if (rs.next()) {
			//mailbox()に追加
			p = c.getPreparedStatement("CALL proc_sendmail(?,?,now(),?,?)", 31);

			p.setInt(1, ud.info.useridhash);
			p.setInt(2, 0);
			p.setString(3, rs.getString("message"));
			p.setString(4, rs.getString("presents"));

			c.executeUpdate(p);
		}
		rs.close();
	}

	/**
	 * Reads the user's unexpired special rank ids into a 20-slot buffer, then trims it to the
	 * count found. Returns null, not an empty array, when there are none, and setSpecialRanks
	 * receives that null.
	 */
	private int[] getSpecialRanks(int uidhash, JDBCConnector.ConnectionWrapper c) throws Exception {
		int[] i = null;
		int num = 0;

		PreparedStatement p = c.getPreparedStatement(
		"SELECT rankid from specialranks where useridhash = ? && expire_date > now()",25);
		p.setInt(1, uidhash);
		ResultSet rs = c.executeQuery(p);
		while(rs.next()){
			if(i==null) i = new int[20];
			i[num++] = rs.getInt(1);
		}
		rs.close();
		if(i!=null){
			int[] _i = i;
			i = new int[num];
			System.arraycopy(_i, 0, i, 0, num);
		}
		return i;
	}
	/**
	 * Returns login_flag, or -1 when the row is missing. A passed connection is only borrowed and
	 * stays open; with null, the method opens and releases its own.
	 */
	public int getLoginFlag(int uidhash, JDBCConnector.ConnectionWrapper c) throws Exception {
		boolean ic = (c != null);
		try {
			if (ic == false) {
				c = getAvatarConnection(uidhash);
			}
			PreparedStatement p = c.getPreparedStatement("SELECT login_flag from avatars where useridhash=?",
				28);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (!rs.next())
				return -1;

			return rs.getInt(1);
		} finally {
			if (c != null && ic == false)
				c.release();
		}
	}

	@Override
	public int getLoginFlag(int uidhash) throws Exception {
		return getLoginFlag(uidhash, null);
	}

	/**
	 * Ends a session. With no session it throws code 66. If the database already shows the user
	 * offline, the session is dropped and 66 is thrown. With ud null, the session's own data is
	 * saved only when savereq is set. Otherwise ud is written with login_flag 0. Every path that
	 * reaches the write removes the session, even when the write fails.
	 */
	@Override
	void logoutUserData(int uidhash, UserData ud, int sec, String pwsalt) throws Exception {
		LoginUserInfo u = getLoginUser(uidhash);

		if (u == null)
			throw new AmpedException(66);

		int loginflag = getLoginFlag(uidhash);

		if (loginflag == 0) {
			removeLoginUser(uidhash);
			throw new AmpedException(66, "removeLoginUser(" + uidhash + ")");
		}

		if (ud == null) {
			if (u.ud != null && u.ud.savereq) {
				u.ud.savereq = false;
				writeUserDataToDisk(uidhash, u.ud, true);
			}
			removeLoginUser(uidhash);
			return;
		}

		// Only partyid is cleared here; condition and entryid are stored as they are.
		ud.info.partyid = 0;

		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set login_flag=0, " +
				"username=?, guildid=?, gamemoney=?, userinfo=?, userdata=?, " +
				"last_login_time=last_login_time, last_updated=now() " +
				"where useridhash=?", 22);
			p.setString(1, ud.info.name);
			p.setInt(2, ud.info.guild);
			p.setInt(3, ud.items.getGameMoney());
			byte[] b = RaldelinUtil.toByteArray(ud.info);
			// The same 200-byte rule as in writeUserDataToDisk drops the comment from the separate
			// UserInfo blob.
			if (b.length >= 200) {
				UserInfo _ui = ud.info.clone();
				_ui.comment = "";
				b = RaldelinUtil.toByteArray(_ui);
			}
			p.setBytes(4, b);
			p.setBytes(5, RaldelinUtil.toByteArray(ud));
			p.setInt(6, uidhash);

			c.executeUpdate(p);
			// Tracking runs after the UPDATE, which keeps last_login_time, so logoutTracking still
			// reads this session's login time.
			logoutTracking(uidhash, ud.info.score);
		} finally {
			removeLoginUser(uidhash);
			if (c != null)
				c.release();
		}
	}

	/**
	 * Clears login_flag for a login that did not complete. Without a session only the flag is
	 * reset. With one, the session is removed first and the flag is cleared with last_login_time
	 * pinned.
	 */
	@Override
	void loginCancel(int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		System.out.println("loginCancal userdata:" + getLoginUser(uidhash));
		if (getLoginUser(uidhash) == null) {
			try {
				c = getAvatarConnection(uidhash);
				PreparedStatement p = c.getPreparedStatement("UPDATE avatars set login_flag=0 where useridhash=?",
					29);
				p.setInt(1, uidhash);

				c.executeUpdate(p);
			} finally {
				if (c != null)
					c.release();
			}
			return;
		}

		removeLoginUser(uidhash);

		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set login_flag=0, " +
				"last_login_time=last_login_time where useridhash=?",
				23);
			p.setInt(1, uidhash);

			c.executeUpdate(p);
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Claims name for uidhash by inserting it into usernames. Returns 0 on success, after which
	 * oldname is freed, or -1 when the insert affects no row or throws an SQLException, for
	 * example when the table refuses a duplicate.
	 */
	@Override
	int checkName(String name, int uidhash, String oldname) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		int ret = -1;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("INSERT into usernames (username, useridhash) values (?,?)",
				15);

			p.setString(1, name);
			p.setInt(2, uidhash);

			int i = c.executeUpdate(p);
			if (i > 0) {
				ret = 0;
				if (oldname != null && oldname.length() > 0) {
					p = c.getPreparedStatement("DELETE from usernames where username=?",
						16);
					p.setString(1, oldname);
					c.executeUpdate(p);
				}
			} else {
				System.out.println("checkName fault : " + name + " executeUpdate:" + i);
			}
		} catch (SQLException ex) {
			System.out.println("checkName fault : " + name + " ex:" + ex);
		} finally {
			if (c != null)
				c.release();
		}
		return ret;
	}

	/**
	 * Claims a name the same way as checkName, but never frees an old name.
	 */
	@Override
	int mergeName(String name, int uidhash, String oldname) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		int ret = -1;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("INSERT into usernames (username, useridhash) values (?,?)",
				15);

			p.setString(1, name);
			p.setInt(2, uidhash);

			int i = c.executeUpdate(p);
			if (i > 0) {
				ret = 0;
			} else {
				System.out.println("mergeName fault : " + name + " executeUpdate:" + i);
			}
		} catch (SQLException ex) {
			System.out.println("mergeName fault : " + name + " ex:" + ex);
		} finally {
			if (c != null)
				c.release();
		}
		return ret;
	}

	/**
	 * Inserts the name and only logs a failure. mergeTable calls it after checkName(name, uidhash)
	 * has found the name free.
	 */
	void addName(String name, int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("INSERT into usernames (username, useridhash) values (?,?)",
				15);

			p.setString(1, name);
			p.setInt(2, uidhash);

			int i = c.executeUpdate(p);
			if (i <= 0) {
				System.out.println("addName fault : " + name + " executeUpdate:" + i);
			}
		} catch (SQLException ex) {
			System.out.println("addName fault : " + name + " ex:" + ex);
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Returns whether any usernames row holds name. An SQLException is logged and counts as not
	 * taken.
	 */
	boolean checkName(String name, int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement("SELECT * from usernames where username=?",
				127);

			p.setString(1, name);
			ResultSet rs = c.executeQuery(p);
			return rs.next();
		} catch (SQLException ex) {
			System.out.println("checkName fault : " + name + " ex:" + ex);
		} finally {
			if (c != null)
				c.release();
		}
		return false;
	}

	/**
	 * Looks up names for a list of hashes with one IN query, run on the database of the first
	 * hash. Zero hashes are left out of the query. The result is aligned with the input, with null
	 * for hashes not found.
	 */
	@Override
	public String[] getUserNames(int[] useridhashs) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		Inttable list = new Inttable();
		try {
			c = getAvatarConnection(useridhashs[0]);
			StringBuffer sb = new StringBuffer("SELECT username, useridhash from usernames where useridhash " +
				"in ");
			sb.append("(");
			for (int i=0;i<useridhashs.length;i++) {
				int useridhash = useridhashs[i];
				if (useridhash != 0) {
					if (i > 0) sb.append(',');
					sb.append('\'');
					sb.append(String.valueOf(useridhash));
					sb.append('\'');
				}
			}
			sb.append(')');

			ResultSet rs = c.executeQuery(sb.toString());
			while (rs.next()) {
				list.put(rs.getInt(2), rs.getString(1));
			}
		} finally {
			if (c != null)
				c.release();
		}
		String[] names = new String[useridhashs.length];
		for (int i=0;i<useridhashs.length;i++) {
			names[i] = (String)list.get(useridhashs[i]);
			GameSetting.getSetting().println("member name:"+names[i]);
		}
		return names;
	}

	/**
	 * Adds one vote for each {kind, id} pair in list under vote: it reads the count and writes
	 * count+1, or inserts 1 for a new pair. Votes of kind 5 are also reported to GA2Tracker.
	 */
	@Override
	public void voteQuestionary(int uidhash, int vote, ArrayList list) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			for (int i=0;i<list.size();i++) {
				int num = 0;
				int[] a = (int[])list.get(i);
				int kind = a[0];
				int id = a[1];
				PreparedStatement p = c.getPreparedStatement("SELECT num from questionarytable where vote=? && kind=? && id=?",
					136);
				p.setInt(1, vote);
				p.setInt(2, kind);
				p.setInt(3, id);
				ResultSet rs = c.executeQuery(p);

				if (rs.next()) {
					num = rs.getInt("num");
					p = c.getPreparedStatement("UPDATE questionarytable set num=? where vote=? && kind=? && id=?",
						138);
					p.setInt(1, num+1);
					p.setInt(2, vote);
					p.setInt(3, kind);
					p.setInt(4, id);
					c.executeUpdate(p);
				} else {
					p = c.getPreparedStatement("INSERT into questionarytable (vote, kind, id, num) values (?,?,?,?)",
						137);
					p.setInt(1, vote);
					p.setInt(2, kind);
					p.setInt(3, id);
					p.setInt(4, num+1);
					c.executeUpdate(p);
				}
				if(kind == 5) GA2Tracker.questionTracking(uidhash, "accsvote_"+vote, "ID:"+id);
			}
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Returns positions rank[0] to rank[1] (1-based, inclusive) of the vote's entries by count,
	 * each as {position, kind, id, num}. rank {3,5} gives positions 3, 4 and 5. Returns null when
	 * the window holds nothing.
	 */
	@Override
	public ArrayList getQueryRanking(int vote, int[] rank) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		ArrayList list = new ArrayList();
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("SELECT * from questionarytable where vote=? order by num desc",
				139);
			p.setInt(1, vote);
			ResultSet rs = c.executeQuery(p);
			// The loop stops at rank[1] or at the end of the rows; positions before rank[0] are
			// counted but not kept.
			for (int r=1;rs.next() && r<=rank[1];r++) {
				if (r >= rank[0]) {
					int a[] = {r, rs.getInt("kind"), rs.getInt("id"), rs.getInt("num")};
					list.add(a);
				}
			}
			rs.close();
		} finally {
			if (c != null)
				c.release();
		}
		return (list.size() == 0) ? null : list;
	}

	/**
	 * Removes every entry of one vote.
	 */
	@Override
	public void deleteQueryRanking(int vote) throws Exception {
		ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p =
				c.getPreparedStatement(
						"DELETE from questionarytable where vote=?",
                                                140);
			p.setInt(1, vote);
			c.executeUpdate(p);

		} finally {
			if (c != null) {
				c.release();
			}
		}
	}

	/**
	 * Returns serialized MailMessage objects newer than seq, at most 5000, and records the highest
	 * seq seen as last_mailseq. A NULL presents column becomes an empty string.
	 */
	@Override
	byte[][] getMessages(int uidhash, int seq) throws Exception{
		int lastseq = 0;
		final int mailmax = 5000;
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);

			PreparedStatement p = c.getPreparedStatement(
				"SELECT * from usermailbox where useridhash=? && seq>?",
				30);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			ResultSet rs = c.executeQuery(p);
			ArrayList list = new ArrayList();
			while(rs.next()){
				MailMessage mm = new MailMessage();
				mm.from = rs.getInt("sentfrom");
				mm.to = uidhash;
				mm.seq = rs.getInt("seq");
				if(mm.seq > lastseq){ lastseq = mm.seq; }
				mm.time = rs.getTimestamp("time").getTime();
				mm.message = rs.getString("message");
				mm.presents = rs.getString("presents");
				if(mm.presents == null){ mm.presents = ""; }
				mm.present_opened = (rs.getByte("present_opened")) != 0 ? true : false;
				list.add(RaldelinUtil.toByteArray(mm));
				if(list.size() >= mailmax){ break; }
			}
			rs.close();
			// last_mailseq is written only when some mail was returned; with none, the stored
			// value stays.
			if(lastseq != 0){
				p = c.getPreparedStatement(
					"UPDATE avatars set last_mailseq=? where useridhash=?",
					48);
				p.setInt(1, lastseq);
				p.setInt(2, uidhash);
				c.executeUpdate(p);
			}
			return (byte[][])list.toArray(new byte[list.size()][]);
		}finally{ if(c != null){ c.release(); } }
	}

	/**
	 * True when last_mailseq is greater than the client's seq. A missing row leaves lastseq at 0,
	 * so the answer is false for any seq of 0 or more.
	 */
	@Override
	boolean newMessages(int uidhash, int seq) throws Exception{
		int lastseq = 0;
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"SELECT last_mailseq from avatars where useridhash=?",
				38);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			ArrayList list = new ArrayList();
			if(rs.next()){
				lastseq = rs.getInt("last_mailseq");
			}
			rs.close();
		}finally{ if(c != null){ c.release(); } };

	if(lastseq > seq){return true;}else{return false;}
	}

	/**
	 * Sends m through proc_sendmail and returns last_mailseq + 1 as read before the call;
	 * buyAndSendPresent uses that number to delete the mail again. A recipient with no avatar row
	 * throws a plain Exception.
	 */
	@Override
	public int sendMessage(MailMessage m) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(m.to);
			PreparedStatement p;
			p = c.getPreparedStatement(
				"SELECT last_mailseq from avatars where useridhash=?",
				38);
			p.setInt(1, m.to);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				int seq = rs.getInt(1);
				seq++;
				p = c.getPreparedStatement(
					"CALL proc_sendmail(?,?,now(),?,?)",
					31);
				p.setInt(1, m.to);
				p.setInt(2, m.from);
				p.setString(3, m.message);
				// An empty presents text is stored as NULL, which deleteMessages treats as a mail
				// without a present.
				p.setString(4, (m.presents != null && m.presents.length() > 0) ? m.presents : null);
				c.executeUpdate(p);
				return seq;
			}
			else{ throw new Exception(); }
		}finally{ if(c != null){ c.release(); } }
	}

	/**
	 * Deletes the user's mails below seq except those with an unopened present, and returns how
	 * many were deleted.
	 */
	@Override
	int deleteMessages(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"DELETE from usermailbox where useridhash=? && seq<? && (present_opened=1 || presents IS NULL)",
				32);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			int i = c.executeUpdate(p);
			System.out.println("deleteMessages(" + uidhash + "," + seq + ") "
				+ i + " mails deleted.");
			return i;
		}finally{ if(c != null){ c.release(); } }
	}

	/**
	 * Deletes one mail regardless of its present; buyAndSendPresent uses it to withdraw a gift
	 * whose payment failed.
	 */
	int deleteOneMessage(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"DELETE from usermailbox where useridhash=? && seq=?",
				37);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			int i = c.executeUpdate(p);
			System.out.println("deleteMessage(" + uidhash + "," + seq + ")");
			return i;
		}finally{ if(c != null){ c.release(); } }
	}

	/**
	 * Reads every mail of uidhash through the merge wrapper as Object[6] {uidhash, sentfrom, time,
	 * message, presents, present_opened}, the layout mergeMessage expects. The wrapper is not
	 * released.
	 */
	@Override
	Object[] getMergeMessages(int uidhash) throws Exception{
		ConnectionWrapper c = null;
		c = getMergeAvatarConnection(uidhash);

		PreparedStatement p = c.getPreparedStatement(
			"SELECT * from usermailbox where useridhash=?",
			46);
		p.setInt(1, uidhash);
		ResultSet rs = c.executeQuery(p);
		ArrayList list = new ArrayList();
		while(rs.next()){
			Object o = new Object[]{
				new Integer(uidhash),
				new Integer(rs.getInt("sentfrom")),
				rs.getTimestamp("time"),
				rs.getString("message"),
				rs.getString("presents"),
				new Byte((rs.getByte("present_opened")))};
			list.add(o);
		}
		rs.close();
		return list.toArray(new Object[list.size()]);
	}


	/**
	 * Appends one mail from getMergeMessages to the target mailbox with seq last_mailseq + 1,
	 * stores that as the new last_mailseq, and returns it. When the avatar row is missing it
	 * returns 1 without inserting. An SQL failure on the insert is printed and rethrown, so
	 * last_mailseq is not advanced.
	 */
	@Override
	public int mergeMessage(Object[] o) throws Exception{
		ConnectionWrapper c = null;
		c = this.getMergeAvatarConnection(((Integer)o[0]).intValue());
		PreparedStatement p;

		p = c.getPreparedStatement(
			"SELECT last_mailseq from avatars where useridhash=?",
			38);
		p.setInt(1, ((Integer)o[0]).intValue());
		ResultSet rs = c.executeQuery(p);
		if(!rs.next()){ return 1; }
		int last_mailseq = rs.getInt(1);
		last_mailseq++;

		try{
			p = c.getPreparedStatement(
				"INSERT into usermailbox (useridhash, seq, sentfrom, time, message, presents, present_opened) values (?,?,?,?,?,?,?)",
				47);
			p.setInt(1, ((Integer)o[0]).intValue());
			p.setInt(2, last_mailseq);
			p.setInt(3, ((Integer)o[1]).intValue());
			p.setTimestamp(4, (Timestamp)o[2]);
			p.setString(5, (String)o[3]);
			p.setString(6, (String)o[4]);
			p.setByte(7, ((Byte)o[5]).byteValue());
			c.executeUpdate(p);
		}catch(java.sql.SQLException e){ e.printStackTrace(); throw e; }

			p = c.getPreparedStatement(
				"UPDATE avatars set last_mailseq=? where useridhash=?",
				48);
			p.setInt(1, last_mailseq);
			p.setInt(2, ((Integer)o[0]).intValue());
			c.executeUpdate(p);

		return last_mailseq;
	}

	/**
	 * Sends a bought gift. Only a present of exactly one item, with no score or money and one
	 * price of priceType 1, is accepted; anything else returns 1 without sending. The sender pays
	 * the price through useRM, and 0 means success.
	 */
	@Override
	int buyAndSendPresent(Terminal t, MailMessage m) throws Exception{
		Present present = MailMessage.getPresents(m.presents, System.currentTimeMillis());
		if(present.score == 0 && present.gm == 0 && present.rm == 0
			&& present.item != null && present.item.length == 1){
			if(present.itemPrice != null && present.itemPrice.length == 1
				&& present.itemPrice[0].priceType == 1){
				// the mail goes out first and is taken back if the payment fails
				int seq = sendMessage(m);
				if(seq <= 0){ return 1; }
				try{
					UserItems.Item item = present.item[0];
					useRM(t, m.from, present.itemPrice[0].price,
						new Object[]{ new int[]{ 2, item.kind, item.id, item.num } });
					return 0;
				}catch(Exception ex){
					deleteOneMessage(m.to, seq);
					throw ex;
				}
			}
			return 1;
		}
		return 1;
	}

	/**
	 * Returns {sender, presents text, mail time in ms} of an unopened present and marks it opened.
	 * A missing or already opened mail, empty presents or a NULL time throw code 68 before
	 * anything is marked.
	 */
	@Override
	Object openPresent(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"SELECT sentfrom,presents,time from usermailbox where "
				+ "useridhash=? && seq=? && present_opened=0",
				33);
			p.setInt(1, uidhash);
			p.setInt(2, seq);

			ResultSet rs = c.executeQuery(p);
			if(!rs.next()){
				throw new AmpedException(68);
			}

			int from = rs.getInt(1);
			String present = rs.getString(2);
			// An empty presents text counts as no present.
			if(present.length() == 0){
				throw new AmpedException(68);
			}

			Timestamp time = rs.getTimestamp(3);
			if(time == null){ throw new AmpedException(68); }
			long t = time.getTime();

			rs.close();

			p = c.getPreparedStatement(
				"UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?",
				34);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			c.executeUpdate(p);

			return new Object[]{from, present, new Long(t)};
		}finally{ if(c != null){ c.release(); } }
	}

	/**
	 * Performs the same read as openPresent but does not mark the mail; presentOpened marks it
	 * separately.
	 */
	@Override
	Object getPresent(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"SELECT sentfrom,presents,time from usermailbox where "
				+ "useridhash=? && seq=? && present_opened=0",
				33);
			p.setInt(1, uidhash);
			p.setInt(2, seq);

			ResultSet rs = c.executeQuery(p);
			if(!rs.next()){
				throw new AmpedException(68);
			}

			int from = rs.getInt(1);
			String present = rs.getString(2);
			if(present.length() == 0){
				throw new AmpedException(68);
			}

			Timestamp time = rs.getTimestamp(3);
			if(time == null){ throw new AmpedException(68); }
			long t = time.getTime();

			rs.close();
			return new Object[]{from, present, new Long(t)};
		}finally{ if(c != null){ c.release(); } }
	}

	/**
	 * Marks one present opened, pinning the mail time.
	 */
	@Override
	void presentOpened(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);

			PreparedStatement p = c.getPreparedStatement(
				"UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?",
				34);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			c.executeUpdate(p);
		}finally{ if(c != null){ c.release(); } };
	}


	/**
	 * Takes some presents out of a mail. The presents not chosen are resent to the same user with
	 * the original sender through sendMessage, and the original mail is then marked opened, or
	 * deleted if it was itself a resend.
	 */
	@Override
	void somePresentOpened(int uidhash, int seq, int[] getpresentid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
					"SELECT sentfrom,message,presents from usermailbox where useridhash=? && seq=? && present_opened=0",39);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			ResultSet rs = c.executeQuery(p);
			boolean isdelmail = false;
			if(rs.next()){
				MailMessage m = new MailMessage();
				m.to = uidhash;
				m.from = rs.getInt(1);
                //1回目の再送信以降は開封すると削除されるようにする
                m.message = rs.getString(2);
                // A message that starts with the resend text is already a resend, so the original
                // is deleted afterwards. One that lacks the text gets it as a prefix. One that
                // holds it elsewhere is resent unchanged.
                String s = GameSetting.getSetting().getLocalText("$mail.present.resend");
                if ( m.message.indexOf(s) == 0 ) {
                	isdelmail = true;
                }
                else if ( m.message.indexOf(s) == -1) {
                	m.message = s + m.message;
                }
                m.presents = MailMessage.getSomePresents(getpresentid,rs.getString(3));
                // No mail is sent when getSomePresents leaves nothing.
                if(!(m.presents.equals(""))) sendMessage(m);
			}

			// When no unopened row was found, isdelmail stays false and the mark below runs on
			// whatever row matches, if any.
			if (isdelmail) {
				p = c.getPreparedStatement(
					"DELETE from usermailbox where useridhash=? && seq=?",
					43);
				p.setInt(1, uidhash);
				p.setInt(2, seq);
				c.executeUpdate(p);
			}

			else {
				p = c.getPreparedStatement(
						"UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?",
						34);
				p.setInt(1, uidhash);
				p.setInt(2, seq);
				c.executeUpdate(p);
			}
		}finally{ if(c != null){ c.release(); } };
	}

	/**
	 * Works like somePresentOpened, but the presents to resend are chosen here: every group whose
	 * kind has a count and whose position is not in getpresentid.
	 */
	@Override
	void somePresentSell(int uidhash, int seq, ArrayList getpresentid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
					"SELECT sentfrom,message,presents from usermailbox where useridhash=? && seq=? && present_opened=0",39);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			ResultSet rs = c.executeQuery(p);
			boolean isdelmail = false;
			if(rs.next()){
				MailMessage m = new MailMessage();
				m.to = uidhash;
				m.from = rs.getInt(1);

				m.message = rs.getString(2);
				String s = GameSetting.getSetting().getLocalText("$mail.present.resend"); 
                if ( m.message.indexOf(s) == 0 ) { 
                	isdelmail = true;
                } 
                else if ( m.message.indexOf(s) == -1) {
               		m.message = s + m.message; 
                }
				s = rs.getString(3);
				String presents = "";
				// The presents text is cut into groups that each end with ")", and i counts every
				// group, kept or not. With "(a,..)(b,..)" and getpresentid [0], only the second
				// group can be kept. The loop ends when the text is used up.
				for (int i = 0 ; !s.equals(""); i++) {
					String tmp;
					tmp = s.substring(0 , s.indexOf(")")+1); 
					s = s.substring(s.indexOf(")")+1,s.length());
					// an unpriced group of a system present starts "(0G,", as getSomePresents reads it
					if(tmp.indexOf("(0G,") == 0) tmp = "(" + tmp.substring(4);
					// The kind is the number between "(" and the first comma of the group.
					int kind = Integer.parseInt(tmp.substring(1,tmp.indexOf(",")));
					if(UserItems.hasNumber(kind) && getpresentid.indexOf(new Integer(i)) == -1) {
						presents += tmp;
					}
				}
				m.presents = presents;
				if(!(presents.equals(""))) sendMessage(m);
			}

			if (isdelmail) {
				p = c.getPreparedStatement(
					"DELETE from usermailbox where useridhash=? && seq=?",
					43);
				p.setInt(1, uidhash);
				p.setInt(2, seq);
				c.executeUpdate(p);
			}

			else {
				p = c.getPreparedStatement(
						"UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?",
						34);
				p.setInt(1, uidhash);
				p.setInt(2, seq);
				c.executeUpdate(p);
			}
		}finally{ if(c != null){ c.release(); } };
	}


	/**
	 * Sends m to every guild member except the sender, one sendMessage each. m.to is overwritten
	 * along the way and keeps the last recipient. Always returns 0.
	 */
	@Override
	public int sendGuildMessage(MailMessage m, GuildInfo gi) throws Exception{
		for(int i = 0; i < gi.members.length; i++){
			if(gi.members[i] != m.from){
				m.to = gi.members[i];
				sendMessage(m);
			}
		}
		return 0;
	}

	/**
	 * Returns the UserInfo of up to num users, with guild from the avatars column and score and
	 * ranking from userranks. Every avatar database runs the same IN query, so the result follows
	 * database and row order, not the order of uid, and users without a row are left out. A
	 * special-rank error is printed and the list is still returned.
	 */
	@Override
	UserInfo[] getUserInfoListFromDisk(int[] uid, int num) throws Exception {
		// num <= 0 returns null. The ids are numbers, so they are appended without quotes, and
		// only the first num entries of uid are used.
		if(num <= 0){ return null; }
		StringBuffer sb = new StringBuffer(40 + num * 10);

				sb.append("SELECT userinfo,guildid from avatars where useridhash in (");
				sb.append(uid[0]);
				for(int l = 1; l < num; l++){ sb.append(','); sb.append(uid[l]); }
				sb.append(") limit "); sb.append(num);
				String sql1 = sb.toString();

		sb = new StringBuffer(40 + num * 10);
				sb.append("SELECT useridhash,ranking,score from userranks where useridhash in (");
				sb.append(uid[0]);
				for(int l = 1; l < num; l++){ sb.append(','); sb.append(uid[l]); }
				sb.append(") limit "); sb.append(num);
				String sql2 = sb.toString();

		ConnectionWrapper c = null;
		try{

						ArrayList list = new ArrayList(num);
							for(int l = 0; l < avatarjdbc.length; l++){
								c = avatarjdbc[l].getConnection();
								ResultSet rs = c.executeQuery(sql1);
								while(rs.next()){
									byte[] b = rs.getBytes(1);
									UserInfo ui = (UserInfo)RaldelinUtil.fromByteArray(b);
									if(ui != null){
										ui.guild = rs.getInt(2);
										list.add(ui); }
								}
								rs.close(); c.release(); c = null;
							}

						UserInfo[] ui = (UserInfo[])list.toArray(new UserInfo[list.size()]);
						c = etcjdbc.getConnection();
							ResultSet rs = c.executeQuery(sql2);
							while(rs.next()){
								int uidhash = rs.getInt(1);
								int ranking = rs.getInt(2);
								long score = rs.getLong(3);
								// Each rank row is matched to its UserInfo by a linear search on
								// useridhash.
								for(int l = 0; l < list.size(); l++){
									if(ui[l].useridhash == uidhash){
										ui[l].scorerank = ranking;
										ui[l].score = score;
										break;
									}
								}
							}
							if(GameSetting.getSetting().specialrankenabled)
							{
								try
								{
									getSpecialRankList(ui, c);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
									System.err.print("special rank reading fault... uid:");
									for(int l = 0; l < ui.length; l++)
									{
										System.err.print(" " + ui[l].useridhash);
									}
									System.err.println();
								}
							}
							return ui;
			}finally{ if(c != null){ c.release(); } }
	}

	/**
	 * Clears every user's special rank first, then applies each unexpired rank row to its user
	 * through a hash table, so users with no row end with none.
	 */
	private void getSpecialRankList(UserInfo[] ui, ConnectionWrapper c) throws Exception {
		if(ui.length <= 0){ return; }

		Inttable t = new Inttable();
		for(int l = 0; l < ui.length; l++)
		{
			ui[l].resetSpecialRank();
			t.put(ui[l].useridhash, ui[l]);
		}

		StringBuffer sb = new StringBuffer(40 + ui.length * 10);
		sb.append("SELECT useridhash,rankid from specialranks where useridhash in (");
		sb.append(ui[0].useridhash);
		for(int l = 1; l < ui.length; l++)
		{
			sb.append(',');
			sb.append(ui[l].useridhash);
		}
		sb.append(") && expire_date > now()");

		ResultSet rs = c.executeQuery(sb.toString());

		while(rs.next())
		{
			UserInfo _ui;
			_ui = (UserInfo)t.get(rs.getInt(1));
			if(_ui != null)
			{
				_ui.overdrawSpecialRank(rs.getInt(2));
			}
		}
		rs.close();
	}

    /**
     * Returns the stored room. A user without one gets a new MyRoomData owned by uidhash, which is
     * also inserted, so a later writeMyRoom UPDATE finds a row.
     */
    @Override
    MyRoomData getMyRoomDataFromDisk(int uidhash) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"SELECT * from myrooms where useridhash=?",
				40);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				byte[] b = rs.getBytes("myroomdata");
				MyRoomData mrd = (MyRoomData)RaldelinUtil.fromByteArray(b);
				rs.close();
				return mrd;
			}
			else{
				MyRoomData mrd = new MyRoomData();
				mrd.owneruid = uidhash;
				PreparedStatement p1 = c.getPreparedStatement(
					"INSERT into myrooms (useridhash, myroomdata) values (?,?)",
					41);
				p1.setInt(1, uidhash);
				p1.setBytes(2, RaldelinUtil.toByteArray(mrd));
				c.executeUpdate(p1);
				rs.close();
				return mrd;
			}
		}finally{ if(c != null){ c.release(); } }
    }

    /**
     * Merge-side read that returns null instead of creating a room; the merge wrapper stays open.
     */
    @Override
    MyRoomData getMyRoomMergeDataFromDisk(int uidhash) throws Exception{
		ConnectionWrapper c = null;
		c = getMergeAvatarConnection(uidhash);

			PreparedStatement p = c.getPreparedStatement(
				"SELECT * from myrooms where useridhash=?",
				40);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				byte[] b = rs.getBytes("myroomdata");
				MyRoomData mrd = (MyRoomData)RaldelinUtil.fromByteArray(b);
				rs.close();
				return mrd;
			}
			else{
				return null;
			}
    }


    /**
     * Overwrites the room blob and stamps last_visit_time with the current time.
     */
    @Override
    void writeMyRoom(int uidhash,MyRoomData mrd) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p1 = c.getPreparedStatement(
					"UPDATE myrooms set myroomdata=?, last_visit_time=?, last_updated=now() where useridhash=?",
					42);
			p1.setBytes(1, RaldelinUtil.toByteArray(mrd));
			p1.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			p1.setInt(3, uidhash);
			c.executeUpdate(p1);
		}finally{ if(c != null){ c.release(); } };
    }
	/**
	 * @return new realmoney
	 */
	@Override
	int[] useRM(Terminal t, int uidhash, int rm, Object[] list)
			throws Exception {
		// Only users with a session can spend; null when there is no session or no row. A balance
		// below rm is code 97. A negative rm credits its absolute value: balance 100 with rm 30
		// returns {70}, with rm -20 it returns {120}. The session's ud is not changed here.
		JDBCConnector.ConnectionWrapper c = null;
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return null;
		try {
			c = getAvatarConnection(uidhash);
			String s;
			s = "SELECT realmoney from avatars where useridhash=" + uidhash;
			ResultSet rs = c.executeQuery(s);
			if (!rs.next())
				return null;
			int oldrm = rs.getInt(1);
			if (oldrm < rm)
				throw new AmpedException(97);
			// The sign decides between adding -rm and subtracting rm, so the SQL text always holds
			// a positive number.
			if (rm < 0)
				s = "UPDATE avatars set realmoney=realmoney+" + (-rm)
						+ ", last_login_time=last_login_time"
						+ ", last_updated=now() where useridhash=" + uidhash;
			else
				s = "UPDATE avatars set realmoney=realmoney-" + rm
						+ ", last_login_time=last_login_time"
						+ ", last_updated=now() where useridhash=" + uidhash;
			c.executeUpdate(s);
			return new int[] { oldrm - rm };
		} finally {
			if (c != null)
				c.release();
		}
	}
	/**
	 * @return null if no charge
	 */
	@Override
	RMChargeInfo chargeRM(int uidhash) throws Exception {
		// Applies a pending charge for a user with a session. The session balances are set from
		// the row plus the gains, the database adds the gains in and zeroes them, and purchase
		// tracking records the real money gain. When restrictiongacharmchargeprice is non-zero and
		// the gain reaches it, item param 17 is set, the same param getGachaFlag reads: a limit of
		// 1000 and a gain of 1500 set it.
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return null; 
		JDBCConnector.ConnectionWrapper c = null;
		UserData ud=lui.ud;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)",
							17);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (!rs.next())
				return null;
			int realmoney = rs.getInt(1);
			int realmoneygain = rs.getInt(2);
			int vippointgain = rs.getInt(3);
			int vippoint=rs.getInt(4);
			// viplevel is read as a byte.
			int viplevel=rs.getByte(5);
			// Negative gains alone are not applied; the row still keeps them for a later call.
			if (realmoneygain <= 0 && vippointgain <= 0)
				return null;
			ud.items.setRealMoney(realmoney + realmoneygain, true);
			ud.items.setVIPPoint(vippoint+vippointgain);
			ud.items.setVIPLevel(viplevel);
			
			boolean restrictiongachaprice=GameSetting.getSetting().restrictiongacharmchargeprice<=realmoneygain;
			if (GameSetting.getSetting().restrictiongacharmchargeprice != 0 && restrictiongachaprice){
				ud.items.putParam(17, true);
			}
			rs.close();
			PreparedStatement p1 = c
					.getPreparedStatement(
							"UPDATE avatars set realmoney=realmoney+realmoneygain, realmoneygain=0, vippoint=vippoint+vippointgain, vippointgain=0, last_login_time=last_login_time where useridhash=?",
							18);
			p1.setInt(1, uidhash);
			c.executeUpdate(p1);
			
			purchaseTracking(uidhash,realmoneygain);
			return new RMChargeInfo(realmoneygain, realmoney + realmoneygain,vippointgain,vippoint+vippointgain,viplevel,0,0,restrictiongachaprice);
		} finally {
			if (c != null)
				c.release();
		}
	}
	/**
	 * Returns null without a session; otherwise true whenever a row with a non-zero gain exists,
	 * and false when none does. Nothing is applied.
	 */
	@Override
	Boolean checkRMCharge(int uidhash) throws Exception {
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return null; 
		JDBCConnector.ConnectionWrapper c = null;
		Boolean isrmcharge=false;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)",
							17);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (rs.next()){
				int realmoneygain = rs.getInt(2);
				int vippointgain = rs.getInt(3);
				if (realmoneygain <= 0 && vippointgain <= 0)
					isrmcharge=false; 
				isrmcharge=true;
			}
			else
			isrmcharge=false; 
		} finally {
			if (c != null)
				c.release();
		}
		return isrmcharge;
	}
	/**
	 * @return null if no charge
	 */
	@Override
	RMChargeInfo chargeRMCharge(int uidhash) throws Exception {
		// Same as chargeRM except that purchase tracking runs before the gains are added into the
		// balances.
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return null; 
		JDBCConnector.ConnectionWrapper c = null;
		UserData ud=lui.ud;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)",
							17);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if (!rs.next())
				return null;
			int realmoney = rs.getInt(1);
			int realmoneygain = rs.getInt(2);
			int vippointgain = rs.getInt(3);
			int vippoint=rs.getInt(4);
			int viplevel=rs.getByte(5);
			if (realmoneygain <= 0 && vippointgain <= 0)
				return null;
			ud.items.setRealMoney(realmoney + realmoneygain, true);
			ud.items.setVIPPoint(vippoint+vippointgain);
			ud.items.setVIPLevel(viplevel);
			
			boolean restrictiongachaprice=GameSetting.getSetting().restrictiongacharmchargeprice<=realmoneygain;
			if (GameSetting.getSetting().restrictiongacharmchargeprice != 0 && restrictiongachaprice){
				ud.items.putParam(17, true);
			}
			rs.close();
			purchaseTracking(uidhash,realmoneygain);
			PreparedStatement p1 = c
					.getPreparedStatement(
							"UPDATE avatars set realmoney=realmoney+realmoneygain, realmoneygain=0, vippoint=vippoint+vippointgain, vippointgain=0, last_login_time=last_login_time where useridhash=?",
							18);
			p1.setInt(1, uidhash);
			c.executeUpdate(p1);
			
			return new RMChargeInfo(realmoneygain, realmoney + realmoneygain,vippointgain,vippoint+vippointgain,viplevel,0,0,restrictiongachaprice);
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Accepts an Integer hash, or an Object[] whose element 0 is the hash. Both refresh the
	 * session's real money from the column and return it; any other argument returns -1.
	 */
	@Override
	int getRM(Object o) throws Exception {
		if (o instanceof Integer) {
			Integer it = (Integer) o;
			return getRM(it.intValue());
		} else
			if (o instanceof Object[]) {
			Object[] os = (Object[]) o;
			int uidhash = RaldelinUtil.argi(os, 0);
			LoginUserInfo lui = getLoginUser(uidhash);
			if (lui == null)
				return -1;
			JDBCConnector.ConnectionWrapper c = null;
			UserData ud=lui.ud;
			try {
				c = getAvatarConnection(uidhash);
				PreparedStatement p = c
						.getPreparedStatement(
								"SELECT realmoney from avatars where useridhash=?",
								142);
				p.setInt(1, uidhash);
				ResultSet rs = c.executeQuery(p);
				if (!rs.next())
					return -1;
				int realmoney = rs.getInt(1);
				ud.items.setRealMoney(realmoney, true);
				return realmoney;
			} finally {
				if (c != null)
					c.release();
			}
		}
		return -1;
	}

	/**
	 * Refreshes the session's real money from the avatars column; -1 without a session.
	 */
	int getRM(int uidhash) throws Exception {
		LoginUserInfo lui = getLoginUser(uidhash);
		if (lui == null)
			return -1;
		JDBCConnector.ConnectionWrapper c = null;
		UserData ud=lui.ud;
		try {
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT realmoney from avatars where useridhash=?",
							142);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			// Returns -1 when the avatar row is missing. The value returned excludes any pending
			// gain.
			if (!rs.next())
				return -1;
			int realmoney = rs.getInt(1);
			ud.items.setRealMoney(realmoney, true);
			return realmoney;
		} finally {
			if (c != null)
				c.release();
		}
	}
	/**
	 * Replaces all restriction bits with r.
	 */
	@Override
	void setRestrict(int uidhash, int r) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			String s;
			s = "UPDATE avatars set restricted=" + r + ", last_login_time=last_login_time where useridhash=" + uidhash;
			c.executeUpdate(s);
		} finally {
			if (c != null)
				c.release();
		}
	}
	/**
	 * ORs r into the restriction bits: 0b0101 with r 0b0010 becomes 0b0111.
	 */
	@Override
	public void addRestrict(int uidhash, int r) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			String s;
			s = "UPDATE avatars set restricted=restricted|" + r + ", last_login_time=last_login_time where useridhash=" + uidhash;
			c.executeUpdate(s);
		} finally {
			if (c != null)
				c.release();
		}
	}
	/**
	 * Clears the bits of r: 0b0111 with r 0b0100 becomes 0b0011.
	 */
	@Override
	public void liftRestrict(int uidhash, int r) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			String s;
			s = "UPDATE avatars set restricted=restricted&~" + r + ", last_login_time=last_login_time where useridhash=" + uidhash;
			c.executeUpdate(s);
		} finally {
			if (c != null)
				c.release();
		}
	}
	
	/**
	 * Loads, changes and saves the stored blob directly, without going through a session.
	 */
	@Override
	public void setFirstlogin(int uidhash, boolean b)throws Exception{
		UserData ud = getUserDataFromDisk(uidhash);
		ud.firstlogin = b;
		writeUserDataToDisk(uidhash, ud, true);
	}
	
	/**
	 * Reads item param 17 from the stored blob, not from a session; false when the param is unset.
	 */
	@Override
	public boolean getGachaFlag(int uidhash) throws Exception{
		UserData ud = getUserDataFromDisk(uidhash);
		boolean f=false;
		Object o=ud.items.getParam(17);
		if(o!=null)f=(Boolean)o;
		return f;
	}
	/**
	 * Writes item param 17 into the stored blob and saves it.
	 */
	@Override
	public void setGachaFlag(int uidhash,boolean b)throws Exception{
		UserData ud = getUserDataFromDisk(uidhash);
		ud.items.putParam(17,b);
		writeUserDataToDisk(uidhash, ud, true);
	}

	/**
	 * @return Prize or Exception
	 */
	@Override
	Object checkSerialCode(int uidhash, String serialcode) throws Exception {
		// Checks a code without consuming it: an unknown code is 101, and a consumed or expired
		// one is 102. The result is {Present, type, {hash1, hash2}}, the two hashes built from the
		// presents text and the expiry date joined in both orders, so codes with the same presents
		// and date share them.
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from serialcodes where serialcode=? limit 0, 1",
							50);
			p.setString(1, serialcode);
			ResultSet rs = c.executeQuery(p);
			if (!rs.next())
				throw new AmpedException(101);
			if (rs.getByte("consumed") != 0)
				throw new AmpedException(102);
			Date today = new java.sql.Date(System.currentTimeMillis());
			Date d = rs.getDate("expire_date");
			// today carries the time of day, while d, as read by getDate, is the start of the
			// expiry date, so a code is refused from its expire_date onward.
			if (today.after(d))
				throw new AmpedException(102);
			String presents = rs.getString("presents");
			Present prs = MailMessage.getPresents(presents, System.currentTimeMillis());
			int grouphash1 = (presents + d.toString()).hashCode();
			int grouphash2 = (d.toString() + presents).hashCode();
			int type=rs.getInt("type");
			return new Object[] { prs, new Integer(type),new int[]{grouphash1,grouphash2} };
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Records a use of a code. Type 2 codes are shared: each use adds a sharedserial row and
	 * serialcodes stays unconsumed. Other types are marked consumed by this user. Returns the
	 * affected row count.
	 */
	@Override
	Object useSerialCode(int uidhash, String serialcode, int type)
			throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p;
			if(type==2){
				p = c
						.getPreparedStatement(
								"INSERT into sharedserial (useridhash, serialcode, consumed_time) values (?,?,now())",
								62);
			}else{
				p = c
						.getPreparedStatement(
								"UPDATE serialcodes set consumed=1, generated_time=generated_time, consumed_time=now(), useridhash=? where serialcode=?",
								51);
			}
			p.setInt(1, uidhash);
			p.setString(2, serialcode);
			int i = c.executeUpdate(p);
			return new Integer(i);
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Returns the unexpired special ranks of many users as a flat array of pairs {hash, rank,
	 * hash, rank, ...}, so two rows give length 4. The row count comes from moving to the last row
	 * before reading from the first. An empty uid gives an empty array.
	 */
	@Override
	int[] getSpecialRanks(int[] uid) throws Exception {
		StringBuffer sb;
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();

			if (uid.length <= 0)
				return new int[] {};
			sb = new StringBuffer(40 + uid.length * 10);
			sb
					.append("SELECT useridhash,rankid from specialranks where useridhash in (");
			sb.append(uid[0]);
			for (int l = 1; l < uid.length; l++) {
				sb.append(',');
				sb.append(uid[l]);
			}
			sb.append(") && expire_date > now()");
			ResultSet rs = c.executeQuery(sb.toString());
			rs.last();
			int[] ret = new int[rs.getRow() * 2];
			int i = 0;
			if (rs.first())
				do {
					ret[i++] = rs.getInt(1);
					ret[i++] = rs.getInt(2);
				} while (rs.next());
			return ret;
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Adds addnum to the quest key's total, creating the row on first use. Then, unless useridhash
	 * is -1 or the user is a GM or GM assistant, it updates that user's ranking entry with num
	 * through the stored procedure.
	 */
	@Override
	void updateCollaboQuest(int useridhash, int questKey, int questID, int num,
			int addnum) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"UPDATE collaboquesttotal set num=num+? where questkey=?",
					71);
			p.setInt(1, addnum);
			p.setInt(2, questKey);
			int res = c.executeUpdate(p);
			// No updated row means the key is new. If another insert got there first, MySQL error
			// 1062 (duplicate key) makes the method repeat the increment, so the addition is not
			// lost. Other SQL errors on the insert are swallowed.
			if(res==0){
				p = c.getPreparedStatement(
					"INSERT into collaboquesttotal (questkey,questid,num) values (?,?,?)",
					70);
				p.setInt(1, questKey);
				p.setInt(2, questID);
				p.setInt(3, addnum);
				try{
					c.executeUpdate(p);
				}catch(SQLException ex){
					if(ex.getErrorCode()==1062){
						p = c.getPreparedStatement(
								"UPDATE collaboquesttotal set num=num+? where questkey=?",
								71);
							p.setInt(1, addnum);
							p.setInt(2, questKey);
							c.executeUpdate(p);
					}
				}
			}
			// -1 updates only the total and skips the ranking.
			if (useridhash == -1)
				return;
			UserData ud=getUserData(useridhash);
			if(ud!=null&&ud.info!=null){
				if(ud.info.isGM()||ud.info.isGMAssistant())return;
			}
			GameSetting set=GameSetting.getSetting();
			PreparedStatement p1 = c.getPreparedStatement("CALL proc_updatecollaboquestranking(?,?,?,?)", 73);
			p1.setInt(1, questKey);
			p1.setInt(2, useridhash);
			p1.setInt(3, num);
			p1.setInt(4, set.getQuest(questID).dbrankernum);
			c.executeUpdate(p1);
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Returns the total as an Integer, or -1 when the key has no row.
	 */
	@Override
	Object getCollaboQuestValue(int questKey) throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		int value=-1;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT num from collaboquesttotal where questkey=?",
					72);
			p.setInt(1, questKey);
			ResultSet rs = c.executeQuery(p);
			if(rs.next())value=rs.getInt(1);
			rs.close();
			return new Integer(value);
		}finally {
			if (c != null)
				c.release();
		}
	}
	/**
	 * Returns up to uirankernum TotalRanking entries with a 0-based rank, highest num first. The
	 * quest id is the key without its last six digits: key 123456789 gives quest 123, so keys need
	 * more than six digits.
	 */
	@Override
	Object getQuestRanking(int questKey)throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT * from collaboquestranking where questkey=? order by num desc",
					74);
			p.setInt(1, questKey);
			ResultSet rs = c.executeQuery(p);
			ArrayList ranks=new ArrayList();
			String key=questKey+"";
			int questid=Integer.parseInt(key.substring(0, key.length()-6));
			int ranker=GameSetting.getSetting().getQuest(questid).uirankernum;
			for(int i=0;rs.next()&&i<ranker;i++){
				TotalRanking rank=new TotalRanking();
				rank.rank=i;
				rank.userid=rs.getInt(2);
				rank.score=rs.getInt(3);
				ranks.add(rank);
			}
			rs.close();
			return ranks.toArray();
		} finally {
			if (c != null)
				c.release();
		}
	}
	
	/**
	 * Returns the largest key for the quest, or -1 when it has none.
	 */
	@Override
	Object getCollaboQuestKey(int questID)throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		int value=-1;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT questkey from collaboquesttotal where questid=? order by questkey asc",
					116);
			p.setInt(1, questID);
			ResultSet rs = c.executeQuery(p);
			while(rs.next()) {
				//到達するたびに value値更新
				if(value < rs.getInt(1)) {
					value = rs.getInt(1);
				}
			}
			rs.close();
			return new Integer(value);
		}finally {
			if (c != null)
				c.release();
		}
	}
	
	//コラボクエスト終了日のデータを取得
	@Override
	Object getCollaboQuestEndDay(int questkey)throws Exception{
		// Scans every key in the table, not only those of this quest, and returns the smallest
		// six-digit suffix greater than the given key's suffix, or the key's own suffix when none
		// is greater. With suffix 100200 and others 100500, 100300 and 100100, the result is
		// 100300.
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT questkey from collaboquesttotal",
					117);
			ResultSet rs = c.executeQuery(p);
			// only the last six digits of each quest key are compared
			String s=questkey+"";
			int key=Integer.parseInt(s.substring(s.length()-6));

			int min=key;
			while(rs.next()) {
				s=rs.getInt(1)+"";
				int i=Integer.parseInt(s.substring(s.length()-6));
				// min==key means nothing greater has been seen yet, so the first greater suffix is
				// always taken.
				if(key<i&&(min==key||i<min))
				{
					min=i;
				}
			}
			rs.close();
			return new Integer(min);
		}finally {
			if (c != null)
				c.release();
		}
	}
	
	/**
	 * Returns the quest's keys in ascending order, empty when there are none.
	 */
	@Override
	int[] getCollaboQuestKeyList(int questID) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		ArrayList a=new ArrayList();
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"SELECT questkey from collaboquesttotal where questid=? order by questkey asc",
					116);
			p.setInt(1, questID);
			ResultSet rs = c.executeQuery(p);
			while(rs.next()) a.add(rs.getInt(1));
			rs.close();
			int[] value=new int[a.size()];
			for(int i=0;i<value.length;i++) value[i]=(Integer)a.get(i);
			return value;
		}finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Adds num to the count for a machine and rank, using the same update, insert, retry-on-1062
	 * pattern as updateCollaboQuest.
	 */
	@Override
	void updateGachaPrizeCount(int machineid, int rank, int num)
			throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement(
					"UPDATE gachaprizecount set totalcount=totalcount+? where machineid=? && itemrank=?",
					75);
			p.setInt(1, num);
			p.setInt(2, machineid);
			p.setInt(3, rank);
			int res = c.executeUpdate(p);
			if(res==0){
				p = c.getPreparedStatement(
					"INSERT into gachaprizecount (machineid,itemrank,totalcount) values (?,?,?)",
					77);
				p.setInt(1, machineid);
				p.setInt(2, rank);
				p.setInt(3, num);
				try{
					c.executeUpdate(p);
				}catch(SQLException ex){
					if(ex.getErrorCode()==1062){
						p = c.getPreparedStatement(
								"UPDATE gachaprizecount set totalcount=totalcount+? where machineid=? && itemrank=?",
								75);
							p.setInt(1, num);
							p.setInt(2, machineid);
							p.setInt(3, rank);
							c.executeUpdate(p);
					}
				}
			}
		} finally {
			if (c != null)
				c.release();
		}
	}

	/**
	 * Returns the totals for ranks 0 to 4, with 0 for ranks without a row. One prepared statement
	 * is reused with only the rank changed; 0x4c is 76, the same id as SQL_GETGACHAPRIZECOUNT_ID.
	 */
	@Override
	int[] getGachaPrizeCount(int machineid) throws Exception {
		int[] rank = new int[5];
		//例外処理は上位へ
		JDBCConnector.ConnectionWrapper c=null;
		try{
			ResultSet rs=null;
			c=etcjdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement("SELECT totalcount from gachaprizecount where machineid=? && itemrank=?",0x4c);
			p.setInt(1, machineid);
			for(int i=0;i<rank.length;i++){
				p.setInt(2, i);
				rs = c.executeQuery(p);
				if(rs.next()){
					rank[i]=rs.getInt(1);
				}
			}
			if(rs!=null){
				rs.close();
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return rank;
	}

	/**
	 * Empties the whole count table for every machine.
	 */
	@Override
	public void clearGachaPrizeCount() throws Exception{
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement("TRUNCATE TABLE gachaprizecount",0x4e);
			c.executeUpdate(p);
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}

	/**
	 * True when the user has a calendar row.
	 */
	private boolean isCalendarUser(int uidhash) throws Exception{
		boolean b=false;
		//例外処理は上位へ
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement("SELECT updatedays from calendar where useridhash=?",0x57);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			b=rs.next();
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return b;
	}
	//カレンダーの設定更新
	//初回起動のときアップデートの日と４条件ポイントの読み出し
	private void updateCalendar(int uidhash,ResultSet rs,JDBCConnector.ConnectionWrapper c,Date lastupdated,Date today,UserData ud) throws Exception{
		//カレンダーへのデータ登録
		GameSetting set = GameSetting.getSetting();
		// Called during loginUserData with its avatar connection. It creates the calendar row on
		// first use, with start_time from login_seconds and 0 points. Then, when calendar info
		// type 2 exists and lastupdated falls in its term, talk flag 19 becomes the number of
		// whole days since lastupdated. Without that info, flag 19 is reset to 0.
		int updatedays = set.calendar.updatedays;

		PreparedStatement p = c.getPreparedStatement("INSERT into calendar (useridhash,start_time,point,updatedays) values (?,?,?,?)",0x51);
		p.setInt(1, uidhash);
		p.setInt(2, rs.getInt("login_seconds"));
		p.setInt(3, 0);
		p.setInt(4, updatedays);
		PreparedStatement p2 = c.getPreparedStatement("SELECT updatedays from calendar where useridhash=?",0x57);
		p2.setInt(1, uidhash);
		ResultSet rs1 = c.executeQuery(p2);
		// The insert runs only when no row exists, so start_time keeps the login_seconds of the
		// first calendar login.
		if(!rs1.next()){
			c.executeUpdate(p);
		}
		rs1.close();
		//カレンダーアクションポイントの更新と情報取得
		CalendarData calendar=set.calendar;
		CalendarData.CalendarInfo[] ci = CalendarData.getCalendarInfo(2);
		if(ci!=null){
			int diffdate=0;
			if(lastupdated!=null){
				Calendar old = ServerTime.getCalendarInstance();
				old.setTime(lastupdated);
				String s = ServerTime.stringDate(old.get(Calendar.YEAR),old.get(Calendar.MONTH),old.get(Calendar.DATE));
				if(ci[0].isTerm(s)){
					Calendar now = ServerTime.getCalendarInstance();
					now.setTime(today);
					long diff = now.getTimeInMillis()-old.getTimeInMillis();
					// Whole days are rounded down: lastupdated at the start of the 3rd and now at
					// 14:00 on the 5th give 2 days 14 hours, so 2.
					diffdate=(int) (diff/1000/60/60/24);
				}
			}
			//ログインフラグはDBにいれたりしないので毎回設定する必要ある
			if(ud.talkflags.getValue(19)<diffdate){
				ud.talkflags.setValue(19, diffdate);
			}
		}else{
			if(ud.talkflags.getValue(19)!=0){
				ud.talkflags.setValue(19, 0);
			}
		}
	}
	//アイテムを取得した時間に更新する
	private void updateLoginItemTime(int uidhash,int sec) throws Exception{
		// Stores sec as loginitem_time only when a calendar row exists; no row is created here.
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=null;
			PreparedStatement p2=null;
			p=c.getPreparedStatement("UPDATE calendar set loginitem_time=? where useridhash=?",0x53);
			p2=c.getPreparedStatement("SELECT loginitem_time from calendar where useridhash=?",0x4f);
			if(p==null || p2== null){
				//不正データなのでなにもしない
				return;
			}
			p2.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p2);
			if(rs.next()){
				p.setInt(1, sec);
				p.setInt(2, uidhash);
				c.executeUpdate(p);
			}
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}
	//プレゼントを取得した時間を更新する
	private void updateLoginPresentTime(int uidhash,Date date,boolean getPresent) throws Exception{
		// Returns at once when calendar info type 3 is not configured. Otherwise it creates the
		// day's calendardays row when missing and writes getPresent to login_present.
		ResultSet rs = null;
		JDBCConnector.ConnectionWrapper c=null;
		GameSetting set = GameSetting.getSetting();
		CalendarData.CalendarInfo[] info=set.calendar.infolist[3];
		if(info==null){
			return;
		}
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement("SELECT login_present from calendardays where useridhash=? && time=?",0x5c);
			p.setInt(1, uidhash);
			p.setDate(2, date);
			rs = c.executeQuery(p);
			if(!rs.next()){
				PreparedStatement p2 = c.getPreparedStatement("INSERT into calendardays (useridhash,time) values (?,?)",0x5a);
				p2.setInt(1, uidhash);
				p2.setDate(2, date);
				c.executeUpdate(p2);
			}
			// After the optional insert, the UPDATE runs unless the result holds a further row
			// whose value already equals getPresent; rs.next() is called a second time here.
			if(!rs.next() || rs.getBoolean(1)!=getPresent){
				PreparedStatement p3=c.getPreparedStatement("UPDATE calendardays set login_present=? where useridhash=? && time=?",0x5b);
				p3.setBoolean(1, getPresent);
				p3.setInt(2, uidhash);
				p3.setDate(3, date);
				c.executeUpdate(p3);
			}
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}


	//ログイン時間報酬の判定に使う開始時間・取得時間・現在のログイン時間を返す
	@Override
	public int[] getLoginTimeRewardTimes(int uidhash,int nowloginsec) throws Exception{
		// Returns {start_time, loginitem_time, total login seconds}, the total being the stored
		// login_seconds plus nowloginsec: 3600 stored and 600 now give 4200. Returns null when the
		// user has no calendar row.
		int[] times=(int[])null;
		int now=nowloginsec;
		JDBCConnector.ConnectionWrapper avc=null;
		try{
			avc=getAvatarConnection(uidhash);
			PreparedStatement p=avc.getPreparedStatement("SELECT avatars.login_seconds from avatars where useridhash=?",0x55);
			p.setInt(1, uidhash);
			ResultSet rs = avc.executeQuery(p);
			if(rs.next()){
				now=now+rs.getInt(1);
			}
		}finally{
			if(avc!=null){
				avc.release();
			}
		}
		JDBCConnector.ConnectionWrapper etc=null;
		try{
			etc=etcjdbc.getConnection();
			PreparedStatement pStart=etc.getPreparedStatement("SELECT start_time from calendar where useridhash=?",0x52);
			pStart.setInt(1, uidhash);
			PreparedStatement pItem=etc.getPreparedStatement("SELECT loginitem_time from calendar where useridhash=?",0x4f);
			pItem.setInt(1, uidhash);
			ResultSet rsStart=etc.executeQuery(pStart);
			ResultSet rsItem=etc.executeQuery(pItem);
			if(rsStart.next() && rsItem.next()){
				int startsec=rsStart.getInt(1);
				int getitemsec=rsItem.getInt(1);
				times=new int[]{startsec,getitemsec,now};
			}
		}finally{
			if(etc!=null){
				etc.release();
			}
		}
		return times;
	}
	//特定のログイン時間到達で公開するアイテムを出力
	@Override
	public UserItems.TerminableItem[] getLoginTimeReward(int uidhash,int nowloginsec) throws Exception{
		// Picks the login-time rewards that are due. For kinds 0 and 1 it finds the reward step
		// reached between start_time, the last claimed mark and the total login seconds, and draws
		// one present index for each. It then returns the rewards and moves loginitem_time to the
		// highest step reached. Returns null when neither kind yields a present or the user has no
		// calendar row.
		JDBCConnector.ConnectionWrapper c=null;
		int[] infoindex;
		int[] presentindex;
		UserItems.TerminableItem[] presentlist=(UserItems.TerminableItem[])null;
		try{
			c=etcjdbc.getConnection();
			PreparedStatement p=c.getPreparedStatement("SELECT start_time from calendar where useridhash=?",0x52);
			PreparedStatement p2=c.getPreparedStatement("SELECT loginitem_time from calendar where useridhash=?",0x4f);
			// The avatar connection is borrowed and released inside while the etc connection stays
			// open, so two connections are held briefly.
			JDBCConnector.ConnectionWrapper avc=getAvatarConnection(uidhash);
			ResultSet rs3;
			try{
				PreparedStatement p3=avc.getPreparedStatement("SELECT avatars.login_seconds from avatars where useridhash=?",0x55);
				p3.setInt(1, uidhash);
				rs3=avc.executeQuery(p3);
				if(rs3.next()){
					nowloginsec += rs3.getInt(1);
				}
			}finally{
				avc.release();
			}
			p.setInt(1, uidhash);
			p2.setInt(1, uidhash);
			ResultSet rs=c.executeQuery(p);
			ResultSet rs2=c.executeQuery(p2);
			if(rs.next() && rs2.next()){
				int startsec=rs.getInt(1);
				int getitemsec=rs2.getInt(1);
				//検索する配列を作る
				boolean setdata=false;
				int[] kind=new int[]{0,1};
				infoindex= new int[kind.length];
				presentindex= new int[kind.length];
				for(int i=0;i<kind.length;i++){
					infoindex[i]=CalendarData.getLoginTimeReward(kind[i], startsec, getitemsec, nowloginsec,false);
					presentindex[i]=CalendarData.getRandIndex(CalendarData.getPresent(kind[i],infoindex[i]));
					if(presentindex[i]!=-1){
						setdata=true;
					}
				}
				if(!setdata){
					return null;
				}
				presentlist=CalendarData.getReward(kind, infoindex,presentindex);
				int maxordertime=CalendarData.getLoginTimeMaxOrder(startsec, getitemsec, nowloginsec);
				if(maxordertime!=-1){
					updateLoginItemTime(uidhash,maxordertime);
				}
			}
			rs.close();
			rs2.close();
			rs3.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return presentlist;
	}
	//連続ログイン時間の報酬
	//今日分を返す．nullなら報酬が当日分受け取った後ということ
	//今日分がnullならば報酬が取得されていない日を検索して返す
	@Override
	public Calendar getLoginPresent(int uidhash) throws Exception{
		// The connection is borrowed before the try, and the finally block releases it. The search
		// starts on the 1st of the month two months back, so on the 15th of a month it runs from
		// the 1st two months earlier up to the day before today. Only reward days with a
		// calendardays row whose login_present is false qualify; days without a row are passed
		// over.
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		Calendar presentday = null;
		long time = System.currentTimeMillis();
		//今日
		Calendar today=ServerTime.getCalendarInstance();
		today.setTimeInMillis(time);
		//二重化防止のため別インスタンス化しとく
		Calendar day=ServerTime.getCalendarInstance();
		day.setTimeInMillis(time);
		//検索日時は今月１日からの二ヶ月前
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.add(Calendar.MONTH, -2);

		try{
			ResultSet rs=null;
			PreparedStatement p=c.getPreparedStatement("SELECT login_present from calendardays where useridhash=? && time=?",0x5c);
			p.setInt(1, uidhash);
			//カレンダーアイテム提供の日の場合は今日分をチェック
			if(CalendarData.getRewardIndex(today)!=-1){
				p.setDate(2, new Date(today.getTimeInMillis()));
				rs = c.executeQuery(p);
				if(rs.next() && !rs.getBoolean(1)){
					presentday=ServerTime.getCalendarInstance();
					presentday.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
				}
			}
			//なかったら検索開始日から１日ずつ検索する
			if(presentday==null){
				// compareTo stops before today, which the block above already handled.
				while(day.compareTo(today)<0){
					if(CalendarData.getRewardIndex(day)!=-1){
						p.setDate(2, new Date(day.getTimeInMillis()));
						rs = c.executeQuery(p);
						if(rs.next()){
							if(!rs.getBoolean(1)){
								presentday=ServerTime.getCalendarInstance();
								presentday.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
								break;
							}
						}
					}
					day.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
			if(rs!=null){
				rs.close();
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return presentday;
	}
	//連続ログイン時間の報酬を出力する
	@Override
	public int getLoginPresentReward(int uidhash) throws Exception{
		// Finds the day to pay through getLoginPresent, checks that day's flag again, and when it
		// is still unset returns that day's reward index and marks it taken; -1 means nothing to
		// pay. c is borrowed before getLoginPresent borrows its own, so two etc connections are
		// held at once, and the early return releases c itself.
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int infoidx=-1;
		Calendar calday = getLoginPresent(uidhash);
		//受け取れる報酬がない
		if(calday==null){
			if(c!=null){
				c.release();
			}
			return infoidx;
		}
		Date day = new Date(calday.getTimeInMillis());
		try{
			ResultSet rs=null;
			PreparedStatement p=c.getPreparedStatement("SELECT login_present from calendardays where useridhash=? && time=?",0x5c);
			p.setInt(1, uidhash);
			p.setDate(2, day);
			rs = c.executeQuery(p);
			if(!rs.next() || !rs.getBoolean(1)){
				infoidx=CalendarData.getRewardIndex(calday);
				if(infoidx!=-1){
					updateLoginPresentTime(uidhash,day,true);
				}
			}
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return infoidx;
	}
	//カレンダーアクションのフラグ設定
	@Override
	public void updateCalendarFlag(int uidhash,int action) throws Exception{
		// Records an action for today only once. getCalendarFlag also creates today's row when
		// missing, so the OR update always finds a row. Points are added only when the bit was not
		// yet set: bits 0b001 with action 0b100 become 0b101 and earn the points once, and
		// repeating the action that day earns nothing.
		long time = System.currentTimeMillis();
		Date today = new Date(time);
		//MysqlではTIMEがdtにはないので特定の日のみのデータが必要
		boolean flag = getCalendarFlag(uidhash, action);
		//すでに追加済みであるなら何もしない
		if(!flag){
			JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
			try{
				PreparedStatement p=c.getPreparedStatement("UPDATE calendardays set action=action|? where useridhash=? && time=?",0x5e);
				p.setInt(1, action);
				p.setInt(2, uidhash);
				p.setDate(3, today);
				c.executeUpdate(p);
			}finally{
				if(c!=null){
					c.release();
				}
			}
			//カレンダーのポイントも設定する
			GameSetting set = GameSetting.getSetting();
			int point = set.calendar.getActionPoint(action);
			updateCalendarPoint(uidhash,point);
		}
	}
	//指定月の１日から31日分のアクションを返す
	@Override
	public int[] getCalendarAction(int uidhash,int year,int month)throws Exception{
		// Returns 31 daily action values starting on the 1st of month, which is 0-based as in
		// Calendar.MONTH. In shorter months the last entries belong to the next month; index 30 of
		// a 30-day month is the 1st of the next one. Days without a row give 0.
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int[] action = new int[31];
		Calendar calendar = ServerTime.getCalendarInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		try{
			for(int i=0;i<31;i++){
				Date day = new Date(calendar.getTimeInMillis());
				PreparedStatement p=c.getPreparedStatement("SELECT action from calendardays where useridhash=? && time=?",0x5d);
				ResultSet rs=null;
				p.setInt(1, uidhash);
				p.setDate(2, day);
				rs = c.executeQuery(p);
				action[i]=rs.next()?rs.getInt(1):0;
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			return action;
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}
	//連続アクション日数を返す
	//動作指定もできるが今は気にしない
	@Override
	public int getContinuousLoginday(int uidhash)throws Exception{
		// Counts today as 1 and walks back from yesterday while each day has a non-zero action.
		// Actions yesterday and the day before, and none three days ago, give 3. Today's own row
		// is not checked.
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int days=1;
		long time = System.currentTimeMillis();
		Date _today = new Date(time);
		Calendar today=ServerTime.getCalendarInstance();
		today.setTime(_today);
		today.add(Calendar.DAY_OF_MONTH, -1);
		Calendar calendar = ServerTime.getCalendarInstance();
		calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
		try{
			int action=-1;
			while(action!=0){
				Date day = new Date(calendar.getTimeInMillis());
				PreparedStatement p=c.getPreparedStatement("SELECT action from calendardays where useridhash=? && time=?",0x5d);
				ResultSet rs=null;
				p.setInt(1, uidhash);
				p.setDate(2, day);
				rs = c.executeQuery(p);
				action=rs.next()?rs.getInt(1):0;
				if(action!=0){
					days++;
				}
				calendar.add(Calendar.DAY_OF_MONTH, -1);
			}
			return days;
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}
	//本日の項目フラグ取得用
	private boolean getCalendarFlag(int uidhash,int flag)throws Exception{
		// Returns whether today's action holds any bit of flag. When today has no row, an empty
		// one is created, which the UPDATE in updateCalendarFlag then relies on.
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int action=0;
		long time = System.currentTimeMillis();
		Date today = new Date(time);
		try{
			PreparedStatement p=c.getPreparedStatement("SELECT action from calendardays where useridhash=? && time=?",0x5d);
			ResultSet rs=null;
			p.setInt(1, uidhash);
			p.setDate(2, today);
			rs = c.executeQuery(p);
			if(rs.next()){
				action=rs.getInt(1);
			}else{
				PreparedStatement p2 = c.getPreparedStatement("INSERT into calendardays (useridhash,time) values (?,?)",0x5a);
				p2.setInt(1, uidhash);
				p2.setDate(2, today);
				c.executeUpdate(p2);
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		if((action & flag)!=0){
			return true;
		}
		return false;
	}
	//ポイントの更新
	private void updateCalendarPoint(int uidhash,int point)throws Exception{
		// Adds point to the calendar total. A missing calendar row is first created with
		// start_time from the avatar's login_seconds; if the avatar row is missing too, no row is
		// created and the update changes nothing.
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		try{

			PreparedStatement p2 = c.getPreparedStatement("SELECT updatedays from calendar where useridhash=?",0x57);
			p2.setInt(1, uidhash);
			ResultSet rs=c.executeQuery(p2);
			if(!rs.next()){
				JDBCConnector.ConnectionWrapper avc=getAvatarConnection(uidhash);
				boolean found;
				int loginsec=0;
				try{
					PreparedStatement p3 = avc.getPreparedStatement("SELECT avatars.login_seconds from avatars where useridhash=?",0x55);
					p3.setInt(1, uidhash);
					ResultSet rs2 = avc.executeQuery(p3);
					found=rs2.next();
					if(found) loginsec=rs2.getInt(1);
				}finally{
					avc.release();
				}
				if(found){
					PreparedStatement p4 = c.getPreparedStatement("INSERT into calendar (useridhash,start_time,point,updatedays) values (?,?,?,?)",0x51);
					p4.setInt(1, uidhash);
					p4.setInt(2, loginsec);
					p4.setInt(3, 0);
					p4.setInt(4, GameSetting.getSetting().calendar.updatedays);
					c.executeUpdate(p4);
				}
			}
			PreparedStatement p = c.getPreparedStatement("UPDATE calendar set point=point+? where useridhash=?",0x59);
			p.setInt(1, point);
			p.setInt(2, uidhash);
			c.executeUpdate(p);
		}finally{
			if(c!=null){
				c.release();
			}
		}
	}
	//クライアント側でポイントを取得する
	@Override
	public int getCalendarPoint(int uidhash) throws Exception{
		// Returns 0 when the user has no calendar row.
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		int point=0;
		try{
			PreparedStatement p=c.getPreparedStatement("SELECT point from calendar where useridhash=?",0x58);
			ResultSet rs=null;
			p.setInt(1, uidhash);
			rs = c.executeQuery(p);
			if(rs.next()){
				point=rs.getInt(1);
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return point;
	}
	//統合元DBのカレンダーポイントを取得
	@Override
	public int getMergeCalendarPoint(int uidhash) throws Exception {
		// Reads the point through the merge etc wrapper; 0 when merge connections are not open or
		// no row exists. The wrapper stays open.
		if(mergeetcjdbcw==null){
			return 0;
		}
		int point=0;
		PreparedStatement p=mergeetcjdbcw.getPreparedStatement("SELECT point from calendar where useridhash=?",0x58);
		ResultSet rs=null;
		p.setInt(1, uidhash);
		rs = mergeetcjdbcw.executeQuery(p);
		if(rs.next()){
			point=rs.getInt(1);
		}
		return point;
	}
	/**
	 * Spends points on reward infoindex. When the stored points reach the reward's order and a
	 * kind 4 reward can be drawn, order points are deducted and true is returned: 120 points with
	 * an order of 100 leave 20.
	 */
	@Override
	public boolean getCalendarPointReward(int uidhash,int infoindex) throws Exception{
		JDBCConnector.ConnectionWrapper c=etcjdbc.getConnection();
		boolean usepoint=false;
		try{
			ResultSet rs=null;
			PreparedStatement p=c.getPreparedStatement("SELECT point from calendar where useridhash=?",0x58);
			p.setInt(1, uidhash);
			rs = c.executeQuery(p);
			int order=CalendarData.getActionPointOrder(infoindex);
			if(rs.next() && order!=-1 && rs.getInt(1)>=order){
				int presentindex=CalendarData.getRandIndex(CalendarData.getPresent(4,infoindex));
				UserItems.TerminableItem[] item=CalendarData.getReward(4, infoindex, presentindex);
				if(item!=null){
					updateCalendarPoint(uidhash,-order);
					usepoint=true;
				}
			}
			rs.close();
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return usepoint;
	}
	/**
	 * Returns the last login address text, or null when there is no row.
	 */
	@Override
	public String getConnectAddr(int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c=null;
		String ip=null;
		try{
			c=getAvatarConnection(uidhash);
			PreparedStatement p=c.getPreparedStatement("SELECT last_login_ip from avatars where useridhash=?",0x7e);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				ip=rs.getString(1);
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		return ip;
	}
	/**
	 * Registers a new id. An existing avatar row gives code 57; otherwise newUser creates the
	 * account. The returned pair is the id and arg element 1 as the password, which this method
	 * does not store.
	 */
	@Override
	public Object accountRegistration(Object arg) throws Exception {
		String userid=(String) RaldelinUtil.argv(arg,0);
		int uidhash=RaldelinUtil.getNameHash(userid);
		JDBCConnector.ConnectionWrapper c=null;
		try{
			c=getAvatarConnection(uidhash);
			PreparedStatement p=c.getPreparedStatement("SELECT area from avatars where useridhash=?",0x63);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				throw new AmpedException(57,"accountRegistration:"+userid);
			}
		}finally{
			if(c!=null){
				c.release();
			}
		}
		newUser(userid,"", 0,"");
		String password=(String) RaldelinUtil.argv(arg,1);
		return new Object[]{userid,password};
	}

	/**
	 * arg element 0 is the address as a Long; only a checkRegistrationIP result of 4 refuses
	 * registration.
	 */
	@Override
	public boolean accountRegistrationCheck(Object arg) throws Exception{
		Long addr = (Long)RaldelinUtil.argv(arg, 0);
		if(checkRegistrationIP(addr)!=4){
			return true;
		}
		return false;
	}

	/**
	 * Builds a fresh initial UserData from an id's avatars columns: password and sex directly, and
	 * name, admin role and area as a params text such as "name=abc,admin=DEV,area=xy" for
	 * admin_flag 4. Flags other than 1, 4, 5 and 7 add no admin entry, and a missing row gives an
	 * empty password, sex 0 and empty params.
	 */
	@Override
	public UserData	getInitUserdata(String userid) throws Exception{
		ConnectionWrapper c = null;
		String uid = userid;
		String pw = "";
		String params = "";
		byte sex = 0;
		try{
			c = getAvatarConnection(RaldelinUtil.getNameHash(uid));
			PreparedStatement p = c.getPreparedStatement("SELECT password,sex,username,admin_flag,area from avatars where useridhash=?",98);
			p.setInt(1, RaldelinUtil.getNameHash(uid));
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				pw = rs.getString(1);
				sex = rs.getByte(2);
				params += "name="+rs.getString(3);
				byte flag = rs.getByte(4);
				if(flag==1 || flag==4){
					params += ",admin="+((flag==1) ? "GM" : "DEV");
				}else
				if(flag==5){
					params += ",admin=checker";
				}else
				if(flag==7){
					params += ",admin=gmassistant";
				}
				String area = rs.getString(5);
				if(area!=null && area.length()>0){
					params += ",area="+area;
				}
				rs.close();
			}
		}finally{
			if(c!=null){ c.release(); }
		}
		UserData ud = UserData.getInitial(uid, pw, sex, params);
		return ud;
	}

	/**
	 * Writes only the two blobs, leaving money, name and every other column as they are.
	 */
	@Override
	public void		writeInitUserdata(UserData data) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(data.info.useridhash);
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set userinfo=?, userdata=?, last_login_time=last_login_time, last_updated=now() where avatars.useridhash=?",12);
			p.setBytes(1, RaldelinUtil.toByteArray(data.info));
			p.setBytes(2, RaldelinUtil.toByteArray(data));
			p.setInt(3, data.info.useridhash);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Stores pw exactly as given, so the caller passes the form loginUserData compares against.
	 */
	@Override
	public void		changePassword(String uid, String pw) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(RaldelinUtil.getNameHash(uid));
			PreparedStatement p = c.getPreparedStatement("UPDATE avatars set password=?, last_login_time=last_login_time where useridhash=?",60);
			p.setString(1, pw);
			p.setInt(2, RaldelinUtil.getNameHash(uid));
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Runs cond as the WHERE clause on every avatar database and returns at most max decoded users
	 * with their last login address. cond is inserted as text, so it must be a valid condition
	 * over avatars columns. Rows whose blob decodes to null are skipped.
	 */
	@Override
	public AdminMasterProcess.UserDataPlus[] searchUser(String cond, int max) throws Exception{
		ConnectionWrapper c = null;
		try{
			ArrayList a = new ArrayList(1000);
			String s = "SELECT userdata, last_login_ip from avatars where ("+cond+")";
			for(int l=0; l<avatarjdbc.length; l++){
				c = avatarjdbc[l].getConnection();
				ResultSet rs = c.executeQuery(s);

				while(rs.next()){
					byte[] b = rs.getBytes(1);
					UserData ud = (UserData)RaldelinUtil.fromByteArray(b);
					String llip = rs.getString(2);
					if(ud==null){ continue; }
					AdminMasterProcess.UserDataPlus udp = AdminMasterProcess.UserDataPlus.create();
					udp.set(ud);
					udp.last_login_ip = llip;

					// The size check comes before add, so the list never exceeds max; later
					// databases still run their query and stop at their first row.
					if(a.size()>=max){ break; }
					a.add(udp);
				}
				rs.close();
				c.release(); c = null;
			}
			return (AdminMasterProcess.UserDataPlus[])a.toArray(new AdminMasterProcess.UserDataPlus[a.size()]);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Sets the login mail for the date text time, or deletes it when msg is null.
	 */
	@Override
	public void		setLoginMail(String time, String msg, String presents) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			if(msg!=null){
				PreparedStatement p = c.getPreparedStatement("REPLACE into loginmailbox (time, message, presents) values (?,?,?)",35);
				p.setString(1, time);
				p.setString(2, msg);
				p.setString(3, presents);
				c.executeUpdate(p);
			}else{
				PreparedStatement p = c.getPreparedStatement("DELETE from loginmailbox where time=?",36);
				p.setString(1, time);
				c.executeUpdate(p);
			}
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Returns up to num lines "time, message, presents", newest first, in an array of length num
	 * whose tail stays null when fewer rows exist; null when there are none. num 5 with two rows
	 * gives two lines and three nulls.
	 */
	@Override
	public String[] getLoginMailList(int num) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			String s = "SELECT * from loginmailbox order by time desc";
			ResultSet rs = c.executeQuery(s);
			if(rs.next()){
				String[] list = new String[num];
				for(int i=0; i<num; i++){
					list[i] = rs.getString(1)+", "+rs.getString(2)+", "+rs.getString(3);
					if(!rs.next()){ break; }
				}
				return list;
			}
			return null;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Converts the flag name with UserInfo.getAdminFlagID and writes the id, pinning
	 * last_login_time.
	 */
	@Override
	public void		setAdminFlag(String uid, String flag) throws Exception{
		ConnectionWrapper c = null;
		int fid = UserInfo.getAdminFlagID(flag);
		int uidhash = RaldelinUtil.getNameHash(uid);
		try{
			c = getAvatarConnection(uidhash);
			String s = "UPDATE avatars set admin_flag="+fid+", last_login_time=last_login_time where useridhash="+uidhash;
			c.executeUpdate(s);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Generates num codes of type 0.
	 */
	@Override
	public void		generateSerialCode(int num, String expire, String presents) throws Exception{
		generateSerialCode(0, num, expire, presents);
	}

	/**
	 * Inserts gennum random codes from _generateSerialCode: one for type 2, a shared code, and num
	 * for other types. Each is printed as #GA, its first four characters, a dash and the rest. A
	 * failing insert, such as a duplicate code, is skipped without a retry, so fewer than num may
	 * be made. The total is printed even after an error.
	 */
	@Override
	public void		generateSerialCode(int type, int num, String expire, String presents) throws Exception{
		ConnectionWrapper c = null;
		int gc =0;
		int gennum = (type==2) ? 1 : num;
		try{
			Random r = new SecureRandom();
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("INSERT into serialcodes (serialcode, type, expire_date, presents, generated_time) values (?,?,?,?,now())",52);
			outer:
			for(int l=0; l<gennum; l++){
				try{
					String s = _generateSerialCode(r, presents);
					p.setString(1, s);
					p.setInt(2, type);
					p.setString(3, expire);
					p.setString(4, presents);
					int i = c.executeUpdate(p);
					if(i>0){
						System.out.println("code : #GA"+s.substring(0,4)+"-"+s.substring(4));
						gc++;
					}

				}catch (Exception e){
					continue outer;
				}
			}
		}finally{
			System.out.println("total "+gc+" generated.");
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Queues a charge: rm and vippt are added to the pending gain columns, not to the balances,
	 * and a negative viplv leaves the level alone. chargeRM(int) and chargeRMCharge add the gains
	 * in later. Each call is logged in rmchargelog with the given info and payment.
	 */
	@Override
	public void		chargeRM(String uid, String info, int pay, int rm, int vippt, int viplv) throws Exception{
		ConnectionWrapper c = null;
		try{
			int uidhash = RaldelinUtil.getNameHash(uid);

			c = getAvatarConnection(uidhash);
			String s = "UPDATE avatars set realmoneygain=realmoneygain+"+rm+",vippointgain=vippointgain+"+vippt;
			if(viplv>=0){ s += ",viplevel="+viplv; }
			s += ", last_login_time=last_login_time where useridhash="+uidhash;
			c.executeUpdate(s);

			PreparedStatement p = c.getPreparedStatement("INSERT into rmchargelog (time, useridhash, userid, info, payment, chargerm, vippoint, viplevel) values (now(),?,?,?,?,?,?,?)",143);
			p.setInt(1, uidhash);
			p.setString(2, String.valueOf(uid));
			p.setString(3, String.valueOf(info));
			p.setInt(4, pay);
			p.setInt(5, rm);
			p.setInt(6, vippt);
			p.setInt(7, viplv);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Prints the balances including pending gains: realmoney 100 with a gain of 50 prints RM:150.
	 * An unknown id throws.
	 */
	@Override
	public void		checkMoney(String uid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(RaldelinUtil.getNameHash(uid));
			String s = "SELECT gamemoney,realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash="+RaldelinUtil.getNameHash(uid);
			ResultSet rs = c.executeQuery(s);

			if(!rs.next()){ throw new Exception("user not found : "+uid); }

			int gm = rs.getInt(1);
			int rm = rs.getInt(2);
			int rmgain = rs.getInt(3);
			int vipptgain = rs.getInt(4);
			int vippt = rs.getInt(5);
			int viplv = rs.getInt(6);
			System.out.println("GM:"+gm + " RM:"+(rm+rmgain) + " VIPPOINT:"+(vippt+vipptgain) + " VIPLEVEL:"+viplv);

			rs.close();
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//--------skin
	@Override
	SkinBBSData[]	getSkinBBS() throws Exception{
		// Returns up to 3000 posts, newest id first, or null when there are none. Each comment is
		// re-read line by line so every line ends with "\n": "a\r\nb" becomes "a\nb\n". Columns
		// are read by position, so they depend on the table's column order.
		ArrayList data = new ArrayList();
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("SELECT * from bbsskins order by id desc limit 0, 3000",53);
			ResultSet rs = c.executeQuery(p);
			SkinBBSData d;
			if(!rs.next()){
				return null;
			}
			do{
				d = new SkinBBSData();
				BufferedReader br = new BufferedReader(new StringReader(rs.getString(5)));
				String str, comment = "";
				while((str = br.readLine())!=null){
					comment += str+"\n";
				}
				d.setDBData(rs.getInt(1), rs.getInt(3), rs.getInt(4), comment, rs.getByte(6), rs.getInt(7), rs.getInt(2));
				data.add(d);
			}while(rs.next());
			if(data.size()>0){
				SkinBBSData[] bbsdata = (SkinBBSData[])data.toArray(new SkinBBSData[data.size()]);
				return bbsdata;
			}
		}finally{
			if(c!=null){ c.release(); }
		}
		return null;
	}

	/**
	 * Adds a post with an id one above the current highest, or 1 for the first post, after
	 * checking the per-user limit (code 111) unless the limit is -1. Returns the new id.
	 */
	@Override
	Object		writeSkinBBS(SkinBBSData d) throws Exception{
		ConnectionWrapper c = null;
		try{
			// Writing through a BufferedWriter into a StringWriter copies the comment text as it
			// is.
			StringWriter sw = new StringWriter();
			BufferedWriter bw = new BufferedWriter(sw);
			bw.write(d.comment);
			bw.close();
			String comment = sw.toString();
			int id = -1;

			c = etcjdbc.getConnection();
			if(GameSetting.getSetting().skinbbs_maxregister_one!=-1){
				PreparedStatement p = c.getPreparedStatement("SELECT * from bbsskins where useridhash=?",63);
				p.setInt(1, d.useridhash);
				ResultSet rs = c.executeQuery(p);
				int cnt = 0;
				while(rs.next()){ cnt++; }
				if(cnt>=GameSetting.getSetting().skinbbs_maxregister_one){
					throw new AmpedException(111, "skinbbs maxregister useridhash:"+d.useridhash+" num:"+cnt);
				}
			}
			String s = "SELECT * from bbsskins order by id desc limit 0, 1;";
			ResultSet rs = c.executeQuery(s);
			id = 0;
			if(rs.next()){
				id = rs.getInt(1);
			}
			id++;

			PreparedStatement p = c.getPreparedStatement("INSERT into bbsskins (id, time, popularity, comment, category, skinid, useridhash) values (?,?,?,?,?,?,?)",54);
			if(id>0){ p.setInt(1, id); }else{ p.setInt(1, d.index); }
			p.setInt(2, d.time);
			p.setInt(3, d.popularity);
			p.setString(4, comment);
			p.setByte(5, d.categorybyte);
			p.setInt(6, d.skinID);
			p.setInt(7, d.useridhash);
			c.executeUpdate(p);

			return id;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//per-user registration limit check
	@Override
	boolean isSkinBBSMaxRegister(int uidhash) throws Exception{
		// Counts the user's posts one row at a time; returns false when the limit is -1.
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			if(GameSetting.getSetting().skinbbs_maxregister_one!=-1){
				PreparedStatement p = c.getPreparedStatement("SELECT * from bbsskins where useridhash=?",63);
				p.setInt(1, uidhash);
				ResultSet rs = c.executeQuery(p);
				int cnt = 0;
				while(rs.next()){ cnt++; }
				return (cnt>=GameSetting.getSetting().skinbbs_maxregister_one);
			}
		}finally{
			if(c!=null){ c.release(); }
		}
		return false;
	}

	//評価値とコメントをUPDATEする
	@Override
	void		updateSkinBBS(Object o) throws Exception{
		// The post is found by d.index, which is its id; only popularity and comment change.
		ConnectionWrapper c = null;
		SkinBBSData d = (SkinBBSData)o;
		try{
			StringWriter sw = new StringWriter();
			BufferedWriter bw = new BufferedWriter(sw);
			bw.write(d.comment);
			bw.close();
			String comment = sw.toString();

			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("UPDATE bbsskins set popularity=?, comment=? where id=?",55);
			p.setInt(1, d.popularity);
			p.setString(2, comment);
			p.setInt(3, d.index);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Logs a sale. moneyback true stores paid 0, which makes searchSkinRoyaltyUser count the sale
	 * for its maker until setSkinRoyaltyPaid runs.
	 */
	@Override
	void		soldSkinBBS(Object o, int buyhash, boolean moneyback) throws Exception{
		ConnectionWrapper c = null;
		SkinBBSData d = (SkinBBSData)o;
		try{
			c = etcjdbc.getConnection();

			int paid = (moneyback) ? 0 : 1;
			PreparedStatement p = c.getPreparedStatement("INSERT into bbsskinsold (makeruseridhash,buyuseridhash,skinid,paid)  values (?,?,?,?)",56);
			p.setInt(1, d.useridhash);
			p.setInt(2, buyhash);
			p.setInt(3, d.skinID);
			p.setInt(4, paid);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Deletes a post only when both its skin id and post id match.
	 */
	@Override
	void		deleteSkinBBS(int skinid,int bbsid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("DELETE from bbsskins where skinid=? && id=?",58);
			p.setInt(1, skinid);
			p.setInt(2, bbsid);
			c.executeUpdate(p);
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//指定分数より古い投稿を削除
	@Override
	public void		deleteSkinBBSSkins(int minute) throws Exception{
		// Times are in seconds: minute 60 deletes posts whose time is more than 3600 s before the
		// current ServerTime.
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("DELETE from bbsskins where ?>time+?",61);
			int sec = minute*60;
			p.setInt(1, (int)(ServerTime.getTime()/1000));
			p.setInt(2, sec);
			c.executeUpdate(p);
			c.release(); c=null;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//購入対象がまだ存在するかチェック
	@Override
	boolean		checkbuySkinBBS(int skinid, int bbsid) throws Exception{
		// True while a post with this skin id and post id still exists.
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("SELECT * from bbsskins where skinid=? && id=?",59);
			p.setInt(1, skinid);
			p.setInt(2, bbsid);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				return true;
			}
		}finally{
			if(c!=null){ c.release(); }
		}
		return false;
	}

	//paid=0 の販売を作者ごとに集計する
	@Override
	public int[][] searchSkinRoyaltyUser() throws Exception{
		// Returns {maker hash, count} pairs. Rows come sorted by maker, so a new pair starts
		// whenever the hash changes, and the array is regrown by copying each time. Rows 5, 5, 8
		// give {{5,2},{8,1}}; hash 0 is skipped, and no rows give an empty array.
		ConnectionWrapper c = null;
		try{
			String s = "SELECT makeruseridhash from bbsskinsold where paid=0 order by makeruseridhash";
			c = etcjdbc.getConnection();
			ResultSet rs = c.executeQuery(s);
			int thid = 0;
			boolean first = true;
			int[][] it = new int[0][2];
			int pcount = 0;
			while(rs.next()){
				int hid = rs.getInt(1);
				if(hid==0){ continue; }
				if(first || hid!=thid){
					pcount++;
					// pcount is incremented and then reset to 0 on the first row, so the first
					// maker lands in slot 0.
					if(first){ first = false; pcount=0; }
					int[][] tit = it;
					it = new int[pcount+1][2];
					for(int i=0; i<tit.length; i++){
						System.arraycopy(tit[i], 0, it[i], 0, tit[i].length);
					}
					it[pcount][0] = hid;
					it[pcount][1] = 0;
					thid = hid;
				}
				it[pcount][1] ++;
			}
			rs.close();
			c.release(); c=null;
			return it;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	/**
	 * Marks every sale of this maker as paid.
	 */
	@Override
	public void setSkinRoyaltyPaid(int userid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("UPDATE bbsskinsold set paid = 1 where makeruseridhash = ?",57);
			p.setInt(1, userid);
			c.executeUpdate(p);
			c.release(); c=null;
		}finally{
			if(c!=null){ c.release(); }
		}
	}

	//HWID check
	@Override
	public int checkHWID(String uid, String hwid) throws Exception{
		// Returns the lock value of uid on machine hwid. If uid is already recorded there, its own
		// lock is returned. Otherwise the pair is recorded with the non-zero lock of another
		// account on that machine, so new ids inherit a lock: accounts with locks 0 and 3 make the
		// new row 3, which is returned.
		ConnectionWrapper c = null;
		int locked = 0;
		try{
			int uidhash = RaldelinUtil.getNameHash(uid);

			c = etcjdbc.getConnection();
			PreparedStatement p = c.getPreparedStatement("SELECT * from usermachines where hwid=?",120);
			p.setString(1, hwid);
			ResultSet rs = c.executeQuery(p);
			while(rs.next()){
				int u = rs.getInt(2);
				int lck = rs.getInt(4);
				if(uidhash==u){ return lck; }
				if(lck!=0){ locked = lck; }
			}
			c.release(); c=null;

			c = etcjdbc.getConnection();
			PreparedStatement p1 = c.getPreparedStatement("REPLACE into usermachines (useridhash, userid, hwid, locked) values (?,?,?,?)",121);
			p1.setInt(1, uidhash);
			p1.setString(2, uid);
			p1.setString(3, hwid);
			p1.setInt(4, locked);
			c.executeUpdate(p1);
		}finally{
			if(c!=null){ c.release(); }
		}
		return locked;
	}


	// ***************************************************
	// HWID
	// ***************************************************
	public Object[] getHWID(String uid) throws Exception{
		// Returns {machine ids of uid, their lock values, user ids of every account on any of
		// those machines}; the last list includes uid itself. Machine ids are quoted by
		// appendQuoted.
		JDBCConnector.ConnectionWrapper c = null;
		ArrayList hwids = new ArrayList();
		ArrayList locks = new ArrayList();
		ArrayList uids = new ArrayList();
		try{
			int uidhash = RaldelinUtil.getNameHash(uid);
			// usermachines get
			c = etcjdbc.getConnection();
			ResultSet rs = c.executeQuery(new StringBuilder().append("SELECT * from usermachines where useridhash=").append(uidhash).toString());
			while(rs.next()){
				hwids.add(rs.getString(1));
				locks.add(new Integer(rs.getInt(4)));
			}
			if(hwids.size() > 0){
				StringBuffer sb = new StringBuffer("SELECT * from usermachines where hwid in (");
				for(int l = 0 ; l < hwids.size() ; l++){
					if(l > 0){
						sb.append(',');
					}
					appendQuoted(sb, hwids.get(l));
				}
				sb.append(')');
				rs = c.executeQuery(sb.toString());
				while(rs.next()){
					uids.add(rs.getString(3));
				}
				rs.close();
			}
		}finally{
			if(c != null){
				c.release();
			}
		}
		return new Object[]{
					hwids.toArray(new String[hwids.size()]),
					locks.toArray(new Integer[locks.size()]),
					uids.toArray(new String[uids.size()])
					};
	}
	/**
	 * Sets locked on every listed machine in one UPDATE.
	 */
	public void lockHW(String hwid[],int locked) throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		try{
			StringBuffer sb = new StringBuffer("UPDATE usermachines set locked=").append(locked).append(" where hwid in (");
			for(int l = 0 ; l < hwid.length ; l++){
				if(l > 0){
					sb.append(',');
				}
				appendQuoted(sb, hwid[l]);
			}
			sb.append(')');
			c = etcjdbc.getConnection();
			c.executeUpdate(sb.toString());
			c.release();
		}finally{
			if(c != null){
				c.release();
			}
		}
	}

	/**
	 * Wraps value in single quotes and doubles each quote and backslash inside: a'b becomes 'a''b'
	 * and a\b becomes 'a\\b'.
	 */
	private static void appendQuoted(StringBuffer sb, Object value){
		String s = String.valueOf(value);
		sb.append('\'');
		for(int i = 0 ; i < s.length() ; i++){
			char ch = s.charAt(i);
			if(ch == '\'' || ch == '\\'){
				sb.append(ch);
			}
			sb.append(ch);
		}
		sb.append('\'');
	}

	/**
	 * Opens one connection per avatar connector plus one for etc, and keeps them in the merge
	 * fields for the merge methods. Returns false if any open fails, leaving those already opened
	 * for releaseMergeConnection. They come from the same connectors as ordinary connections.
	 */
	public boolean isMergeConnection(){
		boolean connect = false;
		mergeavatarjdbcw = new JDBCConnector.ConnectionWrapper[avatarjdbc.length];
		try{
			for(int i = 0 ;i < avatarjdbc.length;i++){
				mergeavatarjdbcw[i] =avatarjdbc[i].getConnection();
			}
			mergeetcjdbcw = etcjdbc.getConnection();
			connect = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return connect;
	}
	/**
	 * Releases what isMergeConnection opened. Exceptions are printed, not thrown, and the fields
	 * keep their references.
	 */
	public void releaseMergeConnection(){
		try{
			if(mergeavatarjdbcw != null){
				for(int i = 0 ;i < mergeavatarjdbcw.length;i++){
					mergeavatarjdbcw[i].release();
				}
			}
			if(mergeetcjdbcw != null){
				mergeetcjdbcw.release();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Merges one user's data from getMergeUserData (_ud) into the target. Ranks are added,
	 * calendar points added, room visitors added, and the avatar row is either merged with the
	 * existing one or created. _ud holds UserData at 0, realmoneygain at 1, login_times at 2,
	 * login_seconds at 3, the mail sequences at 4 and 5, last_login_time at 6, last_login_ip at 7,
	 * last_updated at 8, first_login_time at 9 and UserInfo at 10. The incoming skin and guild are
	 * cleared first.
	 */
	public void mergeTable(int uidhash,int rank[],int cp,MyRoomData mrd,Object _ud[]) throws Exception{
		GameSetting set = GameSetting.getSetting();
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		c = getMergeAvatarConnection(uidhash);
		// etcc is the avatar wrapper when etc shares the first connector, and the merge etc
		// wrapper otherwise; every statement below, the avatars ones included, runs on etcc.
		etcc = (etcjdbc == avatarjdbc[0])?c:mergeetcjdbcw;
		PreparedStatement p;
		ResultSet rs;
		UserData _userdata = (UserData)_ud[0];
		UserInfo _userinfo = (UserInfo)_ud[10];
		if(_userdata != null){
			_userdata.info.skin = 0;
			_userdata.info.guild = 0;
		}
		if(_userinfo != null){
			_userinfo.skin = 0;
			_userinfo.guild = 0;
		}

		// rank
		if(rank != null){
			p = etcc.getPreparedStatement("SELECT * from userranks where useridhash = ?", 26);
			p.setInt(1,uidhash);
			rs = etcc.executeQuery(p);
			if(rs.next()){
				p = etcc.getPreparedStatement("UPDATE userranks set score=?,duelrating=?,weeklyduelgames=? where useridhash=?",14);
				// Score and duel rating are added, and weekly games keeps the larger value:
				// existing 5 and incoming 8 keep 8.
				p.setLong(1, rs.getInt("score") + rank[0]);
				p.setInt(2, rs.getInt("duelrating") + rank[1]);
				p.setInt(3, rs.getInt("weeklyduelgames") > rank[2]?rs.getInt("weeklyduelgames"):rank[2]);
				p.setInt(4, uidhash);
				etcc.executeUpdate(p);
			}else{
				p = etcc.getPreparedStatement("INSERT into userranks (useridhash,score) values (?,?)", 1);
				p.setInt(1, uidhash);
				p.setLong(2, rank[0]);
				etcc.executeUpdate(p);
			}
		}
		// calendar
		if(cp != 0){
			p = etcc.getPreparedStatement("SELECT point from calendar where useridhash=?", 88);
			p.setInt(1, uidhash);
			rs = etcc.executeQuery(p);
			if(rs.next()){
				int point = rs.getInt(1);
				// The new point total is built into the SQL text from numbers only.
				etcc.executeUpdate(new StringBuilder().append("UPDATE calendar set point=").append(point+cp).append(" where useridhash=").append(uidhash).toString());
			}else{
				p = etcc.getPreparedStatement("INSERT into calendar (useridhash,start_time,point,updatedays) values (?,?,?,?)", 81);
				p.setInt(1, uidhash);
				p.setInt(2, 0);
				p.setInt(3, cp);
				p.setInt(4, 0);
				etcc.executeUpdate(p);
			}
		}
		// myroom
		if(mrd != null){
			// The room is read through an ordinary connection, created there if missing, and
			// written back through etcc.
			MyRoomData data = getMyRoomDataFromDisk(uidhash);
			data.todayvisitor += mrd.todayvisitor;
			data.totalvisitor += mrd.totalvisitor;
			p = etcc.getPreparedStatement("UPDATE myrooms set myroomdata=?, last_visit_time=?, last_updated=now() where useridhash=?",
						42);
			p.setBytes(1, RaldelinUtil.toByteArray( data) );
			p.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()) );
			p.setInt(3, uidhash);
			etcc.executeUpdate(p);
		}
		// avatars
		p = etcc.getPreparedStatement("SELECT avatars.* from avatars where useridhash=?", 20);
		p.setInt(1, uidhash);
		rs = etcc.executeQuery(p);
		if(rs.next()){
			PreparedStatement p2 = etcc.getPreparedStatement("UPDATE avatars set duelrating=?, duelclass=?, realmoneygain=?, login_times=?, login_seconds=?, realmoney=?, gamemoney=?, userinfo=?, userdata=? where useridhash=?",
				44);
			// The side with the higher duel class keeps its rating and class, and the incoming
			// side wins ties: both at class 3 take the incoming rating.
			boolean largesub = _userdata.duel.cls >= rs.getInt("duelclass");
			p2.setInt(1, largesub?_userdata.duel.rating:rs.getInt("duelrating"));
			p2.setInt(2, largesub?_userdata.duel.cls:rs.getInt("duelclass"));
			// Pending gain, login count, login seconds and both balances are added together.
			p2.setInt(3, ((Integer)_ud[1]).intValue() + rs.getInt("realmoneygain"));
			p2.setInt(4, ((Integer)_ud[2]).intValue() + rs.getInt("login_times"));
			p2.setInt(5, ((Integer)_ud[3]).intValue() + rs.getInt("login_seconds"));
			p2.setInt(6, _userdata.items.getRealMoney() + rs.getInt("realmoney"));
			p2.setInt(7, _userdata.items.getGameMoney() + rs.getInt("gamemoney"));

			byte b[] = rs.getBytes("userinfo");
			UserInfo info = (UserInfo)RaldelinUtil.fromByteArray(b);
			info.score += _userdata.info.score;
			p2.setBytes(8, RaldelinUtil.toByteArray( info) );

			b = (byte[])rs.getBytes("userdata");
			UserData ud = ((UserData)RaldelinUtil.fromByteArray(b));
			// The two blobs are combined by MergeDatabase.mergeUserData; of the stored UserInfo
			// only the score is merged.
			ud = MergeDatabase.mergeUserData(ud, _userdata);

			p2.setBytes(9, RaldelinUtil.toByteArray( ud ));
			p2.setInt(10, uidhash);

			etcc.executeUpdate(p2);
		}else{
			PreparedStatement p2 = etcc.getPreparedStatement("INSERT into avatars (useridhash, userid, password, username,"
				+"\tsex, area, guildid, duelrating, duelclass, duelranking, realmoney, gamemoney, realmoneygain, userinfo,"
				+" userdata, admin_flag, restricted, last_mailseq, last_pmailseq, login_flag, login_times, login_seconds,"
				+" last_login_time, last_login_ip, last_updated, first_login_time) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				45);

			p2.setInt(1, uidhash);
			p2.setString(2, _userdata.userid);
			p2.setString(3, _userdata.password);

			p2.setString(4, _userdata.info.name);

			p2.setByte(5, (byte)_userdata.sex);
			String area = set.getFlag(_userdata.areahash);
			p2.setString(6 , area != null?area:"");

			// A created row starts with no guild, mail sequences at 0 and login_flag 0.
			p2.setInt(7, 0);

			p2.setInt(8, _userdata.duel.rating);
			p2.setInt(9, _userdata.duel.cls);
			p2.setInt(10, _userdata.duel.ranking);

			p2.setInt(11, _userdata.items.getRealMoney());
			p2.setInt(12, _userdata.items.getGameMoney());
			p2.setInt(13, (Integer)_ud[1]);
			// The name check runs before _userdata is serialized below, so talk flag 37, set on a
			// collision, is saved with it; a taken name is not registered again.
			if(checkName(_userdata.info.name,uidhash)){
				System.out.println("overlap name : "+_userdata.info.name);
				_userdata.talkflags.setFlag(37,true);
			}else{
				addName(_userdata.info.name,uidhash);
			}
			p2.setBytes(14, RaldelinUtil.toByteArray(_userinfo ));
			p2.setBytes(15, RaldelinUtil.toByteArray(_userdata) );

			p2.setByte(16, _userdata.info.adminflag);
			p2.setShort(17, _userdata.restrict);
			p2.setInt(18, 0);
			p2.setInt(19, 0);
			p2.setInt(20, 0);
			p2.setInt(21, (Integer)_ud[2]);
			p2.setInt(22, (Integer)_ud[3]);
			p2.setTimestamp(23,(java.sql.Timestamp)_ud[6]);
			p2.setString(24,((String)_ud[7]));
			p2.setTimestamp(25,(java.sql.Timestamp)_ud[8]);
			p2.setTimestamp(26, (java.sql.Timestamp)_ud[9]);

			etcc.executeUpdate(p2);
		}
	}
	/**
	 * Returns {score, duelrating, weeklyduelgames} from the merge side, or null.
	 */
	public int[] getMergeRankData(int uidhash) throws Exception{
		JDBCConnector.ConnectionWrapper c = getMergeAvatarConnection(uidhash);
		JDBCConnector.ConnectionWrapper etcc = (etcjdbc == avatarjdbc[0])?c:mergeetcjdbcw;
		PreparedStatement p = etcc.getPreparedStatement("SELECT * from userranks where useridhash = ?",26);
		p.setInt(1,uidhash);
		ResultSet rs = etcc.executeQuery(p);
		if(rs.next()){
			return new int[]{
				rs.getInt("score"), rs.getInt("duelrating"), rs.getInt("weeklyduelgames")
			};
		}
		return null;
	}
	/**
	 * Returns the Object[11] layout that mergeTable reads, or null without a row. Timestamps that
	 * cannot be read become null through getTimestamp.
	 */
	public Object[] getMergeUserData(int uidhash) throws Exception{
		JDBCConnector.ConnectionWrapper c = getMergeAvatarConnection(uidhash);
		PreparedStatement p;
		ResultSet rs;
		UserData ud;
		UserInfo ui;
		byte b[] ;

		p = c.getPreparedStatement("SELECT avatars.* from avatars where useridhash=?", 20);
		p.setInt(1, uidhash);
		rs = c.executeQuery(p);
		if(rs.next()){
			b = rs.getBytes("userdata");
			ud = ((UserData)RaldelinUtil.fromByteArray(b));

			b = rs.getBytes("userinfo");
			ui = (UserInfo)RaldelinUtil.fromByteArray(b);
			return new Object[]{
				ud,
				rs.getInt("realmoneygain"),
				rs.getInt("login_times"),
				rs.getInt("login_seconds"),
				rs.getInt("last_mailseq"),
				rs.getInt("last_pmailseq"),
				getTimestamp("last_login_time",rs),
				rs.getString("last_login_ip"),
				getTimestamp("last_updated",rs),
				getTimestamp("first_login_time",rs),
				ui
			};
		}
		return null;
	}


	/**
	 * Removes removeskinid from the stored kind 9 items, raises param 2 to the needed total when
	 * getSkinStock is smaller, and adds skinid items until the kind 9 count reaches getSkinStock.
	 * Example: 10 held, 5 to add and a stock of 12 store 15 under param 2.
	 */
	public void mergeSkin(int uidhash,ArrayList skinid,ArrayList removeskinid) throws Exception{
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		c = getMergeAvatarConnection(uidhash);
		etcc = (etcjdbc == avatarjdbc[0])?c:mergeetcjdbcw;
		PreparedStatement p = etcc.getPreparedStatement("SELECT avatars.* from avatars where useridhash=?",20);
		p.setInt(1, uidhash);
		ResultSet rs = etcc.executeQuery(p);
		if(rs.next()){
			PreparedStatement p2 = etcc.getPreparedStatement("UPDATE avatars set userdata=? where useridhash=?",49);
			byte b[] = (byte[])rs.getBytes("userdata");
			UserData ud = ((UserData)RaldelinUtil.fromByteArray(b));
			for(int i = 0 ; i < removeskinid.size() ; ++i){
				UserItems.Item item = new UserItems.Item((byte)9,((Integer)removeskinid.get(i)).intValue());
				ud.items.removeItem( item );
			}
			int skinnum = ud.items.getKindNum(9);

			int sum = skinnum + skinid.size();
			if( ud.items.getSkinStock() < sum ){
				ud.items.putParam( 2, sum );
			}

			for(int i=0;i< skinid.size();i++){
				UserItems.Item item = new UserItems.Item( (byte)9, ((Integer)skinid.get(i)).intValue() );
				ud.items.addItem( item );
				// Adding stops as soon as the count equals getSkinStock, so any remaining ids are
				// dropped.
				if( ud.items.getKindNum(9)==ud.items.getSkinStock() ){
					break;
				}
			}
			p2.setBytes(1, RaldelinUtil.toByteArray( ud ) );
			p2.setInt(2, uidhash);
			etcc.executeUpdate(p2);
		}
	}

	/**
	 * Returns null instead of throwing when the column cannot be read as a timestamp.
	 */
	private java.sql.Timestamp getTimestamp(String columnLabel,ResultSet rs){
		try{
			return rs.getTimestamp(columnLabel);
		}catch(SQLException e){
			return null;
		}
	}

	// ***************************************************
	// IPNetMask
	// ***************************************************

	public IPNetmaskData[] getIPNetmask() throws Exception{
		// Loads the whole ipnetmask table into the ipnetmask field that checkIP and
		// checkRegistrationIP read. With registrationipcheck the raw flag byte is kept; otherwise
		// each entry becomes a boolean, true for flag 2. An empty table or any error sets the
		// field to null; the method returns the field, or null after an error.
		JDBCConnector.ConnectionWrapper c = null;
		PreparedStatement p = null;
		ResultSet res = null;
		try{
			c = etcjdbc.getConnection();
			p = c.getPreparedStatement("SELECT ipnum,mask,flag from ipnetmask",128  );
			res = c.executeQuery( p );
			boolean registrationipcheck = GameSetting.getSetting().registrationipcheck;
			ArrayList<IPNetmaskData> netmasks = new ArrayList<IPNetmaskData>();
			while(res.next()){
				long ip = res.getLong(1);
				int mask = res.getInt(2);
				if(registrationipcheck){
					byte byteflag = res.getByte(3);
					netmasks.add( new IPNetmaskData( ip , mask , byteflag) );
				}else{
					boolean flag = (res.getByte(3)==2)?true:false;// フラグ値が２だと遮断対象
					netmasks.add( new IPNetmaskData( ip , mask , flag) );
				}
			}
			if(netmasks.isEmpty()){
				ipnetmask = null;
			}else{
				ipnetmask = netmasks.toArray(new IPNetmaskData[0]);
			}
            return ipnetmask;
		}catch(Exception e){
			System.out.println("IPNetmask ERROR!!!");
			e.printStackTrace();
            ipnetmask = null;
		}finally{
			if(c!=null) c.release();
		}
        return null;
	}

	public void setIPNetmask(String ipaddr,int mask,int flag)throws Exception{
		//1が登録、2が遮断
		JDBCConnector.ConnectionWrapper c = null;
		// Writes one entry: flag 0 deletes it, a missing row is inserted, and otherwise mask and
		// flag are updated. An unchanged entry returns early. Whenever update stays false,
		// including that early return, the finally block sets the cached ipnetmask to null.
		PreparedStatement p = null;
		ResultSet res = null;
		boolean update = false;
		// The address text becomes the numeric key that ipnum holds.
		long ipnum = IPNetmaskData.convert( ipaddr );
		int preflag = 0;//DBに入っていたフラグ
		int premask = 0;//DBに入っていたマスク
		try{
			c = etcjdbc.getConnection();
			p = c.getPreparedStatement("SELECT flag,mask from ipnetmask where ipnum=?",129);
			p.setLong(1 , ipnum );

			res = p.executeQuery();
			if(res.next()){
				preflag = res.getInt(1);
				premask = res.getInt(2);
				if(preflag == flag && premask == mask){
					return;
				}
			}
			p = null;
			if(flag == 0){
				// DELETE
				p = c.getPreparedStatement("DELETE from ipnetmask where ipnum=?",130 );
				p.setLong(1, ipnum);
			}else if(preflag ==0){
				// INSERT
				p = c.getPreparedStatement("INSERT into ipnetmask (ipnum,beginip,mask,flag) values (?,?,?,?)",131 );
				p.setLong(1, ipnum);
				p.setString(2, ipaddr);
				p.setInt(3, mask);
				p.setInt(4,flag);
			}else{
				// UPDATE
				p = c.getPreparedStatement("UPDATE ipnetmask set mask=?,flag=? where ipnum=?",132 );
				p.setInt(1, mask);
				p.setInt(2,flag);
				p.setLong(3, ipnum);
			}
			p.executeUpdate();
			c.getPreparedStatement("SELECT ipnum,mask,flag from ipnetmask",128  );
			update = true;
		}finally{
			if(c!=null) c.release();
			if(!update){
				ipnetmask = null;
			}
		}

	}

	/**
	 * Returns zeros when the user has no row, and null after any error, which purchaseTracking and
	 * logoutTracking treat as a reason to skip.
	 */
	public GA2Tracker.TrackingData getTrackingData(int uidhash){
		JDBCConnector.ConnectionWrapper c = null;
		PreparedStatement p = null;
		ResultSet rs = null;

		try{
			c = etcjdbc.getConnection();
			p = c.getPreparedStatement("SELECT total_purchase,purchase_num,total_playtime,playscore from trackingdata where useridhash=?",
				133);
			p.setInt(1, uidhash);
			rs = c.executeQuery(p);
			GA2Tracker.TrackingData td = new GA2Tracker.TrackingData();
			if(rs.next()){
				td.tortal_purchase = rs.getInt(1);
				td.purchese_num = rs.getInt(2);
				td.tortal_playtime = rs.getInt(3);
				td.playscore = rs.getInt(4);
			}
			rs.close();
			return td;
		}catch(Exception e){
			System.out.println("getTrackingData ERROR!!!");
			e.printStackTrace();
		}finally{
			if(c!=null) c.release();
		}
		return null;
	}
	/**
	 * REPLACE creates or overwrites the row; errors are only printed.
	 */
	public void setTrackingData(int uidhash,GA2Tracker.TrackingData data){
		JDBCConnector.ConnectionWrapper c = null;
		PreparedStatement p = null;
		try{
			c = etcjdbc.getConnection();
			p = c.getPreparedStatement("REPLACE into trackingdata (useridhash,total_purchase,purchase_num,total_playtime,playscore) values (?,?,?,?,?)",
				134);
			p.setInt(1, uidhash);
			p.setInt(2, data.tortal_purchase);
			p.setInt(3, data.purchese_num);
			p.setLong(4, data.tortal_playtime);
			p.setLong(5, data.playscore);
			c.executeUpdate(p);
		}catch(Exception e){
			System.out.println("setTrackingData ERROR!!!");
			e.printStackTrace();
		}finally{
			if(c!=null) c.release();
		}
	}

	/**
	 * Adds the gain to total purchases and one to the purchase count, reports them and stores
	 * them. Skipped when tracking is off or the row could not be read.
	 */
	void purchaseTracking(int uidhash,int rmgain){
		if(!GA2Tracker.isEnabled()){
			return;
		}
		GA2Tracker.TrackingData td = getTrackingData(uidhash);
		if(td != null){
			td.tortal_purchase += rmgain;
			td.purchese_num ++;
			GA2Tracker.purchaseTracking(uidhash,rmgain,td.tortal_purchase,td.purchese_num);

			setTrackingData(uidhash,td);
		}
	}

	/**
	 * Adds the session length, now minus last_login_time in whole seconds, to total play time and
	 * stores the score capped at 999999999. A login 90 minutes ago adds 5400 seconds.
	 */
	void logoutTracking( int uidhash ,long score ){
		if(!GA2Tracker.isEnabled()){
			return;
		}
		GA2Tracker.TrackingData td = getTrackingData(uidhash);
		if(td != null){
			JDBCConnector.ConnectionWrapper c = null;
			PreparedStatement p = null;
			try{
				c = getAvatarConnection(uidhash);
				p = c.getPreparedStatement("SELECT last_login_time from avatars where useridhash=?",
				135);
				p.setInt(1, uidhash);
				ResultSet rs= p.executeQuery();
				long playtime = 0;
				if(rs.next()){
					java.sql.Timestamp last =rs.getTimestamp("last_login_time");
					java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
					playtime = (now.getTime() - last.getTime());
				}
				rs.close();

				// A missing avatar row or a clock behind the login time leaves play time
				// unchanged.
				if(playtime > 0 ){
					td.tortal_playtime += (int)(playtime/(long)1000);
				}
				td.playscore = (int)Math.min(999999999,score);

				setTrackingData(uidhash,td);
				GA2Tracker.logoutTracking(uidhash,td);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(c != null) c.release();
			}
		}
	}
}
