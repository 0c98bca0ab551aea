/*
 * Mirrors the set of logged-in users across channels, holding the same User objects in a list and
 * in a table keyed by id hash. Lookups by id use the table, while lookups by entry id or name hash
 * scan the list. A channel's users can be replaced as a whole from a flat int array, and
 * serialization writes only the list, rebuilding the table on read so both views hold the same
 * objects.
 */
package ga2.server;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.Inttable;

public class ConcurrentUserList implements Externalizable{
	ArrayList users = new ArrayList();
	/** users keyed by id hash. */
	Inttable usertable = new Inttable();
	public ConcurrentUserList(){}
	/**
	 * The new list holds the same User objects as this one, so changes to a User show through both
	 * copies.
	 */
	public Object clone(){
		try{
			ConcurrentUserList u = new ConcurrentUserList();
			u.users.addAll(users);
			u.usertable = (Inttable)usertable.clone();
			return u;
		}catch(Exception e){
			return null;
		}
	}
	/** get user by id hash code. */
	public User getUserByID(int idhash){
		return (User)usertable.get(idhash);
	}
	public User getUserByEntryID(int eid){
		for(int l=0;l<users.size();l++){
			User u = (User)users.get(l);
			if(u.entryid == eid)return u;
		}
		return null;
	}
	/** get user by name hash code. */
	public User getUserByName(int nhash){
		for(int l=0;l<users.size();l++){
			User u = (User)users.get(l);
			if(u.namehash == nhash)return u;
		}
		return null;
	}
	public ArrayList getUserList(){return users;}
	/**
	 * An existing user is updated in place, so every holder of that User sees the new name, entry
	 * and channel; a new user is added to both the list and the table.
	 */
	public User setUser(int idhash, int namehash, int entryid, int chid){
		User u = getUserByID(idhash);
		if(u != null){
			u.namehash = namehash;
			u.entryid = entryid;
			u.chid = chid;
		}else{
			u = new User(idhash, namehash, entryid, chid);
			users.add(u);
			usertable.put(u.idhash, u);
		}
		return u;
	}
	public boolean removeUser(int idhash, int entryid){
		User u = (User)usertable.remove(idhash);
		if(u != null){
			users.remove(u);
			return true;
		}
		return false;
	}
	/** entryidの上位8bitが指定チャネルのユーザーを削除する. */
	public void clearChannel(int ch){
		ArrayList userlist = users;
		userlist.size();
		for(int l=userlist.size() - 1;l>=0;l--){
			User u = (User)userlist.get(l);
			if(u.entryid>>>24 == ch){
				userlist.remove(l);
				usertable.remove(u.idhash);
			}
		}
	}
	/** 渡された情報からUserListをoverwriteする. */
	public void setChannelUserList(int ch, int[] list){
		clearChannel(ch);
		// The array is read in triples of idhash, namehash and entryid; the two increments inside
		// plus the loop's own advance l by 3 per user. The length must be a multiple of 3, or the
		// last read goes past the end.
		for(int l=0;l<list.length;l++){
			User u = new User(list[l++],
					list[l++],
					list[l],
					ch);
			users.add(u);
			usertable.put(u.idhash, u);
		}
	}
	public void writeExternal(ObjectOutput out)throws IOException{
		out.writeObject(users);
	}
	/**
	 * The table is rebuilt from the list just read so that id lookups return the same objects as
	 * the list.
	 */
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException{
		users = (ArrayList)in.readObject();
		if(users != null){
			usertable.clear();
			for(int l=0;l<users.size();l++){
				User u = (User)users.get(l);
				usertable.put(u.idhash, u);
			}
		}
	}
	public static class User implements Externalizable{
		/** user id hash. */
		public int idhash;
		/** public name hash. */
		public int namehash;
		/** entry id of server; its upper 8 bits are the channel. */
		public int entryid;
		/** channel id of channelserver belonging. */
		public int chid;
		public User(){}
		public User(int i, int n, int e, int c){
			idhash = i;
			namehash = n;
			entryid = e;
			chid = c;
		}
		public void writeExternal(ObjectOutput out)throws IOException{
			out.writeInt(idhash);
			out.writeInt(namehash);
			out.writeInt(entryid);
			out.writeInt(chid);
		}
		public void readExternal(ObjectInput in)
				throws IOException, ClassNotFoundException{
			idhash = in.readInt();
			namehash = in.readInt();
			entryid = in.readInt();
			chid = in.readInt();
		}
	};
}
