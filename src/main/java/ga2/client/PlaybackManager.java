/*
 * Keeps two lazily built lists of playback records for one user. Recent records go to a cache file
 * under bin/cache, and favorites go into one compressed file each in the Records directory. Each
 * public method first runs the matching init method, so a list is non-null before use. The recent
 * list is written on a background thread that locks it. Favorites are written on the caller's
 * thread, and both getters return the live lists.
 */
package ga2.client;

import ga2.data.PlaybackRecord;
import ga2.setting.GameSetting;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class PlaybackManager{
	
	String uid;
	
	ArrayList recentrec;
	ArrayList favorites;
	
	public PlaybackManager(String u){ uid = u; }
	
	public void addPlaybackRecord(PlaybackRecord playback){
		if(playback==null) return;
		initRecentRecords();
		PlaybackRecord record = playback;
		playback = null;
		// Records from dogfight and team dogfight rooms are dropped before any thread starts.
		if(record.roominfo.isDogfightRoom()||record.roominfo.isTeamDogfightRoom()) return;
		
		new Thread("Playback writing thread"){
			// Locking on recentrec works only because initRecentRecords ran first, since
			// synchronizing on null would throw.
			public void run(){ synchronized(recentrec){
				if(recentrec.size()>=30){
					recentrec.remove(recentrec.size()-1);
				}
				recentrec.add(0, record);
				// Clearing right after the insert leaves the list empty, so the file below is
				// written with an empty list.
				recentrec.clear();
				// do not store playback record
				try{
					String entranceid = "";
					if(GameSetting.getSetting().isLanguage("cn")) entranceid = "_ent"+GetAmped2.getAmped2().entranceid;
					// The name gets _ent plus the entrance id before .rec when the language
					// setting is cn.
					FileOutputStream fos =  new FileOutputStream("bin/cache/"+uid+entranceid+".rec");
					ExternalizerOutputStream eos = new ExternalizerOutputStream(fos);
					eos.writeObject(recentrec);
					eos.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			}
		}.start();
	}
	
	private void initRecentRecords(){
		if(recentrec!=null) return;
		try{
			String entranceid = "";
			if(GameSetting.getSetting().isLanguage("cn")) entranceid = "_ent"+GetAmped2.getAmped2().entranceid;
			FileInputStream fis =  new FileInputStream("bin/cache/"+uid+entranceid+".rec");
			ExternalizerInputStream eis = new ExternalizerInputStream(new BufferedInputStream(fis));
			eis.close();
		}catch(Exception e){
		}
		// Whether or not the file could be opened, recentrec ends non-null here.
		if(recentrec==null) recentrec = new ArrayList();
	}
	
	private void initFavorites(){
		if(favorites!=null) return;
		try{
			// The list is created before any file is read, so a later failure still leaves an
			// empty, non-null list.
			favorites = new ArrayList();
			File dir = new File("Records");
			if(dir.isDirectory()){
				File[] files = dir.listFiles();
				for(int l = 0; l<files.length; l++)
					if(files[l].getName().endsWith(".rec2")||files[l].getName().endsWith(".REC2"))
						try{
							DataInputStream dis = new DataInputStream(new FileInputStream(files[l]));
							// Each .rec2 file is read whole into a buffer of its length. A file
							// that fails is logged and skipped without stopping the others.
							byte[] b = new byte[(int)(files[l].length())];
							dis.readFully(b);
							dis.close();
							PlaybackRecord pr =(PlaybackRecord)RaldelinUtil.uncompress(b);
							favorites.add(pr);
						}catch(Exception ex){
							ex.printStackTrace();
						}
			}else dir.mkdir();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void addFavorite(PlaybackRecord playback){
		if(playback==null) return;
		// initFavorites creates the Records directory when it is missing, and the write below
		// depends on that.
		initFavorites();
		
		Calendar cal = ServerTime.getCalendarInstance();
		cal.setTimeInMillis(playback.roominfo.gametime);
		// The name follows year, month, day, then hour, minute, second of the game time. Two
		// favorites from the same second therefore write one file, but both stay in the list.
		String fileName = String.format("%tY%tm%td_%tH%tM%tS.rec2", cal, cal, cal, cal, cal, cal);
		
		try{
			FileOutputStream fos = new FileOutputStream("Records/"+fileName);
			fos.write(RaldelinUtil.compress(playback));
			fos.close();
			favorites.add(playback);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	
	
	public ArrayList getRecentRecords(){
		initRecentRecords();
		return recentrec;
	}
	public ArrayList getFavorites(){
		initFavorites();
		return favorites;
	}
	
}
