package ga2.server;
import ga2.data.AlchemyMachine;
import ga2.data.CalendarData;
import ga2.data.MailMessage;
import ga2.data.MixMachine;
import ga2.data.QuestBuyData;
import ga2.data.QuestData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserRecords;
import ga2.data.UserTalkFlags;
import ga2.data.net.AmpedException;
import ga2.data.net.PurchaseLog;
import ga2.data.net.UserLog;
import ga2.setting.GameSetting;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import raldelin.net.TCPConnection;
import raldelin.util.RaldelinUtil;

/**
 * Per-connection state for one user on a channel server. Changes to userdata follow one pattern:
 * copy the parts under the lock on this, change the copies, assign them back under the same lock,
 * then persist with ch.writeUserData outside it. A failed check therefore leaves userdata
 * unchanged.
 */
public class ChannelServerEntry
{
    ChannelServer ch;
    TCPConnection con;
    InetSocketAddress addr;
    private UserData userdata;
    private int uidhash;
    long enteredtime;

    /**
     * Null when no skill mix is pending. A ticket of -1 means no retry ticket has been spent on
     * the pending mix yet.
     */
    private MixParam mixparam = null;

    /**
     * Re-rolls the pending skill mix on the accessory recorded in mixparam. The first call must
     * name a ticket the user holds: 11 grants 1 roll and 13 grants 3. Later calls reuse the stored
     * ticket until its rolls run out. The seed given to the mix is returned to the caller.
     */
    public Object remixSkill(int ticket) throws AmpedException
    {
        // failedMixSkill always throws, so each "if (...) failedMixSkill" aborts the method here.
        if (mixparam == null || (mixparam.ticket != -1 && mixparam.retrynum <= 0)) failedMixSkill("remixSkill");

        boolean useticket = false;
        UserInfo info;
        UserItems items;
        UserTalkFlags talk;
        synchronized (this)
        {
            info = userdata.info.clone();
            items = userdata.items.clone();
            talk = userdata.talkflags.clone();
        }
        UserItems.Item accsi = items.getItem(5, mixparam.accs);
        if(accsi == null) failedMixSkill("remixSkill");
        // The ticket is checked and recorded only on the first remix. useticket makes sure the
        // ticket shows in the log only once.
        if (mixparam.ticket == -1)
        {
            if(items.hasItems(15,ticket)<=0) failedMixSkill("remixSkill");
            switch(ticket)
            {
            case 11:
                mixparam.retrynum = 1;
                break;
            case 13:
                mixparam.retrynum = 3;
                break;
            // Any other ticket id throws here, so mixparam.ticket never holds an id outside 11 and
            // 13.
            default:
                failedMixSkill("remixSkill");
            }
            mixparam.ticket = ticket;
            useticket = true;
        }
        
        long seed = System.currentTimeMillis();
        if(!mixSkill(seed, 0,null, ticket, accsi, info,items,talk)) failedMixSkill("remixSkill");

        int i;
        synchronized (this)
        {
            userdata.info = info;
            userdata.items = items;
            userdata.talkflags = talk;
            i = useticket ? ticket : -1;
        }
        this.writeMixSkillLog(0, accsi,null, i);
        ch.writeUserData(getUserData(), true);
        return new Long(seed);
    }
    
    /**
     * Runs the mix against the given copies and applies the result to them. With a ticket in play,
     * each call uses one roll. When the rolls reach 0, mixparam is cleared and further remixes are
     * refused. Returns false only when no mix is pending.
     */
    private boolean mixSkill(long seed, int cost, int use[], int ticket, UserItems.Item accsItem, UserInfo info,UserItems items , UserTalkFlags talk)
    {
        if(this.mixparam == null) return false;
        
        MixMachine mix = GameSetting.getSetting().mixmachine;
        MixMachine.MixResult res[] = mix.mix(this.mixparam.mat, this.mixparam.mixaccs,seed, info);

        MixMachine.apply(res, cost,use, ticket, accsItem,info,items,talk);

        if (this.mixparam.ticket != -1 && --this.mixparam.retrynum <= 0) this.fixedMixSkill();
        
        return true;
    }

    /**
     * Writes the skill-set log, then one item log line per distinct material, plus the ticket if
     * ticket >= 0. Ticket kind 15 is the same kind remixSkill checks the ticket under. Example:
     * mat {3,3,7} and ticket 11 fill t as (12,3,num 2), (12,7,1), (15,11,1), so c = 3 in an array
     * sized 4.
     */
    private void writeMixSkillLog(int cost, UserItems.Item accsItem,int mat[], int ticket)
    {
        UserLog skilllog = new UserLog(ch.chid, userdata.userid, "setskill", "0").setRecord(userdata, 0, -cost, 0, 0).setAccsSkill(accsItem);
        ch.proc.getLogStorage().writeUserLog(skilllog);
        
        // Sized for the worst case, where every material id is distinct, plus one slot for the
        // ticket.
        UserItems.Item t[] = new UserItems.Item[(mat!=null?mat.length:0) + (ticket>=0?1:0)];
        int c = 0;
        if(mat!=null)
        {
            for (int l = 0; l < mat.length; l++)
            {
                int k = 0;
                // Filled slots are contiguous from 0, so the scan stops at the first null or at a
                // slot with the same id.
                for (; k < t.length; k++)
                {
                    if (t[k] == null) break;
                    if (t[k].id == mat[l]) break;
                }
                if (k < t.length && t[k] != null)
                {
                    t[k].num++;
                }
                else
                {
                    t[c++] = new UserItems.Item((byte) 12, mat[l], 1, 0, 0L, 0);
                }
            }
        }
        if (ticket>=0) t[c++] = new UserItems.Item((byte) 15, ticket, 1, 0, 0L, 0);
        if (c > 0)
        {
            UserItems.Item i[] = new UserItems.Item[c];
            System.arraycopy(t, 0, i, 0, c);
            // mixSkill may already have cleared mixparam on the last roll, so 0 is logged in that
            // case.
            writeDividedItemsLog(i, 0, "setskill", String.valueOf(this.mixparam == null ? 0 : this.mixparam.mixaccs), true);
        }
        if (cost > 0)
        {
            ch.proc.getLogStorage().writePurchaseLogs(
                    new PurchaseLog[]
                            { new PurchaseLog(ch.chid, userdata.userid, userdata.items, 5, accsItem, 1, cost, 0,
                                    0, 0) });
        }
    }

    public void fixedMixSkill()
    {
        this.mixparam = null;
    }

    /**
     * Always throws. The connection is closed and the pending mix dropped before the exception
     * reaches the caller.
     */
    private void failedMixSkill(String msg) throws AmpedException
    {
        System.out.println(msg+" fault... user closing userid:" + userdata.userid + ", addr:"+addr.getAddress().getHostAddress()+ ":"+addr.getPort());
        con.close();
        this.mixparam = null;
        throw new AmpedException();
    }

    public int getNicknameTalkPattern()
    {
        return GameSetting.getSetting().rank.getNicknameTalkPattern(userdata.talkflags);
    }
    

    /**
     * Checks scores reported by the client against the server copy. For npc 504, record 4's score
     * must equal streescore. On a mismatch, the server value is stored in talk flag 408 and saved.
     * In every case nowscore must equal info.score. Returns false on the first mismatch.
     */
    public boolean getCheckScore(long nowscore,int streescore,int npcid)
    {
        GameSetting.getSetting();
        if (npcid==504) {
        int score = 0;
        UserRecords.Record r = (UserRecords.Record)userdata.rec.gamerec.get(4);
        if(r!=null) score = r.score;
        if(score != streescore)
        {
            System.out.println("getCheckScore Err!! uid:" + userdata.userid + ",uidhash:" + userdata.info.useridhash + ",name:" + userdata.info.name
                               +",score:" + score  + ",streescore:"+streescore );
            userdata.talkflags.setValue(408, score);
            ch.writeUserData(userdata, true);
            return false;
        }
        }
        if (nowscore != userdata.info.score) {
            System.out.println("getCheckScore Err!! uid:" + userdata.userid + ",uidhash:" + userdata.info.useridhash + ",name:" + userdata.info.name  
                               +",nowscore:" + nowscore+  ",userdata.info.score:" +userdata.info.score );
            return false;
        }
        
      	return true;
    }
    /**
     * Completes a cleared quest (progress 100) whose present list starts with a kind -1 marker
     * entry. The user picks entry 1..length-1. Returns quest, items and 1 if the pick went by
     * mail, otherwise 0.
     */
    public Object getSelectItem(int qid, int selected) throws AmpedException
    {
        UserQuest uq = (UserQuest) userdata.quest.clone();

        UserQuest.Challenging c = uq.getChallenging(qid);
        if (c == null)
        {
            throw new AmpedException(240, "selectitem not challenging id:" + qid);
        }
        if (c.progress != 100)
        {
            throw new AmpedException(240, "selectitem not clear id:" + qid);
        }
        
        GameSetting set = GameSetting.getSetting();
        QuestData q = set.getQuest(qid);
        if (q == null)
        {
            throw new AmpedException(240, "selectitem no quest");
        }
        if (q.present == null)
        {
            throw new AmpedException(240, "selectitem no present");
        }
        if (q.present.length < 1 || q.present[0].kind != -1)
        {
            throw new AmpedException(240, "selectitem not select");
        }
        // Index 0 is the marker, so a list of length 3 accepts only 1 or 2.
        if (selected < 1 || q.present.length <= selected)
        {
            throw new AmpedException(240, "selectitem over present");
        }
  
        UserItems ui = userdata.items.clone();
        UserItems.Item i = q.present[selected];
        // An item that cannot go into the inventory is accepted only if its kind is counted,
        // because it is then sent by mail.
        if (!ui.isGetable(i) && !UserItems.hasNumber(i.kind))
        {
            throw new AmpedException(240, "selectitem has item kind:" + i.kind + " id:" + i.id);
        }
        boolean sendmail = false;
        synchronized (this)
        {
            uq.addMaster(qid);
            uq.removeChallenging(qid);
            // GM accounts never gain quest score. The channeling event is sent only when addScore
            // returns true for an IDC user id.
            if (q.score > 0 && !userdata.info.isGM())
            {
                if (userdata.addScore(q.score))
                {                    
                    if(GameSetting.isIDCUid(userdata.userid))
                    {
                    	ChannelingServerConnector csc = new ChannelingServerConnector();
                        csc.sendEvent(userdata.userid, 3, set.rank.rankIndexOf(userdata.info.score));
                    }
                }
            }
            if (q.gm > 0) ui.setGameMoney(ui.getGameMoney() + q.gm);
            if (ui.isGetable(i))
            {
                ui.addItem(i);
            }
            else
            {
                sendmail = true;
            }

            userdata.quest = uq;
            userdata.items = ui;
        }
        ArrayList result = new ArrayList();
        result.add(uq);
        result.add(ui);
        result.add(Integer.valueOf(sendmail ? 1 : 0));
        // The quest is saved as mastered before the mail goes out. A mail failure is only logged,
        // and the quest stays completed.
        ch.writeUserData(getUserData(), true);
        if (sendmail)
        {
            MailMessage mail = new MailMessage();
            mail.from = userdata.info.useridhash;
            mail.to = userdata.info.useridhash;
            mail.time = System.currentTimeMillis();
            String message = set.getLocalText("$questshop.mail.message1", i.getAmpedItem().getName());
            message += "\n" + set.getLocalText("$questshop.mail.message2");
            mail.message = message;
            mail.setItemPresent(i, 0, 0);

            try
            {
                sendMail(mail, true);
            }
            catch (Exception ex)
            {
                System.out.println("SelectItemErr uid:" + userdata.userid + " kind:" + i.kind + " id:" + i.id + " num:" + i.num);
                ex.printStackTrace();
            }
        }

        UserLog userlog = new UserLog(ch.chid, userdata.userid, "storyep", (new StringBuilder()).append(Integer.toString(qid)).append(",").append(
                Integer.toString(selected)).toString()).setRecord(userdata, q.score, q.gm, 0, 0).setItems(new UserItems.Item[]
        { i }, 0, 1, false, userdata);
        ch.proc.getLogStorage().writeUserLog(userlog);
        return result.toArray();
    }

    /**
     * Starts a purchasable quest. pricetype 0 charges game money and 1 charges real money. The
     * purchase is refused if the user already holds any buyable quest of the same episode kind, or
     * if getCondition returns 0 or 1. oldfrm is read before any charge so the logs show the
     * balance from before the purchase.
     */
    public Object buyQuest(int buyid, int pricetype) throws AmpedException
    {
        GameSetting set = GameSetting.getSetting();
        int oldfrm = userdata.items.getFreeRealMoney();
        if (!set.newstoryepisodeenabled) throw new AmpedException(240, "buyqeust invalid");
        QuestBuyData buy = set.getQuestBuyData(buyid);
        if (buy == null) throw new AmpedException(255, "buyquest no data:" + buyid);
        // The checks and charges work on this clone. Its quest and items are swapped into userdata
        // only after every check has passed.
        UserData ud = (UserData) userdata.clone();
        UserItems items = ud.items;
        if (pricetype == 0 && buy.gmprice > items.getGameMoney()) throw new AmpedException(97, "buyquest lessgamemoney");
        if (pricetype == 1 && buy.rmprice > items.getRealMoney())
            throw new AmpedException(97, "buyquest lessrealmoney");
        UserQuest quest = ud.quest;

        for (int i = 0; i < set.questbuy.length; i++)
        {
            QuestBuyData b = set.getQuestBuyData(i);
            if (b == null) continue;
            if (quest.indexOf(b.id) >= 0 && b.getEpisodeKind() == buy.getEpisodeKind())
                throw new AmpedException(255, "buyquest has quest:" + b.id);
        }
        switch (buy.getCondition(ud))
        {
        case 1:
            throw new AmpedException(255, "buyquest not clear episode:" + ((int[]) buy.arg)[1]);
        case 0:
            throw new AmpedException(255, "buyquest not clear quest:" + ((int[]) buy.arg)[1]);
        }
        if (set.getQuest(buy.id) == null) throw new AmpedException(255, "buyquest no quest:" + buy.id);
        if (!set.getQuest(buy.id).checkLanguage()) throw new AmpedException(255, "buyquest invalid lang:"+buy.id);

        synchronized (this)
        {
            quest.addChallenging(buy.id);
            if (pricetype == 0)
            {
                items.addGameMoney(-buy.gmprice);
            }
            else if (pricetype == 1)
            {
                items.addRealMoney(-buy.rmprice);
            }
            userdata.quest = quest;
            userdata.items = items;
        }
        ArrayList result = new ArrayList();
        result.add(quest);
        result.add(items);
        ch.writeUserData(getUserData(), true);

        UserLog userlog = new UserLog(ch.chid, userdata.userid, "buyquest", (new StringBuilder()).append(
                Integer.toString(buyid)).append(",").append(Integer.toString(pricetype)).toString()).setRecord(userdata,
                0, pricetype == 0 ? -buy.gmprice : 0, pricetype == 1 ? -buy.rmprice : 0, oldfrm);
        ch.proc.getLogStorage().writeUserLog(userlog);
        PurchaseLog plog[] = new PurchaseLog[1];
        plog[0] = new PurchaseLog(ch.chid, userdata.userid, items, 12, new UserItems.Item(
                (byte) 24, buyid), 1, pricetype == 0 ? buy.gmprice : 0, pricetype == 1 ? buy.rmprice : 0,
                0, oldfrm);
        ch.proc.getLogStorage().writePurchaseLogs(plog);
        return result.toArray();
    }

    /**
     * Runs alchemy on a copy of the items. Invalid input or a failure in apply closes the
     * connection and throws, and the copy is discarded. A null result is a failed attempt: only
     * the log is written and the items stay as they were. The time passed to alchemy is returned.
     */
    public Object alchemyAccs(AlchemyMachine.Info info) throws AmpedException
    {
        String name;
        UserItems items;
        synchronized (this)
        {
            name = userdata.info.name;
            items = userdata.items.clone();
        }
        if (!AlchemyMachine.checkValid(info, items))
        {
            System.out.println("alchemy invalid... user closing userid:" + userdata.userid + ", addr:"+addr.getAddress().getHostAddress()+ ":"+addr.getPort());
            con.close();
            throw new AmpedException();
        }
        long time = System.currentTimeMillis();
        Object o = AlchemyMachine.alchemy(name, items, info, time);
        UserItems.Item result = (UserItems.Item)RaldelinUtil.argv(o,0);
        if (result != null)
        {
            int cost;
            try
            {
                cost = AlchemyMachine.apply(items, result, info);
            }catch(Exception ex)
            {
                System.out.println("alchemy fault... user closing userid:" + userdata.userid + ", addr:"+addr.getAddress().getHostAddress()+ ":"+addr.getPort());
                con.close();
                throw new AmpedException();
            }
            synchronized (this)
            {
                userdata.items = items;
            }
            writeAlchemyLog(cost, result, info);
            ch.writeUserData(getUserData(), true);
        }
        else
        {
            writeAlchemyLog(0, null, info);
        }
        return new Long(time);
    }

    /**
     * The first 4 used items go on the main log line and any rest go through writeDividedItemsLog
     * from index 4. For example, 6 used items give 4 on the main line and 2 in divided lines. A
     * failed attempt logs no items.
     */
    private void writeAlchemyLog(int cost, UserItems.Item get, AlchemyMachine.Info info)
    {
        boolean failed = get == null;
        int oldfrm = userdata.items.getFreeRealMoney();
        UserLog log = new UserLog(ch.chid, userdata.userid, "alchemy", "-").setRecord(userdata, 0, -cost, 0, oldfrm);
        UserItems.Item use[] = info.getUseItems();
        if (!failed)
        {
            log.setItems(new UserItems.Item[]
            { get }, 0, 1, false, userdata);
            log.setItems(use, 0, 4, true, userdata);
        }
        ch.proc.getLogStorage().writeUserLog(log);
        if (!failed)
        {
            if (use.length > 4) writeDividedItemsLog(use, 4, "alchemy", "-", true);
            if (cost > 0)
            {
                ch.proc.getLogStorage().writePurchaseLogs(
                        new PurchaseLog[]
                                { new PurchaseLog(ch.chid, userdata.userid, userdata.items, 9, get, 1,
                                        cost, 0, 0, oldfrm) });
            }
        }
    }
    /**
     * sec is the whole number of seconds since enteredtime. Returns null if the database command
     * fails.
     */
    public int[] getLoginTimeRewardTimes() throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        int sec =(int)(System.currentTimeMillis() - enteredtime)/1000;
        try
        {
            return (int[])c.command("get_logintimerewardtimes",
                    new Object[]
                            { new Integer(uidhash), new Integer(sec) });
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
    public Calendar getLoginPresent() throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            return (Calendar) c.command("get_loginpresent",
                    new Object[]
                            { new Integer(uidhash) });
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
    public int[] getCalendarAction(int year,int month )throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            return (int[])c.command("get_calendarflag",
                    new Object[]
                                { new Integer(uidhash),new Integer(year),new Integer(month) });
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
    /**
     * Falls back to 1 day if the database command fails.
     */
    public int getContinuousLoginday() throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            return ((Integer) c.command("get_continuousloginday",
                    new Object[]
                    { new Integer(uidhash) })).intValue();
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	return 1;
        }
    }
    public void updateCalendarFlag(int uidhash,int action) throws Exception
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            c.command("update_calendarflag",
                    new Object[]
                                { new Integer(this.uidhash),new Integer(action)});
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
    /**
     * Falls back to 0 points if the database command fails.
     */
    public int getCalendarPoint()throws Exception
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        try
        {
            return ((Integer) c.command("get_calendarpoint",
                    new Object[]
                                       { new Integer(uidhash) })).intValue();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }
    /**
     * A zero-length array used only as a monitor. It makes sure point rewards and login-time
     * rewards for this entry never change userdata.items at the same time.
     */
    private byte calendarlock[] = new byte[0];
    /**
     * Spends calendar points for reward slot infoindex and grants one randomly chosen present.
     * Returns null when the database refuses the spend or any step throws.
     */
    public UserItems getCalendarPointReward(int infoindex) throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
         try
        {
            synchronized (calendarlock)
            {
                boolean usepoint = ((Boolean) c.command("get_calendarpointreward",
                        new Object[]
                                   { new Integer(uidhash),new Integer(infoindex) })).booleanValue();
                if(usepoint)
                {
                    int presentindex = CalendarData.getRandIndex(CalendarData.getPresent(4, infoindex));
                    UserItems.TerminableItem item[] = CalendarData.getReward(4, infoindex, presentindex);
                    ArrayList added = new ArrayList();
                    for(int l=0;l<item.length;l++)
                    {
                        if (item[l] != null)
                        {                    
                            try
                            {
                                // startTime is set on the clone, not on the entry returned by
                                // CalendarData.
                                UserItems.TerminableItem _item = (UserItems.TerminableItem)item[l].clone();
                                if (_item.isRotenTicket()) _item.startTime = System.currentTimeMillis();
                                // Items that cannot be received now go by mail and are left out of
                                // the log list.
                                if (!userdata.items.isGetable(_item))
                                {
                                    MailMessage mail = new MailMessage();
                                    mail.from = uidhash;
                                    mail.to = uidhash;
                                    mail.time = System.currentTimeMillis();

                                    String message = GameSetting.getSetting().getLocalText("$calendar.point.mail.message1", _item.getAmpedItem().getName());
                                    message += "\n" + GameSetting.getSetting().getLocalText("$calendar.point.mail.message2");
                                    mail.message = message;
                                    mail.setItemPresent(_item, 0, 0);
                                    sendMail(mail, true);
                                }
                                else
                                {
                                    userdata.items.addItem(_item);
                                    added.add(_item);
                                }
                            }
                            catch (Exception _ex)
                            {
                            }
                        }
                    }
                    if(!added.isEmpty())
                    {
                        // The first 5 items go on the main log line and the rest go through
                        // writeDividedItemsLog from index 5.
                        ch.getProc().getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid,"calpoint","").setRecord(userdata, 0, 0, 0, 0).setItems(added,0,5, false, userdata));
                        this.writeDividedItemsLog(added,5, "calpoint","",false);
                    }
                    return userdata.items;
                }
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
    /**
     * Grants whatever the database hands out for sec seconds online, delivered by the same mail
     * and log rules as getCalendarPointReward. Returns null when no item array comes back or a
     * step throws.
     */
    public UserItems getLoginTimeReward() throws AmpedException
    {
        DatabaseConnector c = ch.proc.getUserDatabaseConnector();
        int sec =(int)(System.currentTimeMillis() - enteredtime)/1000;
        try
        {
            synchronized (calendarlock)
            {
                UserItems.TerminableItem item[] = (UserItems.TerminableItem[])c.command("get_logintimereward",
                        new Object[]
                                   { new Integer(uidhash),new Integer(sec) });
                if(item!=null)
                {
                    ArrayList added = new ArrayList();
                    for(int l=0;l<item.length;l++)
                    {
                        if (item[l] != null)
                        {                    
                            try
                            {
                                UserItems.TerminableItem _item = (UserItems.TerminableItem)item[l].clone();
                                if (_item.isRotenTicket()) _item.startTime = System.currentTimeMillis();
                                if (!userdata.items.isGetable(_item))
                                {
                                    MailMessage mail = new MailMessage();
                                    mail.from = uidhash;
                                    mail.to = uidhash;
                                    mail.time = System.currentTimeMillis();

                                    String message = GameSetting.getSetting().getLocalText("$calendar.point.mail.message1", _item.getAmpedItem().getName());
                                    message += "\n" + GameSetting.getSetting().getLocalText("$calendar.point.mail.message2");
                                    mail.message = message;
                                    mail.setItemPresent(_item, 0, 0);
                                    sendMail(mail, true);
                                }
                                else
                                {
                                    userdata.items.addItem(_item);
                                    added.add(_item);
                                }
                            }
                            catch (Exception _ex)
                            {
                            }
                        }
                    }
                    if(!added.isEmpty())
                    {
                        ch.getProc().getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid,"caltime","").setRecord(userdata, 0, 0, 0, 0).setItems(added,0,5, false, userdata));
                        this.writeDividedItemsLog(added,5, "caltime","",false);
                   }
                    return userdata.items;
                }
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return null;
    }
}
