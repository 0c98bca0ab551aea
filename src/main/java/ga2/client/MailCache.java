/*
 * Keeps the current user's mail on disk in a chain of CacheFile files under bin/cache, opening a
 * new numbered file once the last one reaches 2000 entries, and builds filtered, sorted, paged
 * lists from it for display. Each message is stored under its sequence number, each day under a
 * YYYYMMDD entry holding an int array of those numbers, the day names under "log", and the
 * counters under "seq" and "sentseq". Lookups scan the files from last to first, so updates and
 * deletions are written again under the same name rather than edited in place. The constructor
 * checks a copy of the first file against the user's name hash, opens the chain and rebuilds seq,
 * sentseq and logdir from it. checkNewMessages and sendMessage feed addMessages, while
 * setMessageList, then setPageMail, then setOutputMessages must run before getPageMail and
 * getPageNum reflect the stored mail.
 */
package ga2.client;

import ga2.client.ui.TopPanel;
import ga2.data.ChatFilter;
import ga2.data.MailMessage;
import ga2.data.UserInfo;
import ga2.data.UserRelations;
import ga2.setting.GameSetting;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import raldelin.io.CacheFile;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * メールキャッシュ管理クラス。
 */
public class MailCache {
	/**
	 * Sort codes accepted by setOutputMessages; any other value keeps the time order.
	 */
	static final int SORT_TIME=0, SORT_NAME=1;
	/**
	 * Server-time calendar reused by addMessages to split each message time into year, month and
	 * day.
	 */
	Calendar calendar;
	String uid;
	/**
	 * Open cache files keyed 0..n-1 in chain order: key 0 is the .mailcache file and key i above 0
	 * is .mailcache(i+1).
	 */
	Inttable mailcache;
	/**
	 * Day entry names; getLogDir sorts them newest first, and addMessages puts each new day at the
	 * front.
	 */
	String logdir[]=new String[0];
	/**
	 * File-name suffix, empty unless the language setting is cn.
	 */
	String entranceid="";
	/**
	 * Values read from each file's "seq" and "sentseq" entries, plus those appended by
	 * addMessages, keyed by insertion order.
	 */
	Inttable seq,sentseq;
	/**
	 * All displayable messages, rebuilt by setMessageList; outmsglist holds the filtered and
	 * sorted subset that getPageMail pages through.
	 */
	ArrayList<Object> msglist;
	ArrayList<Object> outmsglist;
	/**
	 * Messages per page; setPageMail keeps it at 1 or more, so getPageNum never divides by zero.
	 */
	int pagemail=1;
	String copyfilename;
	
	/**
	 * Once the received sequence exceeds this, checkNewMessages sends deletemail with the sequence
	 * minus this value.
	 */
	static final int MAIL_STOCK=100;
	
	public MailCache(String uid){
		// The entrance id is added to every cache file name, so each entrance has its own files.
		if(GameSetting.getSetting().isLanguage("cn")) entranceid = "_ent" + GetAmped2.getAmped2().entranceid;
		this.uid=uid;
		mailcache=new Inttable();
		seq=new Inttable();
		sentseq=new Inttable();
		msglist = new ArrayList<Object>();
		outmsglist = new ArrayList<Object>();
		calendar=ServerTime.getCalendarInstance();
		File F=new File("bin/cache");
		if(!F.isDirectory()) F.mkdir();
		
		// A throwaway copy of the first file is checked, so a mismatched cache can be deleted
		// before the real files are opened; the copy is closed at once.
		CacheFile copy=getCopyCacheFile();
		boolean match=checkUserID(copy);
		if(copy!=null) try{ copy.close(); }catch(Exception e){}
		// deleteCache(30) removes .mailcache and .mailcache1 through .mailcache30 where they
		// exist.
		if(!match){
			System.out.println("[Mismatch MailCache]:DeleteCache!!!");
			deleteCache(30);
		}
		
		openCacheFile();
		// No file was opened, so the counters and day list stay empty.
		if(mailcache.size()==0) return;
		
		if(uid==null) return;
		try{
			getMaxSeq();
			getMaxSentseq();
			getLogDir();
		}catch(Exception e){
			e.printStackTrace();
			// Any unreadable counter or day list resets the in-memory state, closes and deletes as
			// many numbered files as were open, and restarts with one fresh file; with two files
			// open, n=2 removes .mailcache, .mailcache1 and .mailcache2.
			try{
				seq=new Inttable();
				sentseq=new Inttable();
				logdir=new String[0];
				int n=mailcache.size();
				close();
				deleteCache(n);
				mailcache=new Inttable();
				mailcache.put(0,CacheFile.open("bin/cache/"+uid+entranceid+".mailcache"));
			}catch(IOException ioe){
				mailcache=new Inttable();
			}
		}
	}
	
	/**
	 * The first entry that decodes as a MailMessage decides: it matches when its to or from equals
	 * the name hash of uid. A null copy deletes the files and reports a match, and a file with no
	 * readable message reports a mismatch.
	 */
	boolean checkUserID(CacheFile cf){
		if(cf==null){
			deleteCache(30);
			return true;
		}
		Iterator<?> entryIte = cf.getEntryTable().entrySet().iterator();
		while(entryIte.hasNext())
		{
			Map.Entry<?, ?> e = (Map.Entry<?, ?>)entryIte.next();
			CacheFile.Entry entry = (CacheFile.Entry)e.getValue();
			try{
				// Day arrays, the log list and the counters are skipped here, because they do not
				// decode as messages.
				if(entry==null || entry.getData()==null) continue;
				Object o = RaldelinUtil.fromByteArray(entry.getData());
				if(!(o instanceof MailMessage)) continue;
				MailMessage mm = (MailMessage)o;
				if(mm.to!=RaldelinUtil.getNameHash(uid) && mm.from!=RaldelinUtil.getNameHash(uid))
				System.out.println("MailCache.checkUserID::CacheFileUserHash="+mm.to+","+mm.from+",FileNameUserHash="+RaldelinUtil.getNameHash(uid));
				if(mm.to!=RaldelinUtil.getNameHash(uid) && mm.from!=RaldelinUtil.getNameHash(uid)) return false;
				else return true;
			}
			catch(Exception ex){}
		}
		return false;
	}
	
	public synchronized void close(){
		try{
			Inttable.Iterator ite=mailcache.iterator();
			while(ite.next()){
				CacheFile cf=(CacheFile)ite.value();
				cf.close();
			}
			mailcache=new Inttable();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Searches the newest file first, so an entry written to a later file hides the same name in
	 * earlier ones; returns null when no file has the name.
	 */
	private CacheFile.Entry getCacheEntry(String ename){
		for(int i=mailcache.size()-1;i>=0;i--){
			CacheFile cf=(CacheFile)mailcache.get(i);
			CacheFile.Entry s=cf.getEntry(ename);
			if(s!=null) return s;
		}
		return null;
	}
	
	/**
	 * Resolves each sequence number in the day's int array to its own entry and skips entries
	 * whose user data is 1, which deleteMessage writes. A failing message is dropped alone. Each
	 * message keeps its entry in ref for deleteMessage and presentOpened, and the result is sorted
	 * newest first, or null when the day is missing or unreadable.
	 */
	private MailMessage[] getMessages(String ename){
		if(ename==null) return null;
		try{
			CacheFile.Entry e = getCacheEntry(ename);
			if(e==null) return null;
			int seq[]=(int[])(RaldelinUtil.fromByteArray(e.getData()));
			ArrayList<MailMessage> a=new ArrayList<MailMessage>(seq.length);
			for(int l=0;l<seq.length;l++){
				try{
					CacheFile.Entry ei = getCacheEntry(Integer.toString(seq[l]));
					// A sequence with no entry throws here, and the inner catch skips it.
					if(ei.getUserData()!=1){
						MailMessage mm = (MailMessage)RaldelinUtil.fromByteArray(ei.getData());
						a.add(mm);
						mm.ref = ei;
					}
				}catch(Exception e1){
				}
			}
			Collections.sort(a,new MailTimeComparator());
			return a.toArray(new MailMessage[a.size()]);
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * ログのページ数を返す。
	 * @return ページ数
	 */
	public synchronized int getLogPages(){
		// Each day entry counts as one log page.
		return logdir.length;
	}
	
	/**
	 * 指定したページのログを取得する。
	 * @param page 取得するページ番号（0からスタート）
	 * @return ログ
	 */
	public synchronized MailMessage[] getLog(int page){
		return getMessages(logdir[page]);
	}
	
	/**
	 * 指定したページのログの日付を取得する。
	 * @param page 取得するページ番号（0からスタート）
	 * @return ログの時刻
	 */
	public synchronized Calendar getLogDate(int page){
		Calendar c=ServerTime.getCalendarInstance();
		try{
			// The name is y*10000+m*100+d, so ymd%100 gives the day and ymd/100%100 the 1-based
			// month, which Calendar needs 0-based; a name that does not parse leaves the current
			// server time.
			int ymd=Integer.parseInt(logdir[page]);
			c.set(Calendar.DATE,ymd%100);
			c.set(Calendar.MONTH,(ymd/100%100)-1);
			c.set(Calendar.YEAR,ymd/10000);
		}catch(Exception e){
		}
		return c;
	}
	
	/**
	 * キャッシュのメッセージ一覧を作成する。<br>
	 * 表示時の取得処理はgetPageMail()で行う
	 */
	public synchronized void setMessageList(){
		
		UserRelations ur = GetAmped2.getAmped2().getUserData().relations;
		msglist.clear();
		//テーブル作成
		String old="YYYYMMDD";
		for(int i=0;i<logdir.length;i++){
			if(old.equals(logdir[i])) continue;
			old=logdir[i];
			MailMessage mm[]=getMessages(logdir[i]);
			if(mm==null) continue;
			for(int j=0;j<mm.length;j++){
				// Senders on the blacklist are skipped, and only messages whose isSystemMail()
				// returns -1 are listed.
				if(ur.isBlackList(mm[j].from))
					continue;
				if(mm[j].isSystemMail()==-1)
					msglist.add(mm[j]);
			}
		}
		//ソート：デフォルトは日時順
		Collections.sort(msglist,new MailTimeComparator());
	}
	
	/**
	 * 指定のページ・ページ数分のログリストを取得する。
	 * @param page ページ数
	 * @return ログリスト
	 */
	public MailMessage[] getPageMail(int page){
		//イレギュラ対応
		if(page<0) return null;
		// Pages run from 0 to getPageNum()-1; with 10 per page and 25 messages, page 2 returns
		// indices 20 to 24, and an empty list still allows page 0, which returns an empty array.
		if(page+1>getPageNum()) return null;
		int idx = page*pagemail;
		ArrayList<MailMessage> a=new ArrayList<MailMessage>();
		for(int i=0;i<pagemail && idx<outmsglist.size();i++,idx++)
			a.add((MailMessage)outmsglist.get(idx));
		return a.toArray(new MailMessage[a.size()]);
	}
	
	/**
	 * 出力用ログリストを作成する。<br>
	 * 必ずページ幅の設定を行ってから、ページ数とあわせて設定する。<br>
	 * 自動でページリストもソート済みにする。<br>
	 * 取得はgetPageMailで行う
	 * @param sort ソート順
	 * @param search 検索文字列（検索しない場合は空文字）
	 * @param receive メール受信をフィルタ
	 * @param send メール送信をフィルタ
	 * @param present プレゼントのみフィルタ
	 * @param friend 友達のみフィルタ
	 */
	public void setOutputMessages(int sort, String search, boolean receive, boolean send, boolean present, boolean friend, SimpleDateFormat sdf, Date date){
		outmsglist.clear();
		// search must not be null; an empty string disables the text filter.
		if(msglist.size() == 0) return;
		GetAmped2 amped = GetAmped2.getAmped2();
		ArrayList<Object> a = new ArrayList<Object>(msglist);
		outmsglist.clear();
		//ここでユーザ情報取得
		int myuid=amped.getUserInfo().useridhash;
		// Holds the other party of each message, filled only when searching; a is a copy of
		// msglist in the same order, so uid[i] lines up with msglist.get(i).
		int uid[]=new int[a.size()];
		if(search.length()!=0){
			search = search.trim().toLowerCase();
			for(int i=0;i<a.size();i++){
				MailMessage m=(MailMessage)a.get(i);
				uid[i]=m.from==myuid?m.to:m.from;
			}
		}
		Inttable t=GetAmped2.getAmped2().getUserInfoTable(uid);
		for(int i=0;i<msglist.size();i++){
			MailMessage m=(MailMessage)msglist.get(i);
			boolean tf=true;
			if(search.length()!=0){
				UserInfo ui=(UserInfo)t.get(uid[i]);
				// Sender 0 takes the name of NPC entry 30 instead of a user lookup.
				String name=m.from==0?GameSetting.getSetting().getNPCInfo(30).name : ui.name;
				// The caller's date object is overwritten for each message, so textfilter can also
				// match the formatted time.
				date.setTime(m.time);
				tf=m.textfilter(search, name, sdf.format(date));
			}
			if(m.filter(receive,send,present,friend) && tf)
				outmsglist.add(m);
		}
		//ソート
		Collections.sort(outmsglist,new MailTimeComparator());
		switch(sort){
			case SORT_TIME:
				break;
			case SORT_NAME:
				Collections.sort(outmsglist,new MailNameComparator());
				break;
		}
	}
	
	public void setPageMail(int num){
		//イレギュラ対応
		if(num<=0) return;
		pagemail=num;
	}
	
	/**
	 * リスト表示されている場合のページ数を返す。
	 * @return ページ数
	 */
	public int getPageNum(){
		//イレギュラ対応、0件ならページ数１
		return outmsglist.size()==0?1:((outmsglist.size()-1)/pagemail+1);
	}
	
	/**
	 * 最近のログを取得する。
	 * @param num 取得数
	 * @return ログ
	 */
	public synchronized MailMessage[] getRecentMessages(int num){
		// Takes up to num messages, walking the days in logdir order, then sorts them newest
		// first; unlike setMessageList it keeps blacklisted senders and system mail, and c counts
		// the messages taken.
		ArrayList<MailMessage> a=new ArrayList<MailMessage>(num);
		int c=0;
		for(int l=0;l<logdir.length && c<num;l++){
			MailMessage mm[]=getMessages(logdir[l]);
			if(mm==null) continue;
			for(int j=0;j<mm.length && c<num;c++,j++){
				a.add(mm[j]);
			}
		}
		Collections.sort(a,new MailTimeComparator());
		return a.toArray(new MailMessage[a.size()]);
	}
	
	/**
	 * 送信したメール中でもっとも時刻が新しいメールを取得する。
	 * @return ログ
	 */
	public synchronized MailMessage getRecentSendMessages(){
		int myuid=GetAmped2.getAmped2().getUserInfo().useridhash;
		// Each day is newest first and logdir is newest first, so the first message sent by this
		// user is the latest sent.
		for(int l=0;l<logdir.length;l++){
			MailMessage mm[]=getMessages(logdir[l]);
			if(mm==null) continue;
			for(int j=0;j<mm.length;j++){
				if(mm[j].from==myuid){
					return mm[j];
				}
			}
		}
		return null;
	}
	
	/**
	 * Sent messages get sequence numbers counting down from 0 (-1, -2, ...), so the smallest value
	 * is the latest assigned; returns 0 when none is stored.
	 */
	private int getMaxsentseq(){
		if(sentseq.size()==0) return 0;
		int max=((Number)sentseq.get(0)).intValue();
		for(int i=0;i<sentseq.size();i++){
			int n=((Number)sentseq.get(i)).intValue();
			if(n<max) max=n;
		}
		return max;
	}
	
	/**
	 * Largest received sequence number, or 0 when none is stored.
	 */
	private int getMaxseq(){
		if(seq.size()==0) return 0;
		int max=((Number)seq.get(0)).intValue();
		for(int i=0;i<seq.size();i++){
			int n=((Number)seq.get(i)).intValue();
			if(n>max) max=n;
		}
		return max;
	}
	
	private void setMaxseq(int maxSeq){
		// Appends rather than replaces; addMessages only passes values beyond the current extreme,
		// so the scans still find them.
		seq.put(seq.size(), maxSeq);
	}
	
	private void setMaxsentseq(int maxSentSeq){
		sentseq.put(sentseq.size(), maxSentSeq);
	}
	
	/**
	 * Writes to the last file. When it holds 2000 entries, the next file is opened, and size+1
	 * matches openCacheFile's naming: with one file open it opens .mailcache2. If that open fails,
	 * the full file stays current and the write is dropped. userdata 1 marks a deleted message.
	 */
	private void createAddCache(String s,byte b[],int userdata) {
		if(uid==null) return;
		CacheFile cache = (CacheFile)mailcache.get(mailcache.size()-1);
		if(cache.entrynum >= 2000) {
			try {
				int index=mailcache.size()+1;
				cache = CacheFile.open("bin/cache/"+uid+entranceid+".mailcache"+(index));
				mailcache.put(mailcache.size(), cache);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(cache.entrynum >= 2000) return;
		try {
			cache.create(s,b,userdata);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * メッセージをキャッシュファイルに追加する。<br>
	 * Entry(日時-年月日)にシーケンス番号の一覧を保持<br>
	 * ディレクトリ的にEntryで本体保持<br>
	 * @param mm メッセージ全般
	 */
	public synchronized void addMessages(MailMessage mm[]){
		
		// Messages with seq 0 take fresh negative numbers below the lowest sent number, so sent
		// mail never collides with the server's positive numbers.
		int curseq=getMaxseq(), cursentseq=getMaxsentseq();
		int maxseq=curseq, maxsent=cursentseq;
		for(int l=0;l<mm.length;l++){
			mm[l].message=ChatFilter.throughFilter(mm[l].message);
			maxseq=Math.max(maxseq, mm[l].seq);
			calendar.setTimeInMillis(mm[l].time);
			int d=calendar.get(Calendar.DATE);
			int m=calendar.get(Calendar.MONTH)+1;
			int y=calendar.get(Calendar.YEAR);
			// Day key built from the message's server-calendar date.
			String path = getLogDir(y, m, d);
			int seq=mm[l].seq;
			if(seq==0) seq=--maxsent;
			CacheFile.Entry dir=getCacheEntry(path);
			try{
				//ひとまずローカルでのログのsort保持
				int sort[];
				// For a new day, the whole "log" list is written again with the day in front, and
				// the day's array starts with this one number.
				if(dir==null){
					String old[]=logdir;
					logdir=new String[old.length+1];
					System.arraycopy(old, 0, logdir, 1, old.length);
					logdir[0]=path;
					createAddCache("log",RaldelinUtil.toByteArray(logdir),0);

					sort=new int[]{seq};
				}
				else{
					// For an existing day, the stored array is read, the number is put in front,
					// and the array is written again under the same name.
					sort=(int[])(RaldelinUtil.fromByteArray(dir.getData()));
					int old[]=sort;
					sort=new int[old.length+1];
					System.arraycopy(old, 0, sort, 1, old.length);
					sort[0]=seq;
				}
				createAddCache(path,RaldelinUtil.toByteArray(sort),0);
				createAddCache(Integer.toString(seq),RaldelinUtil.toByteArray(mm[l]),0);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Counters are written only when they changed; current 5 with messages 6 and 7 writes seq
		// 7, and two sent messages from 0 write sentseq -2.
		if(curseq!=maxseq) {
			curseq=maxseq;
			setMaxseq(curseq);
			try {
				createAddCache("seq", RaldelinUtil.toByteArray(new Integer(curseq)), 0);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		//送信メールのキャッシュ
		if(cursentseq!=maxsent) {
			cursentseq=maxsent;
			setMaxsentseq(cursentseq);
			try {
				createAddCache("sentseq", RaldelinUtil.toByteArray(new Integer(cursentseq)), 0);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Type 0 counts as system mail. Unless its present is already opened, it removes the sender
	 * from the friends, marks the present opened before addMessages stores it, and refreshes the
	 * top panel's relations.
	 */
	private boolean checkSystemMail(MailMessage mm){
		int type = mm.isSystemMail();
		switch(type){
			case 0:
				if(mm.present_opened) return true;
				GetAmped2 amped=GetAmped2.getAmped2();
				amped.removeFriend(amped.getUserInfo(mm.from), false);
				mm.present_opened=true;
				if(amped.stagecon != null) {
					TopPanel t = amped.stagecon.getTopPanel();
					if(t != null) t.updateRelations();
				}
				return true;
		}
		return false;
	}
	
	/**
	 * Static, so deletemail is sent at most once per process across all instances.
	 */
	static boolean deletereq=false;
	
	public boolean checkNewMail(){
		GetAmped2 amped=GetAmped2.getAmped2();
		if(amped==null) return false;
		try{
			// The server is asked with the highest received sequence and its Boolean answer is
			// returned; an error yields false.
			return (Boolean) amped.command("newmail", new Integer(getMaxseq()));
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * メールサーバに新しいメッセージがないかどうか確認する。<br>
	 * Amped2クラス使用
	 * @return 受信できた場合true
	 */
	public synchronized boolean checkNewMessages(){
		GetAmped2 amped=GetAmped2.getAmped2();
		if(amped==null) return false;
		int smCount = 0;
		int mCount = 0;
		int curSeq	= getMaxseq();
		try{
			// Fetches messages after the current sequence, each serialized; messages that fail to
			// decode are skipped.
			byte b[][]=(byte[][])amped.command("getmail", new Integer(curSeq), 300000);
			if(b.length==0) return false;
			ArrayList<MailMessage> a = new ArrayList<MailMessage>(b.length);
			for(int l=0;l<b.length;l++){
				try{
					MailMessage mm=(MailMessage)RaldelinUtil.fromByteArray(b[l]);
					if(mm!=null){
						if(checkSystemMail(mm))
							smCount++;
						a.add(mm);
					}
				}catch(Exception e){
				}
			}
			mCount = a.size();
			addMessages((MailMessage[])a.toArray(new MailMessage[mCount]));
			// curSeq is the value from before this fetch, so with 150 stored, deletemail is sent
			// with 50.
			if(!deletereq && curSeq>MAIL_STOCK){
				amped.onewayCommand(null, "deletemail", new Integer(curSeq-MAIL_STOCK));
				deletereq=true;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		//非システムメッセージを受け取った場合のみ
		if(mCount!=smCount) amped.newMessagesReceived();
		return true;
	}
	
	/**
	 * メールを送信する。<br>
	 * Amped2クラス使用
	 * @param mm 送信するメッセージ
	 * @return 送信できた場合true
	 */
	public synchronized boolean sendMessage(MailMessage mm){
		GetAmped2 amped=GetAmped2.getAmped2();
		try{
			// The message is stored locally only after the server accepts it, timestamped with the
			// local clock; if its seq is 0, it gets the next negative sent number.
			amped.command("sendmail", mm);
			mm.time = System.currentTimeMillis();
			addMessages(new MailMessage[]{mm});
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * メッセージを削除する。
	 * @param mm 削除するメッセージ
	 * @return 削除できた場合true
	 */
	public synchronized boolean deleteMessage(MailMessage mm){
		// Needs the ref set by getMessages; the same entry is written again with user data 1,
		// which getMessages then skips, while the day array is left as it is.
		if(!(mm.ref instanceof CacheFile.Entry)) return false;
		try{
			CacheFile.Entry e = (CacheFile.Entry)mm.ref;
			createAddCache(e.getName(),e.getData(),1);
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * プレゼントのopenedフラグをTrueにする
	 * @param mm 取得したメッセージ
	 * @return 取得できたかどうか
	 */
	public synchronized boolean presentOpened(MailMessage mm){
		// The message is serialized again with the opened flag under its existing entry name.
		if(!(mm.ref instanceof CacheFile.Entry)) return false;
		mm.present_opened=true;
		try{
			CacheFile.Entry e = (CacheFile.Entry)mm.ref;
			createAddCache(e.getName(),RaldelinUtil.toByteArray(mm),0);
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * ファイルに保存される年月日を取得する。
	 * @param y 年
	 * @param m 月
	 * @param d 日
	 * @return ログのエントリ名（YYYYMMDD）
	 */
	public String getLogDir(int y,int m,int d){
		// m is 1-based, and y*10000+m*100+d gives the eight-digit day key for four-digit years.
		return  Integer.toString(y*10000+m*100+d);
	}
	
	/**
	 * Opens .mailcache, .mailcache2, .mailcache3 and so on, stopping after the first file with
	 * fewer than 2000 entries. An EOF on the first file deletes it and creates it again empty. Any
	 * other failure on the first file leaves the table empty, and failures on later files keep the
	 * files already opened.
	 */
	private void openCacheFile() {
		if(uid==null) return;
		int index=0;
		try {
			CacheFile cache;
			while(true) {
				String filename = index==0? ".mailcache" : ".mailcache"+(index+1);
				cache = CacheFile.open("bin/cache/"+uid+entranceid+filename);
				mailcache.put(index, cache);
				index++;
				if(cache.entrynum<2000) return;
			}
		}catch (EOFException ee) {
			if(index==0) {
				try {
					new File("bin/cache/"+uid+entranceid+".mailcache").delete();
					CacheFile cache = CacheFile.open("bin/cache/"+uid+entranceid+".mailcache");
					mailcache.put(index, cache);
				}catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}catch(IOException ioe) {
			if(index==0) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * index is always 0 here, so only the first file is copied, to a fresh _copy file; returns
	 * null if uid is null or the copy or open fails, for example when no cache file exists yet.
	 */
	private CacheFile getCopyCacheFile(){
		if(uid==null) return null;
		int index=0;
		try{
			String filename = index==0? ".mailcache" : ".mailcache"+(index+1);
			filename = "bin/cache/"+uid+entranceid+filename;
			copyfilename = filename + "_copy";
			new File(copyfilename).delete();
			copyTransfer(filename,copyfilename);
			CacheFile cf = CacheFile.open(copyfilename);
			if(cf!=null) return cf;
		}catch(java.io.EOFException e){
		}catch(IOException e){
		}
		return null;
	}
	
	/**
	 * Collects each file's "seq" value; getMaxseq later takes the largest.
	 */
	private void getMaxSeq() throws Exception{
		Inttable.Iterator ite = mailcache.iterator();
		while(ite.next()){
			CacheFile cf = (CacheFile)ite.value();
			//Number
			CacheFile.Entry s = cf.getEntry("seq");
			if(s!=null){
				int v=((Number)RaldelinUtil.fromByteArray(s.getData())).intValue();
				seq.put(seq.size(), v);
			}
		}
	}
	
	private void getMaxSentseq() throws Exception{
		Inttable.Iterator ite = mailcache.iterator();
		while(ite.next()){
			CacheFile cf = (CacheFile)ite.value();
			CacheFile.Entry s = cf.getEntry("sentseq");
			if(s!=null)
				sentseq.put(sentseq.size(),((Number)RaldelinUtil.fromByteArray(s.getData())).intValue());
		}
	}
	
	/**
	 * Merges every file's "log" list, sorts it numerically newest first, removes duplicates, now
	 * adjacent, and trims the array; lists 3,1 and 3,2 become 3,2,1, and files without a list
	 * leave null slots that are skipped.
	 */
	private void getLogDir() throws Exception{
		Inttable.Iterator ite = mailcache.iterator();
		String tmpLogdir[][] = new String[mailcache.size()][];
		int i=0,size=0;
		while(ite.next()){
			CacheFile cf = (CacheFile)ite.value();
			CacheFile.Entry d = cf.getEntry("log");
			if(d!=null){
				tmpLogdir[i]=(String[])RaldelinUtil.fromByteArray(d.getData());
				size+=tmpLogdir[i].length;
				i++;
			}
		}
		if(size==0) return;
		logdir = new String[size];
		int n=0;
		for(i=0;i<tmpLogdir.length;i++){
			if(tmpLogdir[i]==null) continue;
			for(int j=0;j<tmpLogdir[i].length;j++) logdir[n++]=tmpLogdir[i][j];
		}
		Arrays.sort(logdir,new EntryDateComparator());
		int m=0;
		for(i=0;i<logdir.length;i++) if(m==0 || !logdir[i].equals(logdir[m-1])) logdir[m++]=logdir[i];
		logdir=Arrays.copyOf(logdir,m);
	}
	
	/**
	 * Deletes the base file, then the suffixes 0 to the number of open files.
	 */
	private void deleteCache(){
		new File("bin/cache/"+uid+entranceid+".mailcache").delete();
		int i;
		for(i=0;i<=mailcache.size();i++) {
			String num="";
			if(i>=1) num+=i;
			new File("bin/cache/"+uid+entranceid+".mailcache"+num).delete();
		}
	}
	
	/**
	 * Deletes the base name and suffixes 1 to num that exist; num 30 covers .mailcache through
	 * .mailcache30.
	 */
	private void deleteCache(int num){
		int i;
		for(i=0;i<=num;i++) {
			String s="";
			if(i>=1) s+=i;
			File file = new File("bin/cache/"+uid+entranceid+".mailcache"+s);
			if(file.exists()) file.delete();
		}
	}

	/**
	 * Copies the whole source into the destination, which is created or truncated, closing both
	 * channels even on failure; a missing source throws an IOException.
	 */
	public static void copyTransfer(String srcPath, String destPath) throws IOException {
		FileChannel srcChannel = new FileInputStream(srcPath).getChannel();
		FileChannel destChannel = new FileOutputStream(destPath).getChannel();
		try {
			srcChannel.transferTo(0, srcChannel.size(), destChannel);
		}finally {
			srcChannel.close();
			destChannel.close();
		}
	}

	/**
	 * Day names are compared as integers, newest first.
	 */
	static class EntryDateComparator implements Comparator{
		public int compare(Object o1,Object o2){
			String r1=(String)o1;
			String r2=(String)o2;
			//降順
			return Integer.parseInt(r2)-Integer.parseInt(r1);
		}
	}
	
	/**
	 * Newest first; the long times are compared, not subtracted.
	 */
	static class MailTimeComparator implements Comparator{
		public int compare(Object o1,Object o2){
			MailMessage r1=(MailMessage)o1;
			MailMessage r2=(MailMessage)o2;
			//降順
			if(r1.time>r2.time) return -1;
			else if(r1.time<r2.time) return 1;
			else return 0;
		}
	}
	
	/**
	 * Compares the display names of the other party with String.compareTo, which is
	 * case-sensitive, looking user info up on each comparison; sender 0 uses NPC entry 30's name.
	 */
	static class MailNameComparator implements Comparator{
		public int compare(Object o1,Object o2){
			MailMessage m1=(MailMessage)o1;
			MailMessage m2=(MailMessage)o2;
			GetAmped2 amped=GetAmped2.getAmped2();
			int myuid=amped.getUserInfo().useridhash;
			int uid1=m1.from==myuid?m1.to:m1.from;
			int uid2=m2.from==myuid?m2.to:m2.from;
			Inttable t=amped.getUserInfoTable(new int[]{uid1, uid2});
			UserInfo ui1=(UserInfo)t.get(uid1);
			UserInfo ui2=(UserInfo)t.get(uid2);
			String str1=m1.from==0?GameSetting.getSetting().getNPCInfo(30).name : ui1.name;
			String str2=m2.from==0?GameSetting.getSetting().getNPCInfo(30).name : ui2.name;
			//昇順(0,1,2,3...)
			return str1.compareTo(str2);
		}
	}
}
