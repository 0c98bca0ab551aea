/*
 * Tracks up to ten radio channels in slots indexed by each RadioInfo's ch, with the selected slot,
 * volume and pause state, and drives the shared RadioReceiver from them. All public methods
 * synchronize on the player. seq is bumped when the list or pause state changes, so callers can
 * poll getSeq. Playback starts on a volume rise from 0, on unpause, or on an audible channel
 * switch.
 */
package ga2.client;

import ga2.data.net.RadioInfo;

import java.util.ArrayList;
import java.util.Arrays;

import raldelin.app.Console;

import radio.RadioReceiver;

public class RadioPlayer{
	/**
	 * Static, so the receiver is initialized once per class load however many players exist.
	 */
	static boolean firsttime = true;

	
	RadioInfo[] radiolist = new RadioInfo[10];
	int radioidx;
	int radiovol;
	boolean paused;
	boolean playing;

	RadioReceiver receiver = RadioReceiver.getInstance();

	int seq;
	
	/**
	 * A null name removes the slot, stopping playback first if that slot is playing; ch must lie
	 * in 0..9.
	 */
	public synchronized void set(RadioInfo ri){
		if(ri.name==null){
			if(playing&&radioidx==ri.ch) stop();
			radiolist[ri.ch] = null;
		}else radiolist[ri.ch] = ri;
		seq++;
	}
	public synchronized void set(RadioInfo[] ri){
		Arrays.fill(radiolist, null);
		if(ri!=null) for(int l = 0; l<ri.length; l++) radiolist[ri[l].ch] = ri[l];
		if(playing&&radiolist[radioidx]==null) stop();
		seq++;
	}
	public synchronized RadioInfo[] getList(){
		ArrayList list = new ArrayList();
		for(int l = 0; l<radiolist.length; l++) if(radiolist[l]!=null) list.add(radiolist[l]);
		// Returns null, not an empty array, when no slot is filled.
		return list.size()==0 ? null : (RadioInfo[])list.toArray(new RadioInfo[list.size()]);
	}
	public synchronized RadioInfo getCurrentChannel(){
		if(radioidx<radiolist.length&&radiolist[radioidx]!=null) return radiolist[radioidx];
		// Falls back to the first filled slot and makes it current, without starting playback.
		for(int l = 0; l<radiolist.length; l++) if(radiolist[l]!=null){ radioidx = l; return radiolist[l]; }
		return null;
	}
	public synchronized int getChannel(){ return radioidx; }
	public synchronized void setChannel(int chid){
		// chindexOf returns 0 when nothing matches, so an unknown id selects slot 0.
		int idx = chindexOf(chid);
		if(radiolist==null||idx>=radiolist.length||radioidx==idx) return;
		radioidx = idx;
		if(radiovol>0&&!paused) start();
	}
	int chindexOf(int chid){
		if(radiolist==null) return 0;
		for(int l = 0; l<radiolist.length; l++) if(radiolist[l]!=null&&radiolist[l].ch==chid) return l;
		return 0;
	}
	public synchronized int getVolume(){ return radiovol; }
	public synchronized void setVolume(int v){
		if(v==radiovol) return;
		if(v==0){
			stop();
		}else{
			// The receiver takes ten times the volume, for example 5 becomes 50.
			receiver.setSettingValues(new int[]{v*10});
			if(radiovol==0) start();
		}
		
		radiovol=v;
	}
	public synchronized void setPause(boolean b){
		if(paused==b) return;
		paused=b;
		// Pausing while nothing plays only records the flag and leaves seq unchanged.
		if(radiovol==0||(b&&!playing)) return;
		if(b){ receiver.stop(); playing = false; }
		else start();
		seq++;
	}
	public synchronized boolean isPaused(){ return paused; }
	public synchronized int getSeq(){ return seq; }
	public synchronized boolean isPlaying(){ return playing; }
	
	synchronized void start(){
		// The first start initializes the receiver with the console window handle; later starts
		// stop the running stream first.
		if(firsttime){
			receiver.init(Console.getConsole().getWindowHandle());
			firsttime = false;
		}else receiver.stop();

		RadioInfo info = radiolist[radioidx];
		if(info==null){
			playing = false;
			return;
		}
		// each address is "host:port"
		String[] ip = new String[info.addr.length];
		int[] port = new int[info.addr.length];
		for(int l = 0; l<ip.length; l++){
			String s = info.addr[l];
			int idx = s.indexOf(':');
			ip[l] = s.substring(0, idx);
			port[l] = Integer.parseInt(s.substring(idx+1));
		}
		receiver.setServer(ip, port, String.valueOf(new Object()));
		receiver.start();
		playing = true;
	}
	
	synchronized void stop(){
		if(!firsttime) receiver.stop();
		
		// Because any stop zeroes the volume, including removal of the current channel, play
		// resumes only after a later nonzero setVolume.
		radiovol = 0;
		playing = false;
	}
	
	public synchronized void clear(){
		stop();
		Arrays.fill(radiolist, null);
		seq++;
	}

}
