/*
 * Abstract base for stage rules, bound to a StageServer by setStageServer, which also caches that
 * server's Stage. Subclasses implement processRuleEvent and updateRule, and may override the many
 * hooks that by default pass values through unchanged or return neutral results. The class also
 * builds item box lists from configured ItemInfo tables and applies forced damage to disconnected
 * players. It drives a speech queue: sendEventSpeach sends the first page of a linked Speach chain
 * at once, and sendEventSpeachNext, called from updateSpeach, sends each later page after a
 * 1500-tick speak window.
 */
package ga2.stage;

import ga2.data.ItemInfo;
import ga2.data.NPCInfo;
import ga2.data.Speach;
import ga2.data.net.GameRoomInfo;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackedEvent;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;

/**
 * This is a rule class for the game.
 */
public abstract class StageRule{


    /**
     * Event type codes passed as eventType to processRuleEvent; the values 5 to 8 and 14 are not
     * defined here.
     */
    public static final int PLAYER_KILL = 0;
    public static final int PLAYER_ATTACK = 1;
    public static final int SHAREDHP_DAMAGE = 2;
    public static final int CHANGED_EXP = 3;
    public static final int MODIFIER_FINISH = 4;
    public static final int OBJECT_DAMAGE = 9;
    public static final int OBJECT_KILL = 10;
    public static final int OBJECT_ATTACK = 11;
    
    public static final int PLAYER_ESCAPE = 12;
    
    // 出現
    public static final int NPC_INVASION = 13;

    public static final int TIMEUP = 15;

    /**
     * Both fields are assigned only by setStageServer, so nearly every method below needs that
     * call first.
     */
    StageServer server;
    Stage stage;
    
    protected Stage getStage(){return stage;}
    
    public void setStageServer(StageServer ss){
        server = ss;
        stage = ss.getStage();
    }

    /**
     * The contents of eventModel and param depend on eventType, and subclasses read them per type.
     */
    public abstract void processRuleEvent(int eventType, Object eventModel, Object param);
    
    public abstract void updateRule();
    
    public int getTeamAttack(){return 1;} //味方に攻撃可能

    public boolean timeout;
    public boolean validTimeUp(){return true;}
    
    /**
     * Outer index is the box number and each row lists that box's entries; the _sp table is a
     * separate set read only through getSetItem_sp.
     */
    private ItemInfo[][] stageItemInfo;
    private ItemInfo[][] stageItemInfo_sp;
    public void setItemInfo(ItemInfo[][] itemInfo_, ItemInfo[][] itemInfo_sp_) {
        stageItemInfo = itemInfo_;
        stageItemInfo_sp = itemInfo_sp_;
    }
    /**
     * Counts boxes in the normal table only, giving 0 before setItemInfo supplies a table.
     */
    public int getSetItemCount() {
        if( stageItemInfo == null )
            return 0;
        return stageItemInfo.length;
    }
    /**
     * Returns null with a console message when the table is missing (silently for
     * StreetfightRule), box_no is past the end, or the row is empty; a negative box_no throws. A
     * typeid 0 entry with rare 3 followed by an entry with typeid 5 yields [A, A, A, B]. The int
     * cast drops any fraction, and a rare of 0 or less leaves the entry out.
     */
    private ItemInfo[] getSetItem(ItemInfo[][] info, int box_no){
        if( info == null ){
            if( !( this instanceof StreetfightRule ) )
                System.out.println( "conf\u306bitemInfo\u306e\u8a2d\u5b9a\u304c\u3055\u308c\u3066\u3044\u307e\u305b\u3093" );
            return null;
        }
        if( box_no >= info.length ){
            System.out.println( "conf\u306eitemInfo\u306e\u8a2d\u5b9a\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059 length = " + info.length + ", box_no = " + box_no );
            return null;
        }
        if( info[box_no].length < 1 ){
            System.out.println( "conf\u306eitemInfo[" + box_no + "]\u306e\u8a2d\u5b9a\u304c\u3055\u308c\u3066\u3044\u307e\u305b\u3093" );
            return null;
        }
        ArrayList items = new ArrayList();
        for(int i = 0; i < info[box_no].length; i++){
            // entries with typeid 0 are repeated as many times as their rare value
            if( info[box_no][i].typeid == 0 ){
                int count = (int)info[box_no][i].rare;
                for( int l = 0; l < count; l++ )
                    items.add(info[box_no][i]);
            } else items.add(info[box_no][i]);
        }
        // Repeated entries are the same ItemInfo reference, not copies.
        return (ItemInfo[])items.toArray(new ItemInfo[items.size()]);
    }
    public ItemInfo[] getSetItem(int box_no) {
        return getSetItem(stageItemInfo, box_no);
    }
    public ItemInfo[] getSetItem_sp(int no) {
        return getSetItem(stageItemInfo_sp, no);
    }


    /**
     * One shared instance is used for both vector arguments of every forced-damage event.
     */
    private static final Vector3D zeroVector = new Vector3D(0.0F,0.0F,0.0F);
    protected int checkConnectOutPlayerTime;
    /**
     * Damage is clamped to the current HP, so with HP 120 and dam 200 the loss is 120 and HP
     * becomes 0. Death stats, including dmgpt, are recorded only when HP reaches 0. The event is
     * sent in every case, even when HP was already 0.
     */
    protected void playerModelDamage(PlayerModel pm, int dam){
        dam = Math.min( pm.HP, dam );
        pm.HP = Math.max( pm.HP - dam, 0);
        if( pm.HP == 0 ){
            pm.rec.deadtime = stage.getTime() -  stage.countdownstart;
            pm.rec.diept++;
            // 死亡する場合
            pm.rec.score = stage.addDieScore( pm.rec.score );
            pm.rec.dmgpt += dam;
        }
        PlayerAttackedEvent e = PlayerAttackedEvent.create( pm, 42, pm.HP, -1, pm.getKMethodID( "hit_bc2" ), zeroVector, zeroVector, -1, 2, 0 );
        pm.sendEvent( e );
    }
    /**
     * Returns true when any non-debug entry is disconnected, even one without a living player.
     * Each disconnected living player, limited to controllable ones when singlecheckconout is set,
     * loses 200 HP per scan.
     */
    protected boolean checkConnectOutPlayer(){
        boolean exist = false;
        if( checkConnectOutPlayerTime > stage.getTime() ) return exist;
        // The next scan time is set before the mode check, so calls within 5000 ticks return false
        // without scanning, whatever the mode.
        checkConnectOutPlayerTime = stage.getTime() + 5000;
        if( stage != null && ( stage.singlecheckconout || stage.controllable ) ){
            int num = server.getPlayerEntryNum();
            for( int i = 0; i < num; i ++ ){
                StageServerPlayerEntry e = server.playerEntryAt( i );
                if( e instanceof StageServerPlayerEntry.Debug ) continue;
                if( e.isConnected() ) continue;
                exist = true;
                if( e.player == null || e.player.isDead() ) continue;
                if( stage.singlecheckconout && !e.player.isControllable() ) continue;
                playerModelDamage( e.player, 200 );
            }
        }
        return exist;
    }


    protected int time, speakTimeWait;
    /**
     * While no page is pending, speakTimeWait counts down by the time since time. When it drops to
     * 0 or below inside the speak window, it restarts at 200.
     */
    public void updateSpeach(){
        int delay = stage.getTime() - time;
        if( !sendEventSpeachNext() && speakTimeWait > 0 ){
            speakTimeWait -= delay;
            if( speakTimeWait <= 0 && isSpeakTime() ) speakTimeWait = 200;
        }
    }
    protected Speach[][] getSpeach(){return null;}
    /**
     * Returns null when there is no table, the kind row is null, or no is past the row's end; an
     * out-of-range kind_ throws.
     */
    public Speach getSpeach(int kind_, int no){
        Speach[][] speach = getSpeach();
        if( speach == null ) return null;
        if( speach[kind_] == null ) return null;
        Speach spc = null;
        if( speach[kind_].length > no ) spc = speach[kind_][no];
        return spc;
    }
    public Speach getSpeach(int kind_){
        Speach[][] speach = getSpeach();
        if( speach == null ) return null;
        if( speach[kind_] == null ) return null;
        return getSpeach(kind_, KMath.rndi(speach[kind_].length));
    }
    private int speakTime;
    public void setSpeakTime(){
        speakTime = stage.getTime();
    }
    /**
     * If setSpeakTime ran at 10000, this is true up to 11499 and false from 11500.
     */
    public boolean isSpeakTime(){
        if( speakTime + 1500 > stage.getTime() ) return true;
        return false;
    }
    /**
     * spcNext is the queued page, null when the queue is empty; idNext and groupNext name the
     * speaker for it.
     */
    private int idNext, groupNext;
    private Speach spcNext;
    protected void stackSpeachClear(){
        spcNext = null;
    }
    /**
     * Returns true whenever a page is queued, even when the speak window delays sending, and false
     * only for an empty queue.
     */
    protected boolean sendEventSpeachNext(){
        if( spcNext == null ) return false;
        if( !isSpeakTime() ){
            spcNext.sendEvent( idNext, groupNext, stage );
            int id;
            // sendEventSpeachEnd runs first so getNpcID is never called on a finished chain. The
            // speaker changes only when the next page names a different id other than -1.
            if( sendEventSpeachEnd( spcNext ) || ( id = spcNext.getNpcID() ) == idNext || id == -1 ) return true;
            idNext = id;
            groupNext = getGroup( idNext );
           return true;
        } else {
            return true;
        }
    }
    /**
     * Restarts the speak window and advances the queue, returning true when the chain has ended.
     */
    protected boolean sendEventSpeachEnd(Speach spc){
        setSpeakTime();
        spcNext = spc.link;
        return spcNext == null;
    }
    protected void sendEventSpc( Speach spc, int id, int group ){
        spc.sendEvent( id, group, stage );
    }
    /**
     * A page's own id above 0 overrides id, and group is always recomputed, so the group argument
     * is ignored. Any previously queued chain is replaced. A null spc sends nothing and returns 0;
     * a chain of three linked pages returns 3.
     */
    public int sendEventSpeach( int id, int group, Speach spc ){
        int page = 0;
        if( spc == null ) return page;
        if( spc.getNpcID() > 0 ){
            id = spc.getNpcID();
        }
        group = getGroup( id );
        sendEventSpc( spc, id, group );
        if( !sendEventSpeachEnd( spc ) ){
            int nextId;
            // When the next page has the same id or -1, the current speaker carries on.
            if( ( nextId = spcNext.getNpcID() ) != id && nextId != -1 ){
                idNext = nextId;
                groupNext = getGroup( idNext );
            } else {
                idNext = id;
                groupNext = group;
            }
        }
        // count the pages in the linked chain
        do {
            page++;
            spc = spc.link;
        } while( spc != null );
        return page;
    }
    /**
     * Returns the page count of the sent chain, or 0 when no speech exists for kind and no.
     */
    public int setSpeach( int kind, int no ){
        Speach speach = getSpeach( kind, no );
        if( speach == null ) return 0;
        int npc_id = speach.getNpcID();
        int group = getGroup( npc_id );
        return sendEventSpeach( npc_id, group, speach );
    }
    public int setSpeach( int kind ){
        Speach speach = getSpeach( kind );
        if( speach == null ) return 0;
        int npc_id = speach.getNpcID();
        int group = getGroup( npc_id );
        return sendEventSpeach( npc_id, group, speach );
    }
    protected void setSpeachScriptID(int scrid_){}

    /**
     * -1 maps to 0; ids from VS0 up to but not including ACP, or at or above AC0, map to 5; all
     * others map to 4.
     */
    int getGroup(int npcid){
        if( npcid == -1 ) return 0;
        else if( ( npcid >= NPCInfo.npcID( "VS0" ) && npcid < NPCInfo.npcID( "ACP" ) ) || npcid >= NPCInfo.npcID( "AC0" ) ) return 5;
        else return 4;
    }

    /**
     * Pass-through defaults; a rule changes these values only by overriding them.
     */
    public int getGutsNum( int gutsnum ){ return gutsnum; }
    public int getGutsHP( int hp ){ return hp; }
    public int getPinchHP( int hp){ return hp; }
    public int getGuardHealHP( int hp ){ return hp; }
    public int getVictoryHealingHP( int hp ){ return hp; }
    public int getRingoutDamage( int dmg, int HP ){ return dmg; }
    public int getAddHP(int t, int g){ return t; }

	public boolean countGiveDamageKill(boolean isnpc, AmpedModel attacker, int group){ return false; }
    public boolean countRingoutKill(PlayerModel rap, PlayerModel mypm){ return true; }

	/**
	 * Fixes rankrate to true and ringout to false; the base version returns null.
	 */
	public double[] getAttackPoint(PlayerModel mypm, PlayerModel m, int damage){ return getAttackPoint(mypm, m, damage, true, false); }
    double[] getAttackPoint(PlayerModel mypm, PlayerModel m, int damage, boolean rankrate, boolean ringout){ return null; }
    public int getKillBonus(){ return 0; }
    public int getDieBonus( int score, boolean killoneself, boolean sameteam ){ return score; }
    public int[] getComboBonus( int hits, int group ){ return null; }
    public int getAttackHitPoint( PlayerModel mypm, PlayerModel m ){ return  1; }

    public int getScore( boolean dupecheck, int score, int scorerate ){ return score; }
    boolean dupecheck(){ return false; }
    public int getAddScore( StageConnector con, AmpedModel am, PlayerModel pm, int damage, int hits, int group, boolean scorewarranty, int diffHP ){
        // Gives one point per 15 damage, so 40 gives 2. When scorewarranty is set and diffHP is
        // above 0, damage from 1 to 14 still gives 1 instead of 0. Negative damage gives a zero or
        // negative result with no minimum.
        if( scorewarranty && damage > 0 && damage / 15 == 0 && diffHP > 0 ) return 1;
        return damage / 15;
    }
    public int getAddAttackPoint( AmpedModel am, PlayerModel pm, int damage ){
        // Only damage dealt by a different PlayerModel whose parentid is -1 counts; self-hits and
        // other attackers give 0.
        if( am != pm && am instanceof PlayerModel && ((PlayerModel)am).parentid == -1 ) return damage;
        return 0;
    }
    public boolean addGlidePoint( PlayerModel mypm, PlayerModel pm ){ return true; }

    /**
     * The room info is held on the server, so these fail until setStageServer has run.
     */
    public GameRoomInfo getGameRoomInfo(){ return server.roominfo; }
    public void setGameRoomInfo( GameRoomInfo roominfo ){ server.roominfo = roominfo; }
    public void addAttackedExp(PlayerModel src, PlayerModel dst, int dmg) {}
    public void addPlayerGetItem(int eid, ArrayList item){}
    public void getDropItem(BasicAmpedEvent e) {}
    public BasicAmpedEvent createGetItem(int type, int subid, int id) { return null; }
    /**
     * -1 is the default when the rule has no shared HP.
     */
    public int getSharedHP(){ return -1; }
    public int getMaxSharedHP(){ return -1; }
    public boolean hasGutsSkill() { return false; }
}
