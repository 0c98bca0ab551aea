/*
 * Shows a modal calendar window that marks, for each day of a chosen month, which rewards the
 * player got, and lets the player claim login-time, comeback, login-present and calendar-point
 * rewards. The constructor loads the window layout, builds four inner helper panels (calendar
 * grid, calendar points, bottom info panel, today panel) and fills them from GetAmped2 server
 * commands and from GameSetting. State such as the countdown nextsec, comebackpresent and
 * loginpresentday lives on the outer window and is read by the inner panels, so
 * InfoPanel.updateType must run again after any of it changes. updateFrame ticks the countdown
 * once per server second. Each reward claim asks the server, applies the returned item data to the
 * user data, shows the items, and posts a mail notice when isGetable rejects an item.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.CalendarData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;

import java.util.Calendar;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.ServerTime;

/**
 * カレンダー画面
 */
public class CalendarBoard extends Window {

	//=========================================================================================
	// データ
	//=========================================================================================
	StageConnector con;
	/**
	 * Layout struct loaded in the constructor; the popups also take their panel library from it,
	 * so it must be set before any popup is built.
	 */
	KWTStruct srt;
	CalendarPanel c_calendar;
	CalendarPoint c_calendarpoint;
	InfoPanel c_info;
	TodayPanel c_today;
	Container close;
	RichTextFigure adminmessage;
	int calendarpoint;										// カレンダーポイント
	/**
	 * Besides a real count, -1 is the starting value and -2 marks a failed fetch in setLoginTime.
	 * InfoPanel hides its time display for any negative value and shows the ready state at exactly
	 * 0.
	 */
	int nextsec = -1;										// 次の報酬をもらうまでの残り秒数
	int startsec;											// 起動した秒数（サーバー時間の0:00からの秒数）
	int getitemsec;											// 報酬を受け取った秒数（サーバー時間の0:00からの秒数）
	int nowloginsec;										// 現在の秒数（サーバー時間の0:00からの秒数）
	/**
	 * Next ServerTime.getTime value at which updateFrame ticks the countdown; each tick moves it
	 * 1000 ahead. The starting -1 makes the first updateFrame call tick at once.
	 */
	long nexttime = -1;										// 次の秒を表示する時間
	/**
	 * Starts at 1 so the continuous-login label stays hidden when the server fetch in
	 * updateLoginDays fails.
	 */
	int logindays = 1;										// 連続ログイン日数
	/**
	 * Set from updateComebackPresent when CalendarData finds a comebacktime reward index; cleared
	 * after a successful claim.
	 */
	boolean comebackpresent;								// カムバック
	/**
	 * Non-null only while a login present can be claimed; InfoPanel picks LOGIN_PRESENT from it
	 * and getLoginPresentReward refuses to run when it is null.
	 */
	private Calendar loginpresentday;						// ログインプレゼントをもらえる日の情報
	
	//=========================================================================================
	// コンストラクタ
	//=========================================================================================
	/**
	 * コンストラクタ
	 */
	public CalendarBoard(StageConnector stageConnector){
		
		// 外部イベントの設定
		con = stageConnector;
		
		// KWTの読み込み
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/calendar_board.kwt");
		// The struct's bounds are copied into this window so later centering and popup placement
		// use the layout's size.
		setStruct(srt);
		bnd.set(srt.bnd);

		// 初期座標を設定
		if(LookAndFeel.getLAF().getSize()!=0){
			Vector2D vp = new Vector2D().set(LookAndFeel.getLAF().getSizeDimension());
			vp.sub(LookAndFeel.getSizeDimension(0)).scale(0.5f);
			p.setPosition(vp.x,vp.y);
		}
		// Recomputes the transform after the position change so hit-testing and drawing use the
		// new offset.
		updateMatrix();

		// ボタン類の取得
		close = (Container)findNamedComponent("close" , this);
		
		// アクションリスナーの追加
		close.addActionListener(this);
		
		// 下部情報の作成
		c_info = new InfoPanel();
		// c_info is built before the other panels because updateNextLoginPresent writes into its
		// getLoginpresent calendar, which exists only after setContainer.
		c_info.setContainer((Container)findNamedComponent("c_info" , this));
		
		// カレンダーの作成
		c_calendar = new CalendarPanel();
		c_calendar.setContainer((Container)findNamedComponent("c_calendar" , this));
		
		// カレンダーポイントの作成
		c_calendarpoint = new CalendarPoint();
		c_calendarpoint.setContainer((Container)findNamedComponent("c_calendarpoint" , this));
		
		// 本日の日付表示の作成
		updateLoginDays();
		// logindays has to be loaded by updateLoginDays before this panel's setContainer reads it.
		// The present and comeback updates that follow rely on c_info already being set up, and
		// c_info.updateType runs only after both flags are known, so the first info view shows the
		// right type.
		c_today = new TodayPanel();
		c_today.setContainer((Container)findNamedComponent("c_today" , this));
	
		// 次のログインプレゼントを設定
		updateNextLoginPresent();
		
		// カムバックプレゼントを更新
		updateComebackPresent();
		
		// 告知用メッセージを設定
		adminmessage = (RichTextFigure)findNamedFigure("adminmessage" , this);
		// A server message wins; when it is empty, the message from GameSetting is used, and only
		// a non-null result replaces the layout's text.
		String message = getCalendarAdminMessage();
		if(message!=null){
			adminmessage.setText(message);
		}
		
		// 情報表示系を更新
		c_info.updateType();
		c_calendarpoint.updateText();
		
		// モーダルに設定
		setModal(true);
		
		// サウンドの設定
		opensid = 1029;
		closesid = 1023;
	}

	/**
	 * カレンダー画面表示
	 * @param kwt KWTマネージャ
	 */
	public void show(KWTManager kwt){
		super.show(kwt, true);
	}
	
	//=========================================================================================
	// カレンダーポイントを更新	※カレンダーポイント交換後に呼び出される
	//=========================================================================================
	public void updateCalendarPoint(){
		
		// カレンダーポイントを更新
		calendarpoint = getCalendarPoint();
		
		// カレンダーポイントの表示を更新
		c_calendarpoint.updateText();
	}

	//=========================================================================================
	// ログイン時間を更新
	//=========================================================================================
	public void updateLoginTime(){
		// Public entry that refreshes the countdown from the server.
		setLoginTime();
	}
	
	//=========================================================================================
	// ログイン時間を設定	
	//=========================================================================================
	private void setLoginTime(){
		// Fetches three seconds-since-midnight values from the server and turns them into the
		// countdown nextsec. On an exception the fields keep their earlier values.
		GetAmped2 amped = GetAmped2.getAmped2();
		try{
			// 前回の報酬を受け取った次の時間の秒と現在の秒を取得
			int[] time = (int[])amped.command("get_logintimerewardtimes" , null);
			
			// 時間を設定
			if(time!=null){

				// 時間を設定
				startsec = time[0];					// 起動した秒数（サーバー時間の0:00からの秒数）
				getitemsec = time[1];				// 報酬を受け取った秒数（サーバー時間の0:00からの秒数）
				nowloginsec = time[2];				// 現在の秒数（サーバー時間の0:00からの秒数）
				
				// 残りの秒数を計算
				int nextlogintime = startsec + CalendarData.getLoginTimeNextOrder(startsec, getitemsec, nowloginsec);	// 次の報酬を受けとる秒数（サーバー時間の0:00からの秒数）
				// CalendarData gives the offset from startsec to the next reward. Example:
				// startsec 36000, offset 3600, now 38000 gives next 39600 and diff 1600, so
				// nextsec becomes 1600. A diff of zero or less clamps to 0, meaning a reward is
				// ready.
				int diff = nextlogintime - nowloginsec;
				if(diff<=0){
					nextsec = 0;
				}else{
					nextsec = diff;
				}
				if(nextsec<0){
					nextsec = 0;
				}

			}else{
				// A null reply marks the countdown as failed; updateFrame leaves -2 untouched and
				// InfoPanel hides the timer.
				nextsec = -2;
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//=========================================================================================
	// 閉じる
	//=========================================================================================
	void close(){
		end();
	}
	
	//=========================================================================================
	// アクションイベントの処理
	//=========================================================================================
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Consumed so the click is not handled again further up.
		e.consume();

		// 閉じる
		if(src==close){
			close();
		}
	}
	
	//=========================================================================================
	// ポイント交換ポップアップを表示	
	//=========================================================================================
	void showPointTradePopup(){
		// The board is disabled for the span of the popup's show call and enabled again after it
		// returns.
		setEnabled(false);
		// The size of info list 4 is the number of tradeable items. It picks both the
		// "e:pointitem" panel variant and how many ItemSet slots the popup builds.
		PointTradePopup pointtrade = new PointTradePopup(CalendarData.getInfoListSize(4));
		pointtrade.show(getKWTManager());
		setEnabled(true);
	}
	
	//=========================================================================================
	// ログイン時間ポップアップを表示	
	//=========================================================================================
	void showLoginTimeItemPopup(UserItems.TerminableItem[] reward){
		setEnabled(false);
		// Splits the remaining seconds for the popup. Example: 3725 gives 1 hour, 2 minutes, 5
		// seconds.
		int hour = nextsec / 3600;
		int min = nextsec / 60 % 60;
		int sec = nextsec % 60;
		LoginTimeItemPopup logintime = new LoginTimeItemPopup(hour,min,sec,reward,getKWTManager());
		logintime.show(getKWTManager());
		setEnabled(true);
	}
	
	//=========================================================================================
	// 告知用メッセージを取得	
	//=========================================================================================
	public String getCalendarAdminMessage(){
		GetAmped2 amped = GetAmped2.getAmped2();
		// Reads the message from the calendar info held by GetAmped2. Only a length above zero
		// counts as a real message.
		String msg = amped.getCalendarInfo().getAdminMessage();
		if(msg.length()>0){
			return msg;
		}
		return GameSetting.getSetting().calendar.adminMessage;
	}
	
	//=========================================================================================
	// カレンダーポイントを取得
	//=========================================================================================
	private int getCalendarPoint(){
		GetAmped2 amped = GetAmped2.getAmped2();
		try{
			// The server reply is unboxed from Integer. Any failure, including a failed cast,
			// yields 0 points.
			return (Integer)amped.command("get_calendarpoint" , null);
		}catch(Exception ex){
			ex.printStackTrace();
			return 0;
		}
	}
	//=========================================================================================
	// カレンダーパネル	
	//=========================================================================================
	class CalendarPanel extends MouseAdaptor{
		// カレンダーパネル
		Container cnt;
		/**
		 * All per-cell arrays are indexed by grid cell 0..41, not by day of month, and filled in
		 * setContainer from children named "day0".."day41".
		 */
		Container[] day;			// 日付パネル
		Container[] today;			// 本日パネル
		Container[] gat;			// トーナメントが配信された日のパネル
		Container[] login;			// ログインポイントがもらえる日のパネル
		Container[] duel;			// 大会が配信された日のパネル
		Container[] street;			// ストリートが配信された日のパネル
		Container[] guardian;		// 防衛が配信された日のパネル
		Container[] loginpresent;	// 本日ログインプレゼントがもらえる場合	
		Container[] login_off;		// ログインポイントの配信なしパネル
		Container[] gat_off;		// トーナメントが配信されていない日のパネル
		Container[] duel_off;		// 大会の配信なし
		Container[] guardian_off;	// ギルド防衛の配信なし 
		Container[] street_off;		// ストリートの配信なし
		
		TextFigure[] date;			// 日付
		TextFigure year;			// 年
		
		Container c_monthtab;		// 月タブ	
		Container[] monthtab;		// 月タブ
		TextFigure[] month;			// 月	
		
		/**
		 * The four tabs hold the months from two before to one after the month given to
		 * updateSelectTab; tab 2 is the current month.
		 */
		static final int TAB_NUM = 4;	// タブの数
		int previndex;					// 選択しているタブの番号
		/**
		 * Each entry is set to the first of its month, so only YEAR and MONTH are read from it.
		 */
		Calendar[] select = new Calendar[TAB_NUM];	// 各タブの月
		
		//===================================================================================================
		// コンストラクタ
		//===================================================================================================
		public CalendarPanel(){
			// Every tab gets its own calendar instance so updateSelectTab can shift each one
			// separately.
			for(int i=0; i<TAB_NUM; i++){
				select[i] = ServerTime.getCalendarInstance();
			}
			// Starts on tab 2, which updateSelectTab fills with the current server month.
			previndex = 2;
		}

		//===================================================================================================
		// コンテナの設定
		//===================================================================================================
		void setContainer(Container c){
			// The c_monthtab frame index equals the selected tab number; selectTab keeps the two
			// in step.
			cnt = c;
			cnt.addMouseListener(this);
			c_monthtab = (Container)findNamedComponent("c_monthtab" , cnt);
			c_monthtab.skipFrameTo(previndex);
			
			// カレンダー用パネルの取得
			updateSelectTab(ServerTime.getYear(), ServerTime.getMonth());
			// 42 cells give six rows of seven days, enough for any month's leading days, its days
			// and trailing days.
			day = new Container[42];
			date = new TextFigure[day.length];
			today = new Container[day.length];
			gat = new Container[day.length];
			login = new Container[day.length];
			duel = new Container[day.length];
			street = new Container[day.length];
			guardian = new Container[day.length];
			loginpresent = new Container[day.length];
			
			login_off = new Container[day.length];
			gat_off = new Container[day.length];
			duel_off = new Container[day.length];
			guardian_off = new Container[day.length];
			street_off = new Container[day.length];
			
			for(int i=0; i<day.length; i++){
				day[i] = (Container)findNamedComponent("day"+i , cnt);
				day[i].addMouseListener(cnt);
				date[i] = (TextFigure)findNamedFigure("date" , day[i]);
				Container mark = (Container)findNamedComponent("mark" , day[i]);	// もらえるポイントの確認
				today[i] = (Container)findNamedComponent("today" , mark);
				gat[i] = (Container)findNamedComponent("gat" , mark);
				login[i] = (Container)findNamedComponent("login" , mark);
				duel[i] = (Container)findNamedComponent("duel" , mark);
				street[i] = (Container)findNamedComponent("street" , mark);
				guardian[i] = (Container)findNamedComponent("guardian" , mark);
				loginpresent[i] = (Container)findNamedComponent("loginpresent" , mark);
				// もらえるポイントが配信されていないか確認
				mark = (Container)findNamedComponent("mark_off" , day[i]);		
				login_off[i] = (Container)findNamedComponent("login_off" , mark);
				gat_off[i] = (Container)findNamedComponent("gat_off" , mark);
				duel_off[i] = (Container)findNamedComponent("duel_off" , mark);
				guardian_off[i] = (Container)findNamedComponent("guardian_off" , mark);
				street_off[i] = (Container)findNamedComponent("street_off" , mark);
			}
			// Fills the grid only after every cell array is built, since setDay writes into all of
			// them.
			updateDays();
			
			// 選択している年の表示を取得
			year = (TextFigure)findNamedFigure("year" , cnt);	
			
			// 月タブの取得
			monthtab = new Container[TAB_NUM];
			month = new TextFigure[monthtab.length];
			// Each tab's label figure is named "month" inside its own "monthtabN" container.
			for(int i=0; i<monthtab.length; i++){
				monthtab[i] = (Container)findNamedComponent("monthtab"+i , cnt);
				monthtab[i].setControlPosOffset(9, 0);
				monthtab[i].setCursor(KWTManager.getLibrary().getCursor("finger"));
				month[i] = (TextFigure)findNamedFigure("month" , monthtab[i]);
			}
			
			// 選択中のタブを表側へする
			monthtab[convertTabIndex(previndex,previndex)].skipFrameTo(1.0f);
			updateMonthTab(previndex);
		}
		
		//===================================================================================================
		// 日付から曜日を計算する(0~6)
		//===================================================================================================
		int getWeekofDay(int y, int m, int d){
			// Formula for the weekday with January and February counted as months 13 and 14 of the
			// year before. It returns 0 for Sunday through 6 for Saturday; for example, 2024-03-01
			// gives 2530-20+5+9+1 = 2525, and 2525 % 7 = 5, a Friday.
			if( m == 1 ){ y--; m = 13; }
			else if(m == 2){ y--; m = 14; }
			return (5*y/4-y/100+y/400+(26*m+16)/10+d)%7;
		}
		
		//===================================================================================================
		// 月の最終日を計算する
		//===================================================================================================
		int getLastDay(int y, int m){
			// Takes a 1-based month and returns its day count. February adds isLeapYear's 0 or 1,
			// and any month outside 1..12 returns 0.
			int d=0 ;
			int[] last= { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 } ;

			if(m==2) d = last[m-1]+isLeapYear(y);
			else if(m>=1 && m<=12) d = last[m-1];
			return d;
		}
				
		//===================================================================================================
		// 閏年の判定（2月の日数）
		//===================================================================================================
		int isLeapYear(int y){
			int rc=0 ;
			// 4の倍数：閏年（ただし、100の倍数ではない。それが400の倍数なのならば閏年）
			if((y%4)==0) if((y%100)!=0 || (y%400)==0) rc=1 ;
			return rc;
		}
		
		//===================================================================================================
		// カレンダーのログインが出来たか等を取得
		//===================================================================================================
		public int[] getCalendarAction(){
			// Asks the server for one int per day of the selected tab's month. MONTH is sent
			// 0-based, and the reply is null if the command throws.
			GetAmped2 amped = GetAmped2.getAmped2();

			int[] action = null;
			try {
				action = (int[])amped.command("get_calendarflag",new Object[]{
					new Integer(select[previndex].get(Calendar.YEAR)),
					new Integer(select[previndex].get(Calendar.MONTH))
				});
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return action;
		}
		
		//===================================================================================================
		// 各日付を更新
		//===================================================================================================
		void updateDays(){
			
			// 対象の月の曜日を計算
			int y = select[previndex].get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, so one is added to get the 1-based month that
			// getWeekofDay and getLastDay expect.
			int m = select[previndex].get(Calendar.MONTH)+1;
			// The weekday of the 1st is also the number of leading cells taken by the previous
			// month in a grid whose rows start on Sunday.
			int week = getWeekofDay(y, m, 1);
			int end = getLastDay(y, m);
			
			// 表示してる月の前月の日を取得
			Calendar cal = ServerTime.getCalendarInstance();
			// Setting the 0-based month to the 1-based number m lands on the next month; stepping
			// back one month gives a 0-based value equal to the 1-based previous month. Example:
			// m=3 sets April, back to March, MONTH=2, and getLastDay(y, 2) gives February's
			// length. For January the value is 0, mapped to 12.
			cal.set(y, m, 1);
			cal.add(Calendar.MONTH,-1);
			int prevEnd = cal.get(Calendar.MONTH);
			// 1月の場合、前月は12月
			prevEnd = getLastDay(y, prevEnd==0 ? 12 : prevEnd);
			
			// 前月の日付
			int i=0, n=1;
			// Leading cells count up to the previous month's last day. Example: week 5 and prevEnd
			// 29 give 25, 26, 27, 28, 29.
			while(n<=week){
				setDay(i, prevEnd-week+n, false);
				i++;n++;
			}
			
			// ログインできた日を取得
			int[] flag = getCalendarAction();
			// 当月の日付
			n=1;
			// flag[n-1] is the day n bitmask; with no server reply every day gets 0, showing no
			// rewards received.
			while(n<=end){
				setDay(i, n, flag==null?0:flag[n-1]);
				i++;n++;
			}
			
			// 翌月の日付
			n=1;
			// Trailing cells restart at 1 and run until all 42 cells are filled.
			while(i<day.length){
				setDay(i, n, false);
				i++;n++;
			}
		}
		
		//===================================================================================================
		// 日付を設定（月の1日を開始日とする）	※日付を選択可能か否かを設定
		//===================================================================================================
		void setDay(int index, int dayNum, boolean visible){
			// Used for the other months' cells, always with false here: frame 0, no cursor,
			// disabled, and the "off" marks switched by the "markoffDisable" method. Each "_off"
			// mark is still set visible whenever its reward's point value in GameSetting is
			// nonzero.
			day[index].skipFrameTo(visible?1:0);
			date[index].setText(""+dayNum);
			date[index].reduceStrWidth();
			day[index].setEnabled(visible);
			day[index].setCursor(visible?KWTManager.getLibrary().getCursor("finger"):null);
			GameSetting set = GameSetting.getSetting();
			day[index].performMethod(visible?"markoffEnable":"markoffDisable");
			login_off[index].setVisible(set.calendar.loginpoint!=0);
			gat_off[index].setVisible(set.calendar.tournamentpoint!=0);
			duel_off[index].setVisible(set.calendar.duelpoint!=0);
			guardian_off[index].setVisible(set.calendar.guardianpoint!=0);
			street_off[index].setVisible(set.calendar.streetpoint!=0);
		}
		
		//===================================================================================================
		// 日付を設定（月の1日を開始日とする）
		//===================================================================================================
		void setDay(int index, int dayNum, int flag){
			
			// ビットごとの報酬チェック
			final int LOGIN = 0x01;
			final int TOURNAMENT = 0x02;
			final int DUEL = 0x04;
			final int GUARDIAN = 0x08;
			final int STREET = 0x10;
			
			// 日付の設定
			boolean loginOn = (LOGIN & flag)!=0;
			// Each flag bit marks one received reward. Example: flag 0x05 sets LOGIN and DUEL, so
			// the cell uses frame 2 and shows the login and duel marks.
			day[index].skipFrameTo(loginOn?2:1);			// ログインポイントをもらったか否か
			date[index].setText(""+dayNum);
			date[index].reduceStrWidth();
			
			// 本日の装飾を付加
			int y =select[previndex].get(Calendar.YEAR);
			int m =select[previndex].get(Calendar.MONTH);
			// Compares against the server's year, 0-based month and date. The today frame 3
			// overrides the login frame chosen above.
			today[index].setVisible(y==ServerTime.getYear() &&
					m==ServerTime.getMonth() && ServerTime.getDate()==dayNum);
			if(today[index].isVisible()){
				day[index].skipFrameTo(3);
				today[index].performMethod("play");
			}
			
			// ポイントの表示/非表示
			GameSetting set =GameSetting.getSetting();
			// 配信されていない報酬のビットを立てる
			int off = (( set.calendar.loginpoint==0   ?LOGIN:0x00) |(set.calendar.tournamentpoint==0? TOURNAMENT:0x00)|	
					   (set.calendar.duelpoint==0 ? DUEL:0x00) |(set.calendar.guardianpoint==0?GUARDIAN:0x00)| (set.calendar.streetpoint==0?STREET:0x00) );
			// For a reward that is given out, its "_off" mark is shown (the not-received look),
			// and the received mark below is drawn on top when its flag bit is set.
			day[index].performMethod("markoffEnable");
			login_off[index].setVisible((off & LOGIN)==0);
			gat_off[index].setVisible((off & TOURNAMENT)==0);
			duel_off[index].setVisible((off & DUEL)==0);
			guardian_off[index].setVisible((off & GUARDIAN)==0);
			street_off[index].setVisible((off & STREET)==0);

			// 各報酬がもらえたか否かの表示/非表示
			gat[index].setVisible((flag & TOURNAMENT)!=0 && (off & TOURNAMENT)==0);
			// The login mark also plays or hides its animation, unlike the other marks, which are
			// only shown or hidden.
			login[index].setVisible(loginOn && (off & LOGIN)==0);
			login[index].performMethod(loginOn?"play":"hide");
			duel[index].setVisible((flag & DUEL)!=0 && (off & DUEL)==0);
			street[index].setVisible((flag & STREET)!=0 && (off & STREET)==0);
			guardian[index].setVisible((flag & GUARDIAN)!=0 && (off & GUARDIAN)==0);
			
			// ログインプレゼントがもらえる日か確認
			boolean showinfo= CalendarData.getLoginPresent(y,m,dayNum)!=null;
			// Only days that have a login present become enabled, which is what lets mouseEntered
			// show that day's present in the info panel.
			day[index].setEnabled(showinfo);
			day[index].setCursor(showinfo?KWTManager.getLibrary().getCursor("finger"):null);
			loginpresent[index].setVisible(showinfo);	
			loginpresent[index].performMethod(showinfo?"play":"hide");
		}
		
	
		//===================================================================================================
		// 月のタブを更新 
		//===================================================================================================
		void updateMonthTab(int tabframe){
			// tabframe is the selected tab. Each tab's month text goes to the slot convertTabIndex
			// gives, so the selected tab's month sits in slot 0.
			GameSetting set = GameSetting.getSetting();
			
			// 選択している年を表示
			year.setText(""+select[previndex].get(Calendar.YEAR));
		
			// タブに表示される月を設定
			int[] index = new int[TAB_NUM];
			// The slots for all four tabs are worked out first, then filled in the next loop.
			for(int i=0; i<index.length; i++){		
				index[i] = convertTabIndex(i,tabframe);
			}	
			for(int i=0; i<TAB_NUM; i++){
				// The localized label receives the 1-based month number of tab i.
				month[index[i]].setText(set.getLocalText("$calendar.label.month", select[i].get(Calendar.MONTH)+1));
			}
		}
		
		//===================================================================================================
		// 選択されている月の情報を更新 
		//===================================================================================================
		void updateSelectTab(int selYear, int selMonth){
			// Must run before updateDays and updateMonthTab, which read these calendars.
			for(int i=0; i<TAB_NUM; i++){
				// The day is moved to 1 first, so a date like the 31st cannot spill into the
				// following month when the month is changed.
				select[i].set(Calendar.DAY_OF_MONTH, 1);	// 1日に合わせる
				select[i].set(Calendar.YEAR, selYear);
				// Tabs get offsets -2, -1, 0 and +1 from selMonth; a value outside 0..11 relies on
				// Calendar moving it into the neighbouring year, so January with tab 0 becomes
				// November of the previous year.
				select[i].set(Calendar.MONTH, selMonth + (i-2));
			}
		}
		
		
		//===================================================================================================
		// 選択してるタブの変更 
		//===================================================================================================
		void selectTab(int i){
			// Reselecting the current tab does nothing, so the grid is not refetched from the
			// server.
			if(previndex==i){
				return;
			}
			previndex = i;
			// All tab frames reset to 0 before the selected one is raised, since any of them could
			// have been the front one.
			c_monthtab.skipFrameTo(previndex);
			for(int n=0; n<monthtab.length; n++){
				// Frame 0 is the back state for every tab.
				monthtab[n].skipFrameTo(0);
			}
			// 選択中のタブを表側へする
			monthtab[convertTabIndex(previndex,previndex)].skipFrameTo(1.0f);
			updateMonthTab(previndex);
			updateDays();
		}
		
		//===================================================================================================
		// タブの番号と選択中のタブからタブの表示位置を取得
		//===================================================================================================
		int convertTabIndex(int tab, int tabframe){	// タブの番号、選択中のタブ
			 
			// Maps a tab number to its drawing slot for the selected tab. Frame 0 is the identity,
			// frame 1 swaps 0 and 1, frame 2 swaps 0 and 2, and frame 3 reverses all four, so the
			// selected tab always goes to slot 0. A frame outside 0..3 leaves the number
			// unchanged.
			int frame = tabframe;
			int result = tab;
			if(frame<0){
				result = tab;
			}
			
			switch(frame){
				case 0:	// 何も変更なしの場合
					result = tab;
					break;
				case 1:
					switch(tab){
					case 0: result = 1;  break;
					case 1: result = 0;  break;
					case 2: result = 2;  break;
					case 3: result = 3;  break;
					}
					break;
				case 2:
					switch(tab){
					case 0: result = 2;  break;
					case 1: result = 1;  break;
					case 2: result = 0;  break;
					case 3: result = 3;  break;
					}
					break;
				case 3:
					switch(tab){
					case 0: result = 3;  break;
					case 1: result = 2;  break;
					case 2: result = 1;  break;
					case 3: result = 0;  break;
					}
					break;
			}
			
			return result;
		}
		
		
		//===================================================================================================
		// タブの表示位置と選択中のタブからタブの番号を取得 
		//===================================================================================================
		int convertTabNumber(int tab, int tabframe){		// タブの表示位置、選択中のタブ
			// Holds the same table as convertTabIndex. Each mapping only swaps pairs, so applying
			// it again turns a slot back into its tab number; mousePressed relies on this.
			int frame = tabframe;
			int result = tab;
			if(frame<0){
				result = tab;
			}
			switch(frame){
				case 0:	// 何も変更なしの場合
					result = tab;
					break;
				case 1:
					switch(tab){
					case 0: result = 1;  break;
					case 1: result = 0;  break;
					case 2: result = 2;  break;
					case 3: result = 3;  break;
					}
					break;
				case 2:
					switch(tab){
					case 0: result = 2;  break;
					case 1: result = 1;  break;
					case 2: result = 0;  break;
					case 3: result = 3;  break;
					}
					break;
				case 3:
					switch(tab){
					case 0: result = 3;  break;
					case 1: result = 2;  break;
					case 2: result = 1;  break;
					case 3: result = 0;  break;
					}
					break;
			}
			
			return result;
		}
		
		
		
		//===================================================================================================
		// マウスイベント処理
		//===================================================================================================
		public void mousePressed(MouseEvent e){
			// A click on a tab's slot is turned back into the tab number before selecting.
			// Example: with tab 2 selected, slot 0 maps to tab 2 and slot 2 to tab 0.
			Object src = e.getSource();
			
			// 選択するタブを変更
			for(int i=0; i<monthtab.length; i++){
				if(src==monthtab[i]){
					selectTab(convertTabNumber(i,previndex));
					break;
				}
			}
		}
		
		public void mouseEntered(MouseEvent e){
			// Hovering a grid cell puts that date into c_info and switches it to the login-present
			// info view.
			Object src = e.getSource();
			for(int i=0; i<day.length; i++){
				// どの日付の上にマウスポインタがあるのか取得
				if(src==day[i]){
					// 更新されていなければ更新
					int y = select[previndex].get(Calendar.YEAR);
					int m = select[previndex].get(Calendar.MONTH);
					// The cell's day is read back from its displayed text. Refreshing is skipped
					// when the hovered date equals the one already shown, so moving within one
					// cell does not rebuild the icons.
					if(!(c_info.prevLoginpresent.get(Calendar.YEAR)==y && c_info.prevLoginpresent.get(Calendar.MONTH)==m
							&& c_info.prevLoginpresent.get(Calendar.DAY_OF_MONTH)==Integer.parseInt(date[i].getText()))){
						c_info.showloginpresentinfo =true;
						// Stored with the selected tab's 0-based month, the same form
						// CalendarData.getLoginPresent takes.
						c_info.prevLoginpresent.set(y, m, Integer.parseInt(date[i].getText()));
						c_info.updateType();
					}
					break;
				}
			}
		}
		
		public void mouseExited(MouseEvent e){
			// Leaving any cell drops the hover view and lets updateType fall back to the next type
			// by priority.
			Object src = e.getSource();
			for(int i=0; i<day.length; i++){
				// どの日付の上にマウスポインタがあるのか取得
				if(src==day[i]){
					// 初期日付に戻す
					c_info.showloginpresentinfo =false;
					// Moved off any real date so the next hover always counts as a change.
					c_info.prevLoginpresent.set(-1, -1, -1);
					c_info.updateType();
					break;
				}
			}
		}
		
		private void prevTab(){
			// Adds length-1 before the modulo so tab 0 wraps to 3 and the value never goes
			// negative.
			int next = (previndex+monthtab.length-1) % monthtab.length;
			selectTab(next);
		}
		
		private void nextTab(){
			// Tab 3 wraps back to 0.
			int next = (previndex+1) % monthtab.length;
			selectTab(next);
		}
		

	}
	
	
	//=========================================================================================
	// 本日パネル
	//=========================================================================================
	class TodayPanel extends MouseAdaptor{
		
		/**
		 * cnt is the today panel's container and click its click indicator.
		 */
		private Container cnt,click;
		
		//=====================================================================================
		// コンテナの設定 
		//=====================================================================================
		void setContainer(Container c){
			
			// コンテナの取得
			cnt = c;
			// The mouse listener only plays a click sound; updateLoginPresent removes the cursor
			// and hides the click mark.
			cnt.addMouseListener(this);
			
			// 現在の日付を表示用文字列に変換
			GameSetting set = GameSetting.getSetting();
			((TextFigure)findNamedFigure("year" , cnt)).setText(set.getLocalText("$calendar.label.year" , ServerTime.getYear()));
			// The monthdate format takes the 1-based month and the day of month.
			String fmt = set.getLocalText("$calendar.label.monthdate");
			((TextFigure)findNamedFigure("monthdate" , cnt)).setText(String.format(fmt , ServerTime.getMonth()+1 , ServerTime.getDate()));
			
			// 連続ログインの表示する/しないを決定
			TextFigure continuouslogin = (TextFigure)findNamedFigure("continuouslogin" , cnt);
			// A streak of one day, the default, hides the continuous-login label.
			if(logindays>1){
				continuouslogin.setText(set.getLocalText("$calendar.label.continuouslogin" , logindays));

			}else{
				continuouslogin.setVisible(false);
			}											
			
			// クリック表示の取得
			click = (Container)findNamedComponent("click" , cnt);
			
			// 本日ログインプレゼントがもらえるかの設定
			updateLoginPresent();
		}
		
		//=====================================================================================
		// 本日ログインプレゼントがもらえるかの設定 
		//=====================================================================================
		private void updateLoginPresent(){
			// クリックは出さず、枠の色だけを変更
			cnt.setCursor(null);
			// The frame is reset to 0 and the cursor is removed, so the panel is left without a
			// click cue.
			click.performMethod("hide");
			cnt.skipFrameTo(0);
		}
		
		//=====================================================================================
		// マウスリスナー
		//=====================================================================================
		public void mousePressed(MouseEvent e){
			// Only a sound is played; clicking this panel does nothing else.
			playSound(1029);	// クリック音（通常）
		}
		
		public void mouseEntered(MouseEvent e){
		}
		
		public void mouseExited(MouseEvent e){
		}
		
	}
	
	//=========================================================================================
	// カレンダーポイントパネル
	//=========================================================================================
	class CalendarPoint extends MouseAdaptor{
		
		/**
		 * cnt is the points container; click is its animated "click here" mark.
		 */
		Container cnt,click;
		
		//=====================================================================================
		// コンテナの設定 
		//=====================================================================================
		void setContainer(Container c){
			// The container always has the finger cursor and a listener, so it is clickable even
			// with too few points; the popup then reports the lack.
			cnt = c;
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			
			// クリック表示の表示を設定
			click = (Container)findNamedComponent("click" , cnt);
		}
		
		//=====================================================================================
		// テキストの更新 
		//=====================================================================================
		public void updateText(){
			// Redraws the point text and the hint below it from the outer calendarpoint field, so
			// callers must refresh that field first.
			GameSetting set = GameSetting.getSetting();
			
			// 次のアイテム交換数を更新
			int nextorder = CalendarData.getNextActionPointOrder(calendarpoint);
			// nextorder is the next threshold for the current points, from CalendarData; the point
			// format takes the points and that threshold.
			String fmt = set.getLocalText("$calendar.label.calendarpoint.value");
			((TextFigure)findNamedFigure("point", cnt)).setText(String.format(fmt, calendarpoint,nextorder));
			
			// 交換可能アイテムの表示を設定
			String text = "";
			// Four cases in order: at or past the next threshold; in the countdown range, where
			// the remaining gap is shown; past the minimum cost; or too few points, where the
			// click mark is hidden.
			if(calendarpoint>=nextorder){
				text = set.getLocalText("$calendar.label.getitem2");
				click.performMethod("play");
			}else if(CalendarData.isActionPointCountdown(calendarpoint)){
				// Example: 70 points toward a threshold of 100 passes 30 to the label. The click
				// mark still plays when 70 is at least the minimum cost.
				text = set.getLocalText("$calendar.label.getitem1" , nextorder-calendarpoint);
				if(calendarpoint>=CalendarData.getActionPointOrderMin()){
					click.performMethod("play");
				}
			}else if(calendarpoint>=CalendarData.getActionPointOrderMin()){
				text = set.getLocalText("$calendar.label.getitem2");
				click.performMethod("play");
			}else{
				// The only case that hides the click mark explicitly.
				text = set.getLocalText("$calendar.label.getitem0");
				click.performMethod("hide");
			}
			((RichTextFigure)findNamedFigure("desc", cnt)).setText(text);
		}
		
		//=====================================================================================
		// マウスリスナー
		//=====================================================================================
		public void mousePressed(MouseEvent e){
			// The board is disabled while the trade popup is shown; see showPointTradePopup.
			playSound(1029);	// クリック音（通常）
			cnt.performMethod("blink");
			// The popup reads calendarpoint when built, so the value shown is whatever was last
			// loaded into that field.
			showPointTradePopup();
		}
		
		public void mouseEntered(MouseEvent e){
			cnt.skipFrameTo(1.0f);
		}
		
		public void mouseExited(MouseEvent e){
			cnt.skipFrameTo(0.0f);
		}
		
	}
	
	
	//=========================================================================================
	// 下部パネル
	//=========================================================================================
	class InfoPanel extends MouseAdaptor{
		// インフォメーションの設定
		public static final int LOGIN_TIME = 0;				// ログイン時間
		/**
		 * These values are also frame numbers of the info container, so updateType can move the
		 * frame straight to the type and mouse handlers can test frame NO_INFO.
		 */
		public static final int COMEBACK_TIME = 1;			// カムバック時間
		public static final int LOGIN_PRESENT = 2;			// ログインプレゼント
		public static final int LOGIN_PRESENT_INFO = 3;		// ログインプレゼントの確認
		public static final int NO_INFO = 4;				// 情報なし
		
		/**
		 * True while the mouse is over a login-present day in the grid; it takes the highest
		 * priority in updateType.
		 */
		boolean showloginpresentinfo;				// 現在、マウスがポインタした情報表示状態	
		Calendar prevLoginpresent;					// 確認時の日付
		/**
		 * Date of the claimable present, copied in by updateNextLoginPresent and shown by
		 * updateLoginPresentDesc.
		 */
		Calendar getLoginpresent;					// もらえれるログインプレゼントの日付
		
		Container cnt,click,info;
		Container c_time;
		TextFigure timecount;
		RichTextFigure loginpresentdesc;
		
		TextFigure day;									// 日付
		ItemIconBoard2 icon;							// 報酬アイテムアイコンボード
		
		/**
		 * -1 means no type has been chosen yet, so the first updateType with nothing else to show
		 * enters the LOGIN_TIME branch and enables the container.
		 */
		int type = -1;											// 現在の表示タイプ
		
		//=====================================================================================
		// コンテナの設定 
		//=====================================================================================
		void setContainer(Container c){
			// The container starts disabled; updateType or the comeback/present updates enable it
			// once a type needs clicks.
			cnt = c;
			cnt.addMouseListener(this);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			cnt.setEnabled(false);
			info = (Container)findNamedComponent("info", cnt);
			
			// クリック表示の表示を設定
			click = (Container)findNamedComponent("click" , cnt);
			
			// 時間の表示を設定
			c_time = (Container)findNamedComponent("c_time" , cnt);
			timecount = (TextFigure)findNamedFigure("time", c_time);
			
			// ログインプレゼントの日付表示を設定
			day = (TextFigure)findNamedFigure("day", cnt);
			
			// アイテムアイコンボード設定
			icon = (ItemIconBoard2)findNamedComponent("icon", cnt);
			
			Container c_loginpresent = (Container)findNamedComponent("c_loginpresent" , cnt);
			
			// ログインプレゼント説明設定
			loginpresentdesc = (RichTextFigure)findNamedFigure("desc", c_loginpresent);
			
			// 事前にログインプレゼント確認をするための日付保持	本日にする
			prevLoginpresent  = ServerTime.getCalendarInstance();
			// Both calendars start on today's server date and are later changed in place with set,
			// so they are never null after this method.
			getLoginpresent =  ServerTime.getCalendarInstance();
		}
		
		//=====================================================================================
		// 表示タイプを設定する	○優先順位をタイプの順番で付ける(インフォメーションなし以外)
		//=====================================================================================
		public void updateType(){
			
			// 優先順位に従い、表示タイプを確定させる
			if(showloginpresentinfo){
				// Priority runs hover info, comeback, login present, then login time. The
				// LOGIN_TIME branch only enables the container when coming from another type.
				type = LOGIN_PRESENT_INFO;
			}else if(comebackpresent){
				type = COMEBACK_TIME;
			}else if(loginpresentday!=null){
				type = LOGIN_PRESENT;
			}else if(type!=LOGIN_TIME){
				type = LOGIN_TIME;
				cnt.setEnabled(true);
				cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			}
				
			// 確定したタイプの表示へ移動
			info.skipFrameTo(type);
			
			// 表示タイプ別に情報更新を行う
			updateTimeCount(nextsec);
			// Every updater is called, but each returns early unless its own type is active, so
			// only the chosen view is refreshed.
			updateComeback();
			updateLoginPresent();
			updateLoginPresentInfo();
	
			// カムバック・ログインプレゼントも無い場合、有効表示は行わない
			GameSetting set = GameSetting.getSetting();
			// With no comeback, no present, no hover, and empty info lists 0 and 1, the frame is
			// forced to NO_INFO. That turns off the mouse handlers, although type keeps its chosen
			// value.
			if(loginpresentday==null && !comebackpresent && set.calendar.infolist[0]==null && set.calendar.infolist[1]==null && !c_info.showloginpresentinfo){
				c_info.info.skipFrameTo(NO_INFO);
				click.performMethod("hide");
			}
			
		}
		
		//=====================================================================================
		// ログイン時間の残り時間を表示 
		//=====================================================================================
		public void updateTimeCount(int nextsec){
			
			// ログイン時間以外の場合は何もしない
			if(type!=LOGIN_TIME){
				return;
			}
			
			// 時間表示の表示状態を設定
			cnt.setVisible(nextsec>=0);
			c_time.skipFrameTo(nextsec==0?1:0);
			
			// 時間文字列の設定
			if(nextsec>0){
		
				// 残り時間を表示用文字列に変換
				GameSetting set = GameSetting.getSetting();
				String fmt = set.getLocalText("$calendar.label.next.time");
				// Example: 3725 seconds gives hour 1, min 2, sec 5.
				int hour = nextsec/3600;
				int min = nextsec/60 % 60;
				int sec = nextsec % 60;
				if(hour==0){
					// 時間がない場合は分と秒のみ表す
					int index = fmt.indexOf("%d");
					// With no hours, everything through the first "%d" is cut, then everything
					// before the second, so only the minute and second fields stay. Example: "%dh
					// %dm %ds" becomes "%dm %ds". A format with no "%d" is left as is.
					if(index!=-1){
						fmt = fmt.substring(index+2);
					}
					index = fmt.indexOf("%d");
					if(index!=-1){
						fmt = fmt.substring(index);
					}
				// The trimmed format receives only minutes and seconds.
				timecount.setText(String.format(fmt , min, sec));
				}else{
					timecount.setText(String.format(fmt , hour, min, sec));
				}
			}
				
			// クリックが表示になっていない場合は、表示状態にする
			if(nextsec==0 && !click.isAnimating()){
				// The click mark starts playing at 0 and is hidden again if a later countdown is
				// positive. Checking isAnimating avoids restarting it on every tick.
				click.performMethod("play");
			}else if(nextsec>0 && click.isAnimating()){
				click.performMethod("hide");
				
			}
			
		} 
		
		//=====================================================================================
		// カムバック報酬の表示設定
		//=====================================================================================
		public void updateComeback(){
			
			// カムバック以外の場合、更新しない
			if(type!=COMEBACK_TIME){
				// Runs only for the comeback view.
				return;
			}
			
			// コンテナを有効にし、クリックを出す
			if(comebackpresent && !cnt.isEnabled()){
				// The enabled check makes this run once: the first call plays the click mark and
				// enables the panel, later calls return.
				click.performMethod("play");
				cnt.setEnabled(true);
				cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			}else{
				return;
			}
		}
		
		//=====================================================================================
		// ログインプレゼント報酬の表示設定
		//=====================================================================================
		public void updateLoginPresent(){
			
			// ログインプレゼント以外の場合、更新しない
			if(type!=LOGIN_PRESENT){
				return;
			}
			
			// コンテナを有効にし、クリックを出す
			if(loginpresentday!=null && !cnt.isEnabled()){
				// Same one-time enabling as updateComeback, and it also writes the present's date
				// into the description.
				click.performMethod("play");
				cnt.setEnabled(true);
				cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
				// Uses getLoginpresent, which updateNextLoginPresent sets from the server's date.
				updateLoginPresentDesc();
				
			}else{
				return;
			}
		}
		
		//=====================================================================================
		// ログインプレゼントの説明の更新
		//=====================================================================================
		public void updateLoginPresentDesc(){
			// Skipped when the date calendar does not exist yet.
			if(getLoginpresent==null){
				return;
			}
			GameSetting set = GameSetting.getSetting();
			// The description format takes the 1-based month and the day of month.
			String fmt = set.getLocalText("$calendar.desc.login.present");
			loginpresentdesc.setText(String.format(fmt,getLoginpresent.get(Calendar.MONTH)+1,
					getLoginpresent.get(Calendar.DAY_OF_MONTH)));
		}
		
		//=====================================================================================
		// ログインプレゼントの確認表示設定
		//=====================================================================================
		public void updateLoginPresentInfo(){			
			
			// ログインプレゼントの確認以外の場合、更新しない
			if(type!=LOGIN_PRESENT_INFO){
				return;
			}
			
			// ログインプレゼントがもらえる日付を表示用文字列に変換
			GameSetting set = GameSetting.getSetting();
			// Shows the hovered date; reduceStrWidth then shrinks the text to fit.
			String fmt = set.getLocalText("$calendar.label.info.login.present");		
			day.setText(String.format(fmt ,prevLoginpresent.get(Calendar.MONTH)+1,prevLoginpresent.get(Calendar.DAY_OF_MONTH)));
			day.reduceStrWidth();
			
			// 報酬アイテムを表示
			UserItems.TerminableItem[] reward = CalendarData.getLoginPresent(prevLoginpresent.get(Calendar.YEAR), prevLoginpresent.get(Calendar.MONTH), prevLoginpresent.get(Calendar.DAY_OF_MONTH));
			// With no present for that date the icon board keeps its earlier items.
			if(reward!=null){
				icon.setItems(reward);
				icon.setBalloonHelp(true);
			}
		
		}
		
		//=====================================================================================
		// マウスリスナー
		//=====================================================================================
		public void mousePressed(MouseEvent e){
			
			// 無効の場合、処理しない
			if(info.getFrame()==InfoPanel.NO_INFO){
				// The frame, not type, is checked here, because updateType may force NO_INFO while
				// type keeps another value.
				return;
			}
			
			// クリックと報酬をもらう処理
			playSound(1029);	// クリック音（通常）
			cnt.performMethod("blink");
			
			// The action depends on type; the hover info type has no click action.
			switch(type) {
				
			case LOGIN_TIME:			// ログイン時間
				// A countdown of 0 claims the reward. Otherwise the next reward, if CalendarData
				// finds one, is shown in a popup with the time left.
				if(nextsec ==0){
					getLoginTimeReward();
				}else{
					
					// 直近の報酬と残りの時間を取得
					UserItems.TerminableItem[] item = CalendarData.getLoginTimeNextReward(startsec, getitemsec, nowloginsec);
					// The popup is only opened when CalendarData returns items for the next step.
					if(item!=null){
						showLoginTimeItemPopup(item);
					}
					
				}
				break;
				
			case COMEBACK_TIME:				// カムバック時間
				// Comeback and login-present claims check their own conditions in the outer
				// methods.
				getComebackTimeReward();
				break;
				
			case LOGIN_PRESENT:			// ログインプレゼント
				getLoginPresentReward();
				break;
				
			default:
			}
			
		}
		
		public void mouseEntered(MouseEvent e){
			
			// 無効の場合、処理しない
			if(info.getFrame()==InfoPanel.NO_INFO){
				// Hover highlighting is off while the panel shows NO_INFO.
				return;
			}
			
			// Frame 1 is the highlight and frame 0 the normal look.
			cnt.skipFrameTo(1.0f);
		}
		
		public void mouseExited(MouseEvent e){
			
			// 無効の場合、処理しない
			if(info.getFrame()==InfoPanel.NO_INFO){
				return;
			}
			
			cnt.skipFrameTo(0.0f);
		}
		
	}
	

	
	
	//=========================================================================================
	// 連続ログイン日数取得
	//=========================================================================================
	private void updateLoginDays(){
		// On failure logindays keeps its default of 1, which hides the streak label.
		GetAmped2 amped = GetAmped2.getAmped2();
		try {
			// Unboxed from the server's Integer reply.
			logindays = (Integer) amped.command("get_continuousloginday",null);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//=========================================================================================
	// カムバック時間報酬取得	○カムバック時間を取得
	//=========================================================================================
	private void updateComebackPresent(){
		// The comeback reward is looked up from talk flag 19 of the stage connector's user data.
		int index = CalendarData.getComebackTimeReward(con.getUserData().talkflags.getValue(19));
		// CalendarData returns -1 when no comeback reward applies.
		comebackpresent = index!=-1;
	}
	
	//=========================================================================================
	// ログインプレゼント報酬取得	○本日のログインプレゼントを取得
	//=========================================================================================
	private void updateNextLoginPresent(){
		// Cleared first so a failed command leaves no stale present.
		GetAmped2 amped = GetAmped2.getAmped2();
		loginpresentday = null;
		try {
			// A null reply means no present is claimable.
			loginpresentday = (Calendar) amped.command("get_loginpresent",null);
			if(loginpresentday!=null){
				
				// 日付更新
				c_info.getLoginpresent.set(loginpresentday.get(Calendar.YEAR), loginpresentday.get(Calendar.MONTH), loginpresentday.get(Calendar.DAY_OF_MONTH));
				// Copies the server's date into c_info's calendar with set, so the info panel
				// never holds the server's object; c_info must already exist.
				c_info.updateLoginPresentDesc();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//=========================================================================================
	// ログインプレゼント報酬取得	○本日のログインプレゼントを取得
	//=========================================================================================
	private void getLoginPresentReward(){
		
		// Nothing to claim when the server reported no present.
		if(loginpresentday==null){
			return;
		}
		
		// Each returned item is either added to local user data or, when isGetable rejects it,
		// counted toward the mail notice. The data is then synced through the stage connector.
		GetAmped2 amped = GetAmped2.getAmped2();
		try{
			// プレゼント取得
			UserItems.TerminableItem[] items = (UserItems.TerminableItem[])amped.command("get_loginpresentreward" , null);

			// ログインプレゼント報酬のゲット
			if(items!=null && items.length>0){

				// アイテムを貰えるか判断
				boolean sendmail = false;
				// Uses the GetAmped2 copy of user data, which is then passed to the connector.
				UserItems ui = amped.getUserData().items;
				for(int l=0; l<items.length; l++){
					// One rejected item is enough to show the mail notice.
					if(!ui.isGetable(items[l])){
						sendmail = true;
					}else{
						ui.addItem(items[l]);
					}
				}

				// ユーザーデータの情報をオンラインデータと同期
				con.updateUserData(amped.getUserData());
				con.syncUserData(1);

				// ログインプレゼント報酬の情報をサーバーから取得
				updateNextLoginPresent();

				// アイテムゲットパネルの表示
				TreasureGetPanel2 t = new TreasureGetPanel2();
				// Shows every returned item, including those that go by mail.
				t.setup(0,0, items);
				AmpedDialog.showAmpedDialog(t, getKWTManager());

				// 表示を変更
				c_info.updateType();

				// 送信メールの通知
				if(sendmail){
					// The notice counts down from 3.
					AmpedPopupWindow.confiemPopupCountdown("$calendar.loginpresent.mail.notice",3, getKWTManager(), true);
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//=========================================================================================
	// ログイン時間報酬取得
	//=========================================================================================
	public void getLoginTimeReward(){
		// Refreshes the times first, then lets CalendarData pick a reward for each kind. The
		// server is called only when at least one kind has a reward.
		GetAmped2 amped = GetAmped2.getAmped2();
		
		// 報酬を受け取れるか確認	すべて受け取れない場合は、何もせずに戻る
		setLoginTime();
		// setdata records whether any kind got a reward index.
		boolean setdata = false;
		// Kinds 0 and 1 are the two login-time reward lists in CalendarData.
		int[] kind = {0, 1};
		int[] infoindex = new int[kind.length];
		int[] presentindex = new int[kind.length];
		for(int i=0; i<kind.length; i++){
			
			// 自分のログイン時間で報酬が受け取れるか判断
			infoindex[i] = CalendarData.getLoginTimeReward(kind[i], startsec,getitemsec, nowloginsec,false);
			
			// 報酬をもらえる場合はフラグをセット
			presentindex[i] = CalendarData.getRandIndex(CalendarData.getPresent(kind[i], infoindex[i]));
			// getRandIndex gives -1 when there is nothing to pick for that kind.
			if(presentindex[i]!=-1){
				setdata = true;
			}
		}
		
		// 報酬が一つもない場合は戻る
		if(!setdata){
			// Without any reward the server is never asked.
			return;
		}
		
		try {
			
			// サーバーに報酬を受け取る情報を送り、個数を同時に受信
			UserItems items = (UserItems)amped.command("get_logintimereward" , null);
			// The server's UserItems reply is applied as user data; the items shown come from the
			// indices chosen above.
			if(items!=null){
			
				// 受け取った個数に従い、リストからアイテムを取得
				UserItems.TerminableItem[] item = CalendarData.getReward(kind, infoindex,presentindex);
				
				// アイテムを貰えるか判断
				boolean sendmail = false;
				// isGetable is checked against the connector's data before the server reply is
				// applied, so it reflects the inventory before this claim.
				if(item!=null){
					for(int j=0; j<item.length; j++){
						if(!con.getUserData().items.isGetable(item[j])){
							sendmail = true;
						}
					}
				}
				
				// サーバー側の情報をユーザーデータと同期
				amped.updateUserData(items);
				// The server's data replaces the GetAmped2 copy first, then the connector is given
				// that updated copy.
				con.updateUserData(amped.getUserData());

				//アイテムゲットの表示
				if(item!=null){
					TreasureGetPanel2 t = new TreasureGetPanel2();
					t.setup(0,0, item);
					// After the panel is shown, setLoginTime fetches the times again so the
					// countdown restarts from the new received time.
					AmpedDialog.showAmpedDialog(t, getKWTManager());
					
					// ログイン時間を再設定
					setLoginTime();
					
					// 送信メールの通知
					if(sendmail){
						// Only raised when at least one item failed isGetable.
						AmpedPopupWindow.confiemPopupCountdown("$calendar.logintime.mail.notice",3, getKWTManager(), true);
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//=========================================================================================
	// カムバック時間報酬取得
	//=========================================================================================
	private void getComebackTimeReward(){
		// Works like the login-time claim but with the single kind 2, and it clears the comeback
		// state afterwards.
		GetAmped2 amped = GetAmped2.getAmped2();
		try {
			
			// 自分の今のカムバック時間で報酬が受け取れるか判断
			int infoindex = CalendarData.getComebackTimeReward(con.getUserData().talkflags.getValue(19));
			
			// 報酬をもらえるか取得
			int presentindex = CalendarData.getRandIndex(CalendarData.getPresent(2, infoindex));
		
			// サーバーに報酬を受け取る情報を送り、個数を同時に受信
			UserItems items = (UserItems)amped.command("get_comebacktimereward" , null);
			// Only the first rewarded item is checked for the mail notice.
			if(items!=null){
			
				// 受け取った個数に従い、リストからアイテムを取得
				UserItems.TerminableItem[] item = CalendarData.getReward(2, infoindex, presentindex);	
			
				// アイテムを貰えるか判断
				boolean sendmail = !con.getUserData().items.isGetable(item[0]);
			
				// サーバー側の情報をユーザーデータと同期
				amped.updateUserData(items);
				// Connector data follows the GetAmped2 copy, as in the other claims.
				con.updateUserData(amped.getUserData());

				// アイテムゲットの表示
				TreasureGetPanel2 t = new TreasureGetPanel2();
				t.setup(0,0, item);
				AmpedDialog.showAmpedDialog(t, getKWTManager());
				
				// カムバック時間の報酬受け取りの更新
				con.getUserData().talkflags.setValue(19, 0);
				// Flag 19 is cleared in both user-data copies so updateComebackPresent finds no
				// reward on a later check.
				amped.getUserData().talkflags.setValue(19, 0);
				comebackpresent = false;
				// With comebackpresent false, updateType drops to the next type by priority.
				c_info.updateType();
				
				// 送信メールの通知
				if(sendmail){
					AmpedPopupWindow.confiemPopupCountdown("$calendar.comebacktime.mail.notice",3, getKWTManager(), true);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();

		}
	}
	
	
	//=========================================================================================
	// フレーム更新処理
	//=========================================================================================
	public void updateFrame(){
		
		// サーバーの現在時刻取得
		long time = ServerTime.getTime();
		// Ticks once when the server time reaches nexttime, then schedules the next tick 1000
		// later.
		if(nexttime<=time){
			
			// ログイン時間の更新	初期値：-1	エラー：-2
			nexttime = time +1000;
			// -2, the fetch failure, is never changed here.
			if(nexttime!=-1 && nextsec!=-2){	
				// 有効時間の場合、1秒を引く
				if (nextsec > 0) {
					// Positive counts step down by one per tick.
					nextsec--;
				}
				// 0未満にならないようにする
				if(nextsec < 0){
					// A negative count other than -2, such as the starting -1, is raised to 0 on
					// its first tick.
					nextsec = 0;
				}
			}
			// The info panel is redrawn on every tick, but does anything only while in LOGIN_TIME.
			c_info.updateTimeCount(nextsec);
		}
		// The base window update runs every frame, tick or not.
		super.updateFrame();
	}
	
	
	//=========================================================================================
	// ポイント交換ポップアップ	
	//=========================================================================================
	class PointTradePopup extends AmpedPopupWindow{
		
		/**
		 * One ItemSet per tradeable item, in the order of info list 4.
		 */
		ItemSet[] itemset;
		Container close;							// 閉じるボタン
		RichTextFigure getrandom;						// アイテムのランダム性
		
		/**
		 * Cleared during a claim so a second click cannot start another trade meanwhile.
		 */
		boolean selectitem;							// アイテムを選択できるか否か
		
		//===================================================================================================
		// コンストラクタ
		//===================================================================================================
		public PointTradePopup(int type){
			// The panel variant is picked by item count, e.g. 3 items loads "e:pointitem3".
			super(CalendarBoard.this.srt.getLibrary().getPanel("e:pointitem" + type),CalendarBoard.this.srt.getLibrary());
			// Opens and stays at the center of the look-and-feel size.
			Vector2D p = new Vector2D().set(LookAndFeel.getLAF().getSizeDimension()).scale(0.5f);
			setMotion(p,p);
			opensid = 1029;	// クリック音（通常）
			closesid = 1023;	// キャンセル音
			// Starts ready for selection; each ItemSet sets it false only during a claim.
			selectitem = true;

			// 現在のポイントを表示
			((TextFigure)findNamedFigure("point", this)).setText(calendarpoint+"");
			
			// アイテムのランダム性の表示を調整
			getrandom = (RichTextFigure)findNamedFigure("getrandom", this);
			// Hidden by default; any ItemSet whose item has more than one possible present turns
			// it on.
			getrandom.setVisible(false);
		
			// アイテム選択用ボタンの取得
			itemset = new ItemSet[type];
			// Containers are looked up as "item0", "item1" and so on, one per slot.
			for(int l=0; l<itemset.length; l++){
				itemset[l] = new ItemSet();
				Container bc = (Container)findNamedComponent("item" + l , this);
				itemset[l].setContainer(bc,l);
			}
			// Shows the current point total; updatePoint is called again after each trade.
			updatePoint();
		
			// 閉じるボタン
			close = (Container)findNamedComponent("close", this);
			close.addActionListener(this);
			
		}
		
		//=====================================================================================
		// カレンダーポイントの表示更新 
		//=====================================================================================
		void updatePoint(){
			((TextFigure)findNamedFigure("point", this)).setText(calendarpoint+"");
		}	
		
		//=====================================================================================
		// アクションイベント
		//=====================================================================================
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			e.consume();

			// 閉じるボタン
			if(src==close){
				// Closing happens only from the close button.
				end();
			}
			
		}
		
		//=====================================================================================
		// 終了チェック 
		//=====================================================================================
		protected boolean  checkEnd(Event e){
			// Returns false for every event, so closing is left to the close button.
			return false;
		}

		//=====================================================================================
		// アイテムパネル
		//=====================================================================================
		class ItemSet extends MouseAdaptor{
			/**
			 * id is both the slot index and the index into info list 4 for cost and rewards.
			 */
			int id;										// 配置されているパネルの位置（ポイントアイテムテーブルの位置）
			Container cnt;		
			int costpoint;
			
			ItemIconBoard2 icon;						// アイテムアイコンボード
			//=====================================================================================
			// コンテナの取得 
			//=====================================================================================
			void setContainer(Container c, int itemId){
				
				// IDを設定
				id = itemId;
				
				// コンテナの取得
				cnt = c;
				
				// アイテムの取得
				UserItems.TerminableItem[] reward = CalendarData.getReward(4,id);
				// The point cost is the order value CalendarData gives for this id.
				int point = CalendarData.getOrderActionPoint(id);

				// アイテムアイコンボードの表示
				icon = (ItemIconBoard2)findNamedComponent("icon", cnt);
				// A missing reward leaves the icon board empty, but the slot still shows its cost.
				if(reward!=null){
					icon.setItems(reward);
					icon.setBalloonHelp(true);
				}
				
				// 消費ポイント
				costpoint = point;
				
				// 値段の表示
				GameSetting set = GameSetting.getSetting();
				TextFigure pointText =(TextFigure)findNamedFigure("point", cnt);
				pointText.setText(set.getLocalText("$calendarpoint.label.costpoint", costpoint));
				pointText.reduceStrWidth();
			
				// アイテムのランダム性の表示
				if(set.calendar.infolist[4][id].present.length > 1){
					// More than one present entry means the trade picks randomly, so the shared
					// hint is made visible.
					if(!getrandom.isVisible()){
						getrandom.setVisible(true);
					}
				}
				
				// リスナーの設定
				cnt.addMouseListener(this);
				// The whole slot is clickable; clicks on the icon board itself preview the item
				// instead.
				cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			}
			
			//================================================
			// マウスリスナー
			//================================================
			
			public void mousePressed(MouseEvent e){
				
				// アイテム取得中は処理しない
				if(!selectitem){
					// Ignored while a claim from this popup is running.
					return;
				}
				e.consume();
				
				// アイコンボードの処理
				Object src = e.getSource();
				// The icon board only previews the item under the mouse; it does not trade.
				if(src ==icon){
					ShopItemPopup.previewItem(icon.getMouseOveredItem(), getKWTManager());
					return;
				}
				
				playSound(1029);	// クリック音（通常）
				cnt.performMethod("blink");
				
				GameSetting set = GameSetting.getSetting();
				// Too few points shows a small info popup. Otherwise the claim runs only after a
				// "yes" answer to the confirm popup.
				if(costpoint> calendarpoint){
					AmpedPopupWindow.smallInfoPopup(set.getLocalText("$calendarpoint.confirm.lack"),cnt,1);
				}else if("yes".equals(AmpedPopupWindow.smallConfiemPopup(set.getLocalText("$calendarpoint.confirm.getitem",costpoint), cnt,1))){
					
					// アイテムをゲットしている時の処理をキャンセル
					selectitem = false;
					
					// カレンダーポイントからでる報酬ゲットの処理
					getCalendarPointReward();
					
					// Selection is allowed again after the claim, even if it failed.
					selectitem = true;
				}
			}
			
			public void mouseEntered(MouseEvent e){
				cnt.skipFrameTo(1.0f);
			}
			
			public void mouseExited(MouseEvent e){
				cnt.skipFrameTo(0.0f);
			}
			
			//=========================================================================================
			// カレンダーポイントの報酬取得
			//=========================================================================================
			public void getCalendarPointReward(){
				GetAmped2 amped = GetAmped2.getAmped2();
				try {
					// The server is told which slot id was traded; a null reply stops the claim.
					UserItems items = (UserItems)amped.command("get_calendarpointreward" , new Object[] {
							new Integer(id)
					});
					if(items!=null){
						
						// 受け取った個数に従い、リストからアイテムを取得
						int presentindex = CalendarData.getRandIndex(CalendarData.getPresent(4,id));	
						// The present is chosen locally from this slot's list after the server
						// accepts.
						UserItems.TerminableItem[] item = CalendarData.getReward(4, id ,presentindex);	
						
						// アイテムを貰えるか判断
						boolean sendmail = !con.getUserData().items.isGetable(item[0]);
						
						// サーバー側の情報をユーザーデータと同期
						amped.updateUserData(items);
						// The user data is synced before the points are fetched again, so board
						// and popup both show the new balance.
						con.updateUserData(amped.getUserData());
						
						// カレンダーポイントの表示を更新
						updateCalendarPoint();
						// Refreshes the popup's own point text; updateCalendarPoint above
						// refreshed the board's.
						updatePoint();		
					
						//アイテムゲットの表示
						TreasureGetPanel2 t = new TreasureGetPanel2();
						t.setup(0,0, item);
						AmpedDialog.showAmpedDialog(t, getKWTManager());
						
						// 送信メールの通知
						if(sendmail){
							AmpedPopupWindow.confiemPopupCountdown("$calendar.point.mail.notice",3, getKWTManager(), true);
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		
		//=====================================================================================
		// 操作対象の申告
		//=====================================================================================
		public boolean isControllerTarget(Component child){
			// Only the item slots can take controller focus in this popup.
			for(int i=0; i<itemset.length; i++){
				if(itemset[i].cnt==child){
					return true;
				}
			}
			return false;
		}	
		
		
	}
	
	//=========================================================================================
	// ログイン時間ポップアップ
	//=========================================================================================
	class LoginTimeItemPopup extends AmpedPopupWindow{
		public LoginTimeItemPopup(int hour, int min, int sec,UserItems.TerminableItem[] reward,KWTManager kwt){
			// Uses the "e:logintimeitem" panel from the board's library.
			super(CalendarBoard.this.srt.getLibrary().getPanel("e:logintimeitem"),CalendarBoard.this.srt.getLibrary());
			Vector2D pos = kwt.getCursorPos(new Vector2D());
			// Opens from the cursor, moving to a spot half the popup's size further on, adjusted
			// by clipPosition.
			setMotion(pos,clipPosition(new Vector2D(pos).add((int)(bnd.w*0.5f),(int)(bnd.h*0.5f)),pos));
			opensid = 1029;
			closesid = 1023;
			
			// 残り時間の表示を設定
			GameSetting set = GameSetting.getSetting();
			// Uses the same hour-trimming as InfoPanel.updateTimeCount: with zero hours only the
			// last two "%d" fields stay.
			String fmt = set.getLocalText("$calendar.desc.logintime");
			if(hour==0){
				// 時間がない場合は分と秒のみ表す
				int index = fmt.indexOf("%d");
				if(index!=-1){
					fmt = fmt.substring(index+2);
				}
				index = fmt.indexOf("%d");
				if(index!=-1){
					fmt = fmt.substring(index);
				}
			((RichTextFigure)findNamedFigure("time", this)).setText(String.format(fmt, min, sec));
			}else{
				((RichTextFigure)findNamedFigure("time", this)).setText(String.format(fmt, hour, min, sec));
			}
			
			// 報酬アイテムを設置
			if(reward!=null){
				// Shows the next reward's items with balloon help.
				ItemIconBoard2 icon = (ItemIconBoard2) findNamedComponent("icon", this);
				icon.setItems(reward);
				icon.setBalloonHelp(true);
			}
		}
		
		public void actionPerformed(ActionEvent e){
			// Consumes every action so none reaches the board behind.
			e.consume();
		}
	}
	
	//=========================================================================================
	// 操作対象の申告
	//=========================================================================================
	public boolean isControllerTarget(Component child){
		// 月タブを選択対象にする
		for(int i=0; i<c_calendar.monthtab.length; i++){
			// A month tab counts as a controller target only while it is enabled and visible.
			if(c_calendar.monthtab[i]==child && c_calendar.monthtab[i].isEnabled() && c_calendar.monthtab[i].isVisible()){
				return true;
			}
		}
		
		// カレンダーポイント以外のコンテナは選択しない	
		if(c_calendarpoint.cnt==child && c_calendarpoint.cnt.isEnabled() && c_calendarpoint.cnt.isVisible()){
			// The calendar point panel is the only other target, so grid days and the info panel
			// cannot be focused with a controller.
			return true;
		}
		return false;
	}
	//=========================================================================================
	// その時選択しているコントロールコンポーネントを取得
	//=========================================================================================
	public Component getCurrentControlComponent(int check){
		// どのボタンを選択しているのか取得
		switch(check){
		// For these two input codes the window itself is returned; all other codes use the base
		// selection.
		case 4100:
		case 4101:
			// 左右の入力ではこのウィンドウを返す
			return this;
		}
		// それ以外の場合は通常の選択を行う。
		return super.getCurrentControlComponent(check);
	}
	
	//=========================================================================================
	// コントローラに応じたイベントを内部実装
	//=========================================================================================
	// ■LB	 前の月表示
	public void controlL1(){
		// Moves to the previous tab, wrapping from the first tab to the last.
		c_calendar.prevTab();
	}
	
	// ■RB	 次の月表示
	public void controlR1(){
		// Moves to the next tab, wrapping from the last tab to the first.
		c_calendar.nextTab();
	}
}
