/*
 * Gives clock readings corrected toward the server's clock, plus calendar fields taken from them.
 * setOffset stores the difference between a server timestamp and the local clock in the static
 * offs, and getTime adds it to the local clock on every call. The field getters build a Calendar
 * in the GameSetting time zone when a setting exists, otherwise in the default zone, with the US
 * locale. getHourOffset caches its result until the next accepted setOffset, and the day counts
 * since 2000 use a start instant computed once.
 */
package raldelin.util;

import ga2.client.GetAmped2;
import ga2.setting.GameSetting;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * サーバ時刻。
 * offs は、クライアント時刻とサーバ時刻のオフセットで、
 * setOffset() で設定されます。
 * getTime() が、補正された時間を返すので、カレンダーを使う時などには補正された
 * 時間としていつでも利用可能です。
 */
public class ServerTime {
	
    /**
     * min, hou and day are unit ratios (seconds per minute, minutes per hour, hours per day),
     * while SEC, MIN, HOU and DAY are lengths in milliseconds; DAY is 86,400,000, which fits in an
     * int.
     */
    public static final int SEC  = 1000;
    public static final int min  = 60;
    public static final int hou  = 60;
    public static final int day  = 24;
    public static final int MIN  = 60000;
    public static final int HOU  = 60*MIN;
    public static final int DAY  = 24*HOU;
    
     /**
      * クライアント時刻とサーバ時刻のオフセットを設定。
      * これにより、クラス内部の時間がサーバ時刻と同等、または同期するようになる。
      * @param o サーバ時刻[ms]
      */
	public static void setOffset(long o) {
		// The new offset is the server time minus the local time at this moment.
		long newOffs = o - System.currentTimeMillis();
		boolean proc_update_time=true;
		if (proc_update_time)
		{
			// The first offset is always taken while offs is still 0. After that, a new offset
			// that is smaller than the current one by less than 30 seconds is ignored, so small
			// backward corrections never move getTime back. Any increase, or a decrease of 30
			// seconds or more, is logged and applied. Example: current 5,000 and new 4,000 differ
			// by -1,000, so the new value is ignored.
			if (offs != 0) {
				long ofs = newOffs - offs;
				if (Math.abs(ofs) < 30000 && ofs <= 0) return; // 30 秒未満の減らす補正は受け付けない
				GameSetting.getSetting().println("setOffset offs:"+offs+", new offs:"+newOffs+", ofs:"+(newOffs-offs));
			}
		}
		offs = newOffs;

		// Forces getHourOffset to recompute with the new offset.
		offset_hour = -1;
	}
	
    /**
     * サーバー時刻相当のミリ秒時刻取得
     * @return 
     */
	public static long getTime() {
		return System.currentTimeMillis() + offs;
	}

    /**
     * サーバー時刻からタイムゾーン時刻へ補正
     */
	public static long getTimeZoneTime(TimeZone tz) {
		long time = getTime();
		if (tz != null) {
			// Adds the zone's offset at that instant, including daylight saving, giving that
			// zone's wall-clock time as epoch milliseconds; a null zone leaves the server time
			// unchanged.
			time += tz.getOffset(time);
		}
		return time;
	}
	
	/**
	 * サーバー時刻における「年」を取得します。
	 * 
	 * @return ただの年の整数
	 */
	public static int getYear() {
		Calendar cal = getCalendarInstance();
		cal.setTimeInMillis(getTime());
		return cal.get(Calendar.YEAR);
	}
	
	/**
	 * サーバー時刻における「月」を取得します。
	 * 
	 * @return  is 0 origin
	 */
	public static int getMonth() {
		Calendar cal = getCalendarInstance();
		cal.setTimeInMillis(getTime());
		return cal.get(Calendar.MONTH);
	}
	
	/**
	 * サーバー時刻から「日付」を取得
	 */
	public static int getDate(long time) {
		Calendar cal = getCalendarInstance();
		cal.setTimeInMillis(time);
		return cal.get(Calendar.DATE);
	}
	
	/**
	 * サーバー時刻から「日付」を取得
	 */
	public static int getDate() {
		return getDate(getTime());
	}
	
	/** 
	 * サーバー時刻から「時」を取得
	 */
	public static int getHour(long time) {
		Calendar cal = getCalendarInstance();
		cal.setTimeInMillis(time);
		return cal.get(Calendar.HOUR_OF_DAY);
	}
	
	/**
	 * サーバー時刻から「時」を取得
	 */
	public static int getHour() {
		return getHour(getTime());
	}
	
	private static int offset_hour=-1;
	
	/**
	 * 設定タイムゾーンの「時」と UTC の「時」との差(0-23)を取得します
	 */
	public static int getHourOffset() {
		// Compares the configured zone's hour with the hour taken from epoch milliseconds, which
		// counts UTC. Example: local 1 and UTC 20 give -19, which is stored as 5; local 9 and UTC
		// 0 give 9. The result is kept until setOffset clears it.
		if (offset_hour < 0) {
			long time = getTime();
			int l_hou = getHour(time);
			int t_hou = (int)(time / HOU) % day;
			int ofs = l_hou-t_hou;

			offset_hour = ofs < 0 ? ofs + day : ofs;
		}
		
		return offset_hour;
	}
	
	/** サーバー時刻の「分」を取得 */
	public static int getMinute(long time) {
		Calendar cal = getCalendarInstance();
		cal.setTimeInMillis(time);
		return cal.get(Calendar.MINUTE);
	}
	
	/** サーバー時刻の「分」を取得 */
	public static int getMinute() {
		return getMinute(getTime());
	}
	
	private static long t2000 = 0;
	/**
	 * ２０００年１月１日からの経過ミリ秒
	 * @return
	 */
	public static long getTimeSince2000(long time) {
		// The start is midnight on 1 January 2000 in the shared calendar's zone; it is computed on
		// the first call and reused, and zero marks it as not yet computed.
		if (t2000 == 0) {
			Calendar cal = getCalendarInstance_global();
			cal.clear();
			cal.set(2000,0,1,0,0,0);
			t2000 = cal.getTimeInMillis();
		}
		return time-t2000;
	}
	
	public static long getTimeSince2000() {
		return getTimeSince2000(getTime());
	}
	
	/**
	 * ２０００年１月１日からの経過日数
	 */
	public static int getDateSince2000(long time) {
		// Integer division counts whole days; times less than a day before the start truncate
		// toward zero and give 0.
		return (int)(getTimeSince2000(time) / DAY);
	}
	
	/**
	 * ２０００年１月１日からの経過日数
	 * @return
	 */
	public static int getDateSince2000() {
		return getDateSince2000(getTime());
	}
	
	/**
	 * ２０００年１月１日からの経過日数を年に変換
	 */
	public static int getYearOfDateSince2000(int date) {
		// Uses a fresh calendar set to the 2000 start and adds the day count, so Calendar accounts
		// for month lengths and leap years.
		Calendar cal = getCalendarInstance();
		cal.clear();
		cal.set(2000,0,1,0,0,0);
		cal.add(Calendar.DATE, date);
		return cal.get(Calendar.YEAR);
	}
	
	/**
	 * ２０００年１月１日からの経過日数を月に変換
	 * @return
	 */
	public static int getMonthOfDateSince2000(int date) {
		Calendar cal = getCalendarInstance();
		cal.clear();
		cal.set(2000,0,1,0,0,0);
		cal.add(Calendar.DATE, date);
		return cal.get(Calendar.MONTH);
	}
	
	
	/**
	* 指定された日付をString文字列に変換した物を取得
	*/
	public static String stringDate(int y, 
									int m,
									int d) {
		// Appends the 1-based month and the day, each padded to two digits; the year is not
		// padded, so y=5, m=2, d=5 gives "50305".
		String day = y+ ""; //年
		int time = m+1;
		day += (time < 10 ? "0":"") + time;     //月（0-11）に +1 して 10 未満は先頭に0をつける
		time = d;
		day += (time < 10 ? "0":"") + time;    //日
		return day;
	}
	/**
     * 現在の日時と2つの日時を比較し、現在の日時が2つの日時の間かどうか調べる
     * @param start 開始日時
     * @param end 終了日時
     * @return 現在の日時が、開始日時以上で終了日時未満ならtrue、それ以外はfalse
     */
    public static boolean isTargetDate(String start, String end){
    	// A null bound never matches.
    	if (start == null || end == null) return false;
    	
    	/* 現在の時刻を取得 */
    	String day0;
        // Builds the current server time as year, month, day, hour and minute digits. Bounds of 2,
        // 4, 6 or 8 digits compare the last minute, hour-minute, day-hour-minute or
        // month-day-hour-minute digits; bounds of 10 digits compare the year through the hour. Any
        // other length, or bounds of differing lengths, return false.
        day0 = getYear() + ""; //年
        int time = getMonth() + 1;
        day0 += (time < 10 ? "0":"") + time;     //月（0-11）に +1 して 10 未満は先頭に0をつける
        time = getDate();
        day0 += (time < 10 ? "0":"") + time;    //日
        time = getHour();
        day0 += (time < 10 ?"0":"") + time;     //時（24時間表記）
        time = getMinute();
        day0 += (time < 10 ?"0":"") + time;  //分
        
        
    	/* 少ない方の桁数のみを文字列から抽出 */
    	if ( start.length() == 2 && end.length() == 2){
    		//"分"のみを比較
    		day0 = day0.substring(10, 12);
    	} else if ( start.length() == 4 && end.length() == 4){
    		// "時"と"分"を比較
    		day0 = day0.substring(8,12);
    	} else if ( start.length() == 6 && end.length() == 6){
    		// "日"と"時"と"分"を比較
    		day0 = day0.substring(6,12);
    	} else if ( start.length() == 8 && end.length() == 8){
    		// "月" と"日"と"時"と"分"を比較
    		day0 = day0.substring(4,12);
    	} else if ( start.length() == 10 && end.length() == 10){
    		// "年"と"月" と"日"と"時"と"分"を比較
    		day0 = day0.substring(0,10);
    	} else {
    		return false;
    	}
    	long[] day = null;
    	try{
    		// Extra console trace only for the th language setting while the client instance
    		// exists.
    		if (GameSetting.getSetting().isLanguage("th")) {
    			if (GetAmped2.getAmped2() != null) {
    				System.out.println("isTargetDate: day0 = " + day0);
    			}
    		}
    		// A bound that is not a number fails to parse here, and the method returns false.
    		day = new long[] {
    			Long.parseLong(day0),
    			Long.parseLong(start), 
    			Long.parseLong(end) 
    		};
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	
    	/* 区間に含まれるなら */
        if(day[1] <= day[2] && day[0] >= day[1] && day[0] < day[2]){
        	// Half-open interval: the start is inclusive and the end exclusive, and a start after
        	// the end never matches. Example: start "0900", end "1800" and now 12:30 give 900 <=
        	// 1230 < 1800, so true.
        	return true;
        }
        return false;
    }
    
    
    
    public static void main(String[] args) {
    	System.out.println("getDateSince2000 "+ServerTime.getDateSince2000());
    }
    
    /** カレンダーインスタンスを取得する */
    public static Calendar getCalendarInstance() {
    	
    	// Each call returns a new calendar, so callers may change it freely.
    	GameSetting gs = GameSetting.getSetting();
		Calendar cal = null;
		if (gs != null) {
			cal = Calendar.getInstance(gs.getTimeZone(), Locale.US);
		} else {
			cal = Calendar.getInstance(Locale.US);
		}
		return cal;
    }
    
    /** カレンダーインスタンスを取得する(再利用するため同じインスタンスが返ります)  */
    public static Calendar getCalendarInstance_global() {
    	// Shared instance created on first use; its zone is fixed by the setting present at that
    	// moment.
    	if (calendar == null) calendar = getCalendarInstance();
    	return calendar;
    }
    
private static Calendar calendar = null;
	/**
	 * クライアント時刻とサーバ時刻のオフセット。
	 */
	static long offs;
	
}
