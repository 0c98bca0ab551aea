/*
 * Holds one player's room: owner identity and friends, the chosen room stage, placed furniture
 * layouts, recent visitors with daily and total counters, a paged comment list, owner settings and
 * custom content tables keyed by id. Comments may be only partly loaded: commentnum is the full
 * count, while the comments list can be shorter or hold null gaps, and getLackComments,
 * hasLackComments and getComments report those gaps. A layout can point at another layout through
 * its index in Layout.table, and removeLayout and _removeLayout keep those indexes consistent when
 * entries are deleted. Each nested type writes its own compact binary form, and writeExternal and
 * readExternal chain them in one fixed order.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Calendar;

import raldelin.io.StreamTool;
import raldelin.kwt.KWTColor;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class MyRoomData implements Cloneable,Externalizable{
    /**
     * One placed piece of furniture: fid picks the furniture, x, y, z and dir give its pose, and
     * table is the index in the owning layouts list of another layout this one is attached to, or
     * -1 for none.
     */
    public static class Layout implements Externalizable,Cloneable{

        public Layout() {
        }

        public int   fid;
        public float x;
        public float y;
        public float z;
        public int   dir;
        public int   table = -1;
        /**
         * Optional extra payload; it is serialized only when non-null.
         */
        public Object ext;
        
        public void clear()
        {
            this.fid = 0;
            this.z   = this.y = this.x = 0.0f;
            this.dir = 0;
            this.table = -1;
        }
        /**
         * Primitive fields are copied by super.clone, while ext is passed through
         * RaldelinUtil.deepClone rather than shared by the field copy.
         */
        public Layout clone()
        {
            try{
                Layout lo = (Layout)super.clone();
                lo.ext = RaldelinUtil.deepClone(ext);
                return lo;
            }catch(CloneNotSupportedException ex){
                throw new UnsupportedOperationException(ex);
            }
        }
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException{
            // The 0x8000 bit marks the format that carries the trailing flag byte, so fid must fit
            // in 15 bits; readExternal strips the bit again.
            out.writeShort(fid | 0x8000);
            // Coordinates are stored as hundredths in a signed short, so two decimals survive and
            // the range is about -327.68 to 327.67; x = 1.234 is written as 123 and read back as
            // 1.23.
            out.writeShort((int)(x*100));
            out.writeShort((int)(y*100));
            out.writeShort((int)(z*100));
            // The low six bits hold dir (0 to 63), and bit 0x80 says a table index byte follows.
            int b = (dir&63)|(table >= 0 ? 0x80 : 0);
            out.writeByte(b);
            if (table >= 0) out.writeByte(table);
            
            // Bit 1 of the flag byte says an ext object follows; the other bits are written as
            // zero.
            int flag = 0;
            flag |= ext != null ? 1 : 0;
            out.writeByte(flag);
            if ((flag&1)!=0) out.writeObject(ext);
            
        }
        @Override
        public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
            // readShort sign-extends, so a value written with 0x8000 comes back negative, but the
            // bit test and the 0x7fff mask still recover the 15-bit id.
            this.fid = in.readShort();
            boolean b = (fid&0x8000) != 0;
            fid &= 0x7fff;
            this.x = in.readShort()*0.01f;
            this.y = in.readShort()*0.01f;
            this.z = in.readShort()*0.01f;
            this.dir = in.readByte()&255;
            // The table byte is read, as a signed byte, only when bit 0x80 is set; otherwise table
            // keeps its current value, which is -1 on a new Layout.
            if ((dir&0x80) != 0) table = in.readByte();
            dir &= 63;
            
            // Streams without the 0x8000 marker end after the dir byte, so the flag byte and ext
            // are read only for the marked format.
            if (b){
                int flag = in.readByte();
                if ((flag&1)!=0){
                    ext = in.readObject();
                }
            }
        }
    }
    /**
     * Owner preferences for the room; the three level fields use the 0 to 2 scale noted on them,
     * which is also the scale getPlayerLevel returns.
     */
    public static class Setting implements Cloneable,Externalizable
    {
        public static final KWTColor DEF_BGCOLOR = new KWTColor(200,240,255,255);
        public String   mycomment = ".....";
        public int      friendlv = 1;// 2:private 1:friend 0:public
        public int      enterlv = 0;// 2:private 1:friend 0:public
        public int      commentlv = 0;// 2:private 1:friend 0:public
        public KWTColor bgcolor;
        public boolean  mybgm;
        
        public Setting()
        {
            // The default comment is replaced by a localized text when the game setting supplies
            // one.
            String def = GameSetting.getSetting().getLocalTextOrNull("$myroom.desc.ownercomment");
            if (def != null) mycomment = def;
        }
        
        public Setting clone() {
            try{
                Setting s = (Setting)super.clone();
                // bgcolor is copied into a new KWTColor rather than shared; any exception makes
                // clone return null.
                s.bgcolor = new KWTColor(bgcolor);
                return s;
            }catch(Exception e){
                return null;
            }
        }
        
        public void writeExternal(ObjectOutput out) throws IOException
        {
            out.writeUTF(mycomment);
            out.writeByte(friendlv);
            out.writeByte(enterlv);
            // commentlv shares its byte with the mybgm flag in bit 128.
            out.writeByte(((commentlv&15)|(mybgm ? 128 : 0)));
            // A marker byte, 0 or 1, tells the reader whether a color object follows.
            if (bgcolor == null){
                out.writeByte(0);
            }else{
                out.writeByte(1);
                out.writeObject(bgcolor);
            }
        }
        
        public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
            mycomment = in.readUTF();
            friendlv = in.readByte();
            enterlv = in.readByte();
            int b = (in.readByte()&255);
            commentlv = b & 127;
            mybgm = (b&128)!=0;
            int i=0;
            // The color marker is optional: if reading it throws, it counts as 0 and no color is
            // read.
            try{
                i=in.readByte();
            }catch(Exception e){i=0;}
            if (i == 1)
            {
                bgcolor = (KWTColor)in.readObject();
            }
            // After reading, bgcolor is never null: a missing or null color becomes a fresh copy
            // of DEF_BGCOLOR.
            if (bgcolor == null)
            {
                bgcolor = new KWTColor(DEF_BGCOLOR);
            }
        }
    }
    
    /**
     * One recent visit: the visitor's uid and the server time in milliseconds of the last visit.
     * MyRoomData calls these methods directly, since the class is not itself Externalizable.
     */
    public static class Visitor{
        
        public int uid;
        public long time;
        
        public void writeExternal(ObjectOutput out) throws IOException{
            out.writeInt(uid);
            out.writeLong(time);
        }
        
        public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
            this.uid = in.readInt();
            time = in.readLong();
        }
    }
    
    public static class Comment implements Externalizable{
        
        public int uid;
        public long time;
        public String comment;
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException{
            out.writeInt(uid);
            out.writeLong(time);
            out.writeUTF(comment);
        }
        
        @Override
        public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
            this.uid = in.readInt();
            time = in.readLong();
            comment = in.readUTF();
        }
    }
    /**
     * Sentinel that getComments returns for positions at or past commentnum; callers compare it by
     * identity.
     */
    public static final Comment EOF = new Comment();
    public static final Comment ERROR = new Comment();
    
    /**
     * Content kind codes; MyRoomFurniture reuses them for its matching FUNC_ codes.
     */
    public static final int UCC_IMAGE32 = 1;
    public static final int UCC_IMAGE64 = 2;
    public static final int UCC_MUSIC = 3;
    public static final int UCC_IMAGE_EXT = 4;
    
    /**
     * Writes the room data and the user data back to back, each through its own field writer
     * rather than as nested objects; reading builds fresh instances in the same order.
     */
    public static class WithUserData implements Externalizable
    {
        public MyRoomData myroomdata;
        public UserData userdata;
        
        public WithUserData()
        {
        }
        
        public void writeExternal(ObjectOutput out)throws IOException{
            myroomdata.writeExternal(out);
            userdata.writeExternal(out);
        }
        public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
            myroomdata = new MyRoomData();
            myroomdata.readExternal(in);
            userdata = new UserData();
            userdata.readExternal(in);
        }
    }
    
    public int owneruid;
    public UserInfo     ownerinfo;
    public UserRelations ownerfriends;
    public int          myroomid;
    public int          wallpaper;
    /**
     * visit resets todayvisitor when no stored visitor is from the current server day, and only
     * ever increments totalvisitor.
     */
    public int          todayvisitor;
    public int          totalvisitor;
    /**
     * layouts holds Layout objects; visitors holds Visitor entries, oldest first, which visit
     * keeps to at most five; comments holds Comment objects, newest first.
     */
    public ArrayList    layouts = new ArrayList();
    public ArrayList    visitors = new ArrayList();
    public int          commentnum;
    public ArrayList    comments = new ArrayList();
    public Setting      setting = new Setting();
    /**
     * Custom content keyed by id; getPicture reads only byte[] values from uccpictures.
     */
    public Inttable     ucc = new Inttable();
    public Inttable     uccpictures = new Inttable();
    
    /**
     * super.clone shares layouts, visitors, setting and both tables with the original; only the
     * comments list is replaced by an empty one. commentnum is kept, so getComments on the copy
     * yields null for every position below it.
     */
    public MyRoomData cloneNoComments()
    {
        try{
            MyRoomData d = (MyRoomData)super.clone();
            d.comments = new ArrayList();
            return d;
        }catch(Exception e){
            return null;
        }
    }
    /**
     * ArrayList.clone gives the copy its own lists, which it can change independently, but the
     * Layout, Visitor and Comment objects stay shared; setting and both tables are cloned as well.
     */
    public MyRoomData clone(){
        try{
            MyRoomData d = (MyRoomData)super.clone();
            d.layouts = (ArrayList)layouts.clone();
            d.visitors = (ArrayList)visitors.clone();
            d.comments = comments == null ? null : (ArrayList)comments.clone();
            d.setting = setting.clone();
            d.ucc = ucc.deepClone();
            d.uccpictures = uccpictures.deepClone();
            return d;
        }catch(CloneNotSupportedException ex){
            throw new UnsupportedOperationException(ex);
        }
    }
    
    /**
     * Looks up the stage by myroomid in the game setting; getAmpedStageData goes through the same
     * lookup.
     */
    public MyRoomStage getStage()
    {
        return GameSetting.getSetting().getMyRoom(myroomid);
    }
    public AmpedStageData getAmpedStageData()
    {
        return GameSetting.getSetting().getMyRoom(myroomid).getAmpedStageData();
    }
    
    /**
     * Returns 2 for the owner, 1 for a friend per ownerfriends, and 0 otherwise; ownerfriends is
     * consulted only for non-owners.
     */
    public int getPlayerLevel(int uid)
    {
        if (uid == owneruid){
            return 2;
        }else if(ownerfriends.isFriend(uid)){
            return 1;
        }else{
            return 0;
        }
    }
    
    /**
     * New comments go to the front. If the list reaches 200 after the insertion, the last entry is
     * dropped and commentnum stays as it was; otherwise commentnum grows by one. With 199 entries,
     * adding one makes 200, the last is removed, 199 remain and commentnum is unchanged.
     */
    public synchronized void addComment(Comment c)
    {
        comments.add(0,c);
        if (comments.size()>=200) {
            comments.remove(comments.size()-1);
        }
        else{
            commentnum++;
        }
    }
    /**
     * Out-of-range indexes are ignored; each removal lowers commentnum by one.
     */
    public synchronized void removeComment(int i)
    {
        if (i >= 0 && i < comments.size()){
            comments.remove(i);
            commentnum--;
        }
    }
    /**
     * Collects the positions in [s, s+len) below commentnum whose comment is beyond the end of the
     * list or null. With commentnum 10, five entries loaded, s 3 and len 4, positions 3 and 4 are
     * present if non-null, and 5 and 6 are returned. Returns null rather than an empty array when
     * nothing is missing.
     */
    public synchronized int[] getLackComments(int s,int len)
    {
        int[] i = new int[len];
        int c = 0;
        for (int l = 0;l < len;l++){
            if(s+l < commentnum){
                if (s+l >= comments.size()){
                    i[c++] = s+l;
                }else if (comments.get(s+l) == null){
                    i[c++] = s+l;
                }
            }
        }
        if (c == 0) return null;
        int[] ret = new int[c];
        System.arraycopy(i,0,ret,0,c);
        return ret;
    }
    /**
     * Applies the same test as getLackComments without building an array, and stops at the first
     * position at or past commentnum.
     */
    public synchronized boolean hasLackComments(int s,int len)
    {
        for (int l = 0;l < len;l++){
            if(s+l >= commentnum){
                break;
            }else if(s+l >= comments.size()){
                return true;
            }else if (comments.get(s+l) == null){
                return true;
            }
        }
        return false;
    }
    /**
     * Fills exactly len slots: EOF past commentnum, null where the list is too short, and
     * otherwise the stored element, which is itself null for a gap.
     */
    public synchronized Comment[] getComments(int s,int len)
    {
        Comment[] c = new Comment[len];
        for (int l = 0;l < len;l++){
            if(s+l >= commentnum){
                c[l] = EOF;
            }else if(s+l >= comments.size()){
                c[l] = null;
            }else{
                c[l] = (Comment)comments.get(s+l);
            }
        }
        return c;
    }
    
    public void visit(UserInfo ui)
    {
        // Days are keyed as year*1000 plus day of year, so day 45 of year Y gives Y*1000+45. d and
        // t are taken before c is reused below for the stored visit times.
        Calendar c = ServerTime.getCalendarInstance();
        int d = c.get(c.YEAR)*1000 + c.get(c.DAY_OF_YEAR);
        long t = c.getTimeInMillis();
        int l;
        // If no stored visitor came on the current day, the daily counter belongs to an earlier
        // day and is reset.
        for (l = 0;l < visitors.size();l++)
        {
            Visitor v = (Visitor)visitors.get(l);
            c.setTimeInMillis(v.time);
            int d0 = c.get(c.YEAR)*1000 + c.get(c.DAY_OF_YEAR);
            if (d0 == d){
                break;
            }
        }
        if (l == visitors.size())//今日の訪問者なし
        {
            todayvisitor = 0;//リセット
        }
        // A visit by the owner can trigger the reset but is never recorded or counted.
        if (ui.useridhash == owneruid) return;

        // A returning visitor counts only on the first visit of a day. Either way the time is
        // refreshed and the entry moves to the end, which keeps the list ordered from oldest to
        // newest visit.
        for (l = 0;l < visitors.size();l++)
        {
            Visitor v = (Visitor)visitors.get(l);
            if (v.uid == ui.useridhash)
            {
                c.setTimeInMillis(v.time);
                int d0 = c.get(c.YEAR)*1000 + c.get(c.DAY_OF_YEAR);
                if (d != d0){
                    todayvisitor++;
                    totalvisitor++;
                }
                v.time = t;
                visitors.remove(l);
                visitors.add(v);
                return;
            }
        }
        // A new visitor evicts the oldest entry when five are stored, then counts toward both
        // totals.
        if (visitors.size() >= 5) visitors.remove(0);
        Visitor v = new Visitor();
        v.uid = ui.useridhash;
        v.time = t;
        visitors.add(v);
        todayvisitor++;
        totalvisitor++;
    }
    
    /**
     * Each pass removes one excess layout plus the layouts attached to it, then rescans, because
     * removal shifts indexes; it stops when none is found.
     */
    public void removeNotHavingFurniture(UserItems items)
    {
        int l;
        while( (l=_removeNotHavingFurniture(items)) >= 0)
        {
            removeLayout(l);
        }
    }
    
    /**
     * Walks the layouts in order, counting how many of each fid are placed so far against the
     * number held in items for item kind 13, and returns the index of the first layout that goes
     * past that number. Owning 2 of fid 7 with three fid-7 layouts returns the third one's index.
     * With null items every owned count is 0, so index 0 is returned while any layout remains.
     * Returns -1 when all fit.
     */
    public int _removeNotHavingFurniture(UserItems items)
    {
        Inttable tbl = new Inttable();
        for (int l = 0;l < layouts.size();l++)
        {
            Layout lo = (Layout)layouts.get(l);
            int hasnum = items != null ? items.hasItems(13,lo.fid) : 0;
            Object o = tbl.get(lo.fid);
            int setcount = (o instanceof Integer) ? ((Integer)o) : 0;
            if (hasnum <= setcount) return l;
            tbl.put(lo.fid,++setcount);
        }
        return -1;
    }
    
    /**
     * Removes the layout at index together with every layout whose table equals it. The scan runs
     * from the end, and i is lowered when a removed child lay before it, because _removeLayout
     * shifts later indexes and the remaining children's table values with them. Removing index 3
     * with a child at 1 removes 1 first, i becomes 2, and the parent is then removed at 2.
     */
    void removeLayout(int index)
    {
        int i = index;
        for (int l = layouts.size()-1;l >= 0;l--){
            if (i == ((Layout)layouts.get(l)).table)
            {
                _removeLayout(l);
                if (l < i) i--;
            }
        }
        _removeLayout(i);
    }
    
    /**
     * Every table value above i drops by one after the removal, so it still names the same layout.
     */
    void _removeLayout(int i)
    {
        layouts.remove(i);
        for (int l = 0;l < layouts.size(); l++){
            Layout lo = (Layout)layouts.get(l);
            if (i < lo.table) lo.table--;
        }
    }
    
    /**
     * Returns null for a null table; putUCC creates the table on first use.
     */
    public Object getUCC(int id)
    {
        return ucc == null ? null : (Object)ucc.get(id);
    }
    public void   putUCC(int id,Object o)
    {
        if (ucc == null) ucc = new Inttable();
        ucc.put(id,o);
    }
    /**
     * Any stored value that is not a byte[] reads as null.
     */
    public Object getPicture(int id)
    {
        return (uccpictures != null && uccpictures.get(id) instanceof byte[]) ? 
            (Object)uccpictures.get(id) : null;
    }
    public void putPicture(int id,Object o)
    {
        if (uccpictures == null) uccpictures = new Inttable();
        uccpictures.put(id,o);
    }
    
    public void writeExternal(ObjectOutput out)throws IOException{
        out.writeInt(owneruid);
        out.writeObject(ownerinfo);
        out.writeObject(ownerfriends);
        out.writeShort(myroomid);
        // The layout count is one byte, read back unsigned, so 0 to 255 entries round-trip.
        out.writeByte(layouts.size());
        for (int l = 0;l < layouts.size();l++){
            ((Layout)layouts.get(l)).writeExternal(out);
        }
        {
            // At most the first five visitors are written. Their count shares a byte with two
            // flags: 0x80 says the ucc table and the exdata int follow, and 1<<6 says uccpictures
            // follows as well; this writer always sets both.
            int size = visitors.size() > 5 ? 5 : visitors.size();
            out.writeByte(size 
                | 0x80 
                | (1 << 6));
            for (int l = 0;l < size;l++){
                ((Visitor)visitors.get(l)).writeExternal(out);
            }
        }
        
        // commentnum is a 16-bit field read back unsigned, so 0 to 65535, while the loaded
        // comments list is written as one object.
        out.writeShort(commentnum);
        out.writeObject(comments);
        StreamTool.writePackedInt(todayvisitor,out);
        StreamTool.writePackedInt(totalvisitor,out);
        
        {
            out.writeObject(ucc);
            out.writeObject(uccpictures);
            
            //exdata
            int data = 0;
            // A reserved int, written as 0 and skipped by the reader.
            out.writeInt(data);
        }
        setting.writeExternal(out);
    }
    
    /**
     * Entries are appended to the existing layouts and visitors lists, so this expects a freshly
     * constructed instance, which is how WithUserData calls it.
     */
    public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
        owneruid = in.readInt();
        ownerinfo = (UserInfo)in.readObject();
        ownerfriends = (UserRelations)in.readObject();
        this.myroomid = in.readShort();
        int num = in.readByte()&255;
        layouts.ensureCapacity(num);
        for (int l =0;l < num;l++){
            Layout lo = new Layout();
            lo.readExternal(in);
            layouts.add(lo);
        }
        num = in.readByte() & 255;
        boolean extended = (num & 0x80) != 0;
        boolean extended2 = (num & (1 << 6)) != 0;
        // The visitor count is the low six bits; without the flag bits, ucc and uccpictures keep
        // their current values and no exdata int is read.
        num &= 63;
        visitors.ensureCapacity(num);
        for (int l =0;l < num;l++){
            Visitor v = new Visitor();
            v.readExternal(in);
            visitors.add(v);
        }
        
        this.commentnum = (in.readShort()&0xffff);
        comments = (ArrayList)in.readObject();
        todayvisitor = StreamTool.readPackedInt(in);
        totalvisitor = StreamTool.readPackedInt(in);
        if (extended){
            this.ucc = (Inttable)in.readObject();
            if (extended2){
                this.uccpictures = (Inttable)in.readObject();
            }
            //exdata
            in.readInt();
        }
        
        setting.readExternal(in);
    }
}
