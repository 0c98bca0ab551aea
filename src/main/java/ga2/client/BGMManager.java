/*
 * Plays one background track at a time using static state. A track id is resolved to a file under
 * music/: .gam files are inflated into tracker data and run on a GamPlayer thread, and other files
 * go to the console's KDJ sound. currentbgm holds the id or the tracker data now playing, and
 * stopBGM stops whichever path is active.
 */
package ga2.client;

import ga2.data.BGMInfo;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import raldelin.app.AudioManager;
import raldelin.app.Console;
import raldelin.app.Sound;
import raldelin.ksg.KSGMixer;
import raldelin.ksg.tracker.KSGTrackerData;
import raldelin.ksg.tracker.KSGTrackerPlayer;

public class BGMManager{
	static Object currentbgm;
	static GamPlayer currentgamplayer;
	/**
	 * Caller id passed with the last track started by id; -1 when the two-argument playBGM was
	 * used.
	 */
	static int playerid;
	
	public static synchronized void playBGM(final String id,boolean force){
		playBGM(id,force,-1);
	}
	
	public static synchronized void playBGM(final String id,boolean force,int pid){
		BGMInfo bgm=GameSetting.getSetting().getBGMInfo(id);
		if(null==bgm) return;	//BGMが存在しない
		
		// The same id is skipped unless forced. After a .gam track, currentbgm holds the tracker
		// data rather than the id, so a repeat call with that id is not skipped.
		if(force || id.equals(currentbgm)==false){
			String s=ClientSetting.getSetting().audio.getBGM(id);	//クライアントに設定があれば優先
			if(s==null) s=bgm.preset;	//なければプリセットを使う
			
			AudioManager m=Console.getConsole().getAudioManager();
			Sound kdjs=m.getKDJSound();
			
			if(!new File("music/"+s).exists()){
				stopBGM();
				currentbgm=null;
				return;
			}
			
			if(s.toLowerCase().endsWith(".gam")){
				stopBGM();
				try{
					FileInputStream fis=new FileInputStream("music/"+s);
					KSGTrackerData data;
					try{ data=toTrackerData(fis); }finally{ fis.close(); }
					GamPlayer p=new GamPlayer(data);
					p.start();
					currentgamplayer=p;
					currentbgm=data;
				}catch(Exception ex){ ex.printStackTrace(); currentbgm=null; return; }
				
			} else{
				if(currentgamplayer!=null){
					currentgamplayer.end();
					currentgamplayer=null;
				}
				// Volume is the bgmvol percentage scaled by 0.8, e.g. bgmvol 50 gives 0.4.
				kdjs.setParamf(1000, ClientSetting.getSetting().audio.bgmvol*0.01f*0.8f);
				kdjs.setParamv(1015, "music/"+s);
				kdjs.play(true);
				currentbgm=id;
			}
			playerid=pid;
		}
	}
	
	
	/**
	 * Reads a raw deflate stream (no zlib header, as Inflater(true) sets) holding one
	 * modified-UTF-8 string. It splits the string on the characters :{}[], and pastes the tokens
	 * into a new song.
	 */
	public static KSGTrackerData toTrackerData(final InputStream is) throws IOException{
		final InflaterInputStream iis=new InflaterInputStream(is,new Inflater(true));
		DataInputStream d=new DataInputStream(iis);
		String s=d.readUTF();
		d.close();

		StringTokenizer st=new StringTokenizer(s,":{}[],");
		KSGTrackerData data=new KSGTrackerData();
		data.pasteSong(st);
		return data;
	}
	
	/**
	 * Accepts an id (played with force), ready tracker data, or compressed .gam bytes; other types
	 * are ignored. Bytes are decoded before the current track is stopped, so a bad payload leaves
	 * it playing.
	 */
	public static synchronized void playBGM(Object o){
		if(o instanceof String){
			playBGM((String)o,true);
			
		} else if(o instanceof KSGTrackerData){
			final KSGTrackerData data=(KSGTrackerData)o;
			stopBGM();
			
			GamPlayer p=new GamPlayer(data);
			p.start();
			currentgamplayer=p;
			currentbgm=data;
			
		} else if(o instanceof byte[]){
			try{
				KSGTrackerData data=toTrackerData(new ByteArrayInputStream((byte[])o));
				stopBGM();
				GamPlayer p=new GamPlayer(data);
				p.start();
				currentgamplayer=p;
				currentbgm=data;
			}catch(Exception ex){ ex.printStackTrace(); }
		}
	}
	
	/**
	 * Ends the GamPlayer thread and waits for it if one exists; otherwise sends parameter 1016 to
	 * the KDJ sound.
	 */
	public static synchronized void stopBGM(){
		if(currentgamplayer!=null){
			currentgamplayer.end();
			currentgamplayer=null;
		} else{
			AudioManager m=Console.getConsole().getAudioManager();
			Sound kdjs=m.getKDJSound();
			kdjs.setParamv(1016,1);
		}
	}
	
	public static Object getCurrentBGM(){ return currentbgm; }
	public static int getPlayerID(){ return playerid; }
	
	static class GamPlayer extends Thread{
		KSGMixer mixer;
		KSGTrackerData data;
		KSGTrackerPlayer player;
		volatile boolean running=true;


		GamPlayer(final KSGTrackerData d){
			data=d;
			mixer=new KSGMixer.KDJ();
			// Master volume is mastervol/255 times the bgmvol percentage times 0.78, e.g.
			// mastervol 255 and bgmvol 100 give 0.78.
			mixer.setMasterVolume(((float)data.mastervol/255F)*ClientSetting.getSetting().audio.bgmvol*0.01f*0.78f);
			setPriority(getPriority()+1);
		}


		public void run(){
			mixer.setBufferSize(32768);
			mixer.initBuffer();
			try{
				mixer.initDataLine();
				mixer.startDataLine();
			} catch(final Exception ex){
				ex.printStackTrace();
				return;
			}
			player=new KSGTrackerPlayer(data,mixer);
			
			player.start(0,0,false,true);

			// Each pass renders every buffer the mixer asks for, then sleeps 1 ms; end()
			// interrupts the sleep to leave the loop.
			while(running){
				update();
				try{ Thread.sleep(1); }catch(final Exception ex){ break; }
			}
		}


		public void update(){
			while(mixer.play()){
				// Volume is reapplied per buffer, so a changed bgmvol setting takes effect while
				// the track plays.
				mixer.setMasterVolume(((float)data.mastervol/255F)*ClientSetting.getSetting().audio.bgmvol*0.01f*0.78f);
				player.play();
			}
		}


		/**
		 * Blocks the caller until the thread has exited.
		 */
		public void end(){
			running=false;
			interrupt();
			try{ join(); }catch(final Exception ex){ ex.printStackTrace(); }
		}
	}
}
