/*
 * Holds a party of up to four member ids in fixed slots m0..m3, with num counting the filled
 * slots. Slot 0 is the master: changeMaster swaps a member into it, and removeMember shifts later
 * members down. Serialization packs num and limit together into one byte.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PartyInfo implements Externalizable, Cloneable
{
    public int id;
    public String name;
    public int num;
    public int limit;

    public int m0;
    public int m1;
    public int m2;
    public int m3;
    /**
     * Defaults to -1 and is not serialized.
     */
    public int trainingSSID = -1;

    public Object clone() {
        try { return super.clone(); } catch(Exception ex) {return null;}
    }
    /**
     * Returns 0 for an index outside 0–3 and does not check num.
     */
    public int memberAt(int i) {
        switch(i){
        case 0 : return m0;
        case 1 : return m1;
        case 2 : return m2;
        case 3 : return m3;
        }
        return 0;
    }
    /**
     * Slot 0 is compared whatever num is; slots 1–3 are compared only when they fall within num.
     */
    public int memberIndexOf(int i) {
        if (i == m0) return 0;
        if (num > 1 && i == m1) return 1;
        if (num > 2 && i == m2) return 2;
        if (num > 3 && i == m3) return 3;
        return -1;
    }
    public void addMember(int eid) {
        // Throws once four members are present; adding an id that is already in the party does
        // nothing.
        if (num >= 4) throw new ArrayIndexOutOfBoundsException("full members");
        if (memberIndexOf(eid) >= 0) return;
        switch (num++) {
        case 0: m0 = eid; break;
        case 1: m1 = eid; break;
        case 2: m2 = eid; break;
        case 3: m3 = eid; break;
        }
    }
    public void removeMember(int eid) {
        int i=memberIndexOf(eid);
        if (i < 0) return;
        // shift the following members down
        switch (i) {
        case 0: m0 = m1;
        case 1: m1 = m2;
        case 2: m2 = m3;
        }
        --num;
    }
    public void changeMaster(int eid) {
        // swap holds the old master, so the chosen member and slot 0 trade places; index 0 changes
        // nothing.
        int i=memberIndexOf(eid); int swap=m0;
        if (i < 0) return;
        switch (i) {
        case 1: m0 = m1; m1=swap; break;
        case 2: m0 = m2; m2=swap; break;
        case 3: m0 = m3; m3=swap; break;
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        raldelin.io.StreamTool.writePackedInt(id, out);
        out.writeUTF(name);
        // num goes in the high nibble and limit in the low one, so both must be 0–15; for example,
        // num 3 and limit 4 give 0x34.
        out.writeByte(((num & 0xf) << 4) | (limit & 0xf) );
        // m0 is always written, and m1..m3 are written when num exceeds 0, 1 and 2. For example,
        // num 2 writes m0, m1 and m2. readExternal uses the same tests.
        out.writeInt(m0);
        if (num > 0) out.writeInt(m1);
        if (num > 1) out.writeInt(m2);
        if (num > 2) out.writeInt(m3);
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = raldelin.io.StreamTool.readPackedInt(in);
        name = (String)in.readUTF();
        int b = in.readByte() & 0xff;
        num = b >>> 4; limit = b & 0xf;
        m0 = in.readInt();
        if (num > 0) m1 = in.readInt();
        if (num > 1) m2 = in.readInt();
        if (num > 2) m3 = in.readInt();
    }
}
