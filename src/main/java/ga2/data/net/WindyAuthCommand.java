/*
 * Carries an authentication mode, WPIN or WOTP, and a retry value, each serialized as one byte.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class WindyAuthCommand
    implements Externalizable
{
    public static final int WPIN = 0;    // 4けた認証
    public static final int WOTP = 1;    // ワンタイムパスワード
    
    public int type;
    public int retry;
    
    public WindyAuthCommand() { }
    public WindyAuthCommand(final int type, final int retry)
    {
        this.type = type;
        this.retry = retry;
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // readByte is signed, so type and retry round-trip only within -128..127; larger values
        // keep only their low byte when written.
        type = in.readByte();
        retry = in.readByte();
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(type);
        out.writeByte(retry);
    }
}
