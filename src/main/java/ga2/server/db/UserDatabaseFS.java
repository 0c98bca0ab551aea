/*
 * Keeps users in plain files instead of a database server. User records go to one FileDatabase
 * (".ud"), room data to another (".mrd"), and each user's mailbox to a ".mbox" file beside the
 * user file. Login reads the record by name hash and registers a LoginUserInfo; logout writes the
 * record back and unregisters it. Mailbox access is serialized per user through openedmailbox:
 * every open must be paired with closeMailBoxFile, which the mail methods do in finally blocks.
 * Names, presents, charging, skin board, merge and IP-mask operations return fixed values or do
 * nothing.
 */
package ga2.server.db;

import ga2.data.GuildInfo;
import ga2.data.MailMessage;
import ga2.data.MyRoomData;
import ga2.data.SkinBBSData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.data.net.LoginUserInfo;
import ga2.data.net.RMChargeInfo;
import ga2.server.data.DatabaseSetting;
import ga2.server.data.IPNetmaskData;
import ga2.server.data.ServerSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import raldelin.io.KxrFile;
import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ThreadPool;

public class UserDatabaseFS extends UserDatabase {
	
	DatabaseSetting setting;
	/**
	 * Both stores share dbs.path and the "u" prefix and differ only by file extension.
	 */
	FileDatabase udb,mrdb;
	
	public UserDatabaseFS(ServerSetting set,DatabaseSetting dbs,ThreadPool p,boolean bind) throws IOException {
		set(set,dbs,p);
		udb = new FileDatabase(dbs.path,"u",".ud",10,true);
		mrdb = new FileDatabase(dbs.path,"u",".mrd",10,false);
		if ( bind ) bind();
	}
	
	public UserData newUserData(UserData ud,int csid) throws Exception {
		// The name hash of userid becomes the key of the record's file.
		ud.info.useridhash = RaldelinUtil.getNameHash(ud.userid);
		// Ids starting with "_" keep their name and are not flagged as first login; all other ids
		// get an empty name and firstlogin set.
		if ( !ud.userid.startsWith("_") ) {
			ud.info.name = "";
			ud.firstlogin = true;
		}
		try {
			udb.writeData(ud.info.useridhash,ud);
			putNewLoginUser(new LoginUserInfo(ud,csid,null));
			return ud;
		} catch( Exception ex ) {
			// Any write or registration failure is reported as AmpedException(-1), and the
			// original exception is not attached.
			throw new AmpedException(-1);
		}
	}
	
	public UserData getUserDataFromDisk(int uidhash) throws IOException,ClassNotFoundException {
		return (UserData)udb.readData(uidhash);
	}
	
	/**
	 * The flush flag has no effect: every write goes straight to udb.
	 */
	void writeUserDataToDisk(int uidhash,UserData ud,boolean flush) throws IOException {
		udb.writeData(uidhash,ud);
	}

	LoginUserInfo loginUserData(String uid, String pw,String pwsalt,InetSocketAddress addr,int csid,String db_password)
			throws Exception {
		// A uid of "cookie" means the real id arrives in pwsalt.
		if (uid.equals("cookie")) uid = pwsalt;
		int uidhash = RaldelinUtil.getNameHash(uid);
		// The record is looked up only by name hash and passed as-is to LoginUserInfo.
		UserData d = (UserData) udb.readData(uidhash);
		LoginUserInfo lui = new LoginUserInfo(d,csid,addr);
		putNewLoginUser(lui);
		return lui;
	}
	
	void logoutUserData(int uidhash, UserData ud,int sec,String pwsalt) throws IOException {
		// A forced logout (duplicate login) sends no data: the session's own write is kept.
		if ( ud!=null ) udb.writeData(uidhash,ud);
		// The login entry is removed whether or not data was written.
		removeLoginUser(uidhash);
	}
	
	void loginCancel(int uidhash) throws Exception {
		// Cancelling for a user who is not registered does nothing.
		if ( getLoginUser(uidhash)==null ) return;
		removeLoginUser(uidhash);
	}
	
	int checkName(String name,int uhash,String uid) {
		// Reports 0 for every name.
		return 0;
	}

	public String[] getUserNames(int[] useridhashs) throws Exception {
		return new String[0];
	}

	int mergeName(String name,int uhash,String uid) {
		return -1;
	}
	
	/**
	 * Maps a uid hash to the KxrFile currently open for that mailbox; an entry means the mailbox
	 * is in use. Its own monitor guards it and is also the wait/notify object.
	 */
	Inttable openedmailbox = new Inttable();
	
	KxrFile openMailBoxFile(int uidhash) throws IOException {
		synchronized( openedmailbox ) {
			// mailbox is held by another operation: wait until it is released
			int dt = 0;
			// Waits in 500 ms steps. dt counts each wait as a full 500 ms even when notifyAll
			// wakes it early: after seven waits dt is 3500, which is over 3000, so the timeout is
			// thrown on the next check.
			try {
				while ( openedmailbox.get(uidhash)!=null ) {
					if ( dt>3000 ) throw new IOException("MailBox couldn't open... operation timeout");
					openedmailbox.wait(500L);
					dt += 500;
				}
			} catch( InterruptedException ie ) {
				throw new IOException("MailBox couldn't open... operation interrupted "+ie);
			}
			// The mailbox path is the user's data file path with ".mbox" appended.
			File f = new File(udb.rootdir,udb.getFileName(uidhash));
			KxrFile kxr = KxrFile.open(f.getPath()+".mbox","","rw");
			// The entry is registered before returning, so other callers block until
			// closeMailBoxFile.
			openedmailbox.put(uidhash,kxr);
			return kxr;
		}
	}
	
	void closeMailBoxFile(int uidhash) {
		synchronized( openedmailbox ) {
			openedmailbox.remove(uidhash);
			// notifyAll wakes every waiter. Each one rechecks the loop condition, so only one
			// takes the freed mailbox.
			openedmailbox.notifyAll();
		}
	}
	
	byte[][] getMessages(int uidhash,int seq) throws IOException {
		// The outer finally releases the mailbox entry even if building the MailBox or reading
		// from it throws.
		KxrFile kxr = openMailBoxFile(uidhash);
		try {
			MailBox mb = new MailBox(kxr);
			try {
				return mb.getMessages(seq);
			} finally {
				mb.close();
			}
		} finally {
			closeMailBoxFile(uidhash);
		}
	}
	
	boolean newMessages(int uidhash,int seq) throws IOException {
		KxrFile kxr = openMailBoxFile(uidhash);
		try {
			MailBox mb = new MailBox(kxr);
			try {
				return mb.newMessages(seq);
			} finally {
				mb.close();
			}
		} finally {
			closeMailBoxFile(uidhash);
		}
	}
	
	public int sendMessage(MailMessage m) throws IOException {
		// The recipient's mailbox (m.to) is the one locked and appended to.
		KxrFile kxr = openMailBoxFile(m.to);
		try {
			MailBox mb = new MailBox(kxr);
			try {
				return mb.appendMessage(m);
			} finally {
				mb.close();
			}
		} finally {
			closeMailBoxFile(m.to);
		}
	}
	
	/**
	 * Merge, delete and present operations are fixed results in this store.
	 */
	Object[] getMergeMessages(int uidhash) throws IOException {
		return null;
	}
	
	public int mergeMessage(Object[] o) throws IOException {
		return -1;
	}
	
	int deleteMessages(int uidhash,int seq) throws Exception {
		return 0;
	}
	
	int buyAndSendPresent(Terminal t,MailMessage m) throws Exception {
		return 1;
	}
	
	Object openPresent(int uidhash,int seq) throws Exception {
		return null;
	}
	
	Object getPresent(int uidhash,int seq) throws Exception {
		return null;
	}
	
	void presentOpened(int uidhash,int seq) throws Exception {
	}
	
	void somePresentOpened(int uidhash,int seq,int[] getpresentid) throws Exception {
	}
	
	void somePresentSell(int uidhash,int seq,ArrayList getpresentid) throws Exception {
	}
	
	public int sendGuildMessage(MailMessage m,GuildInfo gi) throws Exception {
		return 0;
	}
	
	UserInfo[] getUserInfoListFromDisk(int[] uid,int num) throws Exception {
		ArrayList a = new ArrayList(uid.length);
		// Only the first num hashes are read, so num must not exceed uid.length. Null records are
		// skipped, so the array can be shorter than num.
		for ( int i=0;i<num;i++ ) {
			UserData ud = (UserData)udb.readData(uid[i]);
			if ( ud!=null ) a.add(ud.info);
		}
		return (UserInfo[])a.toArray(new UserInfo[a.size()]);
	}
	
	MyRoomData getMyRoomDataFromDisk(int uidhash) throws Exception {
		MyRoomData d;
		try {
			d = (MyRoomData)mrdb.readData(uidhash);
		} catch( FileNotFoundException e ) {
			d = null;
		}
		if ( d==null ) {
			d = new MyRoomData();
			d.owneruid = uidhash;
		}
		return d;
	}
	
	MyRoomData getMyRoomMergeDataFromDisk(int uidhash) throws Exception {
		MyRoomData d;
		try {
			d = (MyRoomData)mrdb.readData(uidhash);
		} catch( Exception e ) {
			d = new MyRoomData();
			d.owneruid = uidhash;
		}
		return d;
	}
	
	void writeMyRoom(int uidhash,MyRoomData mrd) throws IOException {
		mrdb.writeData(uidhash,mrd);
	}
	
	int[] useRM(Terminal t,int uidhash,int rm,Object[] list) throws Exception {
		// Only logged-in users are charged; otherwise the result is null.
		LoginUserInfo lui = getLoginUser(uidhash);
		if ( lui==null ) return null;
		// Works on the in-memory item data: rm=100 calls addRealMoney(-100) and returns a
		// one-element array holding its result.
		return new int[]{ lui.ud.items.addRealMoney(-rm) };
	}
	
	RMChargeInfo chargeRM(int uidhash) throws Exception {
		return null;
	}
	
	Boolean checkRMCharge(int uidhash) throws Exception {
		return false;
	}
	
	RMChargeInfo chargeRMCharge(int uidhash) throws Exception {
		return null;
	}
	
	int getRM(Object o) throws Exception {
		// An Integer argument, a user who is not logged in, or any other type all give -1. An
		// Object[] carries the uid hash at index 0.
		if ( o instanceof Integer ) return -1;
		if ( o instanceof Object[] ) {
			Object[] os = (Object[])o;
			int uidhash = RaldelinUtil.argi(os,0);
			LoginUserInfo lui = getLoginUser(uidhash);
			if ( lui==null ) return -1;
			return lui.ud.items.getRealMoney();
		}
		return -1;
	}
	
	/**
	 * Skin board, merge and IP-mask operations are fixed results or no-ops in this store.
	 */
	Object getSkinBBS() throws Exception {
		return null;
	}
	
	Object writeSkinBBS(SkinBBSData o) throws Exception {
		return null;
	}
	
	void updateSkinBBS(Object o) throws Exception {
	}
	
	void soldSkinBBS(Object o,int buyhash,boolean moneyback) throws Exception {
	}
	
	public int[][] searchSkinRoyaltyUser() throws Exception {
		return null;
	}
	
	void deleteSkinBBS(int skinid,int userid) throws Exception {
	}
	
	boolean checkbuySkinBBS(int skinid,int bbsid) throws Exception {
		return false;
	}
	
	boolean isSkinBBSMaxRegister(int uidhash) throws Exception {
		return false;
	}
	
	public boolean isMergeConnection() {
		return false;
	}
	
	public void releaseMergeConnection() {
	}
	
	public void mergeTable(int uidhash,int[] rank,int cp,MyRoomData mrd,Object[] ud) throws Exception {
	}
	
	public int[] getMergeRankData(int uidhash) throws Exception {
		return null;
	}
	
	public Object[] getMergeUserData(int uidhash) throws Exception {
		return null;
	}
	
	public void mergeSkin(int uidhash,ArrayList skinid,ArrayList removeskinid) throws Exception {
	}
	
	public IPNetmaskData[] getIPNetmask() throws Exception {
		return null;
	}
	
	public void setIPNetmask(String ipaddr,int mask,int flag) throws Exception {
	}
	
}
