/*
 * Describes one channel's settings and sends them over object streams in a compact layout, most
 * integers as single bytes and three booleans sharing one flag byte. readExternal must read the
 * fields in exactly the order that writeExternal writes them. Instances sort by chid through
 * compareTo. enableEnterRank decides admission from the rank window, where both limits at zero
 * mean no limit.
 */
package ga2.data.net;

import ga2.data.UserInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetSocketAddress;

import raldelin.util.RaldelinUtil;

public class ChannelInfo implements Externalizable, Comparable{
    public int chid;
    public int chgroup;
    public String chname="";
    public InetSocketAddress addr;
    public int chrate;
    public InetSocketAddress udpaddr;
    public boolean enabled = true;
    
    /** マッチング対応チャンネル */
    public boolean automatch_enable;
    /** 攻城戦チャンネル */
    public boolean guildbattle_enable;
    
    /** 店情報チャンネル */
    public int chidx;
    /** ランク制限 (入店許可ランクの下限) */
    public int lowranklimit;
    /** ランク制限 (入店許可ランクの上限)*/
    public int highranklimit;
    
    public void writeExternal(ObjectOutput out) throws IOException{
        out.writeByte(chid);
        out.writeByte(chgroup);
        out.writeUTF(chname);
        out.writeObject(addr);
        out.writeByte(chrate);
        out.writeObject(udpaddr);
        
        // The three booleans share one byte using indexes 0, 1 and 2, and readExternal uses the
        // same indexes, so the two methods must stay in step.
        out.writeByte(RaldelinUtil.f(enabled,0)
                |RaldelinUtil.f(automatch_enable,1)
                |RaldelinUtil.f(guildbattle_enable,2)
        );
        out.writeByte(chidx);
        out.writeByte(lowranklimit);
        out.writeByte(highranklimit);
    }    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
        // The mask turns the signed byte back into 0..255, so a chid of 200 survives the round
        // trip.
        chid = in.readByte() &0xff;
        chgroup = in.readByte() &0xff;
        chname = in.readUTF();
        addr = (InetSocketAddress)in.readObject();
        chrate = in.readByte() &0xff;
        udpaddr = (InetSocketAddress)in.readObject();
        
        int flag = in.readByte();
        enabled           = RaldelinUtil.f(flag, 0);
        automatch_enable  = RaldelinUtil.f(flag, 1);
        guildbattle_enable= RaldelinUtil.f(flag, 2);
        
        // These three are read without the mask, so only values from -128 to 127 come back
        // unchanged; 200 would read back as -56.
        chidx        = in.readByte();
        lowranklimit = in.readByte();
        highranklimit= in.readByte();
    }
    public String toString(){
        return "ChannelInfo[ ch="+chid+", group="+chgroup+", addr="+addr.toString()+", rate="+chrate+", enabled="+enabled+" ]";
    }
    
    public int compareTo(Object o){
        return chid - ((ChannelInfo)o).chid;
    }
    
    ////////////////////////////////////////////////////////////////////////
    /** このチャンネルに入店できるランクか。 */
    public boolean enableEnterRank(UserInfo info){
        if ( !isLimitedChannel() ){
            return true;
        }
        
        //// GM アシスタントも制限を無視
        if ( info.isGM() || info.isGMAssistant() ){
            return true;
        }
        
        // Both bounds are inclusive: with limits 3 and 5, ranks 3 to 5 may enter and rank 6 may
        // not. With limits 3 and 0 the channel counts as limited, but no rank fits, so only GM and
        // GM assistant users get in.
        int r = info.getRank(true).idx;
        if ( r >= lowranklimit && r <= highranklimit ){
            return true;
        }
        
        return false;
    }
    
    public boolean isLimitedChannel(){
        if ( lowranklimit == 0 && highranklimit == 0 ){
            return false;
        }
        return true;
    }
    
}
