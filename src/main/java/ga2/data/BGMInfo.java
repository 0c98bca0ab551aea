/*
 * Three strings, name, id and preset, streamed in that order with writeUTF and readUTF.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BGMInfo implements Externalizable {
	public String name="";
	public String id="";
	public String preset="";
	/**
	 * The empty defaults let a new instance be written, since writeUTF throws on null.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(id);
		out.writeUTF(preset);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		name=in.readUTF();
		id=in.readUTF();
		preset=in.readUTF();
	}

}
