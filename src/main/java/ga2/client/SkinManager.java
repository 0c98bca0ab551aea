/*
 * Serves player skins by numeric sid, from a shared in-memory table, from bundled resources, from
 * on-disk cache files or from the server. Negative sids above -1048576 are read from resources;
 * other sids go first to memory, then to one of FILE_NUM cache files chosen by sid modulo 10, and
 * finally to the server. Server fetches run either synchronously in loadAndLock or through the
 * queue in loadings, which a background thread polls and sends as one-way commands, at most
 * chmaxget at a time. Results land in skins, which holds at most 250 entries in
 * least-recently-used order. saveSkinToCache writes skins fetched by loadAndLock into the cache
 * files and rebuilds a file once it grows too large.
 */
package ga2.client;

import ga2.data.OfficialSkinData;
import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerSkinData;
import ga2.data.SDOAIPData;
import ga2.data.net.AmpedException;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import raldelin.io.KxrFile;
import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class SkinManager implements Runnable
{
	
	public static final Object err = new Object();
	public static final int FILE_NUM = 10;
	private static final SkinManager manager = new SkinManager();
	public static SkinManager getManager()
	{
		return manager;
	}
	GetAmped2 amped;
	/**
	 * Open cache files indexed by entrance and then by file number, opened lazily by chooseFile
	 * and set back to null when closed.
	 */
	KxrFile[][] scache;
	String[][] scachename;

	Inttable skins = new Inttable();
	/**
	 * Skins fetched by loadAndLock, kept here until saveSkinToCache writes them to disk.
	 */
	Inttable newskins = new Inttable();
	ArrayList loadings = new ArrayList();
	Thread thread;
	int chmaxget = 4;
	/**
	 * Count of one-way get_skin requests still awaiting a reply; it is changed under the
	 * SkinManager lock and read without it in Loading.update.
	 */
	volatile int chnum = 0;
	int version = 4;
	private static final String skindir = "bin/skin";
	private SkinManager()
	{
		try{
			new File(skindir).mkdir();
			GameSetting set = GameSetting.getSetting();
			// With the cn language each login entrance gets its own set of cache files, named with
			// the suffix "_ent<entranceid>".
			if(set.isLanguage("cn"))
			{
				SDOAIPData.LoginInfo[] login = GameSetting.getSetting().sdoaip.login;
				scache = new KxrFile[login.length][];
				scachename = new String[login.length][];
				for(int i=0;i<login.length;i++)
					makeCache(i,"_ent"+login[i].entranceid);
			}else
			{
				scache = new KxrFile[1][];
				scachename = new String[1][];
				makeCache(0,"");
			}
		}catch(SecurityException e){
			System.out.println("SkinManager initialize failed.");
		}
		
	}
	private void makeCache(int index,String postfix)
	{
		ClientSetting setting = ClientSetting.getSetting();
		Object o = setting.map.get(55);
		boolean duringusefile = o==null?false:(Boolean)o;
		File verfile = new File(skindir+"/ver"+version+postfix);
		// A missing version file or a true setting 55 makes every cache file for this suffix get
		// deleted, so raising the version field clears old caches on the next start.
		if(!verfile.exists()||duringusefile)
		{
			for(int l=0;l<FILE_NUM;l++)
			{
				new File(skindir+"/"+l+postfix).delete();
			}
			if(duringusefile)
				setting.map.put(55, false);
			if(!verfile.exists())
			{
				try {
					verfile.createNewFile();
				} catch (IOException e) {
					System.out.println("create verfile failed.");
				}
				System.out.println("skin cache cleared.");
			}
		}
		scache[index] = new KxrFile[FILE_NUM];
		scachename[index] = new String[FILE_NUM];
		for(int l=0;l<FILE_NUM;l++)
			scachename[index][l] = (skindir+"/"+l+postfix);
	}
	public void setGetAmped2(GetAmped2 g)
	{
		amped = g;
	}
	private ArrayList skinsInfo = new ArrayList();
	/**
	 * Moves sid to the end of skinsInfo, the most-recent end, and then trims skins down to 250
	 * entries; each caller holds the skins lock.
	 */
	private void useSkin(int sid){
		if(skinsInfo == null){return;}
		Integer useid = null;
		int size = skinsInfo.size();
		for(int i=0; i<size; i++){
			if(((Integer)skinsInfo.get(i)).intValue() == sid){
				useid = (Integer)skinsInfo.remove(i);
				break;
			}
		}
		if(useid == null){
			useid = new Integer(sid);
		}
		skinsInfo.add(useid);
		shapeCache(250);
	}
	private void shapeCache(int saveCount){
		if(skinsInfo == null){
			skins.clear();
			return;
		}
		// Evicts from the front, the least recently used end; with 252 tracked ids and saveCount
		// 250, the two oldest are dropped from skins.
		int count = skinsInfo.size()-saveCount;
		if(count > 0){
			for(;count>0;--count){
				int killid = ((Integer)skinsInfo.remove(0)).intValue();
				skins.remove(killid);
			}
		}
	}
	
	public Object getSkin(int sid)
	{
		synchronized(skins)
		{
			Object o;
			o = skins.get(sid);
			if(o != null){
				useSkin(sid);
				return o;
			}
		}
		Object o;
		
		// Sids from -1 to -1048575 name official or preset skins loaded from resources by -sid; a
		// skin loaded this way is returned without going into skins.
		if(sid<0&&sid>-1048576)
		{
			OfficialSkinData sd = GameSetting.getSetting().getOfficialSkin(-sid);
			if((sd!=null)&&(sd.getPath()!=null))
				o = ResourceManager.getContent(sd.getPath());
			else
				o = ResourceManager.getContent("/chara/presetskin/"+(-sid)+".p");
			if(o instanceof byte[])
			{
				o = RaldelinUtil.uncompress((byte[])o);
				if(o instanceof PlayerSkinData)
					o = PlayerSkinCipherData.getPlayerSkinCipherData((PlayerSkinData)o);
				return o;
			}
		}else
			o = getSkinFromCache(sid);
		if(o != null)
		{
			synchronized(skins)
			{
				skins.put(sid,o);
				useSkin(sid);
			}
			return o;
		}
		return null;
	}
	/**
	 * Queues a background load for id; id 0 and ids already queued are ignored, and the worker
	 * thread is started again if it is not running.
	 */
	public void registerLoading(int id)
	{
		if(id == 0)return;
		
		synchronized(loadings)
		{
			//同じidのものが存在しているなら二重に登録しない
			if(indexOf(id)>=0)return;

			Loading lo = new Loading(id);
			loadings.add(lo);
			loadings.notifyAll();

			if(thread == null || !thread.isAlive())
			{
				thread = new Thread(this,"SkinManager-Thread");
				thread.start();
			}
		}
	}
	
	int indexOf(int id)
	{
		for(int l=0;l<loadings.size();l++)
		{
			Loading lo = (Loading)loadings.get(l);
			if(lo.id == id)
				return l;
		}
		return -1;
	}
	/**
	 * Called from SkinLoadCompleter with the server's reply; it stores the uncompressed object and
	 * then takes sid off the loading queue.
	 */
	public void complete(int sid,byte[] b)
	{
		try
		{
			Object o = RaldelinUtil.uncompress(b);
			synchronized(skins)
			{
				skins.put(sid,o);
				useSkin(sid);
			}
			
			if(b.length > 65535 && o instanceof PlayerSkinCipherData)
			{
				PlayerSkinCipherData psd = (PlayerSkinCipherData)o;
				psd.optimize();
				b = RaldelinUtil.compress(psd);
			}
			synchronized(loadings)
			{
				int i = indexOf(sid);
				if(i>=0)loadings.remove(i);
			}
		}catch(Exception ex){System.err.println("Skin load failed : ");ex.printStackTrace();}
	}
	
	public void lock(int sid,byte[] b,Object o)
	{
		synchronized(skins)
		{
			skins.put(sid,o);
			useSkin(sid);
		}
	}
	
	/**
	 * Returns null for private skins, and also when no server link is set or the command fails; a
	 * skin fetched from the server is also queued in newskins for saving.
	 */
	public Object loadAndLock(int sid)
	{
		Object o = getSkin(sid);
		if(o instanceof PlayerSkinCipherData
				&&((PlayerSkinCipherData)o).isPrivately())
		{
			return null;
		}
		if(o != null)
		{
			return o;
		}
		if(amped == null)
		{
			return null;
		}
		try
		{
			
			byte[][] b = (byte[][])amped.command("get_skin", new int[]{sid});
			if(b.length > 0)
			{
				o = RaldelinUtil.uncompress(b[0]);
				
			}
			else o = null;
			if(o != null)
			{
				synchronized(skins)
				{
					skins.put(sid,o);
					useSkin(sid);
				}
				synchronized(newskins)
				{
					newskins.put(sid,o);
				}
			}
			return o;
		}catch(AmpedException e){}
		return null;
		
	}
	public void clearCache(int saveCount){
		synchronized(skins){
			shapeCache(saveCount);
		}
	}
	public void clearCache(){clearCache(100);}
	
	private Inttable checkCache = new Inttable();
	private static final int OrderSize = 10*1024*1024;//10MB
	private static final int OrderCount = 100;//キャッシュ整理時に残す数
	
	Object getSkinFromCache(int sid)
	{
		// Each sid is read from disk at most once per SkinManager; later misses return null
		// without touching the file.
		if(checkCache.get(sid) != null)
			return null;
		checkCache.put(sid, new Boolean(true));
		try
		{
			KxrFile f = chooseFile(sid);
			if(f==null||f.getRoot()==null)return null;
			// Entry names are the sid as unsigned hex, so sid -1 becomes "ffffffff".
			KxrFile.Entry e = f.getRoot().getEntry(Long.toString(sid&0xffffffffL,16));
			if(e==null)return null;
			byte[] b = new byte[e.size()];
			e.getData(b);
			if(b.length <= 0)
			{
				return null;
			}

			Object o = RaldelinUtil.uncompress(b);
			if((o instanceof PlayerSkinCipherData)&&((PlayerSkinCipherData)o).isPrivately())
			{
				return null;
			}
			return o;
		}
		catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	/**
	 * Each file is closed after the pass; a file over 10 MB or with more than 1000 entries is
	 * rebuilt by orderCache.
	 */
	public void saveSkinToCache()
	{
		if(newskins.isEmpty())return;
		try{
			Inttable.Iterator itr = newskins.iterator();
			while(itr.next())
			{
				int sid = itr.key();
				byte[] b = RaldelinUtil.compress(itr.value());
				KxrFile f = chooseFile(sid);
				
				if(f==null||f.getRoot()==null)continue;
				f.create(f.getRoot(), Long.toString(sid&0xffffffffL,16), b, 0);
				if(f!=null&&f.getRoot()!=null&&
						(f.getKxrSize()>OrderSize||f.getRoot().getList().length>1000))	//オーバーフローの処理
				{
					orderCache(f,sid);
				}
			}
			closeFile();
		}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Rebuilds a full file from memory: it takes the key set, deletes the file, then writes back
	 * up to 100 of those skins that are still in skins; with cn it only closes the file.
	 */
	void orderCache(KxrFile f,int sid)
	{
		HashMap m = f.getEntryTable();
		Set set = m.keySet();
		closeFile(sid);
		if(GameSetting.getSetting().isLanguage("cn"))
		{
			//cnではキャッシュを整理しない
			return;
		}
		File file = new File(scachename[0][Math.abs(sid%FILE_NUM)]);
		if(file.exists())file.delete();
		f = chooseFile(sid);
		int l = 0;
		for(Iterator it = set.iterator();it.hasNext()&&l<OrderCount;)
		{
			String key = (String)it.next();
			// Parsing the hex name back through long and then int restores negative sids, so
			// "ffffffff" gives -1.
			int entrySid = (int)Long.parseLong(key,16);
			Object o = skins.get(entrySid);
			if(o == null)continue;
			try{
				f.create(f.getRoot(), Long.toString(entrySid&0xffffffffL,16), RaldelinUtil.compress(o), 0);
				l++;
			}catch(Exception e){e.printStackTrace();}
		}
		closeFile(sid);
	}
	KxrFile chooseFile(int sid)
	{
		// Math.abs keeps the index from 0 to 9 for negative sids, so -23 gives 3.
		sid = Math.abs(sid%FILE_NUM);
		ClientSetting setting = ClientSetting.getSetting();
		// Setting 55 is true while a file is being opened; a true value seen by makeCache at
		// construction clears the cache files.
		setting.map.put(55,true);	//書き込み開始フラグ
		GameSetting set = GameSetting.getSetting();
		KxrFile f;
		if(set.isLanguage("cn"))
		{
			// Picks the login entry whose entrance id matches the current connection, and uses
			// entry 0 when none matches.
			int index = 0;
			for(int i=0;i<set.sdoaip.login.length;i++)
			{
				if(GetAmped2.getAmped2().entranceid == set.sdoaip.login[i].entranceid)
				{
					index = i;
					break;
				}
			}
			if(scache[index][sid%FILE_NUM]==null)
				scache[index][sid%FILE_NUM] = openKxr(index,sid%FILE_NUM);
			f = scache[index][sid%FILE_NUM];
		}else
		{
			if(scache[0][sid%FILE_NUM]==null)
				scache[0][sid%FILE_NUM] = openKxr(0,sid%FILE_NUM);
			f = scache[0][sid%FILE_NUM];
		}
		setting.map.put(55,false);	//書き込み終了フラグ
		return f;
	}
	void closeFile()
	{
		for(int i=0;i<scache.length;i++)
			for(int j=0;j<scache[0].length;j++)
				if(scache[i][j]!=null)
				{
					try{
						scache[i][j].close();
					}catch(Exception e){e.printStackTrace();}
					scache[i][j] = null;
				}
	}
	void closeFile(int sid)
	{
		sid = Math.abs(sid%FILE_NUM);
		GameSetting set = GameSetting.getSetting();
		if(set.isLanguage("cn"))
		{
			int index = 0;
			for(int i=0;i<set.sdoaip.login.length;i++)
			{
				if(GetAmped2.getAmped2().entranceid == set.sdoaip.login[i].entranceid)
				{
					index = i;
					break;
				}
			}
			if(scache[index][sid%FILE_NUM]!=null)
			{
				try{
					scache[index][sid%FILE_NUM].close();
				}catch(Exception e){e.printStackTrace();}
				scache[index][sid%FILE_NUM] = null;
			}
		}else
		{
			if(scache[0][sid%FILE_NUM]!=null)
			{
				try{
					scache[0][sid%FILE_NUM].close();
				}catch(Exception e){e.printStackTrace();}
				scache[0][sid%FILE_NUM] = null;
			}
		}
	}
	KxrFile openKxr(int idx,int id)
	{
		try{
			File file = new File(scachename[idx][id]);
			// An existing zero-length file is deleted and null is returned, so the caller skips
			// this write or read and a fresh file is created next time.
			if(!file.exists()) return KxrFile.open(scachename[idx][id],"scflscfl","rw");
			else if(file.length() > 0) return KxrFile.open(scachename[idx][id],"scflscfl","rw");
			else file.delete();
		}catch(IOException e){e.printStackTrace();System.out.println("create/open skin cache file failed. index:"+idx+",number:"+id);}
		return null;
	}
	public void run()
	{
		int i=0;
		while(true)
		{
			try{
				synchronized(loadings)
				{
					while(loadings.isEmpty())
						loadings.wait();
					// Walks the whole queue starting at a rotating offset i, so the loads that fit
					// under chmaxget are not always the same head entries.
					int num = Math.max(1, loadings.size());
					for(int l=0;l<num;l++)
					{
						Loading lo = (Loading)loadings.get((i+l)%loadings.size());
						lo.update();
					}
					i+=num;
				}
				Thread.sleep(500);
			}catch(InterruptedException e){break;}
		}
	}
	public class Loading implements Terminal.OnewayHandler
	{
		int id;
		int phase;
		int datanum;
		byte[][] data;
		Loading(int sid)
		{
			id = sid;
		}
		void update()
		{
			switch(phase)
			{
			case 0:
				// Phase 10 marks a request as sent, so no later update sends it again.
				if(chnum < chmaxget)
				{
					amped.onewayCommand(this, "get_skin", new int[]{id});
					synchronized(SkinManager.this){chnum++;}
					phase = 10;
				}
				break;
			}
		}
		/**
		 * Hands decoding to the thread pool and then frees a request slot so a waiting Loading can
		 * send.
		 */
		public void handleOnewayReturn(int cmd,Object o)
		{
			amped.getThreadPool().start(new SkinLoadCompleter(id,(byte[][])o));
			synchronized(SkinManager.this){chnum--;}
		}
		
	}
	class SkinLoadCompleter implements Runnable
	{
		int id;
		byte[][] b;
		SkinLoadCompleter(int sid,byte[][] data)
		{
			id = sid;
			b = data;	
		}
		public void run()
		{
			// A null or empty reply is only logged, and complete is not called.
			if(b==null||b.length==0)
			{
				System.out.println("SkinLoad failed..... "+id);
				return;
			}

			complete(id,b[0]);
		}
	}
}
