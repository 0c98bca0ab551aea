/*
 * Holds a channel, a name and an address list, streamed with the channel as one signed byte and
 * the name and list as serialized objects.
 */
package ga2.data.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RadioInfo implements Externalizable{
	public int ch;
	public String name;
	public String[] addr;
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(ch);
		out.writeObject(name);
		out.writeObject(addr);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		ch = in.readByte();
		name = (String)in.readObject();
		addr = (String[])in.readObject();
	}
	
}
