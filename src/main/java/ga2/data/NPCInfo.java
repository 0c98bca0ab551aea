/*
 * Holds the full definition of one NPC on top of the inherited user data: look and style, voice,
 * AI tuning values, keep flags, behaviour definitions per phase, poses, technique filters, speech
 * lines per situation, level stats and timed avatar changes. writeExternal and readExternal stream
 * every field in one fixed order, so the two must change together; on reading, behaviour
 * definitions are re-added through conduct(), which locks the dead-phase operations again. Static
 * helpers turn numeric NPC IDs into codes from npcCODE and back, using ID = 1000 + 30 × code index
 * + offset. getChangeAvatar picks the first avatar change whose quest term, event term or date
 * range is active now.
 */
package ga2.data;

import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.ai.AiConstants;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.scp.KClass;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
  ＮＰＣに関する情報を格納しています。
 */
public class NPCInfo extends UserInfo implements AiConstants
{

    public int HP = 100;

    public StyleData npcstyle;

    /**
     * Read by getVoiceSet: a positive value indexes the setting's voiceset table, -1 means no
     * voice, and 0 or any other negative value falls back to the inherited voice.
     */
    public int npcvoice;

    public int voicepitch = 100;

    public int basetype = 0;

    public int monstertype;
    public int[] attrdef;

    public boolean useaccs;
    public boolean applychangeaccs;

    public int weakbutton;

    public int weakstates;
    /**
     * weakbutton is written as a 16-bit short, while weakstates and weakrequires are written as
     * full ints.
     */
    public int weakrequires;

    public short guagetype = 0;

    public KClass talk;
    /**
     * Compressed form of talk. After readExternal only this field is filled, and getTalk prefers
     * it over talk whenever it is non-null.
     */
    public byte[] talkbytes;
    /**
     * True if either the live talk object or its compressed bytes exist, even if the bytes have
     * not been decompressed yet.
     */
    public boolean hasTalk() {
        if(talk == null && talkbytes == null) return false;
        return true;
    }
    public KClass getTalk() {
        // The bytes are decompressed on every call and the result is not cached back into talk.
        if(talkbytes != null) 	return (KClass)RaldelinUtil.uncompress(talkbytes);
        else    return talk;
    }
    public int loungeemotion;

    /**
     * Used by getDungeonExp as the experience for damage equal to full HP, and by getWantedRank as
     * (bonus+100)/100 clamped to 1..6. Serialized as a short.
     */
    public int bonus = 10;
    public Object bonusitem;
    public Object[] talkpresent;


    public boolean nonAbilityKeep;
    public boolean statusKeep;
    /**
     * The empty body means a style change requested on an NPCInfo does nothing.
     */
    @Override
    public void changeStyle(int sid, UserItems items, boolean setenable)
    {
    }

    /**
     * Written as one byte and read back with readByte, which sign-extends, so the default 0xFF
     * comes back as -1 (all bits set).
     */
    public int statusKeepFlags = 0xFF;

    public boolean scaleKeep;
    public boolean tecKeep;
    public boolean skillKeep;
    public boolean animeKeep;
    public boolean accsanimeKeep;
    public boolean orgaccs;
    public boolean resetavator;
    public boolean autoreleasesp;
    public boolean nonSameAbilityKeep;

    /**
     * Touches only these three flags; the other keep flags keep their current values.
     */
    public void keepStyle()
    {
        statusKeep   = true;
        scaleKeep = true;
        nonAbilityKeep = false;
    }

    public float adjustfacescale = 1.0f;



    public int judgment;
    public int courage;
    public int reflex;

    public float thinktime;
    public float guard;
    public float counter;

    public boolean atkDirCorrection = true;
    // ＜攻撃＞時の自動向き補正を行うかどうか

    public final static int ConductFirst  =0;
    public final static int ConductStart  =1;
    public final static int ConductMain  =2;
    public final static int ConductEscape =3;
    public final static int ConductDead  =4;
    /**
     * Number of phases. conduct() sizes conduct_ with it when it creates the array itself.
     */
    public final static int ConductCount  =5;

    /**
     * One raw list of ConductDefine per phase index, created lazily; a null slot means the phase
     * has no definitions. After readExternal its length is the stored count, not necessarily
     * ConductCount.
     */
    private ArrayList[] conduct_;

    /**
     * Grows by one element per addPose call and keeps insertion order. Null means no poses.
     */
    public int[] poseList;

    public String specialview;

    public String optionview;

    public StyleData.Build build;

    public boolean setMotionEnabled;
    public int blendmode;

    @Override
    public VoiceSet getVoiceSet() {
        // A positive npcvoice must be a valid index into voiceset.
        if(npcvoice > 0) return GameSetting.getSetting().voiceset[npcvoice];
        // -1 はボイスなし
        if(npcvoice == -1) return null;
        return super.getVoiceSet();
    }

    /**
     * Clears this object's definitions first, then adds a clone() of each of ni's definitions in
     * order through conduct(), so dead-phase operations are locked again. If ni is this object,
     * the clearing also empties ni, so nothing is copied.
     */
    public void copyConduct(NPCInfo ni) {
        conduct_ = null;
        if(ni.conduct_ == null) return;
        for(int l=0; l<ni.conduct_.length; l++) {
            if(ni.conduct_[l] != null) for(int k=0; k<ni.conduct_[l].size(); k++) {
                conduct((int)l,
                        ((ConductDefine)ni.conduct_[l].get(k)).clone());
            }

        }
    }
    /**
     * Appends cd to the list for phase id and creates the array and list on first use. id must be
     * within the array's length, or the array access throws.
     */
    public void conduct(int id, ConductDefine cd){

        if(conduct_==null){
            conduct_ = new ArrayList[ConductCount];
        }

        if(conduct_[id]==null){
            conduct_[id] = new ArrayList();
        }

        // ConductDead の操作はすべてロックする
        if(id == ConductDead) {
            // Every slot of cd.operation_ is walked, so each slot must hold a list.
            for(int i=0; i<cd.operation_.length; i++) {
                ArrayList list = cd.operation_[i];
                int size = list.size();
                for(int l=0; l<size; l++) {
                    ConductDefine.Operation op = (ConductDefine.Operation)list.get(l);
                    op.lock();
                }
            }
        }
        conduct_[id].add(cd);
    }

    /**
     * Replaces rather than appends: after this call phase id holds only cd.
     */
    public void conduct_or(int id, ConductDefine cd) {
        if(conduct_ != null && conduct_[id] != null)
            conduct_[id].clear();
        conduct(id, cd);
    }

    /**
     * Returns null when the phase has no list. A no outside the list's size makes ArrayList.get
     * throw.
     */
    public ConductDefine conduct(int id, int no){
        if(conduct_ == null)    return null;
        if(conduct_[id] == null) return null;
        return (ConductDefine)conduct_[id].get(no);
    }


    /**
     * Zero and negative IDs are ignored. Each add copies the whole array into one that is one
     * element longer.
     */
    public void addPose(int eid){

        if( eid <= 0)return;

        if(poseList==null){
            poseList=new int[1];
        }else{
            int[] newlist = new int[poseList.length+1];
            System.arraycopy(poseList, 0, newlist, 0, poseList.length);
            poseList = newlist;
        }

        poseList[poseList.length-1] = eid;
    }


    /**
     * -1 has every bit set, so by default no mask bit is cleared.
     */
    public int defColMask = -1;
    public float turnspeed = 1.0f;
    public boolean altitudeEnabled;
    public float altitude;
    public boolean altitudeAutoSet;
    public String landscp;

    public LvStatus[] lvStatus;
    public boolean keeppos;
    public boolean changeavatar;

    public boolean disableitem;
    public boolean avoidgroup;

    public boolean immortal;
    // 絶対に死なない

    public static class LvStatus implements Externalizable,Cloneable{
        public int HP;
        public int attackPower;

        public LvStatus(){}

        public LvStatus(int _HP,int _attackPower){
            HP = _HP;
            attackPower=_attackPower;
        }
        /**
         * HP is written as a full int, but attackPower only as its low 16 bits.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException{
            out.writeInt(HP);
            out.writeShort(attackPower);
        }
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
            HP = in.readInt();
            // Masking with 0xffff reads the short back as unsigned, so 0..65535 round-trips; 70000
            // would come back as 4464, and -1 as 65535.
            attackPower = in.readShort()&0xffff;
        }
    }

    public int gaugelevel;
    public int aitype = 0;

    public int firstemotion = 0;
    // 最初に表示する表情

    public static class TecFilter implements Externalizable, Cloneable {
        public int button;
        public int states;
        public int requires;

        public TecFilter(){}
        public TecFilter(int button_, int states_, int requires_) {
            button = button_;
            states = states_;
            requires = requires_;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException{
            out.writeInt(button);
            out.writeInt(states);
            out.writeInt(requires);
        }
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
            button = in.readInt();
            states = in.readInt();
            requires = in.readInt();
        }

        /**
         * Gives the class name followed by the three filter values, for example
         * "...TecFilter@button = 1, states = 0, requires = 2".
         */
        public String toString() {
            return getClass().getName()+"@"+
                        	"button = "+button
                            +", states = "+states+", requires = "+requires;
        }
    }

    /**
     * Holds TecFilter entries, created on first add. An empty list and a null list are streamed
     * the same way, and both read back as null.
     */
    public ArrayList tecFilter;

    /**
     * Drops any existing filters and leaves exactly one.
     */
    public void setTecFilter(int button, int states, int requires) {
        tecFilter = new ArrayList();
        addTecFilter(button, states, requires);
    }

    /**
     * Appends to the list and creates it on first use.
     */
    public void addTecFilter(int button, int states, int requires) {
	if(tecFilter == null)
            tecFilter = new ArrayList();
	tecFilter.add(new TecFilter(button, states, requires));
    }

    public static final int ADVENT = 0;  //登場メッセージ
    public static final int DEAD   = 1;  //死亡時
    public static final int WIN    = 2;  //勝利時
    public static final int P_NICE = 3;
    public static final int T_NICE = 4;
    public static final int T_BAD  = 5;
    public static final int E_ESC  = 6;
    public static final int DAMAGE = 7;  //ダメージ時
    public static final int PINCH  = 8;  //ピンチ
    public static final int KIRE   = 9;  //怒り

    /**
     * Number of message kinds 0..9 listed above; it sizes the first dimension of message_.
     */
    public static final int NPC_MES_KIND = 10;

    public Speach[] escapeSpeach;
    /**
     * Indexed first by message kind and then by variant. Each kind's array grows by one per
     * message() call.
     */
    public Speach[][] message_;

    /**
     * Drops all kinds at once; the next message() call allocates a new table.
     */
    public void clearMessage() {
	message_ = null;
    }

    /**
     * kind_ must be between 0 and NPC_MES_KIND-1. The new line is put last, so variants keep the
     * order in which they were added.
     */
    public void message(int kind_, Speach spc_) {
	if(message_ == null)
	    message_ = new Speach[NPC_MES_KIND][];
	if(message_[kind_] == null) {
            message_[kind_] = new Speach[1];
	} else {
            Speach[] s = new Speach[message_[kind_].length+1];
            System.arraycopy(message_[kind_], 0, s, 0,
                             message_[kind_].length);
            message_[kind_] = s;
	}
	int n = message_[kind_].length-1;
	message_[kind_][n] = spc_;
    }

    public void message(int kind_, int face_, Object mes, int sound_) {
	// Passes -1 as the second Speach constructor argument.
	message(kind_, new Speach(mes, -1, face_, sound_));
    }

    public void message(int kind_, int face_, Object mes) {
	// Defaults sound to -1.
	message(kind_, face_, mes, -1);
    }

    public void message(int kind_, Object mes) {
	// Defaults face to 0 and sound to -1.
	message(kind_, 0, mes, -1);
    }

    /**
     * Returns null when the kind has no lines or no is past the end. A negative no still reaches
     * the array and throws.
     */
    public Speach getMessage(int kind_, int no) {
            if(message_ == null)
		return null;
            if(message_[kind_] == null)
		return null;
	Speach spc = null;
	if(message_[kind_].length > no)
	    spc = message_[kind_][no];
	return spc;
    }

    /**
     * Picks a variant with KMath.rndi over the kind's variant count. A kind at or beyond the table
     * length gives null, but a negative kind throws.
     */
    public Speach getMessage(int kind_) {
        if(message_ == null)
            return null;
        if(message_.length <= kind_)
            return null;
        if(message_[kind_] == null)
            return null;
	return getMessage(kind_, KMath.rndi(message_[kind_].length));
    }

    public int getID() {
        // Looks this NPC up in the setting's npc table through StyleData._getID.
        return StyleData._getID(this, GameSetting.getSetting().npc);
    }

    /**
     * Scans the setting's npc table and returns the first index whose entry matches this object
     * under the private equals, or -1 if none does.
     */
    public int getID(NPCInfo ni) {
        NPCInfo[] npc = GameSetting.getSetting().npc;
        for(int i=0; i<npc.length; i++) {
            if(equals(i, npc[i]))
                return i;
        }
        return -1;
    }

    /**
     * All listed fields must be equal under ==. Then at least one tec of the other npcstyle must
     * equal one of this npcstyle's tec. If either npcstyle is null or has no tec, the result is
     * false even when every field matches.
     */
    private boolean equals(int idx, NPCInfo ni) {
        if(ni == null) return false;
        boolean b = HP == ni.HP
            && style == ni.style
            && head == ni.head
            && face == ni.face
            && body == ni.body
            && deco == ni.deco
            && accs == ni.accs
            && weapon == ni.weapon
            && voice == ni.voice
            && npcvoice == ni.npcvoice
            && voicepitch == ni.voicepitch
            && basetype == ni.basetype
            && monstertype == ni.monstertype
            && useaccs == ni.useaccs;
        if(b){
            for(int i=0;ni.npcstyle!=null&&i<ni.npcstyle.tec.length;i++){
                for(int j=0;npcstyle!=null&&j<npcstyle.tec.length;j++){
                    if(ni.npcstyle.tec[i].equals(npcstyle.tec[j])) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns -1 for IDs outside the code table and for codes outside the MD, STR, GUA and VS
     * families. The checks run in that order, using substring matches on the code.
     */
    public static int getWantedRank(int id) {

        int rank = -1;

        // ID = 1000 + コード番号*30 + 番号
        id -= 1000;
        // Example: 1453 becomes 453, and 453/30 = 15 selects "MDF".
        if(id < 0 || id/30 >= npcCODE.length) return rank;

        if(npcCODE[id/30].indexOf("MD") >= 0) {
            // The letter after "MD" is compared with 70, the character code of 'F': 'F' gives 0,
            // 'A' (65) gives 5, and 'S' (83) gives -13, so it falls through to the 'S' branch.
            char c = npcCODE[id/30].charAt("MD".length());
            // MDF～MDA は 0～5、MDS は 6
            if(70-c >= 0  && 70-c <= 5) {
                rank =70-c;
            } else
                if(c == 'S') {
                    rank = 6;
                }
        } else
            if(npcCODE[id/30].indexOf("STR") >= 0) {
                char c = npcCODE[id/30].charAt("STR".length());
                // "STR0" fails this check and keeps rank -1. STR1..STR5 take their rank from the
                // NPC's bonus; bonus 10 gives 110/100 = 1, and bonus 250 gives 3.
                if('1' <= c && c <= '5') {
                    NPCInfo ni =
                        GameSetting.getSetting().getNPCInfo(id+1000);
                    rank = Math.min(6,
                                    Math.max(1,(ni.bonus+100)/100));
                }
            } else
                if(npcCODE[id/30].indexOf("GUA") >= 0) {
                    char c = npcCODE[id/30].charAt("GUA".length());
                    // Only GUA2..GUA5 qualify; "GUA1" keeps rank -1.
                    if('2' <= c && c <= '5') {
                        NPCInfo ni =
                            GameSetting.getSetting().getNPCInfo(id+1000);
                        rank = Math.min(6,
                                        Math.max(1,(ni.bonus+100)/100));
                    }
                } else
                    if(npcCODE[id/30].indexOf("VS") >= 0) {
                        rank = 0;
                    }

        return rank;
    }

    /**
     * A code's position in this array is its code number, and it owns the 30 IDs from
     * 1000+30*index. Inserting or reordering entries therefore shifts the IDs of every later code.
     */
    private final static String[] npcCODE = {
        "BASE", "SUP", "GUR","GUR1","GUR2","GUR3",
        "MFS", "MF", "MFN", "MFEX",
        "VS0","VS1","VS2","VS3","VS4",
        "MDF","MDE","MDD","MDC","MDB","MDA","MDS",
        "CH0","CH1","CH2","CH3","CH4",
        "ST0","ST1","ST2",
        "EV0","EV1","EV2","EV3","EV4",
        "FM0","FM1","FM2",
        "PM0","PM1","PM2","PM3",
        "BM0","BM1","BM2","BM3","BM4",
        "DM0","DM1","DM2","DM3","DM4",
        "TM0","TM1","TM2","TM3","TM4",
        "ACP","AC0","AC1",
        "STR0",
        "LM0",
        "PN0","PN1",
        "SP0","SP1","SP2","SP3","SP4",
        "LM1","LM2","LM3","LM4","LM5",
        "STR1","STR2","STR3","STR4","STR5",
        "GUA1","GUA2","GUA3","GUA4","GUA5",
        "DEF1",
        "END",
    };

    public static String npcIDName(int id) {
        return npcIDName(id, false);
    }
    /**
     * Example: 1453 gives "MDF:3" with colon and "MDF id = 3" without. IDs below 1000 or past the
     * table give "no Name:" followed by the original ID.
     */
    public static String npcIDName(int id, boolean colon) {
        id -= 1000;
        int idx = id/30;
        if(id < 0 || idx >= npcCODE.length) return "no Name:"+(id+1000);
        return colon?
            npcCODE[idx]+":"+(id%30) : npcCODE[idx]+" id = "+(id%30);
    }

    /**
     * Only the part before the first colon is matched, and only when the colon is not at position
     * 0. The offset after the colon is not added, so "MDF:3" gives 1450. An unknown code gives -1.
     */
    public static int npcID(String code) {

        int l = code.indexOf(":");
        String id;
        if(l>0) {
            id = code.substring(0, l);
        } else id = code;
        for(int i=0; i<npcCODE.length; i++) {
            if(id.compareTo(npcCODE[i]) == 0) {
                return 1000+30*i;
            }
        }
        return -1;
    }

    /**
     * An unknown code yields ofs-1, not -1.
     */
    public static int id(String code, int ofs) {
        return npcID(code)+ofs;
    }

    @Override
    public String toString() {
	// getID depends on the global setting, so any exception it throws is caught here and shown as
	// "UNKNOWN".
	try{
	    return getID()+" : "+name;
	}catch(Exception e){
            return "UNKNOWN : "+name;
	}
    }

    /**
     * Damage is capped at max HP and scaled by bonus, but never below 1. With bonus 10 and MAXHP
     * 200: 50 damage gives 2, 10 damage gives 0, raised to 1, and 500 damage is capped at 200 and
     * gives 10.
     */
    public static int getDungeonExp(PlayerModel npc, int dmg) {
        if(npc == null || dmg <= 0 || npc.getNPCID() == -1) return 0;
        NPCInfo ni = GameSetting.getSetting().getNPCInfo(npc.getNPCID());
        if(ni == null) return 0;
        int max = npc.getStagePlayData().MAXHP;
        //ダメージが最大体力を上回った時には最大体力に設定
        dmg = Math.min(dmg, max);
        return Math.max(ni.bonus * dmg / max, 1);
    }

    @Override
    public NPCInfo clone() {

        try
            {
                // Any failure during cloning makes the method return null.
                NPCInfo i = (NPCInfo)super.clone();
                // The clone starts with no poses and no behaviour definitions instead of sharing
                // these arrays. Definitions can be copied back with copyConduct.
                i.poseList=null;
                i.conduct_=null;

                i.aitype = 5;

                i.aitype = this.aitype;

                return i;
            }
        catch(Exception e)
            {
                return null;
            }
    }

    public ChangeAvatarInfo getChangeAvatar() {
        return getChangeAvatar(null);
    }

    /**
     * The first entry in array order wins. A positive questid needs the quest term to be active, a
     * negative questid uses its absolute value and needs the event term, and either way the user,
     * when given, must hold the quest. Otherwise a date range that covers the current server time
     * selects the entry.
     */
    public ChangeAvatarInfo getChangeAvatar(UserData ud) {
        if(changeAvatarInfo == null)
            return null;
        GameSetting set = GameSetting.getSetting();
        // One object is refilled from each entry in turn and returned on the first match. It
        // carries only the look fields and skin, not the dates or questid.
        ChangeAvatarInfo info = new ChangeAvatarInfo();
        for(int i=0; i<changeAvatarInfo.length; i++) {
            info.head = changeAvatarInfo[i].head;
            info.face = changeAvatarInfo[i].face;
            info.body = changeAvatarInfo[i].body;
            info.deco = changeAvatarInfo[i].deco;
            info.accs = changeAvatarInfo[i].accs;
            info.skin = changeAvatarInfo[i].skin;
            if(changeAvatarInfo[i].questid != 0) {
                int questid = changeAvatarInfo[i].questid;
                if(changeAvatarInfo[i].questid < 0)
                    questid *= -1;
                QuestData qd = set.getQuest(questid);
                if(changeAvatarInfo[i].questid > 0) {
                    if(qd.isQuestTerm()) {
                        // With no user data, an active term is enough to match.
                        if(ud == null || hasQuest(questid, ud))
                            return info;
                    }
                } else {
                    if(qd.isEventTerm()) {
                        if(ud == null || hasQuest(questid, ud))
                            return info;
                    }
                }
            }
            if(changeAvatarInfo[i].sDay != null
               && changeAvatarInfo[i].eDay != null)
                if(ServerTime.isTargetDate(changeAvatarInfo[i].sDay,
                                           changeAvatarInfo[i].eDay))
                    return info;
        }
        return null;
    }

    /**
     * True only if the user is currently taking the quest and its progress is zero or more.
     */
    private boolean hasQuest(int qid, UserData ud) {
        UserQuest.Challenging c = ud.quest.getChallenging(qid);
        if(c == null) return false;
        int p = c.getQuestData().getProgress(ud, c);
        if(p >= 0) return true;
        return false;
    }

    /**
     * Unlike the UserData variant, this returns the stored entry itself, not a copy. It matches on
     * the absolute questid or on an active date range, and an argument of 0 can only match by
     * date.
     */
    public ChangeAvatarInfo getChangeAvatar(int questid) {
        if(changeAvatarInfo == null)
            return null;
        for(int i=0; i<changeAvatarInfo.length; i++) {
            int _questid = changeAvatarInfo[i].questid;
            if(_questid < 0)
                _questid *= -1;
            if(_questid != 0
               && questid == _questid)
                return changeAvatarInfo[i];
            if(changeAvatarInfo[i].sDay != null
               && changeAvatarInfo[i].eDay != null)
                if(ServerTime.isTargetDate(changeAvatarInfo[i].sDay,
                                           changeAvatarInfo[i].eDay))
                    return changeAvatarInfo[i];
        }
        return null;
    }

    /**
     * Streamed with a one-byte count that is read back as unsigned, so at most 255 entries
     * round-trip. Null slots are kept as null.
     */
    public ChangeAvatarInfo[] changeAvatarInfo;

    /**
     * Its writeExternal and readExternal are called directly by NPCInfo, since the class only
     * implements Cloneable. -1 in a look field is the default.
     */
    public static class ChangeAvatarInfo implements Cloneable {
        public String sDay;
        public String eDay;
        public short questid = 0;
        public short head = -1;
        public short face = -1;
        public short body = -1;
        public short deco = -1;
        public short accs = -1;

        public int skin = 0;

        public Object clone() {
            try {
                return super.clone();
            } catch(Exception ex) {
                return null;
            }
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(sDay);
            out.writeObject(eDay);
            out.writeShort(questid);
            out.writeShort(head);
            out.writeShort(face);
            out.writeShort(body);
            out.writeShort(deco);
            out.writeShort(accs);
            out.writeInt(skin);
        }
        public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
            sDay = (String)in.readObject();
            eDay = (String)in.readObject();
            questid = in.readShort();
            head = in.readShort();
            face = in.readShort();
            body = in.readShort();
            deco = in.readShort();
            accs = in.readShort();
            skin = in.readInt();

        }

    }

    /**
     * Every write here must have a matching read at the same position in readExternal. Optional
     * objects are preceded by a presence boolean, and list sizes are written as single bytes.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        super.writeExternal(out);
        out.writeInt(HP);

        if(npcstyle != null) {
            out.writeBoolean(true);
            npcstyle.writeExternal(out);
        } else out.writeBoolean(false);

        out.writeShort(npcvoice);
        out.writeShort(voicepitch);
        out.writeByte(basetype);
        out.writeShort(monstertype);
        out.writeObject(attrdef);

        out.writeObject(specialview);
        out.writeObject(optionview);

        if(build != null) {
            out.writeBoolean(true);
            build.writeExternal(out);
        } else out.writeBoolean(false);

        out.writeByte(blendmode);

        out.writeInt(defColMask);

        out.writeFloat(turnspeed);
        out.writeFloat(altitude);
        out.writeObject(landscp);

        out.writeObject(lvStatus);

        out.writeFloat(adjustfacescale);
        // Eight booleans are packed into one byte, bit 0x01 first. For example, statusKeep and
        // scaleKeep alone give 0x06. readExternal decodes the same bit masks.
        int flag =
            (nonAbilityKeep?0x01:0)|(statusKeep?0x02:0)
            |(scaleKeep?0x04:0)|(disableitem?0x08:0)
            |(atkDirCorrection?0x10:0)
            |(keeppos?0x20:0)|(changeavatar?0x40:0)
            |(setMotionEnabled?0x80:0);
        out.writeByte((byte)flag);
        flag =
            (altitudeAutoSet?0x01:0)
            |(altitudeEnabled?0x02:0)
            |(useaccs?0x04:0)|(applychangeaccs?0x08:0)
            |(tecKeep?0x10:0)
            |(skillKeep?0x20:0)|(animeKeep?0x40:0)
            |(accsanimeKeep?0x80:0);
        out.writeByte((byte)flag);

        flag =(orgaccs?0x01:0)
            |(resetavator?0x02:0)
            |(autoreleasesp?0x04:0)
            |(nonSameAbilityKeep?0x08:0)
            |(avoidgroup?0x10:0)
            |(immortal?0x20:0);
        out.writeByte((byte)flag);

        out.writeByte(statusKeepFlags);

	// These five values are each written as one byte and read back signed, so only -128..127
	// round-trips.
	out.writeByte(gaugelevel);
        out.writeByte(aitype);

        out.writeByte(judgment);
        out.writeByte(courage);
        out.writeByte(reflex);

        out.writeFloat(thinktime);
        out.writeFloat(guard);
        out.writeFloat(counter);

        out.writeObject(poseList);

        // The count is read back as a signed byte, and readExternal only rebuilds the list when it
        // is positive.
        if(tecFilter != null){
            out.writeByte(tecFilter.size());
            for(int i=0; i < tecFilter.size(); i ++){
                out.writeObject(tecFilter.get(i));
            }
        }else{
            out.writeByte(0);
        }
        out.writeObject(escapeSpeach);
	out.writeObject(message_);

	// Each phase writes a size byte and then its definitions. A null phase writes 0 and stays null
	// when read.
	if(conduct_ != null) {
	    out.writeByte(conduct_.length);
	    for(int i = 0; i<conduct_.length; i++){
                if(conduct_[i] != null) {
                    out.writeByte(conduct_[i].size());
                    for(int l = 0; l<conduct_[i].size(); l++){
                        out.writeObject(conduct_[i].get(l));
                    }
                } else out.writeByte(0);
	    }
	}else{
	    out.writeByte(0);
	}
        // A live talk object is compressed and takes precedence over existing bytes. A null is
        // written when both are absent.
        if(talk != null) {
            out.writeObject(RaldelinUtil.compress(talk));
        } else if(talkbytes != null) {
            out.writeObject(talkbytes);
        } else {
            out.writeObject(null);
        }
        out.writeShort(loungeemotion);

        out.writeShort(bonus);
        out.writeObject(bonusitem);
        out.writeObject(talkpresent);

        out.writeShort(weakbutton);
        out.writeInt(weakstates);
        out.writeInt(weakrequires);

        out.writeShort(guagetype);

        // Each slot writes a presence boolean before its data, so null slots survive the round
        // trip.
        if(changeAvatarInfo != null) {
            out.writeByte(changeAvatarInfo.length);
            for(int l=0; l<changeAvatarInfo.length; l++) {
                if(changeAvatarInfo[l] != null) {
                    out.writeBoolean(true);
                    changeAvatarInfo[l].writeExternal(out);
                } else out.writeBoolean(false);
            }
        } else out.writeByte(0);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // The inherited data comes first, matching the order in writeExternal.
        super.readExternal(in);

        HP = in.readInt();

        // When the flag is false, npcstyle is not cleared and keeps whatever value it already had.
        // The same holds for build.
        if(in.readBoolean()) {
            npcstyle=new StyleData();
            npcstyle.readExternal(in);
        }

        npcvoice = in.readShort();
        voicepitch = in.readShort();
        basetype = in.readByte();
        monstertype = in.readShort();
        attrdef = (int[])in.readObject();

        specialview = (String)in.readObject();
        optionview = (String)in.readObject();

        if(in.readBoolean()) {
            build = new StyleData.Build();
            build.readExternal(in);
        }

        blendmode = in.readByte();

        defColMask = in.readInt();

        turnspeed = in.readFloat();
        altitude = in.readFloat();
        landscp = (String)in.readObject();
        lvStatus = (LvStatus[])in.readObject();
        adjustfacescale = in.readFloat();

        byte flag = in.readByte();
        nonAbilityKeep = (flag&0x01)!=0;
        statusKeep = (flag &0x02)!=0;
        scaleKeep = (flag &0x04)!=0;
        disableitem = (flag &0x08)!=0;
        atkDirCorrection = (flag&0x10)!=0;
        keeppos = (flag&0x20)!=0;
        changeavatar = (flag&0x40)!=0;
        setMotionEnabled = (flag&0x80)!=0;

        flag = in.readByte();
        altitudeAutoSet = (flag&0x01)!=0;
        altitudeEnabled = (flag&0x02)!=0;
        useaccs = (flag&0x04)!=0;
        applychangeaccs = (flag&0x08)!=0;
        tecKeep = (flag&0x10)!=0;
        skillKeep = (flag&0x20)!=0;
        animeKeep = (flag&0x40)!=0;
        accsanimeKeep = (flag&0x80)!=0;

        flag = in.readByte();
        orgaccs = (flag&0x01)!=0;
        resetavator = (flag&0x02)!=0;	autoreleasesp = (flag&0x04)!=0;
        nonSameAbilityKeep = (flag&0x08)!=0;
	avoidgroup = (flag&0x10)!=0;
        immortal = (flag&0x20)!=0;

        // Sign extension turns a stored 0xFF into -1, which still has all flag bits set.
        statusKeepFlags = in.readByte();

	gaugelevel = in.readByte();
        aitype = in.readByte();

        judgment = in.readByte();
        courage = in.readByte();
        reflex = in.readByte();

        thinktime = in.readFloat();

        guard = in.readFloat();
        counter = in.readFloat();

        poseList = (int[])in.readObject();

        int num=in.readByte();
        if(num>0){
            tecFilter = new ArrayList();
            for(int i=0; i < num; i ++){
                TecFilter tf = (TecFilter)in.readObject();
                tecFilter.add(tf);
            }
        }
        escapeSpeach = (Speach[])in.readObject();
	message_ = (Speach[][])in.readObject();
	num=in.readByte();
	if(num>0){
	    // Going through conduct() creates each phase list on demand and re-locks dead-phase
	    // operations.
	    conduct_=new ArrayList[num];
	    for(int i = 0; i<conduct_.length; i ++){
                // num is reused for the inner count. This is safe because the outer loop is
                // bounded by conduct_.length, not by num.
                num = in.readByte();
                for(int l=0; l<num; l++) {
                    ConductDefine cd = (ConductDefine)in.readObject();
                    conduct(i, cd);
                }
	    }
        }

        // Only the compressed form is restored here; getTalk decompresses it when asked.
        talkbytes = (byte[])in.readObject();

        loungeemotion = in.readShort();
        bonus = in.readShort();

        bonusitem = in.readObject();
        talkpresent = (Object[])in.readObject();

        weakbutton = in.readShort();
        weakstates = in.readInt();
        weakrequires = in.readInt();
        guagetype = in.readShort();

        // This count is masked to read as unsigned 0..255, unlike the signed counts read above.
        num = in.readByte()&0xFF;

        if(num > 0) {
            changeAvatarInfo = new ChangeAvatarInfo[num];
            for(int l=0; l<changeAvatarInfo.length; l++) {
                if(in.readBoolean()) {
                    changeAvatarInfo[l] = new ChangeAvatarInfo();
                    changeAvatarInfo[l].readExternal(in);
                }
            }
        }
    }
}
