/*
 * Holds the client's persisted preferences (display, control, audio, network, and an int-keyed map
 * of miscellaneous data) and turns them into one versioned binary record. writeExternal writes a
 * version byte and then each section in a fixed order. readExternal reads them back in the same
 * order and passes the version to the sections whose layout changed, so older records still load.
 * One shared instance is reached through getSetting; load replaces it with what it reads from the
 * "cs" entry of a KxrFile, and save writes the current object back.
 */
package ga2.setting;

import ga2.data.InitialKeyConfig;
import ga2.data.VoiceChatConstants;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import raldelin.app.Console;
import raldelin.app.Controller;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.KxrFile;
import raldelin.util.Inttable;

public class ClientSetting implements Externalizable{

	/**
	 * Written as the first byte of every record; readers reject versions below 4 and switch layout
	 * at versions 5, 6 and 7.
	 */
	public static final int VERSION = 7;
	/**
	 * Set to true only by load, after a successful read; the initial shared instance keeps false.
	 */
	public boolean loaded = false;
	
	public static class VoiceChat implements Externalizable, Cloneable, VoiceChatConstants{
		public int type = 0;
		public int threshold = 0;
		public int volume = 0;
		public int changepitch = -1;
		/**
		 * Returns the four fields in the order type, threshold, volume, changepitch.
		 */
		public int[] getSettingArray(){
			int[] ret = new int[4];
			ret[0]=type;
			ret[1]=threshold;
			ret[2]=volume;
			ret[3]=changepitch;
			return ret;
		}
		public VoiceChat clone(){
			try{
				return (VoiceChat)super.clone();
			} catch(Exception ex){};
			return null;
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			int i = in.readInt();
			type = (i>>30)&3;
			threshold = (i>>20)&1023;
			volume = (i>>10)&1023;
			// changepitch is stored plus one, so the default -1 packs as 0 and reads back as -1;
			// the readable range is -1 to 1022.
			changepitch = (i&1023)-1;
		}
		// packed into one int: type (2 bits), threshold, volume, changepitch+1 (10 bits each)
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeInt(((type&3)<<30)|((threshold&1023)<<20)|((volume&1023)<<10)|(changepitch+1&1023));
		}
	}
	
	public static class Display{
		public int reso, mode, quality = 1;
		public boolean dynamiccamera = true, draftefx, noedge, noshadow, aa;
		public boolean help = true, finish_url, tourstyle, postefx, vertcompress = true, new_name = true, clickskipmode;
		
		/**
		 * Level 0 turns on draft effects and drops shadows, 1 clears all four flags, and 2 adds
		 * anti-aliasing; any other value changes only quality and leaves the flags as they were.
		 */
		public void setQuality(int q){
			quality = q;
			switch(q){
			case 0:
				draftefx = true;
				noedge = false;
				noshadow = true;
				aa = false;
				break;
			case 1:
				draftefx = false;
				noedge = false;
				noshadow = false;
				aa = false;
				break;
			case 2:
				draftefx = false;
				noedge = false;
				noshadow = false;
				aa = true;
				break;
			}
		}
		
		/**
		 * Returns null unless finish_url is set; otherwise returns the localized text for the exit
		 * URL key.
		 */
		public String goFinishURL(){
			if(!finish_url) return null;
			String furl = GameSetting.getSetting().getLocalText("$title.label.exit.url");
			return furl;
		}
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeByte(reso);
			out.writeByte(mode);
			out.writeByte(quality);
			// dynamiccamera is stored inverted (bit 0 set means false), so the default true writes
			// a zero bit; the other seven flags are stored directly.
			out.writeByte((dynamiccamera?0:1)|(draftefx?2:0)|(noedge?4:0)|(aa?8:0)|(noshadow?16:0)|(help?32:0)|(tourstyle?64:0)|(postefx?128:0));
			// vertcompress and finish_url are also stored inverted, in bits 0 and 3.
			out.writeByte((vertcompress?0:1)|(new_name?2:0)|(clickskipmode?4:0)|(finish_url?0:8));
			// Six reserved bytes are written as zero and skipped on read.
			out.writeShort(0);
			out.writeInt(0);
		}
		public void readExternal(int v, ObjectInput in) throws IOException, ClassNotFoundException{
			reso = in.readByte();
			mode = in.readByte();
			quality = in.readByte();
			int b = in.readByte()&0xff;
			dynamiccamera = (b&1)==0;
			draftefx = (b&2)!=0;
			noedge = (b&4)!=0;
			aa = (b&8)!=0;
			noshadow = (b&16)!=0;
			help = (b&32)!=0;
			tourstyle = (b&64)!=0;
			postefx = (b&128)!=0;
			
			b = in.readByte()&0xff;
			vertcompress = (b&1)==0;
			new_name = (b&2)!=0;
			clickskipmode = (b&4)!=0;
			finish_url = (b&8)==0;
			in.readShort();
			in.readInt();
			// Records older than version 5 rebuild the quality flags from quality, overriding the
			// bits just read.
			if(v<5)setQuality(quality);
			// vertcompress ends up true after every read, whatever bit was stored.
			vertcompress = true;
		}
	}
	
	public static class KeyMap implements Externalizable, Cloneable{
		public int jump, atk1, atk2, aim, weapon;
		public int hot1, hot2, hot3, hot4;
		public int left, right, up, down;
		
		public KeyMap(){}
		/**
		 * Fills the action and hot keys; the four arrow fields stay 0.
		 */
		public KeyMap(int j, int a1, int a2, int a, int w, int h1, int h2, int h3, int h4){
			set(j, a1, a2, a, w);
			setHot(h1, h2, h3, h4);
		}
		public void set(int j, int a1, int a2, int a, int w){
			jump = j;
			atk1 = a1;
			atk2 = a2;
			aim = a;
			weapon = w;
		}
		/**
		 * Arrow arguments come in the order up, down, right, left.
		 */
		public void set(int j, int a1, int a2, int a, int w, int u, int d, int r, int l){
			set(j, a1, a2, a, w);
			up = u;
			down = d;
			right = r;
			left = l;
		}
		public void setHot(int h1, int h2, int h3, int h4){
			hot1 = h1;
			hot2 = h2;
			hot3 = h3;
			hot4 = h4;
		}
		public void set(KeyMap src){
			jump = src.jump;
			atk1 = src.atk1;
			atk2 = src.atk2;
			aim = src.aim;
			weapon = src.weapon;
			up = src.up;
			down = src.down;
			right = src.right;
			left = src.left;
			hot1 = src.hot1;
			hot2 = src.hot2;
			hot3 = src.hot3;
			hot4 = src.hot4;
		}
		public boolean usedKey(int key){
			return key == jump || key==atk1||key==atk2||key==aim||key==weapon|| key == up || key == down ||key == left ||key == right
				|| key == hot1 || key == hot2 || key == hot3 || key == hot4; 
		}
		public KeyMap clone(){
			try{return (KeyMap)super.clone();}catch(Exception e){}
			return null;
		}
		/**
		 * Thirteen shorts: the five action keys, the four hot keys, then the arrows;
		 * readExternal(int, ObjectInput) expects this order.
		 */
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeShort(jump);
			out.writeShort(atk1);
			out.writeShort(atk2);
			out.writeShort(aim);
			out.writeShort(weapon);
			
			out.writeShort(hot1);
			out.writeShort(hot2);
			out.writeShort(hot3);
			out.writeShort(hot4);
			out.writeShort(up);
			out.writeShort(down);
			out.writeShort(right);
			out.writeShort(left);
		}
		/**
		 * Records before version 6 hold no arrow shorts, so the arrows keep their current values.
		 */
		public void readExternal(int v, ObjectInput in) throws IOException, ClassNotFoundException{
			readExternal(in);
			if(v>=6){
				up = in.readShort()&0xffff;
				down = in.readShort()&0xffff;
				right = in.readShort()&0xffff;
				left = in.readShort()&0xffff;
			}
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			// Masking with 0xffff reads each short as unsigned, so key codes up to 65535
			// round-trip.
			jump = in.readShort()&0xffff;
			atk1 = in.readShort()&0xffff;
			atk2 = in.readShort()&0xffff;
			aim = in.readShort()&0xffff;
			weapon = in.readShort()&0xffff;
			
			hot1 = in.readShort()&0xffff;
			hot2 = in.readShort()&0xffff;
			hot3 = in.readShort()&0xffff;
			hot4 = in.readShort()&0xffff;
		}
	}
	
	public static class Control{

		public int device;
		public KeyMap kbmap = new KeyMap();
		/**
		 * Maps a device ID string to its KeyMap; defgpmap is the template copied for devices
		 * without an entry.
		 */
		HashMap gpmapmap = new HashMap();
		KeyMap defgpmap = new KeyMap();
		/**
		 * Sixteen shortcut slots; the constructor sets only the first four.
		 */
		public int[] sckey = new int[16];
		public int guardmode;
		public boolean teamaim;
		
		public Control(){
			sckey[0] = KeyEvent.VK_ENTER;
			sckey[1] = KeyEvent.VK_TAB;
			sckey[2] = KeyEvent.VK_F12;
			sckey[3] = KeyEvent.VK_CONTROL;
			// Copies GameSetting's initial key config, so GameSetting must be ready before any
			// Control is built, including the one inside the static ClientSetting instance.
			kbmap.set(GameSetting.getSetting().initkeyconf);
			defgpmap.set(0x1000, 0x1001, 0x1002, 0x1003, 0x1004);
			defgpmap.setHot(0x1005, 0x1006, 0x1007, 0x1008);
			// Arguments follow constructor order: jump 0x1003, atk1 0x1000, atk2 0x1001, aim
			// 0x1002, weapon 0x1009, then hot keys 0x1004 to 0x1007.
			putGamePadMap("USB 2A10K GamePad", new KeyMap(0x1003, 0x1000, 0x1001, 0x1002, 0x1009, 0x1004, 0x1005, 0x1006, 0x1007));
			putGamePadMap("USB Gamepad", new KeyMap(0x1003, 0x1000, 0x1001, 0x1002, 0x1009, 0x1004, 0x1005, 0x1006, 0x1007));
		}
		public void writeExternal(ObjectOutput out)throws IOException {
			out.writeByte(device);
			kbmap.writeExternal(out);
			Set kset = gpmapmap.keySet();
			// Entry count as a short, then each key written as an object and followed by its
			// KeyMap's fields.
			out.writeShort(kset.size());
			for(Iterator itr = kset.iterator(); itr.hasNext();){
				Object key = itr.next();
				out.writeObject(key);
				KeyMap km = (KeyMap)gpmapmap.get(key);
				km.writeExternal(out);
			}
			// The array length is stored in one byte ahead of the shorts.
			out.writeByte(sckey.length);
			for(int l=0;l<sckey.length;l++) out.writeShort(sckey[l]);
			out.writeByte(guardmode);
			out.writeByte(teamaim?1:0);
			out.writeByte(0);
			out.writeShort(0);
			out.writeInt(0);
		}
		public void readExternal(int v, ObjectInput in)throws IOException ,ClassNotFoundException {
			device = in.readByte();
			kbmap.readExternal(v, in);
			
			// From version 6, entries are merged into the existing map, which keeps the
			// constructor presets; older records replace the whole map with a serialized HashMap.
			if(v>=6){
				int num = in.readShort()&0xffff;
				for(int l=0;l<num;l++){
					Object key = in.readObject();
					KeyMap km = new KeyMap();
					km.readExternal(v, in);
					gpmapmap.put(key, km);
				}
			} else {
				gpmapmap = (HashMap)in.readObject();
			}
			// The array is reallocated to the stored length, so its size follows the record, not
			// the constructor.
			sckey = new int[in.readByte()];
			for(int l=0;l<sckey.length;l++) sckey[l] = in.readShort()&0xffff;
			guardmode = in.readByte();
			int b = in.readByte()&0xff;
			teamaim = (b&1)!=0;
			in.readByte();
			in.readShort();
			in.readInt();
			// Records before version 7 get slot 3 reset to the Control key.
			if(v<7)sckey[3] = KeyEvent.VK_CONTROL;
		}
		/**
		 * An unknown device receives a copy of the default map, which is also stored, so later
		 * edits to it are kept and saved.
		 */
		public KeyMap getGamePadMap(String s){
			KeyMap m = (KeyMap)gpmapmap.get(s);
			if(m == null){
				m=defgpmap.clone();
				gpmapmap.put(s, m);
			}
			return m;
		}
		public void putGamePadMap(String s, KeyMap m){
			gpmapmap.put(s, m);
		}
		/**
		 * True when the active bindings equal the defaults. The keyboard is compared with the
		 * initial key config; a gamepad compares controller 0's map with the preset values used
		 * above, not with defgpmap, and looking up that map may add an entry.
		 */
		public boolean checkInit(){
			boolean b;
			if( device == 0){
				InitialKeyConfig init = GameSetting.getSetting().initkeyconf;
				b = init.checkInit(kbmap) && sckey[0]==KeyEvent.VK_ENTER && sckey[1]==KeyEvent.VK_TAB && sckey[2]==KeyEvent.VK_F12 && sckey[3]== KeyEvent.VK_CONTROL;
			} else{
				Controller c = Console.getConsole().getController(0);
				KeyMap m = getGamePadMap(c.getDeviceID());
				b = m.jump == 0x1003 && m.aim == 0x1002 && m.atk1 == 0x1000 && 
					m.atk2 == 0x1001 && m.weapon == 0x1009 && m.hot1 == 0x1004 &&
					m.hot2 == 0x1005 && m.hot3== 0x1006 && m.hot4 == 0x1007 && 
					sckey[0]==KeyEvent.VK_ENTER && sckey[1]==KeyEvent.VK_TAB && sckey[2]==KeyEvent.VK_F12 && sckey[3]== KeyEvent.VK_CONTROL;
			}
			return b;
		}
	}
	
	public static class Audio{
		/**
		 * Volumes are written with writeByte and read with readByte.
		 */
		public int bgmvol = 80, sevol = 80, radiovol = 80;
		public boolean radioautoconnect;
		public int vchatvol = 80;
		public HashMap bgmmap = new HashMap();
		
		public void putBGMMap(String id, String file){
			bgmmap.put(id, file);
		}
		public String getBGM(String id){
			return (String)bgmmap.get(id);
		}
		public void writeExternal(ObjectOutput out)throws IOException {
			out.writeByte(bgmvol);
			out.writeByte(sevol);
			out.writeByte(radiovol);
			out.writeBoolean(radioautoconnect);
			out.writeByte(vchatvol);
			// The whole BGM map is written as one object and replaced wholesale on read; two
			// reserved ints follow.
			out.writeObject(bgmmap);
			out.writeInt(0);
			out.writeInt(0);
		}
		public void readExternal(ObjectInput in)throws IOException ,ClassNotFoundException {
			bgmvol = in.readByte();
			sevol = in.readByte();
			radiovol = in.readByte();
			radioautoconnect = in.readBoolean();
			vchatvol = in.readByte();
			bgmmap = (HashMap)in.readObject();
			in.readInt();
			in.readInt();
		}
	}
	
	public static class Network{
		public int netspeed;
		public void writeExternal(ObjectOutput out)throws IOException {
			out.writeByte(netspeed);
		}
		public void readExternal(ObjectInput in)throws IOException ,ClassNotFoundException {
			netspeed = in.readByte();
		}
	}
	
	public Display disp = new Display();
	public Control ctr = new Control();
	public Audio audio = new Audio();
	public Network net = new Network();
	/**
	 * Miscellaneous values keyed by the MAP_ constants; saved as the last section.
	 */
	public Inttable map = new Inttable();
	
	
	/**
	 * Under MAP_FLAGS sits an int array of bit flags addressed by id, such as F_LOGGED.
	 */
	public static final int MAP_FLAGS = 10, F_LOGGED = 0, MAP_ROTENLISTITEM = 20, MAP_ROTENBOARDTEXT = 21, MAP_SHOPROTENAPPEARTIME = 22;
	public static final int MAP_SKINDIRPATH = 24, MAP_GAMDIRPATH = 25, MAP_IMAGEDIRPATH = 26, MAP_LOGINUSERID = 27, MAP_LOGINPASS = 28, MAP_SHOPNOCART = 30;
	public static final int MAP_PALETTEDATA = 40, MAP_SHOPLINEUPDATA = 50, MAP_GACHALINEUPDATA = 51, MAP_VOICECHAT=52, MAP_GACHADATA = 53, MAP_SDOAENTRANCEID=54,  MAP_DURINGUSESKINCACHE=55;
	public static final int MAP_SORTINFO = 56, MAP_AUTOMATCHINFO = 57;
	
	/**
	 * Created during class initialization, so the Control constructor's GameSetting lookup runs at
	 * that time.
	 */
	static ClientSetting setting = new ClientSetting();
	public static ClientSetting getSetting(){
		return setting;
	}
	public static void setSetting(ClientSetting s){
		setting = s;
	}
	/**
	 * Putting null in the four lineup, gacha and skin-cache entries drops them.
	 */
	public void refreshMap(){
		map.put(MAP_SHOPLINEUPDATA, null);
		map.put(MAP_GACHALINEUPDATA, null);
		map.put(MAP_GACHADATA, null);
		map.put(MAP_DURINGUSESKINCACHE, null);
	}
	
	public void writeExternal(ObjectOutput out)throws IOException {
		out.writeByte(VERSION);
		disp.writeExternal(out);
		ctr.writeExternal(out);
		audio.writeExternal(out);
		net.writeExternal(out);
		map.writeExternal(out);
	}
	
	/**
	 * The version is read as a signed byte; sections must be read in the same order writeExternal
	 * wrote them.
	 */
	public void readExternal(ObjectInput in)throws IOException ,ClassNotFoundException {
		int v = in.readByte();
		if(v < 4) throw new IOException( "OLDER VERSION....");
		disp.readExternal(v, in);
		ctr.readExternal(v, in);
		audio.readExternal(in);
		net.readExternal(in);
		map.readExternal(in);
	}
	
	/**
	 * Creates bin/cache under the working directory one level deep; any failure is printed, not
	 * thrown.
	 */
	public void save(){
		try{
			File current = new File("bin/cache");
			if(! current.isDirectory())current.mkdir();
			save("bin/cache/clientsetting");
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void save(String fn)throws IOException {
		// The object is serialized into memory first, then stored as a single "cs" entry under the
		// root; the file is closed even if the write fails.
		KxrFile kxr = KxrFile.openClean(fn, "cscspwpw");
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ExternalizerOutputStream eos = new ExternalizerOutputStream(baos, false);
			eos.writeObject(this);
			eos.close();
			kxr.create(kxr.getRoot(), "cs", baos.toByteArray(), 0);
		}finally{
			kxr.close();
		}
	}
	
	/**
	 * A missing or zero-length file returns the current shared instance. On any read error the
	 * file is deleted and the current instance returned unchanged. On success the new instance is
	 * installed as shared and returned.
	 */
	public static ClientSetting load(String fn){
		File file = new File(fn);
		if(file.exists() && file.length() != 0){
			ClientSetting cs = null;
			try{
				KxrFile kxr = KxrFile.open(fn, "cscspwpw", "rw");
				try{
					KxrFile.Entry e = kxr.getRoot().getEntry("cs");
					int size = e.size();
					byte[] b = new byte[size];
					e.getData(b);
					ByteArrayInputStream bais = new ByteArrayInputStream(b);
					ExternalizerInputStream eis = new ExternalizerInputStream(bais, false);
					cs = (ClientSetting)eis.readObject();
					cs.loaded = true;
					setSetting(cs);
				}finally{
					kxr.close();
				}
			}catch(Exception e){
				e.printStackTrace();
				System.out.println( "ClientSetting loading failed... "+e);
				new File(fn).delete();
				return getSetting();
			}
			return cs;
		} else{
			System.out.println( "Empty ClientSetting. use initial setting...");
			return getSetting();
		}
	}
	public boolean isFlag(int id) {
		int flags[] = (int[])map.get(MAP_FLAGS);
		// Word index is id/32 and bit is id%32; for id 40 that is word 1, bit 8.
		int index = id/32;
		// A missing or too-short array means the flag is unset.
		if(flags==null || flags.length <= index) return false;
		int flag = flags[index];
		if((flag&(1<<(id%32)))!=0) return true;
		return false;
	}
	private int[] editFlag(int id) {
		int[] flags = (int[])map.get(MAP_FLAGS);
		int index = id/32;
		// Grows the array to index+1 words, copies the old words, and stores the new array back,
		// so writes through the returned array persist.
		if(flags==null || flags.length <= index){
			int[] old = flags;
			flags = new int[index+1];
			if(old!=null) System.arraycopy(old,0,flags,0,old.length);
			map.put(MAP_FLAGS, flags);
		}
		// Prints the word as it was before the caller changes it.
		System.out.println("editFlag id:"+id+", flag:"+flags[index]);
		return flags;
	}
	public void setFlag(int id) {
		int flags[] = editFlag(id);
		int index = id/32;
		flags[index] |= (1<<(id%32));
	}
	public void clearFlag(int id) {
		int flags[] = editFlag(id);
		int index = id/32;
		// Clearing an id beyond the array still grows the array first.
		flags[index] &= ~(1<<(id%32));
	}
}
