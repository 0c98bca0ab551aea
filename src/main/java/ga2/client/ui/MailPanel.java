/*
 * Shows the player's mail as a modal popup with a scrolling list of message rows, either as sorted
 * and filtered pages from the mail cache or as one page of recent mail followed by dated log
 * pages. The constructor loads the layout, wires the controls, starts MailThread and shows page 0.
 * setPage passes the chosen MailMessage array to MailThread through the shared changemsg field and
 * the thread's monitor. The thread builds a fresh MessageList, looks up each sender's or
 * recipient's user info, and swaps the list into the scroll pane under KWTManager.PAINT_LOCK.
 * Filter toggles, the sort box and the search text rebuild the page list through changeMailState.
 * A row with a present carries a PresentBox, which asks the server to open, partly open or sell
 * the present and then refreshes user data.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.MailCache;
import ga2.data.EventItem;
import ga2.data.ItemAdditionalData;
import ga2.data.MailMessage;
import ga2.data.NPCInfo;
import ga2.data.Present;
import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserRelations;
import ga2.data.net.AmpedException;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.AmpedComboBox2;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedMenuButton2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.TournamentRewardPanel;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.ClientSetting;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.StagePanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import raldelin.geom.Vector2D;
import raldelin.kwt.Button;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.util.Inttable;

/**
 * Mail閲覧画面
 */
public class MailPanel extends AmpedPopupWindow {

    /**
     * Icon colours as RGBA ints. Indices 0 and 1 are the on and off colours of the receive, send
     * and present toggles, and indices 2 and 3 are the on and off colours of the friend toggle.
     */
    static final int btncolor[] = {
	0xffffffff,
	0xbab6abff,
	0xa7ce31ff,
	0x68811fff,
    };

    /**
     * Layout loaded in the constructor. Message and PresentBox take their panel templates from its
     * library, so it must be set before any row is built.
     */
    KWTStruct srt;

    ScrollPane msgscroll;
    /**
     * The list currently shown in msgscroll. MailThread replaces it with a new object after each
     * build, so a reference kept across a page change can point at a list that is no longer shown.
     */
    MessageList msglist;

    Button prev, next;
    LogTab logtab;
    TextInput search;

    /**
     * Background list builder. Its object is also the monitor that setPage and MailThread.run
     * share when handing over changemsg.
     */
    Thread thread;
    MailCache mailcache;

    /**
     * page is the shown page index, or -1 to force the next setPage call to run even for the same
     * index. pagenum is the number of valid pages.
     */
    int page, pagenum;
    /**
     * Key code recorded just before the panel ends in the Korean language path, or -1 when none
     * was recorded; read through getKeyPress.
     */
    int keypress = -1;

    /**
     * Messages waiting to be built, written by setPage and taken and nulled by MailThread, always
     * while holding the thread's monitor; null means there is nothing to build.
     */
    MailMessage changemsg[];

    /**
     * Stays null when the dictionary pattern is invalid, and then rows leave their time text
     * unset. The single date object below is reused and overwritten for every row.
     */
    private SimpleDateFormat sdf;
    private Date date;

    Button top;
    Button end;

    AmpedMenuButton2 receivebtn;
    AmpedMenuButton2 sendbtn;
    AmpedMenuButton2 presentbtn;
    AmpedMenuButton2 friendbtn;
    /**
     * Filter toggles used in sorted mode. After any click, receive and send are never both false.
     */
    boolean receivemsg;
    boolean sendmsg;
    boolean presentmsg;
    boolean friendmsg;

    AmpedComboBox2 sortbox;

    /**
     * One Message object reused as the hover popup that shows more lines of the row under the
     * mouse; poptmp is the row it currently mirrors.
     */
    Message popmsg; //ポップアップ
    Message poptmp;

    /**
     * Global position of this panel taken in the constructor. It is subtracted from a row's global
     * position to place popmsg in panel-local coordinates.
     */
    Vector2D ppos;  //ポップアップ座標

    /**
     * Returns at once when checkNewMail reports nothing. Otherwise, if the dictionary has a
     * non-empty receive label (a result equal to the key itself counts as missing), shows a
     * centred ReceiveMailPanel on the stage's top panel or on this manager, fetches all new mail,
     * then closes the panel.
     */
    void checkNewMessages() {
	if(!mailcache.checkNewMail()){
	    return;
	}
	String receivingmsg = GameSetting.getSetting().getLocalText("$mail.label.receive");
	ReceiveMailPanel receivemail = null;
	if(!receivingmsg.equals("$mail.label.receive") && !receivingmsg.equals("")){//受信中ラベルがdictionaryにある場合のみ、受信中パネルを表示する。
	    receivemail = new ReceiveMailPanel();
	    receivemail.startmethod = "show";
	    ClientSetting cs = ClientSetting.getSetting();
	    receivemail.bnd.x = (LookAndFeel.sizedim[cs.disp.reso].x - receivemail.bnd.w)/2;
	    receivemail.bnd.y = (LookAndFeel.sizedim[cs.disp.reso].y - receivemail.bnd.h)/2;
	    
	    Container c = null;
	    if(GetAmped2.getAmped2().getStageConnector() != null){
		c = GetAmped2.getAmped2().getStageConnector().getTopPanel();
	    }
	    if(c != null){
		receivemail.show(c,c.getEntry());
	    }else{
		receivemail.show(getKWTManager());
	    }
	}
	// The loop body is empty, so all the work happens in mailcache.checkNewMessages, which is
	// called until it returns false.
	while(mailcache.checkNewMessages()){
	};
	if(receivemail != null){
	    receivemail.close();
	}
    }

    /**
     * Order matters: mailcache must be fetched and the thread started before setPage runs, because
     * setPage synchronizes on thread. When no mail cache exists the constructor returns early with
     * no thread and no page shown.
     */
    public MailPanel() {
	setModal(true);

	GameSetting set = GameSetting.getSetting();

	//dictionaryの指定を持たないので、ここでセットする。
	try{
	    // The pattern and locale come from the dictionary. An invalid pattern throws
	    // IllegalArgumentException, caught below, which leaves both sdf and date null.
	    sdf = new SimpleDateFormat(set.getLocalText("$mail.label.date"),set.getLocale());
	    sdf.setTimeZone(set.getTimeZone());	// タイムゾーンセット
	    date = new Date();
	}catch(IllegalArgumentException ex){
	    System.out.println("dict \"$mail.label.date\" > pattern is invalid. "+set.getLocalText("$mail.label.date"));
	}

	LookAndFeel laf = LookAndFeel.getLAF();
	// The mail3 layout carries the sort, filter, top and end controls used when mail sorting is
	// enabled; mail2 is the recent-plus-log layout.
	srt = laf.getKWTStruct(set.mailsortenabled ?
			       "kwtdocs/dlg/mail3.kwt" :
			       "kwtdocs/dlg/mail2.kwt");
	setStruct(srt);

	bnd.set(srt.bnd);
	p.setPosition(laf.getSizeDimension().x * 0.5f,
		      laf.getSizeDimension().y * 0.5f);
	updateMatrix();

	msgscroll = (ScrollPane) findNamedComponent("msgscroll", this);
	msglist = new MessageList();
	msgscroll.setContent(msglist);

	prev = (Button)findNamedComponent("prev", this);
	prev.addActionListener(this);
	next = (Button)findNamedComponent("next", this);
	next.addActionListener(this);
	// next starts disabled; setPage recomputes both arrows for the page it shows.
	next.setEnabled(false);

	(search = (TextInput) findNamedComponent("search", this)).addTextListener(this);

	logtab = new LogTab();
	logtab.setContainer((Container) findNamedComponent("logtab", this));

	GetAmped2 amped = GetAmped2.getAmped2();
	if(amped != null) mailcache = amped.getMailCache();
	if(mailcache == null) return;

	// Thread起動
	thread = new MailThread();
	thread.start();

	// New mail is pulled before the first page is built so that page 0 already includes it.
	checkNewMessages();

	if(set.mailsortenabled) {

	    top = (Button)findNamedComponent("top", this);
	    top.addActionListener(this);
	    end = (Button)findNamedComponent("end", this);
	    end.addActionListener(this);

	    receivebtn = (AmpedMenuButton2)findNamedComponent("receive", this);
	    receivebtn.addActionListener(this);
	    sendbtn = (AmpedMenuButton2)findNamedComponent("send", this);
	    sendbtn.addActionListener(this);
	    presentbtn = (AmpedMenuButton2)findNamedComponent("present", this);
	    presentbtn.addActionListener(this);
	    friendbtn = (AmpedMenuButton2)findNamedComponent("friend", this);
	    friendbtn.addActionListener(this);

	    sendmsg = true;
	    receivemsg = true;
	    friendmsg = false;
	    presentmsg = false;
	    receivebtn.setIconColor(receivemsg ? btncolor[0] : btncolor[1]);
	    receivebtn.setHelpValue(set.getLocalText(receivemsg ? "$mail.help.receive.hide" : "$mail.help.receive.show"));
	    sendbtn.setIconColor(sendmsg ? btncolor[0] : btncolor[1]);
	    sendbtn.setHelpValue(set.getLocalText(sendmsg ? "$mail.help.sent.hide" : "$mail.help.sent.show"));
	    presentbtn.setIconColor(presentmsg ? btncolor[0] : btncolor[1]);
	    presentbtn.setHelpValue(set.getLocalText(presentmsg ? "$mail.help.present.hide" : "$mail.help.present.show"));
	    friendbtn.setIconColor(friendmsg ? btncolor[2] : btncolor[3]);
	    friendbtn.setHelpValue(set.getLocalText(friendmsg ? "$mail.help.friend.hide" : "$mail.help.friend.show"));

	    // The sort box is filled only when there are at least two sort kinds. Otherwise it is
	    // hidden and the field is nulled, so changeMailState uses sort index 0 and no action
	    // source matches it.
	    if(set.getMailSortKind() >= 2) {
		sortbox = (AmpedComboBox2) findNamedComponent("sort", this);
		sortbox.addActionListener(this);
		for(int i=0; i<set.getMailSortKind(); i++) {
		    sortbox.addItem(set.getMailSortName(i));
		}
	    }
	    else {
		sortbox = (AmpedComboBox2) findNamedComponent("sort", this);
		sortbox.addActionListener(this);
		sortbox.setEnabled(false);
		sortbox.setVisible(false);
		sortbox = null;
	    }

	    // List更新
	    mailcache.setMessageList();
	    mailcache.setPageMail(5);
	    mailcache.setOutputMessages(0, "", receivemsg, sendmsg, presentmsg, friendmsg, sdf, date);
	    pagenum = mailcache.getPageNum();

	    // The hover popup starts from an empty MailMessage and is hidden. It is added to this
	    // panel rather than to the list, so it survives list swaps.
	    popmsg = new Message(new MailMessage());
	    popmsg.setVisible(false);
	    ppos = getGlobalPosition(new Vector2D());
	    add(popmsg);
	}
	else {
	    // In recent-plus-log mode, page 0 is recent mail and pages 1 to getLogPages() are logs,
	    // hence the +1. For example, 3 logs give pagenum 4.
	    pagenum = mailcache.getLogPages() + 1;
	}

	// 最初のページ
	page = -1;
	setPage(0);
    }

    /**
     * 指定ページに変更
     * @param p 0が新着ページ、その次以降が集計ログ
     */
    public boolean setPage(int p) {
	// Returns false for the current page or an out-of-range index, so callers play no sound.
	// Example: with pagenum 3, setPage(3) and setPage(-1) both fail.
	if(p == page || p < 0 || p >= pagenum)  return false;

	page = p;
	MailMessage mm[];
	if(GameSetting.getSetting().mailsortenabled) {
	    mm = mailcache.getPageMail(p);
	    if(mm == null)  return false;
	    synchronized(KWTManager.PAINT_LOCK) {
		// Example: pagenum 3 and p 0 give next on, prev off, top off, end on, and the label "1/3".
		next.setEnabled(p+1 < pagenum);
		prev.setEnabled(p > 0);

		top.setEnabled(p != 0);
		end.setEnabled(p+1 != pagenum);

		logtab.label.setText((page+1)+"/"+pagenum);
	    }
	}
	else {
	    // Page 0 shows up to 20 recent messages and page p shows log p-1. The arrows are reversed
	    // here: next moves to a lower index, and prev moves to an older log with a higher index.
	    mm = (p == 0) ? mailcache.getRecentMessages(20) : mailcache.getLog(p-1);

	    synchronized(KWTManager.PAINT_LOCK) {
		next.setEnabled(p > 0);
		prev.setEnabled(p < pagenum-1);

		if(p == 0) logtab.label.setText(GameSetting.getSetting().getLocalText("$mail.label.newly"));
		else {
		    Calendar cal = mailcache.getLogDate(page-1);
		    // The log page label is that log's date formatted as year/month/day.
		    String s = String.format("%tY/%tm/%td", cal, cal, cal);
		    logtab.label.setText(s);
		}
	    }
	}

	// Stores the array and wakes MailThread. If another call comes before the thread takes it, the
	// newer array replaces the older one, so only the latest page gets built.
	synchronized(thread) {
	    changemsg = mm;
	    thread.notify();
	}

	GetAmped2 amped = GetAmped2.getAmped2();
	if(amped != null) {
	    // Showing page 0 marks new messages as read.
	    if(p == 0) amped.newMessagesWasRead();
	}

	return true;
    }

    /**
     * ボタンイベント
     */
    public void actionPerformed(ActionEvent e) {

	GameSetting set = GameSetting.getSetting();

	Object src = e.getSource();
	if(src == prev) {
	    prevPage();
	}
	else if(src == next) {
	    nextPage();
	}
	else if(src == top) {
	    // top and end jump to the first or last page, with a sound only when the page actually
	    // changed.
	    if(setPage(0))  playSound(1019);
	}
	else if(src == end) {
	    if(setPage(pagenum-1)) playSound(1019);
	}
	else if(src == receivebtn) {
	    // Receive and send always keep at least one of the two on. Example: with send already off,
	    // turning receive off switches send back on and updates its colour and help text.
	    receivemsg = !receivemsg; //開閉状態をかえる
	    if(!receivemsg && !sendmsg){
		//押された結果、送信・受信の両方がfalseになった場合、送信アイコンも点灯させる。
		sendmsg = true;
		sendbtn.setIconColor(sendmsg ? btncolor[0] : btncolor[1]);
		sendbtn.setHelpValue(set.getLocalText(sendmsg ? "$mail.help.sent.hide" : "$mail.help.sent.show"));//送信が点灯したら、ヘルプテキストは「隠す」になるはず
	    }
	    //アイコンの色を変える----------
	    receivebtn.setIconColor(receivemsg ? btncolor[0] : btncolor[1]);
	    //ヘルプをセットする------------
	    receivebtn.setHelpValue(set.getLocalText(receivemsg ? "$mail.help.receive.hide" : "$mail.help.receive.show"));
	    // Each toggle change rebuilds the cache output and returns to page 0 through
	    // changeMailState.
	    changeMailState();
	}
	else if(src == sendbtn) {
	    sendmsg = !sendmsg; //開閉状態をかえる
	    if(!receivemsg && !sendmsg){
		//押された結果、送信・受信の両方がfalseになった場合、受信アイコンも点灯させる。
		receivemsg = true;
		receivebtn.setIconColor(receivemsg ? btncolor[0] : btncolor[1]);
		receivebtn.setHelpValue(set.getLocalText(receivemsg ? "$mail.help.receive.hide" : "$mail.help.receive.show"));//受信が点灯したら、ヘルプテキストも「隠す」になるはず
	    }
	    //アイコンの色を変える----------
	    sendbtn.setIconColor(sendmsg ? btncolor[0] : btncolor[1]);
	    //ヘルプをセットする------------
	    sendbtn.setHelpValue(set.getLocalText(sendmsg ? "$mail.help.sent.hide" : "$mail.help.sent.show"));
	    changeMailState();
	}
	else if(src == presentbtn) {
	    presentmsg = !presentmsg; //開閉状態をかえる
	    //アイコンの色を変える----------
	    presentbtn.setIconColor(presentmsg ? btncolor[0] : btncolor[1]);
	    //ヘルプをセットする------------
	    presentbtn.setHelpValue(set.getLocalText(presentmsg ? "$mail.help.present.hide" : "$mail.help.present.show"));
	    changeMailState();
	}
	else if(src == friendbtn) {
	    // Friend is independent of the other toggles and uses colours 2 and 3.
	    friendmsg = !friendmsg; //開閉状態をかえる
	    //アイコンの色を変える----------
	    friendbtn.setIconColor(friendmsg ? btncolor[2] : btncolor[3]);
	    //ヘルプをセットする------------
	    friendbtn.setHelpValue(set.getLocalText(friendmsg ? "$mail.help.friend.hide" : "$mail.help.friend.show"));
	    changeMailState();
	}
	else if(src == sortbox) {
	    changeMailState();
	}
    }

    /**
     * 1ページ移動
     */
    private void prevPage() {
	GameSetting set = GameSetting.getSetting();
	if(setPage(set.mailsortenabled ? (page-1) : (page+1))) playSound(1019);
    }

    private void nextPage() {
	GameSetting set = GameSetting.getSetting();
	if(setPage(set.mailsortenabled ? (page+1) : (page-1))) playSound(1019);
    }

    private void changeMailState() {
	changeMailState(0);
    }
    /**
     * Rebuilds the output with the current sort index (0 without a sort box), search text and
     * toggles, then clamps p to 0..pagenum-1 and forces setPage by resetting page. Example: asking
     * for page 4 when only 3 pages remain shows page 2. With pagenum 0, p becomes 0, which setPage
     * rejects, so nothing is rebuilt.
     */
    private void changeMailState(int p) {
	mailcache.setOutputMessages(sortbox == null ? 0 : sortbox.getSelectedIndex(),
				    search.getText(), receivemsg, sendmsg, presentmsg, friendmsg, sdf, date);
	pagenum = mailcache.getPageNum();
	if(p > pagenum-1)  p = pagenum-1;
	if(p < 0)  p = 0;
	page = -1;
	setPage(p);
    }

    /**
     * TEXTフィルタ変更イベント
     */
    public void textValueChanged(TextEvent e) {
	Object src = e.getSource();
	// In sorted mode every edit queries the cache again. In the log view the rows already built
	// are filtered in place under the paint lock.
	if(src == search) {
	    if(GameSetting.getSetting().mailsortenabled) {
		changeMailState();
	    }
	    else {
		synchronized(KWTManager.PAINT_LOCK) { msglist.applyFilter(search.getText()); }
	    }
	}
    }

    /**
     * 終了判定
     */
    protected boolean checkEnd(Event e) {
	switch(e.getID()) {
	// Only event id 16385 ends the panel.
	case 16385:
	    return true;
	}
	return false;
    }

    public int getKeyPress() {
	return keypress;
    }

    /**
     * KEY押下
     */
    protected boolean processKeyEvent(KeyEvent e) {
	// Key code 27 ends the panel on any key-press event (id 401). The Korean-language branch below
	// runs only when the modifier bits 0xc0 are clear. Every event is still passed to super.
	if(e.getID() == 401) {
	    switch(e.getKeyCode()) {
	    case 27:
		end();
		break;
	    }
	}
	if((getKWTManager().getModifires()&0xc0) == 0) {
	    GameSetting set = GameSetting.getSetting();
	    if(set.isLanguage("kr") &&
	       e.getID() == 401) {
		switch(e.getKeyCode()) {
		case 112:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		    // Deliberate fall-through: these codes are stored in keypress and then end the panel,
		    // the same as 27 and 113, which record nothing.
		    keypress = e.getKeyCode();
		    // キーを記録したうえで終了へ
		case 27:
		case 113:
		    end();
		    break;
		}
	    }
	}
	return super.processKeyEvent(e);
    }

    /**
     * Holds the page label container; label is looked up by name and set by setPage.
     */
    class LogTab {
	Container cnt;
	TextFigure label;

	void setContainer(Container c) {
	    this.cnt = c;
	    label = (TextFigure)findNamedFigure("label", c);
	}
    }

    /**
     * Stacks Message rows vertically. curs is both the y position for the next row and the content
     * height reported to the scroll pane.
     */
    class MessageList extends Container {
	int curs;
	public MessageList() {
	}

	public void clear() {
	    super.clear();
	    curs = 0;
	}

	/**
	 * Example: rows 40 and 60 high are placed at y 0 and y 40, leaving curs at 100.
	 */
	public Message addMessage(MailMessage mm) {
	    Message m = new Message(mm);
	    m.p.y = curs;
	    m.updateMatrix();
	    add(m);
	    curs += m.bnd.h;

	    return m;
	}

	/**
	 * Compares by identity (==), so a distinct but equal MailMessage is not found; returns -1 when
	 * absent.
	 */
	int messageOf(MailMessage mm) {
	    int num = getComponentCount();
	    for(int l=0; l<num; l++) {
		Message m = (Message) componentAt(l);
		if(m.mm == mm) return l;
	    }
	    return -1;
	}

	/**
	 * The removed row's y is stored in curs only briefly, because applyFilter then lays out every
	 * remaining row again from 0 and closes the gap.
	 */
	public void removeMessage(MailMessage mm) {
	    int i = messageOf(mm);
	    if(i < 0)  return;

	    Component c = componentAt(i);
	    curs = (int) c.p.y;
	    remove(c);

	    applyFilter(search.getText());
	}

	/**
	 * Width is the list's own, height is curs, so the scroll range follows only the visible rows.
	 */
	public Vector2D getPreferredSize(Vector2D buf) {
	    buf.x = bnd.w;
	    buf.y = curs;
	    return buf;
	}

	/**
	 * The text is trimmed and lowercased once here because Message.filter expects it in that form.
	 * Hidden rows take no space; an empty string shows all rows.
	 */
	public void applyFilter(String s) {
	    s = s.trim().toLowerCase();
	    curs = 0;

	    int num = getComponentCount();
	    for(int l=0; l<num; l++) {
		Message m = (Message) componentAt(l);
		if(m.filter(s)) {
		    m.setVisible(true);
		    m.p.y = curs;
		    m.updateMatrix();
		    curs += m.bnd.h;
		}
		else {
		    m.setVisible(false);
		}
	    }

	    revalidate();
	}
    }

    /**
     * メッセージ
     */
     class Message extends Container {
	 /**
	  * mm is the shown message, ui the resolved partner or NPC, and payback marks a present
	  * payback shown as system mail.
	  */
	 MailMessage mm;
	 KGLCanvas face;
	 RichTextFigure name;
	 TextFigure time;
	 TextFigure text;
	 Container newmsg;

	 FacePreview preview;
	 UserInfo ui;

	 boolean sentmsg;

	 boolean payback;

	 /**
	  * First loads the one-line template e:m1 to count the lines, then switches to e:m<n> with n
	  * capped at 2 in sorted mode and 5 otherwise. Example: 4 lines in sorted mode load e:m2.
	  */
	 Message(MailMessage m) {
	     GameSetting set = GameSetting.getSetting();

	     mm = m;

	     ContainerData cd = srt.getLibrary().getPanel("e:m1");
	     setContainerData(cd, srt.getLibrary());
	     bnd.set(cd.bnd);

	     text.setText(m.message);
	     int lines = text.getLines();
	     if(lines > 1) {
		 clear();
		 // clear removes the first template's children before the taller one is loaded.
		 cd = srt.getLibrary().getPanel("e:m"+Math.min(lines, set.mailsortenabled ? 2 : 5));
		 setContainerData(cd, srt.getLibrary());
		 bnd.set(cd.bnd);
	     }

	     // 表示行数を超える分をカット
	     text.setText(m.message);
	     if(set.mailsortenabled) {
		 // The cut falls at indexOfColumnLine(0, 2), minus the split marker's length when the
		 // first line spans more than 14 characters, or minus 1 otherwise; then the marker is
		 // appended. Example: break at 40, marker length 3, long first line gives 37 characters
		 // plus the marker.
		 if(lines > 2) {
		     text._updateLayout();
		     int limit = text.indexOfColumnLine(0, 2);
		     String msgsp = set.getLocalText("$mail.message.split");
		     int val = text.getLineIndex(1) - text.getLineIndex(0) > 14 ? msgsp.length() : 1;
		     text.setText(m.message.substring(0, limit-val) + msgsp);
		 }
	     }
	     else {
		 // The log view cuts at indexOfColumnLine(0, 5) with no marker.
		 if(lines > 5) {
		     text._updateLayout();
		     int limit = text.indexOfColumnLine(0, 5);
		     text.setText(m.message.substring(0, limit));
		 }
	     }

	     if(sdf != null) {
		 date.setTime(m.time);
		 time.setText(sdf.format(date));
	     }
	     newmsg.setVisible(false);
	     setCursor(srt.getLibrary().getCursor("finger"));

	     // A PresentBox is added only when getPresents returns a present. Either way the presents
	     // are checked for payback, which jumps the row to frame 20 and names it as system mail.
	     Present p = m.getPresents();
	     if(p != null) {
		 PresentBox pb = new PresentBox(mm);
		 pb.p.setPosition(2, 2);
		 pb.updateMatrix();
		 add(pb);
	     }
	     if(p == null) p = MailMessage.getPresents(m.presents, m.time);
	     if(p != null && p.payback) {
		 payback = true;
		 skipFrameTo(20);
		 name.setText(GameSetting.getSetting().getLocalText("$mail.label.systemmail"));
	     }

	     setControlPosOffset(2, 2);
	 }

	 public boolean isControllerTarget() {
	     return true;
 	 }

	 /**
	  * Turns this reused popup into a copy of row m: the same template steps as the constructor
	  * but up to 5 lines with no marker, m's user info, and a position taken from m minus ppos.
	  * payback is cleared first because the object is reused.
	  */
	 void resetmsg(Message m) {
	     mm = m.mm;

	     ContainerData cd = srt.getLibrary().getPanel("e:m1");
	     setContainerData(cd, srt.getLibrary());
	     bnd.set(cd.bnd);

	     text.setText(m.mm.message);
	     int lines = text.getLines();
	     if(lines > 1) {
		 clear();
		 cd = srt.getLibrary().getPanel("e:m"+Math.min(lines, 5));
		 setContainerData(cd, srt.getLibrary());
		 bnd.set(cd.bnd);
	     }

	     // ５行以降をカット
	     text.setText(m.mm.message);
	     if(lines > 5) {
		 text._updateLayout();
		 int limit = text.indexOfColumnLine(0, 5);
		 text.setText(m.mm.message.substring(0, limit));
	     }

	     if(sdf != null) {
		 date.setTime(m.mm.time);
		 time.setText(sdf.format(date));
	     }
	     newmsg.setVisible(false);


	     Present p = m.mm.getPresents();
	     if(p != null) {
		 PresentBox pb = new PresentBox(m.mm);
		 pb.p.setPosition(2, 2);
		 pb.updateMatrix();
		 add(pb);
	     }
	     if(p == null) p = MailMessage.getPresents(m.mm.presents, m.mm.time);
	     payback = false;
	     if(p != null && p.payback) {
		 payback = true;
		 skipFrameTo(20);
		 name.setText(GameSetting.getSetting().getLocalText("$mail.label.systemmail"));
	     }

	     setUserInfo(m.ui);

	     Vector2D v1 = m.getGlobalPosition(new Vector2D());
	     setPosition(v1.x-ppos.x, v1.y-ppos.y);
	 }

	 /**
	  * Matches s as a substring of the message text or the user name; a null or empty s matches
	  * every row.
	  */
	 boolean filter(String s) {
	     if(s == null || s.length() == 0) return true;

	     if(mm.message.toLowerCase().indexOf(s) >= 0) return true;
	     if(ui != null && ui.name.toLowerCase().indexOf(s) >= 0) return true;
	     return false;
	 }

	 void setUserInfo(UserInfo ui) {
	     this.ui = ui;

	     int myuid = GetAmped2.getAmped2().getUserInfo().useridhash;
	     if(ui != null) {
		 if(myuid == mm.from && myuid == mm.to && mm.presents.equals("")) {
		     name.setText("TO>> "+GameSetting.getSetting().getLocalText("$mail.label.toguildmember"));
		     skipFrameTo(10);
		 }
		 else if(myuid == mm.from) {
		     name.setText("TO>> "+GameSetting.getSetting().getLocalText("$mail.label.name",ui.name));
		     skipFrameTo(10);
		 }
		 else {
		     name.setText(GameSetting.getSetting().getLocalText("$mail.label.name",ui.name));
		     preview = new FacePreview(ui);
		     face.setKGL(preview);
		 }
	     } else if(mm.from == 0 && !payback) {
		 /*System*/
		 int npcid = 30;
                 // This assigns the parameter, not the field, so this.ui stays null for system
                 // rows and clicking them opens no player menu.
                 ui = GameSetting.getSetting().getNPCInfo(npcid).clone(); 
		 NPCInfo.ChangeAvatarInfo info = ((NPCInfo)ui).getChangeAvatar(GetAmped2.getAmped2().getUserData());
		 if(info != null) {
		    if(info.accs != -1) ui.accs = info.accs;
		    if(info.head != -1) ui.head = info.head;
		    if(info.face != -1) ui.face = info.face;
		    if(info.body != -1) ui.body = info.body;
		    if(info.deco != -1) ui.deco = info.deco;
		    if(info.skin !=  0) ui.skin = info.skin;
		 }
		 name.setText(GameSetting.getSetting().getLocalText("$mail.label.name",ui.name));
		 preview = new FacePreview(ui, npcid);
		 face.setKGL(preview);
	     }
	 }

	 /**
	  * DIC終了
	  */
	 protected void finishContainerData() {
	     face = (KGLCanvas) findNamedComponent("face", this);
	     name = (RichTextFigure) findNamedFigure("name", this);
	     time = (TextFigure) findNamedFigure("time", this);
	     text = (TextFigure) findNamedFigure("text", this);
	     newmsg = (Container)findNamedComponent("newmsg", this);
	 }

	// フレーム更新
	public void updateFrame() {
		// Each frame keeps the hover popup on the row it mirrors, for example while the list
		// scrolls.
		if(popmsg!=null && popmsg.isVisible()) {
			Vector2D v1 = poptmp.getGlobalPosition(new Vector2D());
			popmsg.setPosition(v1.x-ppos.x, v1.y-ppos.y);
		}
		super.updateFrame();
	}


	 /**
	  * Mouseイベント
	  */
	     protected boolean processMouseEvent(MouseEvent e) {
		 // In sorted mode, event 501 opens the player menu at the mouse. Result 2, or 14 after a
		 // successful deleteMessage, refetches new mail, reloads the cache list and rebuilds the
		 // current page.
		 if(GameSetting.getSetting().mailsortenabled) {
		     switch(e.getID()) {
		     case 501:
			 GetAmped2 amped = GetAmped2.getAmped2();
			 if(amped == null)  break;
			 if(ui == null) break;
			 TopPanel tp = ((StagePanel) amped.getStageConnector().getStagePanel()).getTopPanel();
			 Vector2D v = this.getGlobalPosition(e.getX(), e.getY());
			 int pid = tp.showPlayerMenu((int)v.x, (int)v.y, ui, 5);
			 switch(pid) {
			 case -1:
			     break;
			 case 2:
			     checkNewMessages();
			     mailcache.setMessageList();
			     changeMailState(page);
			     break;
			 case 14:
			     if(mailcache.deleteMessage(mm)) {
				 checkNewMessages();
				 mailcache.setMessageList();
				 changeMailState(page);
			     }
			     break;
			 }
			 break;

		     case 506:
			 if(e.getSource() instanceof Message) {
			     // The popup shows only when the mirrored text runs past 2 lines, meaning the row
			     // itself was cut; its bounds are zeroed while shown.
			     popmsg.resetmsg(this);
			     poptmp = this;
			     if(popmsg.text.getLines() > 2) {
				 popmsg.setVisible(true);
				 popmsg.bnd.set(0,0,0,0);
			     }
			     else {
				 popmsg.setVisible(false);
			     }
			 }
			 break;
		     case 507:
			 if(e.getSource() instanceof Message && popmsg != null) {
			     popmsg.setVisible(false);
			 }
			 break;
		     }
		 }
		 else {
		     switch(e.getID()) {
		     case 501:
			 GetAmped2 amped = GetAmped2.getAmped2();
			 if(amped == null)  break;

			 if(ui == null)  break;

			 TopPanel tp = ((StagePanel) amped.getStageConnector().getStagePanel()).getTopPanel();
			 Vector2D v = this.getGlobalPosition(e.getX(), e.getY());
			 int pid = tp.showPlayerMenu((int)v.x, (int)v.y, ui, 5);
			 switch(pid) {
			 case -1:
			     // なにもなし
			     break;

			 case 2:
			     checkNewMessages();
			     
			     // page is reset to -1 so setPage runs again for the same index and rebuilds it
			     // with the refetched mail.
			     int p = page;
			     page = -1;
			     setPage(p);
			     break;

			 case 14:
			     if(mailcache.deleteMessage(mm)) {
				 synchronized(KWTManager.PAINT_LOCK) {
				     // In the log view a deleted message is removed from the shown list in place
				     // rather than rebuilt.
				     msglist.removeMessage(mm);
				 }
			     }
			     break;
			 }
			 break;
		     }
		 }
		 return super.processMouseEvent(e);
	     }

     }

    /**
     * プレゼントボックス
     */
    class PresentBox extends Container {
	MailMessage mm;

	PresentBox(MailMessage _mm) {
	    mm = _mm;

	    ContainerData cd = srt.getLibrary().getPanel("e:presentbox");
	    setContainerData(cd, srt.getLibrary());
	    bnd.set(cd.bnd);
	    setCursor(KWTManager.getLibrary().getCursor("finger"));
	}

	 /**
	  * Mouseイベント
	  */
	 protected boolean processMouseEvent(MouseEvent e) {
	     // Consumes every mouse event so it does not also reach the row underneath; 506 and 507
	     // run the "enter" and "exit" methods.
	     e.consume();
	     switch(e.getID()) {
	     case 506:
		 performMethod("enter");
		 playSound(1022);
		 break;

	     case 507:
		 cancelMethod();
		 performMethod("exit");
		 break;

	     case 501:
		 open();
		 break;
	     }
	     return super.processMouseEvent(e);
	 }

	 /**
	  * Mail to oneself or from sender 0 stops unless every item is gettable. Other senders stop
	  * only when no item has a positive price and some item is not gettable. Example: prices
	  * [null, 0] count as all zero.
	  */
	 void open() {
	     if(mm.to == mm.from || mm.from == 0) {
		 if(!checkPresentsGettable()) {
		     if(GameSetting.getSetting().getsomepresentmailenabled) {
			 showNotOpenPresent();
		     }
		     else {
			 AmpedPopupWindow.smallInfoPopup("$mail.info.present.cannotopen", this, 1);
		     }
		     return;
		 }
	     }else{
		 Present present = MailMessage.getPresents(mm.presents, 0);
		 if(present != null && present.itemPrice != null) {
		     boolean priceZero = true;
		     //値段が１つも設定されておらず、受け取れないアイテムがある場合、「開封できない」メッセージを表示
		     for(int i=0; i<present.itemPrice.length; i++) {
			 if(present.itemPrice[i] != null && present.itemPrice[i].price > 0) {
			     priceZero = false;
			     break;
			 }
		     }
		     if(priceZero) {
			 if(!checkPresentsGettable()) {
			     AmpedPopupWindow.smallInfoPopup("$mail.info.present.cannotopen", this, 1);
			     return;
			 }
		     }
		 }
	     }

	     // After confirmation, the server opens the present by seq, and the result updates user
	     // data and shows a treasure panel (mode 4 for sender 0, 3 otherwise). The box is then
	     // removed.
	     if(!"yes".equals(AmpedPopupWindow.smallConfiemPopup("$mail.confirm.present", this, 0))) {
		 return;
	     }

	     GetAmped2 amped = GetAmped2.getAmped2();
	     if(amped != null) {
		 try {
		     Object o[] = (Object[]) amped.command("openpresent", new Integer(mm.seq));
		     mailcache.presentOpened(mm);
		     if(o != null) {
		         updateUserData(o, false);
			 UserItems.Item items[] = (UserItems.Item[]) o[1];
			 if(items != null && items.length > 0) {
			     TreasureGetPanel2 t = new TreasureGetPanel2();
			     if(mm.from == 0) {
				t.setup(0, 0, items, 4);
			     }else{
			     	t.setup(0, 0, items, 3);
			     }
			     AmpedDialog.showAmpedDialog(t, getKWTManager());
			 }
		     }
		     disappear();
		 }
		 catch(Exception ex) {
		     if(ex instanceof AmpedException) {
			 AmpedException ae = (AmpedException) ex;
			 // Error 68 is handled as a present that is already gone: it is marked opened, a
			 // not-found notice is shown and the box is removed. Other errors keep the box.
			 if(ae.getErrorID() == 68) {
			     mailcache.presentOpened(mm);
			     AmpedPopupWindow.smallInfoPopup("$mail.info.present.notfound", this, 1);
			     disappear();
			 }
			 else {
			     AmpedPopupWindow.smallInfoPopup("$mail.info.present.failedopen", this, 1);
			 }
		     }
		     else {
			 AmpedPopupWindow.smallInfoPopup("$mail.info.present.failedopen", this, 1);
		     }
		     ex.printStackTrace();
		 }
	     }
	 }

	 /**
	  * o[0] is the Present and o[2] the new user data. A positive score shows the reward and, when
	  * enabled, an episode rank-up panel if the new score's rank gives a higher episode rank.
	  */
	 void updateUserData(Object o[], boolean getsomeitem) {
	     GetAmped2 amped = GetAmped2.getAmped2();
	     if(amped == null) {
		 return;
	     }

	     Present present = (Present)o[0];
	     if(present.score > 0) {
		 TournamentRewardPanel s = new TournamentRewardPanel();
		 UserInfo ui = amped.getUserInfo();
		 s.setup(ui.score, present.score, 0);
		 AmpedDialog.showAmpedDialog(s, getKWTManager());
		 if(RankupEpisodePanel.isShow()){
		     UserData ud = amped.getUserData();
		     int eprank = ud.guardian.getEpisodeRank(GameSetting.getSetting().rank.getRank(ui.score + present.score).idx);
		     int oldeprank = ud.guardian.getEpisodeRank(ui.getRank(true).idx);
		     if(eprank > oldeprank){
			 RankupEpisodePanel r = new RankupEpisodePanel(eprank);
			 AmpedDialog.showAmpedDialog(r, getKWTManager());
		     }
		 }
	     }
	     if((present.item != null && present.item.length > 0) || present.gm > 0 || present.rm > 0) {
		 TreasureGetPanel2 t = new TreasureGetPanel2();

		 // For a partial open, only the parts actually received are listed. Countable items below
		 // their maximum are kept with num capped to the margin (5 with margin 3 gives 3). Other
		 // items are kept if not yet owned or if the owned one has a usable time of at least 0.
		 // Money is added as kind 22 and 23 entries and then zeroed.
		 if(getsomeitem) {
		     UserItems.TerminableItem item[] = null;
		     ArrayList a = new ArrayList<UserItems.TerminableItem>();
		     for(int i=0; (present.item != null) && (i < present.item.length); i++) {
			 if(UserItems.hasNumber(present.item[i].kind)) {
			     UserItems.Item _item = amped.getUserData().items.getItem(present.item[i].kind, present.item[i].id);
			     if( _item == null ||
				 _item.num < UserItems.getMaxItemNum(present.item[i].kind, present.item[i].id)) {
				int margin = amped.getUserData().items.getMargin(present.item[i].kind, present.item[i].id);
				present.item[i].num = (short)((present.item[i].num < margin) ? present.item[i].num : margin);
				a.add(present.item[i]);
			     }
			 }
			 else if(!amped.getUserData().items.hasItem(present.item[i].kind, present.item[i].id)) {
			     a.add(present.item[i]);
			 }else {
			     UserItems.Item ui = amped.getUserData().items.getItem(present.item[i].kind, present.item[i].id);
			     ItemAdditionalData iaData = amped.getUserItems().getItemAdditionalData();
			     if(iaData.getUsableTime(ui) >= 0) {
				a.add(present.item[i]);
			     }
			 }
		     }
		     if(present.gm > 0) {
			 a.add(new UserItems.TerminableItem((byte)22, present.gm));
		     }
		     if(present.rm > 0) {
			 a.add(new UserItems.TerminableItem((byte)23, present.rm));
		     }
		     present.rm = 0;
		     present.gm = 0;
		     if(a.isEmpty() == false) {
			 item = new UserItems.TerminableItem[a.size()];
			 for(int i=0; i<item.length; i++) {
			     item[i] = (UserItems.TerminableItem) a.get(i);
			 }
		     }
		     present.item = item;
		 }

		 // With partial opening enabled, a present with nothing left shows the no-get notice
		 // instead of the panel. Example: every item filtered out gives a null item array with
		 // zero money, so noget is true.
		 boolean noget = false;
		 if(GameSetting.getSetting().getsomepresentmailenabled) {
		     if(present.item != null) {
			 if(present.item.length == 0 && present.gm == 0 && present.rm == 0) {
			     noget = true;
			 }
		     }else if(present.gm == 0 && present.rm == 0) {
			 noget = true;
		     }
		 }

		 if(noget){
		     AmpedPopupWindow.smallInfoPopup("$mail.confirm.present.noget", this, 1);
		 }else{
		 	t.setup(present.gm, present.rm, present.item, 2);
			AmpedDialog.showAmpedDialog(t, getKWTManager());
		 }
	     }

	     // User data is always applied and synced. An open item or equip menu also receives the
	     // new UserData so it shows the change.
	     amped.updateUserData(o[2]);
	     StageConnector scon = amped.getStageConnector();
	     if(scon != null) scon.syncUserData(1);
	     if(o[2] instanceof UserData && scon != null){
		 Container panel = scon.getStagePanel();
		 if(panel instanceof StagePanel){
		     StageMenuHandler MenuHandler = ((StagePanel)panel).getStageMenuHandler();
		     if(MenuHandler != null){
			 if(MenuHandler.menu instanceof PlayerItemPanel){
			     ((PlayerItemPanel)MenuHandler.menu).setUserData((UserData)o[2]);
			 }else if(MenuHandler.menu instanceof PlayerEquipPanel){
			     ((PlayerEquipPanel)MenuHandler.menu).setUserItems(((UserData)o[2]).items);
			 }
		     }
		 }
	     }
	 }

	 void showNotOpenPresent() {
             // When nothing in the mail is receivable and no item is countable, the partial-open
             // popup is still offered. When nothing is receivable but some item is countable, the
             // not-get popup shows instead, and then the sell popup for the items the shop buys.
             if(checkNoGetAllPresent()){
		 if(checkAllNoMultiple()){
		     openSomePresent();
		 }else{
		     notGetPresentPopup();
		     sellSomePresent();
		 }
	     }else{
		 // When some part can be received, the partial-open popup is offered directly.
		 openSomePresent();
             }
	 }

	 /**
	  * Only a "yes" answer proceeds. The opensomepresent result goes through updateUserData with
	  * getsomeitem true so the dialog lists only received parts. On an exception the box stays.
	  */
	 void openSomePresent() {
	     String s = getSomePresentPopup(getKWTManager());
	     if(s != null && "yes".equals(s)) {
		 GetAmped2 amped = GetAmped2.getAmped2();
		 if(amped != null){
		     try {
			 Object o[] = (Object[]) amped.command("opensomepresent", new Integer(mm.seq));
			 mailcache.presentOpened(mm);
			 if(o != null) {
			     updateUserData(o, true);
			 }
			 disappear();
		     }
		     catch(Exception ex) {
			 AmpedPopupWindow.smallInfoPopup("$mail.info.present.failedopen", this, 1);
			 ex.printStackTrace();
		     }
		 }
	     }
	 }

 	 /**
 	  * Runs only when the shop buys at least one item. A null result from the popup means nothing
 	  * was chosen, and no request is sent.
 	  */
 	 void sellSomePresent() {
	     ShopData.Item sellitem[] = getPresentSellItem();
	     if(sellitem != null) {
		 ArrayList presentid = sellSomePresentPopup(getKWTManager(), sellitem);
		 if(presentid != null) {
		     GetAmped2 amped = GetAmped2.getAmped2();
		     if(amped != null){
			 try {
			     Object o[] = (Object[]) amped.command("sellmailpresent", new Object[]{new Integer(mm.seq), presentid});
			     mailcache.presentOpened(mm);
			     if(o != null) {
				 updateUserData(o, false);
			     }
			     disappear();
			 }
			 catch(Exception ex) {
			     AmpedPopupWindow.smallInfoPopup("$mail.info.present.failedopen", this, 1);
			     ex.printStackTrace();
			 }
		     }
		 }
	     }
 	 }

	/**
	 * Each popup moves from the mouse position toward the screen centre, and its result is read as
	 * soon as show returns.
	 */
	public String getSomePresentPopup(KWTManager m) {
	    MailGetSomePresentPopup p = new MailGetSomePresentPopup(this, mm);
	    Vector2D v = LookAndFeel.getLAF().getSizeDimension();
	    p.setMotion(m.getMousePosition(null, new Vector2D()),
			new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
	    p.show(m);
	    return p.select;
	}

	public String notGetPresentPopup() {
	    MailGetSomePresentPopup p = new MailGetSomePresentPopup(this, mm, false);
	    Vector2D v = LookAndFeel.getLAF().getSizeDimension();
	    p.setMotion(getKWTManager().getMousePosition(null, new Vector2D()),
			new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
	    p.show(getKWTManager());
	    return p.select;
	}

	public ArrayList sellSomePresentPopup(KWTManager m, ShopData.Item sellitem[]) {
	    MailSellSomePresentPopup p = new MailSellSomePresentPopup(this, mm, sellitem);
	    Vector2D v = LookAndFeel.getLAF().getSizeDimension();
	    p.setMotion(m.getMousePosition(null, new Vector2D()),
			new Vector2D((int)(v.x*0.5f), (int)(v.y*0.5f)));
	    p.show(m);
	    return p.selectid;
	}

	 /**
	  * Returns false with no client or no presents and true with no items. Otherwise every item
	  * must be getable, except kind 15 event items whose arg is RotenTicketData, which are never
	  * checked.
	  */
	 boolean checkPresentsGettable() {
	     GetAmped2 amped = GetAmped2.getAmped2();
	     if(amped == null){
		 return false;
	     }else{
		 if(mm.presents == null) {
		     return false;
		 }
		 Present present = MailMessage.getPresents(mm.presents, 0);
		 if(present.item == null) {
		     return true;
		 }
		 UserItems items = amped.getUserData().items;
		 GameSetting s=GameSetting.getSetting();
		 for(int i=0; i<present.item.length; i++) {
		     UserItems.Item uii = present.item[i];
		     boolean rotenticket = false;
		     if(uii.kind == 15){
			 EventItem ei = s.getEventItem(uii.id);
			 rotenticket = ei.arg instanceof EventItem.RotenTicketData;
		     }
		     if(!rotenticket && !items.isGetable(uii)) {
			 return false;
		     }
		 }
		 return true;
	     }
	 }

	 /**
	  * True only when there is no money, no score and an item list exists in which no item is
	  * mail-getable.
	  */
	 boolean checkNoGetAllPresent() {
	     GetAmped2 amped = GetAmped2.getAmped2();
	     if(amped != null){
		 if(mm.presents == null) return false;
		 Present present = MailMessage.getPresents(mm.presents, 0);
		 if(present.gm > 0) {
		     return false;
		 }
		 if(present.rm > 0) {
		     return false;
		 }
		 if(present.score > 0) {
		     return false;
		 }
		 if(present.item == null) {
		     return false;
		 }
		 UserItems items = amped.getUserData().items;
		 for(int i=0; i<present.item.length; i++) {
		     UserItems.Item uii = present.item[i];
		     if(items.isMailGetable(uii)) {
			 return false;
		     }
		 }
		 return true;
	     }else{
		 return false;
	     }
	 }

	 /**
	  * True only when an item list exists and none of its items has a count.
	  */
	 boolean checkAllNoMultiple() {
	     GetAmped2 amped = GetAmped2.getAmped2();
	     if(amped != null){
		 if(mm.presents == null) return false;
		 Present present = MailMessage.getPresents(mm.presents, 0);
		 if(present.item == null) {
		     return false;
		 }
		 UserItems items = amped.getUserData().items;
		 for(int i=0; i<present.item.length; i++) {
		     UserItems.Item uii = present.item[i];
		     if(UserItems.hasNumber(uii.kind)) {
			 return false;
		     }
		 }
		 return true;
	     }else{
		 return false;
	     }
	 }

	 /**
	  * Returns an array parallel to the present items, null where the shop has no entry and
	  * holding the present's num otherwise; returns null when nothing sells.
	  */
	 ShopData.Item[] getPresentSellItem() {
	     if(mm.presents == null) return null;
	     Present present = MailMessage.getPresents(mm.presents, 0);
	     if(present.item == null) return null;

	     FluidSetting set = FluidSetting.getSetting();
	     ShopData.Item sellitem[] = new ShopData.Item[present.item.length];
	     boolean sell = false;
	     for(int i=0;i<sellitem.length;i++){
		 sellitem[i] = set.shop.getItem(present.item[i].kind, present.item[i].id);
		 if(sellitem[i] != null){
		     sellitem[i].num = present.item[i].num;
		     sell = true;
		 }
	     }
	     return sell?sellitem:null;
	 }
     }

    /**
     * メール取得＆UserInfo取得Thread
     */
    class MailThread extends Thread {

	MailThread() {
	    super("MailPanel-Thread");
	}

	/**
	 * Polls every 100 ms until the panel has a manager. It then waits in 1 s steps for changemsg
	 * and ends through InterruptedException once the manager is gone.
	 */
	public void run() {
	    GetAmped2 amped = GetAmped2.getAmped2();
	    try {
		while(getKWTManager() == null) {
		    Thread.sleep(100);
		}

		while(true) {
		    MailMessage mm[];
		    synchronized(this) {
			for(;;) {
			    if((mm = changemsg) != null) {
				changemsg = null;
				break;
			    }

			    wait(1000);

			    if(getKWTManager() == null)	    throw new InterruptedException();
			}
		    }


		    System.out.println("MessageList building... "+mm.length);
		    int myuid = amped.getUserInfo().useridhash;

		    MessageList ml = new MessageList();
		    ArrayList a = new ArrayList(mm.length);
		    UserRelations ur = amped.getUserData().relations;
		    synchronized(KWTManager.PAINT_LOCK) {
			for(int l=0; l<mm.length; l++) {
			    // Senders on the blacklist and mail for which isSystemMail is not -1 are left out
			    // of the list.
			    if(ur.isBlackList(mm[l].from)) continue;
			    if(mm[l].isSystemMail() != -1) continue;
			    a.add(ml.addMessage(mm[l]));
			}
		    }

		    int muid[] = new int[a.size()];
		    for(int l=0; l<a.size(); l++) {
			MailMessage m = ((Message)a.get(l)).mm;
			if(m.from == myuid)	muid[l] = m.to;
			else			muid[l] = m.from;
		    }

		    // Clears any pending interrupt flag before the batch user-info lookup and before each
		    // row update.
		    Thread.interrupted();
		    Inttable t = amped.getUserInfoTable(muid);
		    for(int l=0; l<a.size(); l++) {
			Thread.interrupted();
			synchronized(KWTManager.PAINT_LOCK) {
			    ((Message)a.get(l)).setUserInfo((UserInfo)t.get(muid[l]));
			}
		    }

		    synchronized(KWTManager.PAINT_LOCK) {
			// The log view applies the current search text before the swap so the new list matches
			// the filter box.
			if(!GameSetting.getSetting().mailsortenabled) ml.applyFilter(search.getText());
			msgscroll.setContent(ml);
			msglist = ml;
		    }
		}
	    }
	    catch(InterruptedException e) {
		System.out.println("MailThread["+this+"] terminated.");
	    }
	}
    }

    public Component getCurrentControlComponent(int check) {
	// For check values 4100 and 4101 the panel itself is the control component.
	if(check == 4100 || check == 4101) return this;
	return super.getCurrentControlComponent(check);
    }

    public void controlL1() {
	prevPage();
    }
    public void controlR1() {
	nextPage();
    }

}
