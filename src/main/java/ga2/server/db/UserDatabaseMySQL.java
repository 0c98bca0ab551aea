package ga2.server.db;

/**
 * User database backed by MySQL through JDBC connectors.
 * Holds the SQL statements used by the database together with their numeric ids.
 */
public class UserDatabaseMySQL extends UserDatabase {

	final JDBCConnector[] avatarjdbc;
	final JDBCConnector etcjdbc;

	/**
	 * These are not final, unlike the connectors above, so they can be assigned after
	 * construction.
	 */
	JDBCConnector.ConnectionWrapper[] mergeavatarjdbcw;
	JDBCConnector.ConnectionWrapper mergeetcjdbcw;

	/**
	 * Each statement's id is the int constant declared right after it. The ids have gaps and are
	 * not in declaration order (29 comes after 23, and 120 is the highest). All ids shown are
	 * distinct, so a new statement should take a value not already used.
	 */
	static final String SQL_NEWUSER = "INSERT into avatars (useridhash, userid, password, username, sex, area, gamemoney, realmoney, userinfo, userdata, admin_flag) values (?,?,?,?,?,?,?,?,?,?,?)";
	static final int SQL_NEWUSER_ID = 0;

	static final String SQL_NEWUSERRANK = "INSERT into userranks (useridhash,score) values (?,?)";
	static final int SQL_NEWUSERRANK_ID = 1;

	static final String SQL_GETUSERDATA = "SELECT userdata,guildid,area from avatars where useridhash=?";
	static final int SQL_GETUSERDATA_ID = 10;

	static final String SQL_GETUSERINFO = "SELECT userinfo from avatars where useridhash=?";
	static final int SQL_GETUSERINFO_ID = 11;

	/**
	 * Setting last_login_time to itself keeps its value even if MySQL would otherwise refresh that
	 * column on every row update. Other avatars updates below use the same self-assignment, and
	 * time=time and generated_time=generated_time do the same for their own tables.
	 */
	static final String SQL_WRITEINITUSER = "UPDATE avatars set userinfo=?, userdata=?, last_login_time=last_login_time, last_updated=now() where avatars.useridhash=?";
	static final int SQL_WRITEINITUSER_ID = 12;

	/**
	 * Parameters bind in the order listed, and useridhash in the where clause is the 11th.
	 */
	static final String SQL_WRITEUSER = "UPDATE avatars set username=?, guildid=?, gamemoney=?, realmoney=?, vippoint=?, viplevel=?, userinfo=?, userdata=?, duelclass=?, area=?, last_login_time=last_login_time, last_updated=now() where avatars.useridhash=?";
	static final int SQL_WRITEUSER_ID = 13;

	static final String SQL_WRITEUSERRANK = "UPDATE userranks set score=?,duelrating=?,weeklyduelgames=? where useridhash=?";
	static final int SQL_WRITEUSERRANK_ID = 14;

	static final String SQL_INSERTNAME = "INSERT into usernames (username, useridhash) values (?,?)";
	static final int SQL_INSERTNAME_ID = 15;

	static final String SQL_DELETENAME = "DELETE from usernames where username=?";
	static final int SQL_DELETENAME_ID = 16;

	/**
	 * Returns no row when both pending gains are zero, so an empty result means nothing is waiting
	 * to be applied.
	 */
	static final String SQL_GETRMCHARGE = "SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)";
	static final int SQL_GETRMCHARGE_ID = 17;

	/**
	 * Adds the pending gains and zeroes them in one statement, so running it a second time adds
	 * nothing. Example: realmoney 100 with realmoneygain 30 becomes 130, with the gain back at 0.
	 */
	static final String SQL_APPLYRMCHARGE = "UPDATE avatars set realmoney=realmoney+realmoneygain, realmoneygain=0, vippoint=vippoint+vippointgain, vippointgain=0, last_login_time=last_login_time where useridhash=?";
	static final int SQL_APPLYRMCHARGE_ID = 18;

	static final String SQL_UPDATAREALVIPGAIN = "UPDATE avatars set realmoneygain=?, vippointgain=?, area=? where useridhash=?";
	static final int SQL_UPDATAREALVIPGAIN_ID = 19;

	static final String SQL_LOGIN = "SELECT avatars.* from avatars where useridhash=?";
	static final int SQL_LOGIN_ID = 20;

	/**
	 * Unlike the other avatars updates, last_updated comes from a parameter instead of now().
	 * login_times goes up by one on every call.
	 */
	static final String SQL_UPDATE_LOGININFO = "UPDATE avatars set login_flag=1, login_times=login_times+1, last_login_time=?, last_login_ip=?, last_updated=? where useridhash=?";
	static final int SQL_UPDATE_LOGININFO_ID = 21;

	/**
	 * Clears login_flag and saves the user state in the same statement.
	 */
	static final String SQL_LOGOUT = "UPDATE avatars set login_flag=0, username=?, guildid=?, gamemoney=?, userinfo=?, userdata=?, last_login_time=last_login_time, last_updated=now() where useridhash=?";
	static final int SQL_LOGOUT_ID = 22;

	static final String SQL_LOGINCANCEL = "UPDATE avatars set login_flag=0, last_login_time=last_login_time where useridhash=?";
	static final int SQL_LOGINCANCEL_ID = 23;

	/**
	 * Unlike SQL_LOGINCANCEL, this clears login_flag without setting last_login_time to itself, so
	 * that column is left to whatever the table does on update.
	 */
	static final String SQL_LOGINFLAGCANCEL = "UPDATE avatars set login_flag=0 where useridhash=?";
	static final int SQL_LOGINFLAGCANCEL_ID = 29;

	static final String SQL_CHECKLOGINMAIL = "SELECT * from loginmailbox where time = ?";
	static final int SQL_CHECKLOGINMAIL_ID = 24;

	static final String SQL_UPDATE_FIRST_LOGINTIME = "UPDATE avatars set first_login_time=?, last_login_time=last_login_time, last_updated=now() where useridhash=?";
	static final int SQL_UPDATE_FIRST_LOGINTIME_ID = 27;

	/**
	 * Expired ranks are filtered against the server clock at query time.
	 */
	static final String SQL_GET_SPRCIALRANK = "SELECT rankid from specialranks where useridhash = ? && expire_date > now()";
	static final int SQL_GET_SPRCIALRANK_ID = 25;

	static final String SQL_GET_USERRANK = "SELECT * from userranks where useridhash = ?";
	static final int SQL_GET_USERRANK_ID = 26;

	static final String SQL_GET_LOGIN_FLAG = "SELECT login_flag from avatars where useridhash=?";
	static final int SQL_GET_LOGIN_FLAG_ID = 28;

	/**
	 * The comparison is strictly greater, so passing the last seq already fetched skips that mail.
	 * Example: seq>10 returns 11 onward.
	 */
	static final String SQL_GETMAILS = "SELECT * from usermailbox where useridhash=? && seq>?";
	static final int SQL_GETMAILS_ID = 30;

	/**
	 * now() fills the third procedure argument, and the four placeholders fill the other positions
	 * in order.
	 */
	static final String SQL_SENDMAIL = "CALL proc_sendmail(?,?,now(),?,?)";
	static final int SQL_SENDMAIL_ID = 31;

	/**
	 * Deletes only mails below the given seq whose present is opened or that carry none, so
	 * unopened presents survive. The bound is strict: passing 50 keeps seq 50.
	 */
	static final String SQL_DELETEMAILS = "DELETE from usermailbox where useridhash=? && seq<? && (present_opened=1 || presents IS NULL)";
	static final int SQL_DELETEMAILS_ID = 32;

	static final String SQL_GETPRESENT = "SELECT sentfrom,presents,time from usermailbox where useridhash=? && seq=? && present_opened=0";
	static final int SQL_GETPRESENT_ID = 33;

	static final String SQL_OPENPRESENT = "UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?";
	static final int SQL_OPENPRESENT_ID = 34;

	/**
	 * REPLACE removes any row that clashes on a primary or unique key and then inserts the new
	 * one, so a duplicate overwrites instead of failing.
	 */
	static final String SQL_SETLOGINMAIL = "REPLACE into loginmailbox (time, message, presents) values (?,?,?)";
	static final int SQL_SETLOGINMAIL_ID = 35;

	static final String SQL_DELETELOGINMAIL = "DELETE from loginmailbox where time=?";
	static final int SQL_DELETELOGINMAIL_ID = 36;

	static final String SQL_DELETE_ONEMAIL = "DELETE from usermailbox where useridhash=? && seq=?";
	static final int SQL_DELETE_ONEMAIL_ID = 37;

	static final String SQL_GETLASTMAILSEQ = "SELECT last_mailseq from avatars where useridhash=?";
	static final int SQL_GETLASTMAILSEQ_ID = 38;

	static final String SQL_GETSOMEPRESENT = "SELECT sentfrom,message,presents from usermailbox where useridhash=? && seq=? && present_opened=0";
	static final int SQL_GETSOMEPRESENT_ID = 39;

	static final String SQL_GETMYROOM = "SELECT * from myrooms where useridhash=?";
	static final int SQL_GETMYROOM_ID = 40;

	static final String SQL_INSERTMYROOM = "INSERT into myrooms (useridhash, myroomdata) values (?,?)";
	static final int SQL_INSERTMYROOM_ID = 41;

	static final String SQL_WRITEMYROOM = "UPDATE myrooms set myroomdata=?, last_visit_time=?, last_updated=now() where useridhash=?";
	static final int SQL_WRITEMYROOM_ID = 42;

	static final String SQL_DELETERESENDMAIL = "DELETE from usermailbox where useridhash=? && seq=?";
	static final int SQL_DELETERESENDMAIL_ID = 43;

	static final String SQL_UPDATE_MERGEAVATERS = "UPDATE avatars set duelrating=?, duelclass=?, realmoneygain=?, login_times=?, login_seconds=?, realmoney=?, gamemoney=?, userinfo=?, userdata=? where useridhash=?";
	static final int SQL_UPDATE_MERGEAVATERS_ID = 44;

	/**
	 * Values bind in the listed column order. The tab is only whitespace inside the SQL.
	 */
	static final String SQL_INSERT_MERGEAVATERS ="INSERT into avatars (useridhash, userid, password, username,"
																		+ "\tsex, area, guildid, duelrating, duelclass, duelranking, realmoney, gamemoney, realmoneygain, userinfo, userdata, admin_flag, restricted, last_mailseq, last_pmailseq, login_flag, login_times, login_seconds, last_login_time, last_login_ip, last_updated, first_login_time) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_MERGEAVATERS_ID = 45;

	static final String SQL_GETMERGEMAILS = "SELECT * from usermailbox where useridhash=?";
	static final int SQL_GETMERGEMAILS_ID = 46;

	static final String SQL_INSERT_MERGEMAIL = "INSERT into usermailbox (useridhash, seq, sentfrom, time, message, presents, present_opened) values (?,?,?,?,?,?,?)";
	static final int SQL_INSERT_MERGEMAIL_ID = 47;

	static final String SQL_UPDATE_LASTMAILSEQ = "UPDATE avatars set last_mailseq=? where useridhash=?";
	static final int SQL_UPDATE_LASTMAILSEQ_ID = 48;

	static final String SQL_UPDATE_MERGESKIN = "UPDATE avatars set userdata=? where useridhash=?";
	static final int SQL_UPDATE_MERGESKIN_ID = 49;

	/**
	 * limit 0, 1 returns at most one row, even if the serial code is stored more than once.
	 */
	static final String SQL_GETSERIAL = "SELECT * from serialcodes where serialcode=? limit 0, 1";
	static final int SQL_GETSERIAL_ID = 50;

	static final String SQL_CONSUMESERIAL = "UPDATE serialcodes set consumed=1, generated_time=generated_time, consumed_time=now(), useridhash=? where serialcode=?";
	static final int SQL_CONSUMESERIAL_ID = 51;

	static final String SQL_GENERATESERIAL = "INSERT into serialcodes (serialcode, type, expire_date, presents, generated_time) values (?,?,?,?,now())";
	static final int SQL_GENERATESERIAL_ID = 52;

	/**
	 * Returns only the newest 3000 posts by id. Older rows stay in the table but are not read.
	 */
	static final String SQL_GETSKINBBS = "SELECT * from bbsskins order by id desc limit 0, 3000";
	static final int SQL_GETSKINBBS_ID = 53;

	static final String SQL_WRITESKINBBS = "INSERT into bbsskins (id, time, popularity, comment, category, skinid, useridhash) values (?,?,?,?,?,?,?)";
	static final int SQL_WRITESKINBBS_ID = 54;

	static final String SQL_UPDATESKINBBS = "UPDATE bbsskins set popularity=?, comment=? where id=?";
	static final int SQL_UPDATESKINBBS_ID = 55;

	static final String SQL_SOLDSKINBBS = "INSERT into bbsskinsold (makeruseridhash,buyuseridhash,skinid,paid) "
																		+ " values (?,?,?,?)";
	static final int SQL_SOLDSKINBBS_ID = 56;

	/**
	 * Marks every sale row of the maker as paid at once, not just a single sale.
	 */
	static final String SQL_UPDATESKINSOLDDATA = "UPDATE bbsskinsold set paid = 1 where makeruseridhash = ?";
	static final int SQL_UPDATESKINSOLDDATA_ID = 57;

	static final String SQL_DELETESKINBBS = "DELETE from bbsskins where skinid=? && id=?";
	static final int SQL_DELETESKINBBS_ID = 58;

	static final String SQL_CHECKBUYSKINBBS = "SELECT * from bbsskins where skinid=? && id=?";
	static final int SQL_CHECKBUYSKINBBS_ID = 59;

	static final String SQL_CHNGEPASSWORD = "UPDATE avatars set password=?, last_login_time=last_login_time where useridhash=?";
	static final int SQL_CHNGEPASSWORD_ID = 60;

	/**
	 * Deletes posts older than a lifetime. The first parameter is the current time and the second
	 * is the lifetime, both in the unit of the time column. Example: with time 1000 and lifetime
	 * 500, now 1600 deletes the row and now 1400 keeps it.
	 */
	static final String SQL_DELETESKINBBSSKINS = "DELETE from bbsskins where ?>time+?";
	static final int SQL_DELETESKINBBSSKINS_ID = 61;

	static final String SQL_CONSUMESHAREDSERIAL = "INSERT into sharedserial (useridhash, serialcode, consumed_time) values (?,?,now())";
	static final int SQL_CONSUMESHAREDSERIAL_ID = 62;

	static final String SQL_GETMYBBSSKINS = "SELECT * from bbsskins where useridhash=?";
	static final int SQL_GETMYBBSSKINS_ID = 63;

	static final String SQL_INSERTCQUEST = "INSERT into collaboquesttotal (questkey,questid,num) values (?,?,?)";
	static final int SQL_INSERTCQUEST_ID = 70;

	/**
	 * Updates no row when the questkey has no row yet, since SQL_INSERTCQUEST is what creates it.
	 * A negative value lowers num.
	 */
	static final String SQL_UPDATECQUEST = "UPDATE collaboquesttotal set num=num+? where questkey=?";
	static final int SQL_UPDATECQUEST_ID = 71;

	static final String SQL_GETCQUESTVALUE = "SELECT num from collaboquesttotal where questkey=?";
	static final int SQL_GETCQUESTVALUE_ID = 72;

	static final String SQL_UPDATECQUESTRANKING = "CALL proc_updatecollaboquestranking(?,?,?,?)";
	static final int SQL_UPDATECQUESTRANKING_ID = 73;

	/**
	 * Highest num comes first.
	 */
	static final String SQL_GETQUESTRANKING = "SELECT * from collaboquestranking where questkey=? order by num desc";
	static final int SQL_GETQUESTRANKING_ID = 74;

	/**
	 * Like SQL_UPDATECQUEST, this affects no row for a machineid and itemrank pair that has no row
	 * yet. That includes every pair after SQL_CLEARGACHAPRIZECOUNT empties the table.
	 */
	static final String SQL_UPDATEGACHAPRIZECOUNT = "UPDATE gachaprizecount set totalcount=totalcount+? where machineid=? && itemrank=?";
	static final int SQL_UPDATEGACHAPRIZECOUNT_ID = 75;

	static final String SQL_GETGACHAPRIZECOUNT = "SELECT totalcount from gachaprizecount where machineid=? && itemrank=?";
	static final int SQL_GETGACHAPRIZECOUNT_ID = 76;

	static final String SQL_INSERTGACHAPRIZECOUNT = "INSERT into gachaprizecount (machineid,itemrank,totalcount) values (?,?,?)";
	static final int SQL_INSERTGACHAPRIZECOUNT_ID = 77;

	static final String SQL_CLEARGACHAPRIZECOUNT = "TRUNCATE TABLE gachaprizecount";
	static final int SQL_CLEARGACHAPRIZECOUNT_ID = 78;

	// ログインアイテム受け取り時間関連

	static final String SQL_GETLOGINITEMTIME = "SELECT loginitem_time from calendar where useridhash=?";
	static final int SQL_GETLOGINITEMTIME_ID = 79;

	static final String SQL_INSERTLOGINTIMEREWARD = "INSERT into calendar (useridhash,start_time,point,updatedays) values (?,?,?,?)";
	static final int SQL_INSERTLOGINTIMEREWARD_ID = 81;

	static final String SQL_GETLOGINTIME_STARTTIME = "SELECT start_time from calendar where useridhash=?";
	static final int SQL_GETLOGINTIME_STARTTIME_ID = 82;

	static final String SQL_UPDATELOGINITEMTIME = "UPDATE calendar set loginitem_time=? where useridhash=?";
	static final int SQL_UPDATELOGINITEMTIME_ID = 83;

	static final String SQL_GETLOGIN_SECONDS = "SELECT avatars.login_seconds from avatars where useridhash=?";
	static final int SQL_GETLOGIN_SECONDS_ID = 85;

	static final String SQL_DELETECALENDAR = "DELETE from calendar where useridhash=?";
	static final int SQL_DELETECALENDAR_ID = 86;

	static final String SQL_GETCALENDAR_UPDATEDAYS = "SELECT updatedays from calendar where useridhash=?";
	static final int SQL_GETCALENDAR_UPDATEDAYS_ID = 87;

	static final String SQL_GETCALENDARPOINT = "SELECT point from calendar where useridhash=?";
	static final int SQL_GETCALENDARPOINT_ID = 88;

	/**
	 * Adds to the stored point, so a negative value subtracts.
	 */
	static final String SQL_UPDATECALENDARPOINT = "UPDATE calendar set point=point+? where useridhash=?";
	static final int SQL_UPDATECALENDARPOINT_ID = 89;

	static final String SQL_INSERTCALENDARDAYS = "INSERT into calendardays (useridhash,time) values (?,?)";
	static final int SQL_INSERTCALENDARDAYS_ID = 90;

	static final String SQL_UPDATELOGINPRESENT = "UPDATE calendardays set login_present=? where useridhash=? && time=?";
	static final int SQL_UPDATELOGINPRESENT_ID = 91;

	static final String SQL_GETLOGINPRESENT = "SELECT login_present from calendardays where useridhash=? && time=?";
	static final int SQL_GETLOGINPRESENT_ID = 92;

	static final String SQL_GETCALENDARFLAG = "SELECT action from calendardays where useridhash=? && time=?";
	static final int SQL_GETCALENDARFLAG_ID = 93;

	/**
	 * ORs the bits in, so this statement can set flags but never clear them. Example: action 5
	 * ORed with 2 becomes 7, while ORed with 4 it stays 5.
	 */
	static final String SQL_UPDATECALENDARFLAG = "UPDATE calendardays set action=action|? where useridhash=? && time=?";
	static final int SQL_UPDATECALENDARFLAG_ID = 94;

	static final String SQL_GET_INITUSERINFO = "SELECT password,sex,username,admin_flag,area from avatars where useridhash=?";
	static final int SQL_GET_INITUSERINFO_ID = 98;
	static final String SQL_GET_AREA = "SELECT area from avatars where useridhash=?";
	static final int SQL_GET_AREA_ID = 99;

	static final String SQL_GET_EDITUSERDATA = "SELECT * from userdata where useridhash=?";
	static final int SQL_GET_EDITUSERDATA_ID = 100;
	static final String SQL_INSERT_EDITUSERDATA = "INSERT into userdata (useridhash,score,rank,userid,password,username,sex,guildid,duelrating,duelclass,duelranking,gamemoney,realmoney,realmoneygain,vippointgain,vippoint,viplevel,restricted,coin,medal,consume_medal,area) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERDATA_ID = 101;
	static final String SQL_UPDATE_EDITUSERDATA = "UPDATE userdata set score=?,rank=?,password=?,username=?,sex=?,guildid=?,duelrating=?,duelclass=?,duelranking=?,gamemoney=?,realmoney=?,realmoneygain=?,vippointgain=?,vippoint=?,viplevel=?,restricted=?,coin=?,medal=?,consume_medal=?,area=? where useridhash=?";
	static final int SQL_UPDATE_EDITUSERDATA_ID = 102;
	static final String SQL_DELETE_EDITUSERDATA = "DELETE from userdata where useridhash=?";
	static final int SQL_DELETE_EDITUSERDATA_ID = 103;

	/**
	 * Rows come back ordered by sortindex, the value SQL_INSERT_EDITUSERITEM writes, so the read
	 * order follows that stored index.
	 */
	static final String SQL_GET_EDITUSERITEM = "SELECT * from useritems where useridhash=? order by sortindex";
	static final int SQL_GET_EDITUSERITEM_ID = 104;
	static final String SQL_INSERT_EDITUSERITEM = "INSERT into useritems (useridhash,kind,no,value,gettype,gettime,price,opt,sortindex) values (?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERITEM_ID = 105;
	static final String SQL_DELETE_EDITUSERITEM = "DELETE from useritems where useridhash=?";
	static final int SQL_DELETE_EDITUSERITEM_ID = 106;

	static final String SQL_GET_EDITUSERRECORD = "SELECT * from userrecords where useridhash=?";
	static final int SQL_GET_EDITUSERRECORD_ID = 107;
	static final String SQL_INSERT_EDITUSERRECORD = "INSERT into userrecords (useridhash,type,id,exp,winpt,score,killpt,diept,atkpt,dmgpt,gamecount) values (?,?,?,?,?,?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERRECORD_ID = 108;
	static final String SQL_DELETE_EDITUSERRECORD = "DELETE from userrecords where useridhash=?";
	static final int SQL_DELETE_EDITUSERRECORD_ID = 109;

	static final String SQL_GET_EDITUSERQUEST = "SELECT * from userquest where useridhash=?";
	static final int SQL_GET_EDITUSERQUEST_ID = 110;
	static final String SQL_INSERT_EDITUSERQUEST = "INSERT into userquest (useridhash,questid,questkey,progress,starttime,complete) values (?,?,?,?,?,?)";
	static final int SQL_INSERT_EDITUSERQUEST_ID = 111;
	static final String SQL_DELETE_EDITUSERQUEST = "DELETE from userquest where useridhash=?";
	static final int SQL_DELETE_EDITUSERQUEST_ID = 112;

	static final String SQL_GET_EDITUSERTALKFLAG = "SELECT * from usertalkflags where useridhash=?";
	static final int SQL_GET_EDITUSERTALKFLAG_ID = 113;
	static final String SQL_INSERT_EDITUSERTALKFLAG = "INSERT into usertalkflags (useridhash,flagid,flg,value) values (?,?,?,?)";
	static final int SQL_INSERT_EDITUSERTALKFLAG_ID = 114;
	static final String SQL_DELETE_EDITUSERTALKFLAG = "DELETE from usertalkflags where useridhash=?";
	static final int SQL_DELETE_EDITUSERTALKFLAG_ID = 115;

	static final String SQL_GETCQUESTKEYLIST = "SELECT questkey from collaboquesttotal where questid=? order by questkey asc";
	static final int SQL_GETCQUESTKEYLIST_ID = 116;

	static final String SQL_GETCQUESTKEY = "SELECT questkey from collaboquesttotal";
	static final int SQL_GETCQUESTKEY_ID = 117;

	static final String SQL_GET_HWID = "SELECT * from usermachines where hwid=?";
	static final int SQL_GET_HWID_ID = 120;
	static final String SQL_UPDATE_HWID = "REPLACE into usermachines (useridhash, userid, hwid, locked) values (?,?,?,?)";
}
