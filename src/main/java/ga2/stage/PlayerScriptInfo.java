/*
 * Maps hit names to eight-slot script tables indexed by a hit-state flag, with fallbacks for
 * unknown names, and serializes them together with the base scripts and hold settings.
 * putHitScript fills a table with defaults; getHitScript and isDownHit read it back.
 */
package ga2.stage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class PlayerScriptInfo implements Externalizable {
    public String[] basescp;
    public HashMap hitscps;
    public boolean holdcancel;
    public boolean holdthrough;
    public int[] infolv = new int[2];

    public PlayerScriptInfo(){
        hitscps = new HashMap();
    }

    /**
     * Unknown names count as not down; hsflag plays no part here.
     */
    public boolean isDownHit(String name, int hsflag){
        HitInfo hi = (HitInfo)hitscps.get(name);
        return hi == null ? false : hi.down;
    }
    
    /**
     * Looks up name, then "hit_base"; if both are missing, slot 0 returns name itself and other
     * slots read the "hit_b0" table. With the putHitScript example, getHitScript("hit_a", 3)
     * yields "hit_bb".
     */
    public String getHitScript(String name, int hsflag){
        HitInfo hi = (HitInfo)hitscps.get(name);
        if(hi == null){
            hi = (HitInfo)hitscps.get("hit_base");
        }
        if(hi == null){
            if(hsflag == 0) return name;
            
            hi = (HitInfo)hitscps.get("hit_b0");
        }
        return hi.scp[hsflag];
    }
    
    /**
     * Missing arguments take defaults, with crt falling back to scp and scp to name:
     * putHitScript("hit_a", null, null, null, null, null, null) stores
     * {"hit_a","hit_a","hit_ba","hit_bb","hit_bd","guard0","hit_a","guard1"}. Slot 7 is always
     * "guard1", and an entry of the same name is replaced.
     */
    public HitInfo putHitScript(String name, String scp,
                                String crt, String down, String die, String flow, String guard){
        if(scp == null) scp = name;
        if(crt == null) crt = scp;
        if(down == null) down = "hit_ba";
        if(die  == null) die = "hit_bb";
        if(flow == null) flow = "hit_bd";
        if(guard == null) guard = "guard0";
        String pguard = "guard1";
        
        HitInfo hi = new HitInfo(new String[]{scp, crt, down, die, flow, guard, scp, pguard});
        hitscps.put(name, hi);
        
        return hi;
    }
    
    /**
     * readExternal reads the same five values in this order; the HitInfo values in the map go
     * through their own writeExternal.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(basescp);
        out.writeObject(hitscps);
        out.writeBoolean(holdcancel);
        out.writeBoolean(holdthrough);
        out.writeObject(infolv);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        basescp = (String[])in.readObject();
        hitscps = (HashMap)in.readObject();
        holdcancel = in.readBoolean();
        holdthrough = in.readBoolean();
        infolv = (int[])in.readObject();
    }

    public static class HitInfo implements Externalizable {
        public boolean down;
        public String[] scp;

        /**
         * Externalizable needs this public no-argument constructor to rebuild instances before
         * readExternal runs.
         */
        public HitInfo(){
        }

        public HitInfo(String[] scp){
            this.scp = scp;
        }
        
        public HitInfo setDown(boolean b){
            this.down = b;
            return this;
        }
        
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeBoolean(down);
            out.writeObject(scp);
        }
        
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            down = in.readBoolean();
            scp = (String[])in.readObject();
        }
    }
}
