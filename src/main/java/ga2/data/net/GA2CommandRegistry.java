/*
 * Keeps one process-wide table that maps command name strings to integer command ids, filled by
 * the static initializer and read through two lookups. Names are unique keys but ids are not: many
 * names share one id. When a name is registered again, the repeat is dropped, so the first id
 * given to a name is the one kept. getID turns a name into its id and answers 0 for an unknown
 * name; getCommand scans the whole table the other way and joins every name that carries a given
 * id. Both lookups, and registerCommand on a conflicting duplicate, print to standard error and
 * dump the current stack instead of throwing.
 */
package ga2.data.net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All members are static, so every caller shares the same map without creating an instance. The
 * JVM runs the static block before any static method here can run, so the table is already filled
 * when the first lookup arrives.
 */
public class GA2CommandRegistry {
    /**
     * Keyed by command name, with the id as the value. A HashMap keeps no insertion order, so
     * anything that iterates it, such as getCommand, sees the entries in an unspecified order.
     * Only registerCommand writes to it.
     */
    private static final HashMap<String, Integer> commands = new HashMap<>();

    static {
        // Each call goes through registerCommand, so the usual duplicate rules apply. A name seen
        // again with the same id is ignored. A name seen again with a different id is reported but
        // keeps its first id. Ids are written as decimal, hex or negative literals; the registry
        // stores them all as plain ints and gives no meaning to their sign or size.
        GA2CommandRegistry.registerCommand("login", 0xB1);
        GA2CommandRegistry.registerCommand("logout", 0xB0);
        GA2CommandRegistry.registerCommand("enter", 3);
        GA2CommandRegistry.registerCommand("exit", 4);
        GA2CommandRegistry.registerCommand("channelswitch", 5);
        // Negative ids are stored and compared like any other int, so a reverse lookup of -7
        // matches servertime in exactly the same way as a positive id would.
        GA2CommandRegistry.registerCommand("servertime", -7);
        GA2CommandRegistry.registerCommand("weekid", -8);
        GA2CommandRegistry.registerCommand("getdiff_fs_i", -9);
        // The registry treats 9 and -9 as unrelated ids: a lookup for 9 never matches
        // getdiff_fs_i, and a lookup for -9 never matches getdiff_fs.
        GA2CommandRegistry.registerCommand("getdiff_fs", 9);
        GA2CommandRegistry.registerCommand("get_updates", -6);
        GA2CommandRegistry.registerCommand("get_users", 10);
        GA2CommandRegistry.registerCommand("get_users_uid", 11);
        GA2CommandRegistry.registerCommand("get_status_uid", -12);
        GA2CommandRegistry.registerCommand("get_skin", 13);
        GA2CommandRegistry.registerCommand("get_guilds", 14);
        GA2CommandRegistry.registerCommand("search_name", -15);
        // 0xB2 is the int 178. Hex and decimal literals fall into the same int space, so a reverse
        // lookup of 178 finds get_userrec whichever way the number was written.
        GA2CommandRegistry.registerCommand("get_userrec", 0xB2);
        GA2CommandRegistry.registerCommand("get_useritems", 17);
        GA2CommandRegistry.registerCommand("get_guildinfos", 18);
        GA2CommandRegistry.registerCommand("get_dueldata", -19);
        GA2CommandRegistry.registerCommand("get_dueldata_allentry", 28);
        GA2CommandRegistry.registerCommand("get_iteminfo", 48);
        GA2CommandRegistry.registerCommand("get_mydata", -20);
        GA2CommandRegistry.registerCommand("write_mydata", 21);
        GA2CommandRegistry.registerCommand("charamake", 22);
        GA2CommandRegistry.registerCommand("chararemake", 27);
        GA2CommandRegistry.registerCommand("send_clientlog", 23);
        GA2CommandRegistry.registerCommand("rmcharge", 0xB3);
        GA2CommandRegistry.registerCommand("rmcharge_charge", 0xB4);
        GA2CommandRegistry.registerCommand("rmcharge_check", 0xB5);
        GA2CommandRegistry.registerCommand("getrm", 0xB6);
        GA2CommandRegistry.registerCommand("charashot", 25);
        GA2CommandRegistry.registerCommand("finish_reward", 26);
        GA2CommandRegistry.registerCommand("progress_myroom", 29);
        GA2CommandRegistry.registerCommand("get_myroomsetting", 46);
        GA2CommandRegistry.registerCommand("check_mydata", 47);
        GA2CommandRegistry.registerCommand("get_events", -30);
        GA2CommandRegistry.registerCommand("get_channels", -31);
        GA2CommandRegistry.registerCommand("get_channelnums", -32);
        GA2CommandRegistry.registerCommand("get_lounges", -33);
        GA2CommandRegistry.registerCommand("get_playbacklist", -34);
        GA2CommandRegistry.registerCommand("get_playbackdata", 35);
        GA2CommandRegistry.registerCommand("get_radiolist", -36);
        GA2CommandRegistry.registerCommand("get_bonusinfo", -37);
        GA2CommandRegistry.registerCommand("change_condition", -39);
        GA2CommandRegistry.registerCommand("make_room", 40);
        GA2CommandRegistry.registerCommand("get_myroom", 41);
        GA2CommandRegistry.registerCommand("get_guildroom", 42);
        GA2CommandRegistry.registerCommand("invite_goto", -43);
        GA2CommandRegistry.registerCommand("accept_goto", -44);
        GA2CommandRegistry.registerCommand("reject_goto", -45);
        GA2CommandRegistry.registerCommand("chat", -50);
        // tell is given -170 here and again further down with the same value; only this first call
        // changes the map.
        GA2CommandRegistry.registerCommand("tell", -170);
        GA2CommandRegistry.registerCommand("partytell", -171);
        GA2CommandRegistry.registerCommand("allchannel_chat", -53);
        GA2CommandRegistry.registerCommand("gmallchannel_chat", -57);
        GA2CommandRegistry.registerCommand("guildtell", 54);
        GA2CommandRegistry.registerCommand("non_replyable", -172);
        GA2CommandRegistry.registerCommand("invite_friend", -60);
        GA2CommandRegistry.registerCommand("accept_friend", -61);
        GA2CommandRegistry.registerCommand("reject_friend", -62);
        GA2CommandRegistry.registerCommand("remove_friend", 63);
        GA2CommandRegistry.registerCommand("add_ignore", -64);
        GA2CommandRegistry.registerCommand("remove_ignore", -65);
        GA2CommandRegistry.registerCommand("invite_trade", -70);
        GA2CommandRegistry.registerCommand("accept_trade", -71);
        GA2CommandRegistry.registerCommand("reject_trade", -72);
        GA2CommandRegistry.registerCommand("trade_update", -174);
        GA2CommandRegistry.registerCommand("trade_cancel", -74);
        GA2CommandRegistry.registerCommand("invite_guild", -80);
        GA2CommandRegistry.registerCommand("accept_guild", 81);
        GA2CommandRegistry.registerCommand("reject_guild", -82);
        GA2CommandRegistry.registerCommand("remove_guildmember", 83);
        GA2CommandRegistry.registerCommand("set_guildauth", 84);
        GA2CommandRegistry.registerCommand("set_guildmemo", 85);
        GA2CommandRegistry.registerCommand("set_guildicon", 86);
        GA2CommandRegistry.registerCommand("set_guildlayout", 87);
        GA2CommandRegistry.registerCommand("buy_guildgoods", 88);
        GA2CommandRegistry.registerCommand("donate_guild", 89);
        GA2CommandRegistry.registerCommand("get_guilddata", 91);
        GA2CommandRegistry.registerCommand("invite_game", -99);
        GA2CommandRegistry.registerCommand("invite_game_lounge", -98);
        GA2CommandRegistry.registerCommand("newmail", 107);
        GA2CommandRegistry.registerCommand("getmail", 100);
        GA2CommandRegistry.registerCommand("sendmail", 101);
        GA2CommandRegistry.registerCommand("deletemail", 102);
        GA2CommandRegistry.registerCommand("openpresent", 103);
        GA2CommandRegistry.registerCommand("opensomepresent", 105);
        GA2CommandRegistry.registerCommand("sendguildmail", 104);
        GA2CommandRegistry.registerCommand("sellmailpresent", 106);
        GA2CommandRegistry.registerCommand("get_bbslist", 110);
        GA2CommandRegistry.registerCommand("get_bbsthread", 111);
        GA2CommandRegistry.registerCommand("write_bbs", 112);
        GA2CommandRegistry.registerCommand("new_bbsthread", 113);
        GA2CommandRegistry.registerCommand("delete_bbsthread", 114);
        GA2CommandRegistry.registerCommand("delete_bbscomment", 115);
        GA2CommandRegistry.registerCommand("buy", 120);
        GA2CommandRegistry.registerCommand("buy_special", 122);
        GA2CommandRegistry.registerCommand("sell", 121);
        GA2CommandRegistry.registerCommand("gacha", 124);
        GA2CommandRegistry.registerCommand("is_free_gacha", 135);
        GA2CommandRegistry.registerCommand("bingo", 133);
        GA2CommandRegistry.registerCommand("serial", 125);
        GA2CommandRegistry.registerCommand("buy_present", 126);
        GA2CommandRegistry.registerCommand("happyset", 127);
        GA2CommandRegistry.registerCommand("get_shoplineup", 128);
        GA2CommandRegistry.registerCommand("get_gachalineup", 129);
        GA2CommandRegistry.registerCommand("getgachaitems", 139);
        GA2CommandRegistry.registerCommand("get_myprogress", 130);
        GA2CommandRegistry.registerCommand("get_weeklyranking", 131);
        GA2CommandRegistry.registerCommand("get_totalranking", 132);
        GA2CommandRegistry.registerCommand("getguildbattleprogress", 134);
        GA2CommandRegistry.registerCommand("enable_party", -140);
        GA2CommandRegistry.registerCommand("make_party", -141);
        GA2CommandRegistry.registerCommand("list_party", -142);
        GA2CommandRegistry.registerCommand("entry_party", -143);
        GA2CommandRegistry.registerCommand("leave_party", -144);
        GA2CommandRegistry.registerCommand("invite_party", -145);
        GA2CommandRegistry.registerCommand("accept_party", -146);
        GA2CommandRegistry.registerCommand("reject_party", -147);
        GA2CommandRegistry.registerCommand("accept_party_apply", -148);
        GA2CommandRegistry.registerCommand("reject_party_apply", -149);
        GA2CommandRegistry.registerCommand("remove_party", -150);
        GA2CommandRegistry.registerCommand("call_party", -152);
        GA2CommandRegistry.registerCommand("traning_party", 153);
        GA2CommandRegistry.registerCommand("match_party", -154);
        GA2CommandRegistry.registerCommand("get_userreclist", 160);
        GA2CommandRegistry.registerCommand("set_informexpireditemtime", -161);
        GA2CommandRegistry.registerCommand("gm_kick", -200);
        GA2CommandRegistry.registerCommand("gm_get_restrict", 201);
        GA2CommandRegistry.registerCommand("gm_restrict", -202);
        GA2CommandRegistry.registerCommand("gm_transfer", -204);
        GA2CommandRegistry.registerCommand("gm_notice", 203);
        GA2CommandRegistry.registerCommand("gm_reset_items", 205);
        GA2CommandRegistry.registerCommand("gm_set_skill", 206);
        GA2CommandRegistry.registerCommand("get_skinbbs", 210);
        GA2CommandRegistry.registerCommand("write_skinbbs", 211);
        GA2CommandRegistry.registerCommand("update_skinbbs", 212);
        GA2CommandRegistry.registerCommand("delete_skinbbs", 213);
        GA2CommandRegistry.registerCommand("setup_roten", 215);
        GA2CommandRegistry.registerCommand("enter_roten", 216);
        GA2CommandRegistry.registerCommand("close_roten", 218);
        GA2CommandRegistry.registerCommand("buyitem_roten", 219);
        GA2CommandRegistry.registerCommand("leave_roten", 221);
        GA2CommandRegistry.registerCommand("tell_roten", 223);
        GA2CommandRegistry.registerCommand("glshop_enter", 224);
        GA2CommandRegistry.registerCommand("glshop_leave", 225);
        GA2CommandRegistry.registerCommand("glshop_buy", 226);
        GA2CommandRegistry.registerCommand("duel_enter", 230);
        GA2CommandRegistry.registerCommand("duel_setcondition", 231);
        GA2CommandRegistry.registerCommand("duel_getlist", -232);
        GA2CommandRegistry.registerCommand("duel_challenge", 233);
        GA2CommandRegistry.registerCommand("duel_setrematch", 234);
        GA2CommandRegistry.registerCommand("duel_getrematch", 235);
        GA2CommandRegistry.registerCommand("duel_getentry", 236);
        GA2CommandRegistry.registerCommand("duel_getlognames", 237);
        GA2CommandRegistry.registerCommand("duel_setrandom", 238);
        GA2CommandRegistry.registerCommand("duel_challengereq", 239);
        GA2CommandRegistry.registerCommand("use_item", 240);
        GA2CommandRegistry.registerCommand("use_gallipot", 250);
        GA2CommandRegistry.registerCommand("get_cquestvalue", 241);
        GA2CommandRegistry.registerCommand("update_cquest", 242);
        GA2CommandRegistry.registerCommand("get_questranking", 243);
        GA2CommandRegistry.registerCommand("get_cquestkey", 244);
        GA2CommandRegistry.registerCommand("get_cquestendday", 264);
        GA2CommandRegistry.registerCommand("get_cquestkeylist", 263);
        GA2CommandRegistry.registerCommand("cquesttrade", 275);
        GA2CommandRegistry.registerCommand("swap_items", 245);
        GA2CommandRegistry.registerCommand("update_gachaprizecount", 246);
        GA2CommandRegistry.registerCommand("get_gachaprizecount", 247);
        GA2CommandRegistry.registerCommand("notice_gacha", 0xAD);
        GA2CommandRegistry.registerCommand("update_first_logintime", 249);
        GA2CommandRegistry.registerCommand("check_hwid", 262);
        GA2CommandRegistry.registerCommand("mix_skill", 265);
        GA2CommandRegistry.registerCommand("alchemy", 266);
        GA2CommandRegistry.registerCommand("open_potential", 273);
        GA2CommandRegistry.registerCommand("close_potential", 274);
        // Ids above 10000 are stored like any other int. getfcmlevel, buildorderurl and
        // realnamecheck are registered again further down with the same values, and those later
        // calls change nothing.
        GA2CommandRegistry.registerCommand("getfcmlevel", 10001);
        GA2CommandRegistry.registerCommand("buildorderurl", 10002);
        GA2CommandRegistry.registerCommand("sdoamoney", 10003);
        GA2CommandRegistry.registerCommand("realnamecheck", 10004);
        GA2CommandRegistry.registerCommand("get_logintimereward", 251);
        GA2CommandRegistry.registerCommand("get_loginpresent", 259);
        GA2CommandRegistry.registerCommand("get_loginpresentreward", 252);
        GA2CommandRegistry.registerCommand("get_calendar_adminmessage", 253);
        GA2CommandRegistry.registerCommand("get_calendarpoint", 254);
        GA2CommandRegistry.registerCommand("update_calendarflag", 0xAF);
        GA2CommandRegistry.registerCommand("get_calendarpointreward", 256);
        GA2CommandRegistry.registerCommand("get_calendarflag", 257);
        GA2CommandRegistry.registerCommand("get_logintimerewardtimes", 258);
        GA2CommandRegistry.registerCommand("get_comebacktimereward", 260);
        GA2CommandRegistry.registerCommand("get_continuousloginday", 261);
        GA2CommandRegistry.registerCommand("get_nicknametalkpt", 267);
        GA2CommandRegistry.registerCommand("get_selectitem", 268);
        GA2CommandRegistry.registerCommand("buy_quest", 269);
        GA2CommandRegistry.registerCommand("get_checkscore", 270);
        GA2CommandRegistry.registerCommand("get_gameroominfo", 271);
        GA2CommandRegistry.registerCommand("get_connectip", 272);
        GA2CommandRegistry.registerCommand("automatch_entry", 276);
        GA2CommandRegistry.registerCommand("automatch_reject", 277);
        GA2CommandRegistry.registerCommand("automatch_num", 278);
        GA2CommandRegistry.registerCommand("guildbattle_entry", 287);
        GA2CommandRegistry.registerCommand("guildbattle_reject", 288);
        GA2CommandRegistry.registerCommand("guildbattle_num", 289);
        GA2CommandRegistry.registerCommand("get_servertime", -279);
        GA2CommandRegistry.registerCommand("check_allquest", 280);
        GA2CommandRegistry.registerCommand("mergename", 281);
        GA2CommandRegistry.registerCommand("get_dbpw", 282);
        GA2CommandRegistry.registerCommand("gg_sendtoserver", -283);
        GA2CommandRegistry.registerCommand("write_sc_items", 284);
        GA2CommandRegistry.registerCommand("account_registration", 285);
        GA2CommandRegistry.registerCommand("fairygacha", 286);
        GA2CommandRegistry.registerCommand("vote_questionary", 290);
        GA2CommandRegistry.registerCommand("check_equip", 291);
        GA2CommandRegistry.registerCommand("get_randomitem", 292);
        GA2CommandRegistry.registerCommand("get_questpresentitem", 293);
        GA2CommandRegistry.registerCommand("set_questgiveitem", 294);
        GA2CommandRegistry.registerCommand("notifyendyutorial", 295);
        // From here on the names keep coming, but many ids repeat values already used above under
        // other names. Because the map is keyed by name, both entries stay. For instance,
        // update_userdata takes -1 here and getweek later takes -1 too, so getCommand(-1) returns
        // both names.
        GA2CommandRegistry.registerCommand("update_userdata", -1);
        // tell already holds -170 from above. registerCommand sees the same id and returns without
        // a message, so this line leaves the table unchanged.
        GA2CommandRegistry.registerCommand("tell", -170);
        GA2CommandRegistry.registerCommand("new_message", -11);
        GA2CommandRegistry.registerCommand("partytell", -171);
        GA2CommandRegistry.registerCommand("non_replyable", -172);
        GA2CommandRegistry.registerCommand("notice", 16);
        GA2CommandRegistry.registerCommand("notice_gacha", 0xAD);
        // friend_invited gets -20, the id that get_mydata already holds. getCommand(-20) therefore
        // returns two quoted names separated by a comma, in HashMap iteration order.
        GA2CommandRegistry.registerCommand("friend_invited", -20);
        GA2CommandRegistry.registerCommand("friend_accepted", -21);
        GA2CommandRegistry.registerCommand("friend_rejected", -22);
        GA2CommandRegistry.registerCommand("trade_invited", -30);
        GA2CommandRegistry.registerCommand("trade_start", -31);
        GA2CommandRegistry.registerCommand("trade_rejected", -32);
        GA2CommandRegistry.registerCommand("trade_update", -174);
        GA2CommandRegistry.registerCommand("trade_canceled", -34);
        GA2CommandRegistry.registerCommand("trade_finished", -35);
        GA2CommandRegistry.registerCommand("game_invited", -40);
        GA2CommandRegistry.registerCommand("game_draft_invited", -41);
        GA2CommandRegistry.registerCommand("guild_invited", -51);
        GA2CommandRegistry.registerCommand("guild_accepted", -52);
        GA2CommandRegistry.registerCommand("guild_rejected", -53);
        GA2CommandRegistry.registerCommand("guild_removed", -54);
        GA2CommandRegistry.registerCommand("party_apply", -60);
        GA2CommandRegistry.registerCommand("party_invited", -61);
        GA2CommandRegistry.registerCommand("party_rejected", -64);
        GA2CommandRegistry.registerCommand("party_rejected_apply", -67);
        GA2CommandRegistry.registerCommand("party_removed", -69);
        GA2CommandRegistry.registerCommand("party_called", -70);
        GA2CommandRegistry.registerCommand("party_memberjoin", -71);
        GA2CommandRegistry.registerCommand("party_memberremove", -72);
        GA2CommandRegistry.registerCommand("enforced_logout", -80);
        GA2CommandRegistry.registerCommand("enforced_transfer", 81);
        // restrict shares 4 with exit, and op_get and glsloadinfo take 4 later. getID("restrict")
        // still answers 4, because lookups by name are unaffected by shared ids.
        GA2CommandRegistry.registerCommand("restrict", 4);
        GA2CommandRegistry.registerCommand("duplicated_logout", -83);
        GA2CommandRegistry.registerCommand("roten_update", 85);
        GA2CommandRegistry.registerCommand("roten_close", 86);
        GA2CommandRegistry.registerCommand("roten_tell", 87);
        GA2CommandRegistry.registerCommand("glshop_update", 88);
        GA2CommandRegistry.registerCommand("goto_invited", -90);
        GA2CommandRegistry.registerCommand("goto_accepted", 91);
        GA2CommandRegistry.registerCommand("goto_rejected", 92);
        GA2CommandRegistry.registerCommand("duel_start", 95);
        GA2CommandRegistry.registerCommand("duel_accept", 96);
        GA2CommandRegistry.registerCommand("update_calendarflag", 0xAF);
        GA2CommandRegistry.registerCommand("user_logout", 106);
        GA2CommandRegistry.registerCommand("sdoaurltoclient", 1000);
        GA2CommandRegistry.registerCommand("gpkcode", -1001);
        GA2CommandRegistry.registerCommand("gg_sendtoclient", -105);
        GA2CommandRegistry.registerCommand("stage_match", 103);
        GA2CommandRegistry.registerCommand("set_mark", 107);
        GA2CommandRegistry.registerCommand("ping", 300);
        // get is registered with 2 here and several more times below, always with 2, so only this
        // first call stores anything. purchaselog, gettotallist and getgachalineup also take 2, so
        // getCommand(2) lists four names.
        GA2CommandRegistry.registerCommand("get", 2);
        GA2CommandRegistry.registerCommand("write", 3);
        GA2CommandRegistry.registerCommand("elog_reset", 10);
        GA2CommandRegistry.registerCommand("elog_reset_all", 11);
        GA2CommandRegistry.registerCommand("elog_packets", 12);
        GA2CommandRegistry.registerCommand("elog_packets_all", 13);
        GA2CommandRegistry.registerCommand("elog_detail", 14);
        GA2CommandRegistry.registerCommand("stresstest_start", 30);
        GA2CommandRegistry.registerCommand("stresstest_end", 31);
        GA2CommandRegistry.registerCommand("gc", 15);
        GA2CommandRegistry.registerCommand("getplayers", 32);
        GA2CommandRegistry.registerCommand("noticeall", 18);
        GA2CommandRegistry.registerCommand("build_totalranking", 20);
        GA2CommandRegistry.registerCommand("build_guildranking", 21);
        GA2CommandRegistry.registerCommand("chenable", 34);
        GA2CommandRegistry.registerCommand("chdisable", 35);
        // Second registration of logout with 0xB0. It matches the stored id, so it is skipped
        // without a message.
        GA2CommandRegistry.registerCommand("logout", 0xB0);
        GA2CommandRegistry.registerCommand("writeback_userdata", 33);
        GA2CommandRegistry.registerCommand("load_fluid_setting", 37);
        GA2CommandRegistry.registerCommand("server_setting", 38);
        GA2CommandRegistry.registerCommand("invasion", 40);
        GA2CommandRegistry.registerCommand("set_calendar_adminmessage", 41);
        GA2CommandRegistry.registerCommand("applyshoplineup", 50);
        GA2CommandRegistry.registerCommand("applygachalineup", 51);
        GA2CommandRegistry.registerCommand("tsf_enter", 101);
        GA2CommandRegistry.registerCommand("tsf_create", 102);
        GA2CommandRegistry.registerCommand("reload_ipnetmask", 60);
        GA2CommandRegistry.registerCommand("get_dbcache_guilddata", 151);
        // new gets 1, and the name appears twice more below with 1. userlog, set and getshoplineup
        // also take 1, so the id 1 maps back to four names.
        GA2CommandRegistry.registerCommand("new", 1);
        GA2CommandRegistry.registerCommand("get", 2);
        GA2CommandRegistry.registerCommand("op", 3);
        GA2CommandRegistry.registerCommand("op_get", 4);
        GA2CommandRegistry.registerCommand("get_bbslist", 110);
        GA2CommandRegistry.registerCommand("get_bbsthread", 111);
        GA2CommandRegistry.registerCommand("write_bbs", 112);
        GA2CommandRegistry.registerCommand("new_bbsthread", 113);
        GA2CommandRegistry.registerCommand("delete_bbsthread", 114);
        GA2CommandRegistry.registerCommand("delete_bbscomment", 115);
        GA2CommandRegistry.registerCommand("change_name", 11);
        GA2CommandRegistry.registerCommand("check_duplicate_name", 12);
        GA2CommandRegistry.registerCommand("userlog", 1);
        GA2CommandRegistry.registerCommand("purchaselog", 2);
        GA2CommandRegistry.registerCommand("moneychargelog", 3);
        GA2CommandRegistry.registerCommand("set", 1);
        GA2CommandRegistry.registerCommand("get", 2);
        GA2CommandRegistry.registerCommand("getweek", -1);
        GA2CommandRegistry.registerCommand("gettotallist", 2);
        GA2CommandRegistry.registerCommand("getweeklylist", 10);
        GA2CommandRegistry.registerCommand("getuserprogress", -11);
        GA2CommandRegistry.registerCommand("accumprogress", -12);
        GA2CommandRegistry.registerCommand("acrivateuser", 13);
        GA2CommandRegistry.registerCommand("deacrivateuser", 14);
        GA2CommandRegistry.registerCommand("refleshranking", 20);
        GA2CommandRegistry.registerCommand("update_guildbattleperiod", 15);
        GA2CommandRegistry.registerCommand("getguildbattleprogress", 134);
        GA2CommandRegistry.registerCommand("getshoplineup", 1);
        GA2CommandRegistry.registerCommand("getgachalineup", 2);
        GA2CommandRegistry.registerCommand("getgachaitems", 139);
        GA2CommandRegistry.registerCommand("glsloadinfo", 4);
        GA2CommandRegistry.registerCommand("glsnewstatus", 5);
        GA2CommandRegistry.registerCommand("glsopenshop", 6);
        GA2CommandRegistry.registerCommand("glscloseshop", 7);
        GA2CommandRegistry.registerCommand("glsbuyitem", 8);
        GA2CommandRegistry.registerCommand("glsnextid", 9);
        GA2CommandRegistry.registerCommand("setemail", 10);
        GA2CommandRegistry.registerCommand("getuserid", 11);
        GA2CommandRegistry.registerCommand("setpinginfo", 16);
        // new and get repeat their earlier ids and are dropped. delete is a name not seen before,
        // so it is stored with 3.
        GA2CommandRegistry.registerCommand("new", 1);
        GA2CommandRegistry.registerCommand("get", 2);
        GA2CommandRegistry.registerCommand("delete", 3);
        GA2CommandRegistry.registerCommand("charashot", 25);
        GA2CommandRegistry.registerCommand("myroomshot", 5);
        GA2CommandRegistry.registerCommand("connect_slave", 6);
        GA2CommandRegistry.registerCommand("slave_new", 7);
        GA2CommandRegistry.registerCommand("slave_delete", 8);
        GA2CommandRegistry.registerCommand("new", 1);
        GA2CommandRegistry.registerCommand("get", 2);
        GA2CommandRegistry.registerCommand("write", 3);
        // login and logout repeat the ids they were first given, so both calls leave the map
        // unchanged.
        GA2CommandRegistry.registerCommand("login", 0xB1);
        GA2CommandRegistry.registerCommand("logout", 0xB0);
        GA2CommandRegistry.registerCommand("checkname", 6);
        GA2CommandRegistry.registerCommand("getmail", 100);
        GA2CommandRegistry.registerCommand("newmail", 107);
        GA2CommandRegistry.registerCommand("sendmail", 101);
        GA2CommandRegistry.registerCommand("deletemail", 102);
        GA2CommandRegistry.registerCommand("openpresent", 103);
        GA2CommandRegistry.registerCommand("get_userinfos", 11);
        GA2CommandRegistry.registerCommand("get_userrec", 0xB2);
        GA2CommandRegistry.registerCommand("getmyroom", 13);
        GA2CommandRegistry.registerCommand("writemyroom", 14);
        GA2CommandRegistry.registerCommand("logincancel", 15);
        GA2CommandRegistry.registerCommand("userm", 16);
        GA2CommandRegistry.registerCommand("rmcharge", 0xB3);
        GA2CommandRegistry.registerCommand("rmcharge_check", 0xB5);
        GA2CommandRegistry.registerCommand("rmcharge_charge", 0xB4);
        GA2CommandRegistry.registerCommand("getrm", 0xB6);
        GA2CommandRegistry.registerCommand("restrict", 4);
        GA2CommandRegistry.registerCommand("get_loginlock", 48);
        GA2CommandRegistry.registerCommand("release_loginlock", 49);
        GA2CommandRegistry.registerCommand("serialcheck", 20);
        GA2CommandRegistry.registerCommand("serialuse", 21);
        GA2CommandRegistry.registerCommand("get_useritems", 17);
        GA2CommandRegistry.registerCommand("buypresent", 23);
        GA2CommandRegistry.registerCommand("get_present", 24);
        GA2CommandRegistry.registerCommand("present_opened", 25);
        GA2CommandRegistry.registerCommand("somepresent_opened", 29);
        GA2CommandRegistry.registerCommand("somepresent_sell", 39);
        GA2CommandRegistry.registerCommand("sendguildmail", 104);
        GA2CommandRegistry.registerCommand("flush", 30);
        GA2CommandRegistry.registerCommand("logoutusers", 31);
        GA2CommandRegistry.registerCommand("get_skinbbs", 210);
        GA2CommandRegistry.registerCommand("write_skinbbs", 211);
        GA2CommandRegistry.registerCommand("update_skinbbs", 212);
        GA2CommandRegistry.registerCommand("sold_skinbbs", 35);
        GA2CommandRegistry.registerCommand("delete_skinbbs", 213);
        GA2CommandRegistry.registerCommand("checkbuy_skinbbs", 37);
        GA2CommandRegistry.registerCommand("ismaxregister_skinbbs", 38);
        GA2CommandRegistry.registerCommand("get_userdueldatalist", 40);
        GA2CommandRegistry.registerCommand("get_userreclist", 160);
        GA2CommandRegistry.registerCommand("get_specialranks", 42);
        GA2CommandRegistry.registerCommand("clear_usercache", 43);
        GA2CommandRegistry.registerCommand("getmyroom_withoutud", 47);
        GA2CommandRegistry.registerCommand("update_cquest", 242);
        GA2CommandRegistry.registerCommand("get_cquestvalue", 241);
        GA2CommandRegistry.registerCommand("get_questranking", 243);
        GA2CommandRegistry.registerCommand("get_cquestkey", 244);
        GA2CommandRegistry.registerCommand("get_cquestendday", 264);
        GA2CommandRegistry.registerCommand("get_cquestkeylist", 263);
        GA2CommandRegistry.registerCommand("update_gachaprizecount", 246);
        GA2CommandRegistry.registerCommand("get_gachaprizecount", 247);
        GA2CommandRegistry.registerCommand("update_first_logintime", 249);
        GA2CommandRegistry.registerCommand("prelogin", 53);
        GA2CommandRegistry.registerCommand("buildorderurl", 10002);
        GA2CommandRegistry.registerCommand("getfcmlevel", 10001);
        GA2CommandRegistry.registerCommand("realnamecheck", 10004);
        GA2CommandRegistry.registerCommand("get_logintimereward", 251);
        GA2CommandRegistry.registerCommand("get_loginpresent", 259);
        GA2CommandRegistry.registerCommand("get_loginpresentreward", 252);
        GA2CommandRegistry.registerCommand("get_calendarpoint", 254);
        GA2CommandRegistry.registerCommand("update_calendarflag", 0xAF);
        GA2CommandRegistry.registerCommand("get_calendarpointreward", 256);
        GA2CommandRegistry.registerCommand("get_calendarflag", 257);
        GA2CommandRegistry.registerCommand("get_logintimerewardtimes", 258);
        GA2CommandRegistry.registerCommand("get_continuousloginday", 261);
        GA2CommandRegistry.registerCommand("get_connectip", 272);
        GA2CommandRegistry.registerCommand("create_connectid", 273);
        GA2CommandRegistry.registerCommand("get_connectid", 274);
        GA2CommandRegistry.registerCommand("check_hwid", 262);
        GA2CommandRegistry.registerCommand("mergename", 281);
        GA2CommandRegistry.registerCommand("get_login_flag", 70);
        GA2CommandRegistry.registerCommand("account_registration", 285);
        GA2CommandRegistry.registerCommand("account_registration_ipcheck", 286);
        GA2CommandRegistry.registerCommand("update_guildid", 72);
        GA2CommandRegistry.registerCommand("get_guildid", 73);
        GA2CommandRegistry.registerCommand("add_friend", 74);
        GA2CommandRegistry.registerCommand("get_names", 75);
        GA2CommandRegistry.registerCommand("vote_questionary", 290);
        // The sync_ names use ids from -1002 to -1006, next to the -1001 given to gpkcode. Ids
        // below -1000 are handled the same way as any other value.
        GA2CommandRegistry.registerCommand("sync_get_loginlock", -1004);
        GA2CommandRegistry.registerCommand("sync_release_loginlock", -1005);
        GA2CommandRegistry.registerCommand("sync_login", -1002);
        GA2CommandRegistry.registerCommand("sync_logout", -1003);
        // Last registration. Once the block finishes, class initialization is complete and the map
        // holds one entry for each distinct name listed above.
        GA2CommandRegistry.registerCommand("sync_data", -1006);
    }

    /**
     * Adds a name-to-id pair unless the name is already present. The duplicate handling decides
     * which id wins: an earlier registration is never replaced, and a later call with a different
     * id is only reported.
     */
    public static void registerCommand(String command, int cmdid) {
        // This check runs before put so that a stored id is never overwritten, whether the repeat
        // matches or not.
        if (commands.containsKey(command)) {
            // commands.get returns an Integer, which is unboxed before != compares it with the
            // int, so this is a numeric comparison, not a reference one. Re-registering get with 2
            // compares 2 with 2 and falls through to a quiet return.
            if (commands.get(command) != cmdid) {
                // The message shows the command and the new id that was refused, not the stored
                // one. The stack dump shows which caller tried to register it.
                System.err.println(new StringBuilder("[CommandRegistory#getID] duplicate command !!! : ").append(command).append(", ").append(cmdid).toString());
                Thread.dumpStack();
            }
            // Returning here for both matching and conflicting ids means a conflict is logged but
            // never thrown, so class initialization carries on through the rest of the block.
            return;
        }
        // Lookups compare ids by value, so the way the id is boxed here has no effect on later
        // results.
        commands.put(command, new Integer(cmdid));
    }

    /**
     * Maps a name to its id with one hash lookup. An unknown name does not throw: the method logs
     * it, dumps the stack and returns 0, so callers receive 0 rather than an exception.
     */
    public static int getID(String command) {
        // get returns null for any name never registered.
        Integer id = commands.get(command);
        // A null result is handled here, before unboxing, so the missing-name case cannot raise a
        // NullPointerException.
        if (id == null) {
            System.err.println(new StringBuilder("[CommandRegistory#getID] unknown command !!! : ").append(command).toString());
            Thread.dumpStack();
            return 0;
        }
        // Auto-unboxing turns the stored Integer into the int result; null was ruled out just
        // above.
        return id;
    }

    /**
     * Reverse lookup. Because ids are not unique, it walks every entry and collects all names with
     * the given id, so each call costs one pass over the whole table. For 0xB0 the result is
     * "logout" including its double quotes. For a shared id the quoted names are joined with a
     * comma and space, in HashMap iteration order, which is not the order of registration.
     */
    public static String getCommand(int cmdid) {
        // Starts empty so that a non-zero length later means at least one name matched.
        String cmd = "";
        // The raw Iterator and Map.Entry types require the casts below. Each value is an Integer,
        // because registerCommand is the only writer and it stores only Integer values.
        Iterator it = commands.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Unboxing to int makes the == below a numeric comparison.
            int val = (Integer) entry.getValue();
            if (val == cmdid) {
                // A separator is added only before the second and later matches, so a single match
                // produces no comma.
                if (cmd.length() > 0) {
                    cmd += ", ";
                }
                // Each name is wrapped in double quotes. For id 1, cmd might grow from "new" to
                // "new", "set" and then on through the other names with that id, in whatever order
                // the map yields them.
                cmd += "\"" + (String) entry.getKey() + "\"";
            }
        }
        // Non-empty means at least one name carried the id.
        if (cmd.length() > 0) {
            return cmd;
        }
        // No name matched. The method logs the id, dumps the stack and then returns null rather
        // than the empty string built above, so callers must be ready for null.
        System.err.println(new StringBuilder("[CommandRegistory#getID] unknown commandid !!! : ").append(cmdid).toString());
        Thread.dumpStack();
        return null;
    }
}
