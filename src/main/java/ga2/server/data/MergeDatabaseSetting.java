/*
 * Groups the user, guild and skin database settings and a log folder, serialized as four objects
 * in a fixed order that readExternal mirrors; each DatabaseSetting inside is written through its
 * own writeExternal.
 */
package ga2.server.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MergeDatabaseSetting implements Externalizable{
	public DatabaseSetting[] userdb;
	public DatabaseSetting guilddb;
	public DatabaseSetting[] skindb;
	public String logfolder;
	
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeObject(userdb);
		out.writeObject(guilddb);
		out.writeObject(skindb);
		out.writeObject(logfolder);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		userdb = (DatabaseSetting[])in.readObject();
		guilddb = (DatabaseSetting)in.readObject();
		skindb = (DatabaseSetting[])in.readObject();
		logfolder = (String)in.readObject();
	}
}
