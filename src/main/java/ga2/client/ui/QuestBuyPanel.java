/*
 * A purchase screen that lists quests (type 0) or episodes (type 1) which the user can buy, and
 * shows the user's two money balances plus a description pane and a prize pane. The constructor
 * binds named parts of a KWT layout, and setData must follow before any interaction because it
 * stores the user data and fills the list and combo. Each row is a Quest inside a QuestList:
 * hovering a row asks the QuestList to move the highlight, then refreshes the description and
 * prize panes. Clicking a row checks the balance, asks for confirmation and records the outcome
 * with setEvent. Callers poll getEvent, which returns the stored code and resets it, and read
 * getResult for the buy index and price type.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.EventSceneData;
import ga2.data.GuardianData;
import ga2.data.QuestBuyData;
import ga2.data.QuestData;
import ga2.data.TreasureTable;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

/**
 * クエスト/エピソード購入画面
 *
 */
public class QuestBuyPanel extends Container{

    // イベント返り値 - 定義
    public static final int QBP_CLOSE = -1;
    /**
     * QBP_NONE is the idle value: getEvent puts event back to it after every read, so a poller
     * sees each close or buy only once.
     */
    public static final int QBP_NONE = 0;
    public static final int QBP_BUY = 1;

    /**
     * The parsed layout; Quest rows also use its library to build themselves from the "e:quest"
     * panel.
     */
    KWTStruct str;

    /**
     * Alias of this panel; Quest.mousePressed goes through it to reach the parent it disables and
     * re-enables around the confirmation popup.
     */
    Container cnt;
    ScrollPane scroll;
    ScrollPane q_prize_scroll, e_quest_scroll, e_episode_scroll;
    QuestList questlist;
    ImageFigure listborder;
    TextFigure title,gamemoney,realmoney,prize_money,prize_score;
    ComboBox questmenu;
    /**
     * Combo item 0 is the "all" entry, so combo index k maps to menuid[k-1]; the array grows by
     * one slot per accepted entry.
     */
    int[] menuid;       // コンボの各項目に対応する購入データの番号
    RichTextFigure q_desc, e_desc;
    ItemIconBoard2 q_prize, e_prize_quest, e_prize_episode;
    Container q_cnt,q_prize_cnt,e_cnt,e_quest_cnt,e_episode_cnt,p_m_cnt,p_s_cnt;
    Container cancel; // キャンセルボタン

    UserData userdata;
    /**
     * 0 for quests, 1 for episodes; setData sets it and each Quest row reads it while building
     * itself.
     */
    int type = 0;
    int event = 0;
    /**
     * setEvent fills this array and getResult hands out the array itself, so a later setEvent
     * changes what an earlier caller holds.
     */
    int[] result = new int[2]; // 0番目に購入ID,1番目にお金の種類

    /**
     * Only binds widgets here; no user data is shown until setData runs.
     */
    public QuestBuyPanel(){
        cnt = this;

        str = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/questbuylist.kwt");
        setStruct(str);

        // Copies the layout bounds so the panel takes the size given in the KWT file.
        bnd.set(str.bnd);
        scroll = (ScrollPane)findNamedComponent("scroll",this);
        questlist = new QuestList();
        scroll.setContent(questlist);

        listborder = (ImageFigure)findNamedFigure("listborder",this);
        title = (TextFigure)findNamedFigure("title",this);
        gamemoney = (TextFigure)findNamedFigure("gamemoney",this);
        realmoney = (TextFigure)findNamedFigure("realmoney",this);

        questmenu = (ComboBox)findNamedComponent("questmenu",this);
        // The combo and the cancel button both report to actionPerformed, which tells them apart
        // by event source.
        questmenu.addActionListener(this);
        questmenu.setHelpValue(GameSetting.getSetting().getLocalText("$questshop.help.questmenu"));

        q_cnt = (Container)findNamedComponent("q_desc_cnt",this);
        e_cnt = (Container)findNamedComponent("e_desc_cnt",this);
        q_desc = (RichTextFigure)findNamedFigure("q_desc",q_cnt);
        e_desc = (RichTextFigure)findNamedFigure("e_desc",e_cnt);
        q_prize_cnt = (Container)findNamedComponent("q_prize_cnt",q_cnt);
        e_quest_cnt = (Container)findNamedComponent("e_quest_cnt",e_cnt);
        e_episode_cnt = (Container)findNamedComponent("e_episode_cnt",e_cnt);
        q_prize_scroll = (ScrollPane)findNamedComponent("q_prize_scroll",q_prize_cnt);
        q_prize = new ItemIconBoard2();
        // Each of the three prize boards is a single row of 7 icons inside its own scroll pane,
        // with balloon help on hover.
        q_prize.setCapacity(7,1);
        q_prize.setBalloonHelp(true);
        q_prize_scroll.setContent(q_prize);
        e_quest_scroll = (ScrollPane)findNamedComponent("e_quest_scroll",e_quest_cnt);
        e_prize_quest = new ItemIconBoard2();
        e_prize_quest.setCapacity(7,1);
        e_prize_quest.setBalloonHelp(true);
        e_quest_scroll.setContent(e_prize_quest);
        e_episode_scroll = (ScrollPane)findNamedComponent("e_episode_scroll",e_episode_cnt);
        e_prize_episode = new ItemIconBoard2();
        e_prize_episode.setCapacity(7,1);
        e_prize_episode.setBalloonHelp(true);
        e_episode_scroll.setContent(e_prize_episode);
        // The money and score boxes sit inside the quest description container, so they can only
        // appear in quest mode.
        p_m_cnt = (Container)findNamedComponent("p_m_cnt",q_cnt);
        p_s_cnt = (Container)findNamedComponent("p_s_cnt",q_cnt);
        prize_money = (TextFigure)findNamedFigure("prize_money",p_m_cnt);
        prize_score = (TextFigure)findNamedFigure("prize_score",p_s_cnt);

        cancel = (Container)findNamedComponent("cancel",this);
        cancel.addActionListener(this);

    }

    /**
     * typeに応じて画面を構築します。クエストは0、エピソードは1。
     * リスト、コンボボックス、お金、説明、報酬の表示を初期化します。
     *
     * @param t 0:クエスト 1:エピソード
     * @param ud ユーザーデータ
     */
    public void setData( int t, UserData ud){

        // userdata is stored before addList and addQuestMenu run, because both call
        // buy.getCondition(userdata), and addList also reads userdata.quest.
        type = t;
        userdata = ud;

        GameSetting set = GameSetting.getSetting();

        title.setText( set.getLocalText("$questshop."+(type==0?"quest":"episode")+".title"));
        // The kind filter combo exists only for episodes; setListSize moves the list up into its
        // space for quests.
        questmenu.setVisible(type==1);
        setListSize(type);

        q_cnt.setVisible( type == 0 );
        e_cnt.setVisible( type == 1 );

        // Starts unfiltered (kind 0); the panes are cleared below until a row is hovered.
        addList(0);
        addQuestMenu();
        updateMoney();
        updateDesc(null);
        updatePrize(null);

    }

    /**
     * For type 0 the list moves from (14, 77) up to (14, 47), and each such call shortens the
     * border by 30 from its current height; other types keep y 77.
     */
    void setListSize(int type){

        float lx = 14;
        float ly = 77;

        float offs_y = -30;

        switch(type){
        case 0:
        ly += offs_y;
        listborder.setRect(listborder.x, listborder.y, listborder.w, listborder.h+offs_y);
        break;
        default:
        break;
        }

        scroll.setPosition(lx,ly);

    }

    /**
     * First pass: an episode kind is hidden as soon as userdata.quest holds the id of any buy
     * entry of that kind, and kind 0 starts hidden. For example, if the user owns one entry of
     * episode kind 1, every kind-1 entry is left out while kind-2 entries still pass.
     */
    void addList(int kind){

        GameSetting set = GameSetting.getSetting();
        boolean[] epkind = new boolean[3];
        epkind[0] = true;
        for ( int i=0; i<set.questbuy.length; i++){
            QuestBuyData buy = set.getQuestBuyData(i);
            if ( buy == null) continue;
            if ( buy.getEpisodeKind() < epkind.length && !epkind[buy.getEpisodeKind()]){
                if ( userdata.quest.indexOf(buy.id) != -1){
                    epkind[buy.getEpisodeKind()] = true;
                }
            }
        }

        // Clearing, refilling and revalidating all happen under PAINT_LOCK, so code that
        // synchronizes on that lock never sees a partly rebuilt list.
        synchronized( KWTManager.PAINT_LOCK ){
            questlist.clear();
            for (int i=0; i<set.questbuy.length; i++){
                QuestBuyData buy = set.getQuestBuyData(i);

                if ( buy != null && checkListItem(buy) && !epkind[buy.getEpisodeKind()]){

                    // The loop index i becomes the row's buyid, the questbuy index later passed
                    // out through setEvent. Quest mode keeps buy.type 0; episode mode keeps
                    // buy.type 1, and with kind non-zero only entries whose kind equals the
                    // filter.
                    switch(type){
                    case 0:
                    if ( buy.type==0){
                        questlist.addQuest(buy, i);
                    }
                    break;
                    case 1:
                    if ( buy.type==1){
                        if ( kind == 0){
                            questlist.addQuest(buy,i);
                        }else{
                            if ( kind == buy.kind){
                                questlist.addQuest(buy,i);
                            }
                        }
                    }
                    break;
                    }
                }
            }
            // Needed after adding rows so the scroll pane picks up the new preferred height held
            // in curs.
            questlist.revalidate();
        }

    }

    /**
     * An entry is listed only if its quest exists and passes checkLanguage, it is not episode kind
     * 2 while new-story episode 2 is off, and getCondition returns -1; any other condition value
     * hides it.
     */
    boolean checkListItem(QuestBuyData buy){

        GameSetting set = GameSetting.getSetting();
        if ( set.getQuest(buy.id) == null){
            return false;
        }
        if ( ! set.getQuest(buy.id).checkLanguage()){
            return false;
        }
        if ( ! set.newstoryepisode2enabled && buy.getEpisodeKind() == 2){
            return false;
        }
        if ( buy.getCondition(userdata) == -1){
            return true;
        }

        return false;
    }

    /**
     * Builds "all" plus one item, named after the quest, for each type-0 entry with a non-zero
     * kind, condition -1 and an existing quest. Example: three such entries give four combo items
     * and menuid of length 3.
     */
    void addQuestMenu(){

        GameSetting set = GameSetting.getSetting();

        questmenu.addItem( set.getLocalText("$questshop.kind.all"));
        for(int i=0; i<set.questbuy.length; i++){
            QuestBuyData buy = set.getQuestBuyData(i);
            if ( buy == null){
                continue;
            }
            if ( buy.type != 0) continue;
            if ( buy.kind == 0){
                continue;
            }
            if ( buy.getCondition(userdata) != -1 ){
                continue;
            }
            if (set.getQuest(buy.id) == null) continue;

            // Grows menuid by one slot, copying the old contents, so menuid stays index-aligned
            // with combo items 1..n.
            if ( menuid == null){
                menuid = new int[1];
            }else{
                int[] old = new int[menuid.length];
                System.arraycopy(menuid,0,old,0,menuid.length);
                menuid = new int[old.length + 1];
                System.arraycopy(old,0,menuid,0,old.length);
            }
            menuid[menuid.length - 1] = i;
            questmenu.addItem( set.getQuest(buy.id).name);
        }
    }

    /**
     * Both balances come from userdata.items; here only setData refreshes them.
     */
    void updateMoney(){
        gamemoney.setText(String.valueOf(userdata.items.getGameMoney()));
        realmoney.setText(String.valueOf(userdata.items.getRealMoney()));
    }

    /**
     * null blanks both panes. If the quest or episode lookup fails, the method returns early and
     * leaves the previous text in place.
     */
    void updateDesc(QuestBuyData buy){

        if ( buy == null ){
            q_desc.setText("");
            e_desc.setText("");

            return;
        }

        GameSetting set = GameSetting.getSetting();
        QuestData quest = set.getQuest(buy.id);

        switch(buy.type){
        case 0:
        if ( quest == null) return;
        q_desc.setText(quest.desc);
        break;
        case 1:
        GuardianData.Episode episode = getEpisodeData(quest);
        if ( episode == null) return;
        e_desc.setText(episode.desc);
        break;
        default:
        break;
        }
    }

    /**
     * null hides every prize container. Quest mode fills the money, score and item box. Episode
     * mode fills the quest item box and the episode treasure box.
     */
    void updatePrize(QuestBuyData buy){

        if (buy == null){

            p_m_cnt.setVisible(false);
            p_s_cnt.setVisible(false);
            q_prize_cnt.setVisible(false);
            e_quest_cnt.setVisible(false);
            e_episode_cnt.setVisible(false);

            return;
        }

        GameSetting set = GameSetting.getSetting();
        QuestData quest = set.getQuest(buy.id);
        UserItems.Item[] i = null;

        switch (buy.type){
        case 0:
        if ( quest == null) return;

        // Money and score boxes appear only for non-zero values; the text is set either way.
        p_m_cnt.setVisible(quest.gm != 0);
        prize_money.setText(String.valueOf(quest.gm));

        p_s_cnt.setVisible(quest.score != 0);
        prize_score.setText(String.valueOf(quest.score));

        // Prize list order: converted quest presents, minus the first entry when the prize is a
        // choice, then merged event-scene items.
        i = getQuestItem(quest, i);

        if( isSelectPrize(quest)) i = getSelectItems(i);
        i = getEventItem(quest,i);
        // An empty item list hides the box rather than showing an empty board.
        q_prize_cnt.setVisible(i.length != 0);
        q_prize.setCapacity(7,1);
        q_prize.setItems(i);

        break;
        case 1:
        GuardianData.Episode episode = getEpisodeData(quest);
        if ( episode == null) return;

        i = getQuestItem(quest, i);
        if ( isSelectPrize(quest)) i = getSelectItems(i);
        i = getEventItem(quest,i);

        e_quest_cnt.setVisible(i.length != 0);
        e_prize_quest.setCapacity(7,1);
        e_prize_quest.setItems(i);

        TreasureTable t = episode.treasures;
        TreasureTable.Item[] ti;
        // Only row 1 of the episode treasure table is shown. A missing table, missing rows, a
        // one-row table or a null row 1 all give an empty array, which hides the episode box.
        if ( t != null && t.items != null && t.items.length > 1 && t.items[1] != null){
            ti = t.items[1];
        }else{
            ti = new TreasureTable.Item[0];
        }
        e_episode_cnt.setVisible(ti.length != 0 );
        e_prize_episode.setCapacity(7,1);
        e_prize_episode.setItemsTreasure(ti);

        break;
        default:
        break;
        }


    }

    /**
     * True only when the first present has kind -1; a null or empty present array gives false.
     */
    boolean isSelectPrize(QuestData q){

        if( q.present != null && q.present.length > 0){
            if ( q.present[0].kind == -1){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Appends every present to i (null becomes empty) and converts the result with
     * UserItems.convertTreasure; with no presents, i comes back unconverted.
     */
    UserItems.Item[] getQuestItem(QuestData q, UserItems.Item[] i){

        if ( i == null) i = new UserItems.Item[0];

        if ( q.present == null) return i;

        for ( int n=0; n<q.present.length ; n++){

            i = addItem(i, q.present[n]);
        }

        return UserItems.convertTreasure(i);
    }

    /**
     * Only runs when q.arg is an int[][]. Each row of at least 7 ints names an event scene (index
     * 5, skipped when negative) and a present slot in it (index 6). Only slots holding a
     * UserItems.Item[] are merged.
     */
    UserItems.Item[] getEventItem(QuestData q, UserItems.Item[] i){

        if (i == null) i = new UserItems.Item[0];

        GameSetting set = GameSetting.getSetting();
        if ( q.arg != null && q.arg instanceof int[][]){
            // イベントアイテムを得る
            int[][] a = (int[][])q.arg;
            for (int m=0; m<a.length; m++){
                if ( a[m].length >= 7){
                    if ( a[m][5] >= 0){
                        EventSceneData _e = set.getEventScene(a[m][5]);
                        if( _e != null && _e.present != null && a[m][6] < _e.present.length){

                            if ( _e.present[a[m][6]] == null ||
                            !( _e.present[a[m][6]] instanceof UserItems.Item[])){
                                continue;
                            }

                            UserItems.Item[] _i = (UserItems.Item[])_e.present[a[m][6]];
                            for ( int n=0; n<_i.length; n++){

                                if ( _i[n] == null){
                                    continue;
                                }

                                // Countable items add their num to the first entry with the same
                                // kind and id. If none matches, a clone is appended, so later
                                // additions change the clone and not the event scene's own item.
                                if ( _i[n].hasNumber()){
                                    int p;
                                    for (p =0; p<i.length; p++){
                                        if ( _i[n].kind == i[p].kind &&
                                        _i[n].id == i[p].id){
                                            i[p].num += _i[n].num;
                                            break;
                                        }

                                    }
                                    if (p == i.length){
                                        i = addItem(i, _i[n].clone());
                                    }

                                }else{

                                    // 種別22,23はidに量を持つので合算する
                                    if ( _i[n].kind == 22 ||
                                    _i[n].kind == 23){
                                        int p;
                                        for ( p =0; p<i.length; p++){
                                            if ( _i[n].kind == i[p].kind){
                                                i[p].id += _i[n].id;
                                                break;
                                            }
                                        }
                                        if ( p == i.length){
                                            i = addItem(i, _i[n].clone());
                                        }

                                    }else{

                                        // Other uncountable items are appended only when contain
                                        // reports no match already in i.
                                        if ( !_i[n].contain(i)){
                                            i = addItem(i, _i[n]);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
            // The merged array is converted again; when arg is not an int[][], i is returned as
            // given.
            return UserItems.convertTreasure(i);
        }else{
            return i;
        }
    }

    /**
     * Returns a new array one longer with add at the end; the array passed in is left unchanged,
     * so callers must keep the returned one.
     */
    UserItems.Item[] addItem(UserItems.Item[] item, UserItems.Item add){

        UserItems.Item[] old = new UserItems.Item[item.length];
        System.arraycopy(item,0,old,0,item.length);

        item = new UserItems.Item[old.length+1];
        System.arraycopy(old,0,item,0,old.length);

        item[ item.length - 1] = add;

        return item;
    }

    /**
     * Drops index 0: [A, B, C] becomes [B, C]. This removes the first converted prize when a
     * choice prize is marked.
     */
    UserItems.Item[] getSelectItems( UserItems.Item[] item){

        UserItems.Item[] newitem = new UserItems.Item[ item.length-1];
        System.arraycopy(item,1,newitem,0,item.length-1);
        return newitem;
    }

    /**
     * The episode id is info[0][0] of the quest's int[][] arg. The result is null when q or arg is
     * missing, arg is another type, or the first row is empty.
     */
    GuardianData.Episode getEpisodeData(QuestData q) {

        if ( q != null && q.arg != null && q.arg instanceof int[][]){
            int[][] info = (int[][])q.arg;
            if ( info.length != 0 && info[0].length != 0){
                return GameSetting.getSetting().getGuardian().getEpisode(info[0][0]);
            }

            return null;
        }else{
            return null;
        }
    }

    // EVENTまわり
    public void setEvent(int e){
        // A plain event clears both result slots to 0, so a close never carries an earlier
        // purchase's index.
        setEvent(e, 0, 0);
    }

    public void setEvent(int e, int buyid, int pricetype){
        // Stores the code until the next getEvent; a second setEvent before that overwrites the
        // first.
        event = e;
        result[0] = buyid;
        result[1] = pricetype;
    }

    public int getEvent(){
        // Read-and-clear: the first call after an event returns it, and later calls return
        // QBP_NONE.
        int e = event;
        event = QBP_NONE;
        return e;
    }

    public int[] getResult(){
        return result;
    }

    public void actionPerformed(ActionEvent e){

        // A combo change hides the prize pane and rebuilds the list. Cancel disables the parent,
        // plays sound 1005 and records QBP_CLOSE without closing anything; close() is a separate
        // call.
        Object src = e.getSource();
        if ( src == questmenu){

            updatePrize(null);

            if ( questmenu.getSelectedIndex() == 0){
                addList(0);
                return;
            }
            // Example: combo index 3 reads menuid[2], and that entry's kind becomes the filter; a
            // null entry falls back to showing all.
            QuestBuyData buy = GameSetting.getSetting().getQuestBuyData(menuid[questmenu.getSelectedIndex()-1]);
            addList( buy != null ? buy.kind : 0);
            return;

        }else if ( src == cancel){
            getParent().setEnabled(false);
            playSound(1005);
            setEvent(QBP_CLOSE);
        }

    }

    void close(){
        // Ends the parent only when it is an AmpedDialog; any other parent is left as is.
        Component p = getParent();
        if ( p instanceof AmpedDialog){
            ((AmpedDialog)p).end();
        }
    }

    /**
     * Stacks rows top to bottom. curs is the y where the next row goes, and selected is the buyid
     * of the highlighted row, -1 before any hover.
     */
    class QuestList extends Container{

        int curs, selected = -1;

        ArrayList a = new ArrayList();

        Quest addQuest( QuestBuyData buy, int id){

            Quest quest = new Quest( buy, id);
            // Example: rows 40 high land at y 0, 40 and 80, leaving curs at 120.
            quest.p.y = curs;
            quest.updateMatrix();
            add(quest);
            a.add(quest);

            curs = (int)(curs + quest.bnd.h);

            return quest;
        }

        public void clear(){
            // curs goes back to 0 so the preferred height shrinks along with the emptied list.
            super.clear();
            curs = 0;
            a.clear();
        }

        public Vector2D getPreferredSize(Vector2D buf){

            // Height is the summed row heights, which sets how far the scroll pane can scroll.
            buf.x = bnd.w;
            buf.y = curs;

            return buf;
        }

        boolean changeFrame(int id){
            // Returning false for the row already selected keeps a repeated hover from refreshing
            // the panes again.
            if ( id == selected ) return false;

            for( int i=0; i<a.size(); i++){
                Quest q = (Quest)a.get(i);
                if ( q == null) continue;
                if( id == q.buyid){
                    // The hovered row jumps to frame 1 (highlight) and every other row to frame 0.
                    q.skipFrameTo(1.0F);
                    selected = id;
                }else{

                    q.skipFrameTo(id == q.buyid ? 1 : 0);

                }
            }

            return true;
        }

    }


    /**
     * One list row built from the library panel "e:quest". The outer type chooses whether name,
     * banner and NPC frame come from the quest or from its episode.
     */
    class Quest extends Container{

        QuestBuyData buydata;
        /**
         * buyid is the questbuy index; pricetype is 0 for game money and 1 for real money.
         */
        int buyid, pricetype;

        TextFigure name,difficult,gm_price,rm_price;
        ImageFigure stage;
        Rank rank;
        Container npc;
        Container gm,rm;

        Quest( QuestBuyData buy, int id){

            buydata = buy;
            buyid = id;

            ContainerData cd = QuestBuyPanel.this.str.getLibrary().getPanel("e:quest");

            setContainerData( cd, QuestBuyPanel.this.str.getLibrary() );
            bnd.set(cd.bnd);

            GameSetting set = GameSetting.getSetting();
            name = (TextFigure)findNamedFigure("name",this);
            difficult = (TextFigure)findNamedFigure("difficult",this);

            stage = (ImageFigure)findNamedFigure("stage", this);
            rank  = new Rank();
            rank.setContainer((Container)findNamedComponent("rank", this));
            npc = (Container)findNamedComponent("npc",this);

            QuestData q = set.getQuest(buy.id);

            switch ( QuestBuyPanel.this.type ){
            case 0:
            if ( q == null) break;
            name.setText(q.name);
            rank.setVisible(false);
            // The quest banner path is built from bannerid with a "b.agi" suffix under $stage/.
            stage.setImageName("$stage/"+buy.bannerid+"b.agi");
            npc.skipFrameTo(buy.bannernpc);
            break;
            case 1:
            GuardianData.Episode e = getEpisodeData(q);
            if ( e == null ) break;
            name.setText(e.name);
            rank.setRank(e.rank);
            stage.setImageName(e.getBannerPath());
            npc.skipFrameTo(e.kind);
            break;
            default:
            break;
            }

            name.reduceStrWidth();

            // 種別6〜10は難易度1〜5として表示する
            int kind;
            // Example: kind 8 shows difficulty.3, kind 3 also shows difficulty.3, and kind 0 shows
            // no text.
            if ( buy.kind >= 6 && buy.kind <= 10){
                kind = buy.kind - 5;
            }else{
                kind = buy.kind;
            }
            difficult.setText( buy.kind == 0 ? "" :
                set.getLocalText("$questshop.difficulty."+kind));
            difficult.reduceStrWidth();

            gm = (Container)findNamedComponent("gm",this);
            rm = (Container)findNamedComponent("rm",this);

            gm_price = (TextFigure)findNamedFigure("price_w", gm);
            rm_price = (TextFigure)findNamedFigure("price_c", rm);

            gm_price.setText(String.valueOf(buy.gmprice));
            rm_price.setText(String.valueOf(buy.rmprice));
            gm_price.reduceStrWidth();
            rm_price.reduceStrWidth();

            setVisiblePrice( buy.gmprice, buy.rmprice);
            // Real money starts selected whenever the entry has a real-money price.
            switchSelectPrice(buy.rmprice != 0);

            setCursor( KWTManager.getLibrary().getCursor("finger"));
            addMouseListener(this);

        }

        void setVisiblePrice(int _gm, int _rm){

            // Only a real price puts rm alone at (255, 15). A zero real price, including both
            // zero, puts gm alone there. Two prices put gm at y 25 and rm at y 6.
            final float _x = 255;
            final float gy = 25;
            final float ry = 6;
            final float center = 15;

            if ( _gm == 0 && _rm != 0){

                gm.setVisible(false);
                rm.setVisible(true);
                rm.setPosition(_x, center);

            }else if( _rm == 0){

                gm.setVisible(true);
                rm.setVisible(false);
                gm.setPosition(_x, center);

            }else{

                gm.setVisible(true);
                rm.setVisible(true);
                gm.setPosition(_x, gy);
                rm.setPosition(_x, ry);
            }

        }

        public void switchSelectPrice(boolean sel){

            // Frame 1 marks the chosen currency button; pricetype then drives both buycheck and
            // the confirmation text.
            rm.skipFrameTo( sel ? 1 : 0);
            gm.skipFrameTo( sel ? 0 : 1);

            pricetype = sel ? 1 : 0;

        }

        public void mouseEntered(MouseEvent e){

            // questlistのchangeframe
            if (questlist.changeFrame(buyid)){

                updateDesc(buydata);
                updatePrize(buydata);
            }
            playSound(1002);
        }

        public void mouseExited(MouseEvent e){

        }

        public void mousePressed(MouseEvent e){

            GameSetting set = GameSetting.getSetting();
            Object src = e.getSource();

            // Clicks on a price button only switch currency; clicks elsewhere on the row start the
            // purchase.
            if ( src == rm){

                switchSelectPrice(true);
            }else if (src == gm){

                switchSelectPrice(false);
            }else{

                if ( buycheck()){

                    // 買いますか？
                    QuestBuyPanel.this.cnt.getParent().setEnabled(false);
                    // The format arguments are the item name, the price in the chosen currency and
                    // that currency's label.
                    if ("yes".equals(AmpedPopupWindow.smallConfiemPopup(
                    String.format(set.getLocalText("$questshop.buy.confirm"),
                    getBuyName(), (pricetype == 1 ? buydata.rmprice : buydata.gmprice),
                    set.getLocalText("$questshop.buy.confirm." + ((pricetype==1) ? "rm" : "gm"))),
                    this, QBP_BUY))){

                        QuestBuyPanel.this.setEvent(QBP_BUY, buyid, pricetype);
                        playSound(1015);

                    }else{

                        QuestBuyPanel.this.cnt.getParent().setEnabled(true);
                    }

                }

            }
        }

        /**
         * Returns an empty string when the quest or episode lookup fails or the buy type is
         * neither 0 nor 1.
         */
        String getBuyName(){

            GameSetting set = GameSetting.getSetting();

            String n = "";
            QuestData q = set.getQuest( buydata.id);

            switch (buydata.type){
            case 0:
            if ( q == null) break;
            n = q.name;
            break;
            case 1:
            GuardianData.Episode e = getEpisodeData(q);
            if ( e == null ) break;
            n = e.name;
            break;
            }
            return n;
        }

        boolean buycheck(){

            GameSetting set = GameSetting.getSetting();

            // Checks only the chosen currency. Either shortfall shows the same lessmoney popup and
            // returns false.
            if ( pricetype == 0 && userdata.items.getGameMoney() < buydata.gmprice){
                // お金足りません
                AmpedPopupWindow.smallInfoPopup( set.getLocalText("$questshop.error.lessmoney"),
                this,QBP_BUY);
                return false;
            }else if ( pricetype == 1 && userdata.items.getRealMoney() < buydata.rmprice){
                // うんたら足りません
                AmpedPopupWindow.smallInfoPopup( set.getLocalText("$questshop.error.lessmoney"),
                this,QBP_BUY);
                return false;
            }else{
                return true;
            }

        }

        // ランク表示
        class Rank extends Container{

            /**
             * Inside Rank, cnt is the rank container and hides the outer panel's cnt; setContainer
             * must run before setRank.
             */
            Container cnt;
            ImageFigure[] small;
            ImageFigure[] large;

            void setContainer(Container c){
                cnt = c;
                small = new ImageFigure[5];
                // Looks up figures s0..s4 and l0..l4 in the given container.
                for ( int l=0; l<small.length; l++){
                    small[l] = (ImageFigure)findNamedFigure("s"+l, c);
                }
                large = new ImageFigure[5];
                for ( int l=0; l<large.length; l++){
                    large[l] = (ImageFigure)findNamedFigure("l"+l, c);
                }
            }

            void setRank(int r){
                // The rank is shown by jumping the container to frame r and then updating its
                // frame.
                cnt.skipFrameTo(r);
                cnt.updateFrame();
            }
        }

    }
}
