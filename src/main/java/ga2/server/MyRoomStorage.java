/*
 * Caches each user's room data by uid in myroomtable, loading it from the user database and its
 * pictures from the picture database on a miss. Writes are either sent at once or queued in tosave
 * until flush or exitChannel drains them. Both tables are guarded by the myroomtable monitor, and
 * database calls run outside it. Rooms are written with an emptied uccpictures table, and their
 * pictures go in a separate "set" command only when there are any.
 */
package ga2.server;

import ga2.data.MyRoomData;
import ga2.data.MyRoomFurniture;
import ga2.data.UserData;
import ga2.data.UserRelations;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.util.Inttable;

public class MyRoomStorage {

	ChannelServerProcess proc;
	/**
	 * Cached MyRoomData.WithUserData by owner uid; tosave is also only touched while holding this
	 * table's monitor.
	 */
	Inttable myroomtable;
	/**
	 * Room data waiting to be written, keyed by owner uid; filled by putMyRoomData without flush
	 * and emptied by flush, exitChannel or a flushing put.
	 */
	Inttable tosave;
	
	public MyRoomStorage(ChannelServerProcess process){
		proc=process;
		myroomtable=new Inttable();
		tosave=new Inttable();
	}
	
	/**
	 * A cache hit returns a new wrapper holding a clone of the room and the same userdata object.
	 * A miss loads "getmyroom", fetches pictures for its ext-UCC furniture, merges them and caches
	 * the result. If a database call throws, whatever mrd holds at that point is returned and
	 * nothing is cached.
	 */
	public MyRoomData.WithUserData getMyRoomDataWithUserData(int uid){
		MyRoomData.WithUserData mrd;
		Inttable picdata=null;
		synchronized(myroomtable){
			mrd=(MyRoomData.WithUserData)myroomtable.get(uid);
			if(mrd!=null){
				MyRoomData.WithUserData mrdwk=new MyRoomData.WithUserData();
				mrdwk.myroomdata=(MyRoomData)mrd.myroomdata.clone();
				mrdwk.userdata=mrd.userdata;
				// Rebuilt through getPictures, so the caller gets its own picture table holding
				// only ids of ext-UCC furniture in the layout.
				mrdwk.myroomdata.uccpictures=getPictures(mrd.myroomdata.layouts,mrd.myroomdata.uccpictures);
				return mrdwk;
			}
		}
		try{
			mrd=(MyRoomData.WithUserData)proc.getUserDatabaseConnector().command(
				"getmyroom",new Integer(uid));
			int[] fid=getPicturesId(mrd.myroomdata.layouts);
			// getPicturesId returns null when no ext-UCC furniture is laid out, which skips the
			// picture query.
			if(fid!=null)picdata=(Inttable)proc.getMyRoomPictureDatabaseConnector()
				.command("get",new Object[]{new Integer(uid),fid});
		}catch(Exception e){
			e.printStackTrace();
			return mrd;
		}
		if(mrd!=null){
			if(picdata!=null)mrd.myroomdata.uccpictures.putAll(picdata);
			synchronized(myroomtable){
				myroomtable.put(uid,mrd);
			}
		}
		return mrd;
	}
	/**
	 * Same as the method above, but the caller supplies the user data. On a hit, the cached
	 * entry's userdata is first replaced by a clone of ud. On a miss, only room data is loaded,
	 * via "getmyroom_withoutud". Returns null only if that room load fails.
	 */
	public MyRoomData.WithUserData getMyRoomDataWithoutUserData(UserData ud){
		int uid=ud.info.useridhash;
		synchronized(myroomtable){
			MyRoomData.WithUserData _mrd=(MyRoomData.WithUserData)myroomtable.get(uid);
			if(_mrd!=null){
				_mrd.userdata=(UserData)ud.clone();
				MyRoomData.WithUserData mrdwk=new MyRoomData.WithUserData();
				mrdwk.myroomdata=(MyRoomData)_mrd.myroomdata.clone();
				mrdwk.userdata=_mrd.userdata;
				mrdwk.myroomdata.uccpictures=getPictures(_mrd.myroomdata.layouts,_mrd.myroomdata.uccpictures);
				return mrdwk;
			}
		}
		MyRoomData.WithUserData mrd=new MyRoomData.WithUserData();
		Inttable picdata=null;
		try{
			mrd.userdata=(UserData)ud.clone();
			mrd.myroomdata=(MyRoomData)proc.getUserDatabaseConnector().command(
				"getmyroom_withoutud",new Integer(uid));
			int[] fid=getPicturesId(mrd.myroomdata.layouts);
			if(fid!=null)picdata=(Inttable)proc.getMyRoomPictureDatabaseConnector()
				.command("get",new Object[]{new Integer(uid),fid});
			if(mrd!=null&&picdata!=null)mrd.myroomdata.uccpictures.putAll(picdata);
			synchronized(myroomtable){
				myroomtable.put(uid,mrd);
			}
		}catch(Exception e){
			e.printStackTrace();
			if(mrd.myroomdata==null)return null;
		}
		return mrd;
	}
	/**
	 * Collects distinct ext-UCC furniture ids in first-seen order. For example, fids 5,7,5 where
	 * only 5 is ext-UCC give {5}. Ids unknown to GameSetting are skipped. Returns null instead of
	 * an empty array.
	 */
	int[] getPicturesId(ArrayList layouts){
		if(layouts==null||layouts.size()==0)return null;
		GameSetting gs=GameSetting.getSetting();
		ArrayList fid=new ArrayList();
		for(int i=0;i<layouts.size();i++){
			MyRoomData.Layout lo=(MyRoomData.Layout)layouts.get(i);
			MyRoomFurniture f=(MyRoomFurniture)gs.getFurniture(lo.fid);
			if(f!=null&&f.isExtUcc()&&!fid.contains(new Integer(lo.fid))){
				fid.add(new Integer(lo.fid));
			}
		}
		if(fid.size()==0)return null;
		int[] ret=new int[fid.size()];
		for(int i=0;i<ret.length;i++)ret[i]=((Integer)fid.get(i)).intValue();
		return ret;
	}
	/**
	 * Builds a table with one entry per ext-UCC furniture id in the layout. A value is null when
	 * picdata lacks that id.
	 */
	Inttable getPictures(ArrayList layouts,Inttable picdata){
		if(layouts==null||layouts.size()==0||picdata==null||picdata.size()==0)
			return new Inttable();
		GameSetting gs=GameSetting.getSetting();
		Inttable ret=new Inttable();
		for(int i=0;i<layouts.size();i++){
			MyRoomData.Layout lo=(MyRoomData.Layout)layouts.get(i);
			MyRoomFurniture f=(MyRoomFurniture)gs.getFurniture(lo.fid);
			if(f!=null&&f.isExtUcc()&&ret.get(lo.fid)==null){
				ret.put(lo.fid,picdata.get(lo.fid));
			}
		}
		return ret;
	}
	
	/**
	 * Serves a cached byte[] when there is one, and otherwise queries the picture database for
	 * this single fid, ignoring failures. Returns null unless a byte[] comes back.
	 */
	public byte[] getMyRoomUccPictureData(int uid,int fid){
		MyRoomData.WithUserData mrd;
		Inttable picdata=null;
		synchronized(myroomtable){
			mrd=(MyRoomData.WithUserData)myroomtable.get(uid);
			if(mrd!=null&&mrd.myroomdata.uccpictures.size()>0){
				Object pd=mrd.myroomdata.uccpictures.get(fid);
				if(pd!=null&&pd instanceof byte[])return (byte[])pd;
			}
		}
		try{
			picdata=(Inttable)proc.getMyRoomPictureDatabaseConnector()
				.command("get",new Object[]{new Integer(uid),new int[]{fid}});
		}catch(Exception e){
		}
		if(picdata==null||picdata.get(fid)==null||
			!(picdata.get(fid) instanceof byte[]))return null;
		if(mrd!=null){
			synchronized(myroomtable){
				// Merges only if the same cached object is still present, so an entry replaced or
				// evicted during the query is not overwritten.
				if(myroomtable.get(uid)==mrd){
					mrd.myroomdata.uccpictures.putAll(picdata);
					myroomtable.put(uid,mrd);
				}
			}
		}
		return (byte[])picdata.get(fid);
	}

	/**
	 * Without flush, the room is cached and queued. With flush, any queued copy is dropped so a
	 * later flush won't write it again, then the room is cached and written immediately.
	 */
	public void putMyRoomData(MyRoomData.WithUserData mrd,boolean flush){
		if(!flush){
			synchronized(myroomtable){
				tosave.put(mrd.myroomdata.owneruid,mrd.myroomdata);
				myroomtable.put(mrd.myroomdata.owneruid,mrd);
			}
		}else{
			synchronized(myroomtable){
				tosave.remove(mrd.myroomdata.owneruid);
				myroomtable.put(mrd.myroomdata.owneruid,mrd);
			}
			DatabaseConnector dbc=proc.getUserDatabaseConnector();
			DatabaseConnector mdbc=proc.getMyRoomPictureDatabaseConnector();
			Inttable picdata=new Inttable();
			picdata.putAll(mrd.myroomdata.uccpictures);
			MyRoomData wk=(MyRoomData)mrd.myroomdata.clone();
			wk.uccpictures.clear();
			try{
				dbc.onewayCommand(null,"writemyroom",
					new Object[]{new Integer(mrd.myroomdata.owneruid),wk});
				if(picdata.size()>0)mdbc.onewayCommand(null,"set",
					new Object[]{new Integer(mrd.myroomdata.owneruid),picdata});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Evicts the user and writes only if something was queued. Unlike flush, it clears uccpictures
	 * on the queued object itself, not on a clone.
	 */
	public void exitChannel(int uid){
		MyRoomData mrd;
		synchronized(myroomtable){
			mrd=(MyRoomData)tosave.remove(uid);
			myroomtable.remove(uid);
		}
		if(mrd==null)return;
		
		DatabaseConnector dbc=proc.getUserDatabaseConnector();
		DatabaseConnector mdbc=proc.getMyRoomPictureDatabaseConnector();
		Inttable picdata=new Inttable();
		picdata.putAll(mrd.uccpictures);
		mrd.uccpictures.clear();
		try{
			dbc.onewayCommand(null,"writemyroom",
				new Object[]{new Integer(uid),mrd});
			if(picdata.size()>0)mdbc.onewayCommand(null,"set",new Object[]{new Integer(uid),picdata});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Copies and clears the queue under the lock, then writes outside it. A failing room is
	 * printed and the loop moves on to the next.
	 */
	public void flush(){
		MyRoomData[] mrd;
		synchronized(myroomtable){
			mrd=new MyRoomData[tosave.size()];
			tosave.values(mrd);
			tosave.clear();
		}
		DatabaseConnector dbc=proc.getUserDatabaseConnector();
		DatabaseConnector mdbc=proc.getMyRoomPictureDatabaseConnector();
		for(int l=0;l<mrd.length;l++){
			Inttable picdata=new Inttable();
			picdata.putAll(mrd[l].uccpictures);
			MyRoomData wk=(MyRoomData)mrd[l].clone();
			wk.uccpictures.clear();
			try{
				dbc.onewayCommand(null,"writemyroom",
					new Object[]{new Integer(mrd[l].owneruid),wk});
				if(picdata.size()>0)mdbc.onewayCommand(null,"set",
					new Object[]{new Integer(mrd[l].owneruid),picdata});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates both relation fields of a cached entry; does nothing if the uid isn't cached, and
	 * queues nothing for saving.
	 */
	public void setOwnerRelations(int uid,UserRelations relations){
		synchronized(myroomtable){
			MyRoomData.WithUserData mrd=(MyRoomData.WithUserData)myroomtable.get(uid);
			if(mrd!=null){
				mrd.userdata.relations=relations;
				mrd.myroomdata.ownerfriends=relations;
			}
		}
	}
}
