/*
 * Makes the voice-chat player record from ga2.vc.client externalizable, writing id and ip as ints
 * and port as a 16-bit short.
 */
package ga2.data.net;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class VoiceChatPlayerInfo
    extends ga2.vc.client.VoiceChatPlayerInfo
    implements java.io.Externalizable
{
    
    /**
     * Externalizable needs this public no-argument constructor; readExternal fills the zeroed
     * fields.
     */
    public VoiceChatPlayerInfo() {
        super(0, 0, 0);
    }
    
    public VoiceChatPlayerInfo(final int id, final int ip, final int port) {
        super(id, ip, port);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = in.readInt();
        ip = in.readInt();
        // The short is read back unsigned, so ports 0 to 65535 round-trip; higher bits are lost
        // when writing.
        port = in.readShort() & 0xffff;
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(id);
        out.writeInt(ip);
        out.writeShort(port);
    }
    
    @Override
    public String toString() {
        return "VoiceChatPlayerInfo[" + "id:" + id + ",ip:" + ip
                + ",port:" + port + "]";
    }
}
