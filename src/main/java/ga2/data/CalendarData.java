/*
 * Holds the calendar reward configuration and answers reward queries against it. The static
 * helpers read the instance reached through GameSetting.getSetting().calendar, whose infolist
 * holds rows of CalendarInfo per kind. Depending on the kind, a row's order is a repeating or
 * one-shot login time (multiplied by 60 and compared with second values), a comeback day count, a
 * packed year-month-day, or an action-point goal. Lookups return row indexes, and the getReward
 * overloads turn those indexes into item arrays drawn from each row's CalendarPresent bundles.
 * Each class writes and reads its fields in one fixed sequence through Externalizable.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import raldelin.io.StreamTool;

public class CalendarData implements Externalizable{
	
	/**
	 * Kind indexes into the first dimension of infolist; getCalendarInfo returns null for any kind
	 * outside its bounds.
	 */
	public static final int LOGINTIME_LOOP = 0;
	public static final int LOGINTIME_ONCE = 1;
	public static final int COMEBACK_TIME = 2;
	public static final int LOGIN_PRESENT = 3;
	public static final int CALENDAR_POINT = 4;
	
	/**
	 * Single-bit action flags; getActionPoint matches only one exact flag, so an OR of several
	 * falls back to 1.
	 */
	public static final int ACTION_LOGIN = 1<<0;
	public static final int ACTION_TOURNAMENT = 1<<1;
	public static final int ACTION_DUEL = 1<<2;
	public static final int ACTION_GUARDIAN = 1<<3;
	public static final int ACTION_STREET = 1<<4;
	
	public int updatedays;
	public CalendarInfo[][] infolist;
	public String adminMessage;
	
	/**
	 * Per-action point amounts returned by getActionPoint; the initial 1 holds only until
	 * readExternal overwrites it.
	 */
	public int loginpoint = 1;
	public int tournamentpoint = 1;
	public int duelpoint = 1;
	public int guardianpoint = 1;
	public int streetpoint = 1;
	
	/**
	 * Returns null rather than throwing when infolist is unset or the kind is out of range, which
	 * callers treat as no rows.
	 */
	public static CalendarInfo[] getCalendarInfo(int type){
		CalendarData data = GameSetting.getSetting().calendar;
		return (type >= 0 && data.infolist != null && type < data.infolist.length)?data.infolist[type]:null;
	}
	
	/**
	 * 最大ログインタイム順番を取得
	 */
	public static int getLoginTimeMaxOrder(int startsec,int getitemsec,int nowloginsec){
		// Takes the larger of the two results that are not -1, so -1 comes back only when neither
		// kind has a reached time.
		int[] ordertime = new int[2];
		ordertime[0] = getLoopLoginTimeMaxOrder(startsec,getitemsec,nowloginsec);
		ordertime[1] = getOnceLoginTimeMaxOrder(startsec,getitemsec,nowloginsec);
		if(ordertime[0] == -1 && ordertime[1] == -1)return -1;
		else if(ordertime[0] != -1 && ordertime[1] != -1){
			return ordertime[0] > ordertime[1]?ordertime[0]:ordertime[1];
		}else if(ordertime[0] != -1){
			return ordertime[0];
		}else if(ordertime[1] != -1){
			return ordertime[1];
		}
		
		return -1;
	}
	
	/**
	 * Treats each row as repeating every order * 60 seconds and walks only multiples already
	 * reached (j + startsec <= nowloginsec).
	 */
	private static int getLoopLoginTimeMaxOrder(int startsec,int getitemsec,int nowloginsec){
		CalendarInfo[] ci = getCalendarInfo(LOGINTIME_LOOP);
		if(ci == null)return -1;
		
		int maxordertime = -1;
			for(int n = 0; n < ci.length; n++){
				if(ci[n] != null){
					int ordertime = (int)ci[n].order * 60;
						// For each row this keeps the first reached multiple above both getitemsec
						// and the running maximum, then moves on. Example: intervals 600 then 300,
						// startsec 0, getitemsec 0, nowloginsec 1200: the first row gives 600, the
						// second passes 300 and 600 and settles on 900. The walk relies on a
						// positive order, since j advances by the interval.
						for(int j = ordertime; j+startsec <= nowloginsec; j+=ordertime){
							if(j > getitemsec && nowloginsec >= j+startsec){
								if(maxordertime == -1 || maxordertime < j){maxordertime = j;break;}
							}
						}
				}
			}
		return maxordertime;
	}
	
	/**
	 * Treats each row as a one-shot threshold and returns the largest one above getitemsec already
	 * reached. Example: startsec 100, getitemsec 300, nowloginsec 1000, thresholds 300, 600, 1200:
	 * 300 is not above 300 and 1200 needs 1300, so 600.
	 */
	private static int getOnceLoginTimeMaxOrder(int startsec,int getitemsec,int nowloginsec){
		CalendarInfo[] ci = getCalendarInfo(LOGINTIME_ONCE);
		if(ci == null)return -1;
		
		int maxordertime = -1;
			for(int n = 0; n < ci.length; n++){
				if(ci[n] != null){
					int ordertime = (int)ci[n].order * 60;
						if(ordertime > getitemsec && nowloginsec >= ordertime+startsec){
							if(maxordertime == -1 || maxordertime < ordertime){maxordertime = ordertime;}
						}
				}
			}
		return maxordertime;
	}
	
	
	/**
	 * 次のログインタイム設定を取得
	 */
	public static int getLoginTimeNextOrder(int startsec,int getitemsec,int nowloginsec){
		// Picks the earlier of the two next times that are not -1.
		int[] ordertime = new int[2];
		ordertime[0] = getLoopLoginTimeNextOrder(startsec,getitemsec,nowloginsec);
		ordertime[1] = getOnceLoginTimeNextOrder(startsec,getitemsec,nowloginsec);
		if(ordertime[0] == -1 && ordertime[1] == -1)return -1;
		else if(ordertime[0] != -1 && ordertime[1] != -1){
			return ordertime[0] < ordertime[1]?ordertime[0]:ordertime[1];
		}else if(ordertime[0] != -1){
			return ordertime[0];
		}else if(ordertime[1] != -1){
			return ordertime[1];
		}
		
		return -1;
	}
	
	/**
	 * Keeps the smallest candidate over all repeating rows. Example: interval 600, startsec 0,
	 * getitemsec 600, nowloginsec 900: 600 is reached but not above 600, the loop stops at 1200,
	 * and 1200 becomes the result.
	 */
	private static int getLoopLoginTimeNextOrder(int startsec,int getitemsec,int nowloginsec){
		CalendarInfo[] ci = getCalendarInfo(LOGINTIME_LOOP);
		if(ci == null)return -1;
		
		int minordertime = -1;
			for(int n = 0; n < ci.length; n++){
				if(ci[n] != null){
					int ordertime = (int)ci[n].order * 60;
					int j = 0;
						for(j = ordertime; j+startsec <= nowloginsec; j+=ordertime){
							if(j > getitemsec){
								if(minordertime == -1 || minordertime > j){minordertime = j;break;}
							}
						}
						
						// If no interval past getitemsec has been reached yet, this falls back to
						// j as the loop left it, the first multiple of the interval beyond
						// nowloginsec - startsec, when it is earlier than the current minimum.
						if(minordertime == -1 || minordertime > j)minordertime = j;
				}
			}
			
		return minordertime;
	}
	
	/**
	 * Smallest threshold above getitemsec, whether reached or not; startsec and nowloginsec play
	 * no part.
	 */
	private static int getOnceLoginTimeNextOrder(int startsec,int getitemsec,int nowloginsec){
		CalendarInfo[] ci = getCalendarInfo(LOGINTIME_ONCE);
		if(ci == null)return -1;
		
		int minordertime = -1;
			for(int n = 0; n < ci.length; n++){
				if(ci[n] != null){
					int ordertime = (int)ci[n].order * 60;
						if(ordertime > getitemsec){
							if(minordertime == -1 || minordertime > ordertime){minordertime = ordertime;}
						}
				}
			}
		return minordertime;
	}
	
	/**
	 * ログインタイム設定プレゼントインデックス
	 * @return -1ならなし
	 */
	public static int getLoginTimeReward(int kind,int startsec,int getitemsec,int nowloginsec,boolean getnext){
		int index = -1;
			// Only 0 (LOGINTIME_LOOP) selects repeating rows; every other value, not only
			// LOGINTIME_ONCE, selects the one-shot rows.
			if(kind == 0){
				index = getLoopLoginTimeReward(startsec,getitemsec,nowloginsec,getnext);
			}else{
				index = getOnceLoginTimeReward(startsec,getitemsec,nowloginsec,getnext);
			}
			
			return index;
	}
	
	/**
	 * Records, per row, the first multiple of its interval above getitemsec; with getnext false a
	 * row whose multiple is not yet reached keeps -1. The smallest recorded time wins and ties
	 * keep the lower index. Example: getitemsec 600, intervals 300 and 400 give 900 and 800, so
	 * index 1; with getnext false, startsec 0 and nowloginsec 850, row 0 stays -1 and index 1
	 * still wins.
	 */
	private static int getLoopLoginTimeReward(int startsec,int getitemsec,int nowloginsec,boolean getnext){
		CalendarInfo[] ci = getCalendarInfo(LOGINTIME_LOOP);
		if(ci == null)return -1;
		
		// Every slot starts at -1 so the index scan below skips rows that are null or not yet due.
		int[] minordertime = new int[ci.length];
		for(int n = 0; n < minordertime.length; n++)minordertime[n] = -1;
			for(int n = 0; n < ci.length; n++){
				if(ci[n] != null){
					int ordertime = (int)ci[n].order * 60;
					int j = ordertime;
						// The loop has no bound of its own and ends only through a break, so it
						// needs a positive interval.
						for(; ; j+=ordertime){
							if(j > getitemsec){
								if(getnext == false && nowloginsec < j+startsec)break;
								if(minordertime[n] == -1 || minordertime[n] > j){minordertime[n] = j;break;}
							}
						}
				}
			}
			
			int minindex = -1;
				for(int n = 0; n < minordertime.length; n++){
					if(minordertime[n] != -1){
						if(minindex == -1)minindex = n;
						else if(minordertime[minindex] > minordertime[n]){
							minindex = n;
						}
					}
				}
		return minindex;
	}
	
	/**
	 * Index of the smallest threshold above getitemsec, limited to reached ones unless getnext is
	 * true; ties keep the first row.
	 */
	private static int getOnceLoginTimeReward(int startsec,int getitemsec,int nowloginsec,boolean getnext){
		CalendarInfo[] ci = getCalendarInfo(LOGINTIME_ONCE);
		if(ci == null)return -1;
		
		int minordertime = -1;
		int minindex = -1;
			for(int n = 0; n < ci.length; n++){
				if(ci[n] != null){
					int ordertime = (int)ci[n].order * 60;
						if(ordertime > getitemsec){
							if(getnext == true || nowloginsec >= ordertime+startsec){
								if(minordertime == -1 || minordertime > ordertime){minordertime = ordertime;minindex = n;}
							}
						}					
				}
			}
		return minindex;
	}
	
	/**
	 * 
	 * @return -1 no reward
	 */
	public static int getComebackTimeReward(int date){
		// Works in two passes: the first finds the largest day count not above date, and the
		// second returns the first row holding that count. Example: orders 3, 7, 14 and date 10
		// give 7, so index 1.
		CalendarInfo[] ci = getCalendarInfo(COMEBACK_TIME);
		if(ci == null)return -1;
		
		int maxorderdate = -1;
			for(int n = 0; n < ci.length; n++){
				if(ci[n] != null){
					int orderdate = (int)ci[n].order;
						if(date >= orderdate){
							if(maxorderdate == -1 || maxorderdate < orderdate){maxorderdate = orderdate;}
						}					
				}
			}
		
		if(maxorderdate == -1)return -1;
		
			for(int n = 0; n < ci.length; n++){
				if(ci[n] != null){
					int orderdate = (int)ci[n].order;
						if(date >= orderdate && orderdate == maxorderdate){return n;}
				}
			}
		return -1;
	}
	
	/**
	 * ログインプレゼントインデックス取得
	 * @param caltoday
	 * @return -1ならなし
	 */
	public static int getRewardIndex(Calendar caltoday){
		// Returns the first row whose packed date in order matches the year, month and day of
		// caltoday.
		CalendarInfo[] ci = getCalendarInfo(LOGIN_PRESENT);
		if(ci == null)return -1;
	
		for(int n = 0; n < ci.length; n++){
			if(ci[n] != null && ci[n].isSameCalendarDay(caltoday)){
				return n;
			}
		}
		return -1;
	}
	
	/**
	 * Same result as getActionPointOrder; 0 stands for a missing row.
	 */
	public static int getOrderActionPoint(int infoindex){
		CalendarInfo[] ci = getCalendarInfo(CALENDAR_POINT);
		return (ci != null && infoindex >= 0 && infoindex < ci.length && ci[infoindex] != null)?(int)ci[infoindex].order:0;
	}
	
	/**
	 * Unlike getCalendarInfo, this indexes infolist directly, so infolist must be set and kind
	 * inside its bounds.
	 */
	public static int getInfoListSize(int kind){
		GameSetting set = GameSetting.getSetting();
		if(set.calendar.infolist[kind]==null)return 0;
		return set.calendar.infolist[kind].length;
	}
	
	/**
	 * Returns the row's presents as stored. It gives null for a negative or too large index, a
	 * missing kind list or a null row; kind itself must be a valid index.
	 */
	public static CalendarPresent[] getPresent(int kind,int infoindex){
		if(infoindex < 0)return null;
		
		GameSetting set = GameSetting.getSetting();
		if(set.calendar.infolist[kind]==null)return null;
		if(set.calendar.infolist[kind].length <= infoindex)return null;
		if(set.calendar.infolist[kind][infoindex] == null)return null;
		
		return set.calendar.infolist[kind][infoindex].present;
	}
	
	public static UserItems.TerminableItem[] getReward(int kind,int infoindex){
		if(infoindex < 0)return null;
		
		GameSetting set = GameSetting.getSetting();
		if(set.calendar.infolist[kind]==null)return null;
		if(set.calendar.infolist[kind].length <= infoindex)return null;
		if(set.calendar.infolist[kind][infoindex] == null)return null;
		
		// Counts all items first so the flat array is sized exactly, then copies each present's
		// items in order; every present and its item array must be non-null.
		int size = 0;
		for(int i=0;i < set.calendar.infolist[kind][infoindex].present.length;i++){
			size+=set.calendar.infolist[kind][infoindex].present[i].item.length;
		}
		
		UserItems.TerminableItem[] itemlist = new UserItems.TerminableItem[size];
		
		int n = 0;
		for(int i=0;i < set.calendar.infolist[kind][infoindex].present.length;i++){
			for(int j=0;j < set.calendar.infolist[kind][infoindex].present[i].item.length;j++){
				itemlist[n] = set.calendar.infolist[kind][infoindex].present[i].item[j];n++;
			}
		}
		return itemlist;
	}
	
	/**
	 * Only infoindex is checked against the row count; presentindex must also be below the row's
	 * present count.
	 */
	public static UserItems.TerminableItem[] getReward(int kind,int infoindex,int presentindex){
		if(infoindex < 0 || presentindex < 0)return null;
		
		GameSetting set = GameSetting.getSetting();
		if(set.calendar.infolist[kind]==null)return null;
		if(set.calendar.infolist[kind].length <= infoindex)return null;
		if(set.calendar.infolist[kind][infoindex] == null)return null;
		
		return set.calendar.infolist[kind][infoindex].present[presentindex].item;
	}
	
	/**
	 * The three arrays are parallel and read by position. A position with -1 in either index is
	 * skipped, and null is returned when the chosen presents hold no items.
	 */
	public static UserItems.TerminableItem[] getReward(int[] kind,int[] infoindex,int[] presentindex){
		GameSetting set = GameSetting.getSetting();
		
		int size = 0;
		for(int i=0;i < kind.length;i++){
			if(infoindex[i] != -1 && presentindex[i] != -1)size+=set.calendar.infolist[kind[i]][infoindex[i]].present[presentindex[i]].item.length;
		}
		if(size <= 0)return null;
		
		UserItems.TerminableItem[] itemlist = new UserItems.TerminableItem[size];
		
		int n = 0;
		for(int i=0;i < kind.length;i++){
			if(infoindex[i] != -1 && presentindex[i] != -1){
				for(int j=0;j < set.calendar.infolist[kind[i]][infoindex[i]].present[presentindex[i]].item.length;j++){
					itemlist[n] = set.calendar.infolist[kind[i]][infoindex[i]].present[presentindex[i]].item[j];n++;
				}
			}
		}
		return itemlist;
	}
	
	public static UserItems.TerminableItem[] getLoginTimeNextReward(int startsec,int getitemsec,int nowloginsec){
		int[] kind = null;
		int[] infoindex;
		int[] presentindex;
		
		// When both next times are equal, kind gets two slots, LOOP then ONCE; otherwise a single
		// slot holds the kind with the earlier time. Example: 900 and 1200 give {LOGINTIME_LOOP},
		// while 1200 and 1200 give {LOGINTIME_LOOP, LOGINTIME_ONCE}.
		int[] ordertime = new int[2];
		ordertime[0] = getLoopLoginTimeNextOrder(startsec,getitemsec,nowloginsec);
		ordertime[1] = getOnceLoginTimeNextOrder(startsec,getitemsec,nowloginsec);
		if(ordertime[0] != -1 && ordertime[1] != -1){
			kind = new int[ordertime[0] == ordertime[1]?2:1];
				if(ordertime[0] <= ordertime[1])kind[0] = LOGINTIME_LOOP;
				if(ordertime[1] <= ordertime[0])kind[kind.length-1] = LOGINTIME_ONCE;
		}else if(ordertime[0] != -1 || ordertime[1] != -1){
			kind = new int[1];
				if(ordertime[0] != -1)kind[0] = LOGINTIME_LOOP;
				if(ordertime[1] != -1)kind[0] = LOGINTIME_ONCE;
		}
		if(kind == null)return null;
		
		boolean getindex = false;
		infoindex = new int[kind.length];
		presentindex = new int[kind.length];
			// Looks up each row with getnext true and rolls a present only to check that the row
			// has presents; if no kind yields one, null is returned.
			for(int i=0;i < kind.length;i++){
				infoindex[i] = getLoginTimeReward(kind[i],startsec,getitemsec,nowloginsec,true);
				presentindex[i] = getRandIndex(getPresent(kind[i],infoindex[i]));
				if(presentindex[i] != -1)getindex = true;
			}
		if(getindex == false)return null;
		
		// Gathers every item of every present in each chosen row through the two-argument
		// getReward, not only the rolled present.
		int length = 0;
		UserItems.TerminableItem[][] item = new UserItems.TerminableItem[kind.length][];
			for(int i=0;i < kind.length;i++){
				item[i] = getReward(kind[i],infoindex[i]);
					if(item[i] != null)length += item[i].length;
			}
		
		UserItems.TerminableItem[] _item = null;
			// _item stays null when nothing is collected; the copy loop then meets only empty or
			// null entries.
			if(length > 0)_item = new UserItems.TerminableItem[length];
			int n = 0;
			for(int i=0;i < item.length;i++){
				if(item[i] != null){
						for(int j=0;j < item[i].length;j++){_item[n] = item[i][j];n++;}
				}
			}
		
		return _item;
	}
	
	/**
	 * Indexes of every row whose goal is at or below point, in row order; with no rows the result
	 * is an empty array, not null.
	 */
	public static int[] getActionPointRewardIndexList(int point){
		CalendarInfo[] ci = getCalendarInfo(CALENDAR_POINT);
		if(ci == null)return new int[0];
		
		ArrayList<Integer> list = new ArrayList<Integer>();
		
			for(int i=0;i < ci.length;i++){
				if(ci[i] != null){
					int order = (int)ci[i].order;
						if(point >= order){
							list.add(i);
						}
					}
				}
			
			int[] indexlist = new int[list.size()];
			for(int i=0;i < indexlist.length;i++){indexlist[i] = list.get(i);}
		return indexlist;
	}
	
	public static int getActionPointOrder(int infoindex){
		CalendarInfo[] ci = getCalendarInfo(CALENDAR_POINT);
		return (ci != null && infoindex >= 0 && infoindex < ci.length && ci[infoindex] != null)?(int)ci[infoindex].order:0;
	}
	
	/**
	 * Smallest goal among non-null rows, or 0 when there are none.
	 */
	public static int getActionPointOrderMin(){
		CalendarInfo[] ci = getCalendarInfo(CALENDAR_POINT);
		if(ci == null)return 0;
		int min = Integer.MAX_VALUE;
		for(int i=0;i < ci.length;i++){
			if(ci[i] != null){
				int n = (int)ci[i].order;
					if(n < min)min = n;
				}
			}
		return min==Integer.MAX_VALUE?0:min;
	}
	
	/**
	 * Returns the smallest goal above point. Once point is past every goal it returns the largest
	 * goal instead, and -1 when there are no rows. Example: goals 10, 30, 50 give 50 both for
	 * point 30 and for point 60.
	 */
	public static int getNextActionPointOrder(int point){
		CalendarInfo[] ci = getCalendarInfo(CALENDAR_POINT);
		if(ci == null)return -1;
		
		int order = -1;
		int index = -1;
		int max = -1;
			for(int i=0;i < ci.length;i++){
				if(ci[i] != null){
					int _order = (int)ci[i].order;
						if(point < _order){
							if(order == -1 || order > _order){
								order = _order;
								index = i;
							}
						}
						if(_order == -1 || max < _order){
							max = _order;
						}
					}
				}
		
		return index==-1?max:(int)ci[index].order;
	}
	
	/**
	 * Action values that match no case return 1.
	 */
	public int getActionPoint(int action){
		int point = 1;
		switch(action){
			case ACTION_LOGIN:point = loginpoint;break;
			case ACTION_TOURNAMENT:point = tournamentpoint;break;
			case ACTION_DUEL:point = duelpoint;break;
			case ACTION_GUARDIAN:point = guardianpoint;break;
			case ACTION_STREET:point = streetpoint;break;
		}
		return point;
	}
	
	/**
	 * True when point lies in some row's window from countdown up to, but not including, order.
	 * Example: countdown 40 and order 50 give true for 45 and false for 50.
	 */
	public static boolean isActionPointCountdown(int point){
		CalendarInfo[] ci = getCalendarInfo(CALENDAR_POINT);
		if(ci == null)return false;
			for(int i=0;i < ci.length;i++){
				if(ci[i] != null && ci[i].order > point && ci[i].countdown <= point){
					return true;
				}
			}
		return false;
	}
	
	/**
	 * Weighted pick: c is drawn in [0, sumrate) and each rate is subtracted in turn until c goes
	 * negative. Example: rates 1 and 3 with c = 2: 2 - 1 = 1 stays, 1 - 3 = -2, so index 1. The
	 * last return is reached when no subtraction goes negative, as with a zero sum, and gives -1
	 * for an empty array.
	 */
	public static int getRandIndex(CalendarPresent[] _present){
		if(_present == null)return -1;
		
		int sumrate = 0;
			for(int l = 0; l < _present.length; l++){
				sumrate += _present[l].rate;			
			}
		int c = (int)(Math.random()*sumrate);
			for(int l = 0; l < _present.length; l++){
				CalendarPresent i = _present[l];
					if((c-=i.rate) < 0){return l;}
			}		
		return _present.length-1;
	}
	
	/**
	 * month is zero-based as in Calendar.MONTH, because isSameCalendarDay adds 1 before comparing;
	 * all items of the first matching row are returned.
	 */
	public static UserItems.TerminableItem[] getLoginPresent(int year,int month,int date){
		CalendarInfo[] ci = getCalendarInfo(LOGIN_PRESENT);
		if(ci == null)return null;
		
			for(int i=0;i < ci.length;i++){
				if(ci[i] != null && ci[i].isSameCalendarDay(year, month, date)){
					return getReward(LOGIN_PRESENT,i);
				}
			}
		
		return null;
	}
	
	public CalendarInfo info(){return new CalendarInfo();}
	
		/**
		 * One configured row: order's meaning depends on the kind list it sits in, present holds
		 * its weighted bundles, countdown opens the action-point window, and period optionally
		 * bounds it in isTerm.
		 */
		public static class CalendarInfo implements Externalizable{
			public long order = 0;
			public CalendarPresent[] present;
			public int countdown = 0;
			public Object period;
		
			public CalendarPresent calendarpresent(){return new CalendarPresent();}
			
			/**
			 * Packs an eight-digit year-month-day string with the day in the low 8 bits, the
			 * one-based month in bits 8 to 15 and the year from bit 16. The value is returned, not
			 * stored. Any other input throws IllegalArgumentException.
			 */
			public long date(String days){
				Pattern p = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})$");
				Matcher m = p.matcher(days);
					if(m.matches()){
						int year = Integer.parseInt(m.group(1));
						int month = Integer.parseInt(m.group(2));
						int date = Integer.parseInt(m.group(3));
						long time = date | month<<8 | year<<16;
						return time;
					}else{
						throw new IllegalArgumentException("CalendarInfo #date(\""+days+"\") is invalid");
					}
			}
			
			private int getOrderYear(){
				// The cast applies before the shift, so only the low 32 bits of order are used.
				return (int)order >> 16;
			}
			
			private int getOrderMonth(){
				// Shift binds tighter than &, so this yields the second byte.
				return (int)order >> 8 & 0xFF;
			}
			
			private int getOrderDate(){
				return (int)order & 0xFF;
			}
			
			public boolean isSameCalendarDay(Calendar cal){
				return isSameCalendarDay(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
			}
			
			public boolean isSameCalendarDay(int year,int month,int date){
				// The stored month is one-based while month here is zero-based, hence month+1.
				if(getOrderYear()==year && getOrderMonth()==month+1 && getOrderDate()==date)return true;
				return false;
			}
			
			/**
			 * A null period means unbounded. Otherwise period must be a String[] whose first two
			 * elements are numeric inclusive bounds, compared with day as longs.
			 */
			public boolean isTerm(String day){
				if(period == null)return true;
				String[] s = (String[])period;
				if(Long.parseLong(day) >= Long.parseLong(s[0]) && Long.parseLong(day) <= Long.parseLong(s[1]))return true;
				return false;
			}

			/**
			 * readExternal must read these fields in exactly this order and encoding; order uses
			 * StreamTool's packed long form.
			 */
			public void writeExternal(ObjectOutput out) throws IOException {
				StreamTool.writeSignedPackedLong(order, out);
				out.writeObject(present);
				out.writeInt(countdown);
				out.writeObject(period);
			}

			public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
				order = StreamTool.readSignedPackedLong(in);
				present = (CalendarPresent[])in.readObject();
				countdown = in.readInt();
				period = in.readObject();
			}
		}
	
	public static class LoginItemInfo implements Externalizable{
		public Present[] present;
		public int ordertime;
		
		/**
		 * Writes present then ordertime, and readExternal reads them back in the same order.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(present);
			out.writeInt(ordertime);
		}

		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			present = (Present[])in.readObject();
			ordertime = in.readInt();
		}
	}
	
		/**
		 * A weighted item bundle; rate is its weight in getRandIndex.
		 */
		public static class CalendarPresent implements Externalizable{
			public UserItems.TerminableItem[] item;
			public int rate;
		
			public UserItems.TerminableItem item(){UserItems.TerminableItem i = new UserItems.TerminableItem();i.gettype = 18;return i;}

			public void writeExternal(ObjectOutput out) throws IOException {
				out.writeObject(item);
				out.writeInt(rate);
			}

			public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
				item = (UserItems.TerminableItem[])in.readObject();
				rate = in.readInt();
			}
		}

	/**
	 * The sequence must match readExternal field for field. Externalizable restores into an
	 * instance built with the no-argument constructor, so the stream values replace the point
	 * defaults of 1.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(updatedays);
		out.writeObject(infolist);
		out.writeObject(adminMessage);
		out.writeInt(loginpoint);
		out.writeInt(tournamentpoint);
		out.writeInt(duelpoint);
		out.writeInt(guardianpoint);
		out.writeInt(streetpoint);
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		updatedays = in.readInt();
		infolist = (CalendarInfo[][])in.readObject();
		adminMessage = (String)in.readObject();
		loginpoint = in.readInt();
		tournamentpoint = in.readInt();
		duelpoint = in.readInt();
		guardianpoint = in.readInt();
		streetpoint = in.readInt();
	}

}
