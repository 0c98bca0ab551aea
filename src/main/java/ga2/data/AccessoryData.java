/*
 * Defines an accessory item: its display text, the model parts it attaches to a character, the
 * skills it grants per style, and many rendering flags, all written to and read from a compact
 * binary stream. Parts resolves and caches each part's script model, picks a transform per body or
 * build, and decides from change-model bits and the global language whether the part is built at
 * all. The accessory maps a style id to a skill index through the style table, and builds its
 * description and icon path once, on first request. flush and openMem drop cached model data so it
 * is reloaded later, and writeExternal and readExternal must keep the same field order and widths.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.data.ModelData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Matrix;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;
import raldelin.util.ResourceManager;

public class AccessoryData implements Externalizable, Cloneable, AmpedItem{
    private static final Parts[] EMPTY_PARTS=new Parts[0];

static final SkillData[] EMPTY_SKILLS=new SkillData[0];
    /**
     * Bit values for Parts.visiblemask; NOOP is zero, so it matches no bit.
     */
    public static final int VISIBLE_NOOP=0;
    public static final int VISIBLE_HANDY=1;
    public static final int VISIBLE_BOARD=2;
    public static final int VISIBLE_BACK=4;
    
    /**
     * Bit values, each a distinct power of two, so several can be combined in one mask.
     */
    public static final int TAIL=1;
    public static final int WING=2;
    public static final int CRAW=4;
    public static final int HORN=8;
    public static final int EAR=16;
    
    /**
     * Bits for Parts.changemodelmask read by Parts.isCreate: ON and OFF pick the result for each
     * state of the global change-model switch, and KR_ENABLE lets the KR bit decide under the kr
     * language.
     */
    public static final int CHANGEMODEL_NOOP=0;
    public static final int CHANGEMODEL_OFF=1;
    public static final int CHANGEMODEL_ON=2;
    public static final int CHANGEMODEL_KR=4;
    public static final int CHANGEMODEL_KR_ENABLE=8;
    
    
    /**
     * Hides the item just as the marker text checked in isPrivately does; it is the first value
     * written to the stream.
     */
    public boolean privately;
    
    /**
     * アイテム名。
     */
    public String name="";
    
    /**
     * "レアアイテム"など、レア度・ユニーク度を指定する。
     */
    public String uniqname;
    
    /**
     * アイテム説明文、もしくはコメント。
     */
    public String desc="";
    
    /**
     * 本アイテムが取る形状のパーツデータ。<br>
     * 複数の{@link Parts Parts}が直列に繋がったものが使われる。
     */
    public Parts[] parts=EMPTY_PARTS;
    
    /**
     * 足元のオフセットをY軸に対して何pix補正するか指定。
     */
    public float footoffs;
    /**
     * These three, together with nomix, useaccsguard and fixviewspeed, are packed as bits into one
     * flag byte by writeExternal.
     */
    public boolean footoffs_scaledisabled;
    public boolean footoffs_disabled_state_sitdown;
    public boolean adjustment_scale4attack_position;

    /**
     * アクセサリの装備セットを指定する。<br>
     * セットの種類によりアクセサリを装備することにより使用可能となる使用可能スキルを指定する。
     * (MixSkillsパラメーターからのもの)<br>
     * セット種類の指定は、{@link SkillData#class_accsadv SkillData#class_*}のいずれかを指定する。
     * また、{@link AccessoryData#skill AccessoryData.skill}フィールドのindexとも対応する。
     */
    public SkillData[] skill=EMPTY_SKILLS;
    
    /**
     * アクセサリを装着時に消える装備部位のビットマスクを指定する。
     * アドバンスクラスのみで利用される。値は{@link StyleData.Accs StyleData.Accs}.VISIBLE_*となる。
     */
    public int vanishparts;
    
    /**
     * 混合スキルを表す情報。
     */
    public MixSkill mixskill;
    /**
     * Requirement record for a mixed skill; type and requirements are stored as one byte each and
     * skillid as a short, and the bytes are read back signed, so they only round-trip within
     * -128..127.
     */
    public static class MixSkill implements Cloneable, Externalizable{
        public int skilltype;
        public int skillid;
        public int reqpower;
        public int reqtrick;
        public int reqlife;
        
        /**
         * rank is read as power, trick and life at indexes 0..2 and needs at least three entries;
         * e.g. reqpower 3, reqtrick 0, reqlife 2 with rank {3,5,2} and a matching type gives true,
         * while rank {2,5,2} gives false.
         */
        public boolean satisfy(int type, int[] rank){
            if(skilltype==type &&
               rank[0]>=reqpower &&
               rank[1]>=reqtrick &&
               rank[2]>=reqlife)
                return true;
            return false;
        }
        public void writeExternal(ObjectOutput out) throws IOException{
            out.writeByte(skilltype);
            out.writeShort(skillid);
            out.writeByte(reqpower);
            out.writeByte(reqtrick);
            out.writeByte(reqlife);
        }
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
            skilltype=in.readByte();
            skillid=in.readShort();
            reqpower=in.readByte();
            reqtrick=in.readByte();
            reqlife=in.readByte();
        }
    }

    /**
     * Row i lists the style ids that select skill[i]; null rows are skipped, and a null table
     * makes the accessory wearable by every style.
     */
    public int[][] style;
    /**
     * Written and read as a signed byte, so the -1 default survives a round trip; the same holds
     * for steptype.
     */
    public int basetype=-1;
    
    public int steptype=-1;

    public int replacebodyparts;
    
    public int vehicle;
    
    public int efxicon;
    
    public short loungeaccs=-1;
    
    /**
     * A Matrix tagged with the body path or build name it applies to; the name is written after
     * the matrix data.
     */
    public static class BuildMat extends Matrix{
        String name;
        public void writeExternal(ObjectOutput out) throws IOException{
            super.writeExternal(out);
            out.writeUTF(name);
        }
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
            super.readExternal(in);
            name=in.readUTF();
        }
    }
    
    /*
     * 以下のフィールドはフラグとして一つのバイトにまとめて書き出される。
     */
    public boolean nomix;
    public boolean useaccsguard;
    public boolean fixviewspeed;

    /**
     * Written as shorts, so -1 and any other value within the short range round-trips.
     */
    public short c_head=-1;
    public short c_face=-1;
    public short c_body=-1;
    public short c_deco=-1;
    
    /**
     * Filled by getDesc from the skill attributes plus desc; once set, it is never rebuilt.
     */
    private String attrdesc;
    
    static final BuildMat[] EMPTY_BUILDMATS=new BuildMat[0];
    
    public static class Parts implements Cloneable{
        /**
         * パーツに対応する実データファイルのパス。
         */
        public String path;
        public String changemodel;
        public int changemodelmask;
        public String krmodel;
        public int parts;
        /**
         * 基本変形行列。
         */
        public Matrix mat=new Matrix();
        /**
         * スタイルビルド毎の変形行列。
         */
        public BuildMat[] buildmat=EMPTY_BUILDMATS;
        /**
         * 種族毎の変形行列。
         */
        public BuildMat[] bodymat=EMPTY_BUILDMATS;
        
        /**
         * Cached result of getScriptModelData; transient and cleared by flush, so the next call
         * loads it again.
         */
        transient ScriptModelData smd;
        
        public int visiblemask;
        public boolean visibleswitch;
        
        /**
         * 指定すると、ボディのスタイル8種類のうち
         * このパーツを持たない6種類のパス名を変更する。
         */
        public int bodyparts;
        
        /**
         * On first call, looks the path up in the accs resource tree: ScriptModelData content is
         * used as it is, and anything else is wrapped in a new one viewing /accs/path, with bounds
         * copied when it is a ModelData. The change and kr model paths are then added as params. A
         * missing resource raises a NullPointerException naming the path.
         */
        public ScriptModelData getScriptModelData(){
            if(smd==null){
                Resource res =ResourceManager.getResource("accs");
                Resource accs=res.getResource(path);
                if(accs==null)
                    throw new NullPointerException("no accs parts : "+path);
                Object o=accs.getContent();
                if(o instanceof ScriptModelData){
                    smd=(ScriptModelData)o;
                }else{
                    smd=new ScriptModelData();
                    smd.defaultview = "/accs/"+path;
                    if(o instanceof ModelData){
                        ((ModelData)o).getBounds(smd.bounds);
                    }
                }
                if(changemodel != null){
                    smd.params.put("changemodel", "/accs/"+changemodel);
                }
                if(krmodel != null){
                    smd.params.put("krmodel", "/accs/"+krmodel);
                }
            }
            return smd;
        }
        /**
         * A zero mask always builds the part. With the global change-model switch on, only the ON
         * bit counts; otherwise, under the kr language with KR_ENABLE set, the KR bit decides, and
         * in every other case the OFF bit does. E.g. mask OFF|KR_ENABLE (9) with the switch off
         * gives false under kr and true elsewhere.
         */
        public boolean isCreate(){
            if(changemodelmask==0){
                return true;
            }
            if(ScriptModelData.changemodel){
                if((changemodelmask&CHANGEMODEL_ON)!=0){
                    return true;
                }else{
                    return false;
                }
            }else{
                if(GameSetting.getSetting().isLanguage("kr")){
                    if((changemodelmask&CHANGEMODEL_KR_ENABLE)!=0){
                        if((changemodelmask&CHANGEMODEL_KR)!=0){
                            return true;
                        }else{
                            return false;
                        }
                    }
                }
                if((changemodelmask&CHANGEMODEL_OFF)!=0){
                    return true;
                }else{
                    return false;
                }
            }
        }
        /**
         * Linear search by exact name in which the first match wins; returns null when the name is
         * absent.
         */
        static Matrix _getmat(BuildMat[] mats, String s){
            for(int i=0;i<mats.length;i++){
                if(mats[i].name.equals(s))
                    return mats[i];
            }
            return null;
        }
        /**
         * Tries the matrix for the body path first, then the one for the build name, then the base
         * matrix. When the build's accsscale is not 1, a scaled copy is returned so the base stays
         * untouched; otherwise the base itself is returned and shares state with this part.
         */
        public Matrix getMatrix(StyleData.Body p){
            Matrix mat;
            if(bodymat!=null){
                if((mat=_getmat(bodymat, p.path))!=null){
                    return mat;
                }
            }
            if(buildmat!=null){
                if((mat=_getmat(buildmat, p.build))!=null){
                    return mat;
                }
            }
            StyleData.Build b=p.getBuild();
            if(b.accsscale!= 1){
                return new Matrix(this.mat).scale(b.accsscale);
            }
            return this.mat;
        }
        
        /**
         * Returns the existing matrix for the name, or appends a new one by growing the array by
         * one, so callers can edit it in place; through this method each name is stored at most
         * once.
         */
        public Matrix buildmat(String s){
            BuildMat b;
            b=((BuildMat)_getmat(buildmat, s));
            if(b!=null)
                return b;
            b=new BuildMat();
            b.name=s;
            BuildMat[] _buildmat=buildmat;
            buildmat=new BuildMat[buildmat.length+1];
            System.arraycopy(_buildmat, 0, buildmat, 0, _buildmat.length);
            buildmat[_buildmat.length]=b;
            return b;
        }
        
        /**
         * Same find-or-append as buildmat, applied to the per-body matrices.
         */
        public Matrix bodymat(String s){
            BuildMat b;
            b=((BuildMat)_getmat(bodymat, s));
            if(b!=null)
                return b;
            b=new BuildMat();
            b.name=s;
            BuildMat[] _buildmat=bodymat;
            bodymat=new BuildMat[bodymat.length+1];
            System.arraycopy(_buildmat, 0, bodymat, 0, _buildmat.length);
            bodymat[_buildmat.length]=b;
            return b;
        }
        /**
         * The base matrix is copied, but buildmat and bodymat are copied only as arrays, so their
         * BuildMat entries and the cached smd stay shared with the source. Returns null if cloning
         * fails.
         */
        public Object clone(){
            try{
                Parts p=(Parts)super.clone();
                p.mat=new Matrix(mat);
                if(buildmat!=null)
                    p.buildmat=(BuildMat[])buildmat.clone();
                if(bodymat!=null)
                    p.bodymat=(BuildMat[])bodymat.clone();
                return p;
            }catch(Exception e){
            }
            return null;
        }
	public void flush(){
            smd=null;
	}
        /**
         * Counts are written as single bytes; changemodel and krmodel go through writeObject so
         * they may be null, unlike path.
         */
        public void writeExternal(ObjectOutput out) throws IOException{
            out.writeUTF(path);
            out.writeByte(parts);
            mat.writeExternal(out);
            out.writeByte(buildmat.length);
            for(int i=0;i<buildmat.length;i++)
                buildmat[i].writeExternal(out);
            out.writeByte(bodymat.length);
            for(int i=0;i<bodymat.length;i++)
                bodymat[i].writeExternal(out);
            out.writeByte(visiblemask);
            out.writeBoolean(visibleswitch);
            out.writeByte(bodyparts);
            out.writeObject(changemodel);
            out.writeByte(changemodelmask);
            out.writeObject(krmodel);
        }
        /**
         * Must mirror writeExternal field by field. A zero count keeps the current array, which on
         * a new instance is the shared empty one. The mask fields are read as unsigned values,
         * 0..255.
         */
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
            path=in.readUTF();
            parts=in.readByte();
            mat.readExternal(in);
            int i = in.readByte();
            if(i>0){
                buildmat=new BuildMat[i];
                for(i=0;i<buildmat.length;i++){
                    buildmat[i]=(BuildMat)(buildmat[i]=new BuildMat());
                    buildmat[i].readExternal(in);
                }
            }
            i = in.readByte();
            if(i>0){
                bodymat=new BuildMat[i];
                for(i=0;i<bodymat.length;i++){
                    bodymat[i]=(BuildMat)(bodymat[i]=new BuildMat());
                    bodymat[i].readExternal(in);
                }
            }
            visiblemask=in.readByte()&0xff;
            visibleswitch=in.readBoolean();
            bodyparts=in.readByte()&0xff;
            changemodel = (String)in.readObject();
            changemodelmask=in.readByte()&0xff;
            krmodel = (String)in.readObject();
        }
	}

    /**
     * Resolves the id from this object's place in the global accessory table through
     * StyleData._getID.
     */
    public int getID(){
        return StyleData._getID(this, GameSetting.getSetting().accs);
    }
    
    /**
     * Array fields are copied one level deep: the style rows, SkillData objects and Parts objects
     * stay shared with the source. Returns null if cloning fails.
     */
    public Object clone(){
	try{
            AccessoryData acc=(AccessoryData)super.clone();
            if(skill!=null)
                acc.skill=(SkillData[])skill.clone();
            if(style!=null)
                acc.style=(int[][])style.clone();
            if(parts!=null){
                acc.parts=(Parts[])parts.clone();
            }
            return acc;
	}catch(Exception e){
	}
	return null;
    }

    /**
     * True when the flag is set or when the name or description contains the fixed marker text.
     */
    public boolean isPrivately(){
    	if(privately ||
           name.indexOf("公開禁止")>=0 ||
           desc.indexOf("公開禁止")>=0)
            return true;
        return false;
    }
    
    public String getName(){
        return name;
    }
    
    /**
     * Built once, and only when skills exist: a localized header, then the text for each skill
     * attribute in 0..6 or equal to 22, joined by a separator, skipping any attribute equal to the
     * last one added, then a newline and desc. E.g. attributes {1,10,1} yield only attr1, since 10
     * is ignored and the second 1 repeats it. Without skills the plain desc is returned and
     * nothing is cached.
     */
    public String getDesc(){
        if(attrdesc==null && skill!=null && skill.length>0){
            GameSetting set=GameSetting.getSetting();
            String desc=
                set.getLocalText("$useritem.attribute");
            int lastattr=-1;
            for(int j=0;j<skill.length;j++){
                int attr=skill[j].attr;
                if(lastattr==attr)
                    continue;
		if((attr>=0 && attr<=6)||(attr==22)){
                    if(lastattr!=-1)
                        desc+=set.getLocalText("$useritem.attribute.separater");
                    desc+=set.getLocalText("$useritem.attribute.attr"+attr);
                    lastattr=attr;
                }
            }
            attrdesc=desc+"\n"+this.desc;
        }
        return attrdesc!=null?attrdesc:desc;
    }
    
    /**
     * Applies the same attribute filter and repeat rule as getDesc, but adds no header or
     * separator and caches nothing.
     */
    public String getAttr(){
        String attrdesc="";
        if(skill!=null && skill.length>0){
            GameSetting set=GameSetting.getSetting();
            int lastattr=-1;
            for(int j=0;j<skill.length;j++){
                int attr=skill[j].attr;
                if(lastattr==attr)
                    continue;
                if((attr>=0 && attr<=6) || (attr==22)){
                    attrdesc+=set.getLocalText("$useritem.attribute.attr"+attr);
                    lastattr=attr;
                }
            }
        }
        return attrdesc;
    }
    
    public int getIconEffect(){
        return efxicon;
    }
    
    private String _icon=null;
    /**
     * Computed once: the plain icon by id, replaced by the _kr variant when the change-model
     * switch is on, or by the _kr_a variant under the kr language, in each case only if that
     * resource exists. Later changes to the switch or the language leave the cached path
     * unchanged.
     */
    public String getIcon(){
        if(_icon==null){
            _icon="/icon/accs/"+getID()+".agi";
            if(ScriptModelData.changemodel){
                String krpath="/icon/accs/"+getID()+"_kr.agi";
                if(ResourceManager.getResource(krpath)!=null){
                    _icon=krpath;
                }
            }else{
                if(GameSetting.getSetting().isLanguage("kr")){
                    String krpath="/icon/accs/"+getID()+"_kr_a.agi";
                    if(ResourceManager.getResource(krpath)!=null){
                        _icon=krpath;
                    }
                }
            }
        }
        return _icon;
    }
    
    public int sumAbility(int a){
        return sumAbility(0,a);
    }
    
    /**
     * An index outside the skill array yields 0 instead of an error.
     */
    public int sumAbility(int i, int a){
        return i>=0 && i<skill.length ? skill[i].sumAbility(a):0;
    }

    public TechData getTec(int i, int j){
        return skill[i].tec[j];
    }
    
    public boolean isWearable(int style){
        if(this.style==null)
            return true;
        for(int i=0;i<this.style.length;i++){
            if(this.style[i]==null)
                continue;
            for(int j=0;j<this.style[i].length;j++){
                if(style==this.style[i][j])
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the index of the first style row that contains the id; when the id is not found or
     * the table is null, it falls back to 0, the first skill.
     */
    public int getActiveSkillID(int style){
        if(this.style==null)
            return 0;
        for(int i=0;i<this.style.length;i++){
            if(this.style[i]==null)
                continue;
            for(int j=0;j<this.style[i].length;j++){
                if(style==this.style[i][j])
                    return i;
            }
        }
        return 0;
    }
    
    public SkillData getActiveSkill(int style){
        return skill[getActiveSkillID(style)];
    }
    
    /**
     * Calls flush on every skill and every part, so their cached data is reloaded on next use.
     */
    public void flush(){
        for(int i=0;i<skill.length;i++){
            skill[i].flush();
        }
        for(int i=0;i<parts.length;i++){
            parts[i].flush();
        }
    }
    
    
    /**
     * Flushes every accessory in the global settings while holding KWTManager.PAINT_LOCK, so the
     * flush cannot interleave with other code synchronized on that lock; exceptions are printed
     * and swallowed.
     */
    static public void openMem(){
    	try{
            synchronized(KWTManager.PAINT_LOCK){
                AccessoryData[] accs=GameSetting.getSetting().accs;
                for(int i=0;i<accs.length;i++){
                    AccessoryData acc=accs[i];
                    if(acc!=null){
                        acc.flush();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Preloads the skill chosen for this style and the model of each part, loading the model first
     * if it is not cached.
     */
    public void preloadActiveSkill(int style){
        getActiveSkill(style).preload();
        for(int i=0;i<parts.length;i++){
            parts[i].getScriptModelData().preload();
        }
    }
    

	/**
	 * Field order and widths must match readExternal exactly, and the part and skill counts take
	 * one byte each. The six booleans are packed into one flag byte: nomix 1, useaccsguard 2,
	 * fixviewspeed 4, footoffs_scaledisabled 8, adjustment_scale4attack_position 0x10,
	 * footoffs_disabled_state_sitdown 0x20.
	 */
	public void writeExternal(ObjectOutput out) throws IOException{
        out.writeBoolean(privately);
        out.writeUTF(name);
        out.writeUTF(desc);
        out.writeByte(parts.length);
        for(int i=0;i<parts.length;i++){
            parts[i].writeExternal(out);
        }
        out.writeByte(skill.length);
        for(int i=0;i<skill.length;i++)
            out.writeObject(skill[i]);
	out.writeFloat(footoffs);
	out.writeByte(vanishparts);
	out.writeObject(mixskill);
	out.writeObject(style);
	out.writeByte(basetype);
	out.writeByte(steptype);
	out.writeByte(replacebodyparts);
	out.writeShort(vehicle);
	out.writeObject(uniqname);
	out.writeByte(efxicon);
	out.writeShort(loungeaccs);
	byte f = 0;
	if(nomix)
            f|=1;
	if(useaccsguard)
            f|=2;
	if(fixviewspeed)
            f|=4;
	if(footoffs_scaledisabled)
            f|=8;
	if(adjustment_scale4attack_position)
            f|=0x10;
	if(footoffs_disabled_state_sitdown)
            f|=0x20;
	out.writeByte(f);
	out.writeShort(c_head);
	out.writeShort(c_face);
	out.writeShort(c_body);
	out.writeShort(c_deco);
    }
    
	/**
	 * Counts, vanishparts, replacebodyparts and efxicon are read unsigned (0..255), while basetype
	 * and steptype are read signed. A zero count leaves parts or skill as they were.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
        int i;
        
        privately=in.readBoolean();
        name=in.readUTF();
        desc=in.readUTF();
        
        i=in.readByte()&0xff;
        if(i>0){
            parts=new Parts[i];
            for(i=0;i<parts.length;i++){
                parts[i]=new Parts();
                parts[i].readExternal(in);
            }
        }
        
        i=in.readByte()&0xff;
        if(i>0){
            skill=new SkillData[i];
            for(i=0;i<skill.length;i++)
                skill[i]=(SkillData)in.readObject();
        }
        footoffs=in.readFloat();
        vanishparts=in.readByte()&0xff;
        mixskill=(MixSkill)in.readObject();
        style=(int[][])in.readObject();
	basetype=in.readByte();
	steptype=in.readByte();
	replacebodyparts=in.readByte()&0xff;
	vehicle=in.readShort();
	uniqname=(String)in.readObject();
	efxicon=in.readByte()&0xff;
	loungeaccs=in.readShort();
	byte f = in.readByte();
	nomix=(f&1)!=0;
	useaccsguard=(f&2)!=0;
	fixviewspeed=(f&4)!=0;
	footoffs_scaledisabled=(f&8)!=0;
	adjustment_scale4attack_position=(f&0x10)!=0;
	footoffs_disabled_state_sitdown=(f&0x20)!=0;
	c_head=in.readShort();
	c_face=in.readShort();
	c_body=in.readShort();
	c_deco=in.readShort();
    }
}
