/*
 * Property payloads carried by amped events, each subclass serializing itself with a compact
 * hand-written layout. Item describes a spawned stage item, StageParts a stage gimmick, and Player
 * the state shared by human and NPC characters. Each writeExternal sends a presence bitmask before
 * the optional fields and writes only the fields whose bits are set. The matching readExternal
 * must consume them in exactly that order and restore defaults for absent ones. Player's layout
 * also depends on GameSetting, so both ends need the same settings and NPC table.
 */
package ga2.stage.event;

import ga2.data.AbilityData;
import ga2.data.NPCInfo;
import ga2.data.UserInfo;
import ga2.setting.GameSetting;
import ga2.stage.StatusModifier;
import ga2.stage.VehicleContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.util.RaldelinUtil;

/**
 * AmpedEventのうち,プロパティを表すオブジェクトです.
 * @see AmpedEvent
 */
abstract public class AmpedProperty implements Externalizable {
    /**
     * Each subclass writes this first as a packed int.
     */
    public int id; // ペア用のID
    public String entryName;
    
    // ------------------------- Item ---------------------------------------------------------------
    /**
     * アイテムのためのプロパティです.
     */
    public static class Item extends AmpedProperty{
        /**
         * コンテナを持っている場合の情報です.
         */
        public VehicleContext ctx;
        /**
         * Pathの情報です.
         */
        public String path;
        /**
         * StageItemに内部で渡す引数文字列です.
         */
        public Object option;
        public int HP;
        public float x,y,z;
        public float dir;
        public int parentid;
        /**アイテムに当たり判定を作るかのフラグです.*/
        public boolean enablecollision;
        /**アイテムに敵にたいするあたりポイントを増やすかのフラグです.*/
        public boolean enablescore;
        /**アイテムが所有者の視点から遠く離れた場合, それをマップから取り除くかのフラグです.*/
        public boolean bounddisable;
        public boolean avoidparentatk;
        public int npcid;


        /*
         * (非 Javadoc)
         * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        public void writeExternal(ObjectOutput out) throws IOException {
            raldelin.io.StreamTool.writePackedInt(id,out);
            // When ctx is set it replaces path and option on the wire; readExternal tells the
            // cases apart by whether the first object read is a VehicleContext.
            if(ctx!=null){
                out.writeObject(ctx);
            }else{
                out.writeObject(path);
                out.writeObject(option);
            }
            // HP travels as a 16-bit short.
            out.writeShort(HP);
            out.writeFloat(x);
            out.writeFloat(y);
            out.writeFloat(z);
            out.writeFloat(dir);
            // Bit 1 marks a parent, with -1 meaning none, bits 2 to 16 carry the booleans, and 32
            // marks an NPC link; only bits 1 and 32 add trailing fields, in that order.
            int flags= (parentid!=-1?1:0) 
            | (enablecollision?2:0) 
            | (enablescore?4:0) 
            | (bounddisable?8:0) 
            | (avoidparentatk?16:0) 
            | (npcid>=0?32:0)
;
            raldelin.io.StreamTool.writePackedInt(flags,out);
            if((flags&1)!=0) raldelin.io.StreamTool.writePackedInt(parentid,out);
            if((flags&0x20)!=0){
                raldelin.io.StreamTool.writePackedInt(npcid,out);
                out.writeObject(entryName);
            }
        }
        /*
         * (非 Javadoc)
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        public void readExternal(ObjectInput in) throws IOException,
                ClassNotFoundException {
            id = raldelin.io.StreamTool.readPackedInt(in);
            Object o=in.readObject();
            if(o instanceof VehicleContext){
                ctx = (VehicleContext)o;
            }else{
                path=(String)o;
                option = in.readObject();
            }
            HP       = in.readShort();
            x        = in.readFloat();
            y        = in.readFloat();
            z        = in.readFloat();
            dir      = in.readFloat();
            int flags = raldelin.io.StreamTool.readPackedInt(in);
            // A missing parent reads back as -1, and a missing NPC link reads back as npcid -1,
            // mirroring the tests on the write side.
            if((flags&1)!=0) parentid   = raldelin.io.StreamTool.readPackedInt(in);
            else parentid = -1;
            enablecollision=(flags& 2)!=0;
            enablescore    =(flags& 4)!=0;
            bounddisable   =(flags& 8)!=0;
            avoidparentatk =(flags&16)!=0;
            if((flags&0x20)!=0){
                npcid = raldelin.io.StreamTool.readPackedInt(in);
                entryName = (String)in.readObject();
            }else{
                npcid = -1;
            }
        }
    }
    // ------------------------- StageParts ---------------------------------------------------------------
    /**
     * ステージのギミックのためのプロパティです.
     */
    public static class StageParts extends AmpedProperty {
        public int partsid;
        public float anime[];
        public int HP;
        public int flags;
        public String scp;
        public int scprunningtime;
        public Object argv;
        
        /*
         * (非 Javadoc)
         * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        public void writeExternal(ObjectOutput out) throws IOException {
            raldelin.io.StreamTool.writePackedInt(id,out);
            // partsid is sent as a single byte, and the flags byte's bit 7 is taken over to mark
            // whether argv follows, so flags itself must fit in the low seven bits.
            out.writeByte(partsid);
            out.writeObject(anime);
            out.writeShort(HP);
            boolean argvf = argv!=null;
            out.writeByte(flags|RaldelinUtil.f(argvf,7));
            if(argvf){
                out.writeObject(argv);
            }
            // scp is written even when null, and scprunningtime follows only when scp is non-null;
            // readExternal checks the same condition.
            out.writeObject(scp);
            if(scp!=null) raldelin.io.StreamTool.writeSignedPackedInt(scprunningtime,out);
        }

        /*
         * (非 Javadoc)
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        public void readExternal(ObjectInput in) throws IOException,
                ClassNotFoundException {
            id = raldelin.io.StreamTool.readPackedInt(in);
            partsid  = in.readByte();
            anime    = (float[])in.readObject();
            HP       = in.readShort();
            // flags keeps the low seven bits, and bit 7 is tested through the same helper to
            // decide whether an argv object follows.
            int f=in.readByte();
            flags    = f&0x7f;
            if(RaldelinUtil.f(f,7)){
                argv = in.readObject();
            }
            scp      = (String)in.readObject();
            if(scp!=null){
                scprunningtime = raldelin.io.StreamTool.readSignedPackedInt(in);
            }
        }
    }
    // ------------------------- Player ---------------------------------------------------------------
    /**
     * 人間と敵共通の情報です.
     */
    public static class Player extends AmpedProperty {
        public UserInfo ui;
        /**
         * A value of -1 marks a human player, in which case the UserInfo is sent instead of the
         * NPC fields.
         */
        public int npcid=-1;
        public int npceid;
        public boolean npcboss;
        public int level;
        public int special=0;
        public int areahash;
        public float x,y,z;
        public float dir,todir;
        public int group;
        public int voltagelv;
        public int flags;
        public int guardmode;
        /**
         * A negative HP means HP and MP are not sent; readExternal then substitutes 1000 and 100.
         */
        public int HP=-1,MP=-1;
        public int mark;
        public int chatmark=-1;
        public int[] wpstock;
        public int wpnum;
        public int matchingflags;
        public VehicleContext vc;
        public float altitude;
        public boolean sit;
        public int attackHitModelID=-1;
        public boolean roten;
        public short emonum;
        public Object rotenargv;
        
        public boolean layercol;
        
        /**Tryon関連*/
        public boolean enableTryon;
		public short tryonStyle;
		public short tryonHead;
		public short tryonFace;
		public short tryonBody;
		public short tryonDeco;
		public short tryonAccs;
		public int tryonSkin;
		public short tryonBuild;

        /**UserAvatar関連*/
        public int parentid=-1;
        public int gentargetid=-1;
        public boolean uiavatarenabled;
        public short thead;
        public short tface;
        public short tbody=20; // 20がデフォルトなので
        public short tdeco;
        public int tskin;
        public boolean continuedemo;
        
        /**modifier */
        public int modnum;
        public StatusModifier[] mods;

        public int abrevivenum;
        public boolean abrevived;
        
        /*
         * (非 Javadoc)
         * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        public void writeExternal(ObjectOutput out) throws IOException {
            raldelin.io.StreamTool.writePackedInt(id,out);
            GameSetting gs = GameSetting.getSetting();
            // Avatar-related options; they are sent only when non-zero, signalled by bit 0x80 of
            // the header byte.
            int iflags =    (parentid!=-1?1:0)
                    | (gentargetid!=-1?2:0)
                    | (uiavatarenabled?4:0)
                    | (continuedemo?8:0)
                    | (attackHitModelID>-1?16:0);
            // Header byte: 1 NPC, 2 weapon stock, 4 vehicle, 8 try-on, 0x10 special, 0x20 area
            // hash, 0x40 chat mark, 0x80 iflags; readExternal tests the same bits.
            out.writeByte((npcid>=0?1:0)|(wpstock!=null?2:0)|(vc!=null?4:0)
                    |(enableTryon?8:0)
                    |(special!=0?0x10:0)
                    |(areahash!=0?0x20:0)
                    |(chatmark>=0?0x40:0)
                    |(iflags!=0?0x80:0)
            );
            if(npcid>=0){
                out.writeShort(npcid);
                out.writeInt(npceid);
                // The boss flag sits in the top bit and the level in the low seven, so only levels
                // 0 to 127 survive.
                out.writeByte((npcboss?128:0) | level&0x7f);
                // An NPC's UserInfo is sent only with LAN play enabled, while a human's is always
                // sent; readExternal checks the same setting, so both ends must agree on it.
                if(gs.lanplayenabled) ui.writeExternal(out);
                out.writeObject(entryName);
            }else{
                ui.writeExternal(out);
            }
            if(special!=0){
                out.writeShort(special);
            }
            if(areahash!=0){
                out.writeInt(areahash);
            }
            if(chatmark>=0){
                // Only four bits of chatmark travel.
                out.writeByte(chatmark&0xf);
            }
            if(wpstock!=null){
            	// The stock length goes out as one byte, followed by each entry and then wpnum,
            	// all as packed ints.
            	out.writeByte(wpstock.length);
            	for(int l=0;l<wpstock.length;l++){
                    raldelin.io.StreamTool.writePackedInt(wpstock[l],out);
            	}
                raldelin.io.StreamTool.writePackedInt(wpnum,out);
            }
            if(vc!=null){
                vc.writeExternal(out);
            }
            if(enableTryon){
                // The top bit says whether a tryonBuild short follows, and tryonStyle keeps seven
                // bits.
                out.writeByte((tryonBuild!=0?128:0) | (tryonStyle)&0x7f);
                // Try-on parts fill 64 bits. The first int holds head (14 bits), face (12) and the
                // low 6 bits of body. The second holds body's upper 8 bits, deco (12) and accs
                // (12). For body 20, x1 gets 20 from bit 26 up, and x2's low byte is 0.
                int x1 = (tryonHead&0x3FFF)|((tryonFace&0xFFF)<<14)|((tryonBody&0x3FFF)<<26);
                int x2 = (tryonBody&0x3FFF)>>>6|((tryonDeco&0xFFF)<<8)|((tryonAccs&0xFFF)<<20);
                out.writeInt(x1);
        		out.writeInt(x2);
                if(tryonBuild!=0){
                    out.writeShort(tryonBuild&0x3fff);
                }
                raldelin.io.StreamTool.writeSignedPackedInt(tryonSkin,out);
            }
            if(iflags!=0){
                raldelin.io.StreamTool.writePackedInt(iflags,out);
                if(parentid!=-1){
                    out.writeInt(parentid);
                }
                if(gentargetid!=-1){
                    out.writeInt(gentargetid);
                }
                if(uiavatarenabled){
                    // Same split as the try-on parts, without the accs field.
                    int x1 = (thead&0x3FFF)|((tface&0xFFF)<<14)|((tbody&0x3FFF)<<26);
                    int x2 = (tbody&0x3FFF)>>>6|((tdeco&0xFFF)<<8);
                    out.writeInt(x1);
            		out.writeInt(x2);
                    raldelin.io.StreamTool.writeSignedPackedInt(tskin,out);
                }
                if(attackHitModelID>-1){
                	raldelin.io.StreamTool.writeSignedPackedInt(attackHitModelID,out);
                }
            }
            // readExternal decodes the position as an int, a short and a byte. x and z are 19-bit
            // magnitudes in thousandths with a sign bit, and y is 15 bits in steps of 0.002 with a
            // sign bit.
            AmpedEvent.encodePos(x,y,z,out);
            out.writeShort((short)KMath.asInt(todir,1000f));
            // Marks of 7 or more put 7 in the three-bit field and the full value in an extra byte,
            // of which readExternal keeps the low seven bits.
            int _mark = mark>=7?7:mark;
            // Layout: group 4 bits, voltage level 3, mark 3, flags 5, and roten in the top bit; a
            // group of -1 becomes 15, which readExternal maps back to -1.
            out.writeShort((group&15)|((voltagelv&7)<<4)|((_mark&7)<<7)|((flags&31)<<10)|(roten?0x8000:0));
            // guardmode takes 2 bits and matchingflags 3 bits from bit 2, followed by layercol
            // 0x20, HP-present 0x40 and sit 0x80.
            out.writeByte((guardmode&3)|((matchingflags&7)<<2)|(HP>=0?0x40:0)|(sit?0x80:0)|(layercol?0x20:0));
            if(_mark==7){
            	out.writeByte(mark);
            }
            if(HP>=0){
                // HP goes as a short and MP as a single byte.
                out.writeShort(HP);
                out.writeByte(MP);
            }
            if(roten){
                out.writeObject(rotenargv);
            }
            out.writeShort(emonum);
            NPCInfo npcInfo=null;
            // special takes precedence over npcid when choosing the NPC entry whose
            // altitudeEnabled decides whether altitude is sent; readExternal repeats this choice
            // from fields it has already read.
            if(special!=0){
                npcInfo=gs.getNPCInfo(special);
            }else if(npcid>=0){
                npcInfo=gs.getNPCInfo(npcid);
            }
            if(npcInfo!=null && npcInfo.altitudeEnabled){
            	// Fixed point at 1/500 in 15 bits plus a sign bit: -1.5 becomes 750 | 0x8000.
            	int alti = ((int)(Math.abs(altitude)*500))&0x7fff;
            	alti=alti | ((altitude<0)?0x8000:0);
            	out.writeShort(alti);
            }
            if(mods!=null){
            	// Only the non-null slots among the first modnum are counted and sent, so the
            	// reader builds a dense array of exactly that length. Each entry is its
            	// AbilityData followed by the modifier's own data.
            	int num=0;
            	for(int i=0;i<modnum;i++){
            		if(mods[i]!=null) num++;
            	}
            	out.writeShort(num);
            	for(int l=0;l<modnum;l++){
            		if(mods[l]!=null){
            			mods[l].getAbilityData().writeExternal(out);
            			mods[l].writeExternal(out);
            		}
                }
            }
            else out.writeShort(0);
            // abrevivenum keeps four bits, with abrevived in bit 0x10.
            out.writeByte((abrevivenum&0xf)|(abrevived?0x10:0));
        }
        
        /*
         * (非 Javadoc)
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        public void readExternal(ObjectInput in) throws IOException,
                ClassNotFoundException {
            id = raldelin.io.StreamTool.readPackedInt(in);
            GameSetting gs = GameSetting.getSetting();
            // Header byte; the fields behind its bits are read back in the same order they were
            // written.
            int i=in.readByte()&0xff;
            if((i&1)!=0){
                npcid=in.readShort()&0xffff;
                npceid=in.readInt();
                byte b=in.readByte();
                npcboss=(b&128)!=0;
                level=b&0x7f;
                if(gs.lanplayenabled){
                    ui = new UserInfo();
                    ui.readExternal(in);
                }
                entryName = (String)in.readObject();
            }else{
                ui = new UserInfo();
                ui.readExternal(in);
            }
            if((i&0x10)!=0){
                special=in.readShort();
            }
            if((i&0x20)!=0){
                areahash=in.readInt();
            }
            if((i&0x40)!=0){
                chatmark=in.readByte()&0xf;
            }
            if((i&2)!=0){
            	wpstock = new int[in.readByte()];
            	for(int l=0;l<wpstock.length;l++){
                    wpstock[l] =  raldelin.io.StreamTool.readPackedInt(in);
            	}
                wpnum = raldelin.io.StreamTool.readPackedInt(in);
            }
            if((i&4)!=0){
                vc = new VehicleContext();
                vc.readExternal(in);
            }
            if((i&8)!=0){
				int b=in.readByte()&255;
                tryonStyle = (short)(b & 0x7f);
                int x1=in.readInt();
                int x2=in.readInt();
                tryonHead = (short)(x1 & 0x3FFF);
        		tryonFace = (short)(x1>>>14 & 0x0FFF);
        		// Rejoins body from the top 6 bits of x1 and the low 8 bits of x2: for body 20,
        		// x1>>>26 is 20 and x2&0xFF is 0.
        		tryonBody = (short)(x1>>>26 & 0x003F | (x2&0xFF)<<6);
        		tryonDeco = (short)(x2>>>8 & 0x0FFF);
                tryonAccs = (short)(x2>>>20 & 0x0FFF);
                if((b&128)!=0) tryonBuild = (short)(in.readShort() & 0x3fff);
                tryonSkin = raldelin.io.StreamTool.readSignedPackedInt(in);
                enableTryon=true;
            }
            if((i&0x80)!=0){
                int iflags = raldelin.io.StreamTool.readPackedInt(in);
                if((iflags&1)!=0){
                    parentid = in.readInt();
                }
                if((iflags&2)!=0){
                    gentargetid = in.readInt();
                }
                uiavatarenabled = (iflags&4)!=0;
                continuedemo    = (iflags&8)!=0;
                if(uiavatarenabled){
                    int x1=in.readInt();
                    int x2=in.readInt();
                    thead = (short)(x1 & 0x3FFF);
            		tface = (short)(x1>>>14 & 0x0FFF);
            		tbody = (short)(x1>>>26 & 0x003F | (x2&0xFF)<<6);
            		tdeco = (short)(x2>>>8 & 0x0FFF);
                    tskin=raldelin.io.StreamTool.readSignedPackedInt(in);
                }
                if((iflags&16)!=0){
                    attackHitModelID = raldelin.io.StreamTool.readSignedPackedInt(in);
                }
            }
            
            // x is the int's low 20 bits, y is the next short, and z is the int's top 12 bits
            // joined with the following byte as bits 12 and up. Example: ix 0x80000|1500 gives x =
            // -1.5.
            int _i=in.readInt();
            int ix=(_i&0x000fffff);
            int iy=in.readShort()&0xffff;
            int iz=(_i>>>20)|((in.readByte()&0xff)<<12);
            x=(ix&0x0007ffff)*0.001f*((ix&0x80000)!=0?(-1):1);
            y=(iy&0x00007fff)*0.002f*((iy&0x8000)!=0?(-1):1);
            z=(iz&0x0007ffff)*0.001f*((iz&0x80000)!=0?(-1):1);
            todir=KMath.asFloat((short)in.readShort(),1000f);
            // dir starts equal to todir, so a freshly read player already faces its target
            // direction.
            dir=todir;
            i=in.readShort()&0xffff;
            // A group field of 15 stands for -1.
            group=i&15;if(group==15) group=-1;
            voltagelv=(i>>>4)&7;
            mark=(i>>>7)&7;
            flags=(i>>>10)&31;
            roten = (i>>>15) == 1;
            i=in.readByte()&0xff;
            guardmode=i&3;
            matchingflags=(i>>>2)&7;
            // The extended mark byte comes after the guard byte, matching the write order.
            if(mark==7){
            	mark = in.readByte()&0x7f;
            }
            if((i&0x40)!=0){
                HP=in.readShort()&0xffff;
                MP=in.readByte()&255;
            }else{
                HP=1000;
                MP=100;
            }
            if(roten){
                rotenargv = in.readObject();
            }
            emonum=in.readShort();
            // sit and layercol come from the guard byte read earlier, which i still holds at this
            // point.
            sit=(i&128)!=0;
            layercol=(i&0x20)!=0;
            
            NPCInfo npcInfo=null;
            if(special!=0){
                npcInfo=gs.getNPCInfo(special);
            }
            else if(npcid>=0){
                npcInfo=gs.getNPCInfo(npcid);
            }
            if(npcInfo!=null&&npcInfo.altitudeEnabled){
            	int alti =(in.readShort()&0xffff);
            	altitude = (alti&0x00007fff)*0.002f*((alti&0x8000)!=0?(-1):1);
            }
            // mods is rebuilt with exactly modnum entries; each is created from its AbilityData by
            // StatusModifier.create and then filled from the stream.
            modnum = in.readShort();
            mods=new StatusModifier[modnum];
            for(int l=0;l<modnum;l++){
                AbilityData a=new AbilityData();
                a.readExternal(in);
                mods[l]=StatusModifier.create(a);
                mods[l].readExternal(in);
            }
            i=in.readByte()&0xff;
            abrevivenum = i&0xf;
            abrevived = (i&0x10)!=0;
        }
    }
}
