/*
 * Stores extra per-item records for three item tables: kind 5 in accs, kind 0 in style and kind 17
 * in rank. Each table maps an item id to an array of Info entries holding skill charges, expiry
 * minutes, guild-battle season data, base-skill tuneups or potential experience. Adding or
 * removing entries builds a new array and stores it through setInfos, while updates to an existing
 * entry change that Info in place. Expiry values are minutes since the epoch compared with
 * ServerTime.getTime()/60000, and guild-battle entries are judged by GuildBattleSetting.nowPeriod.
 * The object can be deep-cloned, merged from another instance, converted to and from
 * semicolon-joined text, and serialized with a versioned header that readExternal reads back in
 * the same order.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Calendar;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class ItemAdditionalData implements Externalizable, Cloneable{
    /**
     * Written as the first byte by writeExternal; readExternal reads the rank table only from
     * version 1 on and the style table only from version 2 on.
     */
    static final int VERSION = 2;

    // ++++++++++ Info ++++++++++ //
    public static class Info implements Externalizable, Cloneable{
        static final int VERSION = 2;

        /**
         * Filled from the top byte of the first int in readExternal and copied by set;
         * writeExternal writes the tag 2 no matter what this field holds.
         */
        public int version;

        /**
         * Holds one of the TYPE_ constants; toString, setByString and both serialization methods
         * branch on it.
         */
        public int type;
        public static final int TYPE_SKILL     = 0;
        /***
         * 期限(分単位の時刻)
         */
        public static final int TYPE_EXPIRETIME = 1;
        /***
         * 消耗しないベース技の強化
         */
        public static final int TYPE_BASESKILL = 2;
        public static final int TYPE_GUILDBATTLE_SEASON = 3;
        public static final int TYPE_ACCS_POTENTIAL = 4;

        /**
         * Skill id for TYPE_SKILL and the potential skill entries built from text; expire,
         * guild-battle, base-skill and potential entries are created with id 0, which the getInfo
         * lookups in the outer class rely on.
         */
        public int id;
        /**
         * For skill entries this is the current charge, for expire entries the expiry minute, for
         * guild-battle entries the value passed to GuildBattleSetting.nowPeriod, and for potential
         * entries the power set by setPotential.
         */
        int value;
        int valueMax;
        /**
         * Packs three 10-bit skill slots for base-skill entries, holds the skill id for potential
         * entries, and serves as a 0/1 flag for guild-battle entries that isRequiredInformExpired
         * reads.
         */
        int tuneup;
        int accs_potential_exp;
        /**
         * Copied by set and exposed through getTime/setTime, but neither writeExternal nor
         * toString carries it.
         */
        int time;

        public Info(){}
        public Info(int _type, int _id){
            type = _type;
            id = _id;
        }
        public Info(int _type, int _id, int _value){
            this(_type, _id);
            value = _value;
        }
        /**
         * Only positive skill ids are packed, so a zero or negative argument leaves its slot at 0.
         */
        public Info(int _type, int _id,int skill1,int skill2,int skill3){
            this(_type, _id);
            if(skill1>0)setTuneUp(0, skill1);
            if(skill2>0)setTuneUp(1, skill2);
            if(skill3>0)setTuneUp(2, skill3);
        }
        /***
         * ダンジョン技から生成
         */
        public Info(SkillData _skill){
            type = TYPE_SKILL;
            id = _skill.getID();

            // A plain SkillData leaves value and valueMax at 0.
            if(_skill instanceof DungeonSkillData){
                DungeonSkillData dskill = (DungeonSkillData)_skill;
                // A valueType of 2 starts the charge at 0 while still taking the skill's maximum;
                // any other valueType starts from the skill's own value.
                switch(dskill.valueType){
                case 2:
                    value = 0;
                    break;
                default:
                    value = dskill.value;
                    break;
                }
                valueMax = dskill.valueMax;
            }
        }

        /**
         * Copies every field, including version and time, so the target matches this entry field
         * for field.
         */
        public void set(Info i){
            version = i.version;
            type = i.type;
            id = i.id;
            value = i.value;
            valueMax = i.valueMax;
            tuneup = i.tuneup;
            time = i.time;
            accs_potential_exp = i.accs_potential_exp;
        }

        /**
         * Only skill entries have abilities. It looks the skill up by id in the global GameSetting
         * and returns the first non-null ability whose type matches, or null when the skill or its
         * ability array is missing.
         */
        public AbilityData getAbility(int ability){
            if(type != TYPE_SKILL)return null;

            GameSetting set = GameSetting.getSetting();
            SkillData skillData = set.getSkill(id);
            if(skillData==null || skillData.ability==null)return null;

            for(int i=0;i<skillData.ability.length;i++){
                if(skillData.ability[i]!=null &&
                        skillData.ability[i].type==ability)return skillData.ability[i];
            }
            return null;
        }

        /***
         * AbilityDataのvalueとの混同に注意
         */
        public int getValue(){
            return value;
        }

        public void setValue(int _value){
            value = _value;
        }

        /**
         * Caps the result at valueMax but sets no lower bound, so a negative argument can take
         * value below zero.
         */
        public void addValue(int _value){
            value += _value;
            if(value>valueMax)value = valueMax;
        }

        public int getValueMax(){
            return valueMax;
        }

        public void setValueMax(int max){
            valueMax = max;
        }

        /**
         * Example: valueMax 10, value 9, dec 4, min 8 gives max(6, 8) = 8, and value is then cut
         * from 9 to 8 so it never exceeds the new maximum.
         */
        public void decValueMax(int dec, int min){
            valueMax = Math.max(valueMax-dec, min);
            if(value>valueMax)value = valueMax;
        }

        public int getTime(){
            return time;
        }

        public void setTime(int _time){
            time = _time;
        }

        public boolean addAccsPotentialExp(int add_exp){
            // Clamps to the range 0..MAX_ACCS_POTENTIAL_EXP, and returns true only when the result
            // sits exactly at the maximum.
            accs_potential_exp = Math.min(accs_potential_exp+add_exp, MixMachine.MAX_ACCS_POTENTIAL_EXP);
            if(accs_potential_exp<0)accs_potential_exp = 0;

            if(accs_potential_exp == MixMachine.MAX_ACCS_POTENTIAL_EXP)return true;
            return false;
        }

        public boolean setPotential(int _tuneup, int _value, int _exp){
            // Both ranges are checked before any field is written, so a rejected call leaves the
            // entry unchanged.
            if(_value<0 || _value>20)return false;
            if(_exp<0 || _exp>MixMachine.MAX_ACCS_POTENTIAL_EXP)return false;

            tuneup = _tuneup;
            value = _value;
            accs_potential_exp = _exp;
            return true;
        }

        public void setTuneUp(int i,int skill){
            // Indexes outside 0..2 are ignored.
            if(i<0 || i>=3)return;

            // 10bitずつ3枠に詰める(枠0が上位)
            int shift = (2-i)*10;
            // Slot 0 uses bits 20..29, slot 1 bits 10..19 and slot 2 bits 0..9; for i=1 the shift
            // is 10 and the mask is 1023<<10.
            int mask = 1023 << shift;
            // Clearing the slot first lets a new id replace the old one; masking the shifted skill
            // keeps ids above 1023 out of the neighbouring slot. Example: i=1 and skill 5 stores
            // 5<<10 = 5120 in those bits.
            tuneup &= ~mask;
            tuneup |= (skill<<shift) & mask;
        }

        public int getTuneup(){
            return tuneup;
        }

        /**
         * Produces the text that setByString parses back. TYPE_BASESKILL and unknown types give an
         * empty string.
         */
        public String toString(){
            String str;
            switch(type){
            case TYPE_SKILL:
                str = "skill("+id+","+value+","+valueMax+","+tuneup+")";
                break;
            case TYPE_EXPIRETIME:
                Calendar calen = ServerTime.getCalendarInstance();
                // The long literals make the minutes-to-milliseconds product 64-bit so it cannot
                // overflow int.
                calen.setTimeInMillis(value*60L*1000L);
                // Calendar months count from zero, so one is added for display; setByString
                // subtracts it again.
                str = "edate("+calen.get(Calendar.YEAR) + "/" +
                    (calen.get(Calendar.MONTH) + 1) + "/" +
                    calen.get(Calendar.DATE) + "/" +
                    calen.get(Calendar.HOUR_OF_DAY) + ":" +
                    calen.get(Calendar.MINUTE)+")";
                break;
            case TYPE_GUILDBATTLE_SEASON:
                str = "gbsdata("+value+","+valueMax+","+tuneup+")";
                break;
            case TYPE_ACCS_POTENTIAL:
                str = "potential_skill("+id+","+value+","+valueMax+","+tuneup+","+accs_potential_exp+")";
                break;
                default:
                str = "";
                break;
            }
            return str;
        }

        /**
         * Splitting on both parentheses turns "skill(7,3,5,0)" into "skill" and "7,3,5,0". An
         * unknown prefix returns true with every field left as it was. Missing pieces or
         * non-numeric text throw and return false, and fields assigned before the failure keep
         * their new values.
         */
        boolean setByString(String str){
            if(str==null)return false;
            try {
                String[] substrs = str.split("[\\(\\)]");
                if(substrs[0].equals("skill")){
                    type = TYPE_SKILL;
                    substrs = substrs[1].split(",");
                    id = Integer.parseInt(substrs[0]);
                    value = Integer.parseInt(substrs[1]);
                    valueMax = Integer.parseInt(substrs[2]);
                    tuneup = Integer.parseInt(substrs[3]);
                }else if(substrs[0].equals("edate")){
                    type = TYPE_EXPIRETIME;
                    id = 0;
                    substrs = substrs[1].split("[/:]");
                    Calendar calen = ServerTime.getCalendarInstance();
                    // Seconds are forced to 0 to match the minute precision that toString writes.
                    calen.set(Integer.parseInt(substrs[0]),
                              Integer.parseInt(substrs[1])-1,
                              Integer.parseInt(substrs[2]),
                              Integer.parseInt(substrs[3]),
                              Integer.parseInt(substrs[4]),
                              0);
                    // Integer division by 60000 turns the milliseconds into whole minutes and
                    // drops any leftover milliseconds.
                    value = (int)(calen.getTimeInMillis()/(60*1000l));
                    valueMax = 0;
                } else if (substrs[0].equals("gbsdata")) {
                    type = TYPE_GUILDBATTLE_SEASON;
                    substrs = substrs[1].split(",");
                    value = Integer.parseInt(substrs[0]);
                    valueMax = Integer.parseInt(substrs[1]);
                    tuneup = Integer.parseInt(substrs[2]);
                } else if (substrs[0].equals("potential_skill")) {
                    type = TYPE_ACCS_POTENTIAL;
                    substrs = substrs[1].split(",");
                    id = Integer.parseInt(substrs[0]);
                    value = Integer.parseInt(substrs[1]);
                    valueMax = Integer.parseInt(substrs[2]);
                    tuneup = Integer.parseInt(substrs[3]);
                    accs_potential_exp = Integer.parseInt(substrs[4]);
                }

            }catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("ItemAdditionalInfo set err.");
                return false;
            }
            return true;
        }

        @Override
        public Info clone(){
            try{
                return (Info)super.clone();
            }catch(Exception ex){
                return null;
            }
        }

        @Override
        public void writeExternal(ObjectOutput out)
        throws IOException{
            int i;
            // The type goes in the low 24 bits and the format tag 2 in the top byte; type 4 is
            // written as 0x02000004.
            i = type | (0x02<<24);
            out.writeInt(i);
            out.writeInt(id);
            out.writeInt(value);
            out.writeInt(valueMax);
            // writeByte keeps only the low 8 bits, so the guild-battle flag and the potential
            // experience must fit in a byte to come back intact.
            if(type == TYPE_GUILDBATTLE_SEASON)
                out.writeByte(tuneup);
            if (type == TYPE_ACCS_POTENTIAL) {
                out.writeInt(tuneup);
                out.writeByte(accs_potential_exp);
            }
        }

        @Override
        public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException{
            int i;
            i = in.readInt();
            // The unsigned shift and mask split the packed int back into the format tag and the
            // type.
            version = (i>>>24) & 0xff;
            type = i & 0xffffff;
            id = in.readInt();
            value = in.readInt();
            valueMax = in.readInt();
            // Format 0 streams end after the four ints.
            if(version == 0)return;
            // Format 1 streams always carry one trailing int tuneup, whatever the type.
            if(version == 1){
                tuneup = in.readInt();
                return;
            }
            if(type == TYPE_GUILDBATTLE_SEASON)
                tuneup = (int)in.readByte();
            if (type == TYPE_ACCS_POTENTIAL) {
                tuneup = in.readInt();
                accs_potential_exp = (int)in.readByte();
            }
        }
    }
    // ---------- Info ---------- //

    int maxExpAccumuAccsNum = 3;
    /**
     * Minute threshold set by setInformExpiredItemTime; isRequiredInformExpired reports an expired
     * entry only when its expiry minute is at or after this value.
     */
    int informExpiredItemTime;

    /**
     * accs,style,rank それぞれ (id, Info[]) のテーブルでアイテムごとに追加情報を保持する
     */
    public Inttable accs = new Inttable();
    /**
     * style is created up front, but readExternal can replace it with a null read from the stream,
     * so every use checks it; rank starts as null and is created by the first setInfos that stores
     * a non-null array.
     */
    public Inttable style = new Inttable();
    public Inttable rank;

    // not serialize
    private int nexttimeRequireInformExpired;


    @Override
    public ItemAdditionalData clone(){
        try{
            // super.clone copies the table references, so each table is replaced with its
            // deepClone result instead of being shared with the original; accs is cloned without a
            // null check.
            ItemAdditionalData d = (ItemAdditionalData)super.clone();
            d.accs = accs.deepClone();
            if(style != null) d.style = style.deepClone();
            if(rank != null) d.rank = rank.deepClone();
            return d;
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * Empties the tables but keeps the table objects and leaves informExpiredItemTime and
     * maxExpAccumuAccsNum as they are.
     */
    public void clear(){
        accs.clear();
        if(style != null)style.clear();
        if(rank != null)rank.clear();
    }

    // ++++++++++ Infos ++++++++++ //
    public Info[] getInfos(UserItems.Item i){
        // A null item gives null.
        return i!=null?getInfos(i.kind, i.id):null;
    }

    /**
     * Kind 5 reads accs, 0 reads style and 17 reads rank; any other kind, a missing table or an
     * absent id gives null.
     */
    public Info[] getInfos(int kind, int id){
        Info[] ret = (Info[])null;
        switch(kind){
        case 5:
            ret = (Info[])accs.get(id);
            break;
        case 0:
            if(style != null)ret = (Info[])style.get(id);
            break;
        case 17:
            if(rank != null)ret = (Info[])rank.get(id);
            break;
        }
        return ret;
    }

    /**
     * A null array removes the id. style is created even when removing, rank only when storing,
     * and an unknown kind leaves every table unchanged.
     */
    public void setInfos(int kind, int id, Info[] infos){
        Inttable table = null;
        switch(kind){
        case 5:
            table = accs;
            break;
        case 0:
            if(style == null)style = new Inttable();
            table = style;
            break;
        case 17:
            if(rank == null && infos!=null)rank = new Inttable();
            table = rank;
            break;
        }
        if(table != null){
            if(infos != null)
                table.put(id, infos);
            else table.remove(id);
        }
    }

    public Inttable getAccs() {
        return accs;
    }

    public void removeInfos(int kind, int id){
        // Goes through setInfos with null, so it removes the whole array for the item.
        setInfos(kind, id, null);
    }

    // +++++ Info +++++ //
    public Info getInfo(int kind, int id, int infoType, int infoID){
        Info[] infos = getInfos(kind, id);
        if(infos != null){
            for(int i=0;i<infos.length;i++){
                if(infos[i].type == infoType &&
                        infos[i].id == infoID)return infos[i];
            }
            return null;
        }
        return null;
    }

    /**
     * Reads the current array, appends through RaldelinUtil.addArray and stores the returned
     * array, so the table entry is replaced rather than edited.
     */
    public void addInfo(int kind, int id, Info info){
        Info[] infos = getInfos(kind, id);
        infos = (Info[])RaldelinUtil.addArray(infos, info);
        setInfos(kind, id, infos);
    }

    /***
     * アクセサリの強化技から技情報を再構築する
     */
    public void updateSkillInfo(UserItems.Item accsItem){
        // Any item whose kind is not 5, and a null item, are ignored.
        if(accsItem==null || accsItem.kind != 5)return;

        GameSetting set = GameSetting.getSetting();
        Info[] oldInfo = getInfos(accsItem);
        ArrayList newInfo = new ArrayList();
        ArrayList skills = new ArrayList();

        // Reads the item's three tuneup slots and keeps only DungeonSkillData whose useValue() is
        // true; other skills never get a TYPE_SKILL entry.
        for(int i=0;i<3;i++){
            SkillData skill = set.getSkill(accsItem.getTuneUp(i));
            if(skill instanceof DungeonSkillData &&
                    ((DungeonSkillData)skill).useValue()){
                skills.add(skill);
            }
        }

        // An old skill entry survives only if its id is still among the collected skills, which
        // keeps its current charge; every non-skill entry is kept as it is.
        if(oldInfo!=null){
            for(int i=0;i<oldInfo.length;i++){
                if(oldInfo[i].type == Info.TYPE_SKILL){
                    for(int j=0;j<skills.size();j++){
                        int skillID = ((SkillData)skills.get(j)).getID();
                        if(oldInfo[i].id == skillID){
                            newInfo.add(oldInfo[i]);
                            break;
                        }
                    }
                }else newInfo.add(oldInfo[i]);
            }
        }

        // Adds a fresh entry for each collected skill not yet present. Example: old entries skill
        // 10 and an expiry, slots now 10 and 12, gives skill 10 kept, the expiry kept, and a new
        // skill 12. The existence check also stops a skill in two slots from being added twice.
        for(int i=0;i<skills.size();i++){
            int skillID = ((SkillData)skills.get(i)).getID();
            boolean existed = false;

            for(int j=0;j<newInfo.size();j++){
                Info info = (Info)newInfo.get(j);
                if(info.type == Info.TYPE_SKILL &&
                        info.id == skillID){
                    existed = true;
                    break;
                }
            }
            if(!existed)newInfo.add(new Info((SkillData)skills.get(i)));
        }

        // An empty result removes the item's array instead of storing an empty one.
        if(newInfo.size() > 0){
            setInfos(5, accsItem.id,
                    (Info[])newInfo.toArray(new Info[newInfo.size()]));
        }else removeInfos(5, accsItem.id);
    }
    // ---------- Info ---------- //
    // ---------- Infos ---------- //

    /***
     * 文字列との相互変換
     */
    // ++++++++++ String ++++++++++ //
    public String toString(int kind, int id){
        // Joins each entry's toString with ";", for example "skill(7,3,5,0);gbsdata(4,1,0)"; gives
        // an empty string when the item has no entries.
        String str = "";
        Info[] infos = getInfos(kind, id);
        if(infos != null){
            for(int i=0;i<infos.length;i++){
                if(i>0)str += ";";
                str += infos[i].toString();
            }
            return str;
        }
        return str;
    }

    public boolean createItemInfoByString(int kind, int id, String str){
        if(str == null)return false;
        // Refuses to overwrite, so existing entries for the item make it return false.
        if(this.getInfos(kind, id) != null)return false;

        String[] substrs = str.split(";");
        if(substrs.length > 0){
            Info[] infos = new Info[substrs.length];
            for(int i=0;i<substrs.length;i++){
                infos[i] = new Info();
                // A piece that fails to parse returns false before setInfos runs, so nothing is
                // stored for the item.
                if(!infos[i].setByString(substrs[i]))return false;
            }

            setInfos(kind, id, infos);
            return true;
        }else return true;
    }
    // ---------- String ---------- //

    // ++++++++++ influence ui.ability ++++++++++ //

    /***
     * アクセサリに当該の技能が付随しているかどうかを返す
     */
    public Info getSkillInfo_Ability(int accsid, int abilityid){
        // Only skill entries can match, since getAbility returns null for every other type.
        Info[] infos = getInfos(5, accsid);
        if(infos == null)return null;
        for(int i=0;i<infos.length;i++){
            if(infos[i].getAbility(abilityid)!=null)return infos[i];
        }
        return null;
    }

    /***
     * アクセサリに指定のダンジョン技が装備されているかを調べる
     */
    public Info getSkillInfo_Skill(int accsid, int skillid){
        Info[] infos = getInfos(5, accsid);
        if(infos == null)return null;
        for(int i=0;i<infos.length;i++){
            if(infos[i].type == Info.TYPE_SKILL &&
                    infos[i].id == skillid)return infos[i];
        }
        return null;
    }

    /***
     * アクセサリを指定の数までに制限するかの確認を行う
     */
    public boolean isLimitAccsNum(int abilityid){
        // Only ability 70 has a cap. It is reached once the number of accs items carrying that
        // ability equals maxExpAccumuAccsNum (3 by default, or the value read from the stream);
        // with three such items already present the result is true.
        switch(abilityid){
        case 70:
            if(getHavingAbilityAccsNum(abilityid)>=maxExpAccumuAccsNum)return true;
            break;
        }
        return false;
    }

    public boolean isLimitAccsNum(SkillData sd){
        // True if any non-null ability of the skill hits its cap; a skill without abilities is
        // never limited.
        if(sd==null || sd.ability==null)return false;
        for(int l=0;l<sd.ability.length;l++){
            if(sd.ability[l]!=null && isLimitAccsNum(sd.ability[l].type))
                return true;
        }
        return false;
    }

    /***
     * 指定能力に該当するアクセサリの数を取得する
     */
    private int getHavingAbilityAccsNum(int abilityid){
        // Counts items, not entries: the break stops after the first matching entry, so an item
        // with several matching entries still counts once.
        int num = 0;
        Inttable.Iterator ite = accs.iterator();
        while(ite.next()){
            Info[] dsi = (Info[])ite.value();
            if(dsi==null)continue;
            for(int i=0;i<dsi.length;i++){
                if(dsi[i].getAbility(abilityid)!=null){
                    num++;
                    break;
                }
            }
        }

        return num;
    }
    // ---------- influence ui.ability ---------- //

    // ++++++++++ accs potential ++++++++++ //
    public Info getPotential(int accsid) {
        // The potential entry is stored in the accs table with id 0.
        return getInfo(5, accsid, Info.TYPE_ACCS_POTENTIAL, 0);
    }

    public boolean isMaxPotentialExp(int accsid){
        if (getPotentialExp(accsid) == MixMachine.MAX_ACCS_POTENTIAL_EXP) {
            return true;
        }

        return false;
    }

    public int getPotentialExp(int accsid) {
        Info info = getPotential(accsid);
        return (info != null) ? info.accs_potential_exp : 0;
    }

    public boolean addPotentialExp(int accsid) {
        return addPotentialExp(accsid, 1);
    }

    public boolean addPotentialExp(int accsid, int add) {
        // An accs id unknown to GameSetting is rejected before any entry is created.
        if (GameSetting.getSetting().getAccs(accsid) == null) {
            return false;
        }
        Info info = getPotential(accsid);
        // The entry is created on first use with experience 0, then updated in place.
        if(info == null){
            info = new Info(Info.TYPE_ACCS_POTENTIAL, 0);
            this.addInfo(5, accsid, info);
        }

        return info.addAccsPotentialExp(add);
    }

    public boolean clearPotentialExp(int accsid) {
        // Passes -100 so the experience drops and addAccsPotentialExp clamps it at zero; the
        // result is true only if the experience still equals the maximum.
        return addPotentialExp(accsid, -100);
    }

    public boolean setPotentialSkill(int accsid,int skillid,int pow,int exp) {
        if (GameSetting.getSetting().getAccs(accsid) == null) {
            return false;
        }
        Info info = getPotential(accsid);
        if (info == null) {
            info = new Info(Info.TYPE_ACCS_POTENTIAL, 0);
            this.addInfo(5, accsid, info);
        }
        
        // skillid is stored as tuneup and pow as value; setPotential checks that pow is within
        // 0..20 and exp within 0..MAX_ACCS_POTENTIAL_EXP.
        return info.setPotential(skillid,pow,exp);
    }

    // ---------- accs potential ---------- //

    // ++++++++++ expire ++++++++++ //
    public static boolean isExpireItem(UserItems.Item i){
        if(i == null || !isExpireItem(i.kind, i.id))return false;
        return true;
    }

    public static boolean isExpireItem(int kind, int id){
        // Kinds 5 and 0 can always expire; kind 17 only when RankData.Rank.isExpire accepts the
        // id.
        if(kind == 5 ||
                kind == 0 ||
                (kind == 17 && RankData.Rank.isExpire(id)))return true;
        return false;
    }

    /***
     * expiretimeの更新
     * addUsableDays : expiretimeに追加する日数
     */
    public void updateExpireTimeInfo(UserItems.Item item, int addUsableDays){
        // Items that cannot expire are left alone.
        if(!isExpireItem(item))return;

        ItemAdditionalData.Info info = getInfo(item.kind, item.id,
                ItemAdditionalData.Info.TYPE_EXPIRETIME, 0);

        if(info != null){
            // An entry already past is restarted from the current minute; otherwise the days are
            // added on top. Example: at minute N with addUsableDays 2, a value of N-5 becomes
            // N+2880, and a value of N+100 becomes N+2980.
            if(info.value < ServerTime.getTime()/(60 * 1000)){
                info.value = (int)(ServerTime.getTime()/(60*1000)) + addUsableDays * 24 * 60;
            }else info.value += addUsableDays*24*60;
        }else if((info=getInfo(item.kind, item.id,
                ItemAdditionalData.Info.TYPE_GUILDBATTLE_SEASON,0))!=null){
            // For guild-battle entries addUsableDays is used as the value itself; it only ever
            // raises the stored value, and the notification flag in tuneup is cleared when the new
            // value passes nowPeriod.
            if(info.value<addUsableDays){
                info.value = addUsableDays;
                if(GuildBattleSetting.nowPeriod(addUsableDays))
                    info.tuneup = 0;
            }
            // valueMax is incremented on every call that reaches an existing guild-battle entry.
            info.valueMax += 1;
        }else{
            // With no entry yet, kind 17 items accepted by RankData.Rank.isGuildBattle get a
            // guild-battle entry and all others get an expiry addUsableDays days from now.
            if(item.kind == 17 &&
                    RankData.Rank.isGuildBattle(item.id)){
                info = new ItemAdditionalData.Info(Info.TYPE_GUILDBATTLE_SEASON, 0, addUsableDays);
            }else{
                info = new ItemAdditionalData.Info(Info.TYPE_EXPIRETIME, 0,
                        (int)(ServerTime.getTime()/(60*1000)) + addUsableDays * 24 * 60);
            }
            addInfo(item.kind, item.id, info);
        }

        Calendar calen = ServerTime.getCalendarInstance();
        calen.setTimeInMillis(info.value*60L*1000L);
    }

    /**
     * Only TYPE_EXPIRETIME entries are dropped; guild-battle and other entries stay, and the
     * item's array is removed if nothing is left.
     */
    public void removeExpireTimeInfo(UserItems.Item item){
        if(!isExpireItem(item))return;

        ItemAdditionalData.Info[] infos = getInfos(item.kind, item.id);
        if(infos != null){
            ArrayList newInfos = new ArrayList();
            for(int i=0;i<infos.length;i++){
                if(infos[i].type!=ItemAdditionalData.Info.TYPE_EXPIRETIME)
                    newInfos.add(infos[i]);
            }

            if(newInfos.size()>0){
                setInfos(item.kind, item.id,
                        (ItemAdditionalData.Info[]) newInfos.toArray(new ItemAdditionalData.Info[newInfos.size()]));
            }else removeInfos(item.kind, item.id);
        }
    }

    public boolean hasExpireTime(UserItems.Item item){
        if(item == null || !hasExpireTime(item.kind, item.id))return false;
        return true;
    }

    public boolean hasExpireTime(int kind, int id){
        // An expiry or a guild-battle entry counts, but only for items that isExpireItem accepts.
        if(isExpireItem(kind, id) &&
                (getInfo(kind, id, Info.TYPE_EXPIRETIME, 0) != null ||
                 getInfo(kind, id, Info.TYPE_GUILDBATTLE_SEASON, 0) != null))return true;
        return false;
    }

    public boolean isExpired(UserItems.Item item){
        if(item == null)return false;
        return isExpired(item.kind, item.id);
    }

    /**
     * An expiry entry that is not yet past does not end the check; a guild-battle entry is then
     * consulted, and it counts as expired when its value is not the current period.
     */
    public boolean isExpired(int kind, int id){
        if(!isExpireItem(kind, id))return false;

        Info info = getInfo(kind, id, Info.TYPE_EXPIRETIME, 0);
        if(info != null && info.value < ServerTime.getTime()/(60*1000))return true;
        else if((info=getInfo(kind, id, Info.TYPE_GUILDBATTLE_SEASON, 0))!=null){
            if(!GuildBattleSetting.nowPeriod(info.value))return true;
        }
        return false;

    }

    /**
     * Checks the equipped accs, style and specialrank ids directly without isExpireItem, so only
     * entries actually stored for those ids matter.
     */
    public boolean checkExpiredEquip(UserInfo ui){
        long time = ServerTime.getTime()/(60*1000);
        Info info = getInfo(5, ui.accs, Info.TYPE_EXPIRETIME, 0);
        if(info!=null && info.value < time)return true;
        info = getInfo(0, ui.style, Info.TYPE_EXPIRETIME, 0);
        if(info!=null && info.value < time)return true;
        info = getInfo(17, ui.specialrank, Info.TYPE_EXPIRETIME, 0);
        if(info!=null && info.value < time)return true;
        info = getInfo(17, ui.specialrank, Info.TYPE_GUILDBATTLE_SEASON, 0);
        if(info!=null && !GuildBattleSetting.nowPeriod(info.value))return true;
        return false;
    }

    /***
     * ギルドバトルシーズンで使用可能か？
     */
    public boolean isNowGuildbattleSeason(int kind, int r){
        // Only kind 17 items with a guild-battle entry whose value is the current period qualify.
        if(kind != 17)return false;
        Info info = getInfo(17, r, Info.TYPE_GUILDBATTLE_SEASON, 0);
        if(info!=null && GuildBattleSetting.nowPeriod(info.value))return true;
        return false;
    }

    public boolean isNowGuildbattleSeason(UserItems.Item item){
        return isNowGuildbattleSeason(item.kind, item.id);
    }

    /**
     * Example: 1500 minutes left gives 1 day (1440), then 1 hour (60), then 0 minutes for the
     * localized format. Items that cannot expire, or have neither entry, give an empty string.
     */
    public String getUsableTimeStr(UserItems.Item item){
        if(!isExpireItem(item))return "";

        GameSetting gs = GameSetting.getSetting();
        Info info = getInfo(item.kind, item.id, Info.TYPE_EXPIRETIME, 0);
        if(info != null){
            if(info.value < ServerTime.getTime()/(60*1000)){
                return gs.getLocalText("$useritem.desc.expired");
            }else{
                // Math.max keeps the remainder from going negative if the time advances between
                // the two ServerTime reads.
                int expireTime = Math.max(0,
                        info.value - (int)(ServerTime.getTime()/(60*1000)));
                int days = expireTime/(60*24);
                expireTime -= days*24*60;
                int hours = expireTime/60;
                expireTime -= hours*60;
                int minutes = expireTime;

                return String.format(gs.getLocalText("$useritem.desc.usabletime"),
                        days, hours, minutes);
            }
        }else if((info=getInfo(item.kind, item.id, Info.TYPE_GUILDBATTLE_SEASON, 0))!=null){
            // Both guild-battle texts are formatted with the stored value, choosing the text by
            // whether it is the current period.
            if(isNowGuildbattleSeason(item))return String.format(gs.getLocalText("$useritem.info.guildbattlereign"),
                    info.value);
            else return String.format(gs.getLocalText("$useritem.info.guildbattleend"),
                    info.value);
        }return "";
    }

    public int getUsableTime(UserItems.Item item){
        // Returns -1 for items that cannot expire or that have no expiry entry (guild-battle
        // entries included), 0 once expired, and otherwise the minutes left.
        if(!isExpireItem(item))return -1;
        GameSetting.getSetting();
        Info info = getInfo(item.kind, item.id, Info.TYPE_EXPIRETIME, 0);
        if(info != null){
            if(info.value < ServerTime.getTime()/(60*1000)){
                return 0;
            }
            return Math.max(0,
                    info.value - (int)(ServerTime.getTime()/(60*1000)));
        }return -1;
    }

    /**
     * nowTime is in the same minute units as the stored expiry values.
     */
    public boolean isRequiredInformExpired(UserItems.Item item, int nowTime){
        if(!isExpireItem(item))return false;
        Info info = getInfo(item.kind, item.id, Info.TYPE_EXPIRETIME, 0);
        if(info != null){
            int ofs = info.value - nowTime;

            // Keeps the smallest non-negative time to expiry seen since the last reset, capped by
            // the reset value of 60; after a reset, an item 25 minutes from expiry lowers it to
            // 25, and one 90 minutes away leaves it unchanged.
            if(ofs>=0){
                if(ofs < nexttimeRequireInformExpired)
                    nexttimeRequireInformExpired = ofs;

                GameSetting.getSetting().println("nexttimeRequireInformExpired:"+nexttimeRequireInformExpired);
            }

            // Reports only entries that are already past and whose expiry minute is at or after
            // informExpiredItemTime.
            if(ofs<0 && info.value>=informExpiredItemTime)return true;
            else return false;
        }else if((info=getInfo(item.kind, item.id, Info.TYPE_GUILDBATTLE_SEASON, 0))!=null){
            // A guild-battle entry is reported when its value is outside the current period and
            // its flag is still 0; setInformExpiredItemTime sets the flag to 1.
            if(!GuildBattleSetting.nowPeriod(info.value) && info.tuneup==0)
                return true;
            else return false;
        }else return false;
    }

    public void resetNexttimeRequireInformExpired(){
        GameSetting.getSetting().println("resetNexttimeRequireInformExpired()");
        // 60 is the ceiling that isRequiredInformExpired lowers as it finds closer expiries.
        nexttimeRequireInformExpired = 60;
    }

    public int getNexttimeRequireInformExpired(){
        return nexttimeRequireInformExpired;
    }

    /**
     * Besides storing the threshold, sets the flag of every guild-battle entry in rank to 1 so
     * isRequiredInformExpired stops reporting them until updateExpireTimeInfo or merge clears it.
     */
    public void setInformExpiredItemTime(int time){
        informExpiredItemTime = time;
        Info[] infos;
        if(rank != null){
            Inttable.Iterator ite = rank.iterator();
            while(ite.next()){
                infos = (Info[])ite.value();
                if(infos!=null){
                    for(int i=0;i<infos.length;i++){
                        if(infos[i].type==Info.TYPE_GUILDBATTLE_SEASON){
                            infos[i].tuneup = 1;
                        }
                    }
                }
            }
        }
    }
    // ---------- expire ---------- //

    // ++++++++++ BaseSkill Tuneup ++++++++++ //
    /***
     * 消耗しないベース技強化情報の設定
     * skill : 指定されない場合(<= 0)は不変
     */
    public void updateBaseSkillInfo(UserItems.Item item, int skill1,int skill2,int skill3){
        // Only kind 5 items get base-skill entries.
        if(item == null)return;
        if(item.kind != 5)return;

        ItemAdditionalData.Info info = getInfo(item.kind, item.id, Info.TYPE_BASESKILL, 0);
        // On an existing entry only the positive slots are replaced and the others keep their
        // packed ids.
        if(info != null){
            if(skill1>0)info.setTuneUp(0, skill1);
            if(skill2>0)info.setTuneUp(1, skill2);
            if(skill3>0)info.setTuneUp(2, skill3);
        }else{
            info = new Info(Info.TYPE_BASESKILL,0,skill1,skill2,skill3);
            addInfo(item.kind, item.id, info);
        }
    }

    public void removeBaseSkillInfo(UserItems.Item item){
        if(item == null)return;
        if(item.kind != 5)return;

        // Drops only TYPE_BASESKILL entries and removes the item's array when nothing else
        // remains.
        Info[] infos = getInfos(item.kind, item.id);
        if(infos != null){
            ArrayList newInfos = new ArrayList();
            for(int i=0;i<infos.length;i++){
                if(infos[i].type!=Info.TYPE_BASESKILL)
                    newInfos.add(infos[i]);
            }

            if(newInfos.size()>0){
                setInfos(item.kind, item.id,
                        (Info[]) newInfos.toArray(new Info[newInfos.size()]));
            }else removeInfos(item.kind, item.id);
        }
    }
    // ---------- BaseSkill Tuneup ---------- //

    public void merge(ItemAdditionalData iad, boolean overwriteskill, UserItems masitems, UserItems subitems){
        // Each of iad's three tables is merged into this object's matching table by kind code;
        // masitems and subitems tell which side holds each item and supply their own additional
        // data.
        merge(accs, iad.accs, 5, overwriteskill, masitems, subitems);
        merge(style, iad.style, 0, overwriteskill, masitems, subitems);
        merge(rank, iad.rank, 17, overwriteskill, masitems, subitems);
    }

    /**
     * mtable is this object's table for the kind, and stable is the table being merged in; results
     * are written through setInfos, so a missing rank table here is created on demand.
     */
    void merge(Inttable mtable, Inttable stable, int kind, boolean overwriteskill,
            UserItems masitems, UserItems subitems){
        int i, id;
        Info[] si,mi,info;
        Inttable.Iterator ite;

        // An empty or missing incoming table leaves this table untouched.
        if(stable==null || stable.size()==0)return;

        // Collects the ids from both tables without duplicates.
        ArrayList _idlist = new ArrayList();
        if(mtable!=null && mtable.size()>0){
            ite = mtable.iterator();
            while(ite.next()){
                if(_idlist.indexOf(ite.key())==-1)
                    _idlist.add(ite.key());
            }
        }
        ite = stable.iterator();
        while(ite.next()){
            if(_idlist.indexOf(ite.key())==-1)
                _idlist.add(ite.key());
        }

        ItemAdditionalData
        miad = masitems.getItemAdditionalData(),
        siad = subitems.getItemAdditionalData();

        // expireチェック
        ArrayList dellist = new ArrayList();
        for(i=0;i<_idlist.size();i++){
            id = ((Integer)_idlist.get(i)).intValue();
            // For each id held in subitems whose data lacks an expiry or guild-battle entry, this
            // object's TYPE_EXPIRETIME entry is dropped.
            if(subitems.hasItem(kind, id)){
                if((siad==null || !siad.hasExpireTime(kind, id))){
                    // expire.timeが消えている場合は削除
                    removeExpireTimeInfo(new UserItems.Item((byte)kind, id));
                }
            }
        }

        ite = stable.iterator();
        while(ite.next()){
            id = ite.key();
            si = (Info[])ite.value();

            mi = getInfos(kind, id);

            // Time entries are merged only when the master side does not hold the item or its data
            // has an expiry for it; otherwise the merged array ends up without a TYPE_EXPIRETIME
            // entry.
            boolean settime = !masitems.hasItem(kind, id) ||
                ((miad != null) && miad.hasExpireTime(kind, id));

            info = merge(mi, si, overwriteskill, settime);
            // A null result keeps this object's existing entry for the id unchanged.
            if(info==null)continue;
            setInfos(kind, id, info);
            if(!settime)removeExpireTimeInfo(new UserItems.Item((byte)kind, id));
        }
    }

    /**
     * Returns null when there is nothing incoming, returns the incoming array itself when the
     * master has none, and otherwise builds a new array of time entries followed by skill entries;
     * entries of other types from either side are not carried over.
     */
    Info[] merge(Info[] mi, Info[] si, boolean overwriteskill, boolean settime){
        int time;
        if(si==null)return null;
        if(mi==null)return si;

        Info _info;
        ArrayList l = new ArrayList();
        // The master's time entries come first, and only the first incoming time entry is merged
        // into the first of them.
        if(settime){
            for(int i=0;i<mi.length;i++){
                if(mi[i].type==Info.TYPE_EXPIRETIME || mi[i].type==Info.TYPE_GUILDBATTLE_SEASON)
                    l.add(mi[i]);
            }
            // とりあえずtime系は先頭で
            for(int i=0;i<si.length;i++){
                if(si[i].type==Info.TYPE_EXPIRETIME || si[i].type==Info.TYPE_GUILDBATTLE_SEASON){
                    // With no master time entry, the incoming one is taken as it is.
                    if(l.isEmpty() || l.size()==0){
                        l.add(si[i]);
                        break;
                    }
                    // _info is the master's own Info object, so the changes below also show
                    // through the master's current array.
                    _info = (Info)l.get(0);
                    // Adds the incoming entry's remaining minutes to the master's value. Example:
                    // at minute N, a master value of N+100 and an incoming N+40 give N+140; an
                    // incoming value already past adds nothing.
                    if(si[i].type==Info.TYPE_EXPIRETIME){
                        time = (int)(ServerTime.getTime()/(60*1000));
                        if(si[i].value<time)break;
                        int expireTime = Math.max(0,
                                si[i].value - time);
                        _info.value += expireTime;
                    }else if(si[i].type==Info.TYPE_GUILDBATTLE_SEASON){
                        // The larger season value wins, and the flag is cleared only when the
                        // incoming value is the current period.
                        if(_info.value<si[i].value)_info.value = si[i].value;
                        // ギルドシーズン中は即使用可能
                        if(!GuildBattleSetting.nowPeriod(si[i].value))
                            break;
                        _info.tuneup = 0;
                    }
                    l.set(0, _info);
                    break;
                }
            }
        }

        boolean setskill = false;
        // overwriteskill picks which side's skill entries are used; if the chosen side has none,
        // the other side's are used instead.
        if(overwriteskill){
            for(int i=0;i<si.length;i++){
                if(si[i].type==Info.TYPE_SKILL){
                    l.add(si[i]);
                    setskill = true;
                }
            }
        }else{
            for(int i=0;i<mi.length;i++){
                if(mi[i].type==Info.TYPE_SKILL){
                    l.add(mi[i]);
                    setskill = true;
                }
            }
        }
        if(!setskill){
            if(overwriteskill){
                for(int i=0;i<mi.length;i++){
                    if(mi[i].type==Info.TYPE_SKILL){
                        l.add(mi[i]);
                    }
                }
            }else{
                for(int i=0;i<si.length;i++){
                    if(si[i].type==Info.TYPE_SKILL){
                        l.add(si[i]);
                    }
                }
            }
        }

        // An empty list gives null so the caller skips the id.
        if(l.isEmpty() || l.size()==0)return null;
        else return (Info[])l.toArray(new Info[l.size()]);
    }

    public void writeExternal(ObjectOutput out)
    throws IOException{
        // The header is the version byte, maxExpAccumuAccsNum as one byte, zero-filled reserved
        // fields and then informExpiredItemTime; readExternal must skip the same reserved fields
        // in the same order.
        out.writeByte(VERSION);
        out.writeByte(maxExpAccumuAccsNum);
        out.writeByte(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(informExpiredItemTime);
        // The tables go in the order accs, rank, style, which is the order the version checks in
        // readExternal expect.
        out.writeObject(accs);
        out.writeObject(rank);
        out.writeObject(style);
    }

    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException{
        // Masking with 0xff reads the bytes as unsigned, so maxExpAccumuAccsNum can range from 0
        // to 255.
        int version = in.readByte()&0xff;
        maxExpAccumuAccsNum = in.readByte()&0xff;
        // Reads past the reserved byte, short and two ints that writeExternal fills with zeros.
        in.readByte();
        in.readShort();
        in.readInt();
        in.readInt();
        informExpiredItemTime = in.readInt();
        accs = (Inttable)in.readObject();
        // Older streams leave rank and style at their initial values: rank null and style an empty
        // table.
        if(version >= 1)rank = (Inttable)in.readObject();
        if(version >= 2)style = (Inttable)in.readObject();
    }
}
