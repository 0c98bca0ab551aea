/*
 * Holds one entry in duel matching: its id, duel and bet ranges, a numeric condition, the time of
 * the last condition change and an optional room. setup puts an entry into condition 5 with a
 * fresh time. setCondition changes the condition and clears the room, and exit marks the entry
 * with an update time of -1. Only some fields are serialized.
 */
package ga2.data.net;

import ga2.data.UserDuelData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;
import raldelin.util.ServerTime;

public class DuelInfo implements Externalizable{
    public int eid;
    
    /** マッチング状態 */
    private short condition = 0;
    
    public int duelrange;
    public int betrange;
    public int searchexpansion = 0;
    
    public int logcheck = 0;
    public int checkCounter;
    public int logCounter;
    
    private long updateTime;
    
    public int type;
    
    public UserDuelData data;
    
    public boolean randomequip = false;
    public int rematchrequest = 0;

    public GameRoomInfo gri;
    
    public int guardmode = -1;
    
    public void setup(int id, int r, int b, int g, UserDuelData d){
        eid = id;
        duelrange = r;
        betrange= b;
        data = d;
        condition = 5;
        updateTime = ServerTime.getTime();
        type = 0;
        guardmode = g;
    }
    
    public long getUpdateTime(){
        return updateTime;
    }
    /** マッチングから除外 */
    public void exit(){ updateTime=-1; }
    /** マッチング状態かどうか調べる */
    public boolean isCondition(int c){
        if ( condition == c ){ return true; }
        return false;
    }

    /** conditionを返す */
    public int getCondition(){
        return condition;
    }
    
    /** マッチング状態を設定 */
    public void setCondition(int c){
        // The byte cast keeps condition within -128..127, matching the single byte that
        // writeExternal sends.
        condition = (byte)c;
        updateTime = ServerTime.getTime();
        gri = null;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // searchexpansion, logcheck, checkCounter, logCounter, randomequip and rematchrequest are
        // not written, so a copy made by reading keeps their initial values.
        out.writeByte(condition);
        out.writeInt(eid);
        StreamTool.writeSignedPackedInt(duelrange, out);
        StreamTool.writeSignedPackedInt(betrange, out);
        out.writeObject(data);
        out.writeLong(updateTime);
        out.writeByte(type);
        out.writeObject(gri);
        out.writeByte(guardmode);
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        condition = in.readByte();
        eid = in.readInt();
        duelrange = StreamTool.readSignedPackedInt(in);
        betrange = StreamTool.readSignedPackedInt(in);
        data = (UserDuelData)in.readObject();
        updateTime = in.readLong();
        type = in.readByte();
        gri = (GameRoomInfo) in.readObject();
        // It is read as a signed byte, so the default of -1 survives the round trip.
        guardmode = in.readByte();
    }
    
}
