/*
 * Collects per-second packet and bit counts, plus per-ID event totals, for amped event traffic,
 * and prints or serializes the summary. countupPacket fills an open one-second bucket. sum folds
 * that bucket into running averages and maxima once each whole second has passed. countupEvent
 * tallies by event ID on its own, with no timing involved. Only the folded aggregates and the ID
 * tables are exposed by print and writeExternal, never the open bucket.
 */
package ga2.stage.event;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Arrays;


public class AmpedEventLog implements Externalizable{

    /**
     * Packets and bits counted in the current open one-second bucket; sum folds them into the
     * statistics and then resets both to zero.
     */
    int reccnt;
    int recbps;
    long rectime;
    /**
     * Start of the open bucket in epoch milliseconds, with 0 meaning no packet yet; it advances by
     * exactly 1000 per closed bucket rather than jumping to the current time.
     */
    long lastRecTime;
    int logcnt;
    double avcnt; // 秒単位の平均パケット数
    double avbps; // 秒単位の平均bps
    int  maxcnt;
    int  maxbps;
    /**
     * Indexed by event ID 0 to 255; idsize accumulates bits, which is why print divides it by 8 to
     * show bytes.
     */
    int[]  idcnt = new int[256];
    int[]  idsize = new int[256];
    int  avgdelay;
    int  mindelay;
    int  maxdelay;
    public int getLogCount(){return logcnt;}
    public double getAvePackets(){return avcnt;}// 秒単位の平均パケット数
    public double getAveBps(){return avbps;} // 秒単位の平均bps
    public int getMaxPackets(){return maxcnt;}
    public int getMaxBps(){return maxbps;}
    /**
     * These getters hand out the live arrays themselves, so callers see later updates and any
     * write through them changes the log.
     */
    public int[] getEventIDCount(){return idcnt;}
    public int[] getEventIDSize(){return idsize;}
    public void clear(){
        reccnt=recbps=0;
        rectime=lastRecTime=0;
        logcnt = 0;
        avcnt = avbps = 0;
        maxcnt = maxbps = 0;
        Arrays.fill(idcnt,0);
        Arrays.fill(idsize,0);
    }
    public void countupPacket(int size){
        if(rectime==0){
            rectime = System.currentTimeMillis();
        }
        if(lastRecTime==0) lastRecTime = System.currentTimeMillis();
        long t = System.currentTimeMillis();
        // 経過した1秒ごとに集計する
        while(t-lastRecTime>=1000){
            sum();
            lastRecTime+=1000;
        }
        reccnt++;
        recbps+=size*8;
    }
    void sum(){
        // Running mean over logcnt buckets: with avcnt 10 after 2 buckets and 16 packets in this
        // one, (10*2+16)/3 gives 12.
        avcnt = (avcnt * logcnt + (reccnt      ))/(logcnt+1);
        avbps = (avbps * logcnt + (recbps     ))/(logcnt+1);
        maxcnt = Math.max(maxcnt,reccnt);
        maxbps = Math.max(maxbps,recbps);
        logcnt++;
        recbps = reccnt = 0;
    }
    public void countupEvent(int id,int size){
        // id must lie in 0..255, or the array access throws.
        idcnt[id]++;
        idsize[id]+=size*8;
    }
    public void print(PrintStream out,int indent){
        NumberFormat nf = NumberFormat.getInstance();
        String indentStr = new String();
        for(int i=0;i<indent;i++)
            indentStr+=" ";
        out.println(indentStr+"AmpedEventLog Statics");
        out.printf(indentStr+"    Average Packets %4.2f /sec,  Datasize %s%n",
                   avcnt,formatBps(avbps));
        out.printf(indentStr+"    Maximum Packets %4.2f /sec,  Datasize %s%n",
                   (float)maxcnt,formatBps((float)maxbps));
        out.println(indentStr+"AmpedEvents ");
        int c=0;
        for(int l=0;l<256;l++){
            if(idcnt[l]>0){
                out.printf(indentStr+"    ID[%3d] : %5d  (%s byte)%n",l,idcnt[l],nf.format(idsize[l]/8));
                c+=idcnt[l];
            }
        }
        out.printf(indentStr+"    total : %5d%n",c);
    }
    static public String formatBps(double bps) {
        String bpsStr;
        // Example: 2,500,000 bits becomes 2.5 with unit Mbps, and formatDigit turns it into '
        // 2.50Mbps'.
        if(bps>=1000000){
            bps /= 1000000;
            bpsStr = "Mbps";
        }else if(bps>=1000){
            bps /= 1000;
            bpsStr = "kbps";
        }else{
            bpsStr = " bps";
        }
        return formatDigit(bps,4,2)+bpsStr;
    }
    static public String formatDigit(double value,int integralLen,int decimalLen){
        String str = String.format("%"+integralLen+"."+decimalLen+"f",value);
        // Left-pads to integralLen+decimalLen+1 characters, so 2.5 with 4 and 2 formats to '2.50'
        // and gains three leading spaces; longer strings are left unchanged.
        int indent = integralLen+decimalLen+1-str.length();
        for(int i=0;i<indent;i++){
            str = " "+str;
        }
        return str;
    }
    
    /* (非 Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the averages, maxima and non-zero ID entries go out; the open bucket, logcnt and
        // the timing fields stay local.
        synchronized (this) {
            out.writeDouble(avcnt);
            out.writeDouble(avbps);
            out.writeInt(maxcnt);
            out.writeInt(maxbps);
            int num=0;
            for(int i=0;i<256;i++){
                if(idcnt[i]>0) num++;
            }
            // Entry count, followed by that many entries, each an ID byte, its event count and its
            // bit size.
            out.writeByte(num);
            for(int i=0;i<256;i++){
                if(idcnt[i]>0){
                    out.writeByte(i);
                    out.writeInt(idcnt[i]);
                    out.writeInt(idsize[i]);
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        avcnt = in.readDouble();
        avbps = in.readDouble();
        maxcnt = in.readInt();
        maxbps = in.readInt();
        // Masking with 0xff restores the unsigned count and IDs that were written as bytes; IDs
        // missing from the stream keep whatever the arrays already held.
        int num=in.readByte()&0xff;
        for(int i=0;i<num;i++){
            int id = in.readByte()&0xff;
            idcnt[id]=in.readInt();
            idsize[id]=in.readInt();
        }
    }
    
}
