/*
 * Carries rootdir, prefix, extention, maxdirs and autodirgen through Externalizable serialization;
 * writeExternal and readExternal handle the fields in one fixed order that both must keep.
 */
package ga2.server.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FileDatabaseData implements Externalizable{
	public String rootdir, prefix, extention;
	public int maxdirs;
	public boolean autodirgen;
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeObject(rootdir);
		out.writeObject(prefix);
		out.writeObject(extention);
		out.writeInt(maxdirs);
		out.writeBoolean(autodirgen);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		rootdir  = (String)in.readObject();
		prefix = (String)in.readObject();
		extention = (String)in.readObject();
		maxdirs = in.readInt();
		autodirgen = in.readBoolean();
	}
}
