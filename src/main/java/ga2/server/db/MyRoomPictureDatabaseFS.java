/*
 * Backs the picture cache with a FileDatabase under the configured path that writes one ".pic"
 * record per uid, and binds the server only when asked to.
 */
package ga2.server.db;

import ga2.server.data.DatabaseSetting;
import ga2.server.data.ServerSetting;

import java.io.IOException;

import raldelin.util.Inttable;
import raldelin.util.ThreadPool;

public class MyRoomPictureDatabaseFS extends MyRoomPictureDatabase {
	FileDatabase mpdb;

	public MyRoomPictureDatabaseFS(ServerSetting set, DatabaseSetting dbs, ThreadPool p, boolean bind) throws IOException {
		set(set, dbs, p);
		
		mpdb = new FileDatabase(dbs.path, null, ".pic", 20, true);
		
		if(bind)
			bind();
	}
	
	void savePictureData(int uid, Inttable d) throws IOException, ClassNotFoundException{
		mpdb.writeData(uid, d);
	}
	
	Inttable loadPictureData(int uid) throws IOException, ClassNotFoundException{
		return (Inttable)mpdb.readData(uid);
	}
}
