package ga2.server;
import ga2.data.AbilityData;
import ga2.data.DungeonData;
import ga2.data.GuardianData;
import ga2.data.ItemAdditionalData;
import ga2.data.QuestData;
import ga2.data.RandomTreasure;
import ga2.data.StreetfightData;
import ga2.data.StyleData;
import ga2.data.TournamentData;
import ga2.data.TreasureTable;
import ga2.data.UnitedfightData;
import ga2.data.UserData;
import ga2.data.UserGuardianData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserRank;
import ga2.data.net.UserLog;
import ga2.setting.GameSetting;
import ga2.stage.DuelReward;
import ga2.stage.GuardianReward;
import ga2.stage.StreetfightReward;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.TournamentReward;
import ga2.stage.quest.QuestOrderCompleter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.net.Terminal;
import raldelin.util.ServerTime;

public class ChannelServerEntry {

    ChannelServer ch;
    Terminal term;
    InetSocketAddress addr;
    private int entryid;
    private UserData userdata;
    Object savereward;
    private UserItems.Item[] lostitems; // ゲーム中で失ったアイテムの記録


    //ゲームの報酬をすべて書き込む
    public Object writeGameReward(Object o, boolean send) {
        ArrayList updates = new ArrayList();

        GameSetting set = GameSetting.getSetting();

        boolean write = false;

        UserData towrite;
        synchronized (this) {
            savereward = null;

            if (set.calendarenabled) {
                //カレンダーイベントまたはミッション管理
                updateCalendarFlag(o);
            }

            if (userdata.info.isGM()) {
                //GM権限ユーザの場合、賞金や賞金アイテムは配布されなくする
                UserInfo ui = userdata.info;
                String act, subinfo;
                UserLog ulog;

                //トーナメント
                if (o instanceof TournamentReward) {
                    TournamentReward r = (TournamentReward) o;
                    subinfo = Integer.toString(r.tourid) + "-" + Integer.toString(r.stageid);
                    ulog = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", subinfo).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (r.winitems != null) {
                        ulog.setItems(r.winitems, 0, 4, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    writeDividedItemsLog(r.winitems, 4, "tour", subinfo, false);

                } else if (o instanceof StreetfightReward) {
                    StreetfightReward r = (StreetfightReward) o;
                    act = set.getLounge(r.loungeid) instanceof UnitedfightData ? "unitedf" : "street";

                    ulog = (UserLog) new UserLog(ch.chid, userdata.userid, act, Integer.toString(r.loungeid)).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    ch.proc.getLogStorage().writeUserLog(ulog);

                    if (r.busternpcdropitem != null || r.busterednpc != null) {
                        ch.removeBusteredStreetNPC(ui.useridhash, r.loungeid, r.subroomid);
                    }
                }


                if (!(o instanceof GuardianReward)) {
                    return o;
                }

                GuardianReward r = (GuardianReward) o;

                synchronized (this) {
                    boolean isupdate = false;
                    if (r.dungeonItems != null) {
                        r.dungeonItems.applyChangedItems(userdata.items);
                        isupdate = true;
                    } else {
                        if (r.wpused > 0) {
                            userdata.decWeapon(r.wpused);
                            isupdate = true;
                        }
                    }

                    if (r.dungeonui != null) {
                        userdata.info.setDiff(r.dungeonui);
                    }

                    if (r.episodelist != null) {
                        userdata.guardian.episodelist = r.episodelist;
                        updates.add(userdata.guardian);
                    }

                    if (r.masterid == entryid) {
                        if (!r.realtimeuseticket && r.continueCount > 0) {
                            userdata.decItems(15, 23, r.continueCount);
                            isupdate = true;
                        }

                        if (r.clear) {
                            DungeonData dd = set.getGuardian().getDungeonData(r.playepisodeid);
                            if (dd != null && dd.floor != null) {
                                if ((dd.floor[r.floor].info & 0x80) == 0) {
                                    if (r.playepisodeid != 231 || r.floor < dd.getLastFloor()) {
                                        UserItems.Item esc = DungeonData.getEscapeItem();
                                        userdata.decItems(esc.kind, esc.id, esc.num);
                                        isupdate = true;
                                    }
                                }
                            }
                        }
                    }

                    if (r.startLvTix > 0) {
                        userdata.decItems(15, r.startLvTix, 1);
                        isupdate = true;
                    }

                    if (isupdate) {
                        updates.add(userdata.items);
                    }

                    if (r.episodelist == null && (r.masterid != entryid || r.continueCount <= 0)) {
                        return o;
                    }
                    writeGuardianLog(r);

                    towrite = (UserData) userdata.clone();
                }
            } //GM権限ユーザここまで
            else {
                UserInfo ui = userdata.info;

                //トーナメント報酬の場合
                if (o instanceof TournamentReward) {
                    TournamentReward r = (TournamentReward) o;
                    TournamentData td = set.getTournament(r.tourid);

                    if (td.isDogfight()) {
                        userdata.rec.addDogfihtReward(userdata, r);
                    } else {
                        userdata.rec.addTournamentReward(userdata, r);
                    }


                    userdata.quest = r.newquest;

                    if (userdata.addScore(r.getscore + r.bonus)) { //ランクが上昇した場合は,登録者へ報告.
                        if (GameSetting.isIDCUid(userdata.userid)) {
                            ChannelingServerConnector csc = new ChannelingServerConnector();
                            csc.sendEvent(userdata.userid, 3, set.rank.rankIndexOf(userdata.info.score));
                        }
                    }

                    userdata.items.addGameMoney(r.gamemoney);
                    UserRank ur = userdata.items.getUserRank(false);
                    if (ur != null) {
                        ur.progress(4, userdata.rec.getMasterStyleNum());
                    }

                    if (r.winitems != null) {
                        //獲得アイテムを検証して付与する
                        TournamentData.Stage stage = td.getStageDirect(r.stageid);
                        ArrayList items = stage.getTreasureTable(userdata.quest, r, AbilityData.hasAbility(ui, 102));

                        for (int l = 0; l < r.winitems.length; l++) {
                            try {
                                if (items != null && !TreasureTable.contain(items, r.winitems[l])) {
                                    System.out.println("writeGameReword TournamentReward invalid kind:" + r.winitems[l].kind + ", id:" + r.winitems[l].id + ", num:" + r.winitems[l].num);
                                    continue;
                                }
                                userdata.items.addItem(r.winitems[l]);
                            } catch (Exception ex) {
                                System.out.println("writeGameReward TournamentReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                            }
                        }
                    }
                    //realmoneyが変更された場合は保存
                    int oldrm = userdata.items.getRealMoney();

                    UserItems uitmp = this.updateRandomDropInfo(userdata.items, r.randiteminfo);
                    if (uitmp != null) {
                        userdata.items = uitmp;
                    }

                    if (r.randiteminfo2 != null) {
                        userdata.items = set.getRandomTreasure2().updateDropInfo(userdata.items, r.randiteminfo2);
                    }

                    if (oldrm != userdata.items.getRealMoney()) {
                        write = true;
                    }

                    userdata.decWeapon(r.wpused);

                    if (td.isDogfight()) {
                        _accumRanking(ui.useridhash, (byte) (r.team ? 11 : 10), r.getscore);
                    } else {
                        _accumRanking(ui.useridhash, (byte) (r.team ? 2 : 1), r.getscore);
                    }

                    if (ui.guild != 0) {
                        _guildscore(r.getscore);

                        if (r.tourid == 5) {
                            _guildbattlescore(r.getscore);
                        }
                    }

                    StyleData sd = set.getStyle(ui.style);
                    ui.stylelv = sd.getLevel(userdata.rec.getStyleExp(sd.group)); //styleランクアップ処理

                    userdata.items.newMedalCheck(r.getscore + r.bonus);

                    updates.add(ui);
                    updates.add(userdata.items);
                    updates.add(userdata.quest);
                    updates.add(userdata.rec);

                    //ログを記録
                    String subinfo = Integer.toString(r.tourid) + "-" + Integer.toString(r.stageid);
                    UserLog ulog = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", subinfo).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (r.winitems != null) {
                        ulog.setItems(r.winitems, 0, 4, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    writeDividedItemsLog(r.winitems, 4, "tour", subinfo, false);

                    UserItems.TerminableItem[] grt = RandomTreasure.getRandomTreasureItems(r.randiteminfo);
                    if (grt != null) {
                        UserLog ul = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", "rndt").setRecord(userdata, 0, 0, 0, 0).setItems(grt, 0, 4, false, userdata);
                        ch.proc.getLogStorage().writeUserLog(ul);
                        writeDividedItemsLog(grt, 4, "tour", "rndt", false);
                    }

                    if (r.randiteminfo2 != null && r.randiteminfo2[0] == 1) {
                        UserItems.TerminableItem[] t = set.getRandomTreasure2().getTreasure(r.randiteminfo2[5], r.randiteminfo2[1] - 1);
                        UserLog ul = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", "rndt2").setRecord(userdata, 0, 0, 0, 0).setItems(t, 0, 4, false, userdata);
                        ch.proc.getLogStorage().writeUserLog(ul);
                        writeDividedItemsLog(t, 4, "tour", "rndt2", false);
                    }
                } //ここまでトーナメント報酬
                else if (o instanceof GuardianReward) {
                    GuardianReward r = (GuardianReward) o;
                    if (r.dungeonItems != null) {
                        r.dungeonItems.applyChangedItems(userdata.items);
                    } else {
                        userdata.decWeapon(r.wpused);
                    }

                    UserItems uitmp = this.updateRandomGuardianDropInfo(userdata.items, r.randiteminfo);
                    if (uitmp != null) {
                        userdata.items = uitmp;
                    }

                    if (r.randiteminfo2 != null) {
                        userdata.items = set.getRandomTreasure2().updateGuardianDropInfo(userdata.items, r.randiteminfo2);
                    }

                    if (r.dungeonui != null) {
                        UserInfo nui = userdata.info.clone();
                        nui.setDiff(r.dungeonui);
                        if (nui.checkStyle(userdata.userid)
                                && nui.checkValidUpdate(userdata.info, userdata)) {
                            userdata.info.set(nui);
                        }
                        userdata.info.checkExpiredAndCorrect(userdata.items);
                    }


                    userdata.rec.addGuardianReward(userdata, r);


                    int addscore = r.getscore + r.bonus;
                    userdata.addScore(r.getscore + r.bonus);

                    userdata.items.addGameMoney(r.gamemoney);
                    UserRank ur = userdata.items.getUserRank(false);
                    if (ur != null) {
                        ur.progress(4, userdata.rec.getMasterStyleNum());
                    }

                    GuardianData.Episode episode = set.getGuardian().episode[r.playepisodeid];

                    if (r.winitems != null) {
                        //獲得アイテムを検証して付与する
                        ArrayList items = episode.getTreasureTable(r, userdata, AbilityData.hasAbility(ui, 103));

                        for (int l = 0; l < r.winitems.length; l++) {
                            try {
                                if (items != null && !TreasureTable.contain(items, r.winitems[l])) {
                                    System.out.println("writeGameReword GuardianReward invalid kind:" + r.winitems[l].kind + ", id:" + r.winitems[l].id + ", num:" + r.winitems[l].num);
                                    continue;
                                }
                                userdata.items.addItem(r.winitems[l]);
                            } catch (Exception ex) {
                                System.out.println("writeGameReward GuardianReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                                break;
                            }
                        }
                    }


                    if (r.getitems != null) {
                        for (int l = 0; l < r.getitems.length; l++) {
                            try {
                                ArrayList items = null;
                                userdata.items.addItem(r.getitems[l]);
                            } catch (Exception ex) {
                                System.out.println("writeGameReward GuardianReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                                break;
                            }
                        }
                    }

                    if (r.clear) {
                        userdata.guardian.addBustered(r.enemy, r.busteruid, r.enemynum, r.myuid);
                        if (set.practiceextensionenabled) {
                            userdata.items.addPracticeNpcDay(r.enemy, r.busteruid, r.enemynum, r.myuid);
                        }

                    }

                    //ランキング集計

                    _accumRanking(ui.useridhash, (byte) 3, addscore);

                    if(r.clear
                       && (episode.privately == false )
                       && (episode.kind == 6 && episode.ruletype == 1
                           || episode.isDungeonTimeAttack() || episode.kind == 8)){

                        byte type2 = 0;

                        switch(r.playepisodeid){
                            case 244:
                                type2 = 12;
                                _accumRanking(ui.useridhash, type2, r.playtime);
                                break;
                            case 352:
                                type2 = 6;
                                _accumRanking(ui.useridhash, type2, addscore);
                                type2 = 8;
                                _accumRanking(ui.useridhash,type2, r.playtime);
                                break;
                            case 353:
                                type2 = 7;
                                _accumRanking(ui.useridhash, type2, addscore);
                                type2 = 9;
                                _accumRanking(ui.useridhash,type2,r.playtime);
                                break;
                            case 376:
                                type2 = 14;
                                _accumRanking(ui.useridhash, type2, addscore);
                                break;
                        }
                    }
                    if (ui.guild != 0) {
                        _guildscore(addscore);
                    }

                    updates.add(userdata.info);

                    if (r.newquest != null) {
                        userdata.quest = r.newquest;
                        updates.add(userdata.quest);
                    }

                    //守護者モードログ
                    userdata.guardian.addEpisodeLog(r.playepisodeid);
                    userdata.guardian.playEpisode(r.playepisodeid);

                    GuardianData gd = set.getGuardian();
                    if (r.clear) {
                        //指定のゲームクリアフラグを立てる
                        if (gd.getEpisodeDifficulty(r.playepisodeid) == 5) {
                            for (int i = 0; i < userdata.guardian.episodelist.length; i++) {
                                if (userdata.guardian.episodelist[i] == r.playepisodeid) {
                                    userdata.talkflags.setValue(511, r.playepisodeid);
                                    updates.add(userdata.talkflags);
                                    userdata.guardian.clearEpisode(r.playepisodeid, r.ones);
                                    break;
                                }
                            }
                        } else {
                            userdata.guardian.clearEpisode(r.playepisodeid, r.ones);
                        }
                    }
                    if (gd.getEpisodeDifficulty(r.playepisodeid) == 5) {
                        try {
                            userdata.talkflags.setValue(512,
                                    (int) (ServerTime.getTime() / (1000 * 60)) + (12 + KMath.rndi(13)) * 60);
                            updates.add(userdata.talkflags);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (r.episodelist != null) {
                        //新しく出現したエピソードを展開する
                        for (int i = 0; i < r.episodelist.length; i++) {
                            if (r.episodelist[i] >= 0) {
                                //同じIDがあれば作成しない
                                int l = 0;
                                while (l < userdata.guardian.episodelist.length) {
                                    if (userdata.guardian.episodelist[l] >= 0 && r.episodelist[i] == userdata.guardian.episodelist[l]) {
                                        break;
                                    }
                                    l++;
                                }
                                if (l == userdata.guardian.episodelist.length || r.episodelist[i] == r.playepisodeid) {
                                    userdata.guardian.extractEpisode(r.episodelist[i]);
                                }
                            }
                        }
                        userdata.guardian.episodelist = r.episodelist;
                    }

                    if (r.masterid == entryid) {
                        if (!r.realtimeuseticket && r.continueCount > 0) {
                            userdata.decItems(15, 23, r.continueCount);
                        }

                        if (r.clear) {
                            DungeonData dd = set.getGuardian().getDungeonData(r.playepisodeid);
                            if (dd != null && dd.floor != null) {
                                if ((dd.floor[r.floor].info & 0x80) == 0) {
                                    if (r.playepisodeid != 231 || r.floor < dd.getLastFloor()) {
                                        UserItems.Item esc = DungeonData.getEscapeItem();
                                        userdata.decItems(esc.kind, esc.id, esc.num);
                                    }
                                }
                            }
                        }
                    }

                    GuardianData.Episode ep = gd.episode[r.playepisodeid];
                    if (ep != null && ep.kind == 3) {
                        UserGuardianData.EpisodeInfo episodeInfo = userdata.guardian.getEpisodeInfo(r.playepisodeid);
                        if (r.clear) {
                            lostitems = null;
                            episodeInfo.argb = 0;
                            int num = 0;
                            for (int l = 0; l < r.winitems.length; l++) {
                                UserItems.Item i = r.winitems[l];
                                if (i.kind == 15 && i.id == 42) {
                                    num += i.num;
                                }
                            }
                            if (num > 0) {
                                userdata.items.incNewMedal(num);
                            }
                        } else {
                            lostitems = r.winitems;
                            episodeInfo.argb = r.floor;
                        }
                    } else {
                        lostitems = null;
                        userdata.items.newMedalCheck(r.getscore + r.bonus);
                    }

                    if (r.dungeonPlayerData != null) {
                        r.recoverItemAdditionalData(userdata.items.getItemAdditionalData().getAccs());
                        userdata.items.setItemAdditionalData(r.dungeonPlayerData);
                    }

                    if (r.startLvTix > 0) {
                        userdata.decItems(15, r.startLvTix, 1);
                    }

                    updates.add(userdata.items);

                    StyleData sd = set.getStyle(ui.style);
                    ui.stylelv = sd.getLevel(userdata.rec.getStyleExp(sd.group)); //styleランクアップ処理

                    updates.add(userdata.guardian);
                    updates.add(userdata.rec);

                    writeGuardianLog(r);
                } else if (o instanceof StreetfightReward) {
                    StreetfightReward r = (StreetfightReward) o;

                    StreetfightData stdata = null;
                    UnitedfightData ufdata = null;
                    if (set.getLounge(r.loungeid) instanceof StreetfightData) {
                        stdata = (StreetfightData) set.getLounge(r.loungeid);
                    }
                    if (set.getLounge(r.loungeid) instanceof UnitedfightData) {
                        ufdata = (UnitedfightData) set.getLounge(r.loungeid);
                    }

                    //ボーナス倍率を適用
                    r.getscore = (r.getscore * (100 + userdata.getBonusScore())) / 100;
                    r.bonus = r.isGetBonus(r.getscore) ? (r.bonus * (100 + userdata.getBonusScore())) / 100 : 0;
                    if (r.isGetMoney(r.getscore) == false) {
                        r.gamemoney = 0;
                    }
                    if (r.gamemoney > 0) {
                        r.gamemoney = (r.gamemoney * (100 + userdata.getBonusWin())) / 100;
                    }
                    if ((stdata != null ? stdata.bonusratio : ufdata.bonusratio) != 1.0f) {
                        r.getscore = (int) (r.getscore * (stdata != null ? stdata.bonusratio : ufdata.bonusratio));
                        r.bonus = (int) (r.bonus * (stdata != null ? stdata.bonusratio : ufdata.bonusratio));
                        r.gamemoney = (int) (r.gamemoney * (stdata != null ? stdata.bonusratio : ufdata.bonusratio));
                    }
                    userdata.addScore(r.getscore + r.bonus);

                    if (set.getLounge(r.loungeid) instanceof StreetfightData) {
                        userdata.rec.addStreetfightReward(userdata, r);

                        UserRank ur = userdata.items.getUserRank(false);
                        if (ur != null) {
                            ur.progress(4, userdata.rec.getMasterStyleNum());
                            ur.progress(1, r.straight);
                        }
                    }

                    if (r.gamemoney > 0) {
                        userdata.items.addGameMoney(r.gamemoney);
                    }

                    ArrayList getlist = null;
                    UserItems.TerminableItem getitem[] = null;

                    //倒したNPCが落としたものをループ
                    if (r.busternpcdropitem != null) {
                        ArrayList mailitem = new ArrayList();
                        getlist = new ArrayList();
                        ArrayList items = stdata != null ? stdata.getNPCTreasureTable() : ufdata.getNPCTreasureTable();

                        for (int i = 0; i < r.busternpcdropitem.size(); i++) {
                            UserItems.TerminableItem item = (UserItems.TerminableItem) r.busternpcdropitem.get(i);
                            try {
                                if (items != null && !TreasureTable.contain(items, item)) {
                                    System.out.println("writeGameReword StreetfightReward invalid kind:" + item.kind + ", id:" + item.id + ", num:" + item.num);
                                    continue;
                                }
                                if (userdata.items.isGetable(item)) {
                                    userdata.items.addItem(item);
                                    boolean isset = false;
                                    UserItems.TerminableItem item2 = (UserItems.TerminableItem) item.clone();
                                    for (int j = 0; j < getlist.size(); j++) {
                                        UserItems.TerminableItem it = (UserItems.TerminableItem) getlist.get(j);
                                        if (it.kind == item2.kind && it.id == item2.id) {
                                            short max = (short) UserItems.getMaxItemNum(it.kind, it.id);
                                            it.num = (short) (max < (it.num + item2.num) ? max : (it.num + item2.num));
                                            getlist.set(j, it);
                                            isset = true;
                                            break;
                                        }
                                    }
                                    if (isset == false) {
                                        getlist.add(item2);
                                    }
                                }
                            } catch (Exception ex) {
                                System.out.println("writeGameReward StreetfightReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                            }
                        }

                        //受け取れなかったアイテムはメールで送る
                        if (mailitem.isEmpty() == false) {
                            sendTalkOverItemMail(mailitem);
                        }
                    }

                    if ((stdata != null ? stdata.treasureid : ufdata.treasureid) != 0 && set.streettreasures != null && set.streettreasures.length > (stdata != null ? stdata.treasureid : ufdata.treasureid) && set.streettreasures[stdata != null ? stdata.treasureid : ufdata.treasureid] != null) {
                        ArrayList mailitem = new ArrayList();
                        if (getlist == null) {
                            getlist = new ArrayList();
                        }

                        ArrayList treasure = set.streettreasures[stdata != null ? stdata.treasureid : ufdata.treasureid].getTreasure(r.getscore + r.bonus);
                        for (int i = 0; i < treasure.size(); i++) {
                            try {
                                if (userdata.items.isGetable((UserItems.TerminableItem) treasure.get(i)) == false) {
                                    //所持制限を超えそうな場合は、メールを送る。
                                    mailitem.add((UserItems.TerminableItem) treasure.get(i));
                                } else {
                                    userdata.items.addItem((UserItems.TerminableItem) treasure.get(i));
                                }

                                boolean isset = false;
                                UserItems.TerminableItem item = (UserItems.TerminableItem) treasure.get(i);
                                for (int j = 0; j < getlist.size(); j++) {
                                    UserItems.TerminableItem it = (UserItems.TerminableItem) getlist.get(j);
                                    if (it.kind == item.kind && it.id == item.id) {
                                        it.num += item.num;
                                        getlist.set(j, it);
                                        isset = true;
                                        break;
                                    }
                                }
                                if (isset == false) {
                                    getlist.add(item);
                                }
                            } catch (Exception ex) {
                                System.out.println("writeGameReward StreetfightReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                            }
                        }

                        //受け取れなかったアイテムはメールで送る
                        if (mailitem.isEmpty() == false) {
                            sendTalkOverItemMail(mailitem);
                        }
                    }

                    if (getlist != null && getlist.isEmpty() == false) {
                        getitem = new UserItems.TerminableItem[getlist.size()];
                        for (int i = 0; i < getlist.size(); i++) {
                            getitem[i] = (UserItems.TerminableItem) getlist.get(i);
                        }
                    }



                    if (set.getLounge(r.loungeid) instanceof StreetfightData) {
                        _accumRanking(ui.useridhash, (byte) 4, r.getscore + r.bonus);
                    }
                    if (ui.guild != 0) {
                        _guildscore(r.getscore + r.bonus);
                    }

                    userdata.decWeapon(r.wpused);

                    if (ufdata == null) {
                        userdata.talkflags.setValue(408, userdata.talkflags.getValue(408) + r.getscore + r.bonus);
                    }
                    updates.add(userdata.talkflags);
                    updates.add(userdata.info);

                    for (int l = 0; l < userdata.quest.challenging.size(); l++) {
                        UserQuest.Challenging c = (UserQuest.Challenging) userdata.quest.challenging.get(l);
                        QuestData q = set.getQuest(c.quest);
                        if (q == null) {
                            continue;
                        }

                        if (r.busterednpc != null && q.type == 6 && c.progress < q.ordernum) {
                            if (q.arg != null) {
                                int npcid = ((int[]) q.arg)[0];
                                for (int j = 0; j < r.busterednpc.size(); j++) {
                                    if (((Integer) r.busterednpc.get(j)).intValue() == npcid) {
                                        c.addProgress(1);
                                    }
                                }
                            } else {
                                GuardianData gd = set.getGuardian();
                                for (int j = 0; j < r.busterednpc.size(); j++) {
                                    if (gd.isWanted((Integer) r.busterednpc.get(j))) {
                                        c.addProgress(1);
                                    }
                                }
                            }
                        } else if (!c.checkFail(q.fail)) {
                            int progress = c.progress;
                            if (progress < q.ordernum
                                    && q.type == 11
                                    && (q.algo == 11
                                    || q.algo == 6)) {
                                QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(q.algo);
                                if (comp != null) {
                                    progress = Math.min(comp.completeOrder(null, -1, q, progress, null, r), q.ordernum);
                                    c.setProgress(progress);
                                }
                            }
                        }
                    }
                    updates.add(userdata.quest);
                    updates.add(userdata.rec);

                    //ログ
                    String act = set.getLounge(r.loungeid) instanceof UnitedfightData ? "unitedf" : "street";
                    UserLog ulog = (UserLog) new UserLog(ch.chid, userdata.userid, act, Integer.toString(r.loungeid)).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (getitem != null) {
                        ulog.setItems(getitem, 0, 4, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    writeDividedItemsLog(getitem, 4, act, Integer.toString(r.loungeid), false);

                    //倒したNPCのログ
                    if (r.busterednpc != null) {
                        if (userdata.guardian.addBustered(r.busterednpc)) {
                            updates.add(userdata.guardian);
                        }
                        if (set.practiceextensionenabled) {
                            userdata.items.addPracticeNpcDay(r.busterednpc);
                        }
                        //10件ずつ分けてログを記録する
                        for (int i = 0; i < r.busterednpc.size(); i += 10) {
                            ulog = new UserLog(ch.chid, userdata.userid, act, Integer.toString(r.loungeid));
                            ulog.setRecord(userdata, 0, 0, 0, 0);
                            String items = "busternpc[";
                            for (int n = 0; n < 10 && r.busterednpc.size() > (i + n); n++) {
                                items += r.busterednpc.get(i + n) + ",";
                            }
                            items = items.substring(0, items.length() - 1) + "]";
                            ulog.setItemsString(items);
                            ch.proc.getLogStorage().writeUserLog(ulog);
                        }
                    }

                    if (r.busternpcdropitem != null || r.busterednpc != null) {
                        ch.removeBusteredStreetNPC(ui.useridhash, r.loungeid, r.subroomid);
                    }
                    updates.add(userdata.items);
                } else if (o instanceof TeamStreetfightReward) {
                    TeamStreetfightReward r = (TeamStreetfightReward) o;

                    userdata.rec.addTeamStreetfightReward(userdata, r);
                    userdata.addScore(r.getscore + r.bonus);

                    UserRank ur = userdata.items.getUserRank(false);
                    if (ur != null) {
                        ur.progress(4, userdata.rec.getMasterStyleNum());
                        ur.progress(1, r.straight);
                    }

                    if (r.gamemoney > 0) {
                        userdata.items.addGameMoney(r.gamemoney);
                    }

                    if (r.winitems != null) {
                        TournamentData.Stage stage = set.getTournament(r.tourid).getStageDirect(r.stageid);
                        ArrayList items = stage.getTreasureTable(r.getscore, 0, false);
                        for (int l = 0; l < r.winitems.length; l++) {
                            try {
                                if (items != null && !TreasureTable.contain(items, r.winitems[l])) {
                                    System.out.println("writeGameReword TeamStreetfightReward invalid kind:" + r.winitems[l].kind + ", id:" + r.winitems[l].id + ", num:" + r.winitems[l].num);
                                    continue;
                                }
                                userdata.items.addItem(r.winitems[l]);
                            } catch (Exception ex) {
                                System.out.println("writeGameReward TeamStreetfightReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                            }
                        }
                    } else {
                        System.out.println("writeGameReward item count zero");
                    }

                    _accumRanking(ui.useridhash, (byte) 2, r.getscore);
                    if (ui.guild != 0) {
                        _guildscore(r.getscore);
                    }

                    userdata.decWeapon(r.wpused);

                    updates.add(userdata.info);
                    updates.add(userdata.items);
                    updates.add(userdata.rec);

                    for (int l = 0; l < userdata.quest.challenging.size(); l++) {
                        UserQuest.Challenging c = (UserQuest.Challenging) userdata.quest.challenging.get(l);
                        QuestData q = set.getQuest(c.quest);
                        if (q == null) {
                            continue;
                        }
                        if (c.checkFail(q.fail)) {
                            continue;
                        }

						int progress = c.progress;
						if(progress < q.ordernum){
							if((q.type == 13
                                || (q.type == 18
                                && q.isSameStyle(userdata.info.style)))
                              && q.algo == 1){
                                QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(	q.algo);
                                if(comp != null){
                                    progress = Math.min(comp.completeOrder(null, entryid, q, progress, null, o), q.ordernum);
                                    c.setProgress(progress);
                                }
                            }
                        }
                    }
                    updates.add(userdata.quest);

                    //ログ
                    String subinfo = Integer.toString(r.tourid) + "-" + Integer.toString(r.stageid);
                    UserLog ulog = (UserLog) new UserLog(ch.chid, userdata.userid, "tour", subinfo).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (r.winitems != null) {
                        ulog.setItems(r.winitems, 0, 4, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    writeDividedItemsLog(r.winitems, 4, "tour", subinfo, false);
                } else if (o instanceof DuelReward) {
                    DuelReward r = (DuelReward) o;
                    if (!r.allsameaddr) {
                        userdata.rec.addDuelReward(userdata, r);
                        userdata.addScore(r.getscore + r.bonus);
                        userdata.items.addGameMoney(r.gamemoney);
                        userdata.items.addGameMoney(r.betmoney);
                    }
                    UserRank ur = userdata.items.getUserRank(false);
                    if (ur != null) {
                        ur.progress(4, userdata.rec.getMasterStyleNum());
                        ur.progress(0, r.win);
                    }

                    if (r.treasure != null) {
                        TreasureTable tt = set.treasures[13];
                        try {
                            if (!tt.isValid(r.treasure)) {
                                System.out.println("writeGameReword DuelReward invalid kind:" + r.treasure.kind + ", id:" + r.treasure.id + ", num:" + r.treasure.num);
                            } else {
                                userdata.items.addItem(r.treasure);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("writeGameReward DuelReward invalid fault... userid:" + userdata.userid + ", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
                        }
                    }
                    userdata.duel.wincash += r.betmoney;

                    if (userdata.info.weapon == 0 || userdata.info.weapon == r.wpid) {
                        userdata.decWeapon(r.wpused);
                    } else {
                        userdata.decItems(7, r.wpid, r.wpused);
                    }

                    StyleData sd = set.getStyle(ui.style);
                    ui.stylelv = sd.getLevel(userdata.rec.getStyleExp(sd.group)); //styleランクアップ処理

                    if (!r.allsameaddr) {
                        if (r.type == 2) {
                            int tempwin = r.win | 8;
                            userdata.duel.addLog(r.uid, tempwin, r.cls);
                        } else {
                            userdata.duel.addLog(r.uid, r.win, r.cls);
                        }
                    }
                    userdata.duel.rating += r.getrating;
                    userdata.duel.cls = r.newclass;
                    if (r.type == 2) {
                        userdata.duel.weeklygames++;
                        if (userdata.duel.weeklygames > 100) {
                            userdata.duel.weeklygames = 100;
                        }
                    }
                    if (r.challenger) {
                        userdata.duel.challengenum++;
                    }
                    if (r.betmoney != 0) {
                        userdata.duel.betgames++;
                        if (r.win == 1) {
                            userdata.duel.betwin++;
                        }
                    }

                    updates.add(ui);
                    updates.add(userdata.items);
                    updates.add(userdata.rec);
                    updates.add(userdata.duel);

                    for (int l = 0; l < userdata.quest.challenging.size(); l++) {
                        UserQuest.Challenging c = (UserQuest.Challenging) userdata.quest.challenging.get(l);
                        QuestData q = set.getQuest(c.quest);
                        if (q == null) {
                            continue;
                        }
                        if (c.checkFail(q.fail)) {
                            continue;
                        }

						int progress = c.progress;
						if(progress < q.ordernum && q.type == 12 && q.algo == 1){
                            QuestOrderCompleter comp = QuestOrderCompleter.getCompleter(	q.algo);
                            if(comp != null){
                                progress = Math.min(comp.completeOrder(null, entryid, q, progress, null, o), q.ordernum);
                                c.setProgress(progress);
                            }
                        }
					}
					updates.add(userdata.quest);
                    String subinfo = "";
                    switch (r.win) {
                        case 0:
                            subinfo = "l";
                            break;
                        case 1:
                            subinfo = "w";
                            break;
                        case 2:
                            subinfo = "d";
                            break;
                    }
                    subinfo = subinfo + r.uid;
                    UserLog ulog = (UserLog) new UserLog(ch.chid, userdata.userid, "duel" + (r.type == 2 ? "o" : "f"), subinfo).setRecord(userdata, r.getscore + r.bonus, r.gamemoney, 0, 0).decWeapon(ui.weapon, r.wpused, userdata);
                    if (r.treasure != null) {
                        ulog.setItems(new UserItems.Item[]{r.treasure}, 0, 1, false, userdata);
                    }
                    ch.proc.getLogStorage().writeUserLog(ulog);
                    if (!send) {
                        return userdata;
                    }
                } else {
                    return null;
                }

                towrite = (UserData) userdata.clone();
            }

            if (set.accs_potential && userdata.info.accs != 0) {
                boolean trainingmode = false;
                if (o instanceof TournamentReward) {
                    trainingmode = set.getTournament(((TournamentReward) o).tourid).trainingmode;
                }
                if (o instanceof TeamStreetfightReward) {
                    trainingmode = set.getTournament(((TeamStreetfightReward) o).tourid).trainingmode;
                }
                if (!trainingmode) {
                    ItemAdditionalData iad = userdata.items.getItemAdditionalData();
                    iad.addPotentialExp(userdata.info.accs);
                }
            }
        }
        if (set.useaccslog) {
            boolean trainingmode = false;
            if (o instanceof TournamentReward) {
                trainingmode = set.getTournament(((TournamentReward) o).tourid).trainingmode;
            }
            if (o instanceof TeamStreetfightReward) {
                trainingmode = set.getTournament(((TeamStreetfightReward) o).tourid).trainingmode;
            }
            if (!trainingmode) {
                System.out.println("use accs mode:" + o.getClass() + " accs:" + userdata.info.accs + " userid=" + userdata.userid);
            }
        }

        if (send || write) {
            if (updates.size() > 0 && send) {
                try {
                    term.onewayCommand(null, "update_userdata", updates.toArray());
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            try {
                ch.writeUserData_Oneway(towrite, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return o;
    }

}
