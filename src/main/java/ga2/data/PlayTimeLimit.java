/*
 * Holds a table of play-time limits, taken from the game settings, and uses it to scale match
 * rewards down by a percentage once accumulated play time passes a threshold. Each static method
 * gets the shared instance from GameSetting.getSetting().playtimelimit, returns null or false when
 * that instance is absent, and otherwise passes the work to a private instance helper. Accumulated
 * play time is stored in value slot 9 of UserTalkFlags, and the FCM level accessors read and write
 * that same slot. An entry can be picked by play time, by an hour-and-minute window or by level,
 * and each LimitData has its own versioned serialized form.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.setting.GameSetting;
import ga2.stage.DuelReward;
import ga2.stage.GuardianReward;
import ga2.stage.StageClient;
import ga2.stage.StreetfightReward;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.TournamentReward;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.data.ScriptModelData;
import raldelin.kwt.KWTColor;

public class PlayTimeLimit implements Externalizable{
	/**
	 * Each flag is a distinct power of two, so flags can be combined with OR and tested one at a
	 * time by getFlag.
	 */
	public static final int FLAG_SHOWTIME=1;
	public static final int FLAG_SHOWMESSAGE=2;
	public static final int FLAG_SYNCTIME=4;
	public static final int FLAG_LIMITREWARD=8;
	public static final int FLAG_LOGINRESTRICT=16;
	public static final int FLAG_LOGINRESTRICT_TIMEZONE=32;
	public static final int FLAG_SHOWMESSAGE_LOGINTIME=64;
	
	
	/**
	 * Serialized as a single byte, so only the low eight bits survive a write and read.
	 */
	public int flags;
	/**
	 * Empty by default, so every lookup finds nothing and returns null until readExternal fills
	 * the table.
	 */
	public LimitData[] limitdata=new LimitData[0];

	/**
	 * Returns false with no client, a GM user, demo mode, no stage or no table. With sdoa set it
	 * is always on. For "kr" it is on only while changemodel is false, and for "vn" only in lounge
	 * mode with a stage mode other than 9. Every other language is off.
	 */
	public static boolean isEnabled(StageClient stage){
		GameSetting set=GameSetting.getSetting();
		GetAmped2 amped=GetAmped2.getAmped2();
		if(amped==null || amped.getUserInfo().isGM() || amped.demo ||
			stage==null || set.playtimelimit==null)return false;
		if(set.sdoa)return true;

		if(set.isLanguage("kr"))return !ScriptModelData.changemodel;
		if(set.isLanguage("vn")){
			if(stage.isLoungeMode() && stage.getStageMode()!=9)return true;
			return false;
		}
		return false;
	}

	public static boolean getFlag(int flag){
		if(GameSetting.getSetting().playtimelimit==null)return false;
		return GameSetting.getSetting().playtimelimit._getFlag(flag);
	}

	private boolean _getFlag(int flag){
		if((flags&flag)!=0)return true;
		return false;
	}

	/**
	*	limit time対応rewardに変更する
	*/
	public static Object calcReward(Object o,int play){
		return calcReward(o,getLimitData(play));
	}

	/**
	 * A rate of zero or less drops the items. A single countable item has its count scaled in
	 * place: 7 at rate 50 gives 3, and a count of 0 drops the list. Otherwise only the first
	 * length*rate/100 entries are kept: 5 entries at rate 60 keep 3.
	 */
	private static UserItems.Item[] calcWinItems(UserItems.Item[] win,int rate){
		if(win==null || rate<=0)return null;
		if(win.length==1 && win[0].hasNumber()){
			win[0].num=(short)(win[0].num*rate/100);
			return win[0].num==0?null:win;
		}
		if(win.length*rate/100>0){
			UserItems.Item[] rwin=new UserItems.Item[win.length*rate/100];
			System.arraycopy(win,0,rwin,0,rwin.length);
			return rwin;
		}

		return null;
	}

	/**
	 * Scales reward fields by rate percent using integer division, so gamemoney 250 at rate 30
	 * becomes 75. Arrays are rewritten element by element and reward objects are changed in place.
	 * A null entry leaves o untouched, as does any type not listed here.
	 */
	public static Object calcReward(Object o,PlayTimeLimit.LimitData ld){
		if(o==null || ld==null)return o;
		int rate=ld.rate;
		if(o instanceof Object[]){
			Object[] arr=(Object[])o;
			for(int l=0;l<arr.length;l++)arr[l]=calcReward(arr[l],ld);
			return o;
		}else if(o instanceof Integer){
			// A new Integer is returned instead of the original, so callers must use the return
			// value.
			return ((Integer)o).intValue()*rate/100;
		}else if(o instanceof TournamentReward){
			TournamentReward r=(TournamentReward)o;
			r.getscore=r.getscore*rate/100;
			r.bonus=r.bonus*rate/100;
			r.gamemoney=r.gamemoney*rate/100;
			r.exp=r.exp*rate/100;
			r.winpt=r.winpt*rate/100;
			r.killpt=r.killpt*rate/100;
			r.atkpt=r.atkpt*rate/100;
			r.glidept=r.glidept*rate/100;
			r.deadtime=r.deadtime;
			r.winitems=calcWinItems(r.winitems,rate);
		}else if(o instanceof GuardianReward){
			GuardianReward r=(GuardianReward)o;
			r.getscore=r.getscore*rate/100;
			r.bonus=r.bonus*rate/100;
			r.gamemoney=r.gamemoney*rate/100;
			r.killpt=r.killpt*rate/100;
			r.atkpt=r.atkpt*rate/100;
			r.winitems=calcWinItems(r.winitems,rate);
		}else if(o instanceof DuelReward){
			DuelReward r=(DuelReward)o;
			// Rating and game money are scaled only when positive, so a negative value keeps its
			// full size.
			if(r.getrating>0)r.getrating=r.getrating*rate/100;
			r.getscore=r.getscore*rate/100;
			r.bonus=r.bonus*rate/100;
			if(r.gamemoney>0)r.gamemoney=r.gamemoney*rate/100;
			r.winpt=r.winpt*rate/100;
			r.killpt=r.killpt*rate/100;
			r.atkpt=r.atkpt*rate/100;
		}else if(o instanceof StreetfightReward){
			StreetfightReward r=(StreetfightReward)o;
			r.getscore=r.getscore*rate/100;
			r.bonus=r.bonus*rate/100;
			r.gamemoney=r.gamemoney*rate/100;
			r.killpt=r.killpt*rate/100;
			r.atkpt=r.atkpt*rate/100;
		}else if(o instanceof TeamStreetfightReward){
			TeamStreetfightReward r=(TeamStreetfightReward)o;
			r.getscore=r.getscore*rate/100;
			r.bonus=r.bonus*rate/100;
			r.gamemoney=r.gamemoney*rate/100;
			r.killpt=r.killpt*rate/100;
			r.targetpt=r.targetpt*rate/100;
			r.atkpt=r.atkpt*rate/100;
		}
		return o;
	}

	public static void updatePlayTime(UserTalkFlags flags,int past){
		if(flags==null)return;
		// A negative past resets the stored total to 0. Otherwise past is added to the total
		// already stored.
		int play=past<0?(int)0:getPlayTime(flags,past);
		flags.setValue(9,play);
	}

	public static int getPlayTime(UserTalkFlags flags,int past){
		// With no flags there is no stored total, so only past counts.
		if(flags==null)return past;
		return (int)flags.getValue(9)+past;
	}

	public static LimitData getLimitData(UserTalkFlags flags,int past){
		int play=getPlayTime(flags,past);
		return getLimitData(play);
	}

	public static LimitData getLimitData(int play){
		if(GameSetting.getSetting().playtimelimit==null)return null;
		return GameSetting.getSetting().playtimelimit._getLimitData(play);
	}

	private LimitData _getLimitData(int play){
		// Dividing by 60 puts play in the same unit as LimitData.time.
		play/=60;
		int idx;
		// Scans from the last entry back to the first. It skips entries whose agelimit excludes
		// the current model mode and entries that carry a time window, and stops at the first
		// entry whose time is at most play. With thresholds 60 and 180 in ascending order, a play
		// of 7500 becomes 125 and selects the 60 entry.
		for(idx=limitdata.length-1;idx>=0;idx--){
			if(ScriptModelData.changemodel){
				if(limitdata[idx].agelimit==LimitData.LIMIT_OVER12)continue;
			}else{
				if(limitdata[idx].agelimit==LimitData.LIMIT_UNDER12)continue;
			}
			if(limitdata[idx].starttime!=0)continue;
			if(limitdata[idx].endtime!=0)continue;
			if(limitdata[idx].time<=play)break;
		}
		if(idx<0)return null;
		return limitdata[idx];
	}

	public static LimitData getLimitData(int h,int m){
		if(GameSetting.getSetting().playtimelimit==null)return null;
		return GameSetting.getSetting().playtimelimit._getLimitData(h,m);
	}

	private LimitData _getLimitData(int h,int m){
		// Encodes the clock as HHMM, so 23:30 becomes 2330. A window includes its start and
		// excludes its end.
		int time=h*100+m;
		int idx;
		for(idx=limitdata.length-1;idx>=0;idx--){
			// A window of 2200 to 0600 matches 2330 and 0500 but not 1200.
			if(limitdata[idx].starttime>limitdata[idx].endtime){
				// range wraps past midnight
				if(time<limitdata[idx].starttime && (time<0 || time>=limitdata[idx].endtime))continue;
			}else if(limitdata[idx].starttime>=limitdata[idx].endtime || limitdata[idx].starttime>time || limitdata[idx].endtime<=time)continue;
			// An entry whose start equals its end, including 0 and 0, never matches here.
			break;
		}
		if(idx<0)return null;
		return limitdata[idx];
	}

	public static void setFCMLevel(UserTalkFlags flags,int level){
		// Writes the same slot 9 that holds play time.
		if(flags!=null)flags.setValue(9,level);
	}
	public static int getFCMLevel(UserTalkFlags flags){
		return flags!=null?(int)flags.getValue(9):(int)0;
	}

	public static LimitData getLimitDataFCM(UserTalkFlags flags){
		if(GameSetting.getSetting().playtimelimit==null)return null;
		return GameSetting.getSetting().playtimelimit._getLimitDataFCM(flags);
	}

	private LimitData _getLimitDataFCM(UserTalkFlags flags){
		int level=getFCMLevel(flags);
		int i;
		// Unlike the other lookups, this scan runs forward, so the first entry with an equal level
		// wins.
		for(i=0;i<limitdata.length;i++){
			if(level==limitdata[i].level)break;
		}
		if(i==limitdata.length)return null;

		return limitdata[i];
	}

	public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
		flags=in.readByte()&0xff;
		limitdata=(LimitData[])in.readObject();
	}
	public void writeExternal(ObjectOutput out)throws IOException{
		out.writeByte(flags);
		out.writeObject(limitdata);
	}

	public static class LimitData implements Externalizable{
		/**
		 * The high bit of the written level short shows that a version byte and the window fields
		 * follow, so level keeps only 15 bits. Data without that bit leaves starttime, endtime,
		 * usepopup, agelimit and logintimeenabled at their defaults.
		 */
		private static final int WRITEVERSION=0x8000;
		private static final int VERSION=1;

		public static final int LIMIT_NO=0;
		public static final int LIMIT_OVER12=1;
		public static final int LIMIT_UNDER12=2;
		public int time,rate;
		public int color=-1;
		public boolean loginrestrict;
		public String message;
		public int pasttime;
		public String pastmessage;
		public int level;
		KWTColor kwtcol;
		public int starttime,endtime;
		public boolean usepopup;
		public int agelimit;
		public boolean logintimeenabled;

		public KWTColor getColor(){
			// The color is built once and then cached, so a later change to color is not
			// reflected.
			if(kwtcol==null)kwtcol=new KWTColor(color);
			return kwtcol;
		}

		public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
			// time, pasttime, starttime and endtime are read as unsigned 16-bit values, and rate
			// as 0 to 255.
			time=in.readShort()&0xffff;
			rate=in.readByte()&0xff;
			color=in.readInt();
			loginrestrict=(in.readByte()&0x1)!=0;
			message=(String)in.readObject();
			pasttime=in.readShort()&0xffff;
			pastmessage=(String)in.readObject();

			int i=in.readShort()&0xffff;
			level=i&0x7fff;

			int version=(i&WRITEVERSION)!=0?in.readByte()&0xff:0;
			if(version>0){
				starttime=in.readShort()&0xffff;
				endtime=in.readShort()&0xffff;
				byte b=in.readByte();
				usepopup=(b&0x1)!=0;
				// Bit 0 is usepopup, bits 1 to 2 are agelimit and bit 3 is logintimeenabled,
				// matching the packing in writeExternal.
				agelimit=(b>>>1)&0x3;
				logintimeenabled=(b&0x8)!=0;
			}
		}
		public void writeExternal(ObjectOutput out)throws IOException{
			out.writeShort(time);
			out.writeByte(rate);
			out.writeInt(color);
			out.writeByte(loginrestrict?1:0);
			out.writeObject(message);
			out.writeShort(pasttime);
			out.writeObject(pastmessage);
			out.writeShort(level|WRITEVERSION);
			out.writeByte(VERSION);
			out.writeShort(starttime);
			out.writeShort(endtime);
			byte b=(byte)((usepopup?1:0)|((agelimit&3)<<1)|(logintimeenabled?8:0));
			out.writeByte(b);
		}
	}
}
