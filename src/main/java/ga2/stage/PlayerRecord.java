/*
 * Accumulates one entry's match statistics and collected items, merges records of the same entry
 * with add, and sends them through a compact fixed binary layout. clear resets every field except
 * entryid, so a record can be reused for the same entry. readExternal and writeExternal must list
 * the fields in the same order and widths.
 */
package ga2.stage;

import ga2.data.UserItems;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class PlayerRecord implements Cloneable, Externalizable {
    public int entryid;
    public int rankscore;
    public int score;
    public int group;
    public int killpt;
    public int diept;
    public int glidept;
    public int atkpt;
    public int dmgpt;
    public int madpt;
    public int targetpt;
    public int wpused;
    public int revive;
    public int bonus;
    public int gamemoney;
    public int winpt;
    /**
     * Starts very large so that Math.min in add keeps any smaller recorded time; clear restores
     * the same value.
     */
    public int deadtime = 10000000;
    public boolean disconnected;

    public ArrayList getItem = new ArrayList();
    
    public PlayerRecord(){
    }
    
    /**
     * Object.clone copies fields shallowly, so the copy shares the same getItem list; any
     * exception yields null.
     */
    public Object clone(){
        try {
            return super.clone();
        }catch(Exception e){
            return null;
        }
    }
    
    public void clear(){
        rankscore = 0;
        score = 0;
        group = 0;
        killpt = 0;
        diept  = 0;
        glidept = 0;
        atkpt = 0;
        dmgpt = 0;
        madpt = 0;
        targetpt = 0;
        bonus = 0;
        gamemoney = 0;
        winpt = 0;
        deadtime = 10000000;
        wpused = 0;
        revive = 0;
        disconnected = false;
        getItem.clear();
    }
    
    /**
     * Merges r into this record: counters are summed, group takes r's value, deadtime keeps the
     * earlier time, disconnected stays set once either side sets it, and r's items are appended.
     * Records of different entries are refused with a RuntimeException.
     */
    public void add(PlayerRecord r){
        if(entryid != r.entryid){
            throw new RuntimeException("entry-id incorrect : "+entryid + " != "+r.entryid);
        }
        
        group = r.group;
        score += r.score;
        rankscore += r.rankscore;
        killpt += r.killpt;
        diept  += r.diept;
        glidept += r.glidept;
        atkpt += r.atkpt;
        dmgpt += r.dmgpt;
        madpt += r.madpt;
        targetpt += r.targetpt;
        wpused += r.wpused;
        deadtime = Math.min(deadtime, r.deadtime);
        bonus += r.bonus;
        winpt += r.winpt;
        gamemoney += r.gamemoney;
        revive += r.revive;
        disconnected |= r.disconnected;
        getItem.addAll(r.getItem);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        entryid = in.readInt();
        // Short and byte fields round-trip only within their range: writeByte keeps the low 8 bits
        // and readByte sign-extends, so a killpt of 200 reads back as -56.
        rankscore = in.readShort();
        score = in.readInt();
        group = in.readByte();
        killpt = in.readByte();
        diept  = in.readByte();
        glidept = in.readInt();
        atkpt = in.readShort();
        dmgpt = in.readShort();
        madpt = in.readShort();
        targetpt = in.readShort();
        wpused = in.readShort();
        bonus = in.readShort();
        gamemoney = in.readShort();
        winpt = in.readByte();
        deadtime = in.readInt();
        revive = in.readShort();

        // Masking with 0xff turns the signed byte into 0 to 255 before the bit test; only bit 0 is
        // used, for disconnected.
        int flagByte = in.readByte() & 0x0ff;
        
        disconnected = (flagByte & 1) != 0;

        // The item count travels as one unsigned byte, so 0 to 255 items round-trip; each item
        // then follows in its own external format.
        int num = in.readByte() & 0x0ff;
        getItem.ensureCapacity(num);
        for(int idx = 0; idx < num; idx++){
            UserItems.Item ui = new UserItems.Item();
            ui.readExternal(in);
            getItem.add(ui);
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(entryid);
        out.writeShort(rankscore);
        out.writeInt(score);
        out.writeByte(group);
        out.writeByte(killpt);
        out.writeByte(diept);
        out.writeInt(glidept);
        out.writeShort(atkpt);
        out.writeShort(dmgpt);
        out.writeShort(madpt);
        out.writeShort(targetpt);
        out.writeShort(wpused);
        out.writeShort(bonus);
        out.writeShort(gamemoney);
        out.writeByte(winpt);
        out.writeInt(deadtime);
        out.writeShort(revive);

        out.writeByte(disconnected ? 1 : 0);
        
        out.writeByte(getItem.size());
        for(int idx = 0; idx < getItem.size(); idx++){
            ((UserItems.Item)getItem.get(idx)).writeExternal(out);
        }
    }
}
