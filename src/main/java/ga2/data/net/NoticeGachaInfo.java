/*
 * Carries a player name plus an item kind and id. The width used for the id depends on the kind.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class NoticeGachaInfo implements Externalizable {
    public String playername;
    public byte itemkind;
    public int itemid;

    public void writeExternal( ObjectOutput out ) throws IOException {
        out.writeObject(playername);
        out.writeByte(itemkind);
		// Kind 9 writes the id as a full int; other kinds write 16 bits that readExternal reads
		// back unsigned (0–65535). Both methods must test the kind in the same way.
		if ( itemkind == 9 )
			out.writeInt(itemid);
		else
			out.writeShort((short) itemid);
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        playername = (String)in.readObject();
        itemkind = in.readByte();
		if ( itemkind == 9 )
			itemid = in.readInt();
		else
			itemid = in.readShort()&0xffff;
    }
}
