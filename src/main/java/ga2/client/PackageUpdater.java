/*
 * Updates a fixed set of password-protected archives under bin to a newer version. It reads the
 * installed version, fetches version lists from one or more URLs and keeps the list with the most
 * newer entries. It then obtains each chained patch archive, from a manual file in bin, a file
 * URL, a resumable cached HTTP download or a temp file, and applies the merged diffs one patch at
 * a time. Each rebuilt archive is written under bin/kxrtemp and swapped into place. Calls must
 * follow the order getCurrentVersion or setSingleUpdate, then versionCheck(String[]), then
 * download, then patch_individual, because each fills fields the next one reads.
 */
package ga2.client;

import ga2.setting.GameSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import raldelin.io.KxrDiff;
import raldelin.io.KxrFile;
import raldelin.io.Resource;
import raldelin.util.RaldelinUtil;

public class PackageUpdater {
		/**
		 * filelist and pwlist are parallel arrays: pwlist[i] is the password used to open
		 * filelist[i], so adding an archive needs an entry at the same position in both.
		 */
		static final String filelist[] = {
			"classes.kxr","gs.kxr","fs.kxr",
			"1.kxr","2.kxr","3.kxr","4.kxr","5.kxr"
		},
		pwlist[] = {
			"oioio",
			"pwpw","pwpw",
			"aoao","aoao","aoao","aoao","aoao"
		};

	static final String getPW(int index)
	{
		return pwlist[index];
	}

	/**
	 * The name must appear in filelist, because its position there selects the password.
	 */
	public static final String getPW(String fname)
	{
		return getPW(RaldelinUtil.indexOf(filelist,fname));
	}

	/**
	 * During downloads setProgress receives the bytes read in the last chunk, the number of
	 * patches and the patch index; everywhere else those three are -1.
	 */
	public interface ProgressHandler {
		public void setVersion(String ver);
		public void setMessage(String mes);
		public void setProgress(int percent,int count,int max,int num);
	}

	/**
	 * patchver lists the versions newer than currentversion in list order, and its last entry is
	 * treated as the newest; dlurl is the base URL that patch/ paths resolve against.
	 */
	String patchver[];
	URL dlurl,patchplace;
	int progress;
	int progress_num = 100;
	String message = "";
	/**
	 * A version packs major in the high 16 bits and minor in the low 16, so 0x00020005 gives
	 * "2.5"; >>> keeps the high half unsigned.
	 */
	public static String convVer(int ver)
	{
		return "" + (ver>>>16) + "." + (ver&0xffff);
	}
	/**
	 * Parses a decimal integer first, so "131077" gives "2.5".
	 */
	public static String convVer(String ver)
	{
		return convVer(Integer.valueOf(ver));
	}
	ProgressHandler handler;

	/**
	 * Resume mode, which backs up archives and uses the cached resumable download, is enabled only
	 * when the language setting is "cn".
	 */
	public PackageUpdater(ProgressHandler p)
	{
		handler = p;
		set = GameSetting.getSetting();
		resume=set.isLanguage("cn");
	}

	/**
	 * Caches the version in currentversion for versionCheck and download, and returns "" when the
	 * setting holds -1.
	 */
	public String getCurrentVersion() throws Exception{
		currentversion = getVersion();
		if(currentversion == -1)
			return "";
		return convVer(currentversion);
	}
	/**
	 * Makes versionCheck select the patches newer than rewind_ver, and restricts patch_individual
	 * to the single archive addKXR.
	 */
	public void setSingleUpdate(int rewind_ver,String addKXR)
	{
		currentversion = rewind_ver;
		single_update_file = addKXR;
	}
	/**
	 * Null before versionCheck, after resetPatchVersion, or when no newer version was found.
	 */
	public String getNewVersion()
	{
		if(patchver==null || patchver.length == 0)return null;
		return patchver[patchver.length-1];
	}
	static String checkkxr[] = {"1.kxr","2.kxr","3.kxr","4.kxr","5.kxr"};

	static void versionCheck(String resname,int expect,int real) throws IOException
	{
		if(expect != real)
			throw new IOException("Resource["+resname+"] version incorrect : " + real + " != " + expect);
	}

	/**
	 * Opens bin/fname read-only with its password, deserializes the "#version."+fname entry as a
	 * Number and compares it; the archive is closed on every path.
	 */
	public static void versionCheck(int ver,String fname) throws Exception
	{
		KxrFile kxr = null;
		try{
			kxr = (KxrFile) KxrFile.open("bin/" + fname,
				PackageUpdater.getPW(fname),"r");
			KxrFile.Entry e = kxr.getRoot().getEntry("#version." + fname);
			if(e == null)
				throw new RuntimeException("no version in " + fname);
			byte b[] = new byte[e.size()];
			e.getData(b);
			Number n = (Number)RaldelinUtil.fromByteArray(b);
			versionCheck(fname,ver,n.intValue());
		}catch(Exception ex){
			throw ex;
		}finally{
			if(kxr != null)
				kxr.close();
		}
	}

	/**
	 * The classes version comes from a resource next to PackageManager when one is found; the loop
	 * then starts at index 2, so it checks fs.kxr and the numbered archives on disk. Any mismatch
	 * throws IOException.
	 */
	public static int getVersion() throws Exception{
		int ver = GameSetting.getSetting().version;
		if(ver == -1)
			return -1;
		Resource r = Resource.fromClass(
			PackageManager.class,"#version.classes.kxr");
		if(r != null)
			versionCheck("classes",ver,((Number)r.getContent()).intValue());
		for(int l=2;l<filelist.length;l++)
			versionCheck(ver,filelist[l]);
		return ver;
	}

	public void resetPatchVersion()
	{
		dlurl = null;
		patchver = null;
	}
	/**
	 * An unparsable URL leaves patchplace null, so versionCheck keeps the base URL of the winning
	 * list.
	 */
	public void setPatchPlace(String url)
	{
		try{
			this.patchplace = new URL(url);
		}catch(Exception e){
			patchplace = null;
		}
	}
	/**
	 * Entries at the front of each list are dropped while their number is at most currentversion,
	 * so lists are expected in ascending order. With current 1.3, [1.2,1.3,1.4,1.5] becomes
	 * [1.4,1.5]. The longest remaining list wins, and a tie keeps the earlier URL. A failing URL
	 * is only logged unless no URL yields a list. Returns true when at least one newer version
	 * exists.
	 */
	public boolean versionCheck(String urls[]) throws Exception
	{
		ArrayList versions[] = new ArrayList[urls.length];
		URL dl[] = new URL[urls.length];
		ArrayList best = null;
		Exception lastex = null;
		for(int l=0;l<urls.length;l++)
		{
			try{
				URL u = new URL(urls[l]);
				versions[l] = getVersions(u);
				dl[l] = new URL(u,".");
				for(;;)
				{
					if(versions[l].isEmpty())
						break;
					String s = (String)versions[l].get(0);
					if(getVersionNumber(s) > currentversion)
						break;
					versions[l].remove(0);
				}
			}catch(Exception e){
				e.printStackTrace();
				lastex = e;
			}
			if(versions[l] != null)
			{
				if(best == null || best.size() < versions[l].size())
				{
					best = versions[l];
					dlurl = dl[l];
				}
			}
		}
		if(best == null)
			throw lastex;// versionCheck()時Exceptionが出た場合のみこうなる
		patchver = (String[])best.toArray(new String[best.size()]);

		// A configured patch place overrides the base URL whichever list won.
		if(this.patchplace != null)
			dlurl = patchplace;
		if(patchver.length > 0)
			return true;
		return false;
	}
	/**
	 * File URLs are read straight from their path; other URLs are fetched with no-cache headers.
	 * Each line, blank ones included, becomes one entry, decoded with the platform default
	 * charset.
	 */
	private ArrayList getVersions(URL url) throws Exception
	{
		InputStream in = null;
		try{
			if(url.getProtocol().equalsIgnoreCase("file"))
	    		in = new FileInputStream(url.getFile());
			else{
				URLConnection connection = url.openConnection();
				connection.setRequestProperty("Pragma", "no-cache");
				connection.setRequestProperty("Cache-Control", "no-cache");
				connection.setRequestProperty("If-None-Match", "hogehoge");
				in = connection.getInputStream();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			ArrayList a = new ArrayList();
			for(;;)
			{
				String s = br.readLine();
				if(s == null)break;
				a.add(s);
			}
			return a;
		}finally{
			if(in != null)
				in.close();
		}
	}
	/**
	 * "2.5" gives (2<<16)|5 = 131077; a string without '.' throws from substring.
	 */
	public static int getVersionNumber(String s)
	{
		int major,minor;
		major = Integer.parseInt(
			s.substring(0,s.indexOf('.')));
		minor = Integer.parseInt(
			s.substring(s.indexOf('.')+1));
		return (major<<16) | minor;
	}
	static String getVersionString(int v)
	{
		return "" + (v>>>16) + "." + (v&0xffff);
	}
	int currentversion;
	private String patchFolder = "bin/cache/patch";
	boolean resume = false;
	/**
	 * In resume mode each archive is first backed up as "<ver>_<name>" in the cache folder unless
	 * a copy of equal length exists, with three copy attempts whose failures are only logged.
	 * Patches chain pairwise: from 1.3 with patchver [1.4,1.5], 1.3-1.4.kxr and then 1.4-1.5.kxr
	 * are fetched, and each opened archive is appended to patches in that order.
	 */
	public void download() throws Exception
	{
		String v = getVersionString(currentversion);
		if(resume){
			File f = new File(patchFolder);
			if(!f.exists())
				f.mkdirs();
			String list[] = f.list();
			boolean exists = false;
			for(int i=0;i<filelist.length;i++)
			{
				String vfname = v + "_" + filelist[i];
				exists = false;
				for(int l=0;list!=null && l<list.length;l++)
					if(list[l].equals(vfname))
					{
						// sameFile compares only existence and length.
						if(sameFile(patchFolder + "/" + list[l],"bin/" + filelist[i])){
								exists = true;
								break;
						}
					}
				for(int r=0;exists==false && r<3;r++){
					try{
						copyFile("bin/" + filelist[i],patchFolder + "/" + vfname);
						exists=true;
						break;
					}catch(IOException e){
						System.out.println("copyFile error retry at:"+r +
							"bin/" + filelist[i]);
					}
				}
			}
		}

		if(set.sdoa)
			handler.setProgress(0,-1,-1,-1);
		for(int l=0;l<patchver.length;l++)
		{
			handler.setMessage(set.getLocalText("$launcher.progress5")+
				" (" + (l+1) + " / " + patchver.length + ")");
			if(!set.sdoa)
				handler.setProgress(0,-1,-1,-1);
			handler.setProgress((l*100)/patchver.length,-1,-1,-1);
			KxrFile f = null;
			// A null result means no manual patch file is in bin, so the normal source below is
			// used.
			if(set.manualupdatelauncherenabled)
				f = downloadFilePatch(v,patchver[l],patchver.length,l,true);
			if(f == null)
			{
				if(dlurl.getProtocol().contains("file"))
					f = downloadFilePatch(v,patchver[l],patchver.length,l,false);
				else if(resume)
					f = downloadPatch_resume(v,patchver[l],patchver.length,l);
				else
					f = downloadPatch(v,patchver[l],patchver.length,l);
			}
			patches.add(f);
			v = patchver[l];
		}
		handler.setProgress(100,-1,-1,-1);
	}

	/**
	 * Partial data lives in an "___INCOMPLETE___" file, and a Range request resumes from its
	 * length. The expected size is the remaining content length plus the bytes already held: 40000
	 * on disk and 60000 sent gives 100000. A finished file of exactly that size is reused; one of
	 * another size is deleted and fetched again.
	 */
	private KxrFile downloadPatch_resume(String v,String p,int dlmax,int dlnum) throws Exception
	{
		String name = v + "-" + p + ".kxr";
		URL url = new URL(dlurl,"patch/" + name);
		URLConnection connection = url.openConnection();
		long total=-1;
		File f = new File(patchFolder + "/" + "___INCOMPLETE___" + name);
		if(f.exists())
		{
			total = f.length();
			connection.setRequestProperty("Range","bytes=" +total+"-");
		}

		int size = connection.getContentLength();
		if(total > 0)
			size += (int)total;
		File fp = new File(patchFolder + "/" + name);
		if(fp.exists())
		{
			if(fp.length() == size)
			{
				// total is non-negative only when a partial file existed, so the leftover is
				// removed here.
				if(total >= 0)
					f.delete();
				KxrFile kxr = (KxrFile) KxrFile.open(fp.getPath(),"pppp","r");
				return kxr;
			}else{
				System.err.println("*** WARNING *** : invalid file size. name:" +fp.getName());
				fp.delete();
			}
		}
		// With no partial file, counting starts from zero rather than -1.
		if(total < 0)total=0;
		InputStream in = null;
		// Append mode puts the new bytes after those already saved.
		FileOutputStream fos = new FileOutputStream(f,true);
		try{
			in = connection.getInputStream();
			byte buff[] = new byte[32*1024];
			int readSize;
			while((readSize = in.read(buff)) != -1){
				total += readSize;
				fos.write(buff,0,readSize);
				handler.setProgress((int)(total*100/size),readSize,dlmax,dlnum);
			}
			// The stream is closed before the rename so the data is flushed, and nulling it keeps
			// finally from closing it again.
			fos.close();fos=null;
			int i=0;
			File rf = new File(patchFolder + "/" + name);
			for(;i<3;i++)
			{
				if(f.renameTo(rf))
				{
					KxrFile kxr = (KxrFile) KxrFile.open(
						patchFolder + "/" + name,"pppp","r");
					return kxr;
				}
				System.err.println("rename error retry:"+(i+1));
			}
			throw new IOException("rename error");
		}finally{
			if(in != null)
				in.close();
			if(fos != null)
				fos.close();
		}
	}

	/**
	 * The temp file is deleted when the JVM exits, so the patch must be applied in the same run.
	 * The long cast keeps total*100 from overflowing int for files above about 21 MB.
	 */
	private KxrFile downloadPatch(String v,String p,int dlmax,int dlnum) throws Exception
	{
		String name = v + "-" + p + ".kxr";
		URL url = new URL(dlurl,"patch/" + name);
		File f = File.createTempFile("ga2",name);
		f.deleteOnExit();
		URLConnection connection = url.openConnection();
		InputStream in=null;
		FileOutputStream fos = new FileOutputStream(f);
		try{
			int size = connection.getContentLength();
			in = connection.getInputStream();
			byte buff[] = new byte[32*1024];
			int readSize;
			int total = 0;
			while((readSize = in.read(buff)) != -1){
				total += readSize;
				fos.write(buff,0,readSize);
				handler.setProgress((int)((long)total*100/size),readSize,dlmax,dlnum);
			}
			fos.close();fos=null;
			KxrFile kxr = (KxrFile) KxrFile.open(f.getPath(),"pppp","r");
			return kxr;
		}finally{
			if(in != null)
				in.close();
			if(fos != null)
				fos.close();
		}
	}

	/**
	 * In manual mode the patch is read from bin/<name>, and null is returned when it is absent;
	 * otherwise it comes from patch/ under dlurl's path. Either source is copied to a temp file
	 * before opening.
	 */
	private KxrFile downloadFilePatch(String v,String p,int dlmax,int dlnum,boolean isManualDL) throws Exception
	{
		String name = v + "-" + p + ".kxr";
		File urlfile=null;
		if(isManualDL)
		{
			urlfile = new File("bin/"+name);
			if(!urlfile.isFile())
				return null;
			urlfile.deleteOnExit();
		}else
			urlfile = new File(dlurl.getFile(),"patch/" + name);
		File f = File.createTempFile("ga2",name);
		f.deleteOnExit();
		InputStream in=null;
		FileOutputStream fos = new FileOutputStream(f);
		try{
			int size = (int)urlfile.length();
			in = new FileInputStream(urlfile);
			byte buff[] = new byte[32*1024];
			int readSize;
			int total = 0;
			while((readSize = in.read(buff)) != -1){
				total += readSize;
				fos.write(buff,0,readSize);
				handler.setProgress((int)((long)total*100/size),readSize,dlmax,dlnum);
			}
			fos.close();fos=null;
			KxrFile kxr = (KxrFile) KxrFile.open(f.getPath(),"pppp","r");
			return kxr;
		}finally{
			if(in != null)
				in.close();
			if(fos != null)
				fos.close();
		}
	}





	/**
	 * Requires download to have filled patches and a non-empty patchver. Patches are applied one
	 * at a time: patches holds only the current one, so getDiff sees a single patch. Each archive
	 * in updatelist is rebuilt, dists entries are written into bin, the rebuilt files replace the
	 * originals, and the handler receives the new version. Returns the newest version string.
	 */
	public String patch_individual() throws Exception
	{
		int ver = currentversion;
		System.out.print("1.");GetAmped2.memCheck();
		ArrayList patches_master = patches;
		patches = new ArrayList();
		if(single_update_file != null)
			updatelist = new String[]{single_update_file};
		else
			updatelist = filelist;
		// Entries from an earlier patch were renamed away, so they no longer exist and
		// moveAndMarkFile skips them.
		updatedfile = new File[updatelist.length];
		for(int i=0;i<patches_master.size();i++)
		{
			patches.add(patches_master.get(i));
			handler.setMessage(set.getLocalText("$launcher.progress8")+
				" (" + (i+1) + " / " + patches_master.size() + ")");
			for(int l=0;l<updatelist.length;l++)
			{
				handler.setProgress((l*100)/updatelist.length,-1,-1,-1);
				KxrDiff d = getDiff(updatelist[l]);
				if(d != null)
					updateFile(l,d);
				System.out.print(updatelist[l]+":");GetAmped2.memCheck();
			}
			boolean addKXR = false;
			KxrDiff distsdiff = getDiff("dists");
			if(distsdiff != null)
				addKXR = updateDists(distsdiff);
			for(int l=0;l<updatelist.length;l++)
				moveAndMarkFile(l,ver);
			handler.setVersion(patchver[i]);
			((KxrFile)patches.get(0)).close();
			patches.clear();
		}
		System.out.print("2.");GetAmped2.memCheck();
		handler.setMessage(set.getLocalText("$launcher.progress13"));
		handler.setProgress(30,-1,-1,-1);
		cleanTempKxrDir();
		handler.setProgress(100,-1,-1,-1);
		System.out.println("4.");GetAmped2.memCheck();
		postprocess_resume();
		return patchver[patchver.length-1];
	}

	/**
	 * Acts only in resume mode: when PackageManager reports a positive version, every cached file
	 * is deleted. On IOException the newest backup set is restored instead.
	 */
	private void postprocess_resume() throws Exception
	{
		if(resume==false)return;
		try{
			if(PackageManager.getVersion()>0)
			{
				File f = new File(patchFolder);
				String list[] = f.list();
				if(list == null)return;
				boolean simple=true;
				if(simple)
				{
					for(int i=0;i<list.length;i++)
						new File(patchFolder + "/" + list[i]).delete();
					return;
				}
				for(int i=0;i<filelist.length;i++)
				{
					for(int l=0;l<list.length;l++)
					{
						if(list[l].indexOf(filelist[i])>=0)
							new File(patchFolder + "/" + list[l]).delete();
					}
				}
				String v = getVersionString(currentversion);
				for(int l=0;l<patchver.length;l++)
				{
					new File(patchFolder + "/" + v + "-" + patchver[l] + ".kxr").delete();
					v = patchver[l];
				}
				return;
			}
		}catch(IOException e){
			e.printStackTrace();
			//恢复
			File f = new File(patchFolder);
			String list[] = f.list();
			if(list == null) return;
			int version = 0;
			for(int i=0;i<list.length;i++)
			{
				// For "1.4_classes.kxr" the index is 4, so the version text is substring(0,3) =
				// "1.4".
				int index = list[i].indexOf(filelist[0]);
				if(index>=0){
					String vers = list[i].substring(0,index-1);
					int ver = getVersionNumber(vers);
					if(ver>version)
						version=ver;
				}
			}
			for(int i=0;i<filelist.length;i++)
			{
				for(int l=0;l<list.length;l++)
				{
					// Copies every backup whose name contains "<ver>_<archive>" for the newest ver
					// back into bin.
					if(list[l].indexOf(getVersionString(version)+"_" + filelist[i])>=0){
						copyFile(patchFolder + "/" + list[l],
							"bin/" + filelist[i]);
					}
				}
			}
			return;
		}
	}



	/**
	 * Merges the entry's diffs across all patches in list order with mergeDiff; returns null when
	 * no patch contains the entry.
	 */
	KxrDiff getDiff(String file) throws IOException
	{
		KxrDiff diff = null;
		for(int l=0;l<patches.size();l++)
		{
			KxrFile.Entry e = ((KxrFile)patches.get(l)).getRoot().getEntry(file);
			if(e != null)
			{
				byte b[] = new byte[e.size()];
				e.getData(b);
				KxrDiff d = (KxrDiff)RaldelinUtil.uncompress(b);
				if(diff == null)
					diff = d;
				else
					diff = KxrDiff.mergeDiff(diff,d);
			}
		}
		return diff;
	}
	int _ver(KxrFile.Entry e) throws IOException
	{
		int size = e.size();
		byte b[] = new byte[size];
		e.getData(b);
		return ((Number)RaldelinUtil.fromByteArray(b)).intValue();
	}
	String updatelist[];
	File updatedfile[];
	String single_update_file;
	ArrayList patches = new ArrayList();
	/**
	 * An empty diff does nothing. A diff that only carries a "#version." entry is written in
	 * place. Otherwise a new archive is built in bin/kxrtemp with the same password and capacity,
	 * and recorded in updatedfile[i] for moveAndMarkFile.
	 */
	void updateFile(int i,KxrDiff diff) throws Exception
	{
		String name = updatelist[i];
		if(diff.root.childnum <= 0) return;
		String pw = getPW(updatelist[i]);
		if(diff.root.childnum == 1 && diff.root.children[0].name.startsWith("#version."))
		{
			KxrFile io = (KxrFile) KxrFile.open("bin/"+name,pw,"rw");
			KxrDiff.Entry e = diff.root.children[0];
			try{
				io.create(io.getRoot(),e.name,e.data,0);
			}finally{
				io.close();
			}
			System.out.println("NO UPDATE... " + name + "  "+e.name);
			return;
		}
		File outfile = createTempKxr(name);
		outfile.deleteOnExit();
		KxrFile in = (KxrFile)KxrFile.open("bin/"+name,pw,"r");
		try{
			KxrFile out = (KxrFile)KxrFile.openClean(outfile.getPath(),pw);
			try{
				out.setFileCapacity(in.getKxrSize());
				KxrDiff.updateKxr(in,diff,out);
			}finally{
				out.close();
			}
		}finally{
			in.close();
		}
		updatedfile[i] = outfile;
	}
	/**
	 * Writes each child entry as a file under bin, except ktprafl.dll; returns true if any written
	 * name ends in .kxr.
	 */
	boolean updateDists(KxrDiff diff) throws Exception
	{
		boolean addKXR = false;
		KxrDiff.Entry e = diff.root;
		for(int l=0;l<e.childnum;l++)
		{
			handler.setProgress((l*100)/e.childnum,-1,-1,-1);
			KxrDiff.Entry ce = e.children[l];
			if(ce.name.equals("ktprafl.dll"))continue;
			FileOutputStream fos = new FileOutputStream(binFile(ce.name));
			fos.write(ce.data);
			fos.close();

			if(ce.name.endsWith(".kxr"))
				addKXR = true;
		}
		return addKXR;
	}
	/**
	 * Rejects names that resolve outside bin after canonicalization, such as "../x"; bin itself
	 * also fails because a separator must follow the base.
	 */
	private static File binFile(String name) throws IOException
	{
		File base = new File("bin").getCanonicalFile();
		File f = new File(base,name).getCanonicalFile();
		if(!f.getPath().startsWith(base.getPath() + File.separator))
			throw new IOException("invalid entry name : " + name);
		return f;
	}
	/**
	 * The original is deleted before the rename, with up to five attempts; a failed delete or
	 * rename throws IOException.
	 */
	void moveAndMarkFile(int i,int ver) throws Exception
	{
		String name = updatelist[i];
		if(updatedfile[i] != null && updatedfile[i].exists())
		{
			File rf= new File("bin/" + name);
			boolean success =false;
			for(int l=0;l<5;l++){
				if(rf.delete())
				{
					success=true;break;
				}else{
					System.out.println("delete faild "+name+", count:"+(l+1));
					try{
						// Waits 600 to 604 ms, since l runs from 0 to 4.
						Thread.sleep(300+(l+300));
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			if(!success)
				throw new IOException("delete file error : " + name);
			if(!updatedfile[i].renameTo(rf))
				throw new IOException("rename file error : " + name);
		}
		if(name.endsWith(".kxr"))
		{
		}
	}

	/**
	 * Moves any archive left in bin/kxrtemp over its namesake in bin; a failed delete is only
	 * logged.
	 */
	public static void moveTempKxrs()
	{
		File dir = new File("bin/kxrtemp");
		if(!dir.isDirectory())return;
		for(int l=0;l<filelist.length;l++)
		{
			String name = filelist[l];
			File kxrfile = new File(dir,name);
			if(kxrfile.exists())
			{
				File rf = new File("bin/" + name);
				if(!rf.delete())
					System.out.println("moveTempKxr error. couldnt delete original kxr : " + rf.getPath());
				kxrfile.renameTo(rf);
			}
		}
		cleanTempKxrDir();
	}
	/**
	 * Only prepares the path: it makes the directory and removes a stale file without creating a
	 * new one.
	 */
	public static File createTempKxr(String name)
	{
		File dir = new File("bin/kxrtemp");
		if(!dir.exists())
			dir.mkdirs();
		File f = new File(dir,name);
		if(f.exists())
			f.delete();
		return f;
	}
	/**
	 * The directory is removed only when it is empty.
	 */
	public static void cleanTempKxrDir()
	{
		File dir = new File("bin/kxrtemp");
		if(dir.isDirectory()){
			String list[] = dir.list();
			if(list == null || dir.list().length == 0)
				dir.delete();
		}
	}
	/**
	 * The destination is truncated and filled with one transferTo call starting at offset 0.
	 */
	public static void copyFile(String srcPath, String destPath) throws IOException
	{
		FileChannel srcChannel = new FileInputStream(srcPath).getChannel();
		FileChannel destChannel = null;
		try {
			destChannel = new FileOutputStream(destPath).getChannel();

			srcChannel.transferTo(0, srcChannel.size(), destChannel);
		} finally {
			srcChannel.close();
			if(destChannel != null)
				destChannel.close();
		}
	}
	public void copyFile(final File in, final File out) throws Exception
	{
		copyFile(in.getPath(), out.getPath());
	}

	/**
	 * Files are treated as the same when both exist and have equal length; their content is not
	 * compared.
	 */
	public boolean sameFile(String file1,String file2)
	{
		 File f1 = new File(file1);
		 File f2 = new File(file2);
		 if(f1.exists() && f2.exists())
		 {
			 if(f1.length() != f2.length())
				 return false;
			 return true;
		 }
		 return false;
	}

	GameSetting set;
}
